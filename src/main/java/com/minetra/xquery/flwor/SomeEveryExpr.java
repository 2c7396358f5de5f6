/*
 * Evaluates a some or every quantifier: each item of the first operand is bound to the variable in
 * turn and the second operand's effective boolean value is tested, stopping at the first item
 * whose result equals the some flag.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 *
 * Syntax for "some" expressions is:
 * <p>
 * <pre>
 * SomeExpression  ::=  ("some" | "every") "$" VarName TypeDeclaration? "in"
                        ExprSingle ("," "$" VarName TypeDeclaration? "in" ExprSingle)* "satisfies" ExprSingle
 * </pre>
 *
 * @note We only implement a subset of the SomeExpression syntax, viz.
 *  the simple case: <p>
 *  <pre>("some" | "every") "$" VarName "in" ExprSingle "satisfies" ExprSingle</pre>
 */
public class SomeEveryExpr extends BinaryExpr {

    /**
     * True for some, false for every; it is also the value that ends the loop early.
     */
    final private boolean some;
    final private Variable variable;

    /**
     * Creates a compiled someEveryExpr
     */
    public SomeEveryExpr(ExprInfo info, boolean some, Variable variable, XQueryExpr e1, XQueryExpr e2) {
        super(info, e1, e2);
        this.some = some;
        this.variable = variable;
    }


    /**
     * Create the result tree fragment
     */
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        // The ordered flag is ignored; both operands are evaluated unordered.
        return new SomeEveryResult(context);
    }

    public SequenceType getType() {
        // Always a single boolean, whatever the operands yield.
        return SequenceType.BOOLEAN_ONE;
    }

    private class SomeEveryResult extends SimpleResult {

        public SomeEveryResult(XQueryContext context) {
            super(info, context);
        }

        public XQueryValueIf getValue() {
            XQueryResult result1 = expr1.createResult(context, false);

            XQueryValueIf v1;
            while ((v1 = result1.getNext()) != null) {
                XQueryContext newContext;
                // Without a variable the condition is evaluated in the caller's context for every
                // item.
                if (variable != null) {
                    newContext = context.getVarClone();
                    UnitBinding binding = new UnitBinding(v1);
                    newContext.setVar(variable, binding);
                } else {
                    newContext = context;
                }
                XQueryResult result2 = expr2.createResult(newContext, false);
                boolean v = result2.getBooleanValue();
                // Example: for some, the first true condition returns true; for every, the first
                // false one returns false.
                if (v == some) {
                    return XQueryBooleanValue.getBooleanValue(some);
                }
            }
            // Reached when no item matched, including an empty first operand: some then yields
            // false and every yields true.
            return XQueryBooleanValue.getBooleanValue(!some);
        }
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        visitor.addAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return some ? "some" : "every";
    }
}
