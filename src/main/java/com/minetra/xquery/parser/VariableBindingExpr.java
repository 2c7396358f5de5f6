/*
 * Represents a clause that binds one variable, optionally checked against sequence types, over a
 * child expression. It reports that variable as its bound variable and takes its result type from
 * the child. During equivalence it first records this variable as matching the other node's
 * variable in the shared map. It then compares the type arrays and the child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class VariableBindingExpr extends SingleChildExpr
{
    /**
     * May be null, in which case getBoundVars reports no bound variables.
     */
    Variable variable;
    /**
     * Null means the clause has no types; otherwise types are compared positionally with equals.
     */
    SequenceType[] sequenceTypes;

    VariableBindingExpr(XQToken token,
                        Settings.OptionNode setting,
                        Variable variable,
                        SequenceType[] sequenceTypes,
                        AstNode exprAST)
    {
        super(token, setting, exprAST);
        this.variable = variable;
        this.sequenceTypes = sequenceTypes;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data)
    {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getBoundVars()
    {
        // Returns a singleton rather than the field, so callers get an immutable one-element set.
        if (variable != null)
        {
            return Collections.singleton(variable);
        }
        return Collections.emptySet();
    }

    @Override
    SequenceType getResultType()
    {
        // The result type is read from the child, not from sequenceTypes.
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof VariableBindingExpr)
        {
            final VariableBindingExpr o = (VariableBindingExpr) other;

            // The pair is recorded before the child comparison, which receives the same map. The
            // entry stays in the map whatever the outcome below.
            equivalentVars.put(this.variable, o.variable);

            // A typeswitch default has no types; it only matches another clause without types.
            if (this.sequenceTypes == null || o.sequenceTypes == null)
            {
                // Reference equality means two null arrays pass on to the child check, while
                // exactly one null array fails.
                return this.sequenceTypes == o.sequenceTypes && super.isEquivalentChild(o,equivalentVars);
            }
            // Different lengths are not equivalent; equal lengths are compared position by
            // position with equals.
            if (this.sequenceTypes.length == o.sequenceTypes.length)
            {
                // For example, [A, B] against [A, C] fails at k = 1 once B.equals(C) is false, and
                // [A] against [A, B] already failed the length check.
                for (int k = 0; k < this.sequenceTypes.length; k++)
                {
                    if (!this.sequenceTypes[k].equals(((VariableBindingExpr) other).sequenceTypes[k]))
                    {
                        return false;
                    }
                }

                return super.isEquivalentChild(o,equivalentVars);
            }
        }
        return false;
    }
}
