/*
 * Binary base for and/or nodes. It holds two children, adds them to the generic child list, and
 * forwards parent links, level initialization, predicate initialization, QName collection,
 * printing and order info to both. Asking it for a subtype is an internal error, it reports
 * conjunction order 3, and prefix traversal does not descend into its children.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.context.XQueryContext;

import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Pnode that has a left and right child
 */
abstract class PnodeLogicalOperator extends Pnode {

    private final Pnode leftChild;
    private final Pnode rightChild;
    
    PnodeLogicalOperator(short type, Pnode leftChild, Pnode rightChild, boolean isNegated) {
        super(type, isNegated);
        this.leftChild = leftChild;
        this.rightChild = rightChild;
        // The children are also kept in the inherited child list, left before right.
        getPnodeChildren().add(leftChild);
        getPnodeChildren().add(rightChild);
    }
    
    Pnode getLeftChild() {
        return leftChild;
    }
    
    Pnode getRightChild() {
        return rightChild;
    }
    
    protected void setParent(PnodePath inParent) {
        super.setParent(inParent);
        // Children get the enclosing path as parent, not this operator, so their getParent()
        // returns the path step.
        leftChild.setParent(inParent);
        rightChild.setParent(inParent);
    }

    @Override
    protected void initLevel() {
        super.initLevel();
        leftChild.initLevel();
        rightChild.initLevel();
    }
    
    protected short getSubtype() {
        // mandatory for AND/OR
        throw new MinetraXQueryInternalException("unexpected call");
    }  
    
    protected void buildInternalCaches() {
        super.buildInternalCaches();
    }
    
    boolean isEitherChildNegated() {
        return leftChild.isNegated() || rightChild.isNegated();
    }
    
    boolean areBothChildredNegated() {
        return leftChild.isNegated() && rightChild.isNegated();
    }
        
    protected boolean initializePredicates(XQueryContext xqc, Predicate[] predicates) {
        boolean empty = false;
        // Both sides are always initialized, with no short-circuit; the result is true if either
        // side returns true.
        empty |= leftChild.initializePredicates(xqc, predicates);
        empty |= rightChild.initializePredicates(xqc, predicates);
        return empty;
    }
    
    boolean allChildNodes() {
        return false;
    }
    
    protected int getCanonicalConjunctionOrder() {
        return 3;
    }
    
    protected void buildQNames(List<QName> namelist) {
        leftChild.buildQNames(namelist);
        rightChild.buildQNames(namelist);
    }
    
    protected void printPathCore(PrintWriter ps, boolean fromStep) {
        ps.print('(');
        leftChild.printPath(ps, false);
        // Prints as an infix pair in parentheses, for example (left or right) for an or node.
        ps.print(" " + getTypeAsString() + " ");
        rightChild.printPath(ps, false);
        ps.print(')');
    }
    
    protected void addSubclassAttributes(ExpressionTreeVisitorIf.AttributeTarget attributeTarget) {
        // The children are reported here as named attributes, even though prefix traversal skips
        // them.
        attributeTarget.addAttribute("leftChild", leftChild);
        attributeTarget.addAttribute("rightChild", rightChild);
    }

    protected void traverseSubtreePrefix(ExpressionTreeVisitorIf visitor) {
        // do not cycle into children of and/or
    }

    @Override
    void handleOrderInfo(OrderInstruction.OrderInfo orderInfo, Pnode currentStep) {
        // A negated and/or passes no order info down, so leaves beneath it get no sort settings
        // through this path.
        if (isNegated()) {
            return;
        }
        leftChild.handleOrderInfo(orderInfo, currentStep);
        rightChild.handleOrderInfo(orderInfo, currentStep);
    }   
   
}
