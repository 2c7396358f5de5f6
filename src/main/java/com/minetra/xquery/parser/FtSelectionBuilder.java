/*
 * Converts a parsed tree of selection nodes into Selection objects, recursing through child
 * selections with this visitor and handing every embedded ordinary expression (operands, weights,
 * window sizes, range bounds) to the shared AstToExprCompiler. Five node kinds are handled, each
 * mapping to one result: child lists and sequences become an AndOrSelection that differs only in
 * its boolean flag, an expression selection becomes a PrimarySelection, an except node a
 * MildNotSelection and a unary node a NotSelection. Options for each built selection are assembled
 * by buildOptions from the node's option map, repetition range, weight and positional filters.
 * Every other node kind reaching this visitor throws an internal exception.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.AndOrSelection;
import com.minetra.xquery.fts.xqft.MildNotSelection;
import com.minetra.xquery.fts.xqft.NotSelection;
import com.minetra.xquery.fts.xqft.PrimarySelection;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.EnumMap;
import java.util.List;

/**
 * Visitor whose result is a Selection; the Void parameter carries no state, so the only state held
 * across visits is the expression compiler field, and one instance serves every subtree it is
 * asked to convert.
 */
class FtSelectionBuilder implements ExprVisitor<Selection, Void> {
    /**
     * Receives every accept call for non-selection subexpressions; this builder never compiles an
     * ordinary expression itself.
     */
    private final AstToExprCompiler exprBuilder;


    FtSelectionBuilder(AstToExprCompiler exprBuilder) {
        this.exprBuilder = exprBuilder;
    }

    /**
     * Returns the options for one selection node, starting from the node's own general option map
     * and layering TIMES, WEIGHT and positional filters on top; each handled visit below calls it
     * exactly once for the selection it builds.
     */
    private XqftOptions buildOptions(BaseSelection ftSelection, Void data) {
        EnumMap<XqftOptions.GeneralXqftOptions, Object> optionsMap = ftSelection.getOptions();
        // A node with no option map still gets an empty EnumMap, so the puts below never hit null
        // and XqftOptions always receives a map.
        if (optionsMap == null) optionsMap = Maps.newEnumMap(XqftOptions.GeneralXqftOptions.class);
        // A repetition range is compiled through buildRange; when getTimes is null no TIMES key is
        // added, so any TIMES entry already in the node's map is kept as it is.
        if (ftSelection.getTimes() != null)
            optionsMap.put(XqftOptions.GeneralXqftOptions.TIMES, buildRange(ftSelection.getTimes(), data));
        // The weight is stored as whatever the expression compiler returns for it; as with TIMES,
        // a null weight leaves any existing WEIGHT entry untouched.
        if (ftSelection.getWeight() != null)
            optionsMap.put(XqftOptions.GeneralXqftOptions.WEIGHT, ftSelection.getWeight().accept(exprBuilder, data));

        // XqftOptions is built from the map before positional filters are examined, because those
        // are not stored in the map but attached afterwards through setPositionalFilter.
        XqftOptions options = new XqftOptions(optionsMap);
        // With no positional filters setPositionalFilter is never called, so the options keep
        // whatever positional setting the constructor gives them.
        if (!ftSelection.getPositionalFilters().isEmpty()) {
            // A list of pairs rather than the enum map keeps the filters in source order and
            // allows the same kind to appear more than once; a WINDOW followed by a DISTANCE
            // yields two pairs in that order.
            List<Pair<XqftOptions.GeneralXqftOptions, Object>> positionalOpts = Lists.newArrayList();
            for (FtOptionsExpr pos : ftSelection.getPositionalFilters()) {
                // The filter kind is itself a GeneralXqftOptions constant, which lets the default
                // branch reuse it directly as the pair key.
                switch (pos.getFilterType()) {
                    case WINDOW:
                        // WINDOW carries a single size expression, compiled by the expression
                        // compiler rather than by this visitor.
                        positionalOpts.add(Pair.of(XqftOptions.GeneralXqftOptions.WINDOW, pos.getExpr().accept(exprBuilder, data)));
                        break;
                    case DISTANCE:
                        // DISTANCE carries a range, built through the same buildRange path as
                        // TIMES.
                        positionalOpts.add(Pair.of(XqftOptions.GeneralXqftOptions.DISTANCE, buildRange(pos.getRange(), data)));
                        break;
                    default:
                        // remaining positional filters carry no value, they are just switched on
                        positionalOpts.add(Pair.of(pos.getFilterType(), Boolean.TRUE));
                        break;
                }
            }
            options.setPositionalFilter(new XqftOptions.PositionalFiltersOption(positionalOpts, false));
        }
        return options;
    }

    /**
     * Compiles the optional lower and upper bounds of a range and keeps the exactly flag
     * unchanged. A missing bound is passed on as null, not replaced by a default, so a range with
     * from set to the literal 2 and no to becomes ExpressionRange(compiled 2, null, isExactly());
     * what a null bound means is left to ExpressionRange.
     */
    private XqftOptions.ExpressionRange buildRange(RangeSpec range, Void data) {

        return new XqftOptions.ExpressionRange
                (range.getFrom() == null ? null : range.getFrom().accept(exprBuilder, data),
                 range.getTo() == null ? null : range.getTo().accept(exprBuilder, data),
                 range.isExactly());

    }

    @Override
    public Selection visit(ChildListExpr node, Void data) {
        // Options are built before any child is visited, and clauses are added in the order
        // getChildren returns them; an empty child list yields an AndOrSelection with no clauses
        // rather than an error.
        AndOrSelection selection = new AndOrSelection(true, buildOptions(node, data));
        for (BaseSelection child : node.getChildren()) {
            selection.addClause(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public Selection visit(SequenceSelection node, Void data) {
        // Same construction as the child list visit except that false is passed to AndOrSelection,
        // which is the only difference between the two results.
        AndOrSelection selection = new AndOrSelection(false, buildOptions(node, data));

        for (BaseSelection child : node.getChildren()) {
            selection.addClause(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public Selection visit(ExpressionSelection node, Void data) {
        // The operand is compiled by the expression compiler, not by this visitor, so an
        // expression selection is always a leaf of the result tree; null is passed as data, the
        // only value a Void parameter can hold anyway.
        return new PrimarySelection(node.getExpr().accept(exprBuilder, null), buildOptions(node, data));
    }

    @Override
    public Selection visit(ExceptSelectionExpr node, Void data) {
        // Sized to the number of excluded selections, each of which is converted recursively, in
        // list order, before the main selection.
        List<Selection> notIns = Lists.newArrayListWithCapacity(node.getNotInSelections().size());
        for (BaseSelection child : node.getNotInSelections()) {
            notIns.add(child.accept(this, data));
        }
        // Java evaluates constructor arguments left to right, so the main selection is converted
        // after the excluded ones and the options are built last; an exception from any child
        // stops the build before options are created.
        return new MildNotSelection(node.getSelection().accept(this, data), notIns, buildOptions(node, data));
    }

    @Override
    public Selection visit(UnarySelection node, Void data) {
        // Wraps exactly one converted child in a NotSelection; the unary node's own options go to
        // the NotSelection, while the child keeps the options built for it.
        return new NotSelection(node.getSelection().accept(this, data), buildOptions(node, data));
    }

    @Override
    public Selection visit(SelectionExpr node, Void data) {
        // No conversion exists for a SelectionExpr node; like the other unhandled kinds it is
        // rejected with an internal exception that carries no source position.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(FtOptionsExpr node, Void data) {
        // Positional filters are read directly by buildOptions through getPositionalFilters and
        // are never dispatched to this visitor, so one arriving here sits where a selection was
        // expected; its token position is attached to the error.
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "positional filter in unexpected location");
    }

    @Override
    public Selection visit(RangeSpec node, Void data) {
        // Ranges are likewise consumed by buildRange through getTimes and getRange, never through
        // accept on this visitor, so a RangeSpec here is reported with its token position.
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft range in unexpected location");
    }

    @Override
    public Selection visit(SequenceExpr3 node, Void data) {
        // From here on every node is an ordinary expression kind; they all throw the same
        // positionless message, so the stack trace, not the text, shows which kind arrived.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ArithmeticExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(UnaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ComputedNodeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableBindingExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NameTestExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SchemaNameTestExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ComparisonExpr3 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ComparisonExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TextLiteralExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(EmptyPathExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableBinding node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ElementConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(StringLiteralExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(GroupExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(DocumentWrapperExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ParenthesizedExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NamedStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SingleOperandExprA node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SingleOperandExprB node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    /**
     * FLWOR expressions and their clauses fall into the same rejected group; the only path shown
     * for compiling such an expression inside a selection is as the operand of an
     * ExpressionSelection, which goes to the expression compiler.
     */
    @Override
    public Selection visit(FlworExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(OrderedFlworExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ForClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(BooleanExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(GroupByClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(GroupKeyNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ContextOptionsNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(FunctionCallNode node, Void data) {
        // Supporting a further selection node kind means replacing its throwing override with a
        // visit that returns a Selection and calls buildOptions once, like the handled kinds
        // above.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(FunctionApplication node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(FunctionDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(FunctionCallExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(EmptyExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableRef2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(WindowClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableRef node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NameTestExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NamespaceDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(WrapperExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SequenceExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(PathNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(AxisStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(PredicateStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SimpleMapExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ParenthesizedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(RootedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(BooleanExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SequenceExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ForExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ComparisonExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(CopyModifyExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TypeAssertExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TypeSwitchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(PassThroughExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableTupleExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableRef3 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ParamDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(StringLiteralExpr node, Void data) {
        // String literals are rejected here as well; a literal operand is compiled only when it
        // arrives as the expression of an ExpressionSelection.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NumberLiteral node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(IfNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TypeAssertNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(RangeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(DistinctExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SequenceExpr4 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NamespaceDeclExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(BinaryBoolExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(SingleValueBinaryNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(BinaryExprA node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ScopedBinaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ItemWrapperExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(ValueBinaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(InsertNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(VariableDecl node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(CastExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(LabeledBlockExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TypeswitchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(CaseClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(TryCatchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visit(NameTestListExpr node, Void data) {
        // Name test lists close the rejected group; because each throwing visit repeats its own
        // message text, changing the wording means editing every override separately.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

}
