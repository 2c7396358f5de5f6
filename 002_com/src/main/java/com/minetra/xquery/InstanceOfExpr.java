/*
 * Evaluates the XQuery 'instance of' test. A boolean result reads the operand lazily and checks
 * both the number of items and each item against a SequenceType. The expression's own type is a
 * single boolean, and addAttributes exposes the tested type to tree visitors.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public class InstanceOfExpr extends UnaryExpr {

    /**
     * The type being tested against; both its cardinality and its item type are checked.
     */
    private final SequenceType type;

    public InstanceOfExpr(ExprInfo info, SequenceType type, XQueryExpr e1) {
        super(info, e1);
        this.type = type;

    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN_ONE;
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new InstanceOfResult(context, ordered);
    }

    private class InstanceOfResult extends BooleanResult {

        private final XQueryResult subres;

        public InstanceOfResult(XQueryContext context, boolean ordered) {
            super(InstanceOfExpr.this.info, context);
            this.subres = expr.createResult(context, ordered);
        }

        @Override
        public boolean getBooleanValue() {
            // Reading one value up front separates the empty case from the non-empty one.
            XQueryValueIf val = subres.getNext();

            if (val == null) {

                // An empty sequence matches only if the type allows zero items
                return type.isZeroPossible();
            } else {
                // A non-empty sequence never matches a type of cardinality 4
                if (type.getCardinality() == 4) {
                    return false;
                } else {
                    // Each value is checked as it is read, so the first mismatch returns false
                    // without reading the rest of the operand.
                    while (val != null) {
                        if (!type.matchesValue(val)) {
                            return false;
                        }

                        // Skip the value

                        val = subres.getNext();

                        // This check runs after a value has matched, so a second item fails when
                        // the type allows only one. For example, type xs:integer? against (1, 2)
                        // matches 1, then finds 2 while isMorePossible is false, and returns
                        // false.
                        if (val != null && !type.isMorePossible()) {
                            // The sequence is too long for the type's cardinality
                            return false;
                        }
                    }

                    // All values match the desired type
                    return true;
                }
            }
        }

    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
        super.addAttributes(etvn);
        etvn.addAttribute("type", type);
    }

    public String getElementName() {
        return "instance-of";
    }
}
