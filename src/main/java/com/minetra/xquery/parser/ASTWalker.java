/*
 * Provides a default traversal for visitors by routing each node kind to one of four shapes, so a
 * subclass writes the traversal once per shape instead of once per node kind. Leaves such as
 * literals, variables, path steps and the root go to defaultAction, which returns the value given
 * to the constructor. Single-child nodes go to visitUnary and two-sided nodes go to visitBinary.
 * And, Or, Sequence and FunctionCall pass all of their children to visitAll. How child results
 * merge is left to combine, and any visitor methods not overridden here stay abstract for the
 * subclass.
 */
package com.minetra.xquery.parser;

import java.util.List;

public abstract class ASTWalker<R,D> implements ASTVisitor<R,D> {

	/**
	 * Returned for every node routed to defaultAction unless a subclass overrides that method. It
	 * may be null, since the constructor does not check it.
	 */
	final private R defaultValue;

	public ASTWalker(R defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Hook that a subclass can override to derive a node-specific environment; the base version
	 * returns env unchanged.
	 */
	protected D beforeNode(XQueryAST queryAST, D env) {
		return env;
	}

	/**
	 * Hook that receives a node's finished result. It is empty here, and because it returns void,
	 * an override can only add side effects such as bookkeeping; it cannot change what the visit
	 * returns.
	 */
	protected void after(XQueryAST queryAST, R result, D env) {
	}

	/**
	 * Result for every node treated as a leaf. Overriding this method changes the answer for all
	 * of those nodes at once, for example to count literals or collect variables.
	 */
	public R defaultAction(XQueryAST queryAST, D env) {
		return defaultValue;
	}

	/**
	 * Abstract merge of a child's result with an earlier result, given both the parent and the
	 * child node. Implementations decide, for example, whether counts are summed or whether the
	 * first non-default value is kept.
	 */
	public abstract R combine(XQueryAST queryAST, XQueryAST child, R oldResult, R result);

	/**
	 * Receives the parent together with its child list, which the routing methods pass straight
	 * from getChildren(). A subclass can then visit each child and fold the results.
	 */
	public abstract R visitAll(XQueryAST queryAST, List<? extends XQueryAST> children, D env);

	/**
	 * Handles every node routed as two-sided, including comparisons, the set operations, computed
	 * constructors, metadata, and the rename, replace and insert nodes.
	 */
	public abstract R visitBinary(BinaryAST binary, D env);

	/**
	 * Handles every node routed as single-child, among them casts, constructors, the for, let and
	 * where clauses, variable declarations, delete, validate and timer.
	 */
	public abstract R visitUnary(UnaryAST unary, D env);

	@Override
	public R visitAnd(AndAST totheleft, D env) {
		return visitAll(totheleft, totheleft.getChildren(), env);
	}

	@Override
	public R visitArithmetic(ArithmeticAST arithmeticAST, D env) {
		return visitBinary(arithmeticAST, env);
	}

	@Override
	public R visitArithmeticUnary(ArithmeticUnaryAST arithmeticUnaryAST, D env) {
		return visitUnary(arithmeticUnaryAST, env);
	}

	@Override
	public R visitAttributeConstr(AttributeConstrAST attributeConstrAST, D env) {
		return visitUnary(attributeConstrAST, env);
	}

	@Override
	public R visitCaseClause(CaseClauseAST caseClauseAST, D env) {
		return visitUnary(caseClauseAST, env);
	}

	@Override
	public R visitCast(CastAST castAST, D env) {
		return visitUnary(castAST, env);
	}

	@Override
	public R visitCastable(CastableAST castableAST, D env) {
		return visitUnary(castableAST, env);
	}

	@Override
	public R visitComparison(ComparisonAST comparisonAST, D env) {
		return visitBinary(comparisonAST, env);
	}

	@Override
	public R visitNodeComparison(NodeComparisonAST comparisonAST, D env) {
		return visitBinary(comparisonAST, env);
	}

	@Override
	public R visitConstructorContent(ConstructorContentAST constructorContentAST, D env) {
		// Constructor content is answered with defaultAction, so with the base defaultAction
		// nothing below it is visited.
		return defaultAction(constructorContentAST, env);
	}

	@Override
	public R visitContextAccess(ContextAccessAST contextAccessAST, D env) {
		return defaultAction(contextAccessAST, env);
	}

	@Override
	public R visitCopyClause(CopyClauseAST copyClauseAST, D env) {
		return visitUnary(copyClauseAST, env);
	}

	@Override
	public R visitElementConstructor(ElementConstructorAST elementConstructorAST, D env) {
		return visitUnary(elementConstructorAST, env);
	}

	@Override
	public R visitCDataSection(CDataSectionAST cDataSectionAST, D env) {
		return defaultAction(cDataSectionAST, env);
	}

	@Override
	public R visitCommentConstructor(CommentConstructorAST commentConstructorAST, D env) {
		return visitUnary(commentConstructorAST, env);
	}

	@Override
	public R visitDocumentConstructor(DocumentConstructorAST documentConstructorAST, D env) {
		return visitUnary(documentConstructorAST, env);
	}

	@Override
	public R visitTextConstructor(TextConstructorAST textConstructorAST, D env) {
		return visitUnary(textConstructorAST, env);
	}

	@Override
	public R visitProcessingInstructionConstructor(ProcessingInstructionConstructorAST ProcessingInstructionConstructorAST, D env) {
		return visitUnary(ProcessingInstructionConstructorAST, env);
	}

	@Override
	public R visitEmptyTest(EmptyTestAST emptyTestAST, D env) {
		return visitUnary(emptyTestAST, env);
	}

	@Override
	public R visitExistsTest(ExistsTestAST existsTestAST, D env) {
		return visitUnary(existsTestAST, env);
	}

	@Override
	public R visitForClause(ForClauseAST forClauseAST, D env) {
		return visitUnary(forClauseAST, env);
	}

	@Override
	public R visitWhereClause(WhereClauseAST whereClauseAST, D env) {
		return visitUnary(whereClauseAST, env);
	}

	@Override
	public R visitFunctionCall(FunctionCallAST functionCallAST, D env) {
		return visitAll(functionCallAST, functionCallAST.getChildren(), env);
	}

	@Override
	public R visitLetClause(LetClauseAST letClauseAST, D env) {
		return visitUnary(letClauseAST, env);
	}

	@Override
	public R visitCountClause(CountClauseAST countClauseAST, D env) {
		// Count clauses are leaves here, unlike the for, let and where clauses, which go through
		// visitUnary.
		return defaultAction(countClauseAST, env);
	}


	@Override
	public R visitMetadata(MetadataAST metadataAST, D env) {
		return visitBinary(metadataAST, env);
	}

	@Override
	public R visitNot(NotAST notAST, D env) {
		return visitUnary(notAST, env);
	}

	@Override
	public R visitOr(OrAST orAST, D env) {
		return visitAll(orAST, orAST.getChildren(), env);
	}

	@Override
	public R visitPathStep(PathStepAST pathStepAST, D env) {
		return defaultAction(pathStepAST, env);
	}

	@Override
	public R visitRoot(RootAST rootAST, D env) {
		return defaultAction(rootAST,env);
	}


	@Override
	public R visitSequence(SequenceAST sequenceAST, D env) {
		return visitAll(sequenceAST, sequenceAST.getChildren(), env);
	}

	@Override
	public R visitSomeEvery(SomeEveryAST someEveryAST, D env) {
		// Passing these nodes to visitBinary compiles only because they are BinaryAST subclasses,
		// which fixes their shape as exactly a left and a right child.
		return visitBinary(someEveryAST, env);
	}

	@Override
	public R visitToSequence(ToSequenceAST toSequenceAST, D env) {
		return visitBinary(toSequenceAST, env);
	}

	@Override
	public R visitTreatAs(TreatAsAST treatAsAST, D env) {
		return visitUnary(treatAsAST, env);
	}

	@Override
	public R visitUnordered(UnorderedAST unorderedAST, D env) {
		return visitUnary(unorderedAST, env);
	}

	@Override
	public R visitVariable(VariableAST variableAST, D env) {
		return defaultAction(variableAST, env);
	}

	@Override
	public R visitTupleBinder(TupleBinderAST tupleBinder, D env) {
		// Tuple binders are also answered as leaves.
		return defaultAction(tupleBinder, env);		
	}
	
	
	@Override
	public R visitVariableDecl(VariableDeclAST variableDeclAST, D env) {
		return visitUnary(variableDeclAST, env);
	}

	@Override
	public R visitExternalVar(ExternalVarAST externalVarAST, D env) {
		return defaultAction(externalVarAST, env);
	}

	@Override
	public R visitStringLiteral(StringLiteralAST literalAST, D env) {
		return defaultAction(literalAST, env);
	}

	@Override
	public R visitNumberLiteral(NumberLiteralAST literalAST, D env) {
		return defaultAction(literalAST, env);
	}

	@Override
	public R visitInstanceOf(InstanceOfAST instanceOfAST, D env) {
		return visitUnary(instanceOfAST, env);
	}

	@Override
	public R visitComputedElementConstructor(CompElementConstructorAST compElementConstructorAST, D env) {
		return visitBinary(compElementConstructorAST, env);
	}

	@Override
	public R visitComputedAttributeConstructor(CompAttributeConstructorAST compAttributeConstructorAST, D env) {
		return visitBinary(compAttributeConstructorAST, env);
	}

	@Override
	public R visitComputedPIConstructor(CompPIConstructorAST compPIConstructorAST, D env) {
		return visitBinary(compPIConstructorAST, env);
	}

	@Override
	public R visitComputedNamespaceConstructor(CompNamespaceConstructorAST compNamespaceConstructorAST, D env) {
		return visitBinary(compNamespaceConstructorAST, env);
	}

	@Override
	public R visitUnion(UnionAST union, D env) {
		return visitBinary(union, env);
	}

	@Override
	public R visitIntersect(IntersectAST intersect, D env) {
		return visitBinary(intersect, env);
	}

	@Override
	public R visitExcept(ExceptAST except, D env) {
		return visitBinary(except, env);
	}

	@Override
	public R visitRename(RenameAST rename, D env) {
		return visitBinary(rename, env);
	}

	@Override
	public R visitDelete(DeleteAST delete, D env) {
		return visitUnary(delete, env);
	}

	@Override
	public R visitReplace(ReplaceAST replace, D env) {
		return visitBinary(replace, env);
	}

	@Override
	public R visitInsert(InsertAST insert, D env) {
		return visitBinary(insert, env);
	}

	@Override
	public R visitValidate(ValidateAST validateAST, D env) {
		return visitUnary(validateAST, env);
	}

	@Override
	public R visitTimer(TimerAST timerAST, D env) {
		return visitUnary(timerAST, env);
	}

}
