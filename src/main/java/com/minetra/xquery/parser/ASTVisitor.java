/*
 * Declares one typed callback per kind of query syntax-tree node, so that an operation over the
 * tree is written as a class implementing these methods instead of a chain of type checks. The
 * node classes' accept methods call back the matching method and pass themselves along with the
 * caller's environment, as ArithmeticAST does with visitArithmetic. R is what a visit produces and
 * D is the context handed down through the walk. Neither parameter is constrained, so a visitor
 * can, for example, use Void for either.
 */
package com.minetra.xquery.parser;

public interface ASTVisitor<R,D> {
	/**
	 * ASTWalker handles this by passing every child to visitAll, the same way it handles visitOr,
	 * visitSequence and visitFunctionCall.
	 */
	R visitAnd(AndAST totheleft, D env);
	R visitArithmetic(ArithmeticAST arithmeticAST, D env);
	R visitArithmeticUnary(ArithmeticUnaryAST arithmeticUnaryAST, D env);
	R visitAttributeConstr(AttributeConstrAST attributeConstrAST, D env);
	R visitCaseClause(CaseClauseAST caseClauseAST, D env);
	/**
	 * CastableAST extends CastAST but overrides accept to call visitCastable instead, so an
	 * implementation that needs both must handle them in separate methods.
	 */
	R visitCast(CastAST castAST, D env);
	R visitCastable(CastableAST castableAST, D env);
	R visitComparison(ComparisonAST comparisonAST, D env);
	/**
	 * NodeComparisonAST has its own callback, separate from visitComparison, although ASTWalker
	 * sends both to visitBinary.
	 */
	R visitNodeComparison(NodeComparisonAST comparisonAST, D env);
	R visitConstructorContent(ConstructorContentAST constructorContentAST, D env);
	R visitContextAccess(ContextAccessAST contextAccessAST, D env);
	R visitCopyClause(CopyClauseAST copyClauseAST, D env);
	R visitElementConstructor(ElementConstructorAST elementConstructorAST, D env);
	/**
	 * CDataSectionAST dispatches here, and ASTWalker answers it with defaultAction.
	 */
	R visitCDataSection(CDataSectionAST cDataSectionAST, D env);
	R visitCommentConstructor(CommentConstructorAST commentConstructorAST, D env);
	R visitDocumentConstructor(DocumentConstructorAST documentConstructorAST, D env);
	R visitTextConstructor(TextConstructorAST textConstructorAST, D env);
	R visitProcessingInstructionConstructor(ProcessingInstructionConstructorAST ProcessingInstructionConstructorAST, D env);
	R visitEmptyTest(EmptyTestAST emptyTestAST, D env);
	R visitExistsTest(ExistsTestAST existsTestAST, D env);
	/**
	 * ASTWalker supplies no default for this method, nor for visitModule, visitIfThenElse,
	 * visitTypeswitch, visitCatch or the visitFt methods, so every concrete walker must implement
	 * them.
	 */
	R visitFlwor(FlworAST flworAST, D env);
    R visitOrderBy(OrderByAST orderByAST, D env);	
	R visitForClause(ForClauseAST forClauseAST, D env);
	R visitLetClause(LetClauseAST letClauseAST, D env);
	R visitWindowClause(WindowClauseAST windowClauseAST, D env);
	R visitCountClause(CountClauseAST countClauseAST, D env);
	R visitWhereClause(WhereClauseAST whereClauseAST, D env);
	R visitGroupBy(GroupByAST groupByAST, D env);
	R visitGroupByClause(GroupByClauseAST groupByClauseAST, D env);
	R visitFts(FtsAST ftsAST, D env);
	R visitFunctionCall(FunctionCallAST functionCallAST, D env);
	R visitDynamicFunctionCall(DynamicFunctionCallAST dynamicFunctionCallAST, D env);
	R visitFunctionDecl(FunctionDeclAST functionDeclAST, D env);
    R visitNamedFunctionRef(NamedFunctionRefAST namedFunctionRefAST, D env);
	R visitMetadata(MetadataAST metadataAST, D env);
	R visitModule(ModuleAST moduleAST, D env);
	R visitNot(NotAST notAST, D env);
	R visitOr(OrAST orAST, D env);
	R visitPathExpr(PathExprAST pathExprAST, D env);
	R visitPathStep(PathStepAST pathStepAST, D env);
	R visitPathPredicate(PathPredicateAST predicateAST, D env);
	R visitQuery(QueryAST queryAST, D env);
	R visitRoot(RootAST rootAST, D env);
	R visitSequence(SequenceAST sequenceAST, D env);
	R visitSomeEvery(SomeEveryAST someEveryAST, D env);
	R visitSwitch(SwitchAST switchAST, D env);
	R visitSwitchCaseClause(SwitchCaseClauseAST switchCaseClauseAST, D env);
	R visitTryCatch(TryCatchAST tryCatchAST, D env);
	/**
	 * CatchAST calls this method. Although CatchAST is a UnaryAST, ASTWalker does not route it
	 * through visitUnary.
	 */
	R visitCatch(CatchAST catchAST, D env);
	R visitToSequence(ToSequenceAST toSequenceAST, D env);
	R visitTransform(TransformAST transformAST, D env);
	R visitTreatAs(TreatAsAST treatAsAST, D env);
	R visitTypeswitch(TypeswitchAST typeswitchAST, D env);
	R visitUnordered(UnorderedAST unorderedAST, D env);
	R visitVariable(VariableAST variableAST, D env);
	R visitVariableDecl(VariableDeclAST variableDeclAST, D env);
	R visitExternalVar(ExternalVarAST externalVarAST, D env);
	R visitStringLiteral(StringLiteralAST literalAST, D env);
	R visitNumberLiteral(NumberLiteralAST literalAST, D env);
	R visitIfThenElse(IfThenElseAST ifThenElseAST, D env);
	R visitInstanceOf(InstanceOfAST instanceOfAST, D env);
	R visitComputedElementConstructor(CompElementConstructorAST compElementConstructorAST, D env);
	/**
	 * CompAttributeConstructorAST arrives here and not at visitAttributeConstr; among the shown
	 * nodes, only AttributeConstrAST calls that one. ASTWalker treats this node as binary and the
	 * other as unary.
	 */
	R visitComputedAttributeConstructor(CompAttributeConstructorAST compAttributeConstructorAST, D env);
	R visitComputedPIConstructor(CompPIConstructorAST compPIConstructorAST, D env);
	R visitComputedNamespaceConstructor(CompNamespaceConstructorAST compNamespaceConstructorAST, D env);
	R visitUnion(UnionAST union, D env);
	R visitIntersect(IntersectAST intersect, D env);
	R visitExcept(ExceptAST except, D env);
	R visitFtContains(FtContainsAST ftContains, D env);
	R visitFtAnd(FtAndAST ftAnd, D env);
	R visitFtOr(FtOrAST ftOr, D env);
	R visitFtPrimary(FtPrimaryAST ftPrimary, D env);
	R visitFtMildNot(FtMildNotAST ftMildNot, D env);
	R visitFtNot(FtNotAST ftNot, D env);
	R visitFtPositionalFilter(FtPositionalFilterAST ftPositionalFilter, D env);
	R visitFtRange(FtRangeAST ftRange, D env);
	R visitRename(RenameAST rename, D env);
	R visitDelete(DeleteAST delete, D env);
	R visitReplace(ReplaceAST replace, D env);
	R visitInsert(InsertAST insert, D env);
	R visitTupleBinder(TupleBinderAST tupleBinder, D env);
	R visitValidate(ValidateAST validateAST, D env);
	R visitTimer(TimerAST timerAST, D env);
}
