/*
 * Static helpers that build plan nodes from parsed query pieces, each wrapping a single node
 * constructor. Several helpers also apply order-by settings after construction, copying the
 * order-spec index, ascending flag, empty-greatest flag and collator onto the new operator node
 * through setters. The two full-text helpers build value-comparison nodes with fixed step types
 * and attach either an options expression or a selection. The factory holds no state, so its calls
 * may happen in any order.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.parser.Variable;

import javax.xml.namespace.QName;

/**
 * Convenience factory for creating Pnode objects with raw data.
 *
 * @minetra.:internal
 */
public final class PathNodeFactory
{
    /**
     * Private constructor so the class is used only through its static methods.
     */
    private PathNodeFactory() { }


    /**
     * Create a node in the parsed query plan that represents an 'and'.
     */
    static AndPnode createAndNode(final Pnode lhs, final Pnode rhs, final boolean negated)
    {
        // The left operand becomes the first child of the new node and the right the second.
        return new AndPnode(lhs, rhs, negated);
    }


    /**
     * Create a node in the parsed query plan that represents an 'or'.
     */
    static OrPathNode createOrNode(final Pnode lhs, final Pnode rhs, final boolean negated)
    {
        return new OrPathNode(lhs, rhs, negated);
    }


    /**
     * Create the root step of a path.
     */
    static RootPathStep createRootNode(final PathStepNode child, final Pnode pred, final XQueryExpr context)
    {
        return new RootPathStep(child, pred, context);
    }


    /**
     * Create an existence test node.
     */
    static AttributeExistsStep createExistsNode(final int contextpos,
                                                final boolean isAscending,
                                                final boolean isEmptyGreatest,
                                                final String collator,
                                                final QName attQName, boolean negated)
    {
        // The constructor takes the negation flag first and the name before the position, so this
        // call reorders the factory's parameters.
        return new AttributeExistsStep(negated, attQName, contextpos,
            isAscending, isEmptyGreatest, collator);
    }


    /**
     * Create node that represents the "ftcontains" expression
     */
    static PathOperatorNode createFtsNode(final XQueryExpr arg, final boolean negated, final short valueType,
                                          final QName dataType, final String metadatakey,
                                          final XQueryExpr ftsOptions)
    {
        // Step type 23 with arg as the comparison operand; data type and value type are passed in
        // the reverse of this method's parameter order.
        final ValueComparisonStep ftsNode = new ValueComparisonStep((short) 23, negated, dataType,
            valueType, metadatakey, arg);
        // The options expression is attached after construction because the constructor has no
        // parameter for it.
        ftsNode.setFtsExpr(ftsOptions);
        return ftsNode;
    }


    /**
     * Create an index node to integrate new XQFTS in the plan.
     */
    static PathOperatorNode createXqftsNode(final boolean negated, final short valueType, final QName dataType,
                                            final String metadatakey, final Selection selPred, final int contextpos,
                                            final boolean isAscending, final boolean isEmptyGreatest,
                                            final String collator)
    {
        // Unlike createFtsNode, no operand expression is given; the match comes from the selection
        // set below, and the node also receives order-by settings.
        final PathOperatorNode xqftsNode =
            new ValueComparisonStep((short) 25,
                negated, dataType, valueType, metadatakey, null);
        xqftsNode.setFtsSelection(selPred);
        xqftsNode.setOrderSpecIndex(contextpos);
        xqftsNode.setAscending(isAscending);
        xqftsNode.setEmptyGreatest(isEmptyGreatest);
        xqftsNode.setCollator(collator);
        return xqftsNode;
    }


    static BooleanPredicate createBooleanNode(final XQueryExpr pexpr, final boolean negated, final Variable varc,
                                              final Variable varp, final Variable vars)
    {
        // The constructor takes the negation flag first and the expression last; the three
        // variables keep their order.
        return new BooleanPredicate(negated, varc, varp, vars, pexpr);
    }


    static PredicatePathNode createPredicateNode(final XQueryExpr pexpr, final boolean negated,
                                                 final PredicateExpr.PredicateType indexType, final Variable varc,
                                                 final Variable varp)
    {
        // Takes only two variables, unlike createBooleanNode, and passes the expression before the
        // predicate type.
        return new PredicatePathNode(negated, varc, varp, pexpr, indexType);
    }


    static ChildPnode createNodeTestNode(final PathStepNode child, final Pnode pred, final boolean negated,
                                         final short nodeType, final QName dataType, final int contextpos,
                                         final boolean isAscending, final boolean isEmptyGreatest,
                                         final String collator)
    {
        // All arguments pass through in the same order; contextpos is the order-spec index.
        return new ChildPnode(child, pred, negated, nodeType, dataType, contextpos, isAscending,
            isEmptyGreatest, collator);
    }


    /**
     * Create descendant-axis plan.
     */
    static DescendantStep createDescendantNode(final PathStepNode child, final Pnode pred, final short nodeType,
                                               final QName dataType, final boolean negated)
    {
        // The constructor takes the negation flag last, matching this method's parameter order.
        return new DescendantStep(child, pred, nodeType, dataType, negated);
    }


    /**
     * Create descendant-or-self axis plan.
     */
    static Pnode createDescendantOrSelfNode(final PathStepNode child, final Pnode pred, final short nodeType,
                                            final QName dataType, final boolean negated)
    {
        return new DescendantOrSelfStep(child, pred, nodeType, dataType,
            negated);
    }


    /**
     * Create operator node for comparisons (=, <, >, !=, <=, >= etc).
     */
    static PathOperatorNode createOperatorNode(final short type, final XQueryExpr arg, final short valueType,
                                               final QName dataType, final boolean negated,
                                               final String metadatakey, final int contextpos,
                                               final boolean isAscending, final boolean isEmptyGreatest,
                                               final String collator)
    {
        // contextpos becomes the order-spec index; the remaining order-by settings are set through
        // setters after construction.
        final PathOperatorNode op = new ValueComparisonStep(type, negated, dataType, valueType, metadatakey, arg);
        op.setOrderSpecIndex(contextpos);
        op.setAscending(isAscending);
        op.setEmptyGreatest(isEmptyGreatest);
        op.setCollator(collator);
        return op;
    }


    /**
     * Create operator node for general comparisons.
     */
    static PathOperatorNode
    createGenericOperatorNode(final short type, final XQueryExpr arg, final short valueType, final QName dataType,
                              final boolean negated, final String metadatakey, final int contextpos,
                              final boolean isAscending, final boolean isEmptyGreatest,
                              final String collator)
    {
        // Builds exactly the same node as createOperatorNode, so the kind of comparison is carried
        // entirely by type.
        final PathOperatorNode op = new ValueComparisonStep(type, negated, dataType, valueType, metadatakey, arg);
        op.setOrderSpecIndex(contextpos);
        op.setAscending(isAscending);
        op.setEmptyGreatest(isEmptyGreatest);
        op.setCollator(collator);
        return op;
    }
}
