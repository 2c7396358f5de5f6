package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Mutable builder for one node of a path tree. next holds the following step or the left operand,
 * and pred holds the predicate or the right operand. buildCore turns the whole tree into Pnodes
 * recursively.
 */
public final class PnodeBuilder {
	/**
	 * -1 matches no case in buildCore, so building a builder whose type was never set throws.
	 */
	private short type = -1;
	private short subtype = -1;
	private QName qName;
	private XQueryExpr expr;
	private XQueryExpr ftsOptions;
	private FtSelection selPred;

	private String metadatakey;
	private PnodeBuilder next;
	private PnodeBuilder pred;
	private boolean negated;
	private Variable nodeVar;
	private Variable positionVar;
	private Variable scoreVar;
	private NamespaceTable.Scope namespaceScope;
	private PredicateExpr.PredicateType predicateType;
	private int orderSpecIndex = -1;
	private boolean ascending;
	private boolean emptyGreatest;
	private String collator;

	public void setFtsOptions(XQueryExpr opts) {
		ftsOptions = opts;
	}

	public void setSelPred(FtSelection sel) {
		selPred = sel;
	}

	public void setMetadatakey(String mdk) {
		metadatakey = mdk;
	}

	public void setScoreVar(Variable scoreVar) {
		this.scoreVar = scoreVar;
	}

	public void setNodeVar(Variable nodeVar) {
		this.nodeVar = nodeVar;
	}

	public void setPositionVar(Variable positionVar) {
		this.positionVar = positionVar;
	}


	public void setAscending(boolean a) {
		ascending = a;
	}

	public void setOrderSpecIndex(int i) {
		orderSpecIndex = i;
	}

	public void setCollator(String c) {
		collator = c;
	}

	public boolean isNegated() {
		return negated;
	}

	public void setNegated(boolean negated) {
		this.negated = negated;
	}

	public PnodeBuilder getNext() {
		return next;
	}

	public void setNext(PnodeBuilder next) {
		this.next = next;
	}

	public PnodeBuilder getPred() {
		return pred;
	}

	public void setPred(PnodeBuilder pred) {
		this.pred = pred;
	}

	short getType() {
		return type;
	}

	/**
	 * @return true if this node is used as a generic predicate
	 */
	public boolean isGenericPredicate() {
		return type == 4;
	}

	boolean isChildBuilder() {
		return type == 1;
	}

	public void setType(short type) {
		this.type = type;
	}

	public void setSubtype(short subtype) {
		this.subtype = subtype;
	}

	public void setQName(QName qname) {
		qName = qname;
	}

	public XQueryExpr getExpr() {
		return expr;
	}

	public void setExpr(XQueryExpr expr) {
		this.expr = expr;
	}

	public NamespaceTable.Scope getNamespaceScope() {
		return namespaceScope;
	}

	public void setNamespaceScope(NamespaceTable.Scope namespaceScope) {
		this.namespaceScope = namespaceScope;
	}

	/**
	 * Returns a PnodeBuilder object that contains a root path step.
	 * 
	 * @param expr
	 *            expression creating the context node
	 * @param next
	 *            next step
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getRootNodeBuilder(XQueryExpr expr, PnodeBuilder next) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 0);
		pnb.setExpr(expr);
		pnb.setNext(next);
		return pnb;
	}

	/**
	 * Returns a PnodeBuilder object that performs an 'and' operation on the
	 * context node.
	 * 
	 * @param lhs
	 *            boolean expression 1
	 * @param rhs
	 *            boolean expression 2
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getANDNodeBuilder(PnodeBuilder lhs, PnodeBuilder rhs) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 6);
		// lhs goes into next and rhs into pred, and buildCore passes them to the and node in that
		// order.
		pnb.setNext(lhs);
		pnb.setPred(rhs);
		return pnb;
	}

	/**
	 * This node is to collect order info.
	 * 
	 * @param i
	 *            the orderSpecIndex
	 * @param ascending
	 *            whether the order is ascending
	 * @param collator
	 *            the collator to use
	 * @param qname
	 *            the key qname on which to sort
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getExistsNodeBuilder(int i, boolean ascending, String collator, QName qname) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 24);
		pnb.setOrderSpecIndex(i);
		pnb.setCollator(collator);
		pnb.setAscending(ascending);
		pnb.setQName(qname);
		return pnb;
	}

	/**
	 * Returns a PnodeBuilder object. This PnodeBuilder object stores variables.
	 * 
	 * @param nodeVar
	 *            variable representing the context node
	 * @param posVar
	 *            variable representing the position of the context node
	 * @param scoreVar
	 *            variable representing the score
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getBooleanNodeBuilder(Variable nodeVar, Variable posVar, Variable scoreVar) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 5);
		if (nodeVar != null) {
			pnb.setNodeVar(nodeVar);
		}
		if (posVar != null) {
			pnb.setPositionVar(posVar);
		}
		if (scoreVar != null) {
			pnb.setScoreVar(scoreVar);
		}
		return pnb;
	}

	/**
	 * Returns a PnodeBuilder object. This PnodeBuilder object is used to
	 * implement a generic predicate: a predicate that is not a
	 * positionalPredicate, but an arbitrary expression.
	 * 
	 * @param pt
	 *            the predicate type
	 * @param nodeVar
	 *            the variable to use for this predicate
	 * @param posVar
	 *            the position variable to use for this predicate
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getPredicateNodeBuilder(PredicateExpr.PredicateType pt, Variable nodeVar,
			Variable posVar) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 4);
		pnb.setPredicateType(pt);
		pnb.setNodeVar(nodeVar);
		pnb.setPositionVar(posVar);
		return pnb;
	}

	private void setPredicateType(PredicateExpr.PredicateType pt) {
		predicateType = pt;
	}

	/**
	 * Returns a PnodeBuilder object that performs an 'or' operation on the
	 * context node.
	 * 
	 * @param lhs
	 *            boolean expression 1
	 * @param rhs
	 *            boolean expression 2
	 * @return a PnodeBuilder object
	 */
	public static PnodeBuilder getORNodeBuilder(PnodeBuilder lhs, PnodeBuilder rhs) {
		PnodeBuilder pnb = new PnodeBuilder();
		pnb.setType((short) 7);
		pnb.setNext(lhs);
		pnb.setPred(rhs);
		return pnb;
	}

	/**
	 * Expects a non-empty list. When both negated and non-negated builders are present, the
	 * non-negated ones form the left subtree and the negated ones the right, so the two groups are
	 * never interleaved. Otherwise the list order is kept as given.
	 */
	public static PnodeBuilder getANDTreeBuilder(List<PnodeBuilder> builderList) {
		List<PnodeBuilder> nonnegated = new ArrayList<PnodeBuilder>();
		List<PnodeBuilder> negated = new ArrayList<PnodeBuilder>();
		for (PnodeBuilder builder : builderList) {
			if (!builder.isNegated()) {
				nonnegated.add(builder);
			} else {
				negated.add(builder);
			}
		}
		if (negated.size() == 0 || nonnegated.size() == 0) {
			return getANDTreeBuilderCore(builderList);
		}
		PnodeBuilder postiveBuilder = getANDTreeBuilderCore(nonnegated);
		PnodeBuilder negativeBuilder = getANDTreeBuilderCore(negated);
		return getANDNodeBuilder(postiveBuilder, negativeBuilder);
	}

	/**
	 * Builds a balanced tree of and nodes. mid rounds up, so for 5 builders the left half gets 3
	 * and the right half gets 2. An empty list never reaches size 1, so it must not be passed.
	 */
	private static PnodeBuilder getANDTreeBuilderCore(List<PnodeBuilder> builderList) {
		int size = builderList.size();
		if (size == 1) {
			return builderList.get(0);
		}
		int mid = (size + 1) / 2;
		PnodeBuilder left = getANDTreeBuilderCore(builderList.subList(0, mid));
		PnodeBuilder right = getANDTreeBuilderCore(builderList.subList(mid, size));
		PnodeBuilder result = getANDNodeBuilder(left, right);
		return result;
	}

	/**
	 * get(0) requires a non-empty list. Child-equals coalescing is tried first, and the attribute
	 * variant only when that fails.
	 */
	public static PnodeBuilder getORTreeBuilder(List<PnodeBuilder> builderList) {
		int size = builderList.size();
		PnodeBuilder first = builderList.get(0);
		if (size == 1) {
			return first;
		}
		List<QName> last = new ArrayList<QName>();
		// last holds the first builder's qnames. Every other builder must collect an identical
		// list, in the same order.
		boolean coalesce = first.isChildEqualsTree(last);
		for (int i = 1; i < builderList.size() && coalesce; i++) {
			List<QName> list = new ArrayList<QName>();
			coalesce = builderList.get(i).isChildEqualsTree(list);
			coalesce &= last.equals(list);
		}
		boolean coalesceAttributes = false;
		if (!coalesce) {
			last = new ArrayList<QName>();
			coalesceAttributes = first.isAttributeEqualsTree(last);
			for (int i = 1; i < builderList.size() && coalesceAttributes; i++) {
				List<QName> list = new ArrayList<QName>();
				coalesceAttributes = builderList.get(i).isAttributeEqualsTree(list);
				coalesceAttributes &= last.equals(list);
			}
		}
		if (coalesce) {
			return createChildEqualsSequenceTree(builderList);
		}
		if (coalesceAttributes) {
			return createAttributeEqualsSequenceTree(builderList);
		}

		return getORTreeBuilderCore(builderList);
	}

	/**
	 * Reuses the first builder and replaces the predicate expression at the end of its chain with
	 * a sequence of every builder's predicate expression. The other builders are dropped, and the
	 * static info comes from the first expression.
	 */
	private static PnodeBuilder createChildEqualsSequenceTree(List<PnodeBuilder> builderList) {
		PnodeBuilder first = builderList.get(0);
		XQueryExpr[] exprs = new XQueryExpr[builderList.size()];
		ExprInfo staticInfo = null;
		for (int i = 0; i < exprs.length; i++) {
			XQueryExpr expr = builderList.get(i).getLastChildEqualsPred();
			if (staticInfo == null) {
				staticInfo = expr.getInfo();
			}
			exprs[i] = expr;
		}
		first.setLastChildEqualsPred(new SequenceExpr(staticInfo, exprs));
		return first;
	}

	private static PnodeBuilder createAttributeEqualsSequenceTree(List<PnodeBuilder> builderList) {
		PnodeBuilder first = builderList.get(0);
		XQueryExpr[] exprs = new XQueryExpr[builderList.size()];
		ExprInfo staticInfo = null;
		for (int i = 0; i < exprs.length; i++) {
			XQueryExpr expr = builderList.get(i).getExpr();
			if (staticInfo == null) {
				staticInfo = expr.getInfo();
			}
			exprs[i] = expr;
		}
		first.setExpr(new SequenceExpr(staticInfo, exprs));
		// Type 9 is set even if the first builder had type 8, so the merged node is always built
		// as type 9.
		first.setType((short) 9);
		return first;
	}

	/**
	 * @param lastChildren
	 *            collects the qnames of the child steps along the chain
	 * @return true if this is a chain of child steps whose last step has a
	 *         non-negated predicate of type 9
	 */
	private boolean isChildEqualsTree(List<QName> lastChildren) {
		if (!isChildBuilder()) {
			return false;
		} else {
			lastChildren.add(qName);
			if (next != null) {
				return next.isChildEqualsTree(lastChildren);
			} else {
				if (pred == null) {
					return false;
				} else {
					return pred.getType() == 9 && !negated;
				}
			}
		}
	}

	private boolean isAttributeEqualsTree(List<QName> lastChildren) {
		if (subtype != 7) {
			return false;
		}
		if (negated) {
			return false;
		}
		if (type == 9 || type == 8) {
			lastChildren.add(qName);
			return true;
		}
		return false;
	}

	/**
	 * pred is non-null here only because isChildEqualsTree returned true for this chain.
	 */
	private XQueryExpr getLastChildEqualsPred() {
		if (next != null) {
			return next.getLastChildEqualsPred();
		} else {
			return pred.getExpr();
		}
	}

	private void setLastChildEqualsPred(SequenceExpr ei) {
		if (next != null) {
			next.setLastChildEqualsPred(ei);
		} else {
			pred.setExpr(ei);
		}
	}

	private static PnodeBuilder getORTreeBuilderCore(List<PnodeBuilder> builderList) {
		int size = builderList.size();
		if (size == 1) {
			return builderList.get(0);
		}
		int mid = (size + 1) / 2;
		PnodeBuilder leftPnodeBuilder = getORTreeBuilderCore(builderList.subList(0, mid));
		PnodeBuilder rightPnodeBuilder = getORTreeBuilderCore(builderList.subList(mid, size));
		PnodeBuilder result = getORNodeBuilder(leftPnodeBuilder, rightPnodeBuilder);
		return result;
	}

	/**
	 * Types 1, 2 and 3 are steps (child, descendant and DOS in buildCore). They replace next
	 * rather than append to it. Any other type becomes a predicate.
	 */
	public void addStepOrPredicate(PnodeBuilder c) {
		switch (c.type) {
			case 1:
			case 2:
			case 3:
				next = c;
				break;
			default:
				addPredicate(c);
				break;
		}
	}

	/**
	 * Predicates added as p1, p2, p3 end up as and(and(p1, p2), p3), with earlier ones on the next
	 * side.
	 */
	public void addPredicate(PnodeBuilder c) {
		if (pred == null) {
			pred = c;
		} else {
			// the next predicate is connected to the previous one using an
			// and node. We have to create such a node
			PnodeBuilder temp = new PnodeBuilder();
			temp.type = 6;
			temp.next = pred;
			temp.pred = c;
			pred = temp;
		}
	}

	public PnodeRoot build() {
		// the recursive build function returns a Pnode object; convert it to
		// a PnodeRoot.
		return buildCore().asPnodeRoot();
	}

	/**
	 * Children are built before this node. For types 0 to 3, next must build to a PnodePath or the
	 * cast fails. Types 4, 5 and 24 still build their children but do not pass them on.
	 */
	private Pnode buildCore() {
		Pnode lhs = null;
		Pnode rhs = null;
		if (next != null) {
			lhs = next.buildCore();
		}
		if (pred != null) {
			rhs = pred.buildCore();
		}

		switch (type) {
			case 5:
				return PnodeFactory.getBooleanNode(expr, negated, nodeVar, positionVar, scoreVar);
			case 4:
				return PnodeFactory
					.getPredicateNode(expr, negated, predicateType, nodeVar, positionVar);
			case 0:
				return PnodeFactory.getRootNode((PnodePath) lhs, rhs, expr);
			case 3:
				return PnodeFactory.getDOSNode((PnodePath) lhs, rhs, subtype, qName, negated);
			case 1:
				return PnodeFactory.getChildNode((PnodePath) lhs, rhs, negated, subtype, qName, orderSpecIndex,
					ascending, emptyGreatest, collator);
			case 2:
				return PnodeFactory.getDescNode((PnodePath) lhs, rhs, subtype, qName, negated);
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return PnodeFactory.getComparisonOperatorNode(type, expr, subtype, qName, negated, metadatakey,
					orderSpecIndex, ascending, emptyGreatest, collator);
			case 20:
			case 21:
			case 22:
			case 26:
			case 27:
			case 28:
				return PnodeFactory.getStartsWithNode(type, expr, subtype, qName, negated, metadatakey, orderSpecIndex,
					ascending, emptyGreatest, collator);
			case 25:
				return PnodeFactory.getXqftsNode(negated, subtype, qName, metadatakey, selPred, orderSpecIndex,
					ascending, emptyGreatest, collator);
			case 23:
				return PnodeFactory.getFtsNode(expr, negated, subtype, qName, metadatakey, ftsOptions);
			case 6:
				return PnodeFactory.getAndNode(lhs, rhs, negated);
			case 7:
				return PnodeFactory.getOrNode(lhs, rhs, negated);
			case 24:
				return PnodeFactory.getExistsNode(orderSpecIndex, ascending, emptyGreatest, collator, qName, negated);
			default:
				throw new MinetraXQueryInternalException("pnode builder with unexpected type " + type);
		}
	}

	/**
	 * Unlinks and returns the last step of the next chain. Returns null when this builder has no
	 * next, and never detaches this builder itself.
	 */
	public PnodeBuilder detachLastStep() {
		PnodeBuilder theNode = this;
		PnodeBuilder pnodebuilder = next;
		while (pnodebuilder != null) {
			if (pnodebuilder.next == null) {
				theNode.next = null;
				return pnodebuilder;
			}
			theNode = pnodebuilder;
			pnodebuilder = pnodebuilder.next;
		}
		return null;
	}

	/*
	 * Builds the tree without converting the result to a PnodeRoot.
	 */
	public Pnode buildFragment() {
		return buildCore();
	}
}
