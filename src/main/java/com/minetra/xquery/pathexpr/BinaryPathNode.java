/*
 * Gives two-operand plan nodes a shared shape: the operands are kept in fields and also appended,
 * left then right, to the inherited child list. Parent-step assignment, preparation, evaluation,
 * qualified-name collection and order-info collection each forward to the left operand and then to
 * the right. Printing wraps the pair in parentheses with the subclass's display name between them.
 * The node reports itself as not streamable, with a fixed size estimate of 3.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Abstract base class for binary operator nodes. Such nodes always have two children.
 *
 * @minetra.:internal used internally by the query engine
 */
abstract class BinaryPathNode extends Pnode
{
    /**
     * Same objects the constructor appends to getChildren(); the fields give typed access without
     * indexing that list.
     */
    private final Pnode leftChild;
    private final Pnode rightChild;


    BinaryPathNode(final short stepType, final Pnode lhs, final Pnode rhs, final boolean negated)
    {
        super(stepType, negated);
        leftChild = lhs;
        rightChild = rhs;
        getChildren().add(lhs);
        getChildren().add(rhs);
    }


    Pnode getLeftChild()
    {
        return leftChild;
    }


    Pnode getRightChild()
    {
        return rightChild;
    }


    @Override
    protected void setParentStep(final PathStepNode parent)
    {
        super.setParentStep(parent);
        // Operands get this node's own parent step rather than this node, because a binary
        // operator is a Pnode and not a PathStepNode.
        leftChild.setParentStep(parent);
        rightChild.setParentStep(parent);
    }


    @Override
    protected void prepare()
    {
        super.prepare();
        leftChild.prepare();
        rightChild.prepare();
    }


    @Override
    protected short getSubtype()
    {
        // Binary operators carry no subtype, so any call ends in this internal exception; code
        // that switches on getSubtype() must not be handed a binary node.
        throw new MinetraXQueryInternalException("unexpected call");
    }


    @Override
    protected void postProcess()
    {
        super.postProcess();
    }


    boolean hasNegatedChild()
    {
        return (leftChild.isNegated() || rightChild.isNegated());
    }


    boolean hasOnlyNegatedChildren()
    {
        return (leftChild.isNegated() && rightChild.isNegated());
    }


    @Override
    protected boolean evaluate(final QueryContext2 context, final PredicateHolder[] predicates)
    {
        // Uses |= rather than ||, so both operands are always evaluated; the result is true if
        // either returns true.
        boolean dm = false;
        dm |= leftChild.evaluate(context, predicates);
        dm |= rightChild.evaluate(context, predicates);
        return dm;
    }


    @Override
    boolean isStreamable()
    {
        return false;
    }


    @Override
    protected int getSizeEstimate()
    {
        return 3;
    }


    @Override
    protected void collectQNames(final List<QName> qnames)
    {
        leftChild.collectQNames(qnames);
        rightChild.collectQNames(qnames);
    }


    @Override
    protected void printStep(final PrintWriter printStream, final boolean connected)
    {
        // Output has the form (left or right) for an or node, with both operands printed
        // unconnected.
        printStream.print('(');
        leftChild.print(printStream, false);
        printStream.print(" " + getDisplayName() + " ");
        rightChild.print(printStream, false);
        printStream.print(')');
    }


    @Override
    protected void addVisitorProperties(final PlanVisitor.AttributeSink visitor)
    {
        visitor.setAttribute("leftChild", leftChild);
        visitor.setAttribute("rightChild", rightChild);
    }


    @Override
    protected void acceptVisitor(final PlanVisitor visitor)
    {
    }


    @Override
    void collectOrderInfo(final OrderInfoHolder.OrderInfo orderInfo, final Pnode currentStep)
    {
        // A negated operator contributes no order info, and neither operand is visited, even one
        // that is not negated.
        if (isNegated()) {
            return;
        }
        leftChild.collectOrderInfo(orderInfo, currentStep);
        rightChild.collectOrderInfo(orderInfo, currentStep);
    }
}
