/*
 * Represents a case clause as an AST node that holds one operand expression, the inherited single
 * child, plus a list of case entries that become its children. Result type, child replacement and
 * structural equivalence each defer to the operand and the entries in turn.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class CaseClause extends SingleChildExpr {
    private List<AstNode> caseEntries;

    CaseClause(XQToken payload, Settings.OptionNode settings, AstNode expr, List<AstNode> caseEntries) {
        super(payload, settings, expr);
        setCaseEntries(caseEntries);
    }

    private void setCaseEntries(List<AstNode> caseEntries) {
        // The caller's list is stored as is and not copied here.
        this.caseEntries = caseEntries;
        adoptChildren(caseEntries);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType(){
        return getChild().getResultType();
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // Entries are searched first, and the operand slot in the superclass is tried only when no
        // entry matches.
        if(replaceChild(caseEntries, oldChild, newChild))
            return true;
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars){
        if(!(other instanceof CaseClause))
            return false;
        CaseClause o = (CaseClause)other;
        if(!equivalentLists(caseEntries, o.caseEntries, equivalentVars))
            return false;
        // Entries and operand must both match, with the same variable map passed through every
        // comparison.
        return getChild().isEquivalent(((CaseClause) other).getChild(), equivalentVars);
    }

    public List<AstNode> getCaseEntries() {
        return Collections.unmodifiableList(caseEntries);
    }
}
