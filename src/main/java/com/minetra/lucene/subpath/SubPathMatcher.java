package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.util.ImmutableTrie;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * 
 * SubPathMatcher is used to match paths against a tree of {@link PathStep}'s.
 * The tree can be serialized in several formats to produce all sorts of
 * results.
 * 
 * @param <O>
 *            the type of values stored in the {@link ImmutableTrie}
 * @param <S>
 *            the type of the produced values
 */
public final class SubPathMatcher<O,S> {

	/**
	 * Used to build a certain type of object from the found paths.
	 */
	public interface PathSerializer<O,S> {
		S serialize(ImmutableTrie<PathStep, O> node, Iterable<PathStep> path);
	}

	/**
	 * List of steps to match.
	 */
	private final List<PathStep> pathSteps = Lists.newArrayList();
	/**
	 * Number of steps to match.
	 */
	private final int stepCount;
	/**
	 * Result set
	 */
	private final List<S> results = Lists.newArrayList();
	/**
	 * Comparator to compare the steps with.
	 */
	private final Comparator<? super PathStep> comparator;
	/**
	 * If true, prefixes are also matched.
	 */
	private final boolean prefixMatch;
	/**
	 * Current path being compared.
	 */
	private final LinkedList<PathStep> currentPath = new LinkedList<PathStep>();
	/**
	 * Used to serialize the path
	 */
	private final PathSerializer<O, S> serializer;

	private SubPathMatcher(Iterable<PathStep> steps, Comparator<? super PathStep> comparator,
			PathSerializer<O, S> serializer, boolean prefixMatch) {
		// Null steps are treated as an empty path, which gives a stepCount of 0.
		this(steps == null ? null : steps.iterator(), comparator, serializer, prefixMatch);
	}

	private SubPathMatcher(Iterator<PathStep> steps, Comparator<? super PathStep> comparator,
			PathSerializer<O, S> serializer, boolean prefixMatch) {
		if (steps != null) {
			while (steps.hasNext()) {
				pathSteps.add(steps.next());
			}
		}
		stepCount = pathSteps.size();
		this.comparator = comparator;
		this.serializer = serializer;
		this.prefixMatch = prefixMatch;
	}

	/**
	 * Matches step paths against the root node of a trie.
	 * 
	 * @param root
	 *            the tree to match the paths with.
	 */
	private void matchRoot(final ImmutableTrie<PathStep, O> root) {
		currentPath.clear();
		// With no steps only the root is a candidate. With prefixMatch set, its whole subtree is
		// collected too.
		if (stepCount == 0) {
			addMatch(root, prefixMatch, false);
		} else {
			matchFrom(root, 0, false);
		}
	}

	/**
	 * Matches the current step in the trie configuration with matching element
	 * nodes in the trie node passed to the method.
	 * 
	 * @param cfgNode
	 *            current node in the trie with nodes of configured path.
	 * @param stepPathIdx
	 *            the PathStep step index being examined by this function call.
	 */
	private void matchFrom(final ImmutableTrie<PathStep, O> cfgNode, final int stepPathIdx, boolean addNodeValueToPath) {
		if (stepPathIdx >= stepCount) {
			return;
		}
		//if the path is extended then the path is added to the currentPath list (popped below)
		if (addNodeValueToPath) {
			// currentPath holds the trie values from the root down to the node being examined.
			// Every addLast has a matching removeLast, so the path is unchanged when the call
			// returns.
			currentPath.addLast(cfgNode.getValue());
		}
		final PathStep pathStep = pathSteps.get(stepPathIdx);
		final PathStep.PathNodeType pathStepNodeType = pathStep.getPathNodeType();
		// A descendant-or-self step consumes no trie node. The next step is tried at cfgNode and
		// at every node below it.
		if (pathStepNodeType == PathStep.PathNodeType.DESCENDANT_OR_SELF) {
			// matchDescendant will go through all decendants and call this
			// method again.
			matchDescendants(cfgNode, stepPathIdx + 1, false);
		} else {
			//for each node we have a certain step to match, search then all matching nodes.
			final int nrOfCfgNodeChilds = cfgNode.getChildCount();
			// loop through all children, and match them against the step.
			//for each match, see if the step is an endpoint, if so add match otherwise
			//call this method with the next step and matching child as nodes.
			// check against one node per child.
			for (int stepNodeIdx = 0; stepNodeIdx < nrOfCfgNodeChilds; stepNodeIdx++) {
				final ImmutableTrie<PathStep, O> stepInTrie = cfgNode.getChild(stepNodeIdx);
				final int matchResult = compareSteps(pathStep, stepInTrie.getValue());
				if (matchResult == 0) {//is found
					//if this is the endstep than add the match and collect all descendants, otherwise simply continue.
					if (stepPathIdx == stepCount - 1) {
						// Several children can compare equal to a wildcard step, so the loop keeps
						// going after a match.
						addMatch(stepInTrie, prefixMatch, true);
						//important do not break because we need collect to endpoints which matched against wildcards.
					} else {
						matchFrom(stepInTrie, stepPathIdx + 1, true);
					}
				} else if (matchResult < 0){
					//since the steps in the tree are sorted an less than implies this can not be under this node.
					break;
				}
			}
		}
		if (addNodeValueToPath) {
			currentPath.removeLast();
		}
	}

	/**
	 * Collect the subtree of cfgNode.
	 * 
	 * @param cfgNode
	 *            node to start from
	 */
	private void collectSubtree(final ImmutableTrie<PathStep, O> cfgNode, boolean addNodeValueToPath) {
		if (addNodeValueToPath) {
			currentPath.addLast(cfgNode.getValue());
		}
		// Add rest of paths;
		final int nrOfChildren = cfgNode.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			final ImmutableTrie<PathStep, O> childNode = cfgNode.getChild(i);
			addMatch(childNode, false, true);
			collectSubtree(childNode, true);
		}
		//if the path is extended then the path is removed to the currentPath list
		if (addNodeValueToPath) {
			currentPath.removeLast();
		}
	}
	
	private void addMatch(final ImmutableTrie<PathStep, O> match, boolean collectSubtree, boolean addNodeValueToPath) {
		// Only nodes that end a configured path produce a result. A null serializer yields
		// nothing, but subtree collection still runs. A null from the serializer is dropped.
		if (isMatch(match) && serializer != null) {
			if(addNodeValueToPath) {
				currentPath.addLast(match.getValue());	
			}
			// The path passed here is the live list and is changed after the call returns, so a
			// serializer that keeps it must copy it.
			S serialized = serializer.serialize(match, currentPath);
			if (serialized != null) {
				results.add(serialized);
			}
			if(addNodeValueToPath) {
				currentPath.removeLast();	
			}
		}
		if(collectSubtree) {
			collectSubtree(match, addNodeValueToPath);
		}
	}

	private boolean isMatch(ImmutableTrie<PathStep, O> cfgNode) {
		return cfgNode.isPathEnd();
	}

	/**
	 * Matches all direct and indirect descendants of cfgNode.
	 * 
	 * @param cfgNode
	 *            the parent node in the trie
	 * @param stepPathIdx
	 *            the step being examined
	 */
	private void matchDescendants(final ImmutableTrie<PathStep, O> cfgNode, final int stepPathIdx, boolean addNodeValueToPath) {
		//first handle the case where the last step is a wildcard child step.
		if(stepPathIdx == stepCount - 1) {
			// When the step after // is the last one, is a child step and is the wildcard name, a
			// child node reached here matches itself. Attribute nodes never match this way.
			final PathStep startStep = cfgNode.getValue();
			if (startStep.getPathNodeType() == PathStep.PathNodeType.CHILD) {
				final PathStep nextStep = pathSteps.get(stepPathIdx);
				final PathStep.PathNodeType nextStepNodeType = nextStep.getPathNodeType();
				if (nextStepNodeType == PathStep.PathNodeType.CHILD) {
					//only match elements not attributes.
					final QName qname = nextStep.getQName();
					if (SubPathUtils.WILDCARD_QNAME.equals(qname)) {
						addMatch(cfgNode, false, addNodeValueToPath);//no kids are collected; the value is added when not yet on the path.
					}
				}
			}
		}
		//match the descendants
		final int nrChildren = cfgNode.getChildCount();
		if (nrChildren > 0) {
			// First tries the remaining steps below cfgNode, then repeats at every child, so //x
			// matches at any depth. Leaves are not descended into.
			matchFrom(cfgNode, stepPathIdx, addNodeValueToPath);//looks for the same steps using the current node
			for (int i = 0; i < nrChildren; i++) {
				final ImmutableTrie<PathStep, O> childNode = cfgNode.getChild(i);
				if (addNodeValueToPath) {
					currentPath.addLast(cfgNode.getValue());
				}
				matchDescendants(childNode, stepPathIdx, true);
				if (addNodeValueToPath) {
					currentPath.removeLast();
				}
			}
		}
	}

	private int compareSteps(PathStep one, PathStep two) {
		// Without a comparator only equal steps match. Any other pair counts as greater-than, so
		// the child loop in matchFrom goes on to the next child.
		return comparator == null ? (one.equals(two) ? 0 : 1) : comparator.compare(one, two);
	}

	public static <T extends PathStep, O,S> Iterator<S> matchPaths(Iterable<PathStep> steps1, Iterable<PathStep> steps2,
			Comparator<? super PathStep> comparator, PathSerializer<O,S> serializer, boolean prefixMatch) {
		// Builds a trie from steps2 under an empty root just for this call, then matches steps1
		// against it.
		ImmutableTrie<PathStep, O> root = new ImmutableTrie<PathStep, O>(SubPathUtils.EMPTY_STEP);
		root = root.insertPathWithComparator(comparator, steps2);
		return matchSteps(steps1, root, comparator, serializer, prefixMatch);
	}

	public static <T extends PathStep, O,S> Iterator<S> matchPath(String path, ImmutableTrie<PathStep, O> root, Comparator<? super PathStep> comparator,
			PathSerializer<O,S> serializer, boolean prefixMatch) {
		final Iterable<PathStep> steps = SubPathUtils.parseFieldSteps(path);
		return matchSteps(steps, root, comparator, serializer, prefixMatch);
	}

	public static <O,S> Iterator<S> matchSteps(Iterable<PathStep> steps1, ImmutableTrie<PathStep, O> root, Comparator<? super PathStep> comparator,
			PathSerializer<O,S> serializer, boolean prefixMatch) {
		SubPathMatcher<O,S> matcher = new SubPathMatcher<O,S>(steps1, comparator, serializer, prefixMatch);
		matcher.matchRoot(root);
		// Matching finishes eagerly, so the iterator walks a completed list.
		return matcher.results.iterator();
	}

	private static class TrieNodeSerializer<O> implements PathSerializer<O, ImmutableTrie<PathStep, O>> {
		@Override
		public ImmutableTrie<PathStep, O> serialize(ImmutableTrie<PathStep, O> node, Iterable<PathStep> path) {
			return node;
		}
	}

	private static class PathListSerializer<O> implements PathSerializer<O, Iterable<PathStep>> {
		@Override
		public Iterable<PathStep> serialize(ImmutableTrie<PathStep, O> node, Iterable<PathStep> path) {
			// Copies the path because the matcher keeps changing the list after serialize returns.
			return Lists.newArrayList(path);
		}
	}

	private static class PathStringSerializer<O> implements PathSerializer<O, String> {
		@Override
		public String serialize(ImmutableTrie<PathStep, O> node, Iterable<PathStep> path) {
			// Each step is followed by '/'. For example, a at position 2 then attribute id gives
			// "<>/a<2>/@id/". A descendant-or-self step adds an extra '/'.
			StringBuilder sb = new StringBuilder("<>/");
			appendSteps(path.iterator(), sb);
			return sb.toString();
		}

		private void appendSteps(Iterator<PathStep> it, StringBuilder sb) {
			while (it.hasNext()) {
				PathStep ps = it.next();
				if (ps.getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF) {
					sb.append('/');
				} else {
					QName name = ps.getQName();
					int pos = ps.getPosition();
					if (ps.getPathNodeType() == PathStep.PathNodeType.ATTRIBUTE) {
						sb.append('@');
					}
					sb.append(name.toString());
					appendPosition(sb, pos);
				}
				sb.append('/');
			}
		}

		protected void appendPosition(StringBuilder sb, int pos) {
			// -2 is written as <0>, other negative positions are left out, and positions of 0 or
			// more are written as is.
			if (pos == -2) {
				sb.append("<0>");
			} else if (pos > -1) {
				sb.append('<').append(pos).append('>');
			}
		}

	}

	private static class PathStringNoPositionSerializer<O> extends PathStringSerializer<O> {
		private PathStringNoPositionSerializer() {
			super();
		}

		@Override
		protected void appendPosition(StringBuilder sb, int pos) {
		}
	}

	private static class WildcardNonPositionalComparator<T> implements Serializable, Comparator<PathStep> {
		@Override
		public int compare(PathStep o1, PathStep o2) {
			return compareSteps(o1, o2);
		}

		public int compareSteps(PathStep o1, PathStep o2) {
			if (o1 == o2 || o1.equals(o2)) {
				return 0;
			}
			int cmp;
			cmp = compareNodeType(o1, o2);
			if (cmp != 0) {
				return cmp;
			}
			cmp = compareName(o1, o2);
			if (cmp != 0) {
				return cmp;
			}
			return 0;
		}

		/**
		 * Node types sort as attribute, then child, then descendant-or-self. Trie children must
		 * follow this order for the early break in matchFrom.
		 */
		private int compareNodeType(PathStep o1, PathStep o2) {
			PathNodeType type1 = o1.getPathNodeType();
			PathNodeType type2 = o2.getPathNodeType();

			if (type1 == type2) {
				return 0;
			}
			if (type1 == PathNodeType.ATTRIBUTE) {
				return -1;
			}
			if (type1 == PathNodeType.CHILD) {
				return type2 == PathNodeType.ATTRIBUTE ? 1 : -1;
			}
			assert (type1 == PathNodeType.DESCENDANT_OR_SELF);
			return 1;
		}

		protected int compareName(PathStep o1, PathStep o2) {
			QName name1 = o1.getQName();
			String ns1 = name1.getNamespaceURI();
			String local1 = name1.getLocalPart();

			QName name2 = o2.getQName();
			String ns2 = name2.getNamespaceURI();
			String local2 = name2.getLocalPart();

			// A "*" local name matches any local name. A "*" namespace, or an empty namespace
			// paired with a "*" local name, matches any namespace. Both sides are treated alike.
			boolean local1IsWildcard = "*".equals(local1);
			boolean local2IsWildcard = "*".equals(local2);

			int localCompare;
			if (local1IsWildcard || local2IsWildcard || local1.equals(local2)) {
				localCompare = 0;
			} else {
				localCompare = local1.compareTo(local2);
			}
			if (localCompare != 0) {
				return localCompare;
			}

			int nsCompare;
			if (ns1.equals(ns2) || "*".equals(ns1) || local1IsWildcard && "".equals(ns1) || "*".equals(ns2)
					|| local2IsWildcard && "".equals(ns2)) {
				nsCompare = 0;
			} else {
				nsCompare = ns1.compareTo(ns2);
			}
			return nsCompare;
		}

	}

	private static final class WildcardPositionalComparator<T> extends WildcardNonPositionalComparator {
		private WildcardPositionalComparator() {
			super();
		}

		@Override
		public int compareSteps(PathStep o1, PathStep o2) {
			int cmp = super.compareSteps(o1, o2);
			if (cmp != 0) {
				return cmp;
			}
			return comparePosition(o1, o2);
		}

		private int comparePosition(PathStep o1, PathStep o2) {
			int pos1 = o1.getPosition();
			int pos2 = o2.getPosition();
			// A negative position on either side is treated as unspecified and matches any
			// position.
			if (pos1 < 0 || pos2 < 0) {
				return 0;
			}
			if (pos1 < pos2) {
				return -1;
			}
			if (pos1 > pos2) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Only o1's wildcards match anything. A wildcard in o2 against a concrete o1 returns -1, so
	 * compare(concrete, *) and compare(*, concrete) differ.
	 */
	private static final class AssymetricWildcardOnBothSidesNonPositionalComparator<T> extends WildcardNonPositionalComparator<T> {
		private AssymetricWildcardOnBothSidesNonPositionalComparator() {
			super();
		}

		@Override
		protected int compareName(PathStep o1, PathStep o2) {
			QName name1 = o1.getQName();
			String ns1 = name1.getNamespaceURI();
			String local1 = name1.getLocalPart();

			QName name2 = o2.getQName();
			String ns2 = name2.getNamespaceURI();
			String local2 = name2.getLocalPart();

			boolean local1IsWildcard = "*".equals(local1);
			boolean local2IsWildcard = "*".equals(local2);

			int localCompare;
			// When o1 is not a wildcard and o2 is, o1 sorts first.
			if (local1IsWildcard || local1.equals(local2)) {
				localCompare = 0;
			} else if (local2IsWildcard) {
				localCompare = -1;
			} else {
				localCompare = local1.compareTo(local2);
			}
			if (localCompare != 0) {
				return localCompare;
			}

			boolean ns1IsWildcard = "*".equals(ns1) || local1IsWildcard && "".equals(ns1);
			boolean ns2IsWildcard = "*".equals(ns2) || local2IsWildcard && "".equals(ns2);

			int nsCompare;
			if (ns1IsWildcard || ns1.equals(ns2)) {
				nsCompare = 0;
			} else if (ns2IsWildcard) {
				nsCompare = -1;
			} else {
				nsCompare = ns1.compareTo(ns2);
			}
			return nsCompare;
		}

	}

	public static final Comparator<PathStep> positionalComparator = new WildcardPositionalComparator<Object>();

	public static final Comparator<PathStep> asymmetricComparator = new AssymetricWildcardOnBothSidesNonPositionalComparator<Object>();

	public static final Comparator<PathStep> nonPositionalComparator = new WildcardNonPositionalComparator<Object>();

	// static unsafe casts

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <O> PathSerializer<O, ImmutableTrie<PathStep, O>> getTrieSerializer() {
		return trieSerializer;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <O> PathSerializer<O, Iterable<PathStep>> getPathSerializer() {
		return pathSerializer;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <O> PathSerializer<O, String> getStringSerializer() {
		return stringSerializer;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <O> PathSerializer<O, String> getStringNoPositionSerializer() {
		return stringNoPositionSerializer;
	}

	@SuppressWarnings({ "rawtypes" })
	private static final PathSerializer trieSerializer = new TrieNodeSerializer<Object>();
	@SuppressWarnings({ "rawtypes" })
	private static final PathSerializer stringSerializer = new PathStringSerializer<Object>();
	@SuppressWarnings({ "rawtypes" })
	private static final PathSerializer stringNoPositionSerializer = new PathStringNoPositionSerializer<Object>();
	@SuppressWarnings({ "rawtypes" })
	private static final PathSerializer pathSerializer = new PathListSerializer<Object>();

}
