/*
 * Describes one window clause. The child is the windowed expression, whose result type the clause
 * reports; alongside it are a window variable, start and end variable arrays with their condition
 * expressions, and two flags. getBoundVars collects the variables the clause introduces.
 * isEquivalent always returns false, so a window clause is never treated as equivalent to any
 * node, including itself. The endItemOnly and tumbling flags are the only mutable state.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.Settings.OptionNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class WindowClause extends SingleChildExpr
{
    private final Variable windowVar;
    private final Variable[] startVars;
    private final Variable[] endVars;
    private final AstNode startExpr;
    private final AstNode endExpr;
    private boolean endItemOnly;

    boolean isTumbling()
    {
        return tumbling;
    }

    void setTumbling(boolean tumbling)
    {
        this.tumbling = tumbling;
    }

    private boolean tumbling;

    public WindowClause(XQToken payload, OptionNode settings, AstNode winExpr, Variable winVar, Variable[] startVars, AstNode startExpr,
            Variable[] endVars, AstNode endExpr, boolean endItemOnly, boolean tumbling)
    {
        super(payload, settings, winExpr);
        windowVar = winVar;
        this.startVars = startVars;
        this.endVars = endVars;
        this.endItemOnly = endItemOnly;
        this.startExpr = startExpr;
        this.endExpr = endExpr;
        this.tumbling = tumbling;
    }

    Variable getWindowVar()
    {
        return windowVar;
    }

    Variable[] getStartVars()
    {
        return startVars;
    }

    Variable[] getEndVars()
    {
        return endVars;
    }

    boolean isEndItemOnly()
    {
        return endItemOnly;
    }

    void setEndItemOnly(boolean endItemOnly)
    {
        this.endItemOnly = endItemOnly;
    }

    AstNode getStartExpr()
    {
        return startExpr;
    }

    AstNode getEndExpr()
    {
        return endExpr;
    }

    @Override
    Set<Variable> getBoundVars()
    {
        // The expected size of 3 is only a sizing hint; the set grows past it when there are more
        // variables.
        HashSet<Variable> set = Sets.newHashSetWithExpectedSize(3);
        set.add(windowVar);
        addVars(startVars, set);
        // endVars may be null, in which case only the window and start variables are returned.
        // startVars is read without a null check, so it must be non-null.
        if (endVars != null)
        {
            addVars(endVars, set);
        }
        return set;
    }

    private void addVars(Variable[] vars, Set<Variable> set)
    {
        // Reads exactly four slots, so each array must have a length of at least four. Null slots
        // are skipped: for example, [x, null, null, y] adds only x and y.
        for (int k = 0; k < 4; ++k)
        {
            Variable var = vars[k];
            if (var != null)
            {
                set.add(var);
            }
        }
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D parameter)
    {
        return visitor.visit(this, parameter);
    }

    @Override
    SequenceType getResultType()
    {
        // child is the window expression
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars)
    {
        return false;
    }
}
