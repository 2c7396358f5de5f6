/*
 * Walks an XQuery AST depth-first, calling beforeNode on a node before any of its children and
 * after once they are done. Most visit methods start from defaultAction for the node, visit the
 * children in a fixed order, and fold each child's result into a running value through combine,
 * which subclasses supply. The data returned by beforeNode is what that node's children and its
 * after call receive, so a subclass can hand context downward while the caller's own data stays as
 * it was. Subclasses override single visit methods and call super to keep descending;
 * PathSimplifier rewrites a node this way before its children are walked.
 */
package com.minetra.xquery.parser;

import java.util.List;

/**
 * Implementations of the {@link ASTVisitor} interface can easily apply an action on all nodes within an AST before the action is applied to
 * the children of the node. Subclassing this class makes this even easier. All that needs to be done is to override {@link
 * #combine(com.minetra.xquery.parser.XQueryAST, com.minetra.xquery.parser.XQueryAST, Object, Object)}.
 * 
 * 
 * @param <R>
 *            the type of the value that is returned by the visitors.
 * @param <D>
 *            the type of the data that is passed into the beforeNode/visit* methods
 */
public abstract class PreOrderWalker<R, D> extends ASTWalker<R, D> {

    /**
     * The default value is handed on to ASTWalker unchanged; PathSimplifier passes null because
     * all of its results are Void.
     */
    public PreOrderWalker(R defaultValue) {
        super(defaultValue);
    }
    
    /** Loops over the entire list and applies the associated operation, and combining the results in {@link #combine(XQueryAST,
     * XQueryAST, Object, Object)} */
    @Override
    public R visitAll(XQueryAST node, List<? extends XQueryAST> nodes, D data) {
        // Reassigning the parameter only affects this call, so the data changed by beforeNode
        // reaches the children and after but never the caller.
        data = beforeNode(node, data);
        R r = visitList(node, nodes, data);
        after(node, r, data);
        return r;
    }

    /** Loops over the entire list and applies the associated operation */
    protected R visitList(XQueryAST node, List<? extends XQueryAST> nodes, D data) {
        // The result is a left fold: for children c1, c2 with results r1, r2 it is combine(node,
        // c2, combine(node, c1, defaultAction, r1), r2), and for an empty list it is just the
        // defaultAction value. Because it calls neither beforeNode nor after, callers that use it
        // as a helper must make those calls themselves.
        R r = defaultAction(node, data);
        for (int i = 0; i < nodes.size(); i++) {
            XQueryAST child = nodes.get(i);
            r = combine(node, child, r, child.accept(this, data));
        }
        return r;
    }

    @Override
    public R visitBinary(BinaryAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // The left side is walked and combined before the right side, so combine always sees the
        // left result first.
        r = combine(node, node.getLefthand(), r, node.getLefthand().accept(this, data));
        r = combine(node, node.getRighthand(), r, node.getRighthand().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitUnary(UnaryAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFlwor(FlworAST node, D data) {
        data = beforeNode(node, data);
        // The binding clauses are walked before the return clause, so a subclass meets each
        // variable binding before the expressions that use it.
        R r = visitList(node, node.getClauses(), data); // bindings
        r = combine(node, node.getReturnClause(), r, node.getReturnClause().accept(this, data));
        after(node, r, data);
        return r;
    }
    
    private R visitTupleBinderClause(FlworAST nestedFlwor, D data) {
        R r = null;
        // Dispatches on the node type code straight to visitOrderBy or visitGroupBy rather than
        // through accept; for any other type code the result is null.
        if (nestedFlwor.getType() == 196)
            r = visitOrderBy((OrderByAST) nestedFlwor, data);
        else if (nestedFlwor.getType() == 132)
            r = visitGroupBy((GroupByAST) nestedFlwor, data);
        return r;
    }

    @Override
    public R visitOrderBy(OrderByAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        if (node.getTupleBinderClause() != null) {
            // A nested tuple binder clause is walked before any of this node's own clauses, order
            // flags or order specs.
            r = visitTupleBinderClause(node.getTupleBinderClause(), data);
        }
        for (XQueryAST spec : node.getOrderFlagExprs()) {
            // Order flag expressions may hold null entries; these are skipped and never reach
            // combine.
            if (spec != null)
                r = combine(node, spec, r, spec.accept(this, data ));
        }
        for (XQueryAST clause : node.getClauses()) {
            r = combine(node, clause, r, clause.accept(this, data));
        }
        // The tuple binder is walked after the clauses and before the order specs; it is called
        // without a null check, so it must be set.
        r = combine(node, node.getTupleBinder(), r, node.getTupleBinder().accept(this, data));
        for (XQueryAST spec : node.getOrderSpecs()) {
            r = combine(node, spec, r, spec.accept(this, data));
        }
        r = combine(node, node.getReturnClause(), r, node.getReturnClause().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitGroupBy(GroupByAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        if (node.getTupleBinderClause() != null) {
            r = visitTupleBinderClause(node.getTupleBinderClause(), data);
        }
        for (XQueryAST clause : node.getClauses()) {
            r = combine(node, clause, r, clause.accept(this, data));
        }
        r = combine(node, node.getTupleBinder(), r, node.getTupleBinder().accept(this, data));
        for (XQueryAST var : node.getGroupingSpecs()) {
            // Grouping specs may hold null entries, which are skipped.
            if (var != null)
                r = combine(node, var, r, var.accept(this, data));
        }
        r = combine(node, node.getReturnClause(), r, node.getReturnClause().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitGroupByClause(GroupByClauseAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        r = combine(node, node.getValuePath(), r, node.getValuePath().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitWindowClause(WindowClauseAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // The input expression and the start expression are required; only the end expression may
        // be null.
        r = combine( node, node.getExpr(), r, node.getExpr().accept(this, data) );
        r = combine( node, node.getStartExpr(), r, node.getStartExpr().accept(this, data) );
        if( node.getEndExpr()!=null ) {
            r = combine( node, node.getEndExpr(), r, node.getEndExpr().accept(this, data) );
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFts(FtsAST node, D data) {
        data = beforeNode(node, data);
        // Both sides are walked before the options are. Options may be null.
        R r = defaultAction(node, data);
        r = combine(node, node.getLefthand(), r, node.getLefthand().accept(this, data));
        r = combine(node, node.getRighthand(), r, node.getRighthand().accept(this, data));
        if (node.getOptions() != null) {
            r = combine(node, node.getOptions(), r, node.getOptions().accept(this, data));
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFunctionDecl(FunctionDeclAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // A declaration without a body still gets beforeNode, defaultAction and after, but has no
        // children walked.
        if (node.getBody() != null) {
            r = combine(node, node.getBody(), r, node.getBody().accept(this, data));
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitDynamicFunctionCall(DynamicFunctionCallAST node, D data ) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // The children are walked in list order, and the function expression from getExpression is
        // walked and combined after all of them.
        r = visitList(node, node.getChildren(), data);
        r = combine(node, node.getExpression(), r, node.getExpression().accept(this, data));      
        after(node, r, data );
        return r;    
    }

    @Override
    public R visitNamedFunctionRef(NamedFunctionRefAST node, D data ) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        if ( node.getFunctionDecl() != null ) {
            // The referenced declaration is walked as a child of this reference, so a declaration
            // reached through several references is walked once for each of them.
            r = combine( node, node.getFunctionDecl(), r, node.getFunctionDecl().accept(this, data ) );
        }
        after(node, r, data );
        return r;
    }
    
    @Override
    public R visitModule(ModuleAST node, D data ) {
        data = beforeNode(node, data);
        // Functions are walked first, then variable declarations; the starting value comes from
        // defaultAction inside visitList.
        R r = visitList(node, node.getFunctions(), data );
        for( VariableDeclAST var : node.getVariableDeclarations() ) {
            r = combine(node, var, r, var.accept(this, data) );
        }
        after(node, r, data );
        return r;
    }
    
    @Override
    public R visitPathExpr(PathExprAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // The root is walked before the steps. Because PathSimplifier merges nested paths before
        // calling this method, the loop below sees the merged step list.
        r = combine(node, node.getRoot(), r, node.getRoot().accept(this, data));
        // The steps hold both axis steps and predicates, walked in the order they appear in the
        // path.
        for (PathPartAST step : node.getSteps()) {
            r = combine(node, step, r, step.accept(this, data));
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitPathPredicate(PathPredicateAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // Only the predicate expression is walked; its item, position and size variables are not
        // children.
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));

        after(node, r, data);
        return r;
    }

    @Override
    public R visitQuery(QueryAST node, D data) {
        data = beforeNode(node, data);
        // Functions, then variable declarations, then the root expression last, so declarations
        // are seen before the query body.
        R r = visitList(node, node.getFunctions(), data );
        for( VariableDeclAST var : node.getVariableDeclarations() ) {
            r = combine(node, var, r, var.accept(this, data) );
        }
        r = combine(node, node.getRootExpr(), r, node.getRootExpr().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitTransform(TransformAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        // Copy clauses are walked first, then the modification, then the return expression.
        for (CopyClauseAST cc : node.getCopyClauses()) {
            r = combine(node, cc, r, cc.accept(this, data));
        }
        r = combine(node, node.getModification(), r, node.getModification().accept(this, data));
        r = combine(node, node.getReturnExpr(), r, node.getReturnExpr().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitSwitch(SwitchAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        for(SwitchCaseClauseAST cc : node.getClauses()) {
            r = combine(node, cc, r, cc.accept(this, data));
        }
        // The default clause is walked without a null check, so every switch must carry one.
        r = combine(node, node.getDefaultClause(), r, node.getDefaultClause().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitSwitchCaseClause(SwitchCaseClauseAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        for(XQueryAST expr : node.getCaseEntries()) {
            r = combine(node, expr, r, expr.accept(this, data));
        }
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitTryCatch(TryCatchAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        for(CatchAST cc : node.getCatchExpr()){
            r = combine(node, cc, r, cc.accept(this, data));
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitCatch(CatchAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitTypeswitch(TypeswitchAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        for (CaseClauseAST cc : node.getCases()) {
            r = combine(node, cc, r, cc.accept(this, data));
        }
        r = combine(node, node.getDefaultClause(), r, node.getDefaultClause().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitIfThenElse(IfThenElseAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getCondition(), r, node.getCondition().accept(this, data));
        r = combine(node, node.getThenClause(), r, node.getThenClause().accept(this, data));
        // The else clause is walked without a null check, so it must always be present.
        r = combine(node, node.getElseClause(), r, node.getElseClause().accept(this, data));
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFtContains(FtContainsAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        r = combine(node, node.getSelection(), r, node.getSelection().accept(this, data));
        after(node, r, data);
        return r;
    }
    
    /**
     * Finishes a full-text selection: it walks the positional filters, then the optional times
     * expression, and calls after itself, so the callers below must not call after again. The
     * caller must already have called beforeNode and must pass that data in.
     */
    private R visitFtOpts(FtSelectionAST node, R r, D data) {
        for(FtPositionalFilterAST filter : node.getPositionalFilters()) {
            r = combine(node, filter, r, filter.accept(this, data));
        }
        if (node.getTimes() != null) {
            r = combine(node, node.getTimes(), r, node.getTimes().accept(this, data));
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFtAnd(FtAndAST node, D data) {
        data = beforeNode(node, data);
        // Unlike most methods, this one does not call defaultAction directly, because visitList
        // already starts its fold from it.
        R r = visitList(node, node.getChildren(), data);
        return visitFtOpts(node, r, data);
    }

    @Override
    public R visitFtOr(FtOrAST node, D data) {
        data = beforeNode(node, data);
        R r = visitList(node, node.getChildren(), data);
        return visitFtOpts(node, r, data);
    }

    @Override
    public R visitFtPrimary(FtPrimaryAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getExpr(), r, node.getExpr().accept(this, data));
        return visitFtOpts(node, r, data);
    }

    @Override
    public R visitFtMildNot(FtMildNotAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getSelection(), r, node.getSelection().accept(this, data));
        // Every not-in selection is walked after the main selection, in list order.
        for(FtSelectionAST notIn : node.getNotInSels()) {
            r = combine(node, notIn, r, notIn.accept(this, data));
        }
        return visitFtOpts(node, r, data);
    }

    @Override
    public R visitFtNot(FtNotAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        r = combine(node, node.getSelection(), r, node.getSelection().accept(this, data));
        return visitFtOpts(node, r, data);
    }

    @Override
    public R visitFtPositionalFilter(FtPositionalFilterAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        if(node.getExpr() != null){
            r = node.getExpr().accept(this, data);
        }
        if(node.getRange() != null){
            r = node.getRange().accept(this, data);
        }
        after(node, r, data);
        return r;
    }

    @Override
    public R visitFtRange(FtRangeAST node, D data) {
        data = beforeNode(node, data);
        R r = defaultAction(node, data);
        if(node.getFrom() != null){
            r = node.getFrom().accept(this, data);
        }
        if(node.getTo() != null){
            r = node.getTo().accept(this, data);
        }
        after(node, r, data);
        return r;
    }
}
