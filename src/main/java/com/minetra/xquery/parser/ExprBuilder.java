/*
 * Converts a parsed XQuery syntax tree into an expression tree: each visit builds its child
 * expressions, then constructs the matching expression object, and most visits pass that object
 * through expr, which wraps it in ProfilingExpr when profiling is on. FLWOR clause lists are
 * folded from last to first, so each clause becomes an expression wrapping the rest, with the
 * return clause innermost. State shared across visits lives in the symbol table, which records
 * variable uses and addresses, and in the list of declared-variable definitions, kept in
 * declaration order. Path expressions and full-text selections go to PathBuilder and
 * FtSelectionBuilder, both created with this builder. Within a query or module, functions are
 * built before variable declarations, and bodies are built before varOrNull checks their binding
 * variables.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.AndOrExpr;
import com.minetra.xquery.CaseClause;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.CastableExpr;
import com.minetra.xquery.CatchExpr;
import com.minetra.xquery.ContextAccessExpr;
import com.minetra.xquery.DecimalExpr;
import com.minetra.xquery.DeclaredVariableExpr;
import com.minetra.xquery.DoubleExpr;
import com.minetra.xquery.EmptyExpr;
import com.minetra.xquery.ExceptExpr;
import com.minetra.xquery.ExistsEmptyExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalVarExpr;
import com.minetra.xquery.IfThenExpr;
import com.minetra.xquery.ImportedVarExpr;
import com.minetra.xquery.InstanceOfExpr;
import com.minetra.xquery.IntExpr;
import com.minetra.xquery.IntersectExpr;
import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.NotExpr;
import com.minetra.xquery.RootsExpr;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.StringLiteralExpr;
import com.minetra.xquery.SwitchExpr;
import com.minetra.xquery.TimerExpr;
import com.minetra.xquery.ToSequenceExpr;
import com.minetra.xquery.TreatAsExpr;
import com.minetra.xquery.TryCatchExpr;
import com.minetra.xquery.TypeSwitchExpr;
import com.minetra.xquery.UnionExpr;
import com.minetra.xquery.UnorderedExpr;
import com.minetra.xquery.ValidateExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.arithmetic.ArithmeticExpr;
import com.minetra.xquery.arithmetic.ArithmeticUnaryExpr;
import com.minetra.xquery.comparison.ComparisonExpr;
import com.minetra.xquery.comparison.ValueCompExpr;
import com.minetra.xquery.constructors.AttributeExpr;
import com.minetra.xquery.constructors.CdataConstructorExpr;
import com.minetra.xquery.constructors.CommentConstructorExpr;
import com.minetra.xquery.constructors.DocumentConstructorExpr;
import com.minetra.xquery.constructors.ElementConstrExpr;
import com.minetra.xquery.constructors.LiteralContentExpr;
import com.minetra.xquery.constructors.NamespaceConstructorExpr;
import com.minetra.xquery.constructors.PIConstructorExpr;
import com.minetra.xquery.constructors.TextConstructorExpr;
import com.minetra.xquery.context.DeclaredVarDef;
import com.minetra.xquery.context.JavaXQueryVarExpr;
import com.minetra.xquery.context.MultiVar;
import com.minetra.xquery.flwor.CountExpr;
import com.minetra.xquery.flwor.ForExpr;
import com.minetra.xquery.flwor.GroupByExpr;
import com.minetra.xquery.flwor.GroupByOptExpr;
import com.minetra.xquery.flwor.LetExpr;
import com.minetra.xquery.flwor.LetScoreExpr;
import com.minetra.xquery.flwor.OrderByExpr;
import com.minetra.xquery.flwor.SomeEveryExpr;
import com.minetra.xquery.flwor.TupleBinderExpr;
import com.minetra.xquery.flwor.WhereExpr;
import com.minetra.xquery.flwor.WindowExpr;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.functions.DynamicFunctionCallExpr;
import com.minetra.xquery.functions.ExternalFunctionCallExpr;
import com.minetra.xquery.functions.FunctionCallExpr;
import com.minetra.xquery.functions.FunctionItemExpr;
import com.minetra.xquery.functions.TailCallExpr;
import com.minetra.xquery.functions.minetra.FtsExpr;
import com.minetra.xquery.functions.minetra.MetadataExpr;
import com.minetra.xDB_10_5_11.ProfilingExpr;
import com.minetra.xquery.updates.CopyModifyExpr;
import com.minetra.xquery.updates.DeleteExpr;
import com.minetra.xquery.updates.InsertExpr;
import com.minetra.xquery.updates.RenameExpr;
import com.minetra.xquery.updates.ReplaceExpr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//CHECKSTYLE:OFF
public class ExprBuilder implements ASTVisitor<XQueryExpr, Void> {
	/**
	 * Symbol table taken from the resolver; visits use it to record variable uses, bind function
	 * parameters and read the largest variable count, which sizes function frames and
	 * declared-variable definitions.
	 */
	private final SymbolTable symbols;
	/**
	 * Definitions of global variable declarations in the order visited; each declared variable's
	 * address is its index in this list, as set in visitVariableDecl.
	 */
	private final ArrayList<DeclaredVarDef> declaredVars = Lists.newArrayListWithExpectedSize(2);
	/**
	 * Schema manager passed unchanged into cast and castable expressions.
	 */
	private final SchemaManager sm;
	/**
	 * Built at field initialization with a reference back to this builder; buildFtSelection routes
	 * every full-text selection through it.
	 */
	private final FtSelectionBuilder ftSelectionBuilder = new FtSelectionBuilder(this);
	private final PathBuilder pathBuilder;

	/**
	 * pathBuilder is created here rather than at its field because it needs symbols, and a blank
	 * final field can't be read in an initializer before this constructor assigns it.
	 */
	public ExprBuilder(Resolver resolver) {
		this.symbols = resolver.getSymbols();
		this.sm = resolver.getSchemaManager();
		this.pathBuilder = new PathBuilder(this, symbols);
	}

	/**
	 * Returns the live list rather than a copy, so a caller holding it sees every declaration
	 * added by later visits.
	 */
	ArrayList<DeclaredVarDef> getDeclaredVars() {
		return declaredVars;
	}

	/**
	 * AND takes all children, not just two; the flag true selects AND, and visitOr passes false to
	 * the same class.
	 */
	@Override
	public XQueryExpr visitAnd(AndAST node, Void data) {
		return expr(new AndOrExpr(node.createInfo(), true, visitAll(node.getChildren(), data)));
	}

	/**
	 * The left operand is built before the right, so symbol-table effects of visiting happen in
	 * source order.
	 */
	@Override
	public XQueryExpr visitArithmetic(ArithmeticAST node, Void data) {
		return expr(new ArithmeticExpr(node.createInfo(), node.operation, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitArithmeticUnary(ArithmeticUnaryAST node, Void data) {
		return expr(new ArithmeticUnaryExpr(node.createInfo(), node.operation, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitAttributeConstr(AttributeConstrAST node, Void data) {
		return expr(new AttributeExpr(node.createInfo(), node.name, node.getExpr().accept(this, data)));
	}

	/**
	 * Case clauses are consumed inside visitTypeswitch, so a direct visit means the node is
	 * misplaced.
	 */
	@Override
	public XQueryExpr visitCaseClause(CaseClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Case clause in unexpected location");
	}

	/**
	 * The last argument is true only when the operand node is itself a string literal, decided
	 * from the tree before the operand is built.
	 */
	@Override
	public XQueryExpr visitCast(CastAST node, Void data) {
		return expr(new CastExpr(node.createInfo(), node.name, node.scope, sm, node.getExpr().accept(this, data), node.optional,
				node.getExpr() instanceof StringLiteralAST));
	}

	@Override
	public XQueryExpr visitCastable(CastableAST node, Void data) {
		return expr(new CastableExpr(node.createInfo(), node.name, node.scope, sm, node.getExpr().accept(this, data), node.optional,
				node.getExpr() instanceof StringLiteralAST));
	}

	/**
	 * Both sides are built, left first, before the comparison kind is inspected. Existential
	 * comparisons become ComparisonExpr with a null final argument; every other kind becomes a
	 * value comparison.
	 */
	@Override
	public XQueryExpr visitComparison(ComparisonAST node, Void data) {
		XQueryExpr lefthand = node.getLefthand().accept(this, data);
		XQueryExpr righthand = node.getRighthand().accept(this, data);
		if (node.comparisonType.isExistentialComparison()) {
			return expr(new ComparisonExpr(node.createInfo(), node.comparisonType, lefthand, righthand, null));
		} else {
			return expr(new ValueCompExpr(node.createInfo(), node.comparisonType, lefthand, righthand));
		}
	}

	@Override
	public XQueryExpr visitContextAccess(ContextAccessAST node, Void data) {
		return expr(new ContextAccessExpr(node.createInfo()));
	}

	/**
	 * Copy clauses are read only inside visitTransform; visiting one on its own is an error.
	 */
	@Override
	public XQueryExpr visitCopyClause(CopyClauseAST node, Void data) {
		throw new MinetraXQueryInternalException("unexpected location of copy clause");
	}

	@Override
	public XQueryExpr visitElementConstructor(ElementConstructorAST node, Void data) {
		return expr(new ElementConstrExpr(node.createInfo(), node.name, node.getExpr().accept(this, data)));
	}

	/**
	 * Empty and exists tests share ExistsEmptyExpr; the flag is false here and true in
	 * visitExistsTest.
	 */
	@Override
	public XQueryExpr visitEmptyTest(EmptyTestAST node, Void data) {
		return expr(new ExistsEmptyExpr(node.createInfo(), node.getExpr().accept(this, data), false));
	}

	@Override
	public XQueryExpr visitExistsTest(ExistsTestAST node, Void data) {
		return expr(new ExistsEmptyExpr(node.createInfo(), node.getExpr().accept(this, data), true));
	}

	/**
	 * The return clause is built first and becomes the innermost expression; visitClauses then
	 * wraps it with one expression per clause. Building the body first means its variable
	 * references are visited before varOrNull reads the use counts of the binding variables.
	 */
	@Override
	public XQueryExpr visitFlwor(FlworAST node, Void data) {
		XQueryExpr returnExpr = node.getReturnClause().accept(this, data);
		return visitClauses(node.createInfo(), node.getClauses(), returnExpr);
	}

	// Clauses are wrapped from the last to the first; the numbers are the lexer's token types of the clauses.
	private XQueryExpr visitClauses(ExprInfo info, List<XQueryAST> clauses, XQueryExpr returnExpr) {
		XQueryExpr newReturnExpr = returnExpr;
		// Worked example: clauses [for $x, where c, let $y] around return R give Let($y, R) at i =
		// 2, Where(c, Let) at i = 1 and For($x, Where) at i = 0, so the first clause ends up
		// outermost.
		int i = clauses.size() - 1;
		while (i >= 0) {
			XQueryAST clause = clauses.get(i);
			if (clause.getType() == 111) {
				ForClauseAST forClause = (ForClauseAST) clause;
				// Each of the four variables goes through varOrNull, so an absent, unused or
				// unaddressed one reaches ForExpr as null. Arguments are evaluated left to right,
				// so those checks run before the input expression is built.
				newReturnExpr = expr(new ForExpr(clause.createInfo(), forClause.isPathExpr(), forClause.isAllowingEmpty(), varOrNull(forClause.getItemVariable()),
						varOrNull(forClause.getPositionVariable()), varOrNull(forClause.getSizeVariable()), varOrNull(forClause.getScoreVariable()), forClause.getExpr().accept(
								this, null), newReturnExpr));
			} else if (clause.getType() == 164) {
				LetClauseAST letClause = (LetClauseAST) clause;
				// A score let builds LetScoreExpr instead of LetExpr; both take the same filtered
				// variable, value and body.
				if (letClause.isScore()) {
					newReturnExpr = expr(new LetScoreExpr(clause.createInfo(), varOrNull(letClause.getVariable()), letClause.getExpr().accept(this, null), newReturnExpr));
				} else {
					newReturnExpr = expr(new LetExpr(clause.createInfo(), varOrNull(letClause.getVariable()), letClause.getExpr().accept(this, null), newReturnExpr));
				}
			} else if (clause.getType() == 57) {
				CountClauseAST countClause = (CountClauseAST) clause;
				// The count variable is passed as is, without the varOrNull filtering that for and
				// let variables get.
				newReturnExpr = expr(new CountExpr(clause.createInfo(), countClause.getVariable(), newReturnExpr));
			} else if (clause.getType() == 290) {
				// The where clause is read through the generic UnaryAST shape, taking its single
				// child as the condition.
				newReturnExpr = expr(new WhereExpr(clause.createInfo(), ((UnaryAST) clause).getExpr().accept(this, null), newReturnExpr));
			} else if (clause.getType() == 292) {
				WindowClauseAST windowClause = (WindowClauseAST) clause;
				// The end condition is optional; a window without one passes null in its place.
				newReturnExpr = expr(new WindowExpr(windowClause.createInfo(), windowClause.getExpr().accept(this, null), windowClause.getStartExpr()
						.accept(this, null), (windowClause.getEndExpr() != null) ? windowClause.getEndExpr().accept(this, null) : null, windowClause.getWinVar(), windowClause
						.getStartVars(), windowClause.getEndVars(), windowClause.isEndItemOnly(), windowClause.isTumbling(), newReturnExpr));
			} else if (clause.getType() == 134) {
				GroupByClauseAST groupBy = (GroupByClauseAST) clause;
				// Built from a value path and flags carried on the clause node; this is a
				// different node type from the GroupByAST handled by visitGroupBy.
				newReturnExpr = expr(new GroupByOptExpr(groupBy.createInfo(), groupBy.getExpr().accept(this, null), groupBy.getValuePath().accept(this, null), newReturnExpr,
						groupBy.getSingleNode(), groupBy.getValue(), groupBy.getGroupedNodes()));
			} else {
				// Any other token type is a clause this loop can't fold, so building stops with an
				// internal error naming that type.
				throw new MinetraXQueryInternalException(info, "Malformed tree, unexpected clause " + clause.getType());
			}
			i--;
		}
		return newReturnExpr;
	}

	/**
	 * Clause nodes are only consumed by visitClauses; reaching one through accept means it sits
	 * outside a FLWOR clause list. The same holds for the window, let, count, where and group-by
	 * clause visits below.
	 */
	@Override
	public XQueryExpr visitForClause(ForClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected for clause");
	}

	@Override
	public XQueryExpr visitWindowClause(WindowClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected window clause");
	}

	@Override
	public XQueryExpr visitLetClause(LetClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected let clause");
	}

	@Override
	public XQueryExpr visitCountClause(CountClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected count clause");
	}

	@Override
	public XQueryExpr visitWhereClause(WhereClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected where clause");
	}

	@Override
	public XQueryExpr visitGroupByClause(GroupByClauseAST node, Void data) {
		throw new MinetraXQueryInternalException(node.createInfo(), "Malformed tree, unexpected group by clause");
	}

	@Override
	public XQueryExpr visitFts(FtsAST node, Void data) {
		// The options operand is optional and becomes null when absent.
		return expr(new FtsExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data), (node.getOptions() != null) ? node
				.getOptions().accept(this, data) : null));
	}

	@Override
	public XQueryExpr visitFunctionCall(FunctionCallAST node, Void data) {
		// Builtin calls carry the builtin function and qualified name. User calls pick, in order,
		// an external call, a tail call when the node is marked tail-callable, or a plain call;
		// only the last two carry the imported flag.
		if (node.isBuiltin()) {
			return expr(new FunctionCallExpr(node.createInfo(node.qname), node.builtinFunction, node.qname, visitAll(node.getChildren(), data)));
		} else {
			ExprInfo info = node.createInfo(node.userFunction.getName());
			if (node.userFunction.isExternal()) {
				return expr(new ExternalFunctionCallExpr(info, node.userFunction, visitAll(node.getChildren(), data)));
			} else if (node.tailCallable) {
				return expr(new TailCallExpr(info, node.userFunction, visitAll(node.getChildren(), data), node.isImported));
			} else {
				return expr(new FunctionCallExpr(info, node.userFunction, visitAll(node.getChildren(), data), node.isImported));
			}
		}
	}

	@Override
	public XQueryExpr visitDynamicFunctionCall(DynamicFunctionCallAST node, Void data) {
		// With no arguments the flag is false; otherwise it records whether the first argument
		// node is a string literal.
		XQueryAST firstChild = node.getChildren().size() > 0 ? (XQueryAST) node.getChildren().get(0) : null;
		boolean firstArgStringLiteral = firstChild != null ? firstChild instanceof StringLiteralAST : false;
		return expr(new DynamicFunctionCallExpr(node.createInfo(), node.getExpression().accept(this, data), visitAll(node.getChildren(), data), firstArgStringLiteral));
	}

	@Override
	public XQueryExpr visitFunctionDecl(FunctionDeclAST node, Void data) {
		// Non-inline functions reset variable addresses before binding; inline ones skip the
		// reset. Parameters are force-bound in order and their addresses saved, so index k holds
		// parameter k's address.
		if (!node.isInline()) {
			symbols.resetVarAddresses();
		}
		int numVars = node.variables.size();
		int[] varAddresses = new int[numVars];
		for (int k = 0; k < numVars; k++) {
			Variable var = node.variables.get(k);
			symbols.forceBind(var);
			varAddresses[k] = var.getAddress();
		}
		// The maximum variable count is read after the body is built, so it covers variables bound
		// inside the body. External functions get no body, and the visit yields null.
		if (!node.function.isExternal()) {
			XQueryExpr body = (node.getBody().accept(this, data));
			node.function.setNumVars(symbols.getMaxNumVars());
			node.function.setExpression(body);
			node.function.setVarAddresses(varAddresses);
			return body;
		}
		return null;
	}

	@Override
	public XQueryExpr visitNamedFunctionRef(NamedFunctionRefAST node, Void data) {
		// A referenced declaration, when present, is built first, so its function definition has
		// its body set before the function item is created around it.
		if (node.getFunctionDecl() != null) {
			node.getFunctionDecl().accept(this, data);
		}
		return expr(new FunctionItemExpr(node.createInfo(), node.getFunctionDefinition()));
	}

	@Override
	public XQueryExpr visitMetadata(MetadataAST node, Void data) {
		return expr(new MetadataExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitModule(ModuleAST node, Void data) {
		// Functions are built before variable declarations, so function bodies are already set
		// when initializers are built. A module has no main expression, so null is returned.
		visitAll(node.getFunctions(), data);
		visitAll(node.getVariableDeclarations(), data);
		return null;
	}

	@Override
	public XQueryExpr visitNot(NotAST node, Void data) {
		return expr(new NotExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitOr(OrAST node, Void data) {
		return expr(new AndOrExpr(node.createInfo(), false, visitAll(node.getChildren(), data)));
	}

	@Override
	public XQueryExpr visitPathExpr(PathExprAST node, Void data) {
		return pathBuilder.buildPathExpr(node);
	}

	@Override
	public XQueryExpr visitQuery(QueryAST node, Void data) {
		// Same order as for a module, then the root expression is built and returned as the
		// query's result.
		visitAll(node.getFunctions(), data);
		visitAll(node.getVariableDeclarations(), data);
		return node.getRootExpr().accept(this, data);
	}

	@Override
	public XQueryExpr visitRoot(RootAST node, Void data) {
		return expr(new RootsExpr(node.createInfo()));
	}

	@Override
	public XQueryExpr visitSequence(SequenceAST node, Void data) {
		// Zero children build an empty expression, and a single child is returned directly without
		// a sequence wrapper; two or more keep their order in a SequenceExpr.
		if (node.getChildren().size() == 0) {
			return expr(new EmptyExpr(node.createInfo()));
		} else if (node.getChildren().size() == 1) {
			return expr(((XQueryAST) node.getChildren().get(0)).accept(this, data));
		} else {
			return expr(new SequenceExpr(node.createInfo(), visitAll(node.getChildren(), data)));
		}
	}

	@Override
	public XQueryExpr visitSomeEvery(SomeEveryAST node, Void data) {
		// The right side is built before varOrNull checks the bound variable, so uses inside it
		// are already visited; the left side is built last. The boolean kind flag comes from
		// comparing the node's token type with a fixed number.
		XQueryExpr result = node.getRighthand().accept(this, data);
		return expr(new SomeEveryExpr(node.createInfo(), node.getType() == 248, varOrNull(node.getVariable()), node.getLefthand().accept(this, data), result));
	}

	@Override
	public XQueryExpr visitToSequence(ToSequenceAST node, Void data) {
		return expr(new ToSequenceExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitTransform(TransformAST node, Void data) {
		// The result isn't passed through expr, so it is never wrapped for profiling. Modify and
		// return expressions are built before any copy clause.
		CopyModifyExpr result = new CopyModifyExpr(node.createInfo());
		result.setModifyExpr(node.getModification().accept(this, data));
		result.setReturnExpr(node.getReturnExpr().accept(this, data));
		List<XQueryExpr> copySources = new ArrayList<XQueryExpr>();
		// All copy sources are built in one pass before the second pass filters each copy variable
		// with varOrNull, so a later source's use of an earlier copy variable is visited first.
		for (CopyClauseAST copy : node.getCopyClauses()) {
			copySources.add(copy.getExpr().accept(this, data));
		}
		int c = 0;
		for (CopyClauseAST copy : node.getCopyClauses()) {
			// c pairs each source with its clause in the same order the first loop built them.
			result.addCopySource(copySources.get(c++), varOrNull(copy.variable));
		}
		return result;
	}

	@Override
	public XQueryExpr visitTreatAs(TreatAsAST node, Void data) {
		return expr(new TreatAsExpr(node.createInfo(), node.sequenceType, node.getExpr().accept(this, data), node.typeAssertion));
	}

	@Override
	public XQueryExpr visitSwitch(SwitchAST node, Void data) {
		// Input and default are built first, then for each clause its case entries in order,
		// followed by its return expression; clauses are added in source order.
		XQueryExpr input = node.getExpr().accept(this, data);
		XQueryExpr defaultClause = node.getDefaultClause().accept(this, data);
		SwitchExpr switchExpr = new SwitchExpr(node.createInfo(), input, defaultClause);
		for (SwitchCaseClauseAST clause : node.getClauses()) {
			List<XQueryAST> entries = clause.getCaseEntries();
			ArrayList<XQueryExpr> entryExprs = Lists.newArrayList();
			for (XQueryAST entry : entries) {
				entryExprs.add(entry.accept(this, data));
			}
			XQueryExpr returnClause = clause.getExpr().accept(this, data);
			switchExpr.addClause(entryExprs, returnClause);
		}
		return expr(switchExpr);
	}

	@Override
	public XQueryExpr visitSwitchCaseClause(SwitchCaseClauseAST node, Void data) {
		// Switch case clauses are read only by visitSwitch, so a direct visit is an error; the
		// catch visit below does the same for visitTryCatch.
		throw new MinetraXQueryInternalException("unexpected visit");
	}

	@Override
	public XQueryExpr visitTryCatch(TryCatchAST node, Void data) {
		// The try body and every catch body are built before removeUnusedVars, so their variable
		// uses are already visited. Each CatchExpr is given the try node's info, not the catch
		// node's.
		List<Variable> catchVariables = node.getCatchVariables();
		TryCatchExpr tryCatch = new TryCatchExpr(node.createInfo(), node.getExpr().accept(this, data), catchVariables);
		for (CatchAST catchAst : node.getCatchExpr()) {
			XQueryExpr expr = catchAst.getExpr().accept(this, data);
			CatchExpr catchExpr = new CatchExpr(node.createInfo(), catchAst.getNameTest(), expr);
			tryCatch.addCatchExpr(catchExpr);
		}
		// The list handed to TryCatchExpr above is the same object pruned here, in place.
		removeUnusedVars(catchVariables);
		return expr(tryCatch);
	}

	/**
	 * Removes, through the iterator, every variable varOrNull rejects: null, never used or without
	 * an address. Removing through the iterator avoids the ConcurrentModificationException that
	 * removing through the list while iterating would raise.
	 */
	private void removeUnusedVars(List<Variable> variables) {
		Iterator<Variable> iter = variables.iterator();
		while (iter.hasNext()) {
			Variable var = iter.next();
			if (varOrNull(var) == null) {
				iter.remove();
			}
		}
	}

	@Override
	public XQueryExpr visitCatch(CatchAST node, Void data) {
		throw new MinetraXQueryInternalException("unexpected visit");
	}

	@Override
	public XQueryExpr visitTypeswitch(TypeswitchAST node, Void data) {
		// Cases are added in source order, each body built before its variable is checked. The
		// default clause is appended last as an ordinary case clause with its own variable and
		// type.
		TypeSwitchExpr typeSwitch = new TypeSwitchExpr(node.createInfo(), node.getExpr().accept(this, data));
		for (CaseClauseAST cc : node.getCases()) {
			XQueryExpr expr = cc.getExpr().accept(this, data);
			CaseClause clause = new CaseClause(varOrNull(cc.variable), cc.sequenceType, expr);
			typeSwitch.addCaseClause(clause);
		}
		XQueryExpr defaultExpr = node.getDefaultClause().getExpr().accept(this, data);
		typeSwitch.addCaseClause(new CaseClause(varOrNull(node.getDefaultClause().variable), node.getDefaultClause().sequenceType, defaultExpr));
		return expr(typeSwitch);
	}

	@Override
	public XQueryExpr visitUnordered(UnorderedAST node, Void data) {
		return expr(new UnorderedExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitVariable(VariableAST node, Void data) {
		Variable var = node.getVariable();
		// Each reference records a use first. The checks then run in a fixed order, so a variable
		// backed by a Java module variable wins over being imported or declared.
		symbols.useVar(var);
		if (var.getJavaModuleVar() != null) {
			return expr(new JavaXQueryVarExpr(node.createInfo(), var.getJavaModuleVar()));
		}
		if (var.isImported()) {
			// Imported variables are addressed by their namespace URI and external address, not by
			// a local address.
			return expr(new ImportedVarExpr(node.createInfo(), var.getName().getNamespaceURI(), var.getExternalAddress()));
		}
		if (var.isDeclared()) {
			return expr(new DeclaredVariableExpr(node.createInfo(), var));
		}
		// Any other variable becomes a MultiVar, which is returned without going through expr.
		return new MultiVar(node.createInfo(), var);
	}

	@Override
	public XQueryExpr visitVariableDecl(VariableDeclAST node, Void data) {
		// The address is the current list size, set before the initializer is built, so the first
		// declaration gets 0, the second 1, and so on. The variable count read after the
		// initializer is built is stored with the definition.
		node.getVariable().setAddress(declaredVars.size());
		declaredVars.add(new DeclaredVarDef(node.variable, node.getExpr().accept(this, data), symbols.getMaxNumVars(), node.isPrivate()));
		return null;
	}

	@Override
	public XQueryExpr visitExternalVar(ExternalVarAST node, Void data) {
		XQueryAST defaultValue = node.getDefaultValue();
		// The default value is optional and becomes null when absent.
		return expr(new ExternalVarExpr(node.createInfo(), node.name, defaultValue != null ? defaultValue.accept(this, data) : null));
	}

	/**
	 * Builds each node in list order into an array of the same size; an empty list gives an empty
	 * array. The array overload below does the same.
	 */
	public XQueryExpr[] visitAll(List<? extends XQueryAST> nodes, Void data) {
		XQueryExpr[] res = new XQueryExpr[nodes.size()];
		for (int i = 0; i < nodes.size(); i++) {
			res[i] = nodes.get(i).accept(this, data);
		}
		return res;
	}

	public XQueryExpr[] visitAll(XQueryAST[] nodes, Void data) {
		XQueryExpr[] res = new XQueryExpr[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			res[i] = nodes[i].accept(this, data);
		}
		return res;
	}

	@Override
	public XQueryExpr visitStringLiteral(StringLiteralAST node, Void data) {
		return expr(new StringLiteralExpr(node.createInfo(), node.text));
	}

	@Override
	public XQueryExpr visitNumberLiteral(NumberLiteralAST node, Void data) {
		// The token type picks the number kind: 79 decimal, 83 double, 150 integer, each given the
		// literal text unchanged; any other type is an internal error.
		switch (node.getType()) {
		case 79:
			return expr(new DecimalExpr(node.createInfo(), node.text));
		case 83:
			return expr(new DoubleExpr(node.createInfo(), node.text));
		case 150:
			return expr(new IntExpr(node.createInfo(), node.text));
		default:
			throw new MinetraXQueryInternalException(node.createInfo(), "Unexpected node type for number literal visit " + node.getType());
		}
	}

	@Override
	public XQueryExpr visitConstructorContent(ConstructorContentAST node, Void data) {
		return expr(new LiteralContentExpr(node.createInfo(), node.text));
	}

	@Override
	public XQueryExpr visitIfThenElse(IfThenElseAST node, Void data) {
		return expr(new IfThenExpr(node.createInfo(), node.getCondition().accept(this, data), node.getThenClause().accept(this, data), node.getElseClause().accept(this, data)));
	}

	@Override
	public XQueryExpr visitInstanceOf(InstanceOfAST node, Void data) {
		return expr(new InstanceOfExpr(node.createInfo(), node.sequenceType, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitPathStep(PathStepAST node, Void data) {
		// Steps aren't built one by one here; visitPathExpr hands the whole path to pathBuilder.
		throw new MinetraXQueryInternalException(node.createInfo(), "Unexpected visit on path step " + node);
	}

	@Override
	public XQueryExpr visitCDataSection(CDataSectionAST node, Void data) {
		return expr(new CdataConstructorExpr(node.createInfo(), node.text));
	}

	@Override
	public XQueryExpr visitCommentConstructor(CommentConstructorAST node, Void data) {
		return expr(new CommentConstructorExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitDocumentConstructor(DocumentConstructorAST node, Void data) {
		return expr(new DocumentConstructorExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitTextConstructor(TextConstructorAST node, Void data) {
		return expr(new TextConstructorExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitProcessingInstructionConstructor(ProcessingInstructionConstructorAST node, Void data) {
		// The direct form passes its name as a literal with null scope and null name expression;
		// visitComputedPIConstructor instead passes scope and a built name expression with a null
		// literal name.
		return expr(new PIConstructorExpr(node.createInfo(), null, null, node.getExpr().accept(this, data), node.name));
	}

	@Override
	public XQueryExpr visitComputedElementConstructor(CompElementConstructorAST node, Void data) {
		// Computed constructors build the name from the left operand and the content from the
		// right, unlike the direct element form, which carries a fixed name.
		return expr(new ElementConstrExpr(node.createInfo(), node.scope, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitComputedAttributeConstructor(CompAttributeConstructorAST node, Void data) {
		return expr(new AttributeExpr(node.createInfo(), node.scope, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitComputedPIConstructor(CompPIConstructorAST node, Void data) {
		return expr(new PIConstructorExpr(node.createInfo(), node.scope, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data), null));
	}

	@Override
	public XQueryExpr visitComputedNamespaceConstructor(CompNamespaceConstructorAST node, Void data) {
		return expr(new NamespaceConstructorExpr(node.createInfo(), node.scope, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitNodeComparison(NodeComparisonAST node, Void data) {
		return expr(new NodeCompExpr(node.createInfo(), node.comparisonType, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitPathPredicate(PathPredicateAST node, Void data) {
		// A predicate reached outside a path expression is treated as a malformed tree.
		throw new MinetraXQueryInternalException("unexpected tree structure");
	}

	@Override
	public XQueryExpr visitUnion(UnionAST node, Void data) {
		return expr(new UnionExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitIntersect(IntersectAST node, Void data) {
		return expr(new IntersectExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitFtContains(FtContainsAST node, Void data) {
		// The selection is built by the separate full-text builder rather than this visitor, and
		// match options start from the empty set.
		return expr(new FtContainsExpr(node.createInfo(), node.getExpr().accept(this, data), buildFtSelection(node.getSelection()), XqftOptions.getEmptySetOptions()));
	}

	FtSelection buildFtSelection(FtSelectionAST selection) {
		return selection.accept(ftSelectionBuilder, null);
	}

	@Override
	public XQueryExpr visitRename(RenameAST node, Void data) {
		return expr(new RenameExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data), node.scope));
	}

	@Override
	public XQueryExpr visitDelete(DeleteAST node, Void data) {
		return expr(new DeleteExpr(node.createInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitReplace(ReplaceAST node, Void data) {
		return expr(new ReplaceExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data), node.valueReplace));
	}

	@Override
	public XQueryExpr visitInsert(InsertAST node, Void data) {
		return expr(new InsertExpr(node.createInfo(), node.insertionType, node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitTupleBinder(TupleBinderAST node, Void data) {
		// Every variable the binder carries records a use in the symbol table before the binder
		// expression is built.
		for (Variable var : node.getVariables()) {
			symbols.useVar(var);
		}
		return expr(new TupleBinderExpr(node.createInfo(), node.getVariables()));
	}

	private XQueryExpr visitTupleBinderClause(FlworAST tupleBinderClause, Void data) {
		// Dispatches a nested order-by or group-by by token type; any other type yields null.
		if (tupleBinderClause.getType() == 196) {
			return visitOrderBy((OrderByAST) tupleBinderClause, data);
		} else if (tupleBinderClause.getType() == 132) {
			return visitGroupBy((GroupByAST) tupleBinderClause, data);
		}
		return null;
	}

	@Override
	public XQueryExpr visitGroupBy(GroupByAST node, Void data) {
		// The tuple binder is built first and becomes the innermost return when the plain clauses
		// are folded by visitClauses; when a nested order-by or group-by is present, its
		// expression is the input instead.
		XQueryExpr binder = node.getTupleBinder().accept(this, data);
		XQueryExpr flwor = (node.getTupleBinderClause() != null) ? visitTupleBinderClause(node.getTupleBinderClause(), data) : visitClauses(node.createInfo(), node.getClauses(),
				binder);
		// Grouping specs and the return clause are built after the input expression.
		XQueryExpr[] groupingSpecs = visitAll(node.getGroupingSpecs(), data);
		return expr(new GroupByExpr(node.createInfo(), flwor, groupingSpecs, node.getGroupingVarNames(), node.getBinderVariables(), node.getCollators(), node.getReturnClause().accept(
				this, data)));

	}

	@Override
	public XQueryExpr visitOrderBy(OrderByAST node, Void data) {
		List<XQueryAST> oFlags = node.getOrderFlagExprs();
		XQueryExpr orderFlagExprs[] = new XQueryExpr[oFlags.size()];

		// Order flag expressions keep their index, so a null entry stays null in the array.
		for (int i = 0; i < orderFlagExprs.length; i++) {
			if (oFlags.get(i) != null) {
				orderFlagExprs[i] = oFlags.get(i).accept(this, data);
			}
		}
		// Binder and input are built as in visitGroupBy, followed by the order specs and the
		// return clause.
		XQueryExpr binder = node.getTupleBinder().accept(this, data);
		XQueryExpr flwor = (node.getTupleBinderClause() != null) ? visitTupleBinderClause(node.getTupleBinderClause(), data) : visitClauses(node.createInfo(), node.getClauses(),
				binder);
		XQueryExpr[] orderSpecs = visitAll(node.getOrderSpecs(), data);
		return expr(new OrderByExpr(node.createInfo(), flwor, node.isStable(), orderSpecs, orderFlagExprs, node.getOrderFlags(), node.getBinderVariables(), node.getCollators(),
				node.getReturnClause().accept(this, data)));
	}

	@Override
	public XQueryExpr visitExcept(ExceptAST node, Void data) {
		return expr(new ExceptExpr(node.createInfo(), node.getLefthand().accept(this, data), node.getRighthand().accept(this, data)));
	}

	@Override
	public XQueryExpr visitValidate(ValidateAST node, Void data) {
		return expr(new ValidateExpr(node.createInfo(), node.strict, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visitTimer(TimerAST node, Void data) {
		XQueryExpr expr = node.getExpr().accept(this, data);
		// Reads each listed variable's address after the timed expression is built; the resulting
		// TimerExpr isn't passed through expr.
		int[] varnums = new int[node.vars.size()];
		for (int i = 0; i < varnums.length; i++) {
			varnums[i] = node.vars.get(i).getAddress();
		}
		return new TimerExpr(node.createInfo(), node.label, varnums, expr);
	}

	/**
	 * Full-text nodes are built by ftSelectionBuilder through buildFtSelection, so visiting one
	 * here means it sits outside a full-text selection; the visits below up to the range node do
	 * the same.
	 */
	@Override
	public XQueryExpr visitFtAnd(FtAndAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtOr(FtOrAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtPrimary(FtPrimaryAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtMildNot(FtMildNotAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtNot(FtNotAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtPositionalFilter(FtPositionalFilterAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visitFtRange(FtRangeAST node, Void data) {
		throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft range in unexpected location");
	}

	Variable varOrNull(Variable var) {
		// Example: a present variable with use count 0, or with address -1, still yields null, so
		// callers treat it as if no variable were bound.
		if (var == null || var.getUseCount() == 0 || var.getAddress() == -1) {
			return null;
		} else {
			return var;
		}
	}

	protected XQueryExpr expr(XQueryExpr expr) {
		// The profile setting is read from the new expression's own settings; when on, the caller
		// gets a ProfilingExpr around the expression, otherwise the expression itself.
		boolean profiling = expr.getSettings().getBoolean(null, Settings.Type.PROFILE);
		if (profiling) {
			return new ProfilingExpr(expr);
		} else {
			return expr;
		}
	}

}
