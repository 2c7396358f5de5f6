package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Walks the subtree below matchtop in document order. Open path steps are kept as Match entries,
 * newest first. A Match with a null pathStep means the whole path matched at its level.
 */
final class PathMatcher {
	private final PathExprResult result;
	private final PnodePath matchroot;
	private final XQueryValueIf matchtop;
	private final double topScore;

	private XQueryValueIf current;
	/**
	 * stackTop is the depth of current below matchtop, 0 at the top. A null current means the walk
	 * has not started or has finished.
	 */
	private int stackTop;
	private Match matches;

	PathMatcher(final PathExprResult result, final PnodePath matchroot, final XQueryValueIf matchtop, final double topScore) {
		this.result = result;
		this.matchroot = matchroot;
		this.matchtop = matchtop;
		this.topScore = topScore;
	}

	/**
	 * Evaluate if the current node satisfies the nodetest specified by pathStep.
	 */
	private boolean nodeTestMatches(final PnodePath pathStep) {
		switch (pathStep.getSubtype()) {
		case 0:
			//element
			return current.getNodeType() == Node.ELEMENT_NODE &&
					pathStep.getMatcher(result).matchElement(current.asNode());
		case 1:
			//any node
			return current.isNode();
		case 2:
			//text node or cdata section
			final int nodetype = current.getNodeType();
			return nodetype == Node.TEXT_NODE ||
					nodetype == Node.CDATA_SECTION_NODE;
		case 3:
			//comment
			return current.getNodeType() == Node.COMMENT_NODE;
		case 4:
			//processing instruction
			return current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
					(pathStep.getQName() == null || pathStep.getQName().getLocalPart().equals(((ProcessingInstruction) current.asNode()).getTarget()));
		case 5:
			// Subtype 5 is accepted only for an exists node. Otherwise it falls through to the
			// exception.
			if (pathStep.isExistsNode()) {
				return true;
			}
			break;
		case 8:
			//attribute
			return current.getNodeType() == Node.ATTRIBUTE_NODE &&
					pathStep.getMatcher(result).matchAttribute(current.asNode());
		case 9:
			//document, matched on its document element
			if (current.getNodeType() != Node.DOCUMENT_NODE) {
				return false;
			} else {
				final Element elt = ((Document) current.asNode()).getDocumentElement();
				if (elt == null) {
					return false;
				} else {
					return pathStep.getMatcher(result).matchElement(elt);
				}
			}
		default:
			break;
		}
		throw new MinetraXQueryInternalException(result.getInfo(), "Unknown nodetest type: "+pathStep.getSubtype());
	}

/**
 * Evaluate if the current node satisfies the predicate expression.
 */
	private double predicateMatches(final Match match) {
		final PnodePath pathStep = match.pathStep;
		final Pnode prednode = pathStep.getPred();
		if (prednode == null) {
			return 1;
		} else {
			// position starts at 1 and counts every node that passed this match's node test. It is
			// incremented even when the predicate then fails.
			final int contextPosition = ++match.position;
			final double score = result.predicateMatches(prednode, current, null, contextPosition);
			return score;
		}
	}

/**
 * Add a match for pathStep at the current level, unless an unused one is already there.
 * A descendant-or-self step may also match the current node itself.
 */
	private void addMatch(final PnodePath pathStep, double score) {
		Match match = matches;
		// Matches for the current level sit together at the head of the list, because new ones are
		// pushed in front and goRight pops them first.
		while ((match != null) && (match.level == stackTop)) {
			// An identical step whose position is still 0 is already waiting, so adding it again
			// would give duplicate results.
			if ((match.pathStep == pathStep) && (match.position == 0)) {
				return;
			}
			match = match.next;
		}
		match = new Match(matches, pathStep, stackTop, score);
		matches = match;
		// A descendant-or-self step also matches the current node itself, so its child step is
		// tried right away.
		if (pathStep != null && pathStep.isDOSNode()) {
			double newScore = -1;
			if (nodeTestMatches(pathStep) && ((newScore = predicateMatches(match)) != -1)) {
				// Scores multiply along the path. For example, 0.5 then 0.4 gives 0.2.
				addMatch(pathStep.getChild(), score * newScore);
			}
		}
	}

/**
	 * For any match, check if the nodetest of its nextmatch matches the current node.
	 * If so, add the child of that nextmatch as a Match to this.matches
	 * if the predicate of that nextmatch matches also.
	 */
	private void doMatches() {
		for (Match match = matches; match != null; match = match.next) {
			final PnodePath pathStep = match.pathStep;
			double newScore = -1;
			if (pathStep != null) {
				// A child step matches only nodes exactly one level below its match. Other steps
				// match at any depth below.
				if (!pathStep.isChildNode() || match.level == stackTop -1) {
					if (nodeTestMatches(pathStep)) {
						newScore = predicateMatches(match);
						if (newScore != -1) {
							addMatch(pathStep.getChild(), newScore * match.score);
						}
					}
				}
			}
		}
	}

/**
 * Returns true if no match can succeed any more at the given level: every relevant step
 * has a context independent, non negated predicate whose position has already been reached.
 */
	private boolean prune(final int level) {
		for (Match match = matches; match != null; match = match.next) {
			final PnodePath step = match.pathStep;
			if (step != null && (!step.isChildNode() || match.level == level)) {
				final Pnode prednode = step.getPred();
				if (prednode != null && prednode.isPredicateNode() && prednode.isExprIndependentOfContext() && !prednode.isNegated() ) {
					final Predicate pred = prednode.getPredicate(result);
					// A predicate value of -1 never allows pruning. One step without a reached
					// limit is enough to keep walking.
					if (pred.getPredicateValue() != -1 && match.position >= pred.getPredicateValue()) {
						continue;
					}
				}
				return false;
			}
		}
		return true;
	}

/**
 * Set current to the top node and add the match for the root step.
 */
	private void goFirst() {
		current = matchtop;
		addMatch(matchroot, topScore);
	}

/**
 * Go down from the current node to its first child.
 */
	private boolean goDown() {
		// Children are skipped when no open step can still match below this node.
		if (!prune(stackTop)) {
			final XQueryValueIf child = current.getXQueryFirstChild();
			if (child != null) {
				current = child;
				stackTop +=1;
				doMatches();
				return (true);
			} else {
				return (false);
			}
		} else {
			return (false);
		}
	}

/**
 * Prune invalid matches and go right from the current node to its next sibling.
 */
	private boolean goRight() {
        // Matches added at the node being left are dropped before its sibling is matched.
        while (matches != null && matches.level == stackTop) {
            matches = matches.next;
        }
        // Checking at the parent level stops the sibling scan once no open step can match another
        // sibling.
        if (prune(stackTop -1)) {
            return false;
        }
        final XQueryValueIf sibling = current.getXQueryNextSibling();
        if (sibling == null) {
            return false;
        }
        current = sibling;
        doMatches();
        return true;
	}

/**
 * Go up from the current node to its parent.
 */
		private void goUp() {
			final XQueryValueIf parent = current.getXQueryParentNode();
			current = parent;
			stackTop -=1;
		}

/**
 * Find the next node in document order, for all steps in the path matcher.
 */
		private void nextNodeDocOrder() {
			if (current == null) {
				goFirst();
				return;
			}

			if (goDown()) {
				return;
			}
			// The walk never leaves matchtop's subtree. Reaching matchtop again ends it with
			// current set to null.
			while (!current.asNode().equals(matchtop.asNode())) {
				if (goRight()) {
				return;
				}
				goUp();
			}
			current = null;
		}


/**
 * Check if the current node satisfies one of the paths.
 * If so, return it's score value.
 */
		private double use() {
			Match match = matches;
			// Only matches at the current level count. A completed path there gives the node's
			// score.
			while (match != null && match.level == stackTop) {
				if (match.pathStep == null) {
					return match.score;
				}
				match = match.next;
			}
			return -1;
		}

/**
 * Find the next node in document order, for all steps in the path matcher
 * and return it if it matches at least one path matcher step.
 */
		XQueryValueIf nextUsedNode() {
			double score = 1;
			do {
				nextNodeDocOrder();
			} while (current != null && (score = use()) == -1);

			if (current != null) {
				return (current.setScore(score));
			}
			return (null);
		}

	private static final class Match {
		private final Match next;
		private final PnodePath pathStep;
		private final int level;
		private int position;
		private final double score;

		private Match(final Match next, final PnodePath pathStep, final int level, final double score) {
			super();
			this.next = next;
			this.pathStep = pathStep;
			this.level = level;
			this.score = score;
		}
	}
}
