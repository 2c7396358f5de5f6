/*
 * AST node for a FLWOR expression that has an order by clause. It adds order specs, a matrix of
 * boolean order flags, optional flag expressions and a stable marker to AbstractFlworExpr. The
 * setters make the given nodes children of this node. replaceChild searches the order specs and
 * then the flag expressions before handing off to the superclass. isEquivalent compares all of
 * these, together with the base FLWOR parts, under a variable mapping.
 */
package com.minetra.xquery.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class OrderedFlworExpr extends AbstractFlworExpr {

    private final boolean stable;
    /**
     * Stored and returned by reference. isEquivalent compares it with Arrays.deepEquals, so two
     * separate arrays with equal contents count as equal.
     */
    private final boolean[][] orderFlags;
    private List<AstNode> orderFlagExprs;
    private List<AstNode> orderSpecs;

    public OrderedFlworExpr(XQToken xqToken, Settings.OptionNode options, List<AstNode> forLetClauses, AbstractFlworExpr whereClause,
            VariableTupleExpr tupleBinder, AstNode rte, boolean stable, List<AstNode> orderSpecs,
            boolean[][] orderFlags, List<AstNode> orderFlagExprs, Variable[] boundVariables,
            String[] defaultCollations) {
        super(xqToken, options, forLetClauses, whereClause, rte, boundVariables, tupleBinder, defaultCollations);
        this.stable = stable;
        this.orderFlags = orderFlags;
        // orderFlagExprs must not be null, because the setter iterates over it; its elements may
        // be null.
        this.setOrderFlagExprs(orderFlagExprs);
        this.setOrderSpecs(orderSpecs);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> v, D d) {
        return v.visit(this, d);
	}


	@Override
	boolean isStable() {
		// True only for an order by declared stable.
		return stable;
	}

	void setOrderSpecs(List<AstNode> orderSpecs) {
		this.orderSpecs = orderSpecs;
		adoptChildren(orderSpecs);
	}

	List<AstNode> getOrderSpecs() {
		// The view follows later changes to the list but cannot be used to change it.
		return Collections.unmodifiableList(this.orderSpecs);
	}

	boolean[][] getOrderFlags() {
		return this.orderFlags;
	}

	void setOrderFlagExprs(List<AstNode> orderFlagExprs) {
		this.orderFlagExprs = orderFlagExprs;
		for (AstNode exp : orderFlagExprs) {
			// Null entries are allowed and are left without a parent.
			if (exp != null) {
				exp.setParent(this);
			}
		}

	}

	List<AstNode> getOrderFlagExprs() {
		return Collections.unmodifiableList(this.orderFlagExprs);
	}

	@Override
	boolean replaceChild(AstNode child, AstNode newChild) {
		// The order specs are searched before the flag expressions, and the first match ends the
		// search.
		if (replaceChild(this.orderSpecs, child, newChild)) {
			return true;
		}
		if (replaceChild(this.orderFlagExprs, child, newChild)) {
			return true;
		}
		return super.replaceChild(child, newChild);
	}


	@Override
	boolean isEquivalent(AstNode o, Map<Variable, Variable> equivalentVars) {
		if (o instanceof OrderedFlworExpr) {
			OrderedFlworExpr that = (OrderedFlworExpr) o;
			// Uses &= rather than returning early, so every comparison runs even after a mismatch.
			boolean res = super.isEquivalent(o, equivalentVars);
			res &= equivalentLists(this.orderSpecs, that.orderSpecs, equivalentVars);
			res &= Arrays.deepEquals(this.orderFlags, that.orderFlags);
			res &= this.stable == that.stable;
			res &= equivalentLists(this.orderFlagExprs, that.orderFlagExprs, equivalentVars);
			return res;
		}
		return false;
	}

}
