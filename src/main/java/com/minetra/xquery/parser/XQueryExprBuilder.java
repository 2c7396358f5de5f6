/*
 * Turns a parsed query tree into the runtime expression tree by double dispatch: each visit
 * translates its child nodes through accept and then builds one runtime expression from the
 * results. State is shared across visits through the resolver's variable scope. Function
 * declarations enter it and declare parameters, references mark variables used, and its next index
 * sizes function frames and global slots. Module-level visits fill globalVariables in declaration
 * order, and FLWOR clauses are folded from the last clause back to the first around the return
 * expression. Clause variables are filtered through validVariable after the code that uses them
 * has been visited.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_3_0.ArithmeticExpr;
import com.minetra.xDB_10_3_0.ComparisonExpr;
import com.minetra.xDB_10_3_0.ValueComparisonExpr;
import com.minetra.xDB_10_3_0.AttributeConstructorExpr;
import com.minetra.xDB_10_3_0.CdataConstructorExpr;
import com.minetra.xDB_10_3_0.CommentConstructorExpr;
import com.minetra.xDB_10_3_0.ComputedNodeExpr;
import com.minetra.xDB_10_3_0.ComputedTextExpr;
import com.minetra.xDB_10_3_0.DocumentConstructorExpr;
import com.minetra.xDB_10_3_0.LiteralContentExpr;
import com.minetra.xDB_10_5_11.NamespaceConstructorExpr;
import com.minetra.xDB_10_3_0.CountClauseExpr;
import com.minetra.xDB_10_3_0.ForClauseExpr;
import com.minetra.xDB_10_3_0.GroupByFlworExpr;
import com.minetra.xDB_10_3_0.GroupByClauseExpr;
import com.minetra.xDB_10_3_0.LetClauseExpr;
import com.minetra.xDB_10_3_0.LazyLetClauseExpr;
import com.minetra.xDB_10_3_0.OrderByFlworExpr;
import com.minetra.xDB_10_3_0.QuantifiedExpr;
import com.minetra.xDB_10_3_0.TupleBinderExpr;
import com.minetra.xDB_10_3_0.WhereClauseExpr;
import com.minetra.xDB_10_3_0.WindowExpr;
import com.minetra.xDB_10_3_0.DynamicFunctionCall;
import com.minetra.xDB_10_3_0.ExternalFunctionCall;
import com.minetra.xDB_10_3_0.FunctionCall;
import com.minetra.xDB_10_3_0.FunctionItem;
import com.minetra.xDB_10_3_0.TailCallFunctionCall;
import com.minetra.xDB_10_3_0.FullTextSearchExpr;
import com.minetra.xDB_10_3_0.MetadataExpr;
import com.minetra.xDB_10_3_0.MeasuredExpr;
import com.minetra.xquery.BinaryArithExpr;
import com.minetra.xquery.CaseClause;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.CastableExpr;
import com.minetra.xquery.ChainExpr;
import com.minetra.xquery.DecimalLiteral;
import com.minetra.xquery.DeclaredVariableAccess;
import com.minetra.xquery.DoubleLiteral;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExistsExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprPlaceholderExpr;
import com.minetra.xquery.ExternalVariableExpr;
import com.minetra.xquery.ImportedVariableExpr;
import com.minetra.xquery.InstanceOfExpr;
import com.minetra.xquery.IntegerLiteral;
import com.minetra.xquery.IntersectExpr;
import com.minetra.xquery.LabelExpr;
import com.minetra.xquery.MultiExpr;
import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.NotExpr;
import com.minetra.xquery.RangeExpr;
import com.minetra.xquery.StringLiteralExpr;
import com.minetra.xquery.SwitchExpr;
import com.minetra.xquery.TryCatchExpr;
import com.minetra.xquery.TypeswitchExpr;
import com.minetra.xquery.UnaryWrapperExpr;
import com.minetra.xquery.ValidateExpr;
import com.minetra.xquery.WrapperExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.JavaVariableAccess;
import com.minetra.xquery.context.VariableAccess;
import com.minetra.xquery.context.VariableDef;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.updates.CopyModifyExpr;
import com.minetra.xquery.updates.DeleteExpr;
import com.minetra.xquery.updates.RenameExpr;
import com.minetra.xquery.updates.ReplaceExpr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Translates the parser's node tree into executable XQueryExpr objects. Most visits build one
 * expression from already translated children and pass it through wrapProfiling; node kinds that
 * may only appear inside another construct throw MinetraXQueryInternalException when visited on
 * their own.
 */
public class XQueryExprBuilder implements NodeVisitor<XQueryExpr, Void> {

	/**
	 * Scope taken from the resolver. It is the same object handed to the PathTranslator, so
	 * declarations and use marks made here and there are seen by both.
	 */
	private final VariableScope store;
	/**
	 * One VariableDef per visited VariableDecl, appended in visit order. Each variable's index is
	 * set to the list size just before it is appended, so index and list position always match.
	 * The expected size of two only sets the starting capacity.
	 */
	private final ArrayList<VariableDef> globalVariables = Lists.newArrayListWithExpectedSize(2);
	/**
	 * Passed to every CastExpr and CastableExpr built below.
	 */
	private final SchemaContext staticContext;
	/**
	 * Built with this builder so full-text selection translation can call back into the visits
	 * here; translateSelection is the only place it is used.
	 */
	private final FtSelectionBuilder selectionTranslator = new FtSelectionBuilder(this);
	/**
	 * Receives every PathExpr visit whole, together with this builder and the shared scope.
	 */
	private final PathTranslator pathTranslator;

	/**
	 * The path translator is created only after store has been assigned, so it is constructed with
	 * the resolver's scope.
	 */
	public XQueryExprBuilder(Resolver resolver) {
		this.store = resolver.getVariableScope();
		this.staticContext = resolver.getSchemaContext();
		pathTranslator = new PathTranslator(this, store);
	}

	/**
	 * Returns the live list rather than a copy, so later VariableDecl visits show up in what
	 * callers already hold.
	 */
	ArrayList<VariableDef> getGlobalVariables() {
		return globalVariables;
	}

	/**
	 * Children are translated left to right into an array. The true flag separates this ChainExpr
	 * from the one built for SequenceExpr, which passes false.
	 */
	@Override
	public XQueryExpr visit(AndExpr node, Void data) {
		return wrapProfiling(new ChainExpr(node.getInfo(), true, visitAll(node.getChildren(), data)));
	}

	@Override
	public XQueryExpr visit(ArithmeticNode node, Void data) {
		// Java evaluates arguments left to right, so the left operand is always translated, and
		// its variables marked used, before the right.
		return wrapProfiling(new ArithmeticExpr(node.getInfo(), node.operator, node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(UnaryArithNode node, Void data) {
		return wrapProfiling(new com.minetra.xDB_10_3_0.UnaryExpr(node.getInfo(), node.operator, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(DomAttr node, Void data) {
		return wrapProfiling(new AttributeConstructorExpr(node.getInfo(), node.name, node.getExpr().accept(this, data)));
	}

	/**
	 * These nodes are read field by field inside the typeswitch visit (variable, sequence type,
	 * expression), so reaching one directly means the tree is malformed.
	 */
	@Override
	public XQueryExpr visit(ForClause2 node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Case clause in unexpected location");
	}

	@Override
	public XQueryExpr visit(NamedTest node, Void data) {
		// The last argument is true only when the operand node itself is a StringNode, that is, a
		// literal rather than a computed string. The CastableExpr visit below uses the same test.
		return wrapProfiling(new CastExpr(node.getInfo(), node.name, node.scope, staticContext, node.getExpr().accept(this, data), node.optional, node.getExpr() instanceof StringNode));
	}

	@Override
	public XQueryExpr visit(WildcardNameTest node, Void data) {
		return wrapProfiling(new CastableExpr(node.getInfo(), node.name, node.scope, staticContext, node.getExpr().accept(this, data), node.optional, node.getExpr() instanceof StringNode));
	}

	@Override
	public XQueryExpr visit(ComparisonExpr2 node, Void data) {
		// Both operands are translated before the comparison kind is chosen, so each is visited
		// exactly once whichever class is built.
		XQueryExpr lefthand = node.getLeft().accept(this, data);
		XQueryExpr righthand = node.getRight().accept(this, data);
		// Existential comparison kinds get ComparisonExpr with a null final argument; every other
		// kind gets ValueComparisonExpr.
		if (node.comparisonType.isExistentialComparison()) {
			return wrapProfiling(new ComparisonExpr(node.getInfo(), node.comparisonType, lefthand, righthand, null));
		}
		return wrapProfiling(new ValueComparisonExpr(node.getInfo(), node.comparisonType, lefthand, righthand));
	}

	@Override
	public XQueryExpr visit(ContextItemExpr node, Void data) {
		return wrapProfiling(new com.minetra.xquery.ContextItemExpr(node.getInfo()));
	}

	/**
	 * LetClause nodes appear here only as copy bindings, which the CopyModifyNode visit reads
	 * directly; the message therefore names the copy clause.
	 */
	@Override
	public XQueryExpr visit(LetClause node, Void data) {
		throw new MinetraXQueryInternalException("unexpected location of copy clause");
	}

	@Override
	public XQueryExpr visit(ElementConstructorExpr node, Void data) {
		return wrapProfiling(new com.minetra.xDB_10_3_0.ElementConstructorExpr(node.getInfo(), node.name, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(UnaryExprC node, Void data) {
		// The same ExistsExpr class is built for UnaryExprC and UnaryExpr; only the boolean flag
		// differs, false here and true below.
		return wrapProfiling(new ExistsExpr(node.getInfo(), node.getExpr().accept(this, data), false));
	}

	@Override
	public XQueryExpr visit(UnaryExpr node, Void data) {
		return wrapProfiling(new ExistsExpr(node.getInfo(), node.getExpr().accept(this, data), true));
	}

	@Override
	public XQueryExpr visit(FlworExpr node, Void data) {
		// The return clause is translated before any clause. All references in it have therefore
		// been visited before validVariable reads the reference counts of the clause variables.
		XQueryExpr returnExpr = node.getReturnClause().accept(this, data);
		return translateClauses(node.getInfo(), node.getClauses(), returnExpr);
	}

	/**
	 * Walks the clauses from last to first, and each step wraps the expression built so far. For
	 * "for $x in A let $y := B where C return R" it builds Where(C, R), then Let($y, B, Where),
	 * then For($x, A, Let). A clause's own expression is translated only after everything inside
	 * it exists. Data is passed as null because the visitor parameter type is Void.
	 */
	private XQueryExpr translateClauses(ExprInfo info, List<AstNode2> clauses, XQueryExpr returnExpr) {
		XQueryExpr newReturnExpr = returnExpr;
		for (int i = clauses.size() - 1; i >= 0; i--) {
			AstNode2 clause = clauses.get(i);
			// A clause with type code 111 is cast to ForClause. Each of its four variables goes
			// through validVariable independently, so any of them may reach ForClauseExpr as null.
			if (clause.getType() == 111) {
				ForClause forClause = (ForClause) clause;
				newReturnExpr = wrapProfiling(new ForClauseExpr(clause.getInfo(), forClause.isPathExpr(), forClause.isAllowingEmpty(), validVariable(forClause.getItemVariable()),
						validVariable(forClause.getPositionVariable()), validVariable(forClause.getSizeVariable()), validVariable(forClause.getScoreVariable()),
						forClause.getExpr().accept(this, null), newReturnExpr));
			} else if (clause.getType() == 164) {
				// Type code 164 is cast to BoundVariableExpr. A scoring binding becomes a
				// LazyLetClauseExpr and any other binding a plain LetClauseExpr, with the same
				// arguments.
				BoundVariableExpr letClause = (BoundVariableExpr) clause;
				if (letClause.isScoring()) {
					newReturnExpr = wrapProfiling(new LazyLetClauseExpr(clause.getInfo(), validVariable(letClause.getVariable()),
							letClause.getExpr().accept(this, null), newReturnExpr));
				} else {
					newReturnExpr = wrapProfiling(new LetClauseExpr(clause.getInfo(), validVariable(letClause.getVariable()),
							letClause.getExpr().accept(this, null), newReturnExpr));
				}
			} else if (clause.getType() == 57) {
				// Type code 57 is cast to VariableRefExpr. Unlike the for and let branches, the
				// count variable is passed as it is, without the validVariable filter.
				VariableRefExpr countClause = (VariableRefExpr) clause;
				newReturnExpr = wrapProfiling(new CountClauseExpr(clause.getInfo(), countClause.getVariable(), newReturnExpr));
			} else if (clause.getType() == 290) {
				// Type code 290 is read only through SingleChildExpr; its single child is the
				// filter condition.
				newReturnExpr = wrapProfiling(new WhereClauseExpr(clause.getInfo(), ((SingleChildExpr) clause).getExpr().accept(this, null), newReturnExpr));
			} else if (clause.getType() == 292) {
				// Type code 292 is cast to WindowClause. The start condition is always translated,
				// while a null end condition is passed on as null rather than visited.
				WindowClause windowClause = (WindowClause) clause;
				newReturnExpr = wrapProfiling(new WindowExpr(windowClause.getInfo(), windowClause.getExpr().accept(this, null), windowClause.getStartCondition().accept(this, null),
						windowClause.getEndCondition() != null ? windowClause.getEndCondition().accept(this, null) : null, windowClause.getWindowKind(), windowClause.getCurrentVar(),
						windowClause.getPreviousVar(), windowClause.getNextVar(), windowClause.getSourceVar(), newReturnExpr));
			} 
			else if (clause.getType() == 134){
				// Type code 134 is cast to GroupedNodesExpr. Both its expression and its value
				// path are translated; single node, value and grouped nodes are passed through
				// untouched.
				GroupedNodesExpr groupBy = (GroupedNodesExpr) clause;
				newReturnExpr = wrapProfiling(new GroupByClauseExpr(groupBy.getInfo(), groupBy.getExpr().accept(this, null), 
						groupBy.getValuePath().accept(this, null), newReturnExpr, groupBy.getSingleNode(), 
						groupBy.getValue(), groupBy.getGroupedNodes()));
			}
			else {
				// Any other type code stops translation. The error carries the info of the whole
				// FLWOR, not of the offending clause.
				throw new MinetraXQueryInternalException(info, "Malformed tree, unexpected clause " + clause.getType());
			}
		}
		return newReturnExpr;
	}

	/**
	 * The clause kinds from here to the group-by visit are consumed only by translateClauses,
	 * which reads their parts directly; a visit on one of them always throws.
	 */
	@Override
	public XQueryExpr visit(ForClause node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected for clause");
	}

	@Override
	public XQueryExpr visit(WindowClause node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected window clause");
	}

	@Override
	public XQueryExpr visit(BoundVariableExpr node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected let clause");
	}

	@Override
	public XQueryExpr visit(VariableRefExpr node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected count clause");
	}

	@Override
	public XQueryExpr visit(WhereClause node, Void data) {
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected where clause");
	}

	@Override
	public XQueryExpr visit(GroupedNodesExpr node, Void data){
		throw new MinetraXQueryInternalException(node.getInfo(), "Malformed tree, unexpected group by clause");
	}
	
	@Override
	public XQueryExpr visit(OptionsExpr node, Void data) {
		// Options are optional; a missing options node gives a null third argument instead of a
		// visit.
		return wrapProfiling(new FullTextSearchExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data),
				node.getOptions() != null ? node.getOptions().accept(this, data) : null));
	}

	@Override
	public XQueryExpr visit(FunctionCallExpr node, Void data) {
		// Built-in calls take their source info from the call's qname; user calls take it from the
		// user function's name.
		if (node.isBuiltin()) {
			return wrapProfiling(new FunctionCall(node.getInfoFor(node.qname), node.builtinFunction, node.qname, visitAll(node.getChildren(), data)));
		}
		ExprInfo info = node.getInfoFor(node.userFunction.getName());
		// For user functions, external wins over positional: an external function always gets
		// ExternalFunctionCall, whatever the positional flag says. The arguments are translated
		// inside each branch, so they are visited once whichever branch runs.
		if (node.userFunction.isExternal()) {
			return wrapProfiling(new ExternalFunctionCall(info, node.userFunction, visitAll(node.getChildren(), data)));
		} else if (node.positional) {
			return wrapProfiling(new TailCallFunctionCall(info, node.userFunction, visitAll(node.getChildren(), data), node.negated));
		} else {
			return wrapProfiling(new FunctionCall(info, node.userFunction, visitAll(node.getChildren(), data), node.negated));
		}
	}

	@Override
	public XQueryExpr visit(ExprWithArgs node, Void data) {
		// An empty argument list yields a null first child and thus false; otherwise the flag is
		// true only when the first argument node is a StringNode.
		AstNode2 firstChild = node.getChildren().size() > 0 ? node.getChildren().get(0) : null;
		boolean firstArgStringLiteral = firstChild != null ? firstChild instanceof StringNode : false;
		// The function expression is translated before the arguments because of left-to-right
		// argument evaluation.
		return wrapProfiling(new DynamicFunctionCall(node.getInfo(), node.getExpression().accept(this, data), visitAll(node.getChildren(), data), firstArgStringLiteral));
	}

	@Override
	public XQueryExpr visit(FunctionDeclaration node, Void data) {
		// Inline declarations declare their parameters into whatever scope is current; only other
		// declarations enter a new one first.
		if (!node.isInline()) { // only push a scope if it is a "normal" function
			store.enter();
		}
		int numVars = node.params.size();
		// varAddresses[k] records the address the scope gave the k-th parameter when it was
		// declared, so the slots keep parameter order.
		int varAddresses[] = new int[numVars];
		for (int k = 0; k < numVars; k++) {
			Variable var = node.params.get(k);
			store.declare(var);
			varAddresses[k] = var.getAddress();
		}
		// Parameters are declared even for external functions. Only non-external ones get a body,
		// which is translated after the declarations so references to parameters resolve.
		if (!node.userFunction.isExternal()) {
			XQueryExpr body = node.getBody().accept(this, data);
			// Read after the body is translated, so the frame size covers any slots declared while
			// translating the body as well as the parameters.
			node.userFunction.setFrameSize(store.nextIndex());
			node.userFunction.setBody(body);
			node.userFunction.setParamSlots(varAddresses);
			return body;
		} else {
			// Callers receive null for external functions; for the others they receive the
			// unwrapped body, which has also been stored on the user function.
			return null;
		}
	}

	@Override
	public XQueryExpr visit(FunctionRefNode node, Void data) {
		// An attached declaration is translated first, only for its effect of setting the
		// function's body, frame size and parameter slots; the value it returns is discarded.
		if (node.getFunctionDecl() != null) {
			node.getFunctionDecl().accept(this, data);
		}
		return wrapProfiling(new FunctionItem(node.getInfo(), node.getFunctionDefinition()));
	}

	@Override
	public XQueryExpr visit(FunctionCallNode node, Void data) {
		// The left operand is translated before the right, and the pair becomes a MetadataExpr.
		return wrapProfiling(new MetadataExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ModuleDeclNode node, Void data) {
		// Functions are translated before variables, and the results are dropped. The useful
		// output is what each visit stores on its user function and in globalVariables.
		visitAll(node.getFunctions(), data);
		visitAll(node.getVariables(), data);
		return null;
	}

	@Override
	public XQueryExpr visit(UnaryBooleanNode node, Void data) {
		return wrapProfiling(new NotExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(SequenceExpr node, Void data) {
		return wrapProfiling(new ChainExpr(node.getInfo(), false, visitAll(node.getChildren(), data)));
	}

	@Override
	public XQueryExpr visit(PathExpr node, Void data) {
		return pathTranslator.translatePath(node);
	}

	@Override
	public XQueryExpr visit(ModuleLikeExpr node, Void data) {
		// Functions and variables are translated before the main expression, so every global
		// variable has its index and VariableDef before the main expression is visited.
		visitAll(node.getFunctions(), data);
		visitAll(node.getVariables(), data);
		return node.getMainExpr().accept(this, data);
	}

	@Override
	public XQueryExpr visit(ExprPlaceholderNode node, Void data) {
		return wrapProfiling(new ExprPlaceholderExpr(node.getInfo()));
	}

	@Override
	public XQueryExpr visit(ArgsExpr node, Void data) {
		// No children become an empty sequence. A single child is returned as its own translation,
		// with no list wrapper around it.
		if (node.getChildren().size() == 0) {
			return wrapProfiling(new EmptySequenceExpr(node.getInfo()));
		} else if (node.getChildren().size() == 1) {
			return wrapProfiling(node.getChildren().get(0).accept(this, data));
		} else {
			// Two or more children become a MultiExpr holding the translations in child order.
			return wrapProfiling(new MultiExpr(node.getInfo(), visitAll(node.getChildren(), data)));
		}
	}

	@Override
	public XQueryExpr visit(QuantifiedNode node, Void data) {
		// The right operand is translated before the bound variable is checked and before the left
		// operand, following the same order as the FLWOR return clause.
		XQueryExpr result = node.getRight().accept(this, data);
	
		// The first boolean is true only when the node's type code is 248.
		return wrapProfiling(new QuantifiedExpr(node.getInfo(), node.getType() == 248, validVariable(node.getVariable()), node.getLeft().accept(this, data),
				result));
	}

	@Override
	public XQueryExpr visit(RangeNode node, Void data) {
		return wrapProfiling(new RangeExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(CopyModifyNode node, Void data) {
		// The result is returned without passing through wrapProfiling, unlike most visits.
		CopyModifyExpr result = new CopyModifyExpr(node.getInfo());
		// The modify and return expressions are translated before the copy sources, and all
		// sources before any copy variable is checked, so a source using an earlier copy variable
		// is counted. Copy sources are added in declaration order.
		result.setModifyExpr(node.getTarget().accept(this, data));
		result.setReturnExpr(node.getReplacement().accept(this, data));
		List<XQueryExpr> sources = new ArrayList<XQueryExpr>();
		for (LetClause copy : node.getCopies()) {
			sources.add(copy.getExpr().accept(this, data));
		}
		// c walks the same copy list in the same order as the loop above, so sources.get(c) is the
		// source translated for this copy; the copy variable may reach addCopySource as null.
		int c = 0;
		for (LetClause copy : node.getCopies()) {
			result.addCopySource(sources.get(c++), validVariable(copy.variable));
		}
		return result;
	}

	@Override
	public XQueryExpr visit(NodeWrapper node, Void data) {
		return wrapProfiling(new WrapperExpr(node.getInfo(), node.type, node.getExpr().accept(this, data), node.flag));
	}

	@Override
	public XQueryExpr visit(SwitchNode node, Void data) {
		// The input and the default are translated first. Then, for each case in order, its entry
		// expressions are translated and then its return expression.
		XQueryExpr input = node.getExpr().accept(this, data);
		XQueryExpr defaultClause = node.getDefaultClause().accept(this, data);
		SwitchExpr switchExpr = new SwitchExpr(node.getInfo(), input, defaultClause);
		for (SwitchCaseNode clause : node.getClauses()) {
			List<AstNode2> entries = clause.getEntries();
			ArrayList<XQueryExpr> entryExprs = Lists.newArrayList();
			for (AstNode2 entry : entries) {
				entryExprs.add(entry.accept(this, data));
			}
			XQueryExpr returnClause = clause.getExpr().accept(this, data);
			// Cases are added in clause order. Only the finished SwitchExpr is wrapped for
			// profiling.
			switchExpr.addCase(entryExprs, returnClause);
		}
		return wrapProfiling(switchExpr);
	}

	@Override
	public XQueryExpr visit(SwitchCaseNode node, Void data) {
		throw new MinetraXQueryInternalException("unexpected visit");
	}

	@Override
	public XQueryExpr visit(TryCatchNode node, Void data) {
		// The same list object is passed to the TryCatchExpr and later pruned by
		// removeUnboundVariables.
		List<Variable> catchVariables = node.getCatchVariables();
		TryCatchExpr tryCatch = new TryCatchExpr(node.getInfo(), node.getExpr().accept(this, data), catchVariables);
		for (CatchClause catchAst : node.getCatchClauses()) {
			XQueryExpr expr = catchAst.getExpr().accept(this, data);
			// Each catch clause is given the info of the whole try/catch node, not of the clause
			// itself.
			com.minetra.xquery.CatchClause catchExpr = new com.minetra.xquery.CatchClause(node.getInfo(), catchAst.getNameTests(), expr);
			tryCatch.addCatch(catchExpr);
		}
		// Pruning waits until every catch body has been translated, so a variable is removed only
		// if it still fails validVariable at this point.
		removeUnboundVariables(catchVariables);
		return wrapProfiling(tryCatch);
	}

	/**
	 * Removes in place through the iterator; removing through the list inside a for-each would
	 * throw ConcurrentModificationException. The list must be modifiable.
	 */
	private void removeUnboundVariables(List<Variable> variables) {
		Iterator<Variable> iter = variables.iterator();
		while (iter.hasNext()) {
			Variable var = iter.next();
			if (validVariable(var) == null) {
				iter.remove();
			}
		}
	}

	@Override
	public XQueryExpr visit(CatchClause node, Void data) {
		throw new MinetraXQueryInternalException("unexpected visit");
	}

	@Override
	public XQueryExpr visit(TypeswitchNode node, Void data) {
		TypeswitchExpr typeSwitch = new TypeswitchExpr(node.getInfo(), node.getExpr().accept(this, data));
		// Cases are added in source order. The default is appended last as an ordinary CaseClause,
		// so it is always the final entry.
		for (ForClause2 caseNode : node.getCases()) {
			XQueryExpr expr = caseNode.getExpr().accept(this, data);
			CaseClause clause = new CaseClause(validVariable(caseNode.variable), caseNode.sequenceType, expr);
			typeSwitch.addCase(clause);
		}
		XQueryExpr defaultExpr = node.getDefaultCase().getExpr().accept(this, data);
		typeSwitch.addCase(new CaseClause(validVariable(node.getDefaultCase().variable), node.getDefaultCase().sequenceType, defaultExpr));
		return wrapProfiling(typeSwitch);
	}

	@Override
	public XQueryExpr visit(UnaryWrapperNode node, Void data) {
		return wrapProfiling(new UnaryWrapperExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(VariableRefExpr2 node, Void data) {
		Variable var = node.getVariable();
		// The variable is marked used before any branch is chosen, so every reference counts
		// whichever access class is built.
		store.markUsed(var);
		// The checks run in a fixed order: a Java field wins over import, and import wins over
		// declaration.
		if (var.getJavaField() != null) {
			return wrapProfiling(new JavaVariableAccess(node.getInfo(), var.getJavaField()));
		}
		if (var.isImported()) {
			return wrapProfiling(new ImportedVariableExpr(node.getInfo(), var.getName().getNamespaceURI(), var.getImportLocation()));
		}
		if (var.isDeclared()) {
			return wrapProfiling(new DeclaredVariableAccess(node.getInfo(), var));
		}
		// Plain variables get a VariableAccess that is returned without wrapProfiling.
		return new VariableAccess(node.getInfo(), var);
	}

	@Override
	public XQueryExpr visit(VariableDecl node, Void data) {
		// Index equals the current list size, so the first declared variable gets 0 and the next
		// gets 1.
		node.getVariable().setIndex(globalVariables.size());
		// Arguments are evaluated left to right, so store.nextIndex() is read after the
		// initializer has been translated and reflects anything it declared.
		globalVariables.add(new VariableDef(node.variable, node.getExpr().accept(this, data), store.nextIndex(), node.isPrivate()));
		return null;
	}

	@Override
	public XQueryExpr visit(ParamDecl node, Void data) {
		AstNode2 defaultValue = node.getDefaultValue();
		// A missing default value is passed as null instead of being visited.
		return wrapProfiling(new ExternalVariableExpr(node.getInfo(), node.name, defaultValue != null ? defaultValue.accept(this, data) : null));
	}

	/**
	 * The result array has the same length and order as nodes; an empty list gives an empty array.
	 */
	public XQueryExpr[] visitAll(final List<? extends AstNode2> nodes, Void data) {
		XQueryExpr res[] = new XQueryExpr[nodes.size()];
		for (int i = 0; i < nodes.size(); i++) {
			res[i] = nodes.get(i).accept(this, data);
		}
		return res;
	}

	@Override
	public XQueryExpr visit(StringNode node, Void data) {
		return wrapProfiling(new StringLiteralExpr(node.getInfo(), node.text));
	}

	@Override
	public XQueryExpr visit(NumberLiteral node, Void data) {
		// Type codes 79, 83 and 150 select the decimal, double and integer literal classes, each
		// given the literal text unparsed. Any other code falls through to the exception.
		switch (node.getType()) {
		case 79:
			return wrapProfiling(new DecimalLiteral(node.getInfo(), node.text));
		case 83:
			return wrapProfiling(new DoubleLiteral(node.getInfo(), node.text));
		case 150:
			return wrapProfiling(new IntegerLiteral(node.getInfo(), node.text));
		}
		throw new MinetraXQueryInternalException(node.getInfo(), "Unexpected node type for number literal visit " + node.getType());
	}

	@Override
	public XQueryExpr visit(TextConstructor node, Void data) {
		return wrapProfiling(new LiteralContentExpr(node.getInfo(), node.text));
	}

	@Override
	public XQueryExpr visit(IfExpr node, Void data) {
		return wrapProfiling(new com.minetra.xquery.IfExpr(node.getInfo(), node.getCondition().accept(this, data),
				node.getThenClause().accept(this, data), node.getElseClause().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(TypeAssertExpr node, Void data) {
		return wrapProfiling(new InstanceOfExpr(node.getInfo(), node.type, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(AxisStep node, Void data) {
		// Step nodes have no translation in this visitor. The message includes the step's toString
		// text.
		throw new MinetraXQueryInternalException(node.getInfo(), "Unexpected visit on path step " + node);
	}

	@Override
	public XQueryExpr visit(StringLiteral node, Void data) {
		// The text is passed straight to a CdataConstructorExpr.
		return wrapProfiling(new CdataConstructorExpr(node.getInfo(), node.text));
	}

	@Override
	public XQueryExpr visit(ParenthesizedExpr node, Void data) {
		// The translated child becomes the content of a CommentConstructorExpr.
		return wrapProfiling(new CommentConstructorExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(UnaryExprB node, Void data) {
		// The translated child becomes the content of a DocumentConstructorExpr.
		return wrapProfiling(new DocumentConstructorExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ComputedTextNode node, Void data) {
		return wrapProfiling(new ComputedTextExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ComputedNodeNode node, Void data) {
		// This form has a constant name as the last argument, with null scope and null name
		// expression. The UnionExpr visit below builds the other form: a computed name expression
		// and a null constant name.
		return wrapProfiling(new ComputedNodeExpr(node.getInfo(), null, null, node.getExpr().accept(this, data), node.name));
	}

	@Override
	public XQueryExpr visit(PathExpr2 node, Void data) {
		// This is the computed form of the element constructor: the left operand is the name
		// expression and the right is the content. The constant-name visit above passes only
		// node.name.
		return wrapProfiling(new com.minetra.xDB_10_3_0.ElementConstructorExpr(node.getInfo(), node.scope, node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(NamespaceExpr node, Void data) {
		// This is the computed form of the attribute constructor: the left operand gives the name
		// and the right gives the value.
		return wrapProfiling(new AttributeConstructorExpr(node.getInfo(), node.scope, node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(UnionExpr node, Void data) {
		return wrapProfiling(new ComputedNodeExpr(node.getInfo(), node.scope, node.getLeft().accept(this, data), node.getRight().accept(this, data), null));
	}

	@Override
	public XQueryExpr visit(ExceptExpr node, Void data) {
		// The left operand is translated into the namespace constructor's first expression
		// argument and the right into its second.
		return wrapProfiling(new NamespaceConstructorExpr(node.getInfo(), node.scope, node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ComparisonNode node, Void data) {
		return wrapProfiling(new NodeCompExpr(node.getInfo(), node.comparisonType, node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(PredicateStep node, Void data) {
		// Unlike most throwing visits here, this one carries no source info.
		throw new MinetraXQueryInternalException("unexpected tree structure");
	}

	@Override
	public XQueryExpr visit(IntersectNode node, Void data) {
		return wrapProfiling(new IntersectExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(BinaryArithNode node, Void data) {
		return wrapProfiling(new BinaryArithExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(SelectionExpr node, Void data) {
		// The selection is translated by the shared FtSelectionBuilder, and
		// XqftOptions.defaultOptions() supplies the options; nothing on the node sets them.
		return wrapProfiling(new FtContainsExpr(node.getInfo(), node.getExpr().accept(this, data), translateSelection(node.getSelection()), XqftOptions.defaultOptions()));
	}

	FtSelection translateSelection(FtSelectionNode selection) {
		// The shared translator was constructed with this builder, so nested expressions inside a
		// selection can come back through the visits here.
		return selection.accept(selectionTranslator, null);
	}

	@Override
	public XQueryExpr visit(RenameNode node, Void data) {
		// The scope is passed after both translated operands.
		return wrapProfiling(new RenameExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data), node.scope));
	}

	@Override
	public XQueryExpr visit(UnaryExprA node, Void data) {
		return wrapProfiling(new DeleteExpr(node.getInfo(), node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ReplaceNode node, Void data) {
		// The flag is passed through unchanged after both translated operands.
		return wrapProfiling(new ReplaceExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data), node.flag));
	}

	@Override
	public XQueryExpr visit(InsertExpr node, Void data) {
		return wrapProfiling((new com.minetra.xquery.updates.InsertExpr(node.getInfo(), node.insertionType, node.getLeft().accept(this, data), node.getRight().accept(this, data))));
	}

	@Override
	public XQueryExpr visit(TupleBinder node, Void data) {
		// Every bound variable is marked used in the scope before the TupleBinderExpr is built.
		for (Variable var : node.getVariables()) {
			store.markUsed(var);
		}
		return wrapProfiling(new TupleBinderExpr(node.getInfo(), node.getVariables()));
	}

	/**
	 * Type code 196 is dispatched to the OrderByExpr visit and 132 to the GroupByClause visit,
	 * through direct calls with a cast rather than accept. Any other code returns null, which the
	 * caller then passes on as its flwor argument.
	 */
	private XQueryExpr translateTupleBinder(FlworExpr tupleBinderClause, Void data) {
		if (tupleBinderClause.getType() == 196) {
			return visit((OrderByExpr) tupleBinderClause, data);
		}
		if (tupleBinderClause.getType() == 132) {
			return visit((GroupByClause) tupleBinderClause, data);
		}
		return null;
	}

	@Override
	public XQueryExpr visit(GroupByClause node, Void data) {
		// The binder is always translated. It becomes the innermost expression only when there is
		// no nested clause.
		XQueryExpr binder = node.getBinder().accept(this, data);
		XQueryExpr flwor = node.getNestedClause() != null ? translateTupleBinder(node.getNestedClause(), data) : translateClauses(node.getInfo(), node.getClauses(), binder);
		XQueryExpr[] groupingSpecs = visitAll(node.getGroupingSpecs(), data);
		// The return clause is the last argument, so it is translated after the grouping specs.
		return wrapProfiling(new GroupByFlworExpr(node.getInfo(), flwor, groupingSpecs, node.getGroupingVarNames(), node.getPostVars(), node.getPostFlag(), node.getReturnClause().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(OrderByExpr node, Void data) {
		// Null entries in the flag list stay null in orderFlagExprs; only non-null entries are
		// visited.
		List<AstNode2> oFlags = node.getOrderFlagExprs();
		XQueryExpr[] orderFlagExprs = new XQueryExpr[oFlags.size()];
		for (int i = 0; i < orderFlagExprs.length; i++) {
			if (oFlags.get(i) != null) {
				orderFlagExprs[i] = oFlags.get(i).accept(this, data);
			}
		}

		XQueryExpr binder = node.getBinder().accept(this, data);
		// This follows the same shape as the group-by visit: a nested clause is dispatched by type
		// code, and otherwise this node's own clauses are folded around the binder.
		XQueryExpr flwor = node.getNestedClause() != null ? translateTupleBinder(node.getNestedClause(), data) : translateClauses(node.getInfo(), node.getClauses(), binder);
		XQueryExpr[] orderSpecs = visitAll(node.getOrderSpecs(), data);
		// The return clause is translated last, after the order specs.
		return wrapProfiling(new OrderByFlworExpr(node.getInfo(), flwor, node.isStable(), orderSpecs, orderFlagExprs, node.getOrderFlags(), node.getPostVars(), node.getPostFlag(), node.getReturnClause().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(IntersectNode2 node, Void data) {
		// IntersectNode2 is translated into an ExceptExpr over its two operands.
		return wrapProfiling(new com.minetra.xquery.ExceptExpr(node.getInfo(), node.getLeft().accept(this, data), node.getRight().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(ValidateNode node, Void data) {
		return wrapProfiling(new ValidateExpr(node.getInfo(), node.strict, node.getExpr().accept(this, data)));
	}

	@Override
	public XQueryExpr visit(LabelNode node, Void data) {
		XQueryExpr expr = node.getExpr().accept(this, data);
		// Addresses are collected after the body is translated and kept in the order of
		// node.variables. The LabelExpr is returned without wrapProfiling.
		int[] varnums = new int[node.variables.size()];
		for (int i = 0; i < varnums.length; i++) {
			varnums[i] = node.variables.get(i).getAddress();
		}
		return new LabelExpr(node.getInfo(), node.label, varnums, expr);
	}

	/**
	 * Full-text selection nodes are translated only through the FtSelectionBuilder. This visit and
	 * the ones up to FtRangeNode always throw, using the info of the node's selection.
	 */
	@Override
	public XQueryExpr visit(FtAndNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(FtOrNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(FtContainsNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(ExceptExpr2 node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(FtUnaryNotNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(FtPositionalFilterNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft selection in unexpected location");
	}

	@Override
	public XQueryExpr visit(FtRangeNode node, Void data) {
		throw new MinetraXQueryInternalException(node.getSelection().getInfo(), "ft range in unexpected location");
	}

	/**
	 * Returns the variable only if it is non-null, has a non-zero reference count and has an
	 * address other than -1; otherwise it returns null. For example, a for variable with a
	 * reference count of 0 reaches ForClauseExpr as null.
	 */
	Variable validVariable(Variable var) {
		if (var != null && var.getRefCount() != 0 && var.getAddress() != -1) {
			return var;
		} else {
			return null;
		}
	}

	/**
	 * Reads the PROFILE setting from the expression's own settings. When it is enabled the
	 * expression is returned inside a new MeasuredExpr; otherwise the same object is returned.
	 */
	protected XQueryExpr wrapProfiling(XQueryExpr expr) {
		boolean profiling = expr.getExprSettings().isEnabled(null, Settings.Type.PROFILE);
		if (profiling) {
			return new MeasuredExpr(expr);
		} else {
			return expr;
		}
	}
}
