/*
 * Adapts the ExprVisitor double-dispatch interface so that each concrete node overload forwards to
 * a small set of generic hooks, letting a subclass write traversal once per shape instead of once
 * per node kind. Overloads for nodes with a child list pass node.getChildren() to visitNodes,
 * while two-operand and one-operand kinds are cast to BinaryExpr or SingleChildExpr. A node kind
 * that does not extend the type its overload casts to fails with a ClassCastException at visit
 * time. The order in which children are visited and merged through combine is decided entirely by
 * the subclass's visitNodes, visitBinary and visitSingleChild.
 */
package com.minetra.xquery.parser;

import java.util.List;

/**
 * Sends each node kind to one of three shapes: visitNodes for nodes holding a child list,
 * visitBinary, or visitSingleChild. Leaf kinds go to initialResult, which returns the value given
 * to the constructor. Override a single visit method to change how one kind is handled.
 */
public abstract class DefaultExprVisitor<R, D> implements ExprVisitor<R, D> {
    /**
     * Every leaf overload returns this same reference through initialResult, so if R is mutable
     * all leaves share one instance.
     */
    private final R defaultResult;

    /**
     * defaultValue is not checked, so a null here makes every leaf yield null unless initialResult
     * is overridden.
     */
    public DefaultExprVisitor(final R defaultValue) {
        super();
        defaultResult = defaultValue;
    }

    /**
     * Hook that returns data unchanged; nothing in this class calls it, so any use is up to
     * subclasses.
     */
    protected D enter(final AstNode node, final D data) {
        // Because data itself is returned, a subclass that calls enter without overriding it
        // passes the same context object on to the children.
        return data;
    }

    /**
     * Hook that does nothing; nothing in this class calls it either.
     */
    protected void leave(final AstNode node, final R result, final D data) {
    }

    /**
     * Overriding this changes the result of every leaf kind at once, for example TextLiteralExpr,
     * NumberLiteral, VariableRef, AxisStep and BooleanExpr, since each of those overloads forwards
     * the node and data here unchanged.
     */
    public R initialResult(final AstNode node, final D data) {
        return defaultResult;
    }

    /**
     * Subclasses decide how a child's result is merged into the parent's result.
     */
    public abstract R combine(AstNode parent, AstNode child, R result, R childResult);

    /**
     * children may be an unmodifiable view (SequenceExpr2.getChildren), so implementations must
     * not change it.
     */
    public abstract R visitNodes(AstNode node, List<? extends AstNode> children, D data);

    /**
     * Receives every two-operand kind, for example ArithmeticExpr, the ComparisonExpr variants,
     * RangeExpr, ForExpr and SimpleMapExpr; each overload casts to BinaryExpr first, so all of
     * those kinds must be BinaryExpr subtypes.
     */
    public abstract R visitBinary(BinaryExpr node, D data);

    /**
     * Receives every one-operand kind, for example UnaryExpr, CastExpr, VariableDecl and
     * LabeledBlockExpr; the cast in each overload means those kinds must be SingleChildExpr
     * subtypes.
     */
    public abstract R visitSingleChild(SingleChildExpr node, D data);

    @Override
    public R visit(final SequenceExpr3 node, final D data) {
        // The node itself is passed as parent, so visitNodes and combine can relate each child's
        // result back to this sequence.
        return this.visitNodes(node, node.getChildren(), data);
    }

    @Override
    public R visit(final ArithmeticExpr node, final D data) {
        // The cast only selects the visitBinary parameter type; the node keeps its runtime class,
        // so an override can use instanceof to tell arithmetic from comparison.
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final UnaryExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ComputedNodeExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final VariableBindingExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final NameTestExpr2 node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final SchemaNameTestExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ComparisonExpr3 node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final ComparisonExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final TextLiteralExpr node, final D data) {
        // Literal kinds are not descended into; the constructor's default value is the complete
        // answer for them.
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final EmptyPathExpr node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final VariableBinding node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ElementConstructor node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final StringLiteralExpr2 node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final GroupExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final DocumentWrapperExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ParenthesizedExpr2 node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final NamedStep node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final SingleOperandExprA node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final SingleOperandExprB node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ForClause node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final BooleanExpr2 node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final FunctionCallNode node, final D data) {
        // The explicit AstNode cast feeds the function call's children into the same list-based
        // path as the sequence kinds.
        return this.visitNodes((AstNode) node, node.getChildren(), data);
    }

    @Override
    public R visit(final VariableRef2 node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final VariableRef node, final D data) {
        // VariableRef is a leaf, while VariableRef2 goes through visitSingleChild and VariableRef3
        // is again a leaf, so overriding one of these does not change the others.
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final NameTestExpr node, final D data) {
        // NameTestExpr takes the two-operand path, unlike NameTestExpr2 and SchemaNameTestExpr,
        // which go through visitSingleChild.
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final WrapperExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final SequenceExpr node, final D data) {
        return this.visitNodes(node, node.getChildren(), data);
    }

    /**
     * AxisStep is treated as a leaf here, so any operands it has are not visited unless this
     * method is overridden.
     */
    @Override
    public R visit(final AxisStep node, final D data) {
        return this.initialResult(node, data);
    }

    /**
     * BooleanExpr is treated as a leaf, unlike BooleanExpr2 and BinaryBoolExpr, which descend.
     */
    @Override
    public R visit(final BooleanExpr node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final SequenceExpr2 node, final D data) {
        // SequenceExpr2 and its subclass ParenthesizedExpr are routed separately, because
        // ParenthesizedExpr overrides accept to reach its own overload.
        return this.visitNodes((AstNode) node, node.getChildren(), data);
    }

    @Override
    public R visit(final ForExpr node, final D data) {
        // A for expression is routed as binary, while ForClause uses visitSingleChild, so the two
        // are handled by different hooks.
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final ComparisonExpr2 node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final TypeAssertExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final PassThroughExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final VariableRef3 node, final D data) {
        return this.initialResult(node, data);
    }

    /**
     * VariableTupleExpr and ParamDeclaration are leaves by default.
     */
    @Override
    public R visit(final VariableTupleExpr node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final VariableDecl node, final D data) {
        // Declarations with a value descend through visitSingleChild, whereas ParamDeclaration and
        // VariableTupleExpr stop at the default result.
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ParamDeclaration node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final StringLiteralExpr node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final NumberLiteral node, final D data) {
        return this.initialResult(node, data);
    }

    @Override
    public R visit(final TypeAssertNode node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final RangeExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final DistinctExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final SequenceExpr4 node, final D data) {
        // SequenceExpr4 uses visitBinary, unlike SequenceExpr, SequenceExpr2 and SequenceExpr3,
        // which pass a child list to visitNodes.
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final NamespaceDeclExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final BinaryBoolExpr node, final D data) {
        // BinaryBoolExpr descends through both operands via visitBinary, while BooleanExpr2
        // descends through a single child.
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final SingleValueBinaryNode node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final BinaryExprA node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final ScopedBinaryExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final ItemWrapperExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final ValueBinaryExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final InsertNode node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final CastExpr node, final D data) {
        return this.visitSingleChild((SingleChildExpr) node, data);
    }

    @Override
    public R visit(final SimpleMapExpr node, final D data) {
        return this.visitBinary((BinaryExpr) node, data);
    }

    @Override
    public R visit(final ParenthesizedExpr node, final D data) {
        // Because ParenthesizedExpr reaches this overload and not the SequenceExpr2 one, changing
        // how both are traversed requires overriding both methods.
        return this.visitNodes((AstNode) node, node.getChildren(), data);
    }

    @Override
    public R visit(final LabeledBlockExpr node, final D data) {
        // As with every single-child kind, data is handed on unchanged, and the result is exactly
        // what visitSingleChild returns.
        return this.visitSingleChild((SingleChildExpr) node, data);
    }
}
