/*
 * A path step node in a path-expression tree, with one optional child step that continues the path
 * and one optional predicate node. Most operations recurse into the child and then into the
 * predicate, including parent links, levels, predicate initialization, order-spec matching,
 * printing and building externally optimizable conditions. indexUsable walks an index spec step by
 * step alongside the chain of child steps and skips unrestricted descendant-or-self steps. It
 * returns the leaf step the index covers, or null. Subclasses supply the axis-specific types for
 * plan steps, step conditions and externally optimizable path nodes.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;

public abstract class PnodePath extends Pnode {

	/**
	 * Creates a new path step. Both c and pred can be null to signal that
	 * this is the last operator of the path.
	 */
	public PnodePath(short type, PnodePath c, Pnode pred, boolean negated) {

		// The child is registered before the predicate, so the generic children list holds the
		// child first whenever both are present.
		super(type, negated);
		this.child = c;
		setPred(pred);
		if (child != null) {
			getPnodeChildren().add(child);
		}
		if (pred != null) {
			getPnodeChildren().add(pred);
		}
	}

	boolean isMainPath() {
		return mainPath;
	}

	void setMainPath(boolean mainPath) {
		this.mainPath = mainPath;
	}

	public PnodePath getChild() {
		return child;
	}

	Pnode getPred() {
		return pred;
	}

	public boolean hasChild() {
		return child != null;
	}

	void setPred(Pnode pred) {
		this.pred = pred;
	}

	boolean hasPred() {
		return pred != null;
	}

	boolean hasOrderInfos() {
		return orderInfos;
	}

	void setOrderInfos(boolean orderInfos) {
		this.orderInfos = orderInfos;
	}

	/** Indicates that neither this step nor any of its child steps has a predicate. */
	boolean hasNoPredInChain() {
		if (pred != null)
			return false;
		else if (child != null)
			return child.hasNoPredInChain();
		else
			return true;
	}

	/**
	 * Each call makes this step the parent of its child and predicate, so a call on the root links
	 * the whole tree.
	 */
	void setParent(PnodePath parent) {
		super.setParent(parent);
		if (child != null) {
			child.setParent(this);
		}
		if (pred != null) {
			pred.setParent(this);
		}
	}

	/**
	 * The call recurses into the child and the predicate after this node's own level is set, so a
	 * call on the root reaches every step and predicate.
	 */
	void initLevel() {
		super.initLevel();
		if (child != null) {
			child.initLevel();
		}
		if (pred != null) {
			pred.initLevel();
		}
	}

	/**
	 * Returns true if this is a separate unrestricted DOS step, false if it is
	 * a child axis step preceded by unrestricted DOS.
	 */
	boolean isUnrestrictedDOSStep() {
		return false;
	}

	/** Factor out non-optimizable (sub)trees */
	boolean isOptimizable() {
		// Only name tests (subtype 0) and node() (subtype 1) can be optimized, as printNodetest
		// shows, so a text() step (subtype 2) returns false; descendant steps whose predicate may
		// use the position are excluded first.
		if (isDESCorDOSNode() && pred != null && pred.mayUsePosition())
			return false;
		switch (getSubtype()) {
		case 0:
		case 1:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The order comes from the predicate when there is one, otherwise from the child; a leaf
	 * without a predicate yields 3.
	 */
	int getCanonicalConjunctionOrder() {

		if (pred != null)
			return pred.getCanonicalConjunctionOrder();
		if (child != null)
			return child.getCanonicalConjunctionOrder();
		return 3;
	}

	/**
	 * This is true only if this step and every step down the child chain are child-axis steps;
	 * predicates are not examined.
	 */
	boolean allChildNodes() {
		if (!isChildNode())
			return false;
		if (child != null)
			return child.allChildNodes();
		return true;
	}

	public PnodePath asPnodePath() {
		return this;
	}

	boolean isNonrootPathNode() {
		return true;
	}

	boolean isPathNode() {
		return true;
	}

	/**
	 * The plan step takes its subtype from this node's parent, while getInodePathSelfStep below
	 * takes it from this node itself.
	 */
	InodePathStep getInodePathStep(InodeWithPlan childPlan) {

		InodePathStep node;
		node = new InodePathStep(getInodePathStepType(), childPlan);
		node.setSubtypeFromParent(getParent());
		return node;
	}

	public abstract InodePathStep.Type getInodePathStepType();

	InodePathStepCondition getInodePathStepCondition() {
		InodePathStepCondition node = new InodePathStepCondition(
				getInodePathStepConditionType());
		node.setSubtypeFromParent(getParent());
		return node;
	}

	abstract InodePathStepCondition.Type getInodePathStepConditionType();

	InodePathStepCondition getInodePathSelfStep() {
		InodePathStepCondition step = new InodePathStepCondition(
				InodePathStepCondition.Type.SELF);
		step.setSubtypeFromParent(this);
		return step;
	}

	/**
	 * The |= operator does not short-circuit, so both the child and the predicate are always
	 * initialized; the result is true if either reports empty.
	 */
	boolean initializePredicates(XQueryContext context, Predicate[] preds) {

		boolean empty = false;

		if (child != null) {
			empty |= child.initializePredicates(context, preds);
		}
		if (getPred() != null) {
			empty |= getPred().initializePredicates(context, preds);
		}

		return empty;
	}

	/** See Pnode.indexUsable. */
	@Override
	Pnode indexUsable(XQueryContext context, PISpec value, MinetraIndex index,
			int indexValueType, boolean indexIsFullText, Predicate[] preds,
			boolean fromSlashSlash, QueryPlanDebug queryPlanDebug,
			MatchingValueIndexConditionDebug mvicDebug, InodePair pathPlan) {

		// A name step on the child or descendant axis matches the current spec step when the axes
		// agree (after //, fromSlashSlash accepts either axis) and the QNames match; the rest of
		// the spec then goes to the child. For path a/b and spec a/b, step a matches the first
		// spec step, b gets the second one, and b is returned because the spec is then exhausted.
		if (isChildNode() || isDESCNode()) {
			// Regular step matching
			if (specStepIsChildOrDescendant(value)
					&& (fromSlashSlash
							|| (value.isDescendant() ? isDESCNode()
									: isChildNode()))
					&& getSubtype() == 0
					&& value.qnameMatches(getQName())) {
				if (child == null) {
					if (pred != null) {
						// Leaf step with a predicate: the predicate gets the
						// remaining index spec steps.
						return pred.indexUsable(context,
								value.getFirstChildStep(), index,
								indexValueType, indexIsFullText, preds, false,
								queryPlanDebug, mvicDebug, pathPlan);
					} else {
						// Check for ndx on . or ./self::node()
						PISpec nextValueStep = value.getFirstChildStep();
						// A leaf without a predicate is usable when the spec is exhausted, or when
						// only a plain self step such as /. or /self::node() remains.
						if (nextValueStep == null
								|| (!nextValueStep.isDescendant()
										&& nextValueStep.isSelfAxis()
										&& !nextValueStep.isAttribute() && !nextValueStep
										.isMetadata()
										&& nextValueStep.getFirstChildStep() == null))
							return this;
					}
				} else {
					// An inner step that has a predicate is not matched here, so the method falls
					// through to null.
					if (pred == null) {
						return child.indexUsable(context,
								value.getFirstChildStep(), index,
								indexValueType, indexIsFullText, preds, false,
								queryPlanDebug, mvicDebug, pathPlan);
					}
				}
			}
		} else if (isDOSNode()) {

			// Skip an unrestricted descendant-or-self step (from //) and
			// match its child against the same index spec step
			if (specStepIsChildOrDescendant(value) && value.isDescendant()
					&& getSubtype() == 1 && pred == null
					&& child != null) {

				// The same spec step is passed on, with fromSlashSlash set, so the step after //
				// may match it on either axis.
				return child.indexUsable(context, value, index, indexValueType,
						indexIsFullText, preds, true, queryPlanDebug,
						mvicDebug, pathPlan);
			}
		}
		return null;
	}

	/**
	 * A spec step qualifies only if it is non-null and is not a self, attribute or metadata step.
	 */
	private boolean specStepIsChildOrDescendant(PISpec value) {
		return (value != null) && (!value.isSelfAxis())
				&& (!value.isAttribute()) && (!value.isMetadata());
	}

	@Override
	ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(
			XQueryContext context, Predicate[] preds,
			boolean optimizerDebugEnabled) {
		// Non-optimizable subtrees become a placeholder condition, and the child and predicate are
		// not visited.
		if (!isOptimizable())
			return getNonoptimizableEOCondition(optimizerDebugEnabled);

		ExternallyOptimizableCondition.EOPathNode childEOC = null;
		ExternallyOptimizableCondition predEOC = null;
		if (child != null)
			childEOC = (ExternallyOptimizableCondition.EOPathNode) child
					.buildExternallyOptimizableConditon(context, preds,
							optimizerDebugEnabled);
		if (pred != null)
			predEOC = pred.buildExternallyOptimizableConditon(context, preds,
					optimizerDebugEnabled);
		// A bare leaf step gets an existence condition, so a match only needs the named node to
		// exist.
		if (child == null && pred == null)
			return new ExternallyOptimizableCondition.EOPathNode(
					getEOPathNodeType(), getQName(), null,
					new ExternallyOptimizableCondition.EOExists(null,
							getOptimizerDebugString(optimizerDebugEnabled)),
					getOptimizerDebugString(optimizerDebugEnabled));
		return new ExternallyOptimizableCondition.EOPathNode(
				getEOPathNodeType(), getQName(), childEOC, predEOC,
				getOptimizerDebugString(optimizerDebugEnabled));
	}

	abstract PathStep.PathNodeType getEOPathNodeType();

	/**
	 * The output has the form /axis::test[pred] followed by the child printed with fromStep true,
	 * for example child::a[...]/child::b.
	 */
	void printStep(PrintWriter out, String axis, boolean fromStep) {

		if (fromStep)
			out.print('/');
		out.print(axis);
		out.print("::");
		printNodetest(out);
		printCondition(out);
		if (child != null)
			child.printPath(out, true);
	}

	/**
	 * Subtypes not listed below (5 to 7 and above 9) print no node test.
	 */
	void printNodetest(PrintWriter out) {
		switch (getSubtype()) {
		case 0:
			out.print(getQName().toString());
			break;
		case 1:
			out.print("node()");
			break;
		case 2:
			out.print("text()");
			break;
		case 3:
			out.print("comment()");
			break;
		case 4:
			out.print("processing-instruction(");
			if (getQName() != null)
				out.print("\"" + getQName().getLocalPart() + "\"");
			out.print(')');
			break;
		case 8:
			out.print("attribute(");
			if (getQName() != null)
				out.print("\"" + getQName().getLocalPart() + "\"");
			out.print(')');
			break;
		case 9:
			out.print("document(");
			if (getQName() != null)
				out.print("\"" + getQName().getLocalPart() + "\"");
			out.print(')');
			break;
		}
	}

	void printCondition(PrintWriter printStream) {
		if (pred != null) {
			printStream.print('[');
			if (pred != null) {
				pred.printPath(printStream, false);
			}
			printStream.print(']');
		}
	}

	void printPathCore(PrintWriter printStream, boolean fromStep) {

		printStep(printStream, getTypeAsString(), fromStep);
	}

	/**
	 * Add Pnode specific, non-inherited attributes for the export of the
	 * expression tree.
	 */
	void addSubclassAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addSubclassAttributes(visitor);
		visitor.addAttribute("child", child);
		visitor.addAttribute("pred", pred);
	}

	/** Evaluates the subtree as a predicate on the given context node. */
	double predicateMatches(PathExprResult result, XQueryValueIf node,
			Inode step, int contextPosition) {

		// The matcher starts from the context node's score when scoring is required, otherwise
		// from 1. The method returns -1 if nothing matches. With scoring it returns the average
		// over all matched nodes, so scores 0.4 and 0.8 give 0.6; without scoring it returns 1.
		PathMatcher matcher;
		XQueryValueIf v;
		matcher = new PathMatcher(result, this, node,
				result.getRequiredScore() ? node.getScore() : 1);
		v = matcher.nextUsedNode();
		if (v == null)
			return -1;
		if (result.getRequiredScore()) {
			double averageScore = 0;
			int n = 0;
			do {
				averageScore += v.getScore();
				n++;
				v = matcher.nextUsedNode();
			} while (v != null);
			return averageScore / n;
		}
		return 1;
	}

	/** Called from PnodeRoot.setupOrderSpecIndices. */
	void setOrderInfosContext() {

		// Only the last step of the child chain is flagged; predicates are not visited.
		PnodePath current = getChild();
		if (current == null)
			setOrderInfos(true);
		else
			current.setOrderInfosContext();
	}

	/**
	 * Checks if this step matches the given step of an order path fragment,
	 * hands the rest of the fragment down to the child steps and sets the
	 * order spec index on the matching leaf step.
	 */
	void handleOrderInfo(OrderInstruction.OrderInfo orderInfo,
			Pnode currentStep) {
		PnodePath other;
		PnodePath otherChild;
		Pnode otherPred;

		// Negated steps never take order info. A step matches the fragment step on type, subtype
		// and QName, and the remainder of the fragment goes down that step's child, otherwise its
		// predicate, otherwise null. The order settings are stored only when both the fragment and
		// this step end here.
		if (currentStep == null || isNegated())
			return;
		if (sameType(currentStep)
				&& currentStep.getSubtype() == getSubtype()
				&& qnamesMatch(currentStep.getQName(), getQName())) {
			other = (PnodePath) currentStep;
			otherChild = other.getChild();
			otherPred = other.getPred();
			if (otherChild != null)
				handDown(orderInfo, otherChild);
			else {
				if (otherPred != null)
					handDown(orderInfo, otherPred);
				else {
					handDown(orderInfo, null);
					// not negated
					if (pred == null && child == null) {
						setOrderSpecIndex(orderInfo.getOrderIndex());
						setAscending(orderInfo.isAscending());
						setEmptyGreatest(orderInfo.isEmptyGreatest());
						setCollator(orderInfo.getCollator());
					}
				}
			}
		}
	}

	/**
	 * Both the child and the predicate get the same remaining fragment, so either branch can hold
	 * the matching leaf.
	 */
	private void handDown(OrderInstruction.OrderInfo orderInfo,
			Pnode otherChild) {
		if (child != null) {
			child.handleOrderInfo(orderInfo, otherChild);
		}
		if (pred != null) {
			pred.handleOrderInfo(orderInfo, otherChild);
		}
	}

	/**
	 * The child is fixed at construction, while the predicate can be replaced through setPred.
	 */
	private final PnodePath child;
	private Pnode pred;
	// properties:
	private boolean mainPath;
	private boolean orderInfos;

}
