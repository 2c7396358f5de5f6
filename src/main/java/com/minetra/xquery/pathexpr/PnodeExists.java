/*
 * Represents an attribute-existence leaf: an element item matches when it carries an attribute
 * that the QName matcher accepts. For external optimization it yields an EOExists condition on its
 * QName, and it accepts an index spec only if that spec is for attributes, is not descendant-based
 * and matches the QName. It prints as @name. Order-by settings arrive through the constructor and
 * can be replaced later through handleOrderInfo when the current step is an exists node on an
 * equal QName.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.xquery.QNameMatcher;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Node;

import java.io.PrintWriter;

import javax.xml.namespace.QName;

final class PnodeExists extends PnodeLeaf {

    public PnodeExists(boolean isNegated, QName qname, int orderInfos, boolean isAscending, boolean isEmptyGreatest,
            String collector) {
        super((short) 24, isNegated);
        // A QName is required; printPathCore and handleOrderInfo dereference it without a null
        // check.
        assert qname != null;
        setQName(qname);
        setOrderSpecIndex(orderInfos);
        setAscending(isAscending);
        setEmptyGreatest(isEmptyGreatest);
        setCollator(collector);
    }

    boolean isExistsNode() {
        return true;
    }

    protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(XQueryContext xqc, Predicate[] pi,
            boolean debugEnabled) {
        return new ExternallyOptimizableCondition.EOExists(getQName(), getOptimizerDebugString(debugEnabled));
    }

    protected Pnode indexUsable(XQueryContext xqc, PISpec pis, MinetraIndex idx, int indexOption, boolean nostates,
            Predicate[] pi, boolean fromSlashSlash, QueryPlanDebug tracing, MatchingValueIndexConditionDebug vitDebug,
            InodePair leftSide) {
        // The index serves this node only for a non-null spec that is for attributes, is not
        // descendant-based and whose name matches; null means the index cannot be used.
        if (pis != null && !pis.isDescendant() && pis.isAttribute() && pis.qnameMatches(getQName())) {
            return this;
        }
        return null;

    }
    
    @Override
    double predicateMatches(PathExprResult pathExprResult, XQueryValueIf ie, Inode inode, int position) {
        // A score of -1 means no match, and items that are not elements keep it. A match scores 1
        // no matter how many attributes fit, because the loop stops at the first.
        double score = -1;
        if (ie.getNodeType() == Node.ELEMENT_NODE) {
            QNameMatcher qnameMatcher = getMatcher(pathExprResult);
            if (inode != null) {
                // The matcher is initialized against the item only when an inode is supplied;
                // otherwise it is used as getMatcher returns it.
                qnameMatcher.initmatch(ie);
            }
            for (DomAttr att = ((DomElement) ie.asNode()).getFirstAttr(); att != null; att = att.getNextAttr()) {
                if (qnameMatcher.matchAttribute(att)) {
                    score = 1;
                    break;
                }
            }
        }
        return score;
    }

    protected void printPathCore(PrintWriter ps, boolean fromStep) {
        ps.print('@');
        ps.print(getQName().toString());
    }
    
    @Override
    void handleOrderInfo(OrderInstruction.OrderInfo orderInfos, Pnode currentStep) {
        // store the order by info at the place it matches up with the orderby clause
        if (currentStep == null || isNegated()) {
            // Negated nodes, and calls without a current step, never take order info.
            return;
        }
        // Both nodes must be exists nodes on equal QNames, for example @price in the order-by step
        // and @price here.
        boolean stepmatches = currentStep.isExistsNode() && currentStep.getQName().equals(getQName());   
        if (stepmatches) {
            setOrderSpecIndex(orderInfos.getOrderIndex());
            setAscending(orderInfos.isAscending());
            setEmptyGreatest(orderInfos.isEmptyGreatest());
            setCollator(orderInfos.getCollator());
        }
    }
    
}
