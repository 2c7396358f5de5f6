/*
 * Root of a path-expression tree, built from the first step and an optional predicate. The
 * constructor marks every step down the child chain as the main path, then sets parent links and
 * levels across the whole tree. Step-specific queries such as the subtype, the plan step types,
 * the optimizer node type and printStep throw, because the root has no axis. setupOrderSpecIndices
 * sends each order instruction's path fragment into the root predicate and into the predicate of
 * the last step, then flags the last step as carrying order info.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Contains all code pertaining to the root of a path expression.
 * </p>
 * pred is a general Pnode instead of only PnodeCondition.
 * This allows for constructs like $a/b[$a/c/d/ancestor::foo]. 
 */

public class PnodeRoot extends PnodePath {

	/**
	 * Creates the root of a path expression and marks its main path.
	 */
	public PnodeRoot(PnodePath c, Pnode pred, XQueryExpr expr) {
		super((short) 0, c, pred, false);
		this.expr = expr;
		// The root and each step of the child chain are marked, but predicates are not.
		for (PnodePath me = this; me != null; me = me.getChild())
			me.setMainPath(true);
		// Parent links are set before levels are initialized, and both start from the root.
		setParent(null);
		initLevel();
	}

	/** Just uses the boolean value of its predicate not its children. */
	boolean isSimpleConstantPredicate() {
		// This is true only for a root without steps whose predicate is a non-negated predicate
		// node with a context-independent expression.
		if (hasChild())
			return false;
		Pnode pred = getPred();
		return pred.isPredicateNode() && !pred.isNegated()
				&& pred.isExprIndependentOfContext();
	}

	boolean initializePredicates(XQueryContext context, Predicate[] preds) {
		boolean retval;

		retval = super.initializePredicates(context, preds);
		return retval;
	}

	short getSubtype() {
		throw new UnsupportedOperationException();
	}

	public InodePathStep.Type getInodePathStepType() {
		throw new UnsupportedOperationException();
	}

	public InodePathStepCondition.Type getInodePathStepConditionType() {
		throw new UnsupportedOperationException();
	}

	protected PnodeRoot asPnodeRoot() {
		return this;
	}

	protected boolean isRootNode() {
		return true;
	}

	protected boolean isNonrootPathNode() {
		return false;
	}

	protected void buildQNames(List<QName> qnames) {
		if (hasChild())
			getChild().buildQNames(qnames);
		if (getPred() != null)
			getPred().buildQNames(qnames);
	}

	protected void buildInternalCaches() {
		super.buildInternalCaches();
		// Conditions are distributed across or-expressions only after the inherited caches have
		// been built.
		distributeConditionsAcrossOr();
	}

	PathStep.PathNodeType getEOPathNodeType() {
		throw new MinetraXQueryInternalException("Not expected to be called for root");
	}

	protected String getTypeAsString() {
		return "root";
	}

	protected void printStep(PrintWriter out, String axis, boolean fromStep) {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	protected void printPathCore(PrintWriter printStream, boolean fromStep) {

		printStream.print("...");
		printCondition(printStream);
		if (hasChild())
			getChild().printPath(printStream, true);
	}

	/**
	 * This override does not call the superclass. It exports the expression id and the constant
	 * flag together with the child and the predicate.
	 */
	protected void addSubclassAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		visitor.addAttribute("exprId", getExprId());
		visitor.addAttribute("exprIsConstant", isExprIndependentOfContext());
		visitor.addAttribute("child", getChild());
		visitor.addAttribute("pred", getPred());
	}

	/** The root does not traverse its subtree. */
	protected void traverseSubtreePrefix(ExpressionTreeVisitorIf visitor) {
	}

	public void setupOrderSpecIndices(
			List<OrderInstruction.OrderInfo> orderInfos) {

		// An empty list returns early, so no step is flagged as carrying order info.
		if (orderInfos.isEmpty())
			return;

		Pnode pred = getPred();
		PnodePath current = getChild();

		dispatchOrderInfos(orderInfos, pred);

		// The walk moves to the last step of the chain and keeps that step's predicate. For
		// root/a/b[c] the fragments go to the root predicate and then to [c]; a root without steps
		// dispatches to null, which does nothing.
		pred = null;
		if (current != null)
			pred = current.getPred();
		while (current != null && current.getChild() != null) {
			current = current.getChild();
			pred = current.getPred();
		}
		dispatchOrderInfos(orderInfos, pred);

		setOrderInfosContext();
	}

	private void dispatchOrderInfos(List<OrderInstruction.OrderInfo> orderInfos,
			Pnode pred) {
		if (pred != null) {
			for (OrderInstruction.OrderInfo info : orderInfos) {
				pred.handleOrderInfo(info, info.getPathFragment());
			}
		}
	}

}
