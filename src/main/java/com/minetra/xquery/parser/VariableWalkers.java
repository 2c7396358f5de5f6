/*
 * Answers three questions about the variables in an AST fragment by running one of three stateless
 * pre-order walkers over it: whether it refers to any variable in a set, which variables it refers
 * to, and how to rewrite references through a map. Each walker is a shared singleton, so all state
 * travels in the data argument (the set or map), which the walkers read or mutate. Both plain
 * variable references and the variables listed by tuple binders count as uses.
 */
package com.minetra.xquery.parser;

import java.util.Map;
import java.util.Set;

final class VariableWalkers
{
	private VariableWalkers()
	{
		// do nothing
	}

	static boolean usesVars(XQueryAST fragment, Set<Variable> vars)
	{
		// An empty set can never be hit, so the walk is skipped.
		if (vars.isEmpty())
		{
			return false;
		}
		else
		{
			try
			{
				// The walker throws on the first hit instead of finishing the walk, so a normal
				// return means no variable in the set was found.
				return fragment.accept(UsesVariablesWalker.INSTANCE, vars);
			}
			catch (WalkerEarlyExitException exception)
			{
				return true;
			}
		}
	}


	private static final class UsesVariablesWalker extends PreOrderWalker<Boolean, Set<Variable>>
	{
		private static final UsesVariablesWalker INSTANCE = new UsesVariablesWalker();

		private UsesVariablesWalker()
		{
			super(Boolean.FALSE);
		}

		public Boolean combine(XQueryAST nodeA, XQueryAST nodeB, Boolean aResult, Boolean bResult)
		{
			return aResult || bResult;
		}

		public Boolean visitVariable(VariableAST node, Set<Variable> data)
		{
			if (data.contains(node.getVariable()))
			{
				// Abandons the rest of the walk; usesVars turns this exception into true.
				throw WalkerEarlyExitException.INSTANCE;
			}
			else
			{
				return false;
			}
		}

		public Boolean visitTupleBinder(TupleBinderAST node, Set<Variable> data)
		{
			for (Variable var : node.getVariables())
			{
				if (data.contains(var))
				{
					throw WalkerEarlyExitException.INSTANCE;
				}
			}

			return false;
		}
	}


	static void collectUsedVariables(XQueryAST fragment, Set<Variable> set)
	{
		fragment.accept(UsedVariablesWalker.INSTANCE, set);
	}

	private static final class UsedVariablesWalker extends PreOrderWalker<Void, Set<Variable>>
	{
		private static final UsedVariablesWalker INSTANCE = new UsedVariablesWalker();

		private UsedVariablesWalker()
		{
			super(null);
		}

		public Void combine(XQueryAST nodeA, XQueryAST nodeB, Void aResult, Void bResult)
		{
			return null;
		}

		public Void visitVariable(VariableAST node, Set<Variable> data)
		{
			// Adds into the caller's set, so repeated variables collapse and earlier contents are
			// kept.
			data.add(node.getVariable());
			return null;
		}

		public Void visitTupleBinder(TupleBinderAST node, Set<Variable> data)
		{
			for (Variable var : node.getVariables())
			{
				data.add(var);
			}
			return null;
		}
	}


	static void replaceVariables(XQueryAST fragment, Map<Variable, Variable> map)
	{
		fragment.accept(ReplaceVariablesWalker.INSTANCE, map);
	}

	private static final class ReplaceVariablesWalker extends PreOrderWalker<Void, Map<Variable, Variable>>
	{
		private static final ReplaceVariablesWalker INSTANCE = new ReplaceVariablesWalker();

		public ReplaceVariablesWalker()
		{
			super(null);
		}

		public Void combine(XQueryAST nodeA, XQueryAST nodeB, Void aResult, Void bResult)
		{
			return null;
		}

		public Void visitVariable(VariableAST node, Map<Variable, Variable> map)
		{
			Variable replacement = map.get(node.getVariable());
			if (replacement != null)
			{
				node.setVariable(replacement);
				// Only references that were actually rewritten bump the replacement's use count;
				// unmapped variables stay as they are.
				replacement.incrementUseCount();
			}
			return null;
		}

		public Void visitTupleBinder(TupleBinderAST node, Map<Variable, Variable> map)
		{
			Variable[] vars = node.getVariables();
			for (int i = 0; i < vars.length; i++)
			{
				Variable var = vars[i];
				Variable replacement = map.get(var);
				if (replacement != null)
				{
					vars[i] = replacement;
					replacement.incrementUseCount();
				}
			}
			// Stores the edited array back on the node after the in-place replacement.
			node.setVariables(vars);
			return null;
		}
	}
}
