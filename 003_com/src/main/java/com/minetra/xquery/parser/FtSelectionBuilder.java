package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.BooleanSelection;
import com.minetra.xquery.fts.xqft.MildNotSelection;
import com.minetra.xquery.fts.xqft.NotSelection;
import com.minetra.xquery.fts.xqft.PrimarySelection;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.EnumMap;
import java.util.List;

/**
 * Builds the full-text Selection tree from selection AST nodes. Only the all, any, term, not-in
 * and unary visits produce a result; every other visit throws, so a stray node shows up as an
 * internal error instead of being silently dropped.
 */
class FtSelectionBuilder implements ExprVisitor<Selection, Void> {
    private final AstToExprCompiler exprBuilder;


    /**
     * Plain expressions inside a selection (term operands, weight, window size, range bounds) are
     * compiled through this builder, while nested selections go back through this visitor.
     */
    FtSelectionBuilder(AstToExprCompiler exprBuilder) {
        this.exprBuilder = exprBuilder;
    }

    /**
     * Gathers the node's general options, TIMES, WEIGHT and positional filters into one
     * XqftOptions. When a TIMES or WEIGHT value is absent, its key is left unset rather than given
     * a default.
     */
    private XqftOptions buildOptions(BaseSelection ftSelection, Void data) {
        EnumMap<XqftOptions.GeneralXqftOptions, Object> optionsMap = ftSelection.getOptions();
        // A fresh empty map is made only when the node returns null. Otherwise TIMES and WEIGHT
        // are put into the same map that getOptions returned.
        if (optionsMap == null) optionsMap = Maps.newEnumMap(XqftOptions.GeneralXqftOptions.class);
        if (ftSelection.getTimes() != null)
            optionsMap.put(XqftOptions.GeneralXqftOptions.TIMES, buildRange(ftSelection.getTimes(), data));
        if (ftSelection.getWeight() != null)
            optionsMap.put(XqftOptions.GeneralXqftOptions.WEIGHT, ftSelection.getWeight().accept(exprBuilder, data));

        XqftOptions options = new XqftOptions(optionsMap);
        // When the node has no positional filters, setPositionalFilter is never called on the
        // result.
        if (!ftSelection.getPositionalFilters().isEmpty()) {
            List<Pair<XqftOptions.GeneralXqftOptions, Object>> positionalOpts = Lists.newArrayList();
            // Filters are appended in the node's own order, and a repeated filter type is added
            // again rather than merged. For example, two DISTANCE filters give two DISTANCE pairs
            // in the list.
            for (FtOptionsExpr pos : ftSelection.getPositionalFilters()) {
                switch (pos.getFilterType()) {
                    // WINDOW takes a single compiled expression, while DISTANCE takes a from/to
                    // range.
                    case WINDOW:
                        positionalOpts.add(Pair.of(XqftOptions.GeneralXqftOptions.WINDOW, pos.getExpr().accept(exprBuilder, data)));
                        break;
                    case DISTANCE:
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
     * A missing bound stays null in the ExpressionRange instead of being replaced by a default.
     * For example, a range with only a from value gives (fromExpr, null, exactly).
     */
    private XqftOptions.ExpressionRange buildRange(RangeSpec range, Void data) {

        return new XqftOptions.ExpressionRange
                (range.getFrom() == null ? null : range.getFrom().accept(exprBuilder, data),
                 range.getTo() == null ? null : range.getTo().accept(exprBuilder, data),
                 range.isExactly());

    }

    @Override
    public Selection visitFtAllNode(ChildListExpr node, Void data) {
        // The options are compiled before any child, so expressions in this node's options are
        // compiled ahead of its children's.
        BooleanSelection selection = new BooleanSelection(true, buildOptions(node, data));
        for (BaseSelection child : node.getChildren()) {
            // Clauses are added in source order.
            selection.addClause(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public Selection visitFtAnyNode(SequenceSelection node, Void data) {
        BooleanSelection selection = new BooleanSelection(false, buildOptions(node, data));

        for (BaseSelection child : node.getChildren()) {
            selection.addClause(child.accept(this, data));
        }
        return selection;
    }

    @Override
    public Selection visitFtTermNode(ExpressionSelection node, Void data) {
        // Passing null here is the same as passing data, since a Void parameter can only hold
        // null.
        return new PrimarySelection(node.getExpr().accept(exprBuilder, null), buildOptions(node, data));
    }

    @Override
    public Selection visitFtNotInNode(ExceptSelectionExpr node, Void data) {
        // Presized to the number of not-in selections, one Selection each.
        List<Selection> notIns = Lists.newArrayListWithCapacity(node.getNotInSelections().size());
        for (BaseSelection child : node.getNotInSelections()) {
            notIns.add(child.accept(this, data));
        }
        // Java evaluates arguments left to right. So the not-in selections, compiled above, come
        // first, then the main selection, then this node's options.
        return new MildNotSelection(node.getSelection().accept(this, data), notIns, buildOptions(node, data));
    }

    @Override
    public Selection visitFtUnaryNode(UnarySelection node, Void data) {
        // The operand is compiled before this node's options.
        return new NotSelection(node.getSelection().accept(this, data), buildOptions(node, data));
    }

    @Override
    public Selection visitFtUnknownNode(SelectionExpr node, Void data) {
        // A generic selection node has no translation here. Reaching it means the parser produced
        // a node this builder does not handle.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    /**
     * Positional filters are read from a selection's filter list in buildOptions and are never
     * visited directly. Arriving here means one sits outside such a list, and the node's token is
     * passed along for the error location.
     */
    @Override
    public Selection visitFtPositionalNode(FtOptionsExpr node, Void data) {
        throw new MinetraXQueryInternalException(node.getToken().exprInfo(), "positional filter in unexpected location");
    }

    /**
     * Ranges are compiled by buildRange as part of TIMES or DISTANCE and are never visited
     * directly. The node's token is passed along for the error location.
     */
    @Override
    public Selection visitFtRangeNode(RangeSpec node, Void data) {
        throw new MinetraXQueryInternalException(node.getToken().exprInfo(), "ft range in unexpected location");
    }

    @Override
    public Selection visitFtStringNode(SequenceExpr3 node, Void data) {
        // This and all the following visits carry no token and throw the same internal error. None
        // of these node kinds may appear where a selection is expected.
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtLiteralNode(ArithmeticExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtStemNode(UnaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtThesaurusNode(ComputedNodeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtStopWordNode(VariableBindingExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtWildcardNode(NameTestExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtCaseNode(SchemaNameTestExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtDistanceNode(ComparisonExpr3 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtWindowNode(ComparisonExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtDiacriticNode(TextLiteralExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtLanguageNode(EmptyPathExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtWeightNode(VariableBinding node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtScoreNode(ElementConstructor node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtScopeNode(StringLiteralExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSentenceNode(GroupExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtParagraphNode(WrappedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMatchNode(ParenthesizedExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtBooleanNode(NamedStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSynonymNode(SingleOperandExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtStemmingNode(OperandExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMiscNode(FlworExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtOptionNode(OrderedFlworExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtPhraseNode(ForClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtNearNode(BooleanExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtRangeFilterNode(GroupByClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtFilterNode(GroupKeyNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtOrderedNode(ContextOptionsNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtTimesNode(FunctionCallNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtExactNode(ExprWrapper node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtWordNode(FunctionDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSpecialNode(FunctionCallExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtBaseNode(EmptyExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtIgnoreNode(VariableRef2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtUnionNode(WindowClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtContextNode(VariableRef node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtEntityNode(NameTestExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtRelationNode(NamespaceDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtCompoundNode(WrapperExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtPunctuationNode(SequenceExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtAnalyzerNode(PathNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtTokenNode(AxisStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtQueryNode(PredicateStep node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSearchNode(SimpleMapExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMatchOptionNode(ParenthesizedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSubtreeNode(RootedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtLookupNode(BooleanExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtResultNode(SequenceExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSelectionOptionNode(ForExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtTagNode(ComparisonExpr2 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtFieldNode(CopyModifyExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtGroupNode(TypeAssertExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMarkerNode(TypeSwitchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtOffsetNode(PassThroughExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtPrefixNode(VariableTupleExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSuffixNode(VariableRef3 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtStrictNode(ParamDeclaration node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtBoundaryNode(StringLiteralExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtLocaleNode(NumberLiteral node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSpanNode(IfNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtCounterNode(TypeAssertNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMildNode(RangeExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtMeanNode(DistinctExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtCaseInsensitiveNode(SequenceExpr4 node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSortNode(NamespaceDeclExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtInclusiveNode(BinaryBoolExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtBlockNode(SingleValueBinaryNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtCollationNode(BinaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtHighlightNode(ScopedBinaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtTokenizerNode(EnclosedExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtNormalizerNode(ValueBinaryExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtGrammarNode(InsertNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtStopListNode(VariableTupleNode node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtDictionaryNode(CastExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtSnippetNode(LabeledBlockExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtFuzzyNode(SwitchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtNegationNode(CaseClause node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtPhoneticNode(TryCatchExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

    @Override
    public Selection visitFtFlagNode(NameTestListExpr node, Void data) {
        throw new MinetraXQueryInternalException("unexpected visit in ft selection builder");
    }

}
