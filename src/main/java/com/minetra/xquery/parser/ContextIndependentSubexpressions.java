package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.xquery.functions.FunctionLibrary;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This optimizer step looks for subexpressions that do not depend on the current context
 * (or variables defined in that context), and that are also side effect free,
 * and moves them as far up the AST as possible, wrapping them in a let clause
 * or a global variable declaration.
 * <br/><br/>
 * This optimizer is based on the notion of 'variable depth'.
 * Each for-clause, quantified expression and function declaration increases the depth
 * of the variables it binds.
 * <br/><br/>
 * If a node uses variables with a maximum depth D, that node can move up to the D'th
 * entry of the stack of enclosing binders, since the variables are defined at that depth.
 * A DepthWalker is used to compute this maximum depth of subexpressions.
 */
final class ContextIndependentSubexpressions extends PreOrderWalker<Void, Integer> {
	/**
	 * A counter is appended to this prefix, e.g. the third hoisted expression binds
	 * "%context_independent_subexpression3".
	 */
	static final String CIS_VARNAME = "%context_independent_subexpression";
	/**
	 * Enclosing binders, outermost first. An expression whose variables reach at most depth D is
	 * inserted at entry D.
	 */
	private final ArrayList<XQueryAST> insertionStack = Lists.newArrayList();
	private final DepthWalker depthWalker = new DepthWalker();
	private final SymbolTable symbols;
	private final CompilationUnitAST root;

	static void optimize(CompilationUnitAST root, SymbolTable symbols) {
		root.accept(new ContextIndependentSubexpressions(root, symbols), 0);
	}

	private ContextIndependentSubexpressions(CompilationUnitAST root, SymbolTable symbols) {
		super(null);
		this.root  = root;
		this.symbols = symbols;
	}

	/**
	 * Shared across the whole walk so generated names stay unique within the module.
	 */
	private int varCount;

	/**
	 * Returns the depth at which the node's children are walked. Example: a node at depth 3 using
	 * only depth-1 variables is bound at entry 1, replaced by a reference, and its children are
	 * walked at depth 1.
	 */
	@Override protected Integer beforeNode(XQueryAST node, Integer depth) {
		int maxDepth = node.accept(depthWalker, null); // maximum depth of the variables used by the subexpression
		if (maxDepth<depth && shouldMove(node) && node.mayMove()) {
			// this is a candidate to move up
			PrintWriter debug = node.settings.getWriter(null, Settings.Type.QUERYPLAN_DEBUG);
			if (null != debug) {
				debug.println(node.createInfo() + "moving context independent subexpression out of loop");
			}
			// Taken before insertion, because the new binding takes node as its expression and the
			// reference must go into node's old place.
			XQueryAST insertionPoint = node.getParent();
			Variable var = insertLetClauseBefore(maxDepth, node);
			// Later depth computations see the new variable at the insertion level, so enclosing
			// expressions using it cannot move above that level.
			var.setDepth(maxDepth);
			VariableAST reference = new VariableAST(node.getToken().withType(284), node.settings, var);
			insertionPoint.replaceChild(node, reference);
			return maxDepth;
		}
		return depth;
	}

	@Override public Void visitOrderBy(OrderByAST node, Integer data) {
		// The order-by node also binds over the flwor clauses, so it needs the full clause walk.
		return visitFlwor(node, data); // since we have to notify the expressions that OrderByAST's order specs also bind in the scope of the flwor clauses
	}

	@SuppressWarnings("deprecation")
	@Override public Void visitFlwor(FlworAST node, Integer data) { 
		// Order flags are walked at the outer depth, before any clause raises it.
		data = beforeNode(node, data);
		int depth = data;
		if(node.getType() == 196){
			OrderByAST order = (OrderByAST) node;
			for(XQueryAST flag: order.getOrderFlagExprs()){
				if(flag != null){
					flag.accept(this, depth);	
				}
			}	
		}
		List<XQueryAST> clauses = node.getClauses();
		int cachedSize = clauses.size();
		for (int i=0; i<cachedSize; ++i) {	// for each clause
			XQueryAST clause = clauses.get(i);
			if (clause instanceof UnaryAST) {
				((UnaryAST) clause).getExpr().accept(this, depth);
			}
			// clauses inserted before the current one shift its index
			{
				int newSize = clauses.size();
				if(newSize > cachedSize) {
					i+=newSize-cachedSize;
					cachedSize=newSize;
				}
			}
			
			// Only type 111 clauses push an insertion point and raise the depth for the following
			// clauses, specs and return clause.
			if (clause.getType() == 111) {
				insertionStack.add(clause);
				depth++;
			}
			// Variables bound here get the raised depth, so expressions using them cannot move
			// above this clause.
			defaultAction(clause, depth);
		}

		if(node.getType() == 196){
			OrderByAST order = (OrderByAST) node;
			for(XQueryAST spec: order.getOrderSpecs()){
				spec.accept(this, depth);
			}
		}
		if(node.getType() == 132){
			GroupByAST order = (GroupByAST) node;
			for(XQueryAST spec: order.getGroupingSpecs()){
				spec.accept(this, depth);
			}
		}	
		node.getReturnClause().accept(this, depth);
		// Pops one insertion point for each depth increment made in this flwor, restoring the
		// stack for the caller.
		for (; data<depth; --depth) {
			insertionStack.remove(insertionStack.size()-1);
		}
		return null;
	}

	/**
	 * The quantifier is itself the insertion point. Its lefthand is walked at the outer depth, its
	 * bound variables and righthand at depth+1.
	 */
	@Override public Void visitSomeEvery(SomeEveryAST node, Integer depth) {
		insertionStack.add(node);
		depth = beforeNode(node, depth);
		node.getLefthand().accept(this, depth);
		defaultAction(node, depth+1);
		node.getRighthand().accept(this, depth+1);
		insertionStack.remove(insertionStack.size()-1);
		return null;
	}
	@Override public Void visitFunctionDecl(FunctionDeclAST node, Integer depth) {
		// External and inline functions are skipped, so nothing is hoisted from them and their
		// parameters keep their depth.
		if (!(node.isExternal() || node.isInline())) {
			insertionStack.add(node);
			depth = beforeNode(node, depth);
			defaultAction(node, depth+1);
			node.getBody().accept(this, depth+1);
			insertionStack.remove(insertionStack.size()-1);
		}
		return null;
	}

	/**
	 * Records the binding depth of each variable this node defines, which DepthWalker reads later.
	 */
	@Override public Void defaultAction(XQueryAST node, Integer depth) {
		for (Variable var : node.getDefinedVariables()) {
			var.setDepth(depth);
		}
		return null;
	}

	/**
	 * A type 127 entry gets a global variable declaration on the root. A flwor clause gets a let
	 * inserted before it. Any other binder is wrapped in a new flwor with the let. The use count
	 * is raised once for the single reference.
	 */
	private Variable insertLetClauseBefore(int depth, XQueryAST expr) {
		XQueryAST node = insertionStack.get(depth);
		if (node.getType() == 127) {
			// move to a global variable declaration
			Variable var = symbols.add(new QName(root.moduleNamespace, CIS_VARNAME + (++varCount)), false, true);
			var.incrementUseCount();
			
			XQToken token = expr.getToken().withType(285);
			token.setText("CIS vardecl "+varCount);
			
			VariableDeclAST decl = new VariableDeclAST(token, expr.settings, var, expr, false);
			root.addVariableDeclaration(decl);
			return var;
		}else{	
			Variable var = symbols.add(new QName(root.moduleNamespace, CIS_VARNAME + (++varCount)), false);
			var.incrementUseCount();
			
			XQToken token = expr.getToken().withType(164);
			token.setText("CIS let "+varCount);
			
			LetClauseAST newClause = new LetClauseAST(token, expr.settings, false, var, expr);
			if (node instanceof FlworClauseAST) {
				FlworAST parent = (FlworAST) node.getParent();
				parent.insertClauseBefore(newClause, node);
			} else {
				XQueryAST parent = node.getParent();
				ArrayList<XQueryAST> clauses = Lists.<XQueryAST>newArrayList(newClause);
				FlworAST flwor = new FlworAST(expr.getToken().withType(108), expr.settings, clauses, node);
				parent.replaceChild(node, flwor);
			}
			return var;
		}
	}

	/**
	 * Only the listed node types are hoisted. doc() and collection() calls stay in place even when
	 * context independent.
	 */
	private boolean shouldMove(XQueryAST node) {
		if (!node.mayMove()) {
			return false;
		}
		switch (node.getType()) {
		case 71:
		case 137:
		case 170:
		case 171:
		case 205:
		case 208:
		case 250:
			return true;
		case 128:
			@SuppressWarnings("deprecation")
			FunctionCallAST call = (FunctionCallAST) node;
			return (call.builtinFunction!=FunctionLibrary.DOC_FUNCTION && call.builtinFunction!=FunctionLibrary.COLLECTION_FUNCTION);
		default:
			return false;
		}
	}

	@Override public Void combine(XQueryAST parent, XQueryAST node, Void left, Void right) {
		return null;
	}

	@SuppressWarnings("deprecation")
	private static class DepthWalker extends PreOrderWalker<Integer, Void> {
		public DepthWalker() {
			super(0);
		}

		@Override public Integer visitVariable(VariableAST node, Void data) {
			return node.getVariable().getDepth();
		}

		/**
		 * The deepest of the tuple's variables decides.
		 */
		@Override public Integer visitTupleBinder(TupleBinderAST node, Void data) {
			int maxDepth = 0;
			for(Variable var : node.getVariables()){
				if(var.getDepth() > maxDepth){
					maxDepth = var.getDepth();
				}
			}
			return maxDepth;
		}

		@Override public Integer combine(XQueryAST parent, XQueryAST node, Integer left, Integer right) {
			return left>right?left:right;
		}
	}
}
