/*
 * Reads a variable declared in an imported module. The result looks up the declared variable by
 * address in the sub-context for the module's namespace, then returns its values one by one by
 * position.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.DeclaredVar;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class ImportedVarExpr extends XQueryExpr {

    final int varAddr;

    final String importedNS;

    public ImportedVarExpr(ExprInfo info, String importedNS, int varAddr) {
        super(info);
        this.varAddr = varAddr;
        this.importedNS = importedNS;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new ImportedVarRes(context);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    class ImportedVarRes extends XQueryResult {

        private final DeclaredVar var;

        private int sequence;

        ImportedVarRes(XQueryContext context) {
            super(ImportedVarExpr.this.info, context);
            // The lookup happens when the result is created, so each result sees the variable as
            // declared in the context passed in.
            var = context.getSubContext(importedNS).getDeclaredVar(varAddr);
        }

        public XQueryValueIf getNext() {
            // Values are fetched by index, starting at 0, and the index advances on every call.
            return var.get(sequence++);
        }

        public int getProperties() {
            return var.getProperties();
        }
    }

    public String getElementName() {
        return "imported-variable-access";
    }
}
