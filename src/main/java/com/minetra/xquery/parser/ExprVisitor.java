package com.minetra.xquery.parser;

/**
 * Double dispatch over the AST. Each node's accept calls exactly one method here and passes itself
 * along with the caller's data. Dispatch follows the parameter type, not the method name; for
 * example, FunctionCallExpr arrives in visit(FunctionCallExpr). D carries traversal state and R is whatever the
 * visitor computes. Adding a node type requires a method here and in every implementation.
 */
public interface ExprVisitor<R,D> {
    /**
     * @param data to support data passed on during tree traversal
     * @return the visit result, whatever that may be
     */
    R visit(SequenceExpr3 node, D data);
    R visit(ArithmeticExpr node, D data);
    R visit(UnaryExpr node, D data);
    R visit(ComputedNodeExpr node, D data);
    R visit(VariableBindingExpr node, D data);
    R visit(NameTestExpr2 node, D data);
    R visit(SchemaNameTestExpr node, D data);
    R visit(ComparisonExpr3 node, D data);
    R visit(ComparisonExpr node, D data);
    R visit(TextLiteralExpr node, D data);
    R visit(EmptyPathExpr node, D data);
    R visit(VariableBinding node, D data);
    R visit(ElementConstructor node, D data);
    R visit(StringLiteralExpr2 node, D data);
    R visit(GroupExpr node, D data);
    R visit(DocumentWrapperExpr node, D data);
    R visit(ParenthesizedExpr2 node, D data);
    R visit(NamedStep node, D data);
    R visit(SingleOperandExprA node, D data);
    R visit(SingleOperandExprB node, D data);
    R visit(FlworExpr node, D data);
    R visit(OrderedFlworExpr node, D data);
    R visit(ForClause node, D data);
    R visit(VariableRef2 node, D data);
    R visit(WindowClause node, D data);
    R visit(VariableRef node, D data);
    R visit(BooleanExpr2 node, D data);
    R visit(GroupByClause node, D data);
    R visit(GroupKeyNode node, D data);
    R visit(ContextOptionsNode node, D data);
    R visit(FunctionCallNode node, D data);
    R visit(FunctionApplication node, D data);
    R visit(FunctionDeclaration node, D data);
    /**
     * Receives FunctionCallExpr nodes.
     */
    R visit(FunctionCallExpr node, D data);
    R visit(EmptyExpr node, D data);
    R visit(NameTestExpr node, D data);
    R visit(NamespaceDeclaration node, D data);
    R visit(WrapperExpr node, D data);
    R visit(SequenceExpr node, D data);
    R visit(PathNode node, D data);
    R visit(AxisStep node, D data);
    R visit(PredicateStep node, D data);
    R visit(SimpleMapExpr node, D data);
    R visit(ParenthesizedExpr node, D data);
    R visit(RootedExpr node, D data);
    R visit(BooleanExpr node, D data);
    R visit(SequenceExpr2 node, D data);
    R visit(ForExpr node, D data);
    R visit(TypeswitchExpr node, D data);
    R visit(CaseClause node, D data);
    R visit(TryCatchExpr node, D data);
    R visit(NameTestListExpr node, D data);
    R visit(ComparisonExpr2 node, D data);
    R visit(CopyModifyExpr node, D data);
    R visit(TypeAssertExpr node, D data);
    R visit(TypeSwitchExpr node, D data);
    R visit(PassThroughExpr node, D data);
    R visit(VariableRef3 node, D data);
    R visit(VariableDecl node, D data);
    R visit(ParamDeclaration node, D data);
    R visit(StringLiteralExpr node, D data);
    R visit(NumberLiteral node, D data);
    R visit(IfNode node, D data);
    R visit(TypeAssertNode node, D data);
    R visit(RangeExpr node, D data);
    R visit(DistinctExpr node, D data);
    R visit(SequenceExpr4 node, D data);
    R visit(NamespaceDeclExpr node, D data);
    R visit(BinaryBoolExpr node, D data);
    R visit(SingleValueBinaryNode node, D data);
    R visit(BinaryExprA node, D data);
    R visit(SelectionExpr node, D data);
    R visit(ChildListExpr node, D data);
    R visit(SequenceSelection node, D data);
    R visit(ExpressionSelection node, D data);
    R visit(ExceptSelectionExpr node, D data);
    R visit(UnarySelection node, D data);
    R visit(FtOptionsExpr node, D data);
    R visit(RangeSpec node, D data);

    /**
     * Every implementation must provide these methods as well as the ones above.
     */
    R visit(ScopedBinaryExpr node, D data);
    R visit(ItemWrapperExpr node, D data);
    R visit(ValueBinaryExpr node, D data);
    R visit(InsertNode node, D data);
    R visit(VariableTupleExpr node, D data);
    R visit(CastExpr node, D data);
    R visit(LabeledBlockExpr node, D data);
}
