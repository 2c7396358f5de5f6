/*
 * Turns a parsed query tree into runtime expression objects by visiting each node and building the
 * matching expression from its compiled children. Most visit methods compile their operands with
 * accept(this, data) and pass the new expression through wrapProfiling, which wraps it in a
 * ProfilingExpr when the PROFILE setting is on. FLWOR clause lists are folded by wrapClauses from
 * the last clause to the first around the already compiled return expression. Clause, case, catch,
 * path-step and full-text nodes throw when reached through accept, because their parent visit
 * method, PathExprBuilder or FtSelectionBuilder reads them directly. Variables reach runtime
 * expressions only when getLiveVariable finds them used and addressed, and each global declaration
 * gets the next index of globalVariables as its address.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.ArithmeticOpExpr;
import com.minetra.xDB_10_5_11.AttributeConstructor;
import com.minetra.xDB_10_5_11.CdataConstructor;
import com.minetra.xDB_10_5_11.CommentConstructor;
import com.minetra.xDB_10_5_11.CountExpr;
import com.minetra.xDB_10_5_11.DocumentConstructor;
import com.minetra.xDB_10_5_11.ElementConstructor;
import com.minetra.xDB_10_5_11.ForExpr;
import com.minetra.xDB_10_5_11.FtsContainsExpr;
import com.minetra.xDB_10_5_11.GeneralComparisonExpr;
import com.minetra.xDB_10_5_11.GroupByExpr;
import com.minetra.xDB_10_5_11.GroupByOptExpr;
import com.minetra.xDB_10_5_11.LetCopyExpr;
import com.minetra.xDB_10_5_11.LetExpr;
import com.minetra.xDB_10_5_11.LiteralContent;
import com.minetra.xDB_10_5_11.MetadataFunction;
import com.minetra.xDB_10_5_11.NamespaceConstructorExpr;
import com.minetra.xDB_10_5_11.OrderByExpr;
import com.minetra.xDB_10_5_11.ProcessingInstructionExpr;
import com.minetra.xDB_10_5_11.ProfilingExpr;
import com.minetra.xDB_10_5_11.QuantifiedExpr;
import com.minetra.xDB_10_5_11.TextConstructorExpr;
import com.minetra.xDB_10_5_11.TupleBinderExpr;
import com.minetra.xDB_10_5_11.UnaryOpExpr;
import com.minetra.xDB_10_5_11.ValueComparisonExpr;
import com.minetra.xDB_10_5_11.WhereExpr;
import com.minetra.xDB_10_5_11.WindowClause;
import com.minetra.xquery.AndOrExpr;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.CastableExpr;
import com.minetra.xquery.CatchExpr;
import com.minetra.xquery.ContextItemExpr;
import com.minetra.xquery.ContextItemExpr2;
import com.minetra.xquery.DecimalLiteral;
import com.minetra.xquery.DoubleLiteral;
import com.minetra.xquery.EmptySequenceExpr;
import com.minetra.xquery.ExceptExpr;
import com.minetra.xquery.ExistsExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalVariableExpr;
import com.minetra.xquery.IfExpr;
import com.minetra.xquery.ImportedVariableExpr;
import com.minetra.xquery.InstanceOfExpr;
import com.minetra.xquery.IntegerLiteralExpr;
import com.minetra.xquery.IntersectExpr;
import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.NotExpr;
import com.minetra.xquery.RangeExpr;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.SimpleMapExpr;
import com.minetra.xquery.StringConcatExpr;
import com.minetra.xquery.StringLiteralExpr;
import com.minetra.xquery.SwitchExpr;
import com.minetra.xquery.TimerExpr;
import com.minetra.xquery.TreatAsExpr;
import com.minetra.xquery.TryCatchExpr;
import com.minetra.xquery.TypeswitchCase;
import com.minetra.xquery.TypeswitchExpr;
import com.minetra.xquery.UnionExpr;
import com.minetra.xquery.UnorderedExpr;
import com.minetra.xquery.ValidateExpr;
import com.minetra.xquery.VariableRefExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.JavaVariableExpr;
import com.minetra.xquery.context.VariableAccessExpr;
import com.minetra.xquery.context.VariableDeclaration;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.functions.ExternalFunctionCall;
import com.minetra.xquery.functions.FunctionApplicationExpr;
import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.functions.FunctionItemExpr;
import com.minetra.xquery.functions.TailCallFunction;
import com.minetra.xquery.updates.DeleteExpr;
import com.minetra.xquery.updates.InsertExpr;
import com.minetra.xquery.updates.ModifyExpr;
import com.minetra.xquery.updates.ModifyExpr.CopySource;
import com.minetra.xquery.updates.RenameExpr;
import com.minetra.xquery.updates.ReplaceExpr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * This class creates a new XQueryExpr from the AST.
 */
public class AstToExprCompiler implements ExprVisitor<XQueryExpr, Void> {
    /**
     * Variable context from the resolver; it allocates addresses for function parameters, ensures
     * addresses for variable references and tuple variables, and its getMaxSlots value is recorded
     * for function bodies and global declarations.
     */
    private final VariableContext scope;

    /**
     * The index of each declaration is the address given to its variable in visit(VariableDecl).
     */
    private final ArrayList<com.minetra.xquery.context.VariableDeclaration> globalVariables = Lists.newArrayListWithExpectedSize(2);

    /**
     * Schema context from the resolver, handed to cast, castable and validate expressions and
     * exposed to helpers through getStaticContext.
     */
    private final SchemaImporter staticContext;

    /**
     * Built in the field initializer with a reference to this compiler; it needs nothing else from
     * the constructor, so it exists before scope is assigned.
     */
    private final FtSelectionBuilder ftVisitor = new FtSelectionBuilder(this);

    /**
     * Built in the constructor rather than in an initializer because it needs scope, which is only
     * set from the resolver there.
     */
    private final PathExprBuilder stepVisitor;

    /**
     * scope must be assigned before stepVisitor is built, otherwise PathExprBuilder would receive
     * a null variable context.
     */
    public AstToExprCompiler(final Resolver resolver) {
        this.scope = resolver.getVariableContext();
        this.staticContext = resolver.getSchemaContext();
        this.stepVisitor = new PathExprBuilder(this, scope);
    }

    /**
     * Returns the live list, not a copy, so callers see declarations that visit(VariableDecl) adds
     * later and any change they make alters the addresses given to later declarations.
     */
    ArrayList<VariableDeclaration> getGlobalVariables() {
        return globalVariables;
    }

    SchemaImporter getStaticContext() {
        return staticContext;
    }

    /**
     * All children are compiled in order into one array and passed with the flag true;
     * visit(com.minetra.xquery.parser.SequenceExpr) builds the same AndOrExpr shape with false.
     */
    public XQueryExpr visit(final SequenceExpr3 node, final Void data) {
        return wrapProfiling(new AndOrExpr(node.exprInfo(), true, visitAll(node.getChildren(), data)));
    }

    /**
     * The left operand is compiled before the right, and the operator code from the node is passed
     * through unchanged.
     */
    public XQueryExpr visit(final ArithmeticExpr node, final Void data) {
        return wrapProfiling(new ArithmeticOpExpr(node.exprInfo(), node.opCode, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final UnaryExpr node, final Void data) {
        return wrapProfiling(new UnaryOpExpr(node.exprInfo(), node.opCode, node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final ComputedNodeExpr node, final Void data) {
        // The name, compiled child and computed flag go straight into an AttributeConstructor.
        return wrapProfiling(new AttributeConstructor(node.exprInfo(), node.name, node.getChild().accept(this, data), node.computed));
    }

    /**
     * Typeswitch cases are compiled directly by visit(TypeSwitchExpr), never through this visitor.
     */
    public XQueryExpr visit(final VariableBindingExpr node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Case clause in unexpected location");
    }

    public XQueryExpr visit(final NameTestExpr2 node, final Void data) {
        // Builds a CastExpr from the node's name, scope and optional flag plus the shared
        // staticContext; visit(SchemaNameTestExpr) below does the same for CastableExpr.
        return wrapProfiling(new CastExpr(node.exprInfo(), node.name, node.scope, staticContext, node.getChild().accept(this, data), node.optional));
    }

    public XQueryExpr visit(final SchemaNameTestExpr node, final Void data) {
        return wrapProfiling(new CastableExpr(node.exprInfo(), node.name, node.scope, staticContext, node.getChild().accept(this, data), node.optional));
    }

    /**
     * Both operands are compiled before the comparison kind is examined, so their compile order
     * does not depend on which expression is built.
     */
    public XQueryExpr visit(final ComparisonExpr3 node, final Void data) {
        final XQueryExpr lefthand = node.getLeftOperand().accept(this, data);
        final XQueryExpr righthand = node.getRightOperand().accept(this, data);
        // Existential comparison types build a GeneralComparisonExpr with null as its last
        // argument; every other type builds a ValueComparisonExpr.
        if (node.comparisonType.isExistentialComparison()) {
            return wrapProfiling(new GeneralComparisonExpr(node.exprInfo(), node.comparisonType, lefthand, righthand, null));
        } else {
            return wrapProfiling(new ValueComparisonExpr(node.exprInfo(), node.comparisonType, lefthand, righthand));
        }
    }

    public XQueryExpr visit(final EmptyPathExpr node, final Void data) {
        // Has no children, so it maps directly to a ContextItemExpr2 carrying only the node's
        // info.
        return wrapProfiling(new ContextItemExpr2(node.exprInfo()));
    }

    /**
     * Copy clauses are read directly by visit(CopyModifyExpr).
     */
    public XQueryExpr visit(final VariableBinding node, final Void data) {
        throw new MinetraXQueryInternalException("unexpected location of copy clause");
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.ElementConstructor node, final Void data) {
        return wrapProfiling(new ElementConstructor(node.exprInfo(), node.name, node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final SingleOperandExprA node, final Void data) {
        // Same shape as the next method; the only difference is the last flag, false here and true
        // for SingleOperandExprB.
        return wrapProfiling(new ExistsExpr(node.exprInfo(), node.getChild().accept(this, data), false));
    }

    public XQueryExpr visit(final SingleOperandExprB node, final Void data) {
        return wrapProfiling(new ExistsExpr(node.exprInfo(), node.getChild().accept(this, data), true));
    }

    /**
     * The return clause is compiled first, and wrapClauses then compiles each clause's own
     * expression while wrapping.
     */
    public XQueryExpr visit(final FlworExpr node, final Void data) {
        final XQueryExpr returnExpr = node.getReturnClause().accept(this, data);
        return wrapClauses(node.exprInfo(), node.getClauses(), returnExpr);
    }

    /**
     * Each clause's expression takes the current result as its body. For "for $x in A let $y := B
     * where C return R" the loop builds WhereExpr(C, R) at i = 2, LetExpr($y, B, that) at i = 1
     * and ForExpr($x, A, that) at i = 0. An empty clause list returns returnExpr unchanged.
     */
    private XQueryExpr wrapClauses(final ExprInfo info, final List<AstNode> clauses, final XQueryExpr returnExpr) {
        XQueryExpr newReturnExpr = returnExpr;
        // Clauses are wrapped from the innermost (last) to the outermost (first).
        for (int i=clauses.size()-1; i >= 0; i--) {
            final AstNode clause = clauses.get(i);
            if (clause.getType() == XQueryParser.FOR) {
                final ForClause forClause = (ForClause) clause;
                // Item, position, size and score variables all pass through getLiveVariable, so
                // any that are unused or have no address reach ForExpr as null; the binding
                // expression is compiled with null data.
                newReturnExpr = wrapProfiling(new ForExpr(clause.exprInfo(), forClause.isPathExpr(), forClause.isAllowingEmpty(), getLiveVariable(forClause.getItemVariable()),
                        getLiveVariable(forClause.getPositionVariable()), getLiveVariable(forClause.getSizeVariable()), getLiveVariable(forClause.getScoreVariable()),
                        forClause.getChild().accept(this, null), newReturnExpr));
            } else if (clause.getType() == XQueryParser.LET) {
                final VariableRef2 letClause = (VariableRef2) clause;
                // getScore selects between two let forms: true builds a LetCopyExpr, false a plain
                // LetExpr, with the same variable, value and body.
                if (letClause.getScore()) {
                    newReturnExpr = wrapProfiling(new LetCopyExpr(clause.exprInfo(), getLiveVariable(letClause.getVariable()), letClause.getChild().accept(this, null),
                            newReturnExpr));
                } else {
                    newReturnExpr = wrapProfiling(new LetExpr(clause.exprInfo(), getLiveVariable(letClause.getVariable()), letClause.getChild().accept(this, null),
                            newReturnExpr));
                }
            } else if (clause.getType() == XQueryParser.COUNT) {
                final VariableRef countClause = (VariableRef)clause;
                // Unlike the for and let branches, the count variable is passed directly without
                // the getLiveVariable filter.
                newReturnExpr = wrapProfiling(new CountExpr(clause.exprInfo(), countClause.getVariable(), newReturnExpr));
            } else if (clause.getType() == XQueryParser.WHERE) {
                newReturnExpr = wrapProfiling(new WhereExpr(clause.exprInfo(), ((BooleanExpr2)clause).getChild().accept(this, null), newReturnExpr));
            } else if (clause.getType() == XQueryParser.WINDOW) {
                final com.minetra.xquery.parser.WindowClause windowClause = (com.minetra.xquery.parser.WindowClause)clause;
                // The end expression is optional; when getEndExpr returns null, null is passed
                // instead of compiling it, while the start expression is always compiled.
                newReturnExpr = wrapProfiling(new WindowClause(windowClause.exprInfo(), windowClause.getChild().accept(this, null),
                        windowClause.getStartExpr().accept(this, null), windowClause.getEndExpr() != null ? windowClause.getEndExpr().accept(this, null) : null,
                                windowClause.getWindowVar(), windowClause.getStartVars(), windowClause.getEndVars(), windowClause.isEndItemOnly(),
                                windowClause.isTumbling(), newReturnExpr));
            } else if (clause.getType() == 142) {
                final GroupKeyNode groupBy = (GroupKeyNode) clause;
                newReturnExpr = wrapProfiling(new GroupByOptExpr(groupBy.exprInfo(), groupBy.getChild().accept(this, null),
                        groupBy.getValuePath().accept(this, null), newReturnExpr, groupBy.getSingleNode(), groupBy.getValue(),
                        groupBy.getGroupedNodes()));
            } else {
                // Any other clause type aborts compilation, reporting the info of the whole FLWOR
                // expression rather than the clause.
                throw new MinetraXQueryInternalException(info, "Malformed tree, unexpected clause " + clause.getType());
            }

        }
        return newReturnExpr;
    }

    public XQueryExpr visit(final ForClause node, final Void data) {
        // wrapClauses reads each clause node directly without calling accept, so this and the next
        // five clause visitors only run when a clause sits outside a FLWOR clause list, which is
        // treated as a malformed tree.
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected for clause");
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.WindowClause node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected window clause");
    }

    public XQueryExpr visit(final VariableRef2 node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected let clause");
    }

    public XQueryExpr visit(final VariableRef node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected count clause");
    }

    public XQueryExpr visit(final BooleanExpr2 node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected where clause");
    }

    public XQueryExpr visit(final GroupKeyNode node, final Void data) {
        throw new MinetraXQueryInternalException(node.exprInfo(), "Malformed tree, unexpected group by clause");
    }

    public XQueryExpr visit(final ContextOptionsNode node, final Void data) {
        // The options node is optional; null is passed when getOptions returns null, while both
        // operands are always compiled.
        return wrapProfiling(new FtsContainsExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data),
                node.getOptions() != null ? node.getOptions().accept(this, data) : null));
    }

    public XQueryExpr visit(final FunctionCallNode node, final Void data) {
        // Choices are tried in order: partial application, then a built-in implementation, then a
        // user function that is external, tail-callable or ordinary.
        final FunctionDefinition fd = node.getFunctionDefinition();

        // The info is built for the function's QName; the partial-application branch still passes
        // node.exprInfo() to the outer FunctionApplicationExpr.
        final ExprInfo info = node.exprInfoFor(fd.getQName());

        // Checked before hasImplementation, so a partial application of a built-in still becomes a
        // FunctionItemExpr applied to the compiled arguments.
        if (node.isPartialApplication()) {
            final XQueryExpr functionItem = new FunctionItemExpr(info, fd);
            return wrapProfiling(new FunctionApplicationExpr(node.exprInfo(), functionItem, visitAll(node.getChildren(), data), node.isPartialApplication()));
        }
        if (node.hasImplementation()) {
            return wrapProfiling(new com.minetra.xquery.functions.FunctionCall(node.exprInfoFor(fd.getQName()), fd.getBuiltinFunction(), fd.getQName(), visitAll(node.getChildren(), data)));
        }

        // Reached only when there is no built-in implementation, so the definition is expected to
        // carry a user function here.
        final XQueryFunctionDefinition userFunction = fd.getUserFunction();
        if (userFunction.isExternal()) {
            return wrapProfiling(new ExternalFunctionCall(info, userFunction, visitAll(node.getChildren(), data)));
        } else if (fd.isTailCallable()) {
            // Tail-callable user functions get a TailCallFunction that also records whether the
            // function is imported.
            return wrapProfiling(new TailCallFunction(info, userFunction, visitAll(node.getChildren(), data), fd.isImported()));
        } else {
            return wrapProfiling(new com.minetra.xquery.functions.FunctionCall(info, userFunction, visitAll(node.getChildren(), data), fd.isImported()));
        }
    }

    public XQueryExpr visit(final FunctionApplication node, final Void data) {
        return wrapProfiling(new FunctionApplicationExpr(node.exprInfo(), node.getFunctionReference().accept(this, data), visitAll(node.getChildren(), data), node.isPartialApplication()));
    }

    /**
     * Each parameter gets an address from scope before anything else, and varAddresses[k] keeps
     * the address of the k-th parameter for the function context.
     */
    public XQueryExpr visit(final FunctionDeclaration node, final Void data) {
        final int numVars = node.parameters.size();
        final int[] varAddresses = new int[numVars];
        for (int k = 0; k < numVars; k++) {
            final Variable var = node.parameters.get(k);
            scope.allocateAddress(var);
            varAddresses[k] = var.getAddress();
        }

        // External functions only have their parameter addresses allocated; nothing is compiled or
        // stored and null is returned.
        if (!node.functionContext.isExternal()) {
            Map<QName, List<XQueryExpr>> annotations = null;
            // Annotations map each QName to its compiled values in order; a null value list stays
            // a null entry, and with no variableBindings the map itself stays null.
            if (node.variableBindings != null) {
                annotations = Maps.newHashMapWithExpectedSize(node.variableBindings.size());
                for (final Map.Entry<QName, List<AstNode>> entry: node.variableBindings.entrySet()) {
                    final QName name = entry.getKey();
                    final List<AstNode> values = entry.getValue();
                    List<XQueryExpr> annValues = null;
                    if (values != null) {
                        annValues = Lists.newArrayListWithCapacity(values.size());
                        for (final AstNode value: values) {
                            annValues.add(value.accept(this, data));
                        }
                    }
                    annotations.put(name, annValues);
                }
            }
            // The body is compiled only after all annotation values.
            final XQueryExpr body = node.getBody().accept(this, data);
            // getMaxSlots is read after the body is compiled, so the slot count recorded covers
            // everything the body allocated; the compiled body is both stored on the function
            // context and returned.
            node.functionContext.setVarCount(scope.getMaxSlots());
            node.functionContext.setBody(body);
            node.functionContext.setAnnotations(annotations);
            node.functionContext.setVarAddresses(varAddresses);
            return body;
        }
        return null;
    }

    public XQueryExpr visit(final FunctionCallExpr node, final Void data) {
        final FunctionDefinition funDef = node.getDefinition();
        // The context item is compiled, or null when absent, and set on the definition before any
        // inline declaration is compiled.
        funDef.setContextItem(node.getContextItem() != null ? node.getContextItem().accept(this, data) : null);
        if (node.getFunctionDecl() != null) {
            // An inline declaration is compiled for its effect on the function context; its
            // returned body is discarded and the call yields a FunctionItemExpr.
            node.getFunctionDecl().accept(this, data);
        }
        return wrapProfiling(new FunctionItemExpr(node.exprInfo(), node.getDefinition()));
    }

    public XQueryExpr visit(final EmptyExpr node, final Void data) {
        // Returns null without wrapProfiling, which would fail on null because it calls
        // getSettings on its argument; callers such as visitAll keep the null in place.
        return null;
    }

    public XQueryExpr visit(final NameTestExpr node, final Void data) {
        return wrapProfiling(new MetadataFunction(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final NamespaceDeclaration node, final Void data) {
        // Functions are compiled before global variables. Global addresses follow the order of
        // getVariableDeclarations.
        visitAll(node.getFunctions(), data);
        visitAll(node.getVariableDeclarations(), data);
        // Declarations produce no expression of their own, so the compiled results are discarded
        // and null is returned.
        return null;
    }

    public XQueryExpr visit(final WrapperExpr node, final Void data) {
        return wrapProfiling(new NotExpr(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.SequenceExpr node, final Void data) {
        return wrapProfiling(new AndOrExpr(node.exprInfo(), false, visitAll(node.getChildren(), data)));
    }

    public XQueryExpr visit(final PathNode node, final Void data) {
        // Path compilation is handed entirely to PathExprBuilder; the result is returned as that
        // builder produces it, with no wrapProfiling here.
        return stepVisitor.compilePath(node);
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.SimpleMapExpr node, final Void data) {
        final XQueryExpr lefthand = node.getLeftOperand().accept(this, data);
        final XQueryExpr righthand = node.getRightOperand().accept(this, data);

        // Item, position and size variables are each filtered through getLiveVariable, so unused
        // ones reach SimpleMapExpr as null.
        return wrapProfiling(new SimpleMapExpr(node.exprInfo(), lefthand, righthand, getLiveVariable(node.getItemVariable()),
                getLiveVariable(node.getPositionVariable()), getLiveVariable(node.getSizeVariable())));
    }

    public XQueryExpr visit(final ParenthesizedExpr node, final Void data) {
        // All children are compiled in order into one array and concatenated through a
        // StringConcatExpr.
        return wrapProfiling(new StringConcatExpr(node.exprInfo(), visitAll(node.getChildren(), data)));
    }

    public XQueryExpr visit(final RootedExpr node, final Void data) {
        // Functions are compiled first, then global variables in declaration order, which fixes
        // their globalVariables addresses; only the root expression's result is returned.
        visitAll(node.getFunctions(), data);
        visitAll(node.getVariableDeclarations(), data);
        return node.getRootExpr().accept(this, data);
    }

    public XQueryExpr visit(final BooleanExpr node, final Void data) {
        return wrapProfiling(new ContextItemExpr(node.exprInfo()));
    }

    public XQueryExpr visit(final SequenceExpr2 node, final Void data) {
        // No children gives an EmptySequenceExpr, exactly one returns that child's compiled
        // expression without a SequenceExpr around it, and two or more build a SequenceExpr.
        if (node.getChildren().size() == 0) {
            return wrapProfiling(new EmptySequenceExpr(node.exprInfo()));
        } else if (node.getChildren().size() == 1) {
            return wrapProfiling(node.getChildren().get(0).accept(this, data));
        } else {
            return wrapProfiling(new SequenceExpr(node.exprInfo(), visitAll(node.getChildren(), data)));
        }
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.ForExpr node, final Void data) {
        // The right operand is compiled before the left; the quantifier is existential only when
        // the node's type is XQueryParser.SOME, and the bound variable is filtered through
        // getLiveVariable.
        final XQueryExpr result = node.getRightOperand().accept(this, data);
        return wrapProfiling(new QuantifiedExpr(node.exprInfo(), node.getType() == XQueryParser.SOME, getLiveVariable(node.getVariable()),
            node.getLeftOperand().accept(this, data), result));
    }

    public XQueryExpr visit(final ComparisonExpr2 node, final Void data) {
        // Both operands become the two ends of a RangeExpr, left compiled first.
        return wrapProfiling(new RangeExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data)));
    }

    /**
     * The modification and return expressions are compiled before the copy sources, and the result
     * is returned without wrapProfiling.
     */
    public XQueryExpr visit(final CopyModifyExpr node, final Void data) {
        final ModifyExpr result = new ModifyExpr(node.exprInfo());
        result.setModification(node.getModification().accept(this, data));
        result.setReturnExpr(node.getReturnExpr().accept(this, data));
        final List<VariableBinding> astCopyClauses = node.getCopyClauses();
        final List<CopySource> copySources = Lists.newArrayListWithCapacity(astCopyClauses.size());
        // Every copy source expression is compiled in this first loop before any variable is
        // attached in the second, so getLiveVariable sees each variable only after all sources are
        // compiled.
        for (int k = 0; k < astCopyClauses.size(); k++) {
            copySources.add(new CopySource(astCopyClauses.get(k).getChild().accept(this, data)));
        }
        for (int k = 0; k < astCopyClauses.size(); k++) {
            // Index k pairs each CopySource with the copy clause it was built from; an unused
            // variable is set as null.
            copySources.get(k).setVariable(getLiveVariable(astCopyClauses.get(k).variable));
        }
        result.setCopySources(copySources);
        return result;
    }

    public XQueryExpr visit(final TypeAssertExpr node, final Void data) {
        return wrapProfiling(new TreatAsExpr(node.exprInfo(), node.type, node.getChild().accept(this, data), node.typeAssertion));
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.TypeswitchExpr node, final Void data) {
        // The input is compiled first, then the default clause, then each case clause with its
        // entries in order followed by its return expression.
        final XQueryExpr input = node.getChild().accept(this, data);
        final XQueryExpr defaultClause = node.getDefaultClause().accept(this, data);
        final SwitchExpr switchExpr = new SwitchExpr(node.exprInfo(), input, defaultClause);
        for (final CaseClause clause: node.getClauses()) {
            // Each clause's entries are compiled into a fresh list; a clause with no entries adds
            // an empty list.
            final List<AstNode> entries = clause.getCaseEntries();
            final ArrayList<XQueryExpr> entryExprs = Lists.newArrayList();
            for (final AstNode entry: entries) {
                entryExprs.add(entry.accept(this, data));
            }

            final XQueryExpr returnClause = clause.getChild().accept(this, data);
            switchExpr.addClause(entryExprs, returnClause);
        }
        return wrapProfiling(switchExpr);
    }

    /**
     * Switch clauses are compiled directly by visit(com.minetra.xquery.parser.TypeswitchExpr).
     */
    public XQueryExpr visit(final CaseClause node, final Void data) {
        throw new MinetraXQueryInternalException("unexpected visit");
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.TryCatchExpr node, final Void data) {
        // The catch variables are handed to TryCatchExpr before the catch bodies are compiled.
        final List<Variable> catchVariables = node.getCatchVariables();
        final TryCatchExpr tryCatch = new TryCatchExpr(node.exprInfo(), node.getChild().accept(this, data), catchVariables);
        for (final NameTestListExpr catchAst : node.getCatchClauses()) {
            final XQueryExpr expr = catchAst.getChild().accept(this, data);
            // Every CatchExpr uses the info of the whole try/catch node rather than its own
            // clause.
            final CatchExpr catchExpr = new CatchExpr(node.exprInfo(), catchAst.getNameTests(), expr);
            tryCatch.addCatchClause(catchExpr);
        }

        // Runs after all catch bodies are compiled and removes the variables getLiveVariable
        // rejects from the list returned by getCatchVariables, editing that list in place.
        removeUnusedVariables(catchVariables);

        return wrapProfiling(tryCatch);
    }

    /**
     * Removes through the iterator, so the list passed in must support remove; an empty list is
     * left unchanged.
     */
    private void removeUnusedVariables(final List<Variable> variables) {
        for (final Iterator<Variable> iter = variables.iterator(); iter.hasNext();) {
            final Variable var = iter.next();
            if (getLiveVariable(var) == null) {
                iter.remove();
            }
        }
    }

    /**
     * Catch clauses are compiled directly by visit(com.minetra.xquery.parser.TryCatchExpr).
     */
    public XQueryExpr visit(final NameTestListExpr node, final Void data) {
        throw new MinetraXQueryInternalException("unexpected visit");
    }

    public XQueryExpr visit(final TypeSwitchExpr node, final Void data) {
        // The input expression is compiled before any case.
        final TypeswitchExpr typeSwitch = new TypeswitchExpr(node.exprInfo(), node.getChild().accept(this, data));
        for (final VariableBindingExpr cc: node.getCases()) {
            final XQueryExpr expr = cc.getChild().accept(this, data);
            // Each case keeps its sequence types, its variable filtered through getLiveVariable
            // and its compiled body; cases are added in source order.
            final TypeswitchCase clause = new TypeswitchCase(getLiveVariable(cc.variable), cc.sequenceTypes, expr);
            typeSwitch.addCase(clause);
        }
        final XQueryExpr defaultExpr = node.getDefaultCase().getChild().accept(this, data);
        // The default case is always added last, built the same way as the other cases.
        typeSwitch.addCase(new TypeswitchCase(getLiveVariable(node.getDefaultCase().variable), node.getDefaultCase().sequenceTypes, defaultExpr));
        return wrapProfiling(typeSwitch);
    }

    public XQueryExpr visit(final PassThroughExpr node, final Void data) {
        // The single child is compiled and wrapped in an UnorderedExpr.
        return wrapProfiling(new UnorderedExpr(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final VariableRef3 node, final Void data) {
        final Variable var = node.getVariable();
        // The address is ensured before the variable kind is examined, whichever branch follows.
        scope.ensureAddress(var);
        // Checked in order: a Java module variable, then an imported variable read by namespace
        // and external address, then a declared variable, and otherwise a local access.
        if (var.getJavaModuleVar() != null) {
            return wrapProfiling(new JavaVariableExpr(node.exprInfo(), var.getJavaModuleVar()));
        } else if (var.isImported()) {
            return wrapProfiling(new ImportedVariableExpr(node.exprInfo(), var.getName().getNamespaceURI(), var.getExternalAddress()));
        } else if (var.isDeclared()) {
            return wrapProfiling(new VariableRefExpr(node.exprInfo(), var));
        } else {
            // The local access is the only branch returned without wrapProfiling.
            return new VariableAccessExpr(node.exprInfo(), var);
        }
    }

    public XQueryExpr visit(final VariableDecl node, final Void data) {
        // The address is the list size before the add, so the first declaration gets 0 and the
        // second 1, matching their indexes in globalVariables.
        node.getVariable().setAddress(globalVariables.size());
        // The initializer is compiled after the address is set, and getMaxSlots is read after that
        // compile, so the recorded slot count includes the initializer's slots.
        globalVariables.add(new VariableDeclaration(node.variable, node.getChild().accept(this, data),
                scope.getMaxSlots(), node.isPrivate()));
        return null;
    }

    public XQueryExpr visit(final ParamDeclaration node, final Void data) {
        final AstNode defaultValue = node.getDefaultValue();
        // The default value is optional; ExternalVariableExpr gets null when none is given.
        return wrapProfiling(new ExternalVariableExpr(node.exprInfo(), node.name,
            defaultValue != null ? defaultValue.accept(this, data) : null));
    }

    /**
     * Returns an array of the same length and order as the input; null results, for example from
     * EmptyExpr, stay in their slots, and an empty list gives an empty array.
     */
    public XQueryExpr[] visitAll(final List<? extends AstNode> nodes, final Void data) {
        final XQueryExpr[] res = new XQueryExpr[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            res[i] = nodes.get(i).accept(this, data);
        }
        return res;
    }

    /**
     * Same as the list overload, for arrays of nodes.
     */
    public XQueryExpr[] visitAll(final AstNode[] nodes, final Void data) {
        final XQueryExpr[] res = new XQueryExpr[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            res[i] = nodes[i].accept(this, data);
        }
        return res;
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.StringLiteralExpr node, final Void data) {
        return wrapProfiling(new StringLiteralExpr(node.exprInfo(), node.text));
    }

    public XQueryExpr visit(final NumberLiteral node, final Void data) {
        // The parser token type picks the literal kind, and the text is passed on unparsed; any
        // other token type aborts with an internal error naming that type.
        switch (node.getType()) {
        case XQueryParser.DecimalLiteral:
            return wrapProfiling(new DecimalLiteral(node.exprInfo(), node.text));
        case XQueryParser.DoubleLiteral:
            return wrapProfiling(new DoubleLiteral(node.exprInfo(), node.text));
        case XQueryParser.IntegerLiteral:
            return wrapProfiling(new IntegerLiteralExpr(node.exprInfo(), node.text));
        default:
            throw new MinetraXQueryInternalException(node.exprInfo(), "Unexpected node type for number literal visit " +
                    node.getType());
        }
    }

    public XQueryExpr visit(final TextLiteralExpr node, final Void data) {
        return wrapProfiling(new LiteralContent(node.exprInfo(), node.text));
    }

    public XQueryExpr visit(final IfNode node, final Void data) {
        // Condition, then-branch and else-branch are all compiled, in that order.
        return wrapProfiling(new IfExpr(node.exprInfo(), node.getCondition().accept(this, data), node.getThenClause().accept(this, data),
            node.getElseClause().accept(this, data)));
    }

    public XQueryExpr visit(final TypeAssertNode node, final Void data) {
        return wrapProfiling(new InstanceOfExpr(node.exprInfo(), node.expectedType, node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final AxisStep node, final Void data) {
        // Path steps are compiled by PathExprBuilder through visit(PathNode), so a step reached
        // here means a malformed tree.
        throw new MinetraXQueryInternalException(node.exprInfo(), "Unexpected visit on path step " + node);
    }

    public XQueryExpr visit(final StringLiteralExpr2 node, final Void data) {
        return wrapProfiling(new CdataConstructor(node.exprInfo(), node.text));
    }

    public XQueryExpr visit(final GroupExpr node, final Void data) {
        return wrapProfiling(new CommentConstructor(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final DocumentWrapperExpr node, final Void data) {
        return wrapProfiling(new DocumentConstructor(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final ParenthesizedExpr2 node, final Void data) {
        return wrapProfiling(new TextConstructorExpr(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final NamedStep node, final Void data) {
        // This form has a fixed name, so null is passed for both scope and the name expression;
        // visit(SequenceExpr4) is the computed form with a null fixed name.
        return wrapProfiling(new ProcessingInstructionExpr(node.exprInfo(), null, null, node.getChild().accept(this, data), node.name));
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.RangeExpr node, final Void data) {
        // Computed constructor: the left operand is the name expression and the right the content,
        // compiled left first; the next two methods follow the same pattern for attributes and
        // namespaces.
        return wrapProfiling(new ElementConstructor(node.exprInfo(), node.scope, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final DistinctExpr node, final Void data) {
        return wrapProfiling(new AttributeConstructor(node.exprInfo(), node.scope, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final NamespaceDeclExpr node, final Void data) {
        return wrapProfiling(new NamespaceConstructorExpr(node.exprInfo(), node.scope, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final SequenceExpr4 node, final Void data) {
        return wrapProfiling(new ProcessingInstructionExpr(node.exprInfo(), node.scope, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data), null));
    }

    public XQueryExpr visit(final ComparisonExpr node, final Void data) {
        return wrapProfiling(new NodeCompExpr(node.exprInfo(), node.comparison, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final PredicateStep node, final Void data) {
        // Predicate steps are not compiled through this visitor and abort with an internal error.
        throw new MinetraXQueryInternalException("unexpected tree structure");
    }

    public XQueryExpr visit(final BinaryBoolExpr node, final Void data) {
        return wrapProfiling(new UnionExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final SingleValueBinaryNode node, final Void data) {
        return wrapProfiling(new IntersectExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final SelectionExpr node, final Void data) {
        // The selection is compiled by ftVisitor and combined with freshly created empty options.
        return wrapProfiling(new FtContainsExpr(node.exprInfo(), node.getChild().accept(this, data), visitFtSelection(node.getSelection()),
            XqftOptions.createEmpty()));
    }

    /**
     * Entry point for full-text selections; they are dispatched to ftVisitor with null data
     * instead of this visitor, whose selection methods throw.
     */
    Selection visitFtSelection(final BaseSelection selection) {
        return selection.accept(ftVisitor, null);
    }

    public XQueryExpr visit(final ScopedBinaryExpr node, final Void data) {
        // The node's scope is passed after both compiled operands.
        return wrapProfiling(new RenameExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data),
            node.scope));
    }

    public XQueryExpr visit(final ItemWrapperExpr node, final Void data) {
        return wrapProfiling(new DeleteExpr(node.exprInfo(), node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final ValueBinaryExpr node, final Void data) {
        return wrapProfiling(new ReplaceExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data),
            node.valueReplace));
    }

    public XQueryExpr visit(final InsertNode node, final Void data) {
        return wrapProfiling(new InsertExpr(node.exprInfo(), node.insertionType, node.getLeftOperand().accept(this, data),
            node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final VariableTupleExpr node, final Void data) {
        // Every tuple variable gets an address before the TupleBinderExpr is built.
        for (final Variable var : node.getTupleVariables()) {
            scope.ensureAddress(var);
        }
        return wrapProfiling(new TupleBinderExpr(node.exprInfo(), node.getTupleVariables()));
    }

    /**
     * The cast depends on the token type matching the subclass: ORDER to OrderedFlworExpr, GROUP
     * to GroupByClause, and any other type yields null.
     */
    private XQueryExpr visitTupleBinder(final FlworExpr tupleBinderClause, final Void data) {
        if (tupleBinderClause.getType() == XQueryParser.ORDER) {
            return visit((OrderedFlworExpr)tupleBinderClause, data);
        } else if (tupleBinderClause.getType() == XQueryParser.GROUP) {
            return visit((GroupByClause) tupleBinderClause, data);
        } else {
            return null;
        }
    }

    public XQueryExpr visit(final GroupByClause node, final Void data) {
        // The binder is compiled first; its result is wrapped by the clause list only when there
        // is no nested tuple binder clause, and is otherwise not used.
        final XQueryExpr binder = node.getTupleBinder().accept(this, data);
        final XQueryExpr flwor = node.getTupleBinderClause() != null ? visitTupleBinder(node.getTupleBinderClause(), data) :
            wrapClauses(node.exprInfo(), node.getClauses(), binder);
        // Grouping specs are compiled after the clauses, and the return clause is compiled last,
        // inside the constructor call.
        final XQueryExpr[] groupingSpecs = visitAll(node.getGroupingSpecs(), data);
        return wrapProfiling(new GroupByExpr(node.exprInfo(), flwor, groupingSpecs, node.getGroupingVarNames(),
                node.getBinderVariables(), node.getCollators(), node.getMatchingOrderingSpecs(), node.getReturnClause().accept(this, data)));
    }

    public XQueryExpr visit(final OrderedFlworExpr node, final Void data) {
        final List<AstNode> oFlags = node.getOrderFlagExprs();
        final XQueryExpr[] orderFlagExprs = new XQueryExpr[oFlags.size()];
        // Missing order flag expressions leave their array slot null, so the array always has the
        // same length as getOrderFlagExprs.
        for (int i = 0; i < orderFlagExprs.length; i++) {
            if (oFlags.get(i) != null) {
                orderFlagExprs[i] = oFlags.get(i).accept(this, data);
            }
        }
        // As in visit(GroupByClause), the binder is compiled before wrapClauses checks the clause
        // variables.
        final XQueryExpr binder = node.getTupleBinder().accept(this, data);
        final XQueryExpr flwor = node.getTupleBinderClause() != null ? visitTupleBinder(node.getTupleBinderClause(), data) :
            wrapClauses(node.exprInfo(), node.getClauses(), binder);
        // Order specs are compiled after the clauses and before the return clause.
        final XQueryExpr[] orderSpecs = visitAll(node.getOrderSpecs(), data);
        return wrapProfiling(new OrderByExpr(node.exprInfo(), flwor, node.isStable(), orderSpecs, orderFlagExprs, node.getOrderFlags(),
            node.getBinderVariables(), node.getCollators(), node.getReturnClause().accept(this, data)));
    }

    public XQueryExpr visit(final BinaryExprA node, final Void data) {
        return wrapProfiling(new ExceptExpr(node.exprInfo(), node.getLeftOperand().accept(this, data), node.getRightOperand().accept(this, data)));
    }

    public XQueryExpr visit(final com.minetra.xquery.parser.CastExpr node, final Void data) {
        // Builds a ValidateExpr from the node's name, optional flag and scope plus the shared
        // staticContext.
        return wrapProfiling(new ValidateExpr(node.exprInfo(), node.name, node.optional, staticContext, node.scope, node.getChild().accept(this, data)));
    }

    public XQueryExpr visit(final LabeledBlockExpr node, final Void data) {
        // The child is compiled before the addresses are read, so an address assigned while
        // compiling the child is the one recorded; the TimerExpr is returned without
        // wrapProfiling.
        final XQueryExpr expr = node.getChild().accept(this, data);
        final int[] varnums = new int[node.variables.size()];
        for (int i = 0; i < varnums.length; i++) {
            varnums[i] = node.variables.get(i).getAddress();
        }
        return new TimerExpr(node.exprInfo(), node.label, varnums, expr);
    }

    public XQueryExpr visit(final SequenceSelection node, final Void data) {
        // Full-text nodes are compiled by FtSelectionBuilder through visitFtSelection, so this and
        // the following full-text visitors only throw, reporting the node's token position.
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final UnarySelection node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final FtOptionsExpr node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final ChildListExpr node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final ExceptSelectionExpr node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final ExpressionSelection node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft selection in unexpected location");
    }

    public XQueryExpr visit(final RangeSpec node, final Void data) {
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft range in unexpected location");
    }

    /** Returns the variable if it is used and has an address, otherwise null. */
    Variable getLiveVariable(final Variable var) {
        // For example, a for clause's position variable that is never referenced has a use count
        // of 0 and is dropped to null before reaching ForExpr.
        if (var == null || var.getUseCount() == 0 || var.getAddress() == -1) {
            return null;
        } else {
            return var;
        }
    }

    protected XQueryExpr wrapProfiling(final XQueryExpr expr) {
        // The flag is read from the new expression's own settings, so expr must be non-null; when
        // it is true the expression is wrapped in a ProfilingExpr, otherwise returned as is.
        final boolean profiling = expr.getSettings().getBoolean(null, Settings.Type.PROFILE);
        if (profiling) {
            return new ProfilingExpr(expr);
        } else {
            return expr;
        }
    }
}
