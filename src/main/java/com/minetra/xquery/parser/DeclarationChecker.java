/*
 * Walks a compilation unit to detect variable declarations that depend on themselves and to spread
 * non-determinism from functions to their callers. The deque passed as visitor data holds the
 * chain of function and variable declarations being walked; variable references and calls to local
 * functions jump into the referenced declaration, so dependencies are followed through any
 * nesting. Each function reached this way records its callers from the chain in
 * referencedByRelation, which handleModule uses for a fixed-point propagation once all
 * declarations have been walked.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.xquery.context.UserFunctionDef;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class checks if there are recursive specifications in variable declarations.
 * It also marks all user-defined functions that call non-deterministic functions as non-deterministic.
 */
final class DeclarationChecker extends PreOrderWalker<Void, ArrayDeque<XQueryAST>> {

	/**
	 * Keyed by the called function; the value holds the functions that reach it through calls.
	 */
	private final HashMap<FunctionDeclAST, Set<FunctionDeclAST>> referencedByRelation = Maps.newHashMap();
	private final HashMap<UserFunctionDef, FunctionDeclAST> functionDeclarations = Maps.newHashMap();
	private final HashMap<Variable, VariableDeclAST> variableDeclarations = Maps.newHashMap();
	private final ParseContext parseContext;
	private final PrintWriter debug;

	private DeclarationChecker(ParseContext parseContext, PrintWriter debug) {
		super(null);
		this.parseContext = parseContext;
		this.debug = debug;
	}

	@Override public Void visitVariableDecl(VariableDeclAST node, ArrayDeque<XQueryAST> data) {
		// The flag is set only while this declaration's initializer is walked, so reaching it
		// again through visitVariable means a cycle: with $a := $b and $b := $a, walking $a
		// reaches $b's declaration and then $a's again, reporting $a.
		if (node.initializing) {
			parseContext.addError(node.createInfo(), "XQST0054",
				"$"+node.getVariable().getName()+" depends on itself.");
			return null;
		}
		node.initializing = true;
		data.add(node);
		super.visitVariableDecl(node, data);
		// Popping and clearing the flag afterwards lets other declarations reference this one
		// later without a false cycle report.
		data.removeLast();
		node.initializing = false;
		return null;
	}

	private void addReferences(ArrayDeque<XQueryAST> from, FunctionDeclAST to) {
		Set<FunctionDeclAST> referencedSet = referencedByRelation.get(to); 
		if (null == referencedSet) {
			referencedSet = Sets.newHashSet();
			referencedByRelation.put(to, referencedSet);
		}
		// Walks from the innermost entry outward so the nearest callers are recorded first; the
		// loop also stops at the first caller already in the set.
		Iterator<XQueryAST> it = from.descendingIterator();
		while (it.hasNext()){
			XQueryAST f = it.next();
			// stop at the enclosing variable declaration
			if (f.getType() == 285) {
				break;
			}
			FunctionDeclAST functionDecl = (FunctionDeclAST) f;
			if (!referencedSet.add(functionDecl)) {
				break;
			}
		}
	}

	@Override public Void visitFunctionDecl(FunctionDeclAST node, ArrayDeque<XQueryAST> data) {
		if (data.contains(node)) { // can happen for recursive function calls
			return null;
		}
		// References are recorded before pushing, so the chain holds this function's callers and
		// not the function itself.
		addReferences(data, node);
		data.addLast(node);
		super.visitFunctionDecl(node, data);
		data.removeLast();
		return null;
	}

	@Override
	public Void visitFunctionCall(FunctionCallAST node, ArrayDeque<XQueryAST> data) {
		if (node.isBuiltin() || node.isImported || node.userFunction.isExternal()) {
			super.visitFunctionCall(node, data);
		}
		else {
			// Local, non-external functions are also followed into their declaration after the
			// arguments, which relies on the map filled by handleModule before any walk.
			super.visitFunctionCall(node, data);
			FunctionDeclAST declaration = functionDeclarations.get(node.userFunction);
			declaration.accept(this, data);
		}
		return null;
	}

	@Override
	public Void visitVariable(VariableAST node, ArrayDeque<XQueryAST> data) {
		Variable var = node.getVariable();
		// Only declarations of this unit are followed; the lookup expects every such variable to
		// be registered in variableDeclarations.
		if (var.isDeclared() && !(var.isExternal() || var.isImported())) {
			VariableDeclAST decl = variableDeclarations.get(var);
			decl.accept(this, data);
		}
		return null;
	}

	@Override
	public Void visitQuery(QueryAST node, ArrayDeque<XQueryAST> data) {
		return handleModule(node, data);
	}

	@Override
	public Void visitModule(ModuleAST node, ArrayDeque<XQueryAST> data) {
		return handleModule(node, data);
	}

	private Void handleModule(CompilationUnitAST node, ArrayDeque<XQueryAST> visited) {
		// The maps are filled first because visitFunctionCall and visitVariable look up
		// declarations during the walks below.
		for (FunctionDeclAST decl : node.getFunctions()) {
			if (!decl.isExternal()) {
				functionDeclarations.put(decl.function, decl);
				// A body that may not move seeds the propagation as non-deterministic.
				if (!decl.getBody().mayMove()) {
					markNonDeterministic(decl);
				}
			}
		}
		for (VariableDeclAST decl : node.getVariableDeclarations()) {
			variableDeclarations.put(decl.variable, decl);
		}
		for (FunctionDeclAST decl : node.getFunctions()) {
			if (!decl.isExternal()) {
				decl.accept(this, visited);
			}
		}
		for (VariableDeclAST decl : node.getVariableDeclarations()) {
			decl.accept(this, visited);
		}

		// functions referencing a non-deterministic function become non-deterministic too
		boolean changed;
		// Each pass marks only the recorded callers of functions already non-deterministic, so a
		// caller marked in this pass spreads to its own callers in a later pass; the loop ends
		// when a pass marks nothing.
		do {
			changed = false;
			for (Map.Entry<FunctionDeclAST, Set<FunctionDeclAST>> entry : referencedByRelation.entrySet()) {
				FunctionDeclAST decl = entry.getKey();
				// Sets may miss indirect callers, so passes repeat until nothing new is marked.
				boolean funNonDeterministic = decl.function.isNonDeterministic();
				if (funNonDeterministic) {
					for (FunctionDeclAST reffed : entry.getValue()) {
						if (!reffed.function.isNonDeterministic()) {
							markNonDeterministic(reffed);
							changed = true;
						}
					}
				}
			}
		} while (changed);
		return null;
	}

	private void markNonDeterministic(FunctionDeclAST declaration) {
		if (declaration.function.isNonDeterministic()) {
			// because of possible recursive calls
			return;
		}
		declaration.function.setNonDeterministic();
		if (null != debug) {
			debug.println(declaration.createInfo() + "Marking function " + declaration.function + " as non-deterministic.");
		}
	}

	@Override public Void combine(XQueryAST parent, XQueryAST node, Void left, Void right) {
		return null;
	}

	/**
	 * Entry point: the trace writer may be null, in which case no trace lines are printed, and a
	 * fresh empty deque starts the declaration chain.
	 */
	static void check(ParseContext parseContext, CompilationUnitAST ast) {
		PrintWriter debug = ast.settings.getWriter(null, Settings.Type.QUERYPLAN_TRACE);
		DeclarationChecker checker = new DeclarationChecker(parseContext, debug);
		ast.accept(checker, new ArrayDeque<XQueryAST>());
	}
}
