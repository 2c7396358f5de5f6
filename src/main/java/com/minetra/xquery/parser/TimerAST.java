package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/**
 * An AST node that acts as a query timer.
 * It will wrap an expression (or a group of expressions like a flwor) and keep 
 * track of the amount of time spent evaluating that expression, under a label.
 * 
 *
 */
class TimerAST extends UnaryAST {

    final List<Variable> vars;

    final String label;

    /**
     * The wrapped expression becomes this node's UnaryAST child.
     */
    TimerAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr, List<Variable> vars, String label) {
        super(payload, settings, expr);
        this.vars = vars;
        this.label = label;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTimer(this, data);
    }   
    
    @Override
    SequenceType getResultType() {
        // take the resulttype of the expression that is wrapped
        return getExpr().getResultType();
    }
    
    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if(other instanceof TimerAST) {
            TimerAST o = (TimerAST) other;
            // The label must be non-null, since equals is called on it. The vars list does not
            // take part in matching.
            return super.exprMatches(o, equivalentVars) &&
                    this.label.equals(o.label);
        }
        return false;   
    }
    
}
