/*
 * Static factory for the nodes of the path-expression parse tree; its private constructor prevents
 * instances. Each method calls one node constructor. Leaves that can carry order-by data also get
 * the order index, direction, empty ordering and collator copied onto them before they are
 * returned. Comparison, starts-with and full-text leaves are all PnodeComparison instances, told
 * apart by the short type code passed in.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.parser.Variable;

import javax.xml.namespace.QName;

/**
 *  factory to create the PathExpression parsetree components
 */
public final class PnodeFactory {
    
    private PnodeFactory() {
        // not to be created
    }


    // creators for parsetree components


    static PnodeAnd getAndNode(Pnode left,Pnode right,boolean isNegated) {
        // Both children are passed through unchanged; the PnodeLogicalOperator constructor
        // registers them in the node's child list.
        return new PnodeAnd(left,right,isNegated);
    }
    
    static PnodeOr getOrNode(Pnode left,Pnode right,boolean isNegated) {
        return new PnodeOr(left,right,isNegated);
    }
    
    static PnodeRoot getRootNode(PnodePath leftChild, Pnode pred, XQueryExpr expr) {
        PnodeRoot pnode = new PnodeRoot(leftChild, pred, expr);
        return pnode;
    }
    
    static PnodeExists getExistsNode(int orderInfos, boolean isAscending, boolean isEmptyGreatest, String collector,
            QName name, boolean isNegated) {
        PnodeExists pnode = new PnodeExists(isNegated, name, orderInfos, isAscending, isEmptyGreatest, collector);
        return pnode;
    }
    
    static PnodeLeaf getFtsNode(XQueryExpr expr, boolean isNegated, short axisType, QName qname, String metaDataString,
            XQueryExpr optionsExpr) {
        // Full-text leaves use type code 23 and store the options expression separately through
        // setFtsOptions. Unlike the other leaf creators, this one applies no order-by settings.
        PnodeComparison pnode = new PnodeComparison((short) 23, isNegated, qname, axisType, metaDataString, expr);
        pnode.setFtsOptions(optionsExpr);
        return pnode;
    }
    
    static PnodeLeaf getXqftsNode(boolean isNegated, short axisType, QName qname, String metaDataString,
            FtSelection ftSelection, int orderInfos, boolean isAscending, boolean isEmptyGreatest, String collector) {
        // XQuery full-text leaves use type code 25 and carry no expression. The selection is held
        // as the selection predicate, which PnodeLeaf.initializePredicates checks alongside
        // getExpr.
        PnodeLeaf pnode = new PnodeComparison((short) 25, isNegated, qname, axisType, metaDataString, null);
        pnode.setSelPred(ftSelection);
        pnode.setOrderSpecIndex(orderInfos);
        pnode.setAscending(isAscending);
        pnode.setEmptyGreatest(isEmptyGreatest);
        pnode.setCollator(collector);
        return pnode;
    }
    
    static PnodeBoolean getBooleanNode(XQueryExpr uninitializedPredicate, boolean isNegated, Variable npreviousVariable,
            Variable contentVar, Variable positionVar) {
        // The constructor's argument order differs from this method's parameters: the predicate
        // expression goes last.
        PnodeBoolean pnode = new PnodeBoolean(isNegated, npreviousVariable, contentVar, positionVar, uninitializedPredicate);
        return pnode;
    }
    
    static PnodePredicate getPredicateNode(XQueryExpr xqExpr, boolean isNegated, PredicateExpr.PredicateType ptype, Variable npreviousVariable, Variable positionVar) {
        PnodePredicate pnode = new PnodePredicate(isNegated, npreviousVariable, positionVar, xqExpr, ptype);
        return pnode;
    }
    
    static PnodeChild getChildNode(PnodePath leftChild, Pnode pred, boolean isNegated, short axis, QName qname,
            int orderInfos, boolean isAscending, boolean isEmptyGreatest, String collector) {
        // Unlike the descendant creators, the child node receives its order-by settings through
        // its constructor.
        PnodeChild pnode = new PnodeChild(leftChild, pred, isNegated, axis, qname, orderInfos, isAscending,
                isEmptyGreatest, collector);
        return pnode;
    }
    
    
    static PnodeDesc getDescNode(PnodePath leftChild, Pnode pred, short axis, QName qname, boolean isNegated) {
        // The axis value becomes the node's subtype. Descendant and descendant-or-self nodes take
        // no order-by data when they are created.
        PnodeDesc pnode = new PnodeDesc(leftChild, pred, axis, qname, isNegated);
        return pnode;
    }
    
    /**
     * Returned as a plain Pnode, even though a PnodeDOS is built.
     */
    static Pnode getDOSNode(PnodePath leftChild, Pnode pred, short axis, QName qname, boolean isNegated) {
        PnodeDOS pnode = new PnodeDOS(leftChild, pred, axis, qname, isNegated);
        return pnode;
    }

    static PnodeLeaf getStartsWithNode(short tokenType, XQueryExpr expr, short axisType, QName qname, boolean isNegated,
            String metaDataString, int orderInfos, boolean isAscending, boolean isEmptyGreatest, String collector) {
        // The body is identical to getComparisonOperatorNode, and the caller's token type alone
        // determines the kind of leaf.
        PnodeLeaf op = new PnodeComparison(tokenType, isNegated, qname, axisType, metaDataString, expr);
        // add orderBy status
        op.setOrderSpecIndex(orderInfos);
        op.setAscending(isAscending);
        op.setEmptyGreatest(isEmptyGreatest);
        op.setCollator(collector);
        return op;
    }
    
    static PnodeLeaf getComparisonOperatorNode(short tokenType, XQueryExpr expr, short axisType, QName qname,
            boolean isNegated, String metaDataString, int orderInfos, boolean isAscending, boolean isEmptyGreatest,
            String collector) {
        // These order-by values only seed the leaf; PnodeLeaf.handleOrderInfo can overwrite them
        // later when a step matches.
        PnodeLeaf op = new PnodeComparison(tokenType, isNegated, qname, axisType, metaDataString, expr);
        // add orderBy status
        op.setOrderSpecIndex(orderInfos);
        op.setAscending(isAscending);
        op.setEmptyGreatest(isEmptyGreatest);
        op.setCollator(collector);
        return op;
    }
    
}
