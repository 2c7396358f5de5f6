/*
 * Started by check, visitModule first indexes function declarations by definition and variable
 * declarations by variable, and marks functions whose bodies are non-deterministic. It then visits
 * each non-external function and each variable declaration. Calls to user functions and references
 * to global variables are followed into their declarations, so the walk traces dependencies
 * transitively. The deque holds the path of declarations being walked; it drives cycle detection
 * and supplies the callers recorded in referencedFunctions, from which a final loop spreads
 * non-determinism until nothing changes.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.xquery.context.FunctionDefinition;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Reports variable declarations that depend on themselves and marks functions that call
 * non-deterministic functions as non-deterministic themselves.
 */
final class FunctionDependencyChecker extends VisitorBase<Void, ArrayDeque<AstNode2>> {

    /**
     * Maps each function declaration that is reached to the function declarations on the visit
     * path at that moment, which are its direct or indirect callers.
     */
    private final HashMap<FunctionDeclaration, Set<FunctionDeclaration>> referencedFunctions = Maps.newHashMap();
    /**
     * Lets a call, which holds only the FunctionDefinition, be followed to its declaration; it is
     * filled only for non-external declarations.
     */
    private final HashMap<FunctionDefinition, FunctionDeclaration> functionDeclsByDef = Maps.newHashMap();
    private final HashMap<Variable, VariableDecl> variableDecls = Maps.newHashMap();
    private final ParseContext parseContext;
    private final PrintWriter debugWriter;

    private FunctionDependencyChecker(ParseContext parseContext, PrintWriter debug) {
        super(null);
        this.parseContext = parseContext;
        debugWriter = debug;
    }

    @Override
    public Void visit(VariableDecl node, ArrayDeque<AstNode2> data) {
        // A declaration that is already on the current path means its initializer leads back to
        // it; for example, $a := $b with $b := $a reports when $a is reached again through $b.
        if (node.visiting) {
            parseContext.addError(node.toExprInfo(), "XQST0054", "$" + node.getVariable().getName() + " depends on itself.");
            return null;
        }
        node.visiting = true;
        data.add(node);
        super.visit(node, data);
        data.removeLast();
        node.visiting = false;
        return null;
    }

    /**
     * Called before `to` is pushed, so the path holds only enclosing nodes. The walk stops at a
     * node of type 285, returns at the first declaration already in the set, and casts every other
     * node to FunctionDeclaration.
     */
    private void recordReference(ArrayDeque<AstNode2> from, FunctionDeclaration to) {
        Set<FunctionDeclaration> referencedSet = referencedFunctions.get(to);
        if (referencedSet == null) {
            referencedSet = Sets.newHashSet();
            referencedFunctions.put(to, referencedSet);
        }
        // walk back through the enclosing function declarations on the visit path
        Iterator<AstNode2> it = from.descendingIterator();
        while (it.hasNext()) {
            AstNode2 f = it.next();
            if (f.getType() == 285) {
                break;
            }
            FunctionDeclaration functionDecl = (FunctionDeclaration) f;
            if (!referencedSet.add(functionDecl)) {
                return;
            }
        }
    }

    @Override
    public Void visit(FunctionDeclaration node, ArrayDeque<AstNode2> data) {
        // A function already on the path is a recursive call; stopping here ends the cycle, so a
        // function that calls itself is not recorded as its own caller.
        if (data.contains(node)) {
            return null;
        }
        recordReference(data, node);
        data.addLast(node);
        super.visit(node, data);
        data.removeLast();
        return null;
    }

    @Override
    public Void visit(FunctionCallExpr node, ArrayDeque<AstNode2> data) {
        // Built-in, negated and external calls are not followed into a declaration; only their
        // children are visited.
        if (node.isBuiltin() || node.negated || node.userFunction.isExternal()) {
            super.visit(node, data);
            return null;
        }
        super.visit(node, data);
        FunctionDeclaration declaration = functionDeclsByDef.get(node.userFunction);
        // The callee's body is walked with the caller still on the path, so the references it
        // reaches are recorded against the caller too.
        declaration.accept(this, data);
        return null;
    }

    @Override
    public Void visit(VariableRefExpr2 node, ArrayDeque<AstNode2> data) {
        Variable var = node.getVariable();
        // Only these variables have entries in variableDecls; following the declaration lets
        // cycles through references be caught.
        if (var.isGlobal() && !var.isExternal() && !var.isImported()) {
            VariableDecl decl = variableDecls.get(var);
            decl.accept(this, data);
        }
        return null;
    }

    @Override
    public Void visit(ModuleLikeExpr node, ArrayDeque<AstNode2> data) {
        return visitModule(node, data);
    }

    @Override
    public Void visit(ModuleDeclNode node, ArrayDeque<AstNode2> data) {
        return visitModule(node, data);
    }

    /**
     * Both indexes are filled before any walk, so calls and references resolve whatever the
     * declaration order.
     */
    private Void visitModule(Prolog node, ArrayDeque<AstNode2> visited) {
        for (FunctionDeclaration decl : node.getFunctions()) {
            if (!decl.isExternal()) {
                functionDeclsByDef.put(decl.userFunction, decl);
                if (!decl.getBody().isDeterministic()) {
                    markNonDeterministic(decl);
                }
            }
        }
        for (VariableDecl decl : node.getVariables()) {
            variableDecls.put(decl.variable, decl);
        }
        for (FunctionDeclaration decl : node.getFunctions()) {
            if (!decl.isExternal()) {
                decl.accept(this, visited);
            }
        }
        for (VariableDecl decl : node.getVariables()) {
            decl.accept(this, visited);
        }
        // The recorded callers may miss indirect ones, so passes repeat until nothing new is marked.
        boolean changed;
        do {
            changed = false;
            for (Map.Entry<FunctionDeclaration, Set<FunctionDeclaration>> entry : referencedFunctions.entrySet()) {
                FunctionDeclaration decl = entry.getKey();
                // isResolved is the non-deterministic marker that markNonDeterministic sets.
                boolean funNonDeterministic = decl.userFunction.isResolved();
                if (funNonDeterministic) {
                    for (FunctionDeclaration reffed : entry.getValue()) {
                        if (!reffed.userFunction.isResolved()) {
                            markNonDeterministic(reffed);
                            changed = true;
                        }
                    }
                }
            }
        } while (changed);

        return null;
    }

    /**
     * Marks only once; repeated calls return early, so the trace line prints at most once per
     * function.
     */
    private void markNonDeterministic(FunctionDeclaration declaration) {
        if (declaration.userFunction.isResolved()) {
            return;
        }
        declaration.userFunction.markResolved();
        if (debugWriter != null) {
            debugWriter.println(declaration.toExprInfo() +"Marking function " + declaration.userFunction + " as non-deterministic.");
        }
    }


    @Override
    public Void combine(AstNode2 parent, AstNode2 node, Void firstData, Void secondData) {
        return null;
    }

    static void check(ParseContext parseContext, Prolog ast) {
        // The writer may be null, which markNonDeterministic checks before tracing.
        PrintWriter debug = ast.settings.getDebugWriter(null, Settings.Type.QUERYPLAN_TRACE);
        FunctionDependencyChecker checker = new FunctionDependencyChecker(parseContext, debug);
        ast.accept(checker, new ArrayDeque<AstNode2>());
    }
}
