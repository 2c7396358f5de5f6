/*
 * Maps each kind of XQuery AST node to the ordered list of its direct child nodes, so callers can
 * descend the tree one level at a time. Three helpers cover the common shapes: binary nodes yield
 * left then right, sequence nodes yield their children list, and unary nodes yield their single
 * expression. Leaf nodes such as literals, variables, context access and path steps yield an empty
 * list, and the Void data argument is never read. Some results are fixed-size or immutable empty
 * and singleton lists, so callers should treat every returned list as read-only.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This {@link ASTVisitor} returns the child nodes of each node in the AST, which are used to navigate the tree.
 */
public class ASTStructureNavigator implements ASTVisitor<List<? extends XQueryAST>, Void> {

    /**
     * Builds a new mutable list with left before right; visitFts relies on that mutability to
     * append its options afterwards.
     */
    private List<XQueryAST> binary(BinaryAST binary) {
        return Lists.newArrayList(binary.getLefthand(), binary.getRighthand());
    }

    /**
     * Hands back whatever the node's getChildren returns, without copying it here.
     */
    private List<XQueryAST> sequence(SequenceAST node) {
        return node.getChildren();
    }

    /**
     * The singleton list is immutable, so callers using unary results cannot add further children.
     */
    private List<XQueryAST> unary(UnaryAST node) {
        return Collections.singletonList(node.getExpr());
    }

    @Override
    public List<? extends XQueryAST> visitAnd(AndAST node, Void data) {
        // And-expressions are sequence nodes, so all operands come back in source order rather
        // than as a left/right pair.
        return sequence(node);
    }

    @Override
    public List<? extends XQueryAST> visitArithmetic(ArithmeticAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitArithmeticUnary(ArithmeticUnaryAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitAttributeConstr(AttributeConstrAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitCaseClause(CaseClauseAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitCast(CastAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitCastable(CastableAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitComparison(ComparisonAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitContextAccess(ContextAccessAST node, Void data) {
        // Context access has no subexpressions and is a leaf for navigation.
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitCopyClause(CopyClauseAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitElementConstructor(ElementConstructorAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitEmptyTest(EmptyTestAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitExistsTest(ExistsTestAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitFlwor(FlworAST node, Void data) {
        // The clause list is copied into a new list so that appending the return clause leaves the
        // node's own clause list untouched; the return clause is always last.
        ArrayList<XQueryAST> res = Lists.newArrayList(node.getClauses());
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitForClause(ForClauseAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitWindowClause(WindowClauseAST node, Void data) {
        // Order is bound expression, start condition, then end condition; the end is appended only
        // when present, so no null entry appears.
        List<XQueryAST> res = Lists.newArrayList();
        res.add(node.getExpr());
        res.add(node.getStartExpr());
        if (node.getEndExpr() != null) {
            res.add(node.getEndExpr());
        }
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitGroupBy(GroupByAST node, Void data) {
        // Children come as optional tuple-binder clause, the clauses, the tuple binder, each
        // grouping spec, then the return clause; with no binder clause, two clauses and one spec
        // the list has five entries.
        List<XQueryAST> res = Lists.newArrayList();
        if (node.getTupleBinderClause() != null) {
            res.add(node.getTupleBinderClause());
        }
        res.addAll(node.getClauses());
        res.add(node.getTupleBinder());
        for (XQueryAST spec : node.getGroupingSpecs()) {
            res.add(spec);
        }
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitGroupByClause(GroupByClauseAST node, Void data) {
        // Exactly two children: the grouping expression followed by its value path.
        return Lists.newArrayList(node.getExpr(), node.getValuePath());
    }

    @Override
    public List<? extends XQueryAST> visitFts(FtsAST node, Void data) {
        // Left and right operands come first; the options node is appended only when it is not
        // null.
        List<XQueryAST> res = binary(node);
        if (node.getOptions() != null) {
            res.add(node.getOptions());
        }
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitFunctionCall(FunctionCallAST node, Void data) {
        return sequence(node);
    }

    @Override
    public List<? extends XQueryAST> visitDynamicFunctionCall(DynamicFunctionCallAST node, Void data) {
        // The function-valued expression precedes the argument expressions, matching the order
        // they appear in the call.
        ArrayList<XQueryAST> list = Lists.newArrayList();
        list.add(node.getExpression());
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFunctionDecl(FunctionDeclAST node, Void data) {
        // A declaration without a body has nothing to descend into, so an empty list is returned
        // instead of a list holding null.
        if(node.getBody() != null) {
            return Collections.singletonList(node.getBody());
        }
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitNamedFunctionRef(NamedFunctionRefAST node, Void data) {
        // A reference reports the body of the declaration it resolves to, so navigation reaches
        // that body through the reference; an unresolved reference is a leaf.
        if (node.getFunctionDecl() != null) {
            return visitFunctionDecl(node.getFunctionDecl(), data);
        }
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitLetClause(LetClauseAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitCountClause(CountClauseAST node, Void data) {
        // A count clause only binds a position variable and has no child expressions.
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitWhereClause(WhereClauseAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitMetadata(MetadataAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitModule(ModuleAST node, Void data) {
        // Functions first, then variable declarations; unlike visitQuery there is no root
        // expression to append.
        ArrayList<XQueryAST> list = Lists.newArrayList();
        list.addAll(node.getFunctions());
        list.addAll(node.getVariableDeclarations());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitNot(NotAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitOr(OrAST node, Void data) {
        return sequence(node);
    }

    @Override
    public List<? extends XQueryAST> visitPathExpr(PathExprAST node, Void data) {
        // The root comes first, followed by every path step in order.
        ArrayList<XQueryAST> list = Lists.newArrayList();
        list.add(node.getRoot());
        for(PathPartAST step : node.getSteps()) {
            list.add(step);
        }
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitQuery(QueryAST node, Void data) {
        ArrayList<XQueryAST> list = Lists.newArrayList();
        // Declarations are listed before the root expression, which is always the last child.
        list.addAll(node.getFunctions());
        list.addAll(node.getVariableDeclarations());
        list.add(node.getRootExpr());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitRoot(RootAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitSequence(SequenceAST node, Void data) {
        return sequence(node);
    }

    @Override
    public List<? extends XQueryAST> visitSomeEvery(SomeEveryAST node, Void data) {
        // Exactly two children, lefthand then righthand, read directly from the node.
        return Lists.newArrayList(node.getLefthand(), node.getRighthand());
    }

    @Override
    public List<? extends XQueryAST> visitToSequence(ToSequenceAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitTransform(TransformAST node, Void data) {
        // Copy clauses are copied into a new list, then the modification and return expression are
        // appended, giving copy clauses, modify, return.
        ArrayList<XQueryAST> res = Lists.newArrayList(node.getCopyClauses());
        res.add(node.getModification());
        res.add(node.getReturnExpr());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitTreatAs(TreatAsAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitTypeswitch(TypeswitchAST node, Void data) {
        List<XQueryAST> res = Lists.newArrayList();
        // The operand expression comes first, then each case clause in order, with the default
        // clause appended last.
        res.add(node.getExpr());
        //noinspection unchecked
        for(XQueryAST caseClause : (List<CaseClauseAST>)node.getCases()) {
            res.add(caseClause);
        }
        res.add(node.getDefaultClause());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitUnordered(UnorderedAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitVariable(VariableAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitVariableDecl(VariableDeclAST node, Void data) {
        // A variable declaration has one child, its initialising expression, returned as an
        // immutable singleton.
        return Collections.singletonList(node.getExpr());
    }

    @Override
    public List<? extends XQueryAST> visitExternalVar(ExternalVarAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitStringLiteral(StringLiteralAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitNumberLiteral(NumberLiteralAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitConstructorContent(ConstructorContentAST node, Void data) {
        return Collections.emptyList();
    }


    @Override
    public List<? extends XQueryAST> visitIfThenElse(IfThenElseAST node, Void data) {
        // Three children in evaluation order: condition, then-branch, else-branch.
        return Lists.newArrayList(node.getCondition(), node.getThenClause(), node.getElseClause());
    }

    @Override
    public List<? extends XQueryAST> visitInstanceOf(InstanceOfAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitPathStep(PathStepAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitCDataSection(CDataSectionAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitCommentConstructor(CommentConstructorAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitDocumentConstructor(DocumentConstructorAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitTextConstructor(TextConstructorAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitProcessingInstructionConstructor(ProcessingInstructionConstructorAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitComputedElementConstructor(CompElementConstructorAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitComputedAttributeConstructor(CompAttributeConstructorAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitComputedPIConstructor(CompPIConstructorAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitComputedNamespaceConstructor(CompNamespaceConstructorAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitNodeComparison(NodeComparisonAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitPathPredicate(PathPredicateAST node, Void data) {
        // A predicate exposes only its filter expression.
        return Collections.singletonList(node.getExpr());
    }

    @Override
    public List<? extends XQueryAST> visitUnion(UnionAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitIntersect(IntersectAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitFtContains(FtContainsAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitRename(RenameAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitDelete(DeleteAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitReplace(ReplaceAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitInsert(InsertAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitTupleBinder(TupleBinderAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitOrderBy(OrderByAST node, Void data) {
        // Same layout as visitGroupBy: optional tuple-binder clause, clauses, tuple binder, each
        // order spec, then the return clause.
        List<XQueryAST> res = Lists.newArrayList();
        if (node.getTupleBinderClause() != null) {
            res.add(node.getTupleBinderClause());
        }
        res.addAll(node.getClauses());
        res.add(node.getTupleBinder());
        for (XQueryAST spec : node.getOrderSpecs()) {
            res.add(spec);
        }
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitExcept(ExceptAST node, Void data) {
        return binary(node);
    }

    @Override
    public List<? extends XQueryAST> visitValidate(ValidateAST node, Void data) {
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitFtAnd(FtAndAST node, Void data) {
        // Shared full-text options (positional filters and times) come before the operand
        // selections.
        List<XQueryAST> list = ftOptions(node);
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFtOr(FtOrAST node, Void data) {
        List<XQueryAST> list = ftOptions(node);
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFtPrimary(FtPrimaryAST node, Void data) {
        // Options first, then the single primary expression.
        List<XQueryAST> list = ftOptions(node);
        list.add(node.getExpr());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFtMildNot(FtMildNotAST node, Void data) {
        // Options, then the selection being filtered, then each not-in selection in order.
        List<XQueryAST> list = ftOptions(node);
        list.add(node.getSelection());
        list.addAll(node.getNotInSels());
        return list;
    }

    /**
     * Builds a fresh mutable list of all positional filters followed by the times entry, which
     * every full-text selection visit extends with its own children.
     */
    private List<XQueryAST> ftOptions(FtSelectionAST node) {
        ArrayList<XQueryAST> list = Lists.newArrayList();
        list.addAll(node.getPositionalFilters());
        list.add(node.getTimes());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFtNot(FtNotAST node, Void data) {
        // Options followed by the negated selection.
        List<XQueryAST> list = ftOptions(node);
        list.add(node.getSelection());
        return list;
    }

    @Override
    public List<? extends XQueryAST> visitFtPositionalFilter(FtPositionalFilterAST node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends XQueryAST> visitFtRange(FtRangeAST node, Void data) {
        // Range nodes are not expected to be reached through this navigator; any visit is reported
        // as an internal error instead of returning children.
        throw new MinetraXQueryInternalException("unexpected visit");
    }

    @Override
    public List<? extends XQueryAST> visitTimer(TimerAST node, Void data) {
        // A timer wraps a single timed expression.
        return unary(node);
    }

    @Override
    public List<? extends XQueryAST> visitSwitch(SwitchAST node, Void data) {
        List<XQueryAST> res = Lists.newArrayList();
        // Switch operand first, then each case clause in order, and the default clause last.
        res.add(node.getExpr());
        for(XQueryAST clause : node.getClauses()) {
            res.add(clause);
        }
        res.add(node.getDefaultClause());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitSwitchCaseClause(SwitchCaseClauseAST node, Void data) {
        // Case entries come before the result expression, the same order as in the source clause.
        List<XQueryAST> res = Lists.newArrayList();
        for (XQueryAST entry : node.getCaseEntries()) {
            res.add(entry);
        }
        res.add(node.getExpr());
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitTryCatch(TryCatchAST node, Void data) {
        List<XQueryAST> res = Lists.newArrayList();
        // The guarded expression comes first, then each catch clause in order.
        res.add(node.getExpr());
        for (XQueryAST catchExpr : node.getCatchExpr()) {
            res.add(catchExpr);
        }
        return res;
    }

    @Override
    public List<? extends XQueryAST> visitCatch(CatchAST node, Void data) {
        List<XQueryAST> res = Lists.newArrayList();
        // A catch clause exposes only its handler expression, returned in a new mutable list.
        res.add(node.getExpr());
        return res;
    }

}
