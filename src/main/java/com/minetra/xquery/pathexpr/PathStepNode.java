/*
 * Base for plan nodes that are steps of a path, each with an optional following step (child) and
 * an optional predicate, both also added to the inherited child list. Most operations recurse into
 * the child and then into the predicate. setParentStep makes each step the parent step of its
 * child and predicate, which the inode builders and or-condition propagation later read.
 * applyIndex walks a path specification alongside the step chain to decide whether an index can
 * answer the path, and toExternalCondition builds a nested path condition when subtypes allow.
 * Order-by info is matched step by step against another path and applied where both paths end.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.io.PrintWriter;

/**
 * Superclass for a node representing a step inside a path expression.
 *
 * @minetra.:internal used internally by the query engine
 */
public abstract class PathStepNode extends Pnode
{
    /**
     * Next step in the path, null at the last step; final, whereas pred can be replaced through
     * setPred, which does not update getChildren().
     */
    private final PathStepNode child;
    private Pnode pred;
    private boolean mainPath;
    /**
     * Set by markOrdered, and only on the last step of a chain.
     */
    private boolean ordered;


    public PathStepNode(final short stepType,
                        final PathStepNode child, final Pnode pred,
                        final boolean negated)
    {
        super(stepType, negated);
        this.child = child;
        // Child is added to the children before pred, so when both exist the list holds child then
        // pred.
        setPred(pred);
        if (child != null) {
            getChildren().add(child);
        }
        if (pred != null) {
            getChildren().add(pred);
        }
    }


    boolean isMainPath()
    {
        return mainPath;
    }


    void setMainPath(final boolean mainPath)
    {
        this.mainPath = mainPath;
    }


    public PathStepNode getChild()
    {
        return child;
    }


    Pnode getPred()
    {
        return pred;
    }


    public boolean hasChild()
    {
        return (child != null);
    }


    void setPred(final Pnode pred)
    {
        this.pred = pred;
    }


    boolean hasPred()
    {
        return (pred != null);
    }


    boolean isOrdered()
    {
        return ordered;
    }


    void setOrdered(final boolean ordered)
    {
        this.ordered = ordered;
    }


    /**
     * True only when no step from here to the end of the chain has a predicate; a→b without
     * predicates gives true, a[p]→b gives false. Axes are not checked.
     */
    boolean isSelfOnlyPath()
    {
        if (pred != null) {
            return false;
        }
        if (child != null) {
            return child.isSelfOnlyPath();
        }
        return true;
    }


    /**
     * Sets the parent step and makes this node the parent step of its child and predicate.
     */
    @Override
    void setParentStep(final PathStepNode parent)
    {
        super.setParentStep(parent);
        if (child != null) {
            // Passes this node rather than parent, so each step becomes the parent step of the
            // step after it and of its own predicate.
            child.setParentStep(this);
        }
        if (pred != null) {
            pred.setParentStep(this);
        }
    }


    @Override
    void prepare()
    {
        super.prepare();
        if (child != null) {
            child.prepare();
        }
        if (pred != null) {
            pred.prepare();
        }
    }


    boolean isPositional()
    {
        return false;
    }


    boolean isOptimizable()
    {
        // An order-dependent step whose predicate depends on position is never optimizable
        // whatever its subtype; otherwise only subtypes 0 and 1 qualify.
        if (isOrderDependent() && pred != null && pred.dependsOnPosition()) {
            return false;
        }
        switch (getSubtype()) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }


    @Override
    int getSizeEstimate()
    {
        // The predicate's estimate takes precedence over the child's; only a step with neither
        // returns the fixed 3.
        if (pred != null) {
            return pred.getSizeEstimate();
        }
        if (child != null) {
            return child.getSizeEstimate();
        }
        return 3;
    }


    @Override
    boolean isStreamable()
    {
        // Streamable only when this step and every following step are on the child axis;
        // predicates are not consulted.
        if (!isChildAxis()) {
            return false;
        }
        if (child != null) {
            return child.isStreamable();
        }
        return true;
    }


    @Override
    public PathStepNode asPathStep()
    {
        return this;
    }


    @Override
    boolean isPathStep()
    {
        return true;
    }


    @Override
    boolean isAxisStep()
    {
        return true;
    }


    /**
     * Create an inode plan step for this node.
     *
     * @param childPlan the plan that represents the path expression following this node.
     */
    InodePathStep createInodePathStep(final AbstractPathStep childPlan)
    {
        // The inode step is initialized from this node's parent step, not from this node.
        final InodePathStep node = new InodePathStep(getPathStepType(), childPlan);
        node.initFrom(getParentStep());
        return node;
    }


    public abstract InodePathStep.Type getPathStepType();


    InodePathStepCondition createInodeCondition()
    {
        final InodePathStepCondition node = new InodePathStepCondition(getConditionType());
        node.initFrom(getParentStep());
        return node;
    }


    abstract InodePathStepCondition.Type getConditionType();


    InodePathStepCondition createSelfCondition()
    {
        final InodePathStepCondition step = new InodePathStepCondition(InodePathStepCondition.Type.SELF);
        // Unlike the two builders above, the self condition is initialized from this node itself.
        step.initFrom(this);
        return step;
    }


    @Override
    boolean evaluate(final QueryContext2 context, final PredicateHolder[] predicates)
    {
        // Child and predicate are both evaluated without short circuit; true if either returns
        // true.
        boolean dm = false;
        if (child != null) {
            dm |= child.evaluate(context, predicates);
        }
        if (getPred() != null) {
            dm |= getPred().evaluate(context, predicates);
        }
        return dm;
    }


    @Override
    Pnode applyIndex(final QueryContext2 context, final PathSpec value,
                     final MinetraIndex index, final int vt, final boolean hasFTS,
                     final PredicateHolder[] predicates,
                     final boolean finalStepIsDescandantAxis,
                     final IndexPlanDebug2 queryPlanDebug,
                     final IndexOptimizerDebug mvicDebug,
                     final PathStepWithCondition pathPlan)
    {
        // A child or descendant step consumes one level of the specification: that level must be a
        // plain element step whose descendant flag agrees with this step's axis (any axis is
        // accepted after a descendant-or-self step), the subtype must be 0 and the names must
        // match.
        if (isChildAxis() || isDescendantAxis()) {
            if (isValueStep(value) && (finalStepIsDescandantAxis || ((value.isDescendant())
                                                                     ? isDescendantAxis() : isChildAxis()))
                && getSubtype() == 0 && value.matchesName(getQName())) {

                if (child == null) {
                    // At the last step, matching continues in the predicate against the next
                    // specification level, with the descendant-or-self flag cleared.
                    if (pred != null) {
                        return pred.applyIndex(context, value.getFirstChildStep(), index, vt, hasFTS,
                            predicates, false, queryPlanDebug, mvicDebug, pathPlan);
                    }

                    final PathSpec nextValueStep = value.getFirstChildStep();
                    if (nextValueStep == null) {
                        return this; // End of chain reached; the value matched
                    }

                    // Also accepted when the only remaining specification level is a
                    // non-descendant self step that is neither an attribute nor metadata.
                    if (!nextValueStep.isDescendant() &&
                        nextValueStep.isSelfAxis() &&
                        !nextValueStep.isAttribute() &&
                        !nextValueStep.isMetadata() &&
                        nextValueStep.getFirstChildStep() == null) {
                        return this;
                    }
                }
                else {
                    // A step with both a child and a predicate never matches here; only a
                    // predicate-free step hands on to its child.
                    if (pred == null) {
                        return child.applyIndex(context, value.getFirstChildStep(), index, vt, hasFTS,
                            predicates, false, queryPlanDebug, mvicDebug, pathPlan);
                    }
                }
            }
        }
        else if (isDescendantOrSelfAxis() && (isValueStep(value) &&
                           value.isDescendant() && getSubtype() == 1
                           && pred == null) && child != null) {
            return child.applyIndex(context, value, index, vt,
                hasFTS, predicates, true, queryPlanDebug, mvicDebug, pathPlan);
        }
        // null means the index cannot answer the path along this chain.
        return null;
    }


    private boolean isValueStep(final PathSpec value)
    {
        return (value != null) && !value.isSelfAxis() && !value.isAttribute() && !value.isMetadata();
    }


    /**
     * Creates the externally optimizable condition for the doc filter.
     */
    @Override
    ExternallyOptimizableCondition toExternalCondition(final QueryContext2 context,
                                                       final PredicateHolder[] predicates,
                                                       final boolean optimizerDebugEnabled)
    {
        if (!isOptimizable()) {
            return nonOptimizableCondition(optimizerDebugEnabled);
        }

        ExternallyOptimizableCondition.EOPathNode childEOC = null;
        ExternallyOptimizableCondition predEOC = null;
        if (child != null) {
            childEOC =
                (ExternallyOptimizableCondition.EOPathNode)child.getExternalCondition(context, predicates,
                    optimizerDebugEnabled);
        }
        if (pred != null) {
            predEOC = pred.getExternalCondition(context, predicates, optimizerDebugEnabled);
        }

        // A bare step with neither child nor predicate becomes a path node whose condition is
        // plain existence.
        if (child == null && pred == null) {
            return new ExternallyOptimizableCondition.EOPathNode(getPathNodeType(), getQName(),
                null,
                new ExternallyOptimizableCondition.EOExists(null,
                    toDebugString(optimizerDebugEnabled)),
                toDebugString(optimizerDebugEnabled));
        }
        // Otherwise either part may be null when only the other exists.
        return new ExternallyOptimizableCondition.EOPathNode(getPathNodeType(), getQName(), childEOC,
            predEOC, toDebugString(optimizerDebugEnabled));
    }


    abstract PathStep.PathNodeType getPathNodeType();


    void printAxisStep(final PrintWriter out, final String axis, final boolean connected)
    {
        // Output has the form axis::test[pred] with a leading slash when connected, then the child
        // printed as connected, e.g. /child::a[...]/child::b.
        if (connected) {
            out.print('/');
        }
        out.print(axis);
        out.print("::");
        printNodeTest(out);
        printPredicate(out);
        if (child != null) {
            child.print(out, true);
        }
    }


    void printNodeTest(final PrintWriter out)
    {
        // Subtypes with no case print nothing for the node test; for subtype 0, QName.toString
        // prints a namespaced name as {uri}local.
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
                if (getQName() != null) {
                    out.print("\"" + getQName().getLocalPart() + "\"");
                }
                out.print(')');
                break;

            case 8:
                out.print("attribute(");
                if (getQName() != null) {
                    out.print("\"" + getQName().getLocalPart() + "\"");
                }
                out.print(')');
                break;

            case 9:
                out.print("document(");
                if (getQName() != null) {
                    out.print("\"" + getQName().getLocalPart() + "\"");
                }
                out.print(')');
                break;

            default:
                break;
        }
    }


    void printPredicate(final PrintWriter printStream)
    {
        if (pred != null) {
            printStream.print('[');
            if (pred != null) {
                pred.print(printStream, false);
            }
            printStream.print(']');
        }
    }


    @Override
    void printStep(final PrintWriter printStream, final boolean connected)
    {
        printAxisStep(printStream, getDisplayName(), connected);
    }


    @Override
    void addVisitorProperties(final com.minetra.xquery.PlanVisitor.AttributeSink visitor)
    {
        super.addVisitorProperties(visitor);
        visitor.setAttribute("child", child);
        visitor.setAttribute("pred", pred);
    }


    @Override
    double scoreNode(final EvaluationContext result, final XQueryValue node, final PathExprStep step,
                     final int contextPosition)
    {
        // When scores are required, the walker starts from the node's own score, otherwise from
        // 1.0.
        final PathStepWalker matcher = new PathStepWalker(result, this, node,
            ((result.getRequiredScore()) ? node.getScore().doubleValue() : 1.0));

        XQueryValue v = matcher.nextResult();
        if (v == null) {
            return -1.0;
        }
        else if (result.getRequiredScore()) {
            // With scores required the result is the mean score of all matches, e.g. 0.4 and 0.8
            // give 0.6; the do-while guarantees n is at least 1. No match gives -1.0 in either
            // mode.
            int n = 0;
            double averageScore = 0;
            do {
                averageScore += v.getScore();
                n++;
                v = matcher.nextResult();
            } while (v != null);
            return averageScore / n;
        }
        else {
            return 1.0;
        }
    }


    void markOrdered()
    {
        // Walks down the child chain and flags only the last step as ordered.
        PathStepNode current = getChild();
        if (current == null) {
            setOrdered(true);
        }
        else {
            current.markOrdered();
        }
    }


    @Override
    void collectOrderInfo(final OrderInfoHolder.OrderInfo orderInfo, final Pnode currentStep)
    {
        // Nothing is collected without a step to compare against, or on a negated step.
        if (currentStep == null || isNegated()) {
            return;
        }
        // Proceeds only when the other path's step has the same kind, subtype and name; then both
        // paths advance together, preferring the other side's child over its predicate.
        if (currentStep.isSameKind(this) && currentStep.getSubtype() == getSubtype()
            && qnamesMatch(currentStep.getQName(), getQName())) {
            final PathStepNode other = (PathStepNode)currentStep;
            final PathStepNode otherChild = other.getChild();
            final Pnode otherPred = other.getPred();
            if (otherChild != null) {
                propagateOrderInfo(orderInfo, otherChild);
            }
            else if (otherPred != null) {
                propagateOrderInfo(orderInfo, otherPred);
            }
            else {
                // The other path ends here: this step's own child and predicate see a null current
                // step, and if this step also ends its chain the settings land on it; e.g. a/b
                // against a/b leaves them on b.
                propagateOrderInfo(orderInfo, null);
                if (pred == null && child == null) {
                    setOrderSpecIndex(orderInfo.getOrderIndex());
                    setAscending(orderInfo.isAscending());
                    setEmptyGreatest(orderInfo.isEmptyGreatest());
                    setCollator(orderInfo.getCollator());
                }
            }
        }
    }


    private void propagateOrderInfo(final OrderInfoHolder.OrderInfo orderInfo, final Pnode otherChild)
    {
        // The same node from the other path is compared against both this step's child and its
        // predicate.
        if (child != null) {
            child.collectOrderInfo(orderInfo, otherChild);
        }
        if (pred != null) {
            pred.collectOrderInfo(orderInfo, otherChild);
        }
    }
}
