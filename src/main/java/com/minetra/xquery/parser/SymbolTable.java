package com.minetra.xquery.parser;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * The SymbolTable keeps track of all variables that are in scope.
 * 
 */
class SymbolTable {
    /** maintain all the places where we can go back to when ending a scope */
    private final Stack<Integer> scopes = new Stack<>();
    /** the variables in scope, the most recently added last */
    private final Vector<Variable> names = new Vector<>();

		/**
		 * Next address to hand out. Reset to zero by resetVarAddresses.
		 */
		private int numVars;
		/**
		 * Highest address count reached before any reset.
		 */
		private int maxNumVars;

    /** start a new scope: all variables will end up in this table,
     * until endScope is called this way it is also possible to hide variables */
    void startScope() {
        // Remembers the size to truncate back to. Each startScope needs one matching endScope.
        scopes.push(names.size());
    }

    /** go back to the state before startScope was invoked.
     * All variables added after that point are removed */
    void endScope() {
        // Drops variables added since the matching startScope; their addresses are not reclaimed.
        // An unmatched call throws EmptyStackException from Stack.pop.
        int oldsize = scopes.pop();
        names.setSize(oldsize);
    }

    /**
     * add a new variable to the symboltable if there is another variable with the same name
     * defined and we do not call endScope in between, that variable will be hid.
     * @param name the name of the new variable
     */
    Variable add(QName name, boolean unit, boolean declared) {
        Variable var = new Variable(name, unit, declared);
        names.add(var);
        return var;
    }

    Variable add(QName name, boolean unit, boolean declared, boolean imported) {
        Variable var = new Variable(name, unit, declared, imported);
        names.add(var);
        return var;
    }

    /**
     * same as add, for a variable that is not declared.
     */
    Variable add(QName name, boolean unit) {
        return add(name, unit, false);
    }

    void forceBind(Variable var) {
        // -1 means no address yet. An address is assigned once and then kept.
        if(var.getAddress() == -1) {
            var.setAddress(numVars++);
        }
    }

		void importVar(Variable var){
				// The copy is marked imported and keeps the original's address as its external
				// address.
				Variable newVar = new Variable(var.getName(),var.isUnit(),var.isDeclared(),true);
				newVar.setExternalAddress(var.getAddress());
				names.add(newVar);
		}

    /**
     * search for a variable that is currently in scope with a given name
     * @param s the name to search
     * @return a POINTER to the variable in the symboltable or null if the variable does not exist
     */
    Variable lookup(QName s) {
        // Searching from the end makes the latest definition hide older ones of the same name.
        // Only a successful lookup raises the use count.
        for (int i = names.size() - 1; i >= 0; i--) {
            Variable var = names.get(i);
            if (s.equals(var.getName())) {
                var.incrementUseCount();
                return var;
            }
        }
        return null;
    }

    /**
     * assigns the next address to the variable if it has none yet
     * @param var the variable
     */
    void useVar(Variable var) {
        // Addresses follow order of first use. For example, using a and b gives 0 and 1; after
        // resetVarAddresses, using c gives 0 again.
        if(var.getAddress() == -1) {
            var.setAddress(numVars++);
        }
    }

    /**
     *
     * @return a copy of the Vector of the names
     */
		ArrayList<Variable> getVariableCopy() {
        // Shallow copy; the Variable objects are shared with the table.
        return Lists.newArrayList(names);
    }

    /**
     * remember the highest address count and restart the numbering
     */
    void resetVarAddresses() {
        // Example: 3 addresses, reset, then 2 more gives getMaxNumVars of 3.
        maxNumVars = Math.max(numVars, maxNumVars);
        numVars = 0;
    }

    /**
     * get the amount of space we need for the entire query.
     * Since resetVarAddresses() restarts the count, this
     * is used to remember what the max number of variables used is.
     */
    int getMaxNumVars() {
        return Math.max(numVars, maxNumVars);
    }
}
