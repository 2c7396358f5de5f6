/*
 * Switch expression node whose inherited operand is the value being switched on, with an ordered
 * list of case clauses and a default expression. Setting the clauses or the default also sets
 * their parent links. replaceChild checks the default first, then the clauses, then the operand.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class SwitchAST extends UnaryAST {

    private List<SwitchCaseClauseAST> clauses;
    private XQueryAST defaultClause;

    SwitchAST(XQToken payload, Settings.OptionNode settings, XQueryAST in, XQueryAST defaultClause, List<SwitchCaseClauseAST> clauses) {
        super(payload, settings, in);
        // The default must be non-null, because setDefaultClause calls setParent on it.
        setDefaultClause(defaultClause);
        setClauses(clauses);
    }

    private void setClauses(List<SwitchCaseClauseAST> clauses) {
        this.clauses = clauses;
        // Keeps the given list itself and makes this node the parent of each clause.
        setParents(clauses);        
    }

    private void setDefaultClause(XQueryAST defaultClause) {
        this.defaultClause = defaultClause;
        defaultClause.setParent(this);        
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitSwitch(this, data);
    }

    @Override
    SequenceType getResultType() {
        // Typed as any item sequence rather than combining the types of the clauses.
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // This is an identity check, so only the exact default object is replaced. The new child
        // gets its parent link through setDefaultClause.
        if (defaultClause == oldChild) {
            setDefaultClause(newChild);
            return true;
        }
        if(replace(clauses, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if(other instanceof SwitchAST) {
            SwitchAST o = (SwitchAST) other;
            // Clauses are compared pairwise in order, then the default clauses, then the operands.
            return listsMatch(this.clauses, o.clauses, equivalentVars) &&
                    this.defaultClause.matches(o.defaultClause, equivalentVars) && super.exprMatches(o, equivalentVars);
        }
        return false;
    }

    List<SwitchCaseClauseAST> getClauses() {
        return Collections.unmodifiableList(clauses);
    }

    XQueryAST getDefaultClause() {
        return defaultClause;
    }
}
