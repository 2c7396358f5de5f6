/*
 * Builds a mutable tree of step builders for a path expression and compiles it into Pnode objects
 * through PathNodeFactory. Each builder carries a numeric type code; nextStep links the following
 * step, or the left operand of an and/or node, and predicateStep holds the filter, or the right
 * operand. Static factories create root, and, or, predicate, boolean and exists builders, while
 * combineNodes and combineSteps fold lists of builders into balanced and/or trees, first trying to
 * merge alternatives that differ only in their compared value. compile and getPnode call
 * createPnode, which recurses through both links and picks a factory method by type.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.fts.xqft.Selection;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.Variable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public final class PathStepBuilder {
    /**
     * Following step in the path; for and/or builders this holds the left operand.
     */
    private PathStepBuilder nextStep;
    /**
     * Filter attached to this step; for and/or builders this holds the right operand. addPredicate
     * wraps extra filters in and-builders here.
     */
    private PathStepBuilder predicateStep;
    private boolean negated;
    /**
     * Stays -1 unless an ordering spec is set; it is passed as is to the factory methods that
     * accept it.
     */
    private int orderSpecIndex = -1;
    private boolean ascending;
    private boolean emptyGreatest;
    private String collator;
    private Variable nodeVar;
    private Variable positionVar;
    private PredicateExpr.PredicateType predicateType;
    private XQueryExpr expr;
    /**
     * A builder whose type stays at -1 makes createPnode throw MinetraXQueryInternalException.
     */
    private short type = -1;
    private QName qName;
    /**
     * collectAttributeNames only accepts subtype 7, so the -1 default rules a builder out of
     * attribute merging.
     */
    private short subtype = -1;
    private NamespaceContext2.PrefixScope namespaceScope;
    private String metadataKey;
    private XQueryExpr ftsOptions;
    private Selection selectionPred;
    private Variable scoreVar;

    public void setFtsOptions(final XQueryExpr ftsOptions) {
        this.ftsOptions = ftsOptions;
    }

    public void setSelectionPred(final Selection selPred) {
        selectionPred = selPred;
    }

    public void setMetadataKey(final String metadatakey) {
        metadataKey = metadatakey;
    }

    public void setScoreVar(Variable scoreVar) {
        this.scoreVar = scoreVar;
    }

    public void setNodeVar(Variable nodeVar) {
        this.nodeVar = nodeVar;
    }

    public void setPositionVar(Variable positionVar) {
        this.positionVar = positionVar;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setOrderSpecIndex(int orderSpecIndex) {
        this.orderSpecIndex = orderSpecIndex;
    }

    public void setCollator(String collator) {
        this.collator = collator;
    }

    public boolean isNegated() {
        return negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public PathStepBuilder getNextStep() {
        return this.nextStep;
    }

    public void setNextStep(PathStepBuilder next) {
        this.nextStep = next;
    }

    public PathStepBuilder getPredicateStep() {
        return this.predicateStep;
    }

    public void setPredicateStep(PathStepBuilder pred) {
        this.predicateStep = pred;
    }

    short getType() {
        return type;
    }

    /**
     * Type 4 is the code createPredicate assigns.
     */
    public boolean isPredicate() {
        return type == 4;
    }

    boolean isChild() {
        return type == 1;
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setSubtype(short subtype) {
        this.subtype = subtype;
    }

    public void setQName(QName qName) {
        this.qName = qName;
    }

    public XQueryExpr getExpr() {
        return expr;
    }

    public void setExpr(XQueryExpr expr) {
        this.expr = expr;
    }

    public NamespaceContext2.PrefixScope getNamespaceScope() {
        return namespaceScope;
    }

    public void setNamespaceScope(NamespaceContext2.PrefixScope namespaceScope) {
        this.namespaceScope = namespaceScope;
    }

    /**
     * Type 0; createPnode passes expr to createRootNode and next must compile to a PathStepNode or
     * the cast there fails.
     */
    public static PathStepBuilder createRoot(final XQueryExpr expr, final PathStepBuilder next) {
        PathStepBuilder rootNodeBuilder = new PathStepBuilder();
        rootNodeBuilder.setType((short) 0);
        rootNodeBuilder.setExpr(expr);
        rootNodeBuilder.setNextStep(next);
        return rootNodeBuilder;
    }

    /**
     * Type 6; createPnode compiles next and pred and passes them as the two operands of
     * createAndNode.
     */
    public static PathStepBuilder createAnd(final PathStepBuilder next, final PathStepBuilder pred) {
        PathStepBuilder andNodeBuilder = new PathStepBuilder();
        andNodeBuilder.setType((short) 6);
        andNodeBuilder.setNextStep(next);
        andNodeBuilder.setPredicateStep(pred);
        return andNodeBuilder;
    }

    /**
     * Type 24; emptyGreatest and negated keep their false defaults unless set later.
     */
    public static PathStepBuilder createExists(
            final int orderSpecIndex,
            final boolean ascending,
            final String collator,
            final QName qName
    ) {
        PathStepBuilder existsNodeBuilder = new PathStepBuilder();
        existsNodeBuilder.setType((short) 24);
        existsNodeBuilder.setOrderSpecIndex(orderSpecIndex);
        existsNodeBuilder.setCollator(collator);
        existsNodeBuilder.setAscending(ascending);
        existsNodeBuilder.setQName(qName);
        return existsNodeBuilder;
    }

    /**
     * Type 5; a null variable argument leaves the matching field unset.
     */
    public static PathStepBuilder createBoolean(
            final Variable nodeVar,
            final Variable positionVar,
            final Variable scoreVar
    ) {
        PathStepBuilder booleanNodeBuilder = new PathStepBuilder();
        booleanNodeBuilder.setType((short) 5);
        if (nodeVar != null) {
            booleanNodeBuilder.setNodeVar(nodeVar);
        }
        if (positionVar != null) {
            booleanNodeBuilder.setPositionVar(positionVar);
        }
        if (scoreVar != null) {
            booleanNodeBuilder.setScoreVar(scoreVar);
        }
        return booleanNodeBuilder;
    }

    /**
     * Type 4; the predicate type is stored only here because its setter is private.
     */
    public static PathStepBuilder createPredicate(
            final PredicateExpr.PredicateType normal,
            final Variable nodeVar,
            final Variable positionVar
    ) {
        PathStepBuilder predicateNodeBuilder = new PathStepBuilder();
        predicateNodeBuilder.setType((short) 4);
        predicateNodeBuilder.setPredicateType(normal);
        predicateNodeBuilder.setNodeVar(nodeVar);
        predicateNodeBuilder.setPositionVar(positionVar);
        return predicateNodeBuilder;
    }

    private void setPredicateType(PredicateExpr.PredicateType predicateType) {
        this.predicateType = predicateType;
    }

    /**
     * Type 7, mirroring createAnd: left operand in nextStep, right operand in predicateStep.
     */
    public static PathStepBuilder createOr(
            final PathStepBuilder leftChildBuilder,
            final PathStepBuilder rightChildBuilder
    ) {
        PathStepBuilder orNodeBuilder = new PathStepBuilder();
        orNodeBuilder.setType((short) 7);
        orNodeBuilder.setNextStep(leftChildBuilder);
        orNodeBuilder.setPredicateStep(rightChildBuilder);
        return orNodeBuilder;
    }

    /**
     * Conjoins builders, keeping non-negated ones on the left and negated ones on the right.
     * Example: [a, not b, c] gives and(and(a, c), not b); when every builder has the same negation
     * the original order is kept in one balanced tree.
     */
    public static PathStepBuilder combineNodes(List<PathStepBuilder> nodeList) {
        List<PathStepBuilder> nonnegatedNodeList = new ArrayList<>();
        List<PathStepBuilder> negatedNodeList = new ArrayList<>();
        for (PathStepBuilder pnodeBuilder : nodeList) {
            if (!pnodeBuilder.isNegated()) {
                nonnegatedNodeList.add(pnodeBuilder);
            } else {
                negatedNodeList.add(pnodeBuilder);
            }
        }
        if ((negatedNodeList.size() == 0) || (nonnegatedNodeList.size() == 0)) {
            return buildBalancedAnd(nodeList);
        }
        PathStepBuilder nonnegatedBuilder = buildBalancedAnd(nonnegatedNodeList);
        PathStepBuilder negatedBuilder = buildBalancedAnd(negatedNodeList);
        return createAnd(nonnegatedBuilder, negatedBuilder);
    }

    /**
     * Splits the list with the larger half on the left and recurses, so depth grows with log2 of
     * the size. Example: 5 builders split at 3, giving and(and(and(1,2),3), and(4,5)). The list
     * must be non-empty: size 0 gives split 0 and the same empty sublist recurses without end.
     */
    private static PathStepBuilder buildBalancedAnd(List<PathStepBuilder> nodeList) {
        int size = nodeList.size();
        if (size == 1) {
            return nodeList.get(0);
        } else {
            int split = (size + 1) / 2;
            PathStepBuilder leftChild = buildBalancedAnd(nodeList.subList(0, split));
            PathStepBuilder rightChild = buildBalancedAnd(nodeList.subList(split, size));
            return createAnd(leftChild, rightChild);
        }
    }

    /**
     * Combines alternative builders into one. If every builder is a chain of child steps with the
     * same names in the same order ending in a type-9 predicate, their leaf expressions are
     * merged; otherwise, if every builder is a single non-negated type 8 or 9 step with subtype 7
     * and the same name, their expressions are merged; otherwise they are or-ed. An empty list
     * throws from get(0).
     */
    public static PathStepBuilder combineSteps(List<PathStepBuilder> nodeList) {
        int size = nodeList.size();
        PathStepBuilder pnodeBuilder0 = nodeList.get(0);
        if (size == 1) {
            return pnodeBuilder0;
        }
        List<QName> qNames0 = new ArrayList<>();
        boolean coalesceChildNodes = pnodeBuilder0.collectChildNames(qNames0);
        // The loop stops at the first builder that fails, leaving the flag false.
        for (int pnodeCtr = 1; pnodeCtr < nodeList.size() && coalesceChildNodes; pnodeCtr++) {
            List<QName> qNames = new ArrayList<>();
            coalesceChildNodes = nodeList.get(pnodeCtr).collectChildNames(qNames);
            // List equality compares names position by position, so chains of different length or
            // order do not merge.
            coalesceChildNodes &= qNames0.equals(qNames);
        }
        boolean coalesceAttributes = false;
        if (!coalesceChildNodes) {
            // Reset because the child scan may have partly filled the list before failing.
            qNames0 = new ArrayList<>();
            coalesceAttributes = pnodeBuilder0.collectAttributeNames(qNames0);
            for (int pnodeCtr = 1; pnodeCtr < nodeList.size() && coalesceAttributes; pnodeCtr++) {
                List<QName> qNames = new ArrayList<>();
                coalesceAttributes = nodeList.get(pnodeCtr).collectAttributeNames(qNames);
                coalesceAttributes &= qNames0.equals(qNames);
            }
        }
        if (coalesceChildNodes) {
            return mergeChildSteps(nodeList);
        } else if (coalesceAttributes) {
            return mergeAttributeSteps(nodeList);
        } else {
            return buildBalancedOr(nodeList);
        }
    }


    /**
     * Reuses the first builder and replaces its leaf predicate expression with a SequenceExpr of
     * every builder's leaf expression; the other builders are dropped. The ExprInfo comes from the
     * first builder's leaf.
     */
    private static PathStepBuilder mergeChildSteps(List<PathStepBuilder> nodeList) {
        PathStepBuilder firstBuilder = nodeList.get(0);
        XQueryExpr[] exprs = new XQueryExpr[nodeList.size()];
        ExprInfo info = null;
        for (int exprCtr = 0; exprCtr < exprs.length; exprCtr++) {
            XQueryExpr expr = nodeList.get(exprCtr).getLeafExpr();
            if (info == null) {
                info = expr.getExprInfo();
            }
            exprs[exprCtr] = expr;
        }
        firstBuilder.setLeafExpr(new SequenceExpr(info, exprs));
        return firstBuilder;
    }

    private static PathStepBuilder mergeAttributeSteps(List<PathStepBuilder> nodeList) {
        PathStepBuilder firstBuilder = nodeList.get(0);
        XQueryExpr[] exprs = new XQueryExpr[nodeList.size()];
        ExprInfo info = null;
        for (int exprCtr = 0; exprCtr < exprs.length; exprCtr++) {
            XQueryExpr expr = nodeList.get(exprCtr).getExpr();
            if (info == null) {
                info = expr.getExprInfo();
            }
            exprs[exprCtr] = expr;
        }
        firstBuilder.setExpr(new SequenceExpr(info, exprs));
        // The merged builder always becomes type 9, even when the first builder was type 8.
        firstBuilder.setType((short) 9);
        return firstBuilder;
    }

    /**
     * Walks the nextStep chain appending each step's name; every step must be type 1. At the last
     * step (no nextStep) it succeeds only if that step is not negated and its predicate is type 9;
     * a last step without a predicate fails.
     */
    private boolean collectChildNames(List<QName> qNames) {
        if (!isChild()) {
            return false;
        }
        qNames.add(qName);
        if (nextStep != null) {
            return nextStep.collectChildNames(qNames);
        } else if (predicateStep != null) {
            return ((predicateStep.getType() == 9) && !negated);
        }
        return false;
    }

    /**
     * Looks only at this builder and ignores nextStep and predicateStep.
     */
    private boolean collectAttributeNames(List<QName> qNames) {
        if (subtype != 7) {
            return false;
        }
        if (!negated && ((type == 9) || (type == 8))) {
            qNames.add(qName);
            return true;
        }
        return false;
    }

    /**
     * Follows nextStep to the last step and returns its predicate's expression; that predicate
     * must exist, which collectChildNames ensures before mergeChildSteps calls this.
     */
    private XQueryExpr getLeafExpr() {
        if (nextStep != null) {
            return nextStep.getLeafExpr();
        } else {
            return (predicateStep.getExpr());
        }
    }

    /**
     * Writes to the same place getLeafExpr reads, so the two must follow the same path.
     */
    private void setLeafExpr(SequenceExpr sequenceExpr) {
        if (nextStep != null) {
            nextStep.setLeafExpr(sequenceExpr);
        } else {
            predicateStep.setExpr(sequenceExpr);
        }
    }

    /**
     * Same split as buildBalancedAnd, so 5 builders give or(or(or(1,2),3), or(4,5)); the list must
     * be non-empty.
     */
    private static PathStepBuilder buildBalancedOr(List<PathStepBuilder> nodeList) {
        int size = nodeList.size();
        if (size == 1) {
            return nodeList.get(0);
        } else {
            int split = (size + 1) / 2;
            PathStepBuilder leftChildBuilder = buildBalancedOr(nodeList.subList(0, split));
            PathStepBuilder rightChildBuilder = buildBalancedOr(nodeList.subList(split, size));
            return createOr(leftChildBuilder, rightChildBuilder);
        }
    }

    /**
     * Axis steps replace any existing nextStep rather than appending to the chain; every other
     * type is added as a predicate.
     */
    public void addStep(PathStepBuilder step) {
        switch (step.type) {
            // child, descendant and descendant-or-self steps
            case 1:
            case 2:
            case 3:
                this.nextStep = step;
                break;
            default:
                addPredicate(step);
                break;
        }
    }

    /**
     * A second filter wraps both in an and-builder. Example: adding p1, p2, p3 gives and(and(p1,
     * p2), p3), so filters keep their order left to right.
     */
    public void addPredicate(PathStepBuilder step) {
        if (this.predicateStep == null) {
            this.predicateStep = step;
        } else {
            PathStepBuilder temp = new PathStepBuilder();
            temp.type = 6;
            temp.nextStep = this.predicateStep;
            temp.predicateStep = step;
            this.predicateStep = temp;
        }
    }

    /**
     * Compiles the whole tree and then calls getRoot on the resulting node.
     */
    public RootPathStep compile() {
        return this.createPnode().getRoot();
    }

    /**
     * Compiles children first, so nextPnode and predPnode exist before this node is built; each
     * call creates new Pnodes for the whole subtree.
     */
    private Pnode createPnode() {
        Pnode nextPnode = null;
        Pnode predPnode = null;
        if (nextStep != null) {
            nextPnode = nextStep.createPnode();
        }
        if (predicateStep != null) {
            predPnode = predicateStep.createPnode();
        }
        Pnode pnode = null;
        switch (type) {
            case 0: { // root
                // Types 0 to 3 cast nextPnode to PathStepNode, so their next step must compile to
                // a step node.
                pnode = PathNodeFactory.createRootNode((PathStepNode) nextPnode, predPnode, (expr));
                break;
            }
            case 1: { // child
                pnode = PathNodeFactory.createNodeTestNode(
                        (PathStepNode) nextPnode,
                        predPnode,
                        negated,
                        subtype,
                        qName,
                        orderSpecIndex,
                        ascending,
                        emptyGreatest,
                        collator
                );
                break;
            }
            case 2: { // descendant
                pnode = PathNodeFactory.createDescendantNode((PathStepNode) nextPnode, predPnode, subtype, qName, negated);
                break;
            }
            case 3: { // descendant-or-self
                pnode = PathNodeFactory.createDescendantOrSelfNode(
                        (PathStepNode) nextPnode,
                        predPnode,
                        subtype,
                        qName,
                        negated
                );
                break;
            }
            case 4: { // predicate
                pnode = PathNodeFactory.createPredicateNode(expr, negated, predicateType, nodeVar, positionVar);
                break;
            }
            case 5: { // boolean
                pnode = PathNodeFactory.createBooleanNode((expr), negated, nodeVar, positionVar, scoreVar);
                break;
            }
            case 6: { // and
                pnode = PathNodeFactory.createAndNode(nextPnode, predPnode, negated);
                break;
            }
            case 7: { // or
                pnode = PathNodeFactory.createOrNode(nextPnode, predPnode, negated);
                break;
            }
            // Codes 8 through 19 share one factory call that receives the type code itself.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                pnode = PathNodeFactory.createGenericOperatorNode(
                        type,
                        expr,
                        subtype,
                        qName,
                        negated,
                        metadataKey,
                        orderSpecIndex,
                        ascending,
                        emptyGreatest,
                        collator
                );
                break;
            }
            // Codes 20 to 22 and 26 to 28 go to createOperatorNode, which takes the same arguments
            // as the generic call.
            case 20:
            case 21:
            case 22:
            case 26:
            case 27:
            case 28:
            {
                pnode = PathNodeFactory.createOperatorNode(type, expr, subtype, qName, negated, metadataKey, orderSpecIndex, ascending, emptyGreatest, collator);
                break;
            }
            case 23: // full-text search
                pnode = PathNodeFactory.createFtsNode(expr, negated, subtype, qName, metadataKey, ftsOptions);
                break;
            case 24: // exists
                pnode = PathNodeFactory.createExistsNode(
                        orderSpecIndex,
                        ascending,
                        emptyGreatest,
                        collator,
                        qName,
                        negated
                );
                break;
            case 25: // XQuery full-text
                pnode = PathNodeFactory.createXqftsNode(
                        negated, subtype, qName, metadataKey,
                        selectionPred,
                        orderSpecIndex,
                        ascending,
                        emptyGreatest,
                        collator
                );
                break;
            default:
                throw new MinetraXQueryInternalException("pnode builder with unexpected type " + type);
        }
        return pnode;
    }

    /**
     * Removes the last step of the nextStep chain and returns it, leaving the step before it as
     * the new end. Example: root, a, b returns b and clears a.nextStep; with no nextStep it
     * returns null and changes nothing.
     */
    public PathStepBuilder detachLastStep() {
        PathStepBuilder temp = this;
        for (PathStepBuilder step = nextStep; step != null; step = step.nextStep) {
            if (step.nextStep == null) {
                temp.nextStep = null;
                return step;
            }
            temp = step;
        }
        return null;
    }

    /**
     * Unlike compile, returns the compiled node itself without calling getRoot, building a new
     * tree on every call.
     */
    public Pnode getPnode() {
        return createPnode();
    }
}
