/*
 * Turns the full-text selection part of a parsed query tree into FtSelection objects, using a
 * visitor over the AST. And, or, primary, mild-not and not nodes are built here. Nested selections
 * come back through this same builder. Ordinary expressions found inside a selection, such as the
 * primary expression, weight, window size and range bounds, are passed to the shared ExprBuilder.
 * For each built node, getOptions gathers its option map, times, weight and positional filters
 * into one XqftOptions, which goes to the selection's constructor. Every other node type that
 * reaches this visitor throws an internal exception, because only selection nodes are expected
 * below this point.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.FtAndOrSelection;
import com.minetra.xquery.fts.xqft.FtMildNotSelection;
import com.minetra.xquery.fts.xqft.FtNotSelection;
import com.minetra.xquery.fts.xqft.FtPrimarySelection;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.GeneralXqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.PositionalFiltersOption;
import com.minetra.xquery.fts.xqft.XqftOptions.RangeOption;

import java.util.EnumMap;
import java.util.List;

/**
 * 
 * Builder that builds an ftSelection.
 * 
 *
 */
class FtSelectionBuilder implements ASTVisitor<FtSelection, Void>
{

	/**
	 * Builds the plain expressions embedded in selections. It is received from the caller and kept
	 * for the builder's lifetime, so both builders handle one selection tree together.
	 */
	private final ExprBuilder exprBuilder;

	/**
	 * Constructor.
	 * 
	 * @param exprBuilder
	 */
	FtSelectionBuilder(final ExprBuilder exprBuilder)
	{
		this.exprBuilder = exprBuilder;
	}
	
	/**
	 * Merges everything a selection node carries into one XqftOptions. It starts from the node's
	 * option map, adds TIMES and WEIGHT when present, wraps the map, and then appends the
	 * positional filters as one group.
	 */
	private XqftOptions getOptions(final FtSelectionAST ftSelection, final Void data) {
		EnumMap<GeneralXqftOptions, Object> optionsMap = ftSelection.getOptions();
		// A node without options gets a fresh empty EnumMap, so the puts below always have a map
		// to write into.
		if(optionsMap == null) {
			optionsMap = Maps.newEnumMap(GeneralXqftOptions.class);
		}
		// TIMES is stored as a RangeOption, built by getFtRange from the node's range, and not as
		// the raw AST.
		if(ftSelection.getTimes() != null) {
			optionsMap.put(GeneralXqftOptions.TIMES, getFtRange(ftSelection.getTimes(), data));
		}
		if(ftSelection.getWeight() != null) {
			// The weight is stored as the object ExprBuilder builds from the weight expression, so
			// it is evaluated later and not here.
			optionsMap.put(GeneralXqftOptions.WEIGHT, ftSelection.getWeight().accept(exprBuilder, data));
		}
		
		final XqftOptions options = new XqftOptions(optionsMap);
		// The positional filter list is dereferenced directly, so it must not be null. An empty
		// list adds no positional filter at all.
		if(!ftSelection.getPositionalFilters().isEmpty()) {
			final List<Pair<GeneralXqftOptions, Object>> positionalOpts = Lists.newArrayList();
			for(final FtPositionalFilterAST pos : ftSelection.getPositionalFilters()) {
				// Each filter keeps its source order in positionalOpts. WINDOW carries a built
				// expression, DISTANCE carries a RangeOption, and any other kind is recorded only
				// as a flag with the value TRUE.
				switch(pos.getGeneralXqftOptions()) {
				case WINDOW:
					positionalOpts.add(Pair.<GeneralXqftOptions, Object>create(GeneralXqftOptions.WINDOW, pos.getExpr().accept(exprBuilder, data)));
					break;
				case DISTANCE:
					positionalOpts.add(Pair.<GeneralXqftOptions, Object>create(GeneralXqftOptions.DISTANCE, getFtRange(pos.getRange(), data)));
					break;
				default:
					// The cast to Object makes the pair's value type Object, to match the list's
					// element type, instead of Boolean.
					positionalOpts.add(Pair.of(pos.getGeneralXqftOptions(), (Object) Boolean.TRUE));
				}
			}
			// All filters of this node go into a single PositionalFiltersOption, created with
			// false as its second argument.
			options.addPositionalFilter(new PositionalFiltersOption(positionalOpts, false));
		}
		return options;
	}
	
	/**
	 * Each bound is built only if present, and an absent bound stays null. For example, a range
	 * with a lower bound only becomes RangeOption(built lower bound, null, exactly flag).
	 */
	private RangeOption getFtRange(final FtRangeAST range, final Void data) {
		return new RangeOption(range.getFrom() == null ? null : range.getFrom().accept(exprBuilder, data), range.getTo() == null ? null : range.getTo().accept(exprBuilder, data), range.isExactly());
	}

	/**
	 * Options are built first. Then each child is visited in list order, recursively through this
	 * builder, and added as a clause. With no children the result has no clauses. The first
	 * constructor argument is true here and false in visitFtOr, which is the only difference
	 * between the two.
	 */
	public FtSelection visitFtAnd(final FtAndAST node, final Void data)
	{
		final FtAndOrSelection selection = new FtAndOrSelection(true, getOptions(node, data));
		for(final FtSelectionAST child : node.getChildren()) {
			selection.addClause(child.accept(this, data));
		}
		return selection;
	}

	public FtSelection visitFtOr(final FtOrAST node, final Void data)
	{
		final FtAndOrSelection selection = new FtAndOrSelection(false, getOptions(node, data));
		for(final FtSelectionAST child : node.getChildren()) {
			selection.addClause(child.accept(this, data));
		}
		return selection;
	}

	public FtSelection visitFtPrimary(final FtPrimaryAST node, final Void data)
	{
		// Passing null instead of data changes nothing, because a Void parameter can only ever
		// hold null.
		return new FtPrimarySelection(node.getExpr().accept(exprBuilder, null), getOptions(node, data));
	}

	public FtSelection visitFtMildNot(final FtMildNotAST node, final Void data)
	{
		// The list is presized to the number of not-in selections, each built recursively in
		// order.
		final List<FtSelection> notIns = Lists.newArrayListWithCapacity(node.getNotInSels().size());
		for(final FtSelectionAST child : node.getNotInSels()) {
			notIns.add(child.accept(this, data));
		}
		// The main selection is built after the not-in selections, and its options are gathered
		// last, following Java's left-to-right argument evaluation.
		return new FtMildNotSelection(node.getSelection().accept(this, data), notIns, getOptions(node, data));
	}

	public FtSelection visitFtNot(final FtNotAST node, final Void data)
	{
		return new FtNotSelection(node.getSelection().accept(this, data), getOptions(node, data));
	}

	
	/**
	 * FtContains is not handled here, so visiting it through this builder is treated as an
	 * internal error like any non-selection node.
	 */
	public FtSelection visitFtContains(final FtContainsAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	/**
	 * Positional filter and range nodes are read directly by getOptions and getFtRange and are
	 * never visited. Reaching one through accept means it sits in an unexpected place in the tree,
	 * so the exception carries its token's location.
	 */
	public FtSelection visitFtPositionalFilter(final FtPositionalFilterAST node, final Void data) { throw new MinetraXQueryInternalException(node.getToken().createInfo(), "positional filter in unexpected location"); }
	public FtSelection visitFtRange(final FtRangeAST node, final Void data) { throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft range in unexpected location"); }
	/**
	 * From here on, each ordinary expression, clause or declaration node throws. A selection tree
	 * must contain only the node kinds built above.
	 */
	public FtSelection visitAnd(final AndAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitArithmetic(final ArithmeticAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitArithmeticUnary(final ArithmeticUnaryAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitAttributeConstr(final AttributeConstrAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCaseClause(final CaseClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCast(final CastAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCastable(final CastableAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitComparison(final ComparisonAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitNodeComparison(final NodeComparisonAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitConstructorContent(final ConstructorContentAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitContextAccess(final ContextAccessAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCopyClause(final CopyClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitElementConstructor(final ElementConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCDataSection(final CDataSectionAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCommentConstructor(final CommentConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitDocumentConstructor(final DocumentConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitTextConstructor(final TextConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitProcessingInstructionConstructor(final ProcessingInstructionConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitEmptyTest(final EmptyTestAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitExistsTest(final ExistsTestAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitFlwor(final FlworAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitOrderBy(final OrderByAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitForClause(final ForClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitWhereClause(final WhereClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitGroupBy(final GroupByAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitGroupByClause(final GroupByClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitFts(final FtsAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); } 
	public FtSelection visitFunctionCall(final FunctionCallAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitDynamicFunctionCall(final DynamicFunctionCallAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitFunctionDecl(final FunctionDeclAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitNamedFunctionRef(final NamedFunctionRefAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitLetClause(final LetClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitWindowClause(final WindowClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitCountClause(final CountClauseAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitMetadata(final MetadataAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitModule(final ModuleAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitNot(final NotAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitOr(final OrAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitPathExpr(final PathExprAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitPathStep(final PathStepAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitPathPredicate(final PathPredicateAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitQuery(final QueryAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitRoot(final RootAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitSequence(final SequenceAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitSomeEvery(final SomeEveryAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitToSequence(final ToSequenceAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitTransform(final TransformAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitTreatAs(final TreatAsAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitTypeswitch(final TypeswitchAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitUnordered(final UnorderedAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitVariable(final VariableAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitVariableDecl(final VariableDeclAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitExternalVar(final ExternalVarAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitStringLiteral(final StringLiteralAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitNumberLiteral(final NumberLiteralAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitIfThenElse(IfThenElseAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitInstanceOf(InstanceOfAST node, Void data) {  throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	
	public FtSelection visitComputedElementConstructor(final CompElementConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitComputedAttributeConstructor(final CompAttributeConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitComputedPIConstructor(final CompPIConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	public FtSelection visitComputedNamespaceConstructor(final CompNamespaceConstructorAST node, final Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	
	/**
	 * The visits marked with Override behave the same way, throwing for node types that cannot
	 * appear inside a selection.
	 */
	@Override
	public FtSelection visitUnion(UnionAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitIntersect(IntersectAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitExcept(ExceptAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitRename(RenameAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }


	@Override
	public FtSelection visitDelete(DeleteAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitReplace(ReplaceAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitInsert(InsertAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
	
	@Override
	public FtSelection visitTupleBinder(TupleBinderAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

	@Override
	public FtSelection visitValidate(ValidateAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }

    @Override
    public FtSelection visitTimer(TimerAST node, Void data) {  throw new MinetraXQueryInternalException("unexpected visit in ft selection builder"); }
    
    @Override
    public FtSelection visitSwitch(SwitchAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");}
    
    @Override
    public FtSelection visitSwitchCaseClause(SwitchCaseClauseAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");}
    
    /**
     * Switch, try/catch and catch nodes are rejected in the same way, so the selection tree never
     * holds control-flow constructs.
     */
    @Override
    public FtSelection visitTryCatch(TryCatchAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");}
    
    @Override
    public FtSelection visitCatch(CatchAST node, Void data) { throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");}

}
