/*
 * Visitor over the parser's AST, with one visit overload per node class; each returns R and takes
 * an extra argument of type D. Each node's accept passes itself to visitor.visit(this, data), so
 * the overload is chosen by the node's own class and no cast is needed. Adding a node class means
 * adding an overload here, which every implementing class must then provide or inherit from a base
 * such as VisitorBase.
 */
package com.minetra.xquery.parser;

public interface NodeVisitor<R,D> {
	R visit(AndExpr node, D data);
	
	R visit(OrExpr node, D data);
	
	R visit(RangeExpr node, D data);

	R visit(QNameTest node, D data);

	R visit(ForClause2 node, D data);

	R visit(NamedTest node, D data);

	R visit(WildcardNameTest node, D data);
	
	R visit(ComparisonExpr2 node, D data);
	
	/**
	 * ComparisonNode has its own overload, separate from ComparisonExpr and ComparisonExpr2, so a
	 * visitor that handles comparisons must cover each one.
	 */
	R visit(ComparisonNode node, D data);

	R visit(TextConstructor node, D data);

	R visit(ContextItemExpr node, D data);
	
	R visit(LetClause node, D data);

	R visit(ElementConstructorExpr node, D data);

	R visit(StringLiteral node, D data);

	R visit(ParenthesizedExpr node, D data);
	
	R visit(UnaryExprB node, D data);

	R visit(AttributeConstructor node, D data);

	R visit(CommentConstructor node, D data);

	R visit(UnaryExprC node, D data);
	
	R visit(UnaryExpr node, D data);

	R visit(FlworExpr node, D data);
	
	R visit(OrderByExpr node, D data);

	R visit(ForClause node, D data);

	R visit(BoundVariableExpr node, D data);

	R visit(QuantifiedExpr node, D data);

	R visit(VariableRefExpr node, D data);
	
	R visit(TypeswitchExpr node, D data);
	
	R visit(GroupByClause node, D data);

	R visit(GroupedNodesExpr node, D data);
	
	R visit(OptionsExpr node, D data);

	/**
	 * FunctionCallExpr and FunctionCallNode are separate overloads; AllTrueChecker, for example,
	 * overrides only the FunctionCallExpr one.
	 */
	R visit(FunctionCallExpr node, D data);
	
	R visit(ExprWithArgs node, D data);

	R visit(FunctionDeclaration node, D data);
	
	/**
	 * FunctionRefNode is a Prolog node, but it is visited through its own overload just like the
	 * expressions.
	 */
	R visit(FunctionRefNode node, D data);
	
	R visit(FunctionCallNode node, D data);

	R visit(ModuleDeclNode node, D data);
	
	R visit(UnaryBooleanNode node, D data);

	R visit(SequenceExpr node, D data);
	
	R visit(PathExpr node, D data);
	
	R visit(AxisStep node, D data);

	R visit(PredicateStep node, D data);
	
	R visit(ModuleLikeExpr node, D data);
	
	R visit(InstanceOfExpr node, D data);

	R visit(ArgsExpr node, D data);

	R visit(TreatExpr node, D data);
	
	R visit(CastExpr node, D data);

	R visit(CastableExpr node, D data);

	R visit(TryCatchExpr node, D data);	

	R visit(CatchClause node, D data);
	
	R visit(ValidateExpr node, D data);
	
	R visit(DocumentConstructor node, D data); 

	R visit(NodeWrapper node, D data);

	R visit(OrderedExpr node, D data);	

	R visit(UnorderedExpr node, D data);	

	R visit(VariableRefExpr2 node, D data);

	R visit(VariableDecl node, D data);
	
	R visit(ParamDecl node, D data);

	R visit(ExtensionExpr node, D data);

	R visit(NumberLiteral node, D data);

	R visit(IfExpr node, D data);

	R visit(TypeAssertExpr node, D data);
	
	R visit(FilterExpr node, D data);

	R visit(PathExpr2 node, D data);

	R visit(UnionExpr node, D data);
		
	R visit(NamespaceExpr node, D data);

	R visit(IntersectExpr node, D data);

	R visit(ArithmeticExpr node, D data);

	R visit(ComparisonExpr node, D data);

	R visit(SelectionExpr node, D data);
	
	R visit(ListComparisonExpr node, D data);	
	
	R visit(FtOrNode node, D data);
	
	R visit(FtContainsNode node, D data);
	
	R visit(ExceptExpr node, D data);
	
	R visit(FtUnaryNotNode node, D data);

	R visit(FtPositionalFilterNode node, D data);
	
	R visit(FtRangeNode node, D data);

	R visit(FtAndNode node, D data);
	
	R visit(UnaryExprA node, D data);
	
	R visit(FtMildNotNode node, D data);
	
	R visit(InsertExpr node, D data);

	R visit(TupleBinder node, D data);

	R visit(PiConstructor node, D data);

	R visit(DeleteExpr node, D data);

}
