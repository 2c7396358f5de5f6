package com.minetra.dom.storage;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Validates a content model.
 */
final class ContentModelValidator {

    //-----------------------------------------------------------------------------------------------------------------
    // Member data
    //-----------------------------------------------------------------------------------------------------------------

    private final List<Map<String, Integer>> transitions;
    /**
     * Bit n is set when state n accepts.
     */
    private final BitSet finalStates;

    //-----------------------------------------------------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param transitions the list of state transitions
     * @param finalStates the set of final states
     */
    ContentModelValidator(List<Map<String, Integer>> transitions, BitSet finalStates) {
        this.transitions = transitions;
        this.finalStates = finalStates;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Package operations
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Validates the content of an element.
     *
     * @param childNames the names of the element's child elements
     * @return if validation succeeds, the method returns {@code null}; if validation fails, an error message is returned
     */
    String validateChildren(List<String> childNames) {
        // Runs the automaton from state 0; each state number indexes transitions. An empty child
        // list is valid only if state 0 accepts.
        int state = 0;
        for (String name : childNames) {
            Map<String, Integer> stateTransitions = transitions.get(state);
            Integer nextState;
            // A state with no outgoing transitions is stored as null, and any child name read in
            // it is rejected.
            if (stateTransitions == null || (nextState = stateTransitions.get(name)) == null) {
                return "Unexpected child: '" + name + "'";
            }
            state = nextState;
        }
        // All children were consumed, but the state reached is not accepting.
        if (!finalStates.get(state)) {
            return "More children expected";
        } else {
            return null;
        }
    }
}
