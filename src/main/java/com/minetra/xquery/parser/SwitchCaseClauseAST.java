/*
 * One switch case clause. The inherited operand is the expression returned when the clause is
 * chosen, and the case entries are the values tested against the switched value. The clause's type
 * is the type of that return expression.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class SwitchCaseClauseAST extends UnaryAST {
    private List<XQueryAST> caseEntries;

    SwitchCaseClauseAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr, List<XQueryAST> caseEntries) {
        super(payload, settings, expr);
        setCaseEntries(caseEntries);
    }

    private void setCaseEntries(List<XQueryAST> caseEntries) {
        this.caseEntries = caseEntries;
        setParents(caseEntries);        
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitSwitchCaseClause(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // Case entries are searched first. If the old child is not among them, the base class
        // tries the return expression.
        if (replace(caseEntries, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof SwitchCaseClauseAST) {
            SwitchCaseClauseAST o = (SwitchCaseClauseAST) other;
            // Case entry lists are compared pairwise first, then the return expressions, all under
            // the same variable mapping.
            return listsMatch(this.caseEntries, o.caseEntries, equivalentVars) &&
                    getExpr().matches(((SwitchCaseClauseAST)other).getExpr(), equivalentVars);  
        }
        return false;
    }

    public List<XQueryAST> getCaseEntries() {
        return Collections.unmodifiableList(caseEntries);
    }

}
