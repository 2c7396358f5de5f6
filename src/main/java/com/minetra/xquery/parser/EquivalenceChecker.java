package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.functions.FunctionDefinition;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Reports variable declarations that depend on themselves (XQST0054) and marks user-defined
 * functions as non-deterministic, also when they are referenced by a non-deterministic function.
 */
final class EquivalenceChecker extends ExprTreeVisitor<Void, ArrayDeque<AstNode>> {
    /**
     * Holds a set of functions that are referenced directly by a particular function.
     */
    private final HashMap<FunctionDeclaration, Set<FunctionDeclaration>> referencedFunctions = Maps.newHashMap();

    /**
     * Holds the AstNodes of all function declarations
     */
    private final HashMap<XQueryFunctionDefinition, FunctionDeclaration> functionDecls = Maps.newHashMap();

    /**
     * Holds the AstNodes of all VariableDecls
     */
    private final HashMap<Variable, VariableDecl> varDecls = Maps.newHashMap();
    private final ParseContext parseContext;
    private final PrintWriter debugWriter;

    private EquivalenceChecker(ParseContext parseContext, PrintWriter debugWriter) {
        super(null);
        this.parseContext = parseContext;
        this.debugWriter = debugWriter;
    }

    @Override
    public Void visit(VariableDecl node, ArrayDeque<AstNode> data) {
        // bindingFlag is set only while this declaration's subtree is being visited. Reaching the
        // declaration again during that time means its value depends on itself.
        if (node.bindingFlag) {
            parseContext.addError(node.exprInfo(), "XQST0054", "$" + node.getVariable().getName() +
                                                                   " depends on itself.");
            return null;
        }
        node.bindingFlag = true;
        data.add(node);
        super.visit(node, data);
        data.removeLast();
        // The flag is cleared afterwards, so reaching the declaration again along a separate path
        // is not reported.
        node.bindingFlag = false;
        return null;
    }

    /**
     * For the callee to, records the function declarations on the current path, innermost first,
     * up to the module node or the first one already recorded, so an indirect caller can be missed.
     */
    private void markReferenced(ArrayDeque<AstNode> from, FunctionDeclaration to) {
        Set<FunctionDeclaration> referencedSet = referencedFunctions.get(to);
        if (referencedSet == null) {
            referencedSet = Sets.newHashSet();
            referencedFunctions.put(to, referencedSet);
        }
        Iterator<AstNode> it = from.descendingIterator();
        while (it.hasNext()) {
            AstNode f = it.next();
            // Stop at the module expression
            if (f.getType() == XQueryParser.VARIABLE) {
                break;
            }

            // It is no module expression, so should be a function declaration.
            FunctionDeclaration functionDecl = (FunctionDeclaration) f;
            // add returns false for a duplicate, which ends the walk early.
            if (!referencedSet.add(functionDecl)) {
                // Already recorded; the rest of the path is not recorded here.
                break;
            }
        }
    }

    @Override
    public Void visit(FunctionDeclaration node, ArrayDeque<AstNode> data) {
        // A function already on the path is not entered again, which stops recursion for recursive
        // functions.
        if (data.contains(node)) {
            return null;
        }
        // First time this function is inspected on the current path.
        markReferenced(data, node);
        data.addLast(node);
        super.visit(node, data);
        data.removeLast();
        return null;
    }

    @Override
    public Void visit(FunctionCallNode node, ArrayDeque<AstNode> data) {
        final FunctionDefinition fd = node.getFunctionDefinition();
        // Functions with an implementation, imported functions and external functions have no
        // local declaration to follow.
        if (node.hasImplementation() || fd.isImported() || fd.getUserFunction().isExternal()) {
            super.visit(node, data);
        } else {
            super.visit(node, data);
            // For local user functions, the declaration is visited along the current path so that
            // this call is recorded in referencedFunctions.
            FunctionDeclaration declaration = functionDecls.get(fd.getUserFunction());
            declaration.accept(this, data);
        }
        return null;
    }

    @Override
    public Void visit(VariableRef3 node, ArrayDeque<AstNode> data) {
        final Variable var = node.getVariable();
        // Following the reference into its global declaration is what detects cycles that run
        // through functions. External and imported variables have no declaration here.
        if (var.isDeclared() && !var.isExternal() && !var.isImported()) {
            VariableDecl decl = varDecls.get(var);
            decl.accept(this, data);
        }
        return null;
    }

    @Override
    public Void visit(RootedExpr node, ArrayDeque<AstNode> data) {
        return visitModule((ModuleExpr) node, data);
    }

    @Override
    public Void visit(NamespaceDeclaration node, ArrayDeque<AstNode> data) {
        return visitModule((ModuleExpr) node, data);
    }

    private Void visitModule(ModuleExpr node, ArrayDeque<AstNode> visited) {
        // Gather all global (function) declarations.
        for (FunctionDeclaration decl : node.getFunctions()) {
            if (!decl.isExternal()) {
                functionDecls.put(decl.functionContext, decl);
                // User-defined functions whose body is not constant are marked.
                if (!decl.getBody().isConstant()) {
                    markNonDeterministic(decl);
                }
            }
        }
        for (VariableDecl decl : node.getVariableDeclarations()) {
            varDecls.put(decl.variable, decl);
        }
        // Now that the global declarations are known, visit them, functions first.
        for (FunctionDeclaration decl : node.getFunctions()) {
            if (!decl.isExternal()) {
                decl.accept(this, visited);
            }
        }
        for (VariableDecl decl : node.getVariableDeclarations()) {
            decl.accept(this, visited);
        }
        // Propagate non-determinism along the gathered references between functions. The sets may
        // miss indirect callers, so passes repeat until nothing new is marked.
        boolean changed;
        do {
            changed = false;
            for (Map.Entry<FunctionDeclaration, Set<FunctionDeclaration>> entry : referencedFunctions.entrySet()) {
                FunctionDeclaration decl = entry.getKey();
                // isNonDeterministic reads the mark that markNonDeterministic sets.
                boolean funNonDeterministic = decl.functionContext.isNonDeterministic();
                if (funNonDeterministic) {
                    // This function is non-deterministic, so mark the references as non-deterministic too.
                    for (FunctionDeclaration reffed : entry.getValue()) {
                        if (!reffed.functionContext.isNonDeterministic()) {
                            markNonDeterministic(reffed);
                            changed = true;
                        }
                    }
                }
            }
        } while (changed);
        return null;
    }

    private void markNonDeterministic(FunctionDeclaration declaration) {
        // Marking is idempotent, and the trace line is written only the first time.
        if (declaration.functionContext.isNonDeterministic()) {
            // Already marked.
            return;
        }
        declaration.functionContext.setNonDeterministic();
        if (debugWriter != null) {
            debugWriter.println(declaration.exprInfo() + "Marking function " +
                                declaration.functionContext +
                                " as non-deterministic.");
        }
    }

    @Override
    public Void combine(AstNode parent, AstNode node, Void unusedFirst, Void unusedSecond) {
        return null;
    }

    /**
     * Entry point. It starts with an empty path. The trace writer may be null, in which case
     * nothing is written.
     */
    static void check(com.minetra.xquery.parser.ParseContext parseContext, ModuleExpr ast) {
        final PrintWriter debugWriter = ast.settings.getWriter(null, Settings.Type.QUERYPLAN_TRACE);
        EquivalenceChecker checker = new EquivalenceChecker(parseContext, debugWriter);
        ast.accept(checker, new ArrayDeque<AstNode>());
    }
}
