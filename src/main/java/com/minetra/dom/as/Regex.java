package com.minetra.dom.as;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Deterministic automaton. State 0 is the start state. A null entry in transitions means the state
 * has no outgoing transitions.
 */
final class Regex {
	private final List<Map<String, Integer>> transitions;
	private final BitSet finalStates;

	Regex(List<Map<String, Integer>> transitions,
	      BitSet finalStates) {
		this.transitions = transitions;
		this.finalStates = finalStates;
	}

	/**
	 * Checks whether the given sequence of children can be matched.
	 * @param childNames list of child element names
	 * @return null if match successful, error message otherwise
	 */
	String match(List<String> childNames) {
		int state = 0;
		for(String name : childNames) {
			Map<String, Integer> t = transitions.get(state);
			Integer nextState;
			if (t != null && (nextState = t.get(name)) != null) {
				state = nextState.intValue();
			} else {
				return "Unexpected child: '" + name + "'";
			}
		}
		// An empty child list succeeds only if state 0 is itself final.
		if (finalStates.get(state)) {
			return null; // success
		} else {
			return "More children expected";
		}
	}
}
