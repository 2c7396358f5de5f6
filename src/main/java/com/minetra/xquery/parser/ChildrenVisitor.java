/*
 * Maps each node type to the list of its direct child nodes, in a fixed order, through a visit
 * method per type. Most methods use three helpers: binaryOperands returns a new mutable list of
 * left and right operands, singleChild returns an immutable one-element list, and nodeChildren
 * returns the node's own child list unchanged. Leaf nodes such as literals, variable references
 * and axis steps return an immutable empty list. Selection nodes list their positional filters and
 * times range first, then their own children. Callers should not assume they can modify any
 * result, since several results are immutable or belong to the node.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Returns the direct child expressions of a node. */
public class ChildrenVisitor implements ExprVisitor<List<? extends AstNode>, Void> {
    /**
     * Returns a fresh ArrayList, so callers such as the ContextOptionsNode visit can append to it.
     */
    private List<AstNode> binaryOperands(BinaryExpr binary) {
        return Lists.newArrayList(binary.getLeftOperand(), binary.getRightOperand());
    }

    /**
     * Returns the node's list itself rather than a copy, so it is whatever getChildren exposes.
     */
    private List<AstNode> nodeChildren(SequenceExpr2 node) {
        return node.getChildren();
    }

    @Override
    public List<? extends AstNode> visit(SequenceExpr3 node, Void data) {
        return nodeChildren(node);
    }

    @Override
    public List<? extends AstNode> visit(ArithmeticExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(UnaryExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ComputedNodeExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(VariableBindingExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(NameTestExpr2 node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(SchemaNameTestExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ComparisonExpr3 node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(EmptyPathExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(VariableBinding node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ElementConstructor node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(SingleOperandExprA node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(SingleOperandExprB node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(FlworExpr node, Void data) {
        // Clauses come first in their order, then the return clause last.
        final ArrayList<AstNode> res = Lists.newArrayList(node.getClauses());
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(ForClause node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(WindowClause node, Void data) {
        // Order is the bound child, then the start expression, then the end expression; the end is
        // left out when absent, so the list has two or three entries.
        final List<AstNode> res = Lists.newArrayList();
        res.add(node.getChild());
        res.add(node.getStartExpr());
        if (node.getEndExpr() != null) res.add(node.getEndExpr());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(GroupByClause node, Void data) {
        // Order is the optional tuple binder clause, then the clauses, the tuple binder, each
        // grouping spec and finally the return clause.
        final List<AstNode> res = Lists.newArrayList();
        if (node.getTupleBinderClause() != null) {
            res.add(node.getTupleBinderClause());
        }
        res.addAll(node.getClauses());
        res.add(node.getTupleBinder());
        for (AstNode spec : node.getGroupingSpecs()) {
            res.add(spec);
        }
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(GroupKeyNode node, Void data) {
        // Two entries: the grouped child, then its value path.
        return Lists.newArrayList(node.getChild(), node.getValuePath());
    }

    @Override
    public List<? extends AstNode> visit(ContextOptionsNode node, Void data) {
        // The mutable list from binaryOperands lets the options node be appended as a third entry
        // when present.
        final List<AstNode> res = binaryOperands(node);
        if (node.getOptions() != null) {
            res.add(node.getOptions());
        }
        return res;
    }

    @Override
    public List<? extends AstNode> visit(FunctionCallNode node, Void data) {
        // Returns the node's own child list directly.
        return node.getChildren();
    }

    @Override
    public List<? extends AstNode> visit(FunctionApplication node, Void data) {
        // The function reference comes first so it stays ahead of the arguments.
        final ArrayList<AstNode> list = Lists.newArrayList();
        list.add(node.getFunctionReference());
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(FunctionDeclaration node, Void data) {
        // A declaration without a body reports no children.
        if (node.getBody() != null) {
            return Collections.singletonList(node.getBody());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<? extends AstNode> visit(FunctionCallExpr node, Void data) {
        // Uses the declaration's body rather than the declaration node itself, then appends the
        // context item when present; with neither, the list is empty.
        final ArrayList<AstNode> list = Lists.newArrayList();
        if (node.getFunctionDecl() != null) {
            list.addAll(this.visit(node.getFunctionDecl(), data));
        }
        if (node.getContextItem() != null) {
            list.add(node.getContextItem());
        }
        return list;
    }

    @Override
    public List<? extends AstNode> visit(EmptyExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(VariableRef2 node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(VariableRef node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(BooleanExpr2 node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(NameTestExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(NamespaceDeclaration node, Void data) {
        final ArrayList<AstNode> list = Lists.newArrayList();
        // Functions come before variable declarations.
        list.addAll(node.getFunctions());
        list.addAll(node.getVariableDeclarations());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(WrapperExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(SequenceExpr node, Void data) {
        return nodeChildren(node);
    }

    @Override
    public List<? extends AstNode> visit(PathNode node, Void data) {
        final ArrayList<AstNode> list = Lists.newArrayList();
        // The root comes first, then each step in path order.
        list.add(node.getRoot());
        for (PathStep2 step : node.getSteps()) {
            list.add(step);
        }
        return list;
    }

    @Override
    public List<? extends AstNode> visit(SimpleMapExpr node, Void data) {
        // The same two operands that binaryOperands would give, built inline.
        final ArrayList<AstNode> list = Lists.newArrayList();
        list.add(node.getLeftOperand());
        list.add(node.getRightOperand());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(ParenthesizedExpr node, Void data) {
        return nodeChildren(node);
    }

    @Override
    public List<? extends AstNode> visit(RootedExpr node, Void data) {
        final ArrayList<AstNode> list = Lists.newArrayList();
        // Functions, then variable declarations, then the root expression last.
        list.addAll(node.getFunctions());
        list.addAll(node.getVariableDeclarations());
        list.add(node.getRootExpr());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(BooleanExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(SequenceExpr2 node, Void data) {
        return nodeChildren(node);
    }

    @Override
    public List<? extends AstNode> visit(ForExpr node, Void data) {
        // Left operand, then right operand, built inline.
        return Lists.newArrayList(node.getLeftOperand(), node.getRightOperand());
    }

    @Override
    public List<? extends AstNode> visit(ComparisonExpr2 node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(CopyModifyExpr node, Void data) {
        // Copy clauses come first, then the modification, then the return expression.
        final ArrayList<AstNode> res = Lists.newArrayList(node.getCopyClauses());
        res.add(node.getModification());
        res.add(node.getReturnExpr());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(TypeAssertExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(TypeSwitchExpr node, Void data) {
        final List<AstNode> res = Lists.newArrayList();
        // The switched-on child comes first, then each case, then the default case last.
        res.add(node.getChild());
        for (AstNode caseExpr : node.getCases()) {
            res.add(caseExpr);
        }
        res.add(node.getDefaultCase());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(PassThroughExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(VariableRef3 node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(VariableDecl node, Void data) {
        // Always exactly one entry, the declared value expression.
        return Collections.singletonList(node.getChild());
    }

    @Override
    public List<? extends AstNode> visit(ParamDeclaration node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(StringLiteralExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(NumberLiteral node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(TextLiteralExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(IfNode node, Void data) {
        // Always three entries, in condition, then, else order.
        return Lists.newArrayList(node.getCondition(), node.getThenClause(), node.getElseClause());
    }

    @Override
    public List<? extends AstNode> visit(TypeAssertNode node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(AxisStep node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(StringLiteralExpr2 node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(GroupExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(DocumentWrapperExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ParenthesizedExpr2 node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(NamedStep node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(RangeExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(DistinctExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(SequenceExpr4 node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(NamespaceDeclExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(ComparisonExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(PredicateStep node, Void data) {
        // The predicate's expression is the only child reported.
        return Collections.singletonList(node.getExpr());
    }

    @Override
    public List<? extends AstNode> visit(BinaryBoolExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(SingleValueBinaryNode node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(SelectionExpr node, Void data) {
        // Only the left-hand operand is reported; the selection held by the node is not part of
        // this list.
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ScopedBinaryExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(ItemWrapperExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ValueBinaryExpr node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(InsertNode node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(VariableTupleExpr node, Void data) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends AstNode> visit(OrderedFlworExpr node, Void data) {
        // Same layout as GroupByClause, with order specs in place of grouping specs.
        final List<AstNode> res = Lists.newArrayList();
        if (node.getTupleBinderClause() != null) {
            res.add(node.getTupleBinderClause());
        }
        res.addAll(node.getClauses());
        res.add(node.getTupleBinder());
        for (AstNode spec : node.getOrderSpecs()) {
            res.add(spec);
        }
        res.add(node.getReturnClause());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(BinaryExprA node, Void data) {
        return binaryOperands(node);
    }

    @Override
    public List<? extends AstNode> visit(CastExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(ChildListExpr node, Void data) {
        // selectionChildren returns a mutable ArrayList, so the composite's child selections can
        // be appended after the filters and times.
        final List<AstNode> list = selectionChildren(node);
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(SequenceSelection node, Void data) {
        final List<AstNode> list = selectionChildren(node);
        list.addAll(node.getChildren());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(ExpressionSelection node, Void data) {
        // The wrapped expression goes after the filters and times entries.
        final List<AstNode> list = selectionChildren(node);
        list.add(node.getExpr());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(ExceptSelectionExpr node, Void data) {
        // The main selection comes before the excluded selections.
        final List<AstNode> list = selectionChildren(node);
        list.add(node.getSelection());
        list.addAll(node.getNotInSelections());
        return list;
    }

    /**
     * Shared prefix for every selection: all positional filters in order, then the times range,
     * which is added even when getTimes returns null.
     */
    private List<AstNode> selectionChildren(BaseSelection node) {
        final ArrayList<AstNode> list = Lists.newArrayList();
        list.addAll(node.getPositionalFilters());
        list.add(node.getTimes());
        return list;
    }

    @Override
    public List<? extends AstNode> visit(UnarySelection node, Void data) {
        // The wrapped selection follows the shared filters and times entries.
        final List<AstNode> list = selectionChildren(node);
        list.add(node.getSelection());
        return list;
    }

    /**
     * A positional filter, listed among a selection's children, reports no children.
     */
    @Override
    public List<? extends AstNode> visit(FtOptionsExpr node, Void data) {
        return Collections.emptyList();
    }

    /**
     * RangeSpec is not expected to reach this visitor. Reaching one raises an internal error
     * instead of returning a list.
     */
    @Override
    public List<? extends AstNode> visit(RangeSpec node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit");
    }

    @Override
    public List<? extends AstNode> visit(LabeledBlockExpr node, Void data) {
        return singleChild(node);
    }

    @Override
    public List<? extends AstNode> visit(TypeswitchExpr node, Void data) {
        final List<AstNode> res = Lists.newArrayList();
        // The operand comes first, then each clause, then the default clause.
        res.add(node.getChild());
        for (AstNode item : node.getClauses()) {
            res.add(item);
        }
        res.add(node.getDefaultClause());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(CaseClause node, Void data) {
        final List<AstNode> res = Lists.newArrayList();
        // Case entries come before the clause's own child expression.
        for (AstNode item : node.getCaseEntries()) {
            res.add(item);
        }
        res.add(node.getChild());
        return res;
    }

    @Override
    public List<? extends AstNode> visit(TryCatchExpr node, Void data) {
        final List<AstNode> res = Lists.newArrayList();
        // The guarded child comes first, then each catch clause.
        res.add(node.getChild());
        for (AstNode item : node.getCatchClauses()) {
            res.add(item);
        }
        return res;
    }

    @Override
    public List<? extends AstNode> visit(NameTestListExpr node, Void data) {
        // Builds a mutable one-element list here, unlike singleChild, which returns an immutable
        // one.
        List<AstNode> res = Lists.newArrayList();
        res.add(node.getChild());
        return res;
    }

    /**
     * Helper for single-operand nodes: an immutable list holding the node's one child.
     */
    private List<AstNode> singleChild(SingleChildExpr node) {
        return Collections.singletonList(node.getChild());
    }
}
