/*
 * Base node of the path tree that plans index lookups and evaluates path predicates. The type code
 * fixed at construction picks the kind of node, and most is* tests read it, while subclasses
 * override the rest. Once the tree is built, setParent links the children and finishInit fills
 * each node's conditions and lets subclasses push them down. countPredicates then numbers every
 * node that carries an expression, so that its value can be found in the PredicateHolder array of
 * an evaluation. Debug printing, plan visiting and index matching all walk the same children list.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.PathSpec;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A node of the path tree that PathStepBuilder compiles for PathExpr2: steps (root, child,
 * descendant, descendant-or-self), predicates, and/or and the comparison operators. The type
 * codes are those of PathStepBuilder.createPnode: 0 root, 1 child, 2 descendant,
 * 3 descendant-or-self, 4 predicate, 5 boolean, 6 and, 7 or, 8 to 19 the comparisons (even
 * codes value comparisons, odd codes general ones: eq, lt, le, gt, ge, ne), 20 to 22 and 26 to 28
 * starts-with, ends-with and contains, 23 full-text search, 24 exists, 25 ftcontains.
 *
 * @minetra.:internal used internally by the query engine
 */
public abstract class Pnode implements PlanVisitable
{
    /**
     * One of the type codes listed above; it is final, so the kind of a node never changes.
     */
    private final short stepType;
    private final boolean negated;
    /**
     * For steps, the node test as the methods below read it: 0 a name test (matchQName needs it),
     * 1 node(), 2 text(), 3 comment(), 4 processing-instruction(), 8 attribute(), 9 document().
     */
    private short subtype;
    private QName qName;
    /**
     * The expression of this node: the source of a root step, the predicate expression or the
     * compared value.
     */
    XQueryExpr operand;
    /**
     * The order of this list is the order in which predicate indexes are handed out and children
     * are visited.
     */
    private final List<Pnode> children = new ArrayList<Pnode>();
    /**
     * Both lists are refilled by prepare; with the collectConditions of this class, each holds
     * just the node itself.
     */
    private final List<Pnode> contextConditions = new ArrayList<Pnode>();
    private final List<Pnode> localConditions = new ArrayList<Pnode>();
    private PathStepNode parentStep;
    private Pnode parent;
    /**
     * -1 until countPredicates gives the node an index; reset sets it back.
     */
    private int predicateIndex = -1;
    private boolean exprIsConstant;
    /**
     * -1 means no order spec; ascending only counts when this is 0 or more.
     */
    private int orderSpecIndex = -1;
    private boolean ascending = true;
    private boolean emptyGreatest;
    private String collator;
    private Selection ftsSelection;


    Pnode(final short stepType, final boolean negated)
    {
        this.stepType = stepType;
        this.negated = negated;
    }


    /**
     * Null-safe: two null names match, a null never matches a name.
     */
    static boolean qnamesMatch(final QName q1, final QName q2)
    {
        return q1 == null ? q2 == null : q1.equals(q2);
    }


    /**
     * The type code of this node.
     */
    final short getOperatorType()
    {
        return stepType;
    }


    boolean isSameKind(final Pnode other)
    {
        // A null other gives false rather than an exception.
        return other != null && other.stepType == stepType;
    }


    List<Pnode> getChildren()
    {
        return children;
    }


    List<Pnode> getContextConditions()
    {
        return contextConditions;
    }


    List<Pnode> getLocalConditions()
    {
        return localConditions;
    }


    Pnode getParent()
    {
        return parent;
    }


    /**
     * Makes this node the parent of its children, the whole tree down.
     */
    void setParent(final Pnode parent)
    {
        // Children are linked to this node, not to the given parent, so a call on the root with
        // null links the whole tree below it.
        this.parent = parent;
        for (final Pnode c : children) {
            c.setParent(this);
        }
    }


    PathStepNode getParentStep()
    {
        return parentStep;
    }


    void setParentStep(final PathStepNode parent)
    {
        this.parentStep = parent;
    }


    /**
     * Called once the tree is built: sets the parent steps, prepares every node and pushes the
     * conditions down.
     */
    void finishInit()
    {
        // The node that finishInit is called on is treated as a tree root without a parent step.
        setParentStep(null);
        // Conditions are gathered before postProcess, so propagateConditions works on lists that
        // are already filled.
        prepare();
        postProcess();
    }


    /**
     * A node's own condition is its first context and local condition.
     */
    void prepare()
    {
        // Clearing first lets a repeated call rebuild the lists instead of appending duplicates.
        contextConditions.clear();
        localConditions.clear();
        collectConditions(contextConditions);
        localConditions.addAll(contextConditions);
    }


    void postProcess()
    {
        // A node pushes its conditions down before its children process theirs, so each child
        // already holds what its parent sent.
        propagateConditions();
        for (final Pnode c : children) {
            c.postProcess();
        }
    }


    void propagateConditions()
    {
    }


    void collectConditions(final List<Pnode> conditions)
    {
        conditions.add(this);
    }


    /**
     * The conditions this node stands for, an and split into its parts.
     */
    List<Pnode> getConjuncts()
    {
        final List<Pnode> pnodes = new ArrayList<Pnode>();
        collectConditions(pnodes);
        return pnodes;
    }


    /**
     * The context conditions pushed down to this node from outside (see
     * OrPathNode.propagateConditions), which an index lookup here need not check again.
     */
    Set<Pnode> getRedundantConditions()
    {
        // Example: with context conditions {A, B} and conjuncts {A}, the result is {B}. In this
        // class both hold only the node itself, so the set is empty.
        final Set<Pnode> redundant = new HashSet<Pnode>(contextConditions);
        redundant.removeAll(getConjuncts());
        return redundant;
    }


    /**
     * The node whose name a condition tests.
     */
    Pnode getNameNode()
    {
        return this;
    }


    /**
     * Clears the per-evaluation state of the tree; predicate indexes are assigned again by
     * countPredicates.
     */
    void reset()
    {
        // exprIsConstant is not cleared here; it is recomputed when countPredicates assigns an
        // index again.
        predicateIndex = -1;
        for (final Pnode c : children) {
            c.reset();
        }
    }


    void clearCaches()
    {
    }


    /**
     * Gives each node with an expression or a full-text selection the next predicate index,
     * children in list order. Returns the next free index.
     */
    int countPredicates(int next)
    {
        // Example: counted from 0, a root with no expression whose two children each carry one
        // gives the children 0 and 1 and returns 2. findPredicate and getPredicate depend on this
        // having run.
        if (operand != null || getFullTextSelection() != null) {
            predicateIndex = next++;
            // Only meaningful on nodes that received an index.
            exprIsConstant = isConstantOperand();
        }
        for (final Pnode c : children) {
            next = c.countPredicates(next);
        }
        return next;
    }


    /**
     * The index of this node's predicate value in the holders of an evaluation, -1 if it has none.
     */
    int getConditionValue()
    {
        // Returns the same index as getExprId.
        return predicateIndex;
    }


    PredicateHolder findPredicate(final PredicateHolder[] predicates)
    {
        // A node without an index yields null instead of reading slot -1.
        return predicateIndex < 0 ? null : predicates[predicateIndex];
    }


    PredicateHolder getPredicate(final EvaluationContext result)
    {
        return predicateIndex < 0 ? null : result.getPredicate(predicateIndex);
    }


    int getExprId()
    {
        return predicateIndex;
    }


    public XQueryExpr getExpr()
    {
        return operand;
    }


    Selection getFullTextSelection()
    {
        return ftsSelection;
    }


    void setFtsSelection(final Selection ftsSelection)
    {
        this.ftsSelection = ftsSelection;
    }


    boolean isExprConstant()
    {
        return exprIsConstant;
    }


    boolean isConstantOperand()
    {
        return isVariableFree();
    }


    boolean hasPrecomputedValue()
    {
        // Reads exprIsConstant, so it is false until countPredicates has given this node an index.
        return isExprConstant();
    }


    public boolean isNegated()
    {
        return negated;
    }


    boolean hasNegation()
    {
        // Searches the whole subtree, so a negated node at any depth counts.
        if (negated) {
            return true;
        }
        for (final Pnode c : children) {
            if (c.hasNegation()) {
                return true;
            }
        }
        return false;
    }


    boolean usesNotOrOr()
    {
        // True when this node, or any node below it, is negated or is a disjunction.
        return hasNegation() || isDisjunction() || hasDisjunction();
    }


    private boolean hasDisjunction()
    {
        for (final Pnode c : children) {
            if (c.isDisjunction() || c.hasDisjunction()) {
                return true;
            }
        }
        return false;
    }


    short getSubtype()
    {
        return subtype;
    }


    void setSubtype(final short subtype)
    {
        this.subtype = subtype;
    }


    public QName getQName()
    {
        return qName;
    }


    void setQName(final QName qName)
    {
        this.qName = qName;
    }


    int getOrderSpecIndex()
    {
        return orderSpecIndex;
    }


    /**
     * The 1-based position of this node's order spec, 0 when it has none.
     */
    int getOrderPosition()
    {
        // Example: index 0 gives position 1, and the default -1 gives 0.
        return orderSpecIndex + 1;
    }


    void setOrderSpecIndex(final int orderSpecIndex)
    {
        this.orderSpecIndex = orderSpecIndex;
    }


    /**
     * Ascending and descending tell the direction of the order spec this node takes; a node with
     * no order spec is neither.
     */
    boolean isAscending()
    {
        // ascending starts true, so without the index check every node would report ascending.
        return orderSpecIndex >= 0 && ascending;
    }


    boolean isDescending()
    {
        return orderSpecIndex >= 0 && !ascending;
    }


    void setAscending(final boolean ascending)
    {
        this.ascending = ascending;
    }


    boolean isEmptyGreatest()
    {
        return emptyGreatest;
    }


    void setEmptyGreatest(final boolean emptyGreatest)
    {
        this.emptyGreatest = emptyGreatest;
    }


    String getCollator()
    {
        return collator;
    }


    void setCollator(final String collator)
    {
        this.collator = collator;
    }


    /**
     * Takes the order spec of the order info when this node or a node below it lies on the
     * ordered path fragment.
     */
    void setOrderInfo(final OrderInfoHolder.OrderInfo info, final int position)
    {
        // Hands collectOrderInfo the info's path fragment as the current step. In this class that
        // hook does nothing, so only subclasses take an order spec.
        collectOrderInfo(info, info.getPathFragment());
    }


    void collectOrderInfo(final OrderInfoHolder.OrderInfo orderInfo, final Pnode currentStep)
    {
    }


    /* Kinds of node, from the type code. */

    boolean isRoot()
    {
        return false;
    }


    boolean isRootStep()
    {
        return isRoot();
    }


    boolean isPathStep()
    {
        return false;
    }


    boolean isAxisStep()
    {
        return false;
    }


    boolean isChildAxis()
    {
        // Codes 1 to 3 name the axis directly; isAxisStep and isPathStep stay false in this class.
        return stepType == 1;
    }


    boolean isDescendantAxis()
    {
        return stepType == 2;
    }


    boolean isDescendantOrSelfAxis()
    {
        return stepType == 3;
    }


    /**
     * A step whose node test is document() (subtype 9).
     */
    boolean isDocumentStep()
    {
        // isAxisStep is false here, so only a subclass that reports itself as an axis step can be
        // a document step.
        return isAxisStep() && subtype == 9;
    }


    /**
     * The root step stands for the context node itself.
     */
    boolean isSelfStep()
    {
        return isRoot();
    }


    /**
     * Matches the name test of this step against an index path step: 0 for no match, 2 for an
     * exact name match, 1 when the index step has no name and so takes any name.
     */
    int matchQName(final PathSpec spec)
    {
        // A nameless index step is checked before the subtype, so even a text() step gets 1. A
        // name test (subtype 0) whose QName the spec accepts gets 2, and a name test the spec
        // rejects gets 0.
        if (spec.getLocalName() == null) {
            return 1;
        }
        if (subtype == 0 && spec.matchesName(qName)) {
            return 2;
        }
        return 0;
    }


    boolean isDescendantStep()
    {
        return false;
    }


    boolean isAncestorStep()
    {
        return false;
    }


    boolean includesSelf()
    {
        return false;
    }


    /**
     * An attribute step is a child step whose node test is attribute() (subtype 8).
     */
    boolean isAttributeAxis()
    {
        // Combines code 1 with subtype 8: an attribute test on a descendant step is not an
        // attribute axis.
        return isChildAxis() && subtype == 8;
    }


    boolean isExistsStep()
    {
        return stepType == 24;
    }


    /* Path steps by their node test: node(), text(), comment(), processing-instruction(). */

    boolean isNodeTestStep()
    {
        // Each of these tests also needs isPathStep, which only subclasses make true.
        return isPathStep() && subtype == 1;
    }


    boolean isTextStep()
    {
        return isPathStep() && subtype == 2;
    }


    boolean isCommentStep()
    {
        return isPathStep() && subtype == 3;
    }


    boolean isProcessingInstructionStep()
    {
        return isPathStep() && subtype == 4;
    }


    /**
     * A lookup that only tests that a node is there: an exists test or a node() step.
     */
    boolean matchesNode()
    {
        return isExistsStep() || isNodeTestStep();
    }


    /**
     * A step with a path below it, which the lookup step stands for as a whole.
     */
    boolean hasSubPath()
    {
        // asPathStep is null for nodes that are not path steps, which then report no sub-path.
        return asPathStep() != null && asPathStep().hasChild();
    }


    PathStepNode getSubPath()
    {
        return asPathStep() == null ? null : asPathStep().getChild();
    }


    /**
     * A lookup by the compared value, one key of possibly several per node.
     */
    boolean isKeyComparison()
    {
        return isComparisonStep();
    }


    /**
     * A range comparison, which can join another on the same index value as its limit.
     */
    boolean isSecondaryCandidate()
    {
        // isComparisonStep is false here, so only subclasses qualify. Example: a > 10 (code 15) is
        // a lower bound; a = 10 (9) and a != 10 (19) are not candidates.
        return isComparisonStep() && (isLowerBound() || isUpperBound());
    }


    boolean isPredicate()
    {
        return false;
    }


    /**
     * A predicate step with an expression; its value decides by number (a position) or by
     * boolean, and PredicateHolder evaluates it once when it binds no variable.
     */
    boolean isNumericPredicate()
    {
        return isPredicate() && operand != null;
    }


    boolean isAnd()
    {
        return false;
    }


    boolean isDisjunction()
    {
        return false;
    }


    boolean isBooleanOperator()
    {
        return false;
    }


    boolean isComparisonStep()
    {
        return false;
    }


    boolean isAttributeExistsTest()
    {
        return false;
    }


    boolean isValueComparison()
    {
        // Example: 8 (eq) and 10 (lt) are even and so value comparisons; 9 (=) and 11 (<) are odd
        // and so general ones.
        return stepType >= 8 && stepType <= 19 && stepType % 2 == 0;
    }


    boolean isGeneralComparison()
    {
        return stepType >= 8 && stepType <= 19 && stepType % 2 == 1;
    }


    boolean isGeneralEq()
    {
        return stepType == 9;
    }


    boolean isValueEq()
    {
        return stepType == 8;
    }


    boolean isEquality()
    {
        return stepType == 8 || stepType == 9;
    }


    boolean isLessThan()
    {
        // Each pair holds the value form and then the general form of one operator.
        return stepType == 10 || stepType == 11;
    }


    boolean isLessOrEqual()
    {
        return stepType == 12 || stepType == 13;
    }


    boolean isGreaterThan()
    {
        return stepType == 14 || stepType == 15;
    }


    boolean isGreaterOrEqual()
    {
        return stepType == 16 || stepType == 17;
    }


    boolean isStartsWith()
    {
        // Codes 20 to 22 and 26 to 28 are two sets of the same three string tests, so each test
        // accepts one code from each set.
        return stepType == 20 || stepType == 26;
    }


    boolean isEndsWith()
    {
        return stepType == 21 || stepType == 27;
    }


    boolean isContains()
    {
        return stepType == 22 || stepType == 28;
    }


    boolean isMinetraFts()
    {
        return stepType == 23;
    }


    boolean isFtContains()
    {
        return stepType == 25;
    }


    boolean isComparison()
    {
        return stepType >= 8 && stepType <= 19;
    }


    /**
     * ne and != compare for inequality.
     */
    boolean isInequality()
    {
        return stepType == 18 || stepType == 19;
    }


    /**
     * gt and ge give a lower bound for the compared value, lt and le an upper bound.
     */
    boolean isLowerBound()
    {
        return isGreaterThan() || isGreaterOrEqual();
    }


    boolean isUpperBound()
    {
        return isLessThan() || isLessOrEqual();
    }


    /**
     * A general = comparison matches when the value is in the set of predicate values.
     */
    boolean canUseValueSet()
    {
        // The value form eq (8) is not included.
        return stepType == 9;
    }


    boolean isPositional()
    {
        return false;
    }


    boolean isPositional2()
    {
        return isPositional();
    }


    boolean dependsOnPosition()
    {
        return false;
    }


    boolean isVariableFree()
    {
        return true;
    }


    /**
     * A node depends on document order when a predicate below it depends on the position.
     */
    boolean isOrderDependent()
    {
        for (final Pnode c : children) {
            // Recurses through all descendants, so one position-dependent predicate at any depth
            // makes every node above it order dependent.
            if (c.dependsOnPosition() || c.isOrderDependent()) {
                return true;
            }
        }
        return false;
    }


    boolean isStreamable()
    {
        return false;
    }


    int getSizeEstimate()
    {
        return 3;
    }


    /**
     * A negation below this node keeps it from being served as one index lookup.
     */
    boolean isIndexUseBlocked()
    {
        return hasNegation();
    }


    /**
     * A position predicate given as a literal number, as in [2].
     */
    boolean hasLiteralPosition()
    {
        // Reads exprIsConstant, so it stays false until countPredicates has run.
        return isNumericPredicate() && isExprConstant();
    }


    /**
     * A node test with no name to match takes a node of any name.
     */
    boolean isAnyKind()
    {
        return qName == null;
    }


    /**
     * A predicate on the root that depends on the position counts over the whole root sequence,
     * so it cannot be evaluated library root by library root.
     */
    boolean isFlatRoot()
    {
        // dependsOnPosition is false in this class, so only subclasses can be flat roots.
        return dependsOnPosition();
    }


    /**
     * The step of the main path that takes the order specs (marked by markOrdered), or null.
     */
    PathStepNode getOrderingStep()
    {
        // Walks down the chain of child steps from this one, not through predicates; the first
        // ordered step found is returned.
        for (PathStepNode s = asPathStep(); s != null; s = s.getChild()) {
            if (s.isOrdered()) {
                return s;
            }
        }
        return null;
    }


    boolean hasOrdering()
    {
        return getOrderingStep() != null;
    }


    /**
     * True when every step from the root down to this one is a child step.
     */
    boolean isOnlyChildren()
    {
        // Walks up parent steps until the root step, which is not tested itself. A node that is
        // not a path step never enters the loop and so returns true.
        for (PathStepNode s = asPathStep(); s != null && !s.isRoot(); s = s.getParentStep()) {
            if (!s.isChildAxis()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Comparison steps test a value, which an index lookup can take as its key.
     */
    boolean hasValueCondition()
    {
        return isComparisonStep();
    }


    RootPathStep getRoot()
    {
        // A node not yet placed under a step has no root.
        return parentStep == null ? null : parentStep.getRoot();
    }


    public PathStepNode asPathStep()
    {
        return null;
    }


    AndPnode asAnd()
    {
        return null;
    }


    OrPathNode asOrNode()
    {
        return null;
    }


    ValueComparisonStep asComparisonStep()
    {
        return null;
    }


    int getKeyIndex()
    {
        return orderSpecIndex;
    }


    short getIndexValueType()
    {
        return 0;
    }


    Pnode addToKeyList(final IndexKeyList keyList)
    {
        // The key index is the order spec index, so a node without an order spec is added with -1.
        keyList.addStep(this, getKeyIndex());
        return this;
    }


    void collectQNames(final List<QName> qnames)
    {
        for (final Pnode c : children) {
            c.collectQNames(qnames);
        }
    }


    List<QName> getQNames()
    {
        final List<QName> qnames = new ArrayList<QName>();
        collectQNames(qnames);
        return qnames;
    }


    /**
     * Whether a result row matches this node; true means a constant false predicate was found.
     */
    boolean evaluate(final QueryContext2 context, final PredicateHolder[] predicates)
    {
        return false;
    }


    /**
     * Scores this node for one node of the result: -1 when it does not match.
     */
    abstract double scoreNode(EvaluationContext result, XQueryValue node, PathExprStep step, int contextPosition);


    /**
     * Matches this node against an index path; returns the node where the indexed value is read,
     * or null when the index does not fit.
     */
    Pnode applyIndex(final QueryContext2 context, final PathSpec value, final MinetraIndex index,
                     final int vt, final boolean hasFTS, final PredicateHolder[] predicates,
                     final boolean finalStepIsDescandantAxis, final IndexPlanDebug2 queryPlanDebug,
                     final IndexOptimizerDebug mvicDebug, final PathStepWithCondition pathPlan)
    {
        // Null here means no index fits; nodes that can be served from an index override this.
        return null;
    }


    final ExternallyOptimizableCondition getExternalCondition(final QueryContext2 context,
                                                            final PredicateHolder[] predicates,
                                                            final boolean optimizerDebugEnabled)
    {
        // This method is final, so subclasses change the result only through toExternalCondition.
        return toExternalCondition(context, predicates, optimizerDebugEnabled);
    }


    abstract ExternallyOptimizableCondition toExternalCondition(QueryContext2 context, PredicateHolder[] predicates,
                                                                boolean optimizerDebugEnabled);


    ExternallyOptimizableCondition nonOptimizableCondition(final boolean optimizerDebugEnabled)
    {
        // Without debugging, the condition carries null instead of the printed node.
        return ExternallyOptimizableCondition.NonoptimizableEOCondition.of(toDebugString(optimizerDebugEnabled));
    }


    /**
     * The printed form of this node when optimizer debugging is on, else null.
     */
    String toDebugString(final boolean optimizerDebugEnabled)
    {
        return optimizerDebugEnabled ? toString() : null;
    }


    String getDisplayName()
    {
        return operatorName();
    }


    /**
     * The operator as written in a query; the class name for nodes that are no operator.
     */
    String operatorName()
    {
        // Only the comparison codes have an operator spelling; every other node prints as the
        // simple name of its class.
        switch (stepType) {
            case 8: return "eq";
            case 9: return "=";
            case 10: return "lt";
            case 11: return "<";
            case 12: return "le";
            case 13: return "<=";
            case 14: return "gt";
            case 15: return ">";
            case 16: return "ge";
            case 17: return ">=";
            case 18: return "ne";
            case 19: return "!=";
            default: return getClass().getSimpleName();
        }
    }


    NameTest createNameTest(final EvaluationContext result)
    {
        return new NameTest(getQName());
    }


    String getAxisName()
    {
        // The axis, step and root names all fall back to the display name, which is the operator
        // name unless a subclass overrides it.
        return getDisplayName();
    }


    String getStepName()
    {
        return getDisplayName();
    }


    String getRootName()
    {
        return getDisplayName();
    }


    /**
     * Prints a negated node as not(...).
     */
    void print(final PrintWriter printStream, final boolean fromStep)
    {
        if (negated) {
            // The negated step is printed with fromStep false, whatever the caller passed.
            printStream.print("not(");
            printStep(printStream, false);
            printStream.print(')');
        } else {
            printStep(printStream, fromStep);
        }
    }


    void printStep(final PrintWriter printStream, final boolean fromStep)
    {
        printStream.print(getDisplayName());
    }


    void printPlan(final PrintWriter printStream, final boolean fromStep)
    {
        print(printStream, fromStep);
    }


    /**
     * Prints the tree from this node for the debug output; the root prints as its plan.
     */
    public void printTree(final PrintWriter printStream, final boolean fromStep)
    {
        // printTree leads to printPlan, then print, then printStep; a subclass can change the
        // output at any of these levels.
        printPlan(printStream, fromStep);
    }


    /**
     * The depth of this node in the steps of the path: 0 for the root.
     */
    public int getLevel()
    {
        int level = 0;
        // Counts parent steps: a node with no parent step is at 0, and a node whose parent step is
        // a root without a parent is at 1.
        for (PathStepNode s = parentStep; s != null; s = s.getParentStep()) {
            level++;
        }
        return level;
    }


    @Override
    public String toString()
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // Prints into an in-memory buffer; the flush makes sure all the text reached the
        // StringWriter before it is read.
        printPlan(pw, false);
        pw.flush();
        return sw.toString();
    }


    public String getElementName()
    {
        return getClass().getSimpleName();
    }


    public void visitAttributes(final PlanVisitor.AttributeSink sink)
    {
        describe(sink);
    }


    public void visitChildren(final PlanVisitor visitor)
    {
        // Goes through acceptVisitor, so a subclass overriding that method changes the plan visit
        // as well.
        acceptVisitor(visitor);
    }


    void describe(final PlanVisitor.AttributeSink attributes)
    {
        addVisitorProperties(attributes);
    }


    void addVisitorProperties(final PlanVisitor.AttributeSink visitor)
    {
        // negated is always written; name and order spec index only when they are set.
        visitor.setAttribute("negated", negated);
        if (qName != null) {
            visitor.setAttribute("name", qName);
        }
        if (orderSpecIndex >= 0) {
            visitor.setAttribute("orderSpecIndex", orderSpecIndex);
        }
    }


    /**
     * Visits the expression of this node, then the children.
     */
    void acceptVisitor(final PlanVisitor visitor)
    {
        // The expression is visited before the children.
        if (operand != null) {
            visitor.visit(operand);
        }
        for (final Pnode c : children) {
            visitor.visit(c);
        }
    }
}
