package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.CachedVariable;
import com.minetra.xquery.context.QueryContext2;

/**
 * Global variable access
 *
 */
public class ImportedVariableExpr extends XQueryExpr {
	/**
	 * varAddress locates the declaration within the context of the imported module, which
	 * importedNamespace selects.
	 */
	final int varAddress;
	final String importedNamespace;

	/**
     * Constructor
     *
     * @param exprInfo expression information
	 * @param importedNS the namespace address of the library module imported
     * @param varAddr the variable address to register
	 **/

	public ImportedVariableExpr(ExprInfo exprInfo, String importedNS, int varAddr) {
		super(exprInfo);
		this.varAddress = varAddr;
		this.importedNamespace = importedNS;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new ImportedVariableIterator(context);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ITEM_STAR;
	}

	/**
	 * Each iterator keeps its own position, so several iterators can read the one cached variable
	 * independently.
	 */
	class ImportedVariableIterator extends ResultSequence{
		private final CachedVariable declaredVar;
		private int position;

		ImportedVariableIterator(QueryContext2 context) {
			super(ImportedVariableExpr.this.exprInfo, context);
			// find the declaredVar in the imported module's context
			declaredVar = context.getSubContext(importedNamespace).getDeclaredVar(varAddress);
		}

		@Override
		public XQueryValue nextItem() {
			// Items are read by index. Past the end the variable returns null, which ends this
			// sequence.
			return declaredVar.itemAt(position++);
		}

		@Override
		public int getFlags() {
			return declaredVar.getValueKind();
		}
		
	}

	@Override
	public String getElementName() {
		return "imported-variable-access";
	}

}
