/*
 * Turns a full-text selection subtree of the parse tree into runtime FtSelection objects by
 * visiting it. The logical, words, not-in and unary-not node kinds each map to one selection type,
 * and each child selection is built by recursing with this same visitor. Ordinary expressions
 * inside a selection, such as the searched words, weight, window size and range bounds, go to the
 * shared XQueryExprBuilder instead. Each node's match options, TIMES range and positional filters
 * are gathered by buildOptions into one XqftOptions that travels with the built selection. Every
 * other node kind is rejected with an internal exception.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.FtLogicalSelection;
import com.minetra.xquery.fts.xqft.FtNotInSelection;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.fts.xqft.FtUnaryNotSelection;
import com.minetra.xquery.fts.xqft.FtWordsSelection;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.GeneralXqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.PositionalFiltersOption;
import com.minetra.xquery.fts.xqft.XqftOptions.RangeOption;

import java.util.EnumMap;
import java.util.List;

/**
 * It implements each visit that NodeVisitor requires, but only five of them build a selection, and
 * the Void data argument is passed along unchanged.
 */
class FtSelectionBuilder implements NodeVisitor<FtSelection, Void> {
    
    /**
     * Builder for the plain expressions found inside a selection; it gets the same data argument
     * as this visitor, which, being Void, is always null.
     */
    private final XQueryExprBuilder exprBuilder;

    FtSelectionBuilder(XQueryExprBuilder exprBuilder) {
        this.exprBuilder = exprBuilder;
    }
    
    /**
     * Collects a node's options in a fixed order: the node's own options map, then a TIMES range,
     * then a WEIGHT expression, all in one EnumMap wrapped as XqftOptions. Only afterwards are the
     * positional filters attached, and they go through addOption rather than the map. The
     * positional filter list must not be null, since isEmpty is called on it directly, though it
     * may be empty.
     */
    private XqftOptions buildOptions(FtSelectionNode ftSelection, Void data) {
        EnumMap<GeneralXqftOptions, Object> optionsMap = ftSelection.getOptionsMap();
        // A node with no explicit options still gets an empty map keyed by GeneralXqftOptions, so
        // the XqftOptions constructor is never given null from here.
        if (optionsMap == null)
            optionsMap = Maps.newEnumMap(GeneralXqftOptions.class);
        
        
        // A TIMES entry set here replaces any TIMES value already in the map, because EnumMap.put
        // overwrites an existing key; the same holds for WEIGHT below.
        if (ftSelection.getTimes() != null)
            optionsMap.put(GeneralXqftOptions.TIMES, buildRange(ftSelection.getTimes(), data));
        
        
        // The weight is kept as a built expression and is not evaluated here; the expression
        // builder converts it, not this visitor.
        if (ftSelection.getWeight() != null)
            optionsMap.put(GeneralXqftOptions.WEIGHT, ftSelection.getWeight().accept(exprBuilder, data));
        
        XqftOptions options = new XqftOptions(optionsMap);
        
        // Filters are kept in the order the node lists them, and a list rather than a map is used,
        // so a repeated kind yields two pairs; for example WINDOW then DISTANCE gives the window's
        // built size expression first and then a RangeOption.
        if (!ftSelection.getPositionalFilters().isEmpty()) {
            List<Pair<GeneralXqftOptions, Object>> positionalOpts = Lists.newArrayList();
            for (FtPositionalFilterNode pos : ftSelection.getPositionalFilters()) {
                // getKind yields a GeneralXqftOptions constant, so the kind itself serves as the
                // option key in each pair.
                switch (pos.getKind()) {
                    case WINDOW:
                        // The window size stays an unevaluated expression built by exprBuilder.
                        positionalOpts.add(Pair.of(GeneralXqftOptions.WINDOW, pos.getValue().accept(exprBuilder, data)));
                        break;
                    case DISTANCE:
                        // A distance becomes a RangeOption through buildRange, the same way TIMES
                        // does.
                        positionalOpts.add(Pair.of(GeneralXqftOptions.DISTANCE, buildRange(pos.getDistanceRange(), data)));
                        break;
                    default:
                        // Any other filter kind carries no operand, so its presence is recorded as
                        // the kind paired with Boolean.TRUE.
                        positionalOpts.add(Pair.of(pos.getKind(), Boolean.TRUE));
                }
            }
            // The list is wrapped once, after the loop, so all filters of a node end up in a
            // single PositionalFiltersOption; a node with no filters gets no such option at all.
            options.addOption(new PositionalFiltersOption(positionalOpts, false));
        }
        
        return options;
    }
    
    /**
     * Either bound may be absent and is then passed as null, so a range with only a lower or only
     * an upper bound keeps that shape; the inclusive flag is copied unchanged from the node.
     */
    private RangeOption buildRange(FtRangeNode range, Void data) {
        return new RangeOption(
                range.getFrom() == null ? null : range.getFrom().accept(exprBuilder, data),
                range.getTo() == null ? null : range.getTo().accept(exprBuilder, data),
                range.isInclusive());
    }

    @Override
    public FtSelection visit(ListComparisonExpr node, Void data) {
        // Built with the flag true, where the FtOrNode visit below uses false; the options are
        // built first, then the children are converted in list order, so the built selection keeps
        // the parse tree's operand order.
        FtLogicalSelection selection = new FtLogicalSelection(true, buildOptions(node, data));
        for (FtSelectionNode child : node.getChildren()) {
            selection.addSelection(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public FtSelection visit(FtOrNode node, Void data) {
        // Same as the ListComparisonExpr case except for the false flag; an empty child list
        // yields a logical selection with no operands, because the loop adds nothing.
        FtLogicalSelection selection = new FtLogicalSelection(false, buildOptions(node, data));
        for (FtSelectionNode child : node.getChildren()) {
            selection.addSelection(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public FtSelection visit(FtContainsNode node, Void data) {
        // The words expression is built with null rather than data; because data is Void, the two
        // are the same value.
        return new FtWordsSelection(node.getExpression().accept(exprBuilder, null), buildOptions(node, data));
    }

    @Override
    public FtSelection visit(ExceptExpr node, Void data) {
        // The list is sized to the number of not-in operands up front, and each operand is built
        // in order before the main selection is visited.
        List<FtSelection> notIns = Lists.newArrayListWithCapacity(node.getNotInSelections().size());
        for (FtSelectionNode child : node.getNotInSelections()) {
            notIns.add(child.accept(this, data));
        }
        // Java evaluates the arguments left to right, so the main selection is built after all
        // not-in operands and the options are built last.
        return new FtNotInSelection(node.getSelection().accept(this, data), notIns, buildOptions(node, data));
    }

    @Override
    public FtSelection visit(FtUnaryNotNode node, Void data) {
        // Wraps the single operand's built selection together with the node's own options; the
        // operand is built before the options.
        return new FtUnaryNotSelection(node.getSelection().accept(this, data), buildOptions(node, data));
    }

    @Override
    public FtSelection visit(SelectionExpr node, Void data) {
        // This visitor has no selection to build for ordinary expression, clause, declaration and
        // constructor nodes, so this visit and the matching ones below throw an internal exception
        // with no source location.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FtPositionalFilterNode node, Void data) {
        // buildOptions reads positional filters from their owning node instead of visiting them,
        // so a visit here means a filter was reached some other way; the token's location is
        // attached to the exception.
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "positional filter in unexpected location");
    }

    @Override
    public FtSelection visit(FtRangeNode node, Void data) {
        // Ranges are likewise consumed by buildRange rather than visited, and this rejection also
        // carries the token's location.
        throw new MinetraXQueryInternalException(node.getToken().createInfo(), "ft range in unexpected location");
    }

    @Override
    public FtSelection visit(AndExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(OrExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(CastExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(QNameTest node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ForClause2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(NamedTest node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(WildcardNameTest node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ComparisonExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ComparisonNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TextConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ContextItemExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(LetClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ElementConstructorExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(StringLiteral node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ParenthesizedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnaryExprB node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(InstanceOfExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TreatExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnaryExprC node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FlworExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(OrderByExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ForClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(CastableExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(GroupByClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(GroupedNodesExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(OptionsExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FunctionCallExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ExprWithArgs node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FunctionDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FunctionRefNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(BoundVariableExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ValidateExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(VariableRefExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FunctionCallNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ModuleDeclNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnaryBooleanNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(SequenceExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(PathExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(AxisStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(PredicateStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ModuleLikeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TypeSwitchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ArgsExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(CommentConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ProcessingInstructionConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(DocumentConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(NodeWrapper node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(AttributeConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ElementContent node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(VariableRefExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(VariableDecl node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ParamDecl node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(QuantifiedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(NumberLiteral node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(IfExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TypeAssertExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(FilterExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(PathExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnionExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(NamespaceExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(IntersectExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ArithmeticExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ComparisonExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(RangeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(UnaryExprA node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(StringConcatExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(InsertExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TupleBinder node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(TypeswitchCase node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ComputedConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(QuantifiedClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(WhereClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(ReturnClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public FtSelection visit(CatchClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

}
