/*
 * Receives the builder callbacks for one element declaration and records a production code for the
 * declaration type. For mixed content it only gathers the element names. For element content it
 * assembles a syntax tree on a stack of open groups and, in endDecl, compiles it into a Regex.
 * Each element occurrence becomes a leaf numbered by its index in symbols, so one name may own
 * several positions; results are read through getProdType, getNames and getRegex after endDecl.
 */
package com.minetra.dom.as;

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

// Builds a deterministic automaton for an element content model directly from
// its syntax tree, using the firstpos/lastpos/followpos construction.
final class RegexBuilder implements EltDeclBuilder {
	/**
	 * Set by startDecl: 1 for EMPTY, 2 for ANY, 3 for mixed, 4 for element content; element and
	 * endDecl branch on it.
	 */
	private int prodType;
	private Set<String> names; // for Mixed
	private Regex regexp;
	private Deque<SequenceNode> nodeStack;
	private List<String> symbols;

	public void startDecl(DeclType type) {
		switch (type) {
			case ANY:
				prodType = 2;
				break;
			case EMPTY:
				prodType = 1;
				break;
			case MIXED:
				prodType = 3;
				names = new HashSet<String>();
				break;
			case ELEMENT_CONTENT:
				prodType = 4;
				nodeStack = new LinkedList<SequenceNode>();
				nodeStack.addFirst(new CatNode());
				symbols = new ArrayList<String>();
				break;
		}
	}

	public void endDecl(DeclType type) {
		if (prodType == 4) {
			// Appends an end-marker leaf with a null name as the last position; a DFA state is
			// accepting exactly when its position set contains this position.
			addNode(createLeafNode(null), MultType.ONE);
			Node rootNode = nodeStack.removeFirst();
			regexp = createRegexp(rootNode);
		}
	}

	public void startSeq(SeqType type, MultType multiplicity, boolean first) {
		SequenceNode node = (type == SeqType.CHOICE) ? new ChoiceNode() : new CatNode();
		// The group is wrapped for its multiplicity and attached to its parent before being
		// pushed, so endSeq only pops and ignores its own multiplicity argument.
		addNode(node, multiplicity);
		nodeStack.addFirst(node);
	}

	public void endSeq(SeqType type, MultType multiplicity) {
		nodeStack.removeFirst();
	}

	public void element(String name, MultType multiplicity, boolean first) {
		switch (prodType) {
			case 3:
				names.add(name);
				break;
			case 4:
				addNode(createLeafNode(name), multiplicity);
				break;
		}
	}

	private LeafNode createLeafNode(String name) {
		int pos = symbols.size();
		symbols.add(name);
		return new LeafNode(pos);
	}

	/**
	 * Wraps the node for its multiplicity and appends it to the innermost open group; nodeStack
	 * exists only after startDecl(ELEMENT_CONTENT).
	 */
	private void addNode(Node node, MultType multiplicity) {
		Node top;
		switch (multiplicity) {
			case ONE:
				top = node;
				break;
			case ZERO_OR_ONE:
				top = new QuestionMarkNode(node);
				break;
			case ONE_OR_MORE:
				top = new PlusNode(node);
				break;
			case ZERO_OR_MORE:
				top = new StarNode(node);
				break;
			default: top = null;
		}
		SequenceNode last = nodeStack.peek();
		last.addChild(top);
	}

	private Regex createRegexp(Node rootNode) {
		BitSet[] followpos = createFollowPos(rootNode);
		int finalState = symbols.size() - 1;

		Map<BitSet, Integer> states = new HashMap<BitSet, Integer>();
		ArrayList<Map<String, Integer>> transitions = new ArrayList<Map<String, Integer>>();
		BitSet finalStates = new BitSet();

		// Example for (a, b*): positions a=0, b=1, end=2; followpos[0]={1,2}, followpos[1]={1,2},
		// followpos[2]={}. Start state {0} is not final; on a it goes to {1,2}, which becomes
		// state 1 and is final; from there b loops back to {1,2}. Transitions end as [{a:1},
		// {b:1}] with finals {1}, accepting a, ab, abb.
		BitSet state = rootNode.firstpos();
		assert !state.isEmpty();
		states.put(state, 0);
		// The index in transitions is the state number; a null slot means the state has no
		// outgoing transitions, which Regex.match reports as an unexpected child.
		transitions.add(null); // new state!
		if (state.get(finalState)) {
			finalStates.set(0);
		}

		Queue<BitSet> queue = new LinkedList<BitSet>();
		do {
			Map<String, BitSet> nextStates = findNextStates(state, followpos);
			// for each next state
			int stateNum = states.get(state);
			for (Map.Entry<String, BitSet> entry : nextStates.entrySet()) {
				BitSet nextState = entry.getValue();
				if (nextState.isEmpty()) {
					// This happens if symbol ends a content model which is valid for children sequence ending with it.
					// E.g. ((a|b)c) -- after matching "ac" end symbol will have an empty set of followpos.
					continue;
				}
				// Check if next state already exists
				Integer nextNum = states.get(nextState);
				// BitSets compare by content, so reaching the same position set by another path
				// reuses its state number.
				if (nextNum == null) {
					// new state
					int n = transitions.size();
					nextNum = n;
					states.put(nextState, nextNum);
					transitions.add(null); // new state
					if (nextState.get(finalState)) {
						finalStates.set(n);
					}
					queue.add(nextState);
				}
				addTransition(transitions, stateNum, entry.getKey(), nextNum);
			}
			state = queue.poll();
		} while (state != null);
		transitions.trimToSize();

		return new Regex(transitions, finalStates);
	}

	// returns the followpos table as an array of elements indexed by position number
	private BitSet[] createFollowPos(Node rootNode) {
		int nsymbols = symbols.size();
		BitSet[] followpos = new BitSet[nsymbols];
		for (int i = 0; i < nsymbols; ++i) {
			followpos[i] = new BitSet();
		}
		rootNode.createFollowPos(followpos);
		return followpos;
	}

	// returns map of next states for a given state
	// keys are symbol names, values are new BitSet states
	private Map<String, BitSet> findNextStates(BitSet state, BitSet[] followpos) {
		Map<String, BitSet> nextStates = new HashMap<String, BitSet>();
		// Positions that share a name are merged into one target by OR-ing their followpos sets,
		// which keeps the automaton deterministic when a name occurs more than once, as in (a, b)
		// | (a, c).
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

	private static void addTransition(List<Map<String, Integer>> transitions, int stateNum, String symbol, Integer nextNum) {
		Map<String, Integer> t = transitions.get(stateNum);
		if (t == null) {
			// The first transition of a state is stored as an immutable singleton map; the second
			// copies it into a HashMap before adding, and any later ones go straight in.
			transitions.set(stateNum, Collections.singletonMap(symbol, nextNum));
		} else {
			if (t.size() == 1) {
				t = new HashMap<String, Integer>(t);
				transitions.set(stateNum, t);
			}
			t.put(symbol, nextNum);
		}
	}

	int getProdType() {
		return prodType;
	}

	Set<String> getNames() {
		return names;
	}

	Regex getRegex() {
		return regexp;
	}

	///////////////////////
	// Node models

	private static abstract class Node {
		/**
		 * nullable means the node can match an empty sequence; firstpos and lastpos are the leaf
		 * positions that can begin or end a match; createFollowPos adds, for each position, the
		 * positions that may come right after it.
		 */
		abstract boolean nullable();
		final BitSet firstpos() {
			BitSet result = new BitSet();
			orFirstPos(result);
			return result;
		}
		abstract void orFirstPos(BitSet bs);
		final BitSet lastpos() {
			BitSet result = new BitSet();
			orLastPos(result);
			return result;
		}
		abstract void orLastPos(BitSet bs);
		abstract void createFollowPos(BitSet[] followpos);
	}

	private final static class LeafNode extends Node {
		private final int pos;

		LeafNode(int pos) {
			this.pos = pos;
		}

		boolean nullable() {
			return false;
		}

		void orFirstPos(BitSet bs) {
			bs.set(pos);
		}

		void orLastPos(BitSet bs) {
			bs.set(pos);
		}

		void createFollowPos(BitSet[] followpos) {
		}
	}

	private static abstract class SequenceNode extends Node {
		private final List<Node> children = new ArrayList<Node>();

		void addChild(Node child) {
			children.add(child);
		}

		List<Node> getChildren() {
			return children;
		}

		void createFollowPos(BitSet[] followpos) {
			for (Node child : children) {
				child.createFollowPos(followpos);
			}
		}
	}

	private static final class ChoiceNode extends SequenceNode {
		boolean nullable() {
			for (Node child : getChildren()) {
				if (child.nullable()) return true;
			}
			return false;
		}

		void orFirstPos(BitSet bs) {
			for (Node child : getChildren()) {
				child.orFirstPos(bs);
			}
		}

		void orLastPos(BitSet bs) {
			for (Node child : getChildren()) {
				child.orLastPos(bs);
			}
		}
	}

	private static final class CatNode extends SequenceNode {
		boolean nullable() {
			for (Node child : getChildren()) {
				if (!child.nullable()) return false;
			}
			return true;
		}

		void orFirstPos(BitSet bs) {
			orFirstPosFrom(bs, 0);
		}

		/**
		 * Unions the firstpos of the children from index k onward, stopping after the first
		 * non-nullable child.
		 */
		private void orFirstPosFrom(BitSet bs, int k) {
			List<Node> c = getChildren();
			for (int i = k; i < c.size(); ++i) {
				Node child = c.get(i);
				child.orFirstPos(bs);
				if (!child.nullable()) break;
			}
		}

		void orLastPos(BitSet bs) {
			int k = getChildren().size();
			orLastPosFrom(bs, k);
		}

		/**
		 * Unions the lastpos of the children before index k, scanning backward and stopping after
		 * the first non-nullable one.
		 */
		private void orLastPosFrom(BitSet bs, int k) {
			List<Node> c = getChildren();
			for (int i = k - 1; i >= 0; --i) {
				Node child = c.get(i);
				child.orLastPos(bs);
				if (!child.nullable()) break;
			}
		}

		void createFollowPos(BitSet[] followpos) {
			super.createFollowPos(followpos);
			List<Node> c = getChildren();
			// At each boundary i, every position that can end the prefix before i may be followed
			// by any position that can start the suffix from i; nullable children let both sides
			// reach past their neighbours.
			for (int i = 1; i < c.size(); ++i) {
				BitSet prev = new BitSet();
				orLastPosFrom(prev, i);
				if (!prev.isEmpty()) {
					for (int p = prev.nextSetBit(0); p != -1; p = prev.nextSetBit(p + 1)) {
						orFirstPosFrom(followpos[p], i);
					}
				}
			}
		}
	}

	private static abstract class MultNode extends Node {
		private final Node child;

		MultNode(Node child) {
			this.child = child;
		}

		final Node getChild() {
			return child;
		}

		final void orFirstPos(BitSet bs) {
			child.orFirstPos(bs);
		}

		final void orLastPos(BitSet bs) {
			child.orLastPos(bs);
		}

		void createFollowPos(BitSet[] followpos) {
			child.createFollowPos(followpos);
		}
	}

	private static final class QuestionMarkNode extends MultNode {
		QuestionMarkNode(Node child) {
			super(child);
		}

		boolean nullable() {
			return true;
		}
	}

	private static abstract class ManyNode extends MultNode {
		ManyNode(Node child) {
			super(child);
		}

		final void createFollowPos(BitSet[] followpos) {
			super.createFollowPos(followpos);
			// Repetition lets a match of the child start again, so each position in the child's
			// lastpos is followed by the child's firstpos.
			BitSet last = lastpos();
			if (last.isEmpty()) return;
			for (int l = last.nextSetBit(0); l != -1; l = last.nextSetBit(l + 1)) {
				orFirstPos(followpos[l]);
			}
		}
	}

	private static final class PlusNode extends ManyNode {
		PlusNode(Node child) {
			super(child);
		}

		boolean nullable() {
			return getChild().nullable();
		}
	}

	private static final class StarNode extends ManyNode {
		StarNode(Node child) {
			super(child);
		}

		boolean nullable() {
			return true;
		}
	}
}
