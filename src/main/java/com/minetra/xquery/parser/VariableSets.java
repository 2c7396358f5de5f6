/*
 * Three tree walks over an expression, each run by one shared visitor instance that keeps its
 * working data in the argument passed to accept: a usage test, a collector and a remapper. Each
 * treats both variable references and the variables bound in a VariableTupleExpr as occurrences.
 */
package com.minetra.xquery.parser;

import java.util.Map;
import java.util.Set;

/**
 * Functions that operate on sets of {@link Variable}s.
 */
final class VariableSets {

	private VariableSets() {
	}
	
	/**
	 * Checks whether a expression uses any of a set of {@link Variable}s.
	 */
	static boolean usesAny(AstNode fragment, Set<Variable> vars) {
		// An empty set can match nothing, so the walk is skipped.
		if (vars.isEmpty()) {
			return false;
		}
		try {
			// The checker throws on the first match to stop the walk at once; a normal return
			// gives the walker's combined result.
			return fragment.accept(UsageChecker.INSTANCE, vars);
		} catch (WalkerEarlyExitException fe) {
			return true;
		}
	}
	
	private static final class UsageChecker extends ExprTreeVisitor<Boolean, Set<Variable>> {
	    
		static final private UsageChecker INSTANCE = new UsageChecker();
	    
		private UsageChecker() {
			super(false);
		}
	    
		@Override
			public Boolean combine(AstNode a, AstNode b, Boolean returnValueOfA, Boolean returnValueOfB) {
			// Ors the results of subtrees; a match normally surfaces as the exception rather than
			// as true.
			return returnValueOfA || returnValueOfB;
		}
		
		@Override
			public Boolean visit(VariableRef3 node, Set<Variable> data) {
			if (data.contains(node.getVariable())) {
				throw WalkerEarlyExitException.INSTANCE;
			}
			return false;
		}
		
		/** Handle variable bindings.  */    
		@Override
			public Boolean visit(VariableTupleExpr node, Set<Variable> data) {
			// Binding a variable from the set counts as a use, just like a reference.
			for (Variable var : node.getTupleVariables()) {
				if (data.contains(var)) {
					throw WalkerEarlyExitException.INSTANCE;	
				}
            }
	        return false;
	    }
	}
	
	/**
	 * Add all referenced variable in a expression to a set.
	 */
	static void collectVariables(AstNode fragment, Set<Variable> set) {
		fragment.accept(VariableCollector.INSTANCE, set);
	}
	
	private static final class VariableCollector extends ExprTreeVisitor<Void, Set<Variable>> {
	 
		static final private VariableCollector INSTANCE = new VariableCollector();
	    
		private VariableCollector() {
			super(null);
		}
		
		@Override
		public Void combine(AstNode a, AstNode b, Void returnValueOfA, Void returnValueOfB) {
			return null;
		}
		
		@Override
		public Void visit(VariableRef3 node, Set<Variable> data) {
			// Adds into the caller's set, so repeated calls accumulate across fragments.
			data.add(node.getVariable());
			return null;
		}
		
		/** Handle variable bindings.  */    
		@Override
		public Void visit(VariableTupleExpr node, Set<Variable> data) {
			for (Variable var : node.getTupleVariables()) {
				data.add(var);
			}
			return null;
		}
	}
	
	
	/**
	 * Replace all references to variables from a {@link Map}.
	 */
	static void remapVariables(AstNode fragment, Map<Variable, Variable> map) {
		fragment.accept(VariableRemapper.INSTANCE, map);
	}
	
	private static final class VariableRemapper extends ExprTreeVisitor<Void, Map<Variable, Variable>> {
	    
		static final private VariableRemapper INSTANCE = new VariableRemapper();
	    
		public VariableRemapper() {
			super(null);
		}
		@Override
			public Void combine(AstNode a, AstNode b, Void returnValueOfA, Void returnValueOfB) {
			return null;
		}
		
		@Override
			public Void visit(VariableRef3 node, Map<Variable, Variable> map) {
			// Variables missing from the map are left as they are; the replacement's use count
			// rises once per rewritten reference, so if a and b both map to c, one reference to
			// each raises c by two, while the old variable's count is unchanged.
			Variable replacement = map.get(node.getVariable());
			if(replacement != null) {
		        node.setVariable(replacement);
				replacement.incrementUseCount();
			}
			return null;
		}
		
		/** Handle variable bindings.  */        
		@Override
			public Void visit(VariableTupleExpr node, Map<Variable, Variable> map) {
			Variable[] vars = node.getTupleVariables();
	        for(int i = 0; i<vars.length; i++) {
		        Variable var = vars[i];
	            Variable replacement = map.get(var);
				if(replacement != null) {
					// The tuple's own array is edited in place and then handed back through
					// setVariables.
					vars[i] = replacement;
					replacement.incrementUseCount();
				}
			}
			node.setVariables(vars);
			return null;
		}
	}
}
