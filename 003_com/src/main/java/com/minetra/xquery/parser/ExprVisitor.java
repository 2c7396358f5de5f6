package com.minetra.xquery.parser;

/**
 * Double dispatch over the AST. Each node's accept calls exactly one method here and passes itself
 * along with the caller's data. Dispatch follows the parameter type, not the method name; for
 * example, FunctionCallExpr arrives in visitRange. D carries traversal state and R is whatever the
 * visitor computes. Adding a node type requires a method here and in every implementation.
 */
public interface ExprVisitor<R,D> {
    /**
     * @param data to support data passed on during tree traversal
     * @return the visit result, whatever that may be
     */
    R visitSequenceExpr3(SequenceExpr3 node, D data);
    R visitArithmeticExpr(ArithmeticExpr node, D data);
    R visitUnaryExpr(UnaryExpr node, D data);
    R visitComputedNodeExpr(ComputedNodeExpr node, D data);
    R visitVariableBindingExpr(VariableBindingExpr node, D data);
    R visitNameTestExpr2(NameTestExpr2 node, D data);
    R visitSchemaNameTestExpr(SchemaNameTestExpr node, D data);
    R visitComparisonExpr3(ComparisonExpr3 node, D data);
    R visitComparisonExpr(ComparisonExpr node, D data);
    R visitTextLiteralExpr(TextLiteralExpr node, D data);
    R visitEmptyPathExpr(EmptyPathExpr node, D data);
    R visitVariableBinding(VariableBinding node, D data);
    R visitElementConstructor(ElementConstructor node, D data);
    R visitStringLiteralExpr2(StringLiteralExpr2 node, D data);
    R visitGroupExpr(GroupExpr node, D data);
    R visitExprWrapperAe(ExprWrapperAe node, D data);
    R visitParenthesizedExpr2(ParenthesizedExpr2 node, D data);
    R visitNamedStep(NamedStep node, D data);
    R visitSingleOperandExprA(SingleOperandExprA node, D data);
    R visitSingleOperandExprB(SingleOperandExprB node, D data);
    R visitClause(FlworExpr node, D data);
    R visitFlwor(OrderedFlworExpr node, D data);
    R visitForClause(ForClause node, D data);
    R visitVariableRef2(VariableRef2 node, D data);
    R visitQuantified(WindowClause node, D data);
    R visitVariableRef(VariableRef node, D data);
    R visitBooleanExpr2(BooleanExpr2 node, D data);
    R visitGroupFlwor(GroupByClause node, D data);
    R visitConditional(GroupKeyNode node, D data);
    R visitFilter(ContextOptionsNode node, D data);
    R visitFunctionCallNode(FunctionCallNode node, D data);
    R visitConstructor(FunctionApplication node, D data);
    R visitSingleChild(FunctionDeclaration node, D data);
    /**
     * Receives FunctionCallExpr nodes.
     */
    R visitRange(FunctionCallExpr node, D data);
    R visitLeaf(EmptyExpr node, D data);
    R visitNameTestExpr(NameTestExpr node, D data);
    R visitModule(NamespaceDeclaration node, D data);
    R visitWrapperExpr(WrapperExpr node, D data);
    R visitSequenceExpr(SequenceExpr node, D data);
    R visitPath(PathNode node, D data);
    R visitAxisStep(AxisStep node, D data);
    R visitPredicate(PredicateStep node, D data);
    R visitSimpleMapExpr(SimpleMapExpr node, D data);
    R visitParenthesizedExpr(ParenthesizedExpr node, D data);
    R visitRoot(RootedExpr node, D data);
    R visitBooleanExpr(BooleanExpr node, D data);
    R visitSequenceExpr2(SequenceExpr2 node, D data);
    R visitForExpr(ForExpr node, D data);
    R visitTypeswitchExpr(TypeswitchExpr node, D data);
    R visitLet(CaseClause node, D data);
    R visitElementContent(TryCatchExpr node, D data);
    R visitContent(NameTestListExpr node, D data);
    R visitComparisonExpr2(ComparisonExpr2 node, D data);
    R visitOrderBy(CopyModifyExpr node, D data);
    R visitTypeAssertExpr(TypeAssertExpr node, D data);
    R visitSwitch(TypeSwitchExpr node, D data);
    R visitPassThroughExpr(PassThroughExpr node, D data);
    R visitVariableRef3(VariableRef3 node, D data);
    R visitVariableDecl(VariableDecl node, D data);
    R visitParamDeclaration(ParamDeclaration node, D data);
    R visitStringLiteralExpr(StringLiteralExpr node, D data);
    R visitNumberLiteral(NumberLiteral node, D data);
    R visitThreePart(IfNode node, D data);
    R visitTypeAssertNode(TypeAssertNode node, D data);
    R visitRangeExpr(RangeExpr node, D data);
    R visitDistinctExpr(DistinctExpr node, D data);
    R visitSequenceExpr4(SequenceExpr4 node, D data);
    R visitNamespaceDeclExpr(NamespaceDeclExpr node, D data);
    R visitBinaryBoolExpr(BinaryBoolExpr node, D data);
    R visitSingleValueBinaryNode(SingleValueBinaryNode node, D data);
    R visitBinaryExprA(BinaryExprA node, D data);
    R visitComparison(SelectionExpr node, D data);
    R visitSequence(ChildListExpr node, D data);
    R visitCollection(SequenceSelection node, D data);
    R visitSingleOperand(ExpressionSelection node, D data);
    R visitNotIn(ExceptSelectionExpr node, D data);
    R visitCast(UnarySelection node, D data);
    R visitCase(FtOptionsExpr node, D data);
    R visitTypeCase(RangeSpec node, D data);

    /**
     * Every implementation must provide these methods as well as the ones above.
     */
    R visitScopedBinaryExpr(ScopedBinaryExpr node, D data);
    R visitExprWrapperAd(ExprWrapperAd node, D data);
    R visitValueBinaryExpr(ValueBinaryExpr node, D data);
    R visitInsertNode(InsertNode node, D data);
    R visitVariableTupleExpr(VariableTupleExpr node, D data);
    R visitCastExpr(CastExpr node, D data);
    R visitLabeledBlockExpr(LabeledBlockExpr node, D data);
}
