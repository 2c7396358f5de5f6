package com.minetra.dom.storage;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Builds a {@link ContentModelValidator}.
 */
final class ContentModelAutomatonBuilder implements EltDeclBuilder {

    //-----------------------------------------------------------------------------------------------------------------
    // Member data
    //-----------------------------------------------------------------------------------------------------------------

    private Set<String> mixedNames;
    /**
     * Index is the position number of a leaf; the end marker added by endDeclaration is null and
     * always last.
     */
    private List<String> symbols;
    /**
     * Head is the composite that receives new children; the bottom entry is the root sequence.
     */
    private Deque<CompositeNode> nodeStack;
    private ContentModelValidator validator;
    // 1 = EMPTY, 2 = ANY, 3 = MIXED, 4 = ELEMENT_CONTENT
    private int contentType;

    //-----------------------------------------------------------------------------------------------------------------
    // EltDeclBuilder implementation
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void startDeclaration(DeclType type) {
        switch (type) {
        case ANY:
            contentType = 2;
            break;
        case EMPTY:
            contentType = 1;
            break;
        case MIXED:
            contentType = 3;
            // Only MIXED creates this set, so getNames returns null for the other types.
            mixedNames = new HashSet<>();
            break;
        case ELEMENT_CONTENT:
            contentType = 4;
            nodeStack = new LinkedList<>();
            // The root is a sequence so the end marker attached in endDeclaration follows all
            // declared content.
            nodeStack.addFirst(new SequenceNode());
            symbols = new ArrayList<>();
            break;
        default:
            break;
        }
    }

    @Override
    public void endDeclaration(DeclType type) {
        // Only element content gets an automaton; for the other types getValidator stays null.
        if (contentType == 4) {
            // add a final symbol
            attachNode(newLeaf(null), MultType.ONE);
            // With every group closed, only the root sequence remains on the stack.
            ContentNode rootNode = nodeStack.removeFirst();
            validator = buildAutomaton(rootNode);
        }
    }

    @Override
    public void startGroup(SeqType type, MultType multiplicity, boolean first) {
        // nodeStack exists only after ELEMENT_CONTENT, so groups are expected only in element
        // content.
        CompositeNode node = type == SeqType.CHOICE ? new ChoiceNode() : new SequenceNode();
        // The group, wrapped by its multiplicity, joins the enclosing composite before it is
        // pushed. The unwrapped group is pushed, so later elements become its children.
        attachNode(node, multiplicity);
        nodeStack.addFirst(node);
    }

    @Override
    public void endGroup(SeqType type, MultType multiplicity) {
        // Multiplicity was already applied in startGroup.
        nodeStack.removeFirst();
    }

    @Override
    public void addElement(String name, MultType multiplicity, boolean first) {
        switch (contentType) {
        case 3:
            // For mixed content only the names are kept; order and multiplicity are dropped and
            // duplicates collapse.
            mixedNames.add(name);
            break;
        case 4:
            attachNode(newLeaf(name), multiplicity);
            break;
        default:
            break;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Private operations
    //-----------------------------------------------------------------------------------------------------------------

    private PositionNode newLeaf(String name) {
        // Positions are numbered in order of appearance, so a position equals its index in
        // symbols.
        int pos = symbols.size();
        symbols.add(name);
        return new PositionNode(pos);
    }

    private void attachNode(ContentNode node, MultType multiplicity) {
        ContentNode top;
        switch (multiplicity) {
        case ONE:
            top = node;
            break;
        case ZERO_OR_ONE:
            top = new OptionalNode(node);
            break;
        case ONE_OR_MORE:
            top = new OneOrMoreNode(node);
            break;
        case ZERO_OR_MORE:
            top = new ZeroOrMoreNode(node);
            break;
        default:
            top = null;
            break;
        }
        // The wrapper, not the bare node, becomes the child.
        CompositeNode last = nodeStack.peek();
        last.addChild(top);
    }

    /**
     * Subset construction: each automaton state is a set of positions, state 0 is firstpos(root),
     * and a state accepts when it holds the end-marker position.
     */
    private ContentModelValidator buildAutomaton(ContentNode rootNode) {
        BitSet[] followpos = computeFollowpos(rootNode);

        // The end marker is the last symbol added, so it has the highest position.
        int finalState = symbols.size() - 1;
        Map<BitSet, Integer> states = new HashMap<>();
        ArrayList<Map<String, Integer>> transitions = new ArrayList<>();
        BitSet finalStates = new BitSet();

        BitSet state = rootNode.firstPos();
        // Cannot be empty: the root sequence ends with the end marker leaf, which is not nullable.
        assert !state.isEmpty();
        // BitSet equality and hash are by content, so equal position sets share one state number;
        // these sets are never changed after being stored.
        states.put(state, 0);
        // Placeholder; addTransition fills it in, and it stays null if the state has no
        // transitions.
        transitions.add(null);
        if (state.get(finalState)) {
            finalStates.set(0);
        }

        Queue<BitSet> queue = new LinkedList<>();
        do {
            // Positions with the same symbol are merged into one successor set.
            Map<String, BitSet> nextStates = nextStates(state, followpos);
            int stateNum = states.get(state);
            for (Map.Entry<String, BitSet> entry : nextStates.entrySet()) {
                BitSet next = entry.getValue();
                // Only the end marker's successor set is empty, since nothing follows it; skipping
                // it keeps null names out of the transitions.
                if (next.isEmpty()) {
                    continue;
                }
                Integer nextNum = states.get(next);
                if (nextNum == null) {
                    int n = transitions.size();
                    nextNum = n;
                    states.put(next, nextNum);
                    transitions.add(null);
                    if (next.get(finalState)) {
                        finalStates.set(n);
                    }
                    // Each new set is numbered and queued once, so state numbers follow
                    // breadth-first discovery order.
                    queue.add(next);
                }
                addTransition(transitions, stateNum, entry.getKey(), nextNum);
            }
        } while ((state = queue.poll()) != null);
        // The list is not changed after this.
        transitions.trimToSize();
        return new ContentModelValidator(transitions, finalStates);
    }

    private BitSet[] computeFollowpos(ContentNode rootNode) {
        int nsymbols = symbols.size();
        BitSet[] followpos = new BitSet[nsymbols];
        for (int i = 0; i < nsymbols; i++) {
            followpos[i] = new BitSet();
        }
        rootNode.computeFollowpos(followpos);
        return followpos;
    }

    private Map<String, BitSet> nextStates(BitSet state, BitSet[] followpos) {
        Map<String, BitSet> nextStates = new HashMap<>();
        for (int n = state.nextSetBit(0); n != -1; n = state.nextSetBit(n + 1)) {
            String symbol = symbols.get(n);
            BitSet next = nextStates.get(symbol);
            if (next == null) {
                next = new BitSet();
                nextStates.put(symbol, next);
            }
            next.or(followpos[n]);
        }
        return nextStates;
    }

    private static void addTransition(List<Map<String, Integer>> transitions, int stateNum, String symbol,
                                      Integer nextNum) {
        Map<String, Integer> t = transitions.get(stateNum);
        if (t == null) {
            transitions.set(stateNum, Collections.singletonMap(symbol, nextNum));
        } else {
            // A size-1 map here is always the singleton: each symbol is added at most once per
            // state, so a copied map already has two or more entries.
            if (t.size() == 1) {
                // Optimize for the common case that there is only a single transition added for a
                // state, and make the map writeable
                t = new HashMap<>(t);
                transitions.set(stateNum, t);
            }
            t.put(symbol, nextNum);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Package operations
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Returns the content type.
     */
    int getContentType() {
        return contentType;
    }

    /**
     * Returns the set of strings appearing as names in a mixed content declaration.
     */
    Set<String> getNames() {
        return mixedNames;
    }

    /**
     * Returns the content model validator.
     */
    ContentModelValidator getValidator() {
        return validator;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // ContentNode
    //-----------------------------------------------------------------------------------------------------------------

    private static abstract class ContentNode {

        /**
         * True when the node can match an empty sequence of children.
         */
        abstract boolean nullable();

        /**
         * Returns a new set each time, so callers may modify it.
         */
        final BitSet firstPos() {
            BitSet result = new BitSet();
            addFirstPos(result);
            return result;
        }

        abstract void addFirstPos(BitSet set);

        final BitSet lastPos() {
            BitSet result = new BitSet();
            addLastPos(result);
            return result;
        }

        abstract void addLastPos(BitSet set);

        // Apply the rules for computing followpos to this node and its descendants.
        abstract void computeFollowpos(BitSet[] followpos);
    }

    private static final class PositionNode extends ContentNode {

        private final int pos;

        PositionNode(int pos) {
            this.pos = pos;
        }

        @Override
        boolean nullable() {
            // If n is position leaf node labeled i, then nullable(n) = false
            return false;
        }

        @Override
        void addFirstPos(BitSet set) {
            // If n is position leaf node labeled i, then firstpos(n) = {i}
            set.set(this.pos);
        }

        @Override
        void addLastPos(BitSet set) {
            // If n is position leaf node labeled i, then lastpos(n) = {i}
            set.set(this.pos);
        }

        @Override
        void computeFollowpos(BitSet[] followpos) {
            // Leaf
        }
    }

    /**
     * An n-ary choice or sequence; it is the only node kind that can sit on nodeStack.
     */
    private static abstract class CompositeNode extends ContentNode {

        // In theory, choice/sequence nodes are binary nodes. However, to keep
        // the tree shallow, we use a list of children instead.
        private final List<ContentNode> children;

        private CompositeNode() {
            children = new ArrayList<>();
        }

        void addChild(ContentNode child) {
            children.add(child);
        }

        List<ContentNode> getChildren() {
            return children;
        }

        @Override
        void computeFollowpos(BitSet[] followpos) {
            for (ContentNode child : children) {
                child.computeFollowpos(followpos);
            }
        }
    }

    private static final class ChoiceNode extends CompositeNode {

        private ChoiceNode() {
        }

        @Override
        boolean nullable() {
            // If n is choice node with children c1 and c2, then nullable(n) = nullable(c1) v nullable(c2)
            for (ContentNode child : getChildren()) {
                if (child.nullable()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        void addFirstPos(BitSet set) {
            // If n is choice node with children c1 and c2, then firstpos(n) = firstpos(c1) U firstpos(c2)
            for (ContentNode child : getChildren()) {
                child.addFirstPos(set);
            }
        }

        @Override
        void addLastPos(BitSet set) {
            // If n is choice node with children c1 and c2, then lastpos(n) = lastpos(c1) U lastpos(c2)
            for (ContentNode child : getChildren()) {
                child.addLastPos(set);
            }
        }
    }

    private static final class SequenceNode extends CompositeNode {

        private SequenceNode() {
        }

        @Override
        boolean nullable() {
            // If n is sequence node with children c1 and c2, then nullable(n) = nullable(c1) Ʌ nullable(c2)
            for (ContentNode child : getChildren()) {
                if (!child.nullable()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        void addFirstPos(BitSet set) {
            // If n is sequence node with children c1 and c2, then firstpos(n) =
            // firstpos(c1), if not nullable(c1);
            // firstpos(c1) U firstpos(c2), otherwise.
            addFirstPosFrom(set, 0);
        }

        /**
         * Firstpos of children k onwards: union up to and including the first non-nullable child.
         * For (a?, b, c) from 0 this gives {a, b}.
         */
        private void addFirstPosFrom(BitSet set, int k) {
            List<ContentNode> children = getChildren();
            for (int i = k; i < children.size(); i++) {
                ContentNode child = children.get(i);
                child.addFirstPos(set);
                if (!child.nullable()) {
                    break;
                }
            }
        }

        @Override
        void addLastPos(BitSet set) {
            // If n is sequence node with children c1 and c2, then lastpos(n) =
            // lastpos(c2), if not nullable(c2);
            // lastpos(c1) U lastpos(c2), otherwise.
            int k = getChildren().size();
            addLastPosFrom(set, k);
        }

        /**
         * Lastpos of children 0 to k-1, walking backwards until a non-nullable child. For (a, b?)
         * with k = 2 this gives {a, b}.
         */
        private void addLastPosFrom(BitSet set, int k) {
            List<ContentNode> children = getChildren();
            for (int i = k - 1; i >= 0; i--) {
                ContentNode child = children.get(i);
                child.addLastPos(set);
                if (!child.nullable()) {
                    break;
                }
            }
        }

        @Override
        void computeFollowpos(BitSet[] followpos) {
            super.computeFollowpos(followpos);
            // If n is sequence node with children c1 and c2 and i is in lastpos(c1), then all positions in
            // firstpos(c2) are in followpos(i).
            List<ContentNode> children = getChildren();
            // Each split point extends the binary rule to n children. For (a, b?, c), lastpos {a}
            // gains followpos {b, c}, and lastpos {a, b} gains {c}.
            for (int index = 1; index < children.size(); index++) {
                BitSet prev = new BitSet();
                addLastPosFrom(prev, index);
                if (!prev.isEmpty()) {
                    for (int p = prev.nextSetBit(0); p != -1; p = prev.nextSetBit(p + 1)) {
                        addFirstPosFrom(followpos[p], index);
                    }
                }
            }
        }
    }

    /**
     * Firstpos and lastpos are those of the child; subclasses only change nullable and followpos.
     */
    private static abstract class UnaryNode extends ContentNode {

        private final ContentNode child;

        UnaryNode(ContentNode child) {
            this.child = child;
        }

        final ContentNode getChild() {
            return child;
        }

        @Override
        final void addFirstPos(BitSet set) {
            child.addFirstPos(set);
        }

        @Override
        final void addLastPos(BitSet set) {
            child.addLastPos(set);
        }

        @Override
        void computeFollowpos(BitSet[] followpos) {
            child.computeFollowpos(followpos);
        }
    }

    /**
     * Adds no followpos edges; it only makes the child skippable.
     */
    private static final class OptionalNode extends UnaryNode {

        OptionalNode(ContentNode child) {
            super(child);
        }

        @Override
        boolean nullable() {
            return true;
        }
    }

    private static abstract class RepeatNode extends UnaryNode {

        RepeatNode(ContentNode child) {
            super(child);
        }

        @Override
        final void computeFollowpos(BitSet[] followpos) {
            // Child rules first; then the loop edge links every last position back to the first
            // positions, for both + and *.
            super.computeFollowpos(followpos);
            // If n is star node and i is a position in lastpos(n), then all positions in firstpos(n) are in
            // followpos(i)
            BitSet last = lastPos();
            if (last.isEmpty()) {
                return;
            }
            for (int l = last.nextSetBit(0); l != -1; l = last.nextSetBit(l + 1)) {
                addFirstPos(followpos[l]);
            }
        }
    }

    private static final class OneOrMoreNode extends RepeatNode {

        OneOrMoreNode(ContentNode child) {
            super(child);
        }

        /**
         * a+ can be empty only if a can.
         */
        @Override
        boolean nullable() {
            // If n is plus node with child c1, then nullable(n) = nullable(c1)
            return getChild().nullable();
        }
    }

    private static final class ZeroOrMoreNode extends RepeatNode {

        ZeroOrMoreNode(ContentNode child) {
            super(child);
        }

        @Override
        boolean nullable() {
            // If n is star node, then nullable(n) = true
            return true;
        }
    }
}
