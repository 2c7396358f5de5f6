/*
 * Base for leaf nodes of the path-expression tree. A leaf initializes only its own predicate slot,
 * is not externally optimizable unless a subclass overrides that, and decides by its subtype
 * whether order-by info applies to it.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.context.XQueryContext;

/**
 * Pnode that is a leaf
 */
public abstract class PnodeLeaf extends Pnode {

    PnodeLeaf(short type, boolean isNegated) {
        super(type, isNegated);
    }

    protected boolean initializePredicates(XQueryContext context, Predicate[] predicates) {
        boolean empty = false;
        // Only leaves holding an expression or a full-text selection own a predicate slot, indexed
        // by getExprId. The result is what that slot's initialization returns, or false when there
        // is no slot.
        if (getExpr() != null || getSelPred() != null) {
            empty |= predicates[getExprId()].initializePredicate(context, this);
        }
        return empty;
    }

    
    protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(XQueryContext xqc, Predicate[] pi,
            boolean debugEnabled) {
        return getNonoptimizableEOCondition(debugEnabled);
    }

    @Override
    void handleOrderInfo(OrderInstruction.OrderInfo orderInfos, Pnode currentStep) {
        if (isNegated()) {
            return;
        }
        boolean stepmatches = false;
        // check if step matches self attribute of the orderby expression and add order info if possible
        switch (getSubtype()) {
        case 6:  // sortings are checked on self within a predicate 
            // Subtype 6 takes order info only when the current step is a path node whose subtype
            // is 2.
            stepmatches = currentStep != null && currentStep.isPathNode() && currentStep.getSubtype() == 2;             
            break;
        case 7:
            // Subtype 7 requires an exists step whose QName matches this leaf's QName.
            stepmatches = (currentStep != null)  
            && currentStep.isExistsNode()
            && getSubtype() == 7 
            && qnamesMatch(getQName(), currentStep.getQName());
            
            break;
        default:
            // All other subtypes take order info only at the top level, when no current step is
            // given.
            stepmatches = currentStep == null;            
        }
        
        if (stepmatches) {
            setOrderSpecIndex(orderInfos.getOrderIndex());
            setAscending(orderInfos.isAscending());
            setEmptyGreatest(orderInfos.isEmptyGreatest());
            setCollator(orderInfos.getCollator());
        } 
    }
}
