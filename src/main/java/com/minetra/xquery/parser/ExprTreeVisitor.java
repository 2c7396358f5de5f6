/*
 * Walks an expression tree depth first and folds the results of each node's children into one
 * value for that node. Each node kind has a fixed child order, and nested nodes are reached
 * through each child's accept, so overriding one visit method in a subclass changes how that kind
 * is handled wherever it appears. The param returned by enter reaches every child of that node but
 * not its siblings or parent. Optional children are checked for null before the call. Required
 * ones are visited without a check and throw if absent.
 */
package com.minetra.xquery.parser;

import java.util.List;

/**
 * Walks every child of each node kind. Each visit calls enter to get the param for the children
 * and starts from initialResult. It folds each child's result in with combine, in the order
 * listed, and calls leave with the final value. Subclasses override these hooks, not the walk.
 */
public abstract class ExprTreeVisitor<R, D> extends DefaultExprVisitor<R, D>
{
    /**
     * defaultValue goes up to DefaultExprVisitor. The walk here seeds each fold with initialResult
     * instead of reading this value.
     */
    public ExprTreeVisitor(R defaultValue)
    {
        super(defaultValue);
    }

    /**
     * Generic walk for node kinds whose children come as one plain list. The value handed to leave
     * is the same one returned.
     */
    @Override
    public R visitNodes(AstNode expr, List<? extends AstNode> nodes, D param)
    {
        // enter may return a different param. The children see that one, not the caller's.
        D newParam = enter(expr, param);
        // visitChildren does not call enter or leave itself, so each node gets exactly one enter
        // and one leave here.
        R r = visitChildren(expr, nodes, newParam);
        // leave runs after every child has been visited, so it sees the fully folded result. The
        // method returns r whatever leave does.
        leave(expr, r, newParam);
        return r;
    }

    /**
     * Folds a child list without enter or leave, so every caller wraps it with those hooks.
     * Example: for children a and b with results ra and rb, the value is combine(expr, b,
     * combine(expr, a, initialResult, ra), rb).
     */
    protected R visitChildren(AstNode expr, List<? extends AstNode> nodes, D newParam)
    {
        // With an empty list the result is just initialResult.
        R r = initialResult(expr, newParam);
        // Entries are not checked for null, so a null element makes child.accept throw.
        for(int i = 0; i < nodes.size(); i++)
        {
            AstNode child = nodes.get(i);
            // combine gets the running result and this child's result, left to right, so a combine
            // that depends on order sees children in list order.
            r = combine(expr, child, r, child.accept(this, newParam));
        }
        return r;
    }

    /**
     * Same fold as visitNodes, but for the two fixed operands. Both operands must be non-null.
     */
    @Override
    public R visitBinary(BinaryExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The left operand is visited before the right.
        r = combine(expr, expr.getLeftOperand(), r, expr.getLeftOperand().accept(this, newParam));
        r = combine(expr, expr.getRightOperand(), r, expr.getRightOperand().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    /**
     * One required child. With combine left unchanged, the result is the combination of
     * initialResult with that child's result.
     */
    @Override
    public R visitSingleChild(SingleChildExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(FlworExpr clauseExpr, D param)
    {
        D newParam = enter(clauseExpr, param);
        // visitChildren seeds r with initialResult, so no separate seed is needed before the
        // clause list.
        R r = visitChildren(clauseExpr, clauseExpr.getClauses(), newParam);
        // The return clause comes after all other clauses.
        r = combine(clauseExpr, clauseExpr.getReturnClause(), r, clauseExpr.getReturnClause().accept(this, newParam));
        leave(clauseExpr, r, newParam);
        return r;
    }

    /**
     * Dispatches a nested tuple-binder clause by node type. Any other type yields null.
     */
    private R visitNested(FlworExpr expression, D param)
    {
        R r = null;
        if (expression.getType() == XQueryParser.ORDER)
        {
            // The type check guards the cast. A node of type ORDER that is not an OrderedFlworExpr
            // throws ClassCastException here.
            r = visit((OrderedFlworExpr) expression, param);
        }
        else if (expression.getType() == XQueryParser.GROUP)
        {
            r = visit((GroupByClause) expression, param);
        }
        return r;
    }

    @Override
    public R visit(OrderedFlworExpr flworExpr, D param)
    {
        D newParam = enter(flworExpr, param);
        R r = initialResult(flworExpr, newParam);
        // When a nested clause is present, the initialResult value is dropped and the fold
        // continues from the nested clause's own result.
        if (flworExpr.getTupleBinderClause() != null)
        {
            // The nested clause's result replaces r without going through combine.
            r = visitNested(flworExpr.getTupleBinderClause(), newParam);
        }
        for (AstNode spec : flworExpr.getOrderFlagExprs())
        {
            // Null order flags are skipped.
            if (spec != null)
            {
                r = combine(flworExpr, spec, r, spec.accept(this, newParam));
            }
        }
        // Unlike the order flags, clause entries are not checked for null.
        for (AstNode clause : flworExpr.getClauses())
        {
            r = combine(flworExpr, clause, r, clause.accept(this, newParam));
        }
        // The order is nested clause, order flags, clauses, tuple binder, order specs, then return
        // clause. The tuple binder must be non-null.
        r = combine(flworExpr, flworExpr.getTupleBinder(), r, flworExpr.getTupleBinder().accept(this, newParam));
        for (AstNode spec : flworExpr.getOrderSpecs())
        {
            r = combine(flworExpr, spec, r, spec.accept(this, newParam));
        }
        r = combine(flworExpr, flworExpr.getReturnClause(), r, flworExpr.getReturnClause().accept(this, newParam));
        leave(flworExpr, r, newParam);
        return r;
    }

    /**
     * Same shape as the ordered variant, but with grouping specs in place of order flags and order
     * specs. The grouping specs come after the tuple binder and before the return clause.
     */
    @Override
    public R visit(GroupByClause flworExpr, D param)
    {
        D newParam = enter(flworExpr, param);
        R r = initialResult(flworExpr, newParam);
        if (flworExpr.getTupleBinderClause() != null)
        {
            r = visitNested(flworExpr.getTupleBinderClause(), newParam);
        }
        for (AstNode clause : flworExpr.getClauses())
        {
            r = combine(flworExpr, clause, r, clause.accept(this, newParam));
        }
        r = combine(flworExpr, flworExpr.getTupleBinder(), r, flworExpr.getTupleBinder().accept(this, newParam));
        for (AstNode var : flworExpr.getGroupingSpecs())
        {
            // Null grouping specs are skipped.
            if (var != null)
            {
                r = combine(flworExpr, var, r, var.accept(this, newParam));
            }
        }
        r = combine(flworExpr, flworExpr.getReturnClause(), r, flworExpr.getReturnClause().accept(this, newParam));
        leave(flworExpr, r, newParam);
        return r;
    }

    @Override
    public R visit(GroupKeyNode expr, D param)
    {
        // The child is visited before the value path, and both must be non-null.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        r = combine(expr, expr.getValuePath(), r, expr.getValuePath().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(WindowClause expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The main expression is folded before the start and end conditions.
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        r = combine(expr, expr.getStartExpr(), r, expr.getStartExpr().accept(this, newParam));
        // The end expression is optional. The expression and start expression must be present.
        if (expr.getEndExpr() != null)
        {
            r = combine(expr, expr.getEndExpr(), r, expr.getEndExpr().accept(this, newParam));
        }
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(ContextOptionsNode filterExpr, D param)
    {
        D newParam = enter(filterExpr, param);
        // Both operands are visited before the options. Options may be null.
        R r = initialResult(filterExpr, newParam);
        r = combine(filterExpr, filterExpr.getLeftOperand(), r, filterExpr.getLeftOperand().accept(this, newParam));
        r = combine(filterExpr, filterExpr.getRightOperand(), r, filterExpr.getRightOperand().accept(this, newParam));
        if (filterExpr.getOptions() != null)
        {
            r = combine(filterExpr, filterExpr.getOptions(), r, filterExpr.getOptions().accept(this, newParam));
        }
        leave(filterExpr, r, newParam);
        return r;
    }

    @Override
    public R visit(FunctionDeclaration expr, D param)
    {
        // Only the body is treated as a child here. A declaration without a body still gets enter
        // and leave.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // With no body, only initialResult is returned.
        if (expr.getBody() != null)
        {
            r = combine(expr, expr.getBody(), r, expr.getBody().accept(this, newParam));
        }
        leave(expr, r, newParam);
        return r;
    }

    /**
     * The argument list is folded first through visitChildren, then the function reference, all
     * under one enter and leave pair.
     */
    @Override
    public R visit(FunctionApplication expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = visitChildren(expr, expr.getChildren(), newParam);
        // The function reference is visited after the arguments.
        r = combine(expr, expr.getFunctionReference(), r, expr.getFunctionReference().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(FunctionCallExpr expr, D param)
    {
        // Both children are optional, so with neither present the result is initialResult. The
        // declaration is visited through accept like any other child, so whatever it holds is
        // walked again at each call that links to it.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        if (expr.getContextItem() != null)
        {
            r = combine(expr, expr.getContextItem(), r, expr.getContextItem().accept(this, newParam));
        }
        if (expr.getFunctionDecl() != null)
        {
            r = combine(expr, expr.getFunctionDecl(), r, expr.getFunctionDecl().accept(this, newParam));
        }
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(EmptyExpr expr, D param)
    {
        // A leaf still gets enter and leave, so hooks that count or record nodes see empty
        // expressions too.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(NamespaceDeclaration moduleExpr, D param)
    {
        // The function list is folded by visitChildren, and the variable declarations continue the
        // same running result.
        D newParam = enter(moduleExpr, param);
        // Functions first, then variables.
        R r = visitChildren(moduleExpr, moduleExpr.getFunctions(), newParam);
        for (VariableDecl var : moduleExpr.getVariableDeclarations())
        {
            r = combine(moduleExpr, var, r, var.accept(this, newParam));
        }
        leave(moduleExpr, r, newParam);
        return r;
    }

    @Override
    public R visit(PathNode pathNode, D param)
    {
        D newParam = enter(pathNode, param);
        R r = initialResult(pathNode, newParam);
        // The root must be non-null and is visited before the steps, which follow in list order.
        // rewritePath in PredicateTypeAssigner merges nested path steps before it calls into this
        // method, so the merged steps are walked here.
        r = combine(pathNode, pathNode.getRoot(), r, pathNode.getRoot().accept(this, newParam));
        for (PathStep2 step : pathNode.getSteps())
        {
            r = combine(pathNode, step, r, step.accept(this, newParam));
        }
        leave(pathNode, r, newParam);
        return r;
    }

    @Override
    public R visit(PredicateStep step, D param)
    {
        // Only the predicate expression is a child. rewritePredicate may have already replaced it
        // with a comparison's right operand.
        D newParam = enter(step, param);
        R r = initialResult(step, newParam);
        r = combine(step, step.getExpr(), r, step.getExpr().accept(this, newParam));
        leave(step, r, newParam);
        return r;
    }

    @Override
    public R visit(RootedExpr expr, D param)
    {
        D newParam = enter(expr, param);
        // Functions, then variables, then the root expression last.
        R r = visitChildren(expr, expr.getFunctions(), newParam);
        for (VariableDecl var : expr.getVariableDeclarations())
        {
            r = combine(expr, var, r, var.accept(this, newParam));
        }
        r = combine(expr, expr.getRootExpr(), r, expr.getRootExpr().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(CopyModifyExpr expr, D param)
    {
        // Each copy clause is visited in list order, so bindings are seen before the modification
        // and the return expression that follow them.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // Copy clauses, then the modification, then the return expression.
        for (VariableBinding cc : expr.getCopyClauses())
        {
            r = combine(expr, cc, r, cc.accept(this, newParam));
        }
        r = combine(expr, expr.getModification(), r, expr.getModification().accept(this, newParam));
        r = combine(expr, expr.getReturnExpr(), r, expr.getReturnExpr().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(TypeswitchExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The operand is visited first, then each case clause, so a case clause always follows the
        // expression it tests.
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        for (CaseClause cc : expr.getClauses())
        {
            r = combine(expr, cc, r, cc.accept(this, newParam));
        }
        // The default clause is visited last and must be non-null.
        r = combine(expr, expr.getDefaultClause(), r, expr.getDefaultClause().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(CaseClause expr, D param)
    {
        // The case entries are visited before the clause's child expression.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        for (AstNode caseEntry : expr.getCaseEntries())
        {
            r = combine(expr, caseEntry, r, caseEntry.accept(this, newParam));
        }
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(TryCatchExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The try body comes first, then each catch clause. With no catch clauses only the body
        // contributes.
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        for (NameTestListExpr cc : expr.getCatchClauses())
        {
            r = combine(expr, cc, r, cc.accept(this, newParam));
        }
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(NameTestListExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(TypeSwitchExpr expr, D param)
    {
        // Same order as the other typeswitch form: operand, then each case binding, then the
        // default case, which must be non-null.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        for (VariableBindingExpr cc : expr.getCases())
        {
            r = combine(expr, cc, r, cc.accept(this, newParam));
        }
        r = combine(expr, expr.getDefaultCase(), r, expr.getDefaultCase().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(IfNode expr, D param)
    {
        // All three branches are visited whatever the condition is. The else clause must be
        // non-null.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getCondition(), r, expr.getCondition().accept(this, newParam));
        r = combine(expr, expr.getThenClause(), r, expr.getThenClause().accept(this, newParam));
        r = combine(expr, expr.getElseClause(), r, expr.getElseClause().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(SelectionExpr expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The child comes before the selection, and both are required.
        r = combine(expr, expr.getChild(), r, expr.getChild().accept(this, newParam));
        r = combine(expr, expr.getSelection(), r, expr.getSelection().accept(this, newParam));
        leave(expr, r, newParam);
        return r;
    }

    /**
     * Shared tail for the selection visitors. It visits positional filters, then the optional
     * times, then calls leave. This ends the visit, so callers must not call leave themselves.
     */
    private R visitFilters(BaseSelection expr, R r, D param)
    {
        // param is the value already returned by enter, so enter is not called again for the
        // filters.
        for (FtOptionsExpr filter : expr.getPositionalFilters())
        {
            r = combine(expr, filter, r, filter.accept(this, param));
        }
        if (expr.getTimes() != null)
        {
            r = combine(expr, expr.getTimes(), r, expr.getTimes().accept(this, param));
        }
        leave(expr, r, param);
        return r;
    }

    @Override
    public R visit(ChildListExpr expr, D param)
    {
        // enter runs here and leave runs in visitFilters, so the node still gets exactly one of
        // each.
        D newParam = enter(expr, param);
        R r = visitChildren(expr, expr.getChildren(), newParam);
        // leave runs inside visitFilters.
        return visitFilters(expr, r, newParam);
    }

    @Override
    public R visit(SequenceSelection expr, D param)
    {
        D newParam = enter(expr, param);
        R r = visitChildren(expr, expr.getChildren(), newParam);
        return visitFilters(expr, r, newParam);
    }

    @Override
    public R visit(ExpressionSelection expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getExpr(), r, expr.getExpr().accept(this, newParam));
        return visitFilters(expr, r, newParam);
    }

    @Override
    public R visit(ExceptSelectionExpr expr, D param)
    {
        D newParam = enter(expr, param);
        // The main selection is visited first, then each excluded selection in list order, and
        // then the shared filters.
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getSelection(), r, expr.getSelection().accept(this, newParam));
        for (BaseSelection notIn : expr.getNotInSelections())
        {
            r = combine(expr, notIn, r, notIn.accept(this, newParam));
        }
        return visitFilters(expr, r, newParam);
    }

    @Override
    public R visit(UnarySelection expr, D param)
    {
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        r = combine(expr, expr.getSelection(), r, expr.getSelection().accept(this, newParam));
        return visitFilters(expr, r, newParam);
    }

    @Override
    public R visit(FtOptionsExpr expr, D param)
    {
        // Unlike the other visits, combine is never called here, so a subclass that collects
        // results through combine gets nothing from these children.
        D newParam = enter(expr, param);
        R r = initialResult(expr, newParam);
        // The expression and the range are each optional. Their results replace r without combine,
        // so when both are present the range's result is returned.
        if (expr.getExpr() != null)
        {
            r = expr.getExpr().accept(this, newParam);
        }
        if (expr.getRange() != null)
        {
            r = expr.getRange().accept(this, newParam);
        }
        leave(expr, r, newParam);
        return r;
    }

    @Override
    public R visit(RangeSpec expr, D param)
    {
        D newParam = enter(expr, param);
        // With neither bound present, the initialResult value is returned.
        R r = initialResult(expr, newParam);
        // As in visit(FtOptionsExpr), when both bounds are present the result of getTo is returned.
        if (expr.getFrom() != null)
        {
            r = expr.getFrom().accept(this, newParam);
        }
        if (expr.getTo() != null)
        {
            r = expr.getTo().accept(this, newParam);
        }
        leave(expr, r, newParam);
        return r;
    }
}
