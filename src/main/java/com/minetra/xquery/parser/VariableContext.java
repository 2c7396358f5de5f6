package com.minetra.xquery.parser;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Manages the variable mapping from names to slot numbers.
 * 
 */
class VariableContext {
    /**
     * Each entry is the size of variables at the matching pushScope, used to truncate it on pop.
     */
    private final Stack<Integer> scopeStack = new Stack<Integer>();
    private final Vector<Variable> variables = new Vector<Variable>();
    private int nextSlot;
    private int maxSlot;

    void pushScope() {
        scopeStack.push(variables.size());
    }

    /**
     * Drops the variables declared since the matching pushScope.
     */
    void popScope() {
        int oldsize = scopeStack.pop();
        // Pops must pair with pushes; an unmatched pop throws EmptyStackException from the stack.
        variables.setSize(oldsize);
    }

    Variable declareVariable(QName name, boolean unit, boolean declared) {
        Variable var = new Variable(name, unit, declared);
        variables.add(var);
        return var;
    }

    /**
     * Used specifically for importing variables from another Query in the parseContext
     */
    Variable declareImportedVariable(QName name, boolean unit, boolean declared, boolean imported) {
        Variable var = new Variable(name, unit, declared, imported);
        variables.add(var);
        return var;
    }

    Variable declareVariable(QName name, boolean unit) {
        return declareVariable(name, unit, false);
    }

    void allocateAddress(Variable var) {
        if (var.getAddress() == -1) {
            // -1 marks an unassigned address, so a variable gets a slot only once, in
            // first-allocation order.
            var.setAddress(nextSlot++);
        }
    }

    /**
     * Used for adding a variable declared in another query.
     */
    void addCopy(Variable var){
        // The copy is marked imported and keeps the source's address as its external address; its
        // own address is left unassigned.
        Variable newVar = new Variable(var.getName(), var.isUnit(), var.isDeclared(), true);
        newVar.setExternalAddress(var.getAddress());
        variables.add(newVar);
    }

    /**
     * Finds a variable by name. Searches from the innermost scope outwards.
     *
     * @param name the full name of the variable (LP:URI)
     * @return a pointer to the variable
     */
    Variable lookupVariable(QName name) {
        // Searching from the newest entry means an inner declaration shadows an outer one with the
        // same name. Every successful lookup also increments the use count.
        for (int i = variables.size() - 1; i >= 0; i--) {
            final Variable var = variables.get(i);
            if (name.equals(var.getName())) {
                var.incrementUseCount();
                return var;
            }
        }

        return null;
    }

    void ensureAddress(Variable var) {
        if (var.getAddress() == -1) {
            var.setAddress(nextSlot++);
        }
    }

    ArrayList<Variable> getVariables() {
        // A snapshot copy: later declarations or pops do not change it.
        return Lists.newArrayList(variables);
    }

    /**
     * Resets slot assignment, keeping the highest slot count seen so far.
     */
    void resetSlots() {
        // The high-water mark survives resets: slots 0..4 used, then reset, then 0..2 used gives
        // getMaxSlots 5.
        maxSlot = Math.max(nextSlot, maxSlot);
        nextSlot = 0;
    }

    int getMaxSlots() {
        return Math.max(nextSlot, maxSlot);
    }
}
