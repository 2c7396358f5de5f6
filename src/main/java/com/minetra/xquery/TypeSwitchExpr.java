package com.minetra.xquery;

import com.minetra.xquery.context.LocalBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;

/***
 * Implements the <code>typeswitch</code> expression: the value of the source
 * expression is matched against the types of the case clauses; the last
 * clause is the default.
 */
public class TypeSwitchExpr extends XQueryExpr {
    
    /***
     * Expression whose value is matched against the case clauses.
     */
    private final XQueryExpr srcExpr;
    
    /***
     * Case Clauses to match
     */
    private final ArrayList<CaseClause> caseClauses = new ArrayList<CaseClause>();
    
    /***
     * constructor
     * @param info             information about this expression
     * @param srcExpr          expression to be executed
     */
    public TypeSwitchExpr(ExprInfo info, XQueryExpr srcExpr) {
        super(info);
        this.srcExpr = srcExpr;
    }
    
    /***
     * Add a case clause to match againts
     */
    public void addCaseClause(CaseClause caseClause) {
        caseClauses.add(caseClause);
    }
    
        /***
     * Get result of the typeswitch expression.
     */
    public XQueryResult createResult(XQueryContext context, boolean ordered) {        
        // The source is wrapped once in a LocalBinding. The clause tests read it by index, and the
        // same binding is later bound to the case variable.
        LocalBinding source = new LocalBinding(srcExpr, context, ordered);
        CaseClause match = null;
        // The last clause is the default and is never tested. At least one clause must exist, or
        // the get below fails on index -1.
        for( int i = 0; i < caseClauses.size() - 1; i++) {
            CaseClause cc = caseClauses.get(i);
            boolean matched = true;
            int index = 0;
            // Every item must match the clause type. A second item also fails the clause when the
            // type allows no more than one, so xs:integer does not match (1, 2).
            XQueryValueIf val = source.getValue(index++);
            if( val != null) {
                do {
                    if (! cc.getType().matchesValue(val))
                        matched = false;
                    val = source.getValue(index++);
                    if( val != null && !cc.getType().isMorePossible()) {
                        matched = false;
                        break; // more items in the source but the type allows no more
                    }                    
                }
                while( val != null && matched);
            } else {
                // the source is the empty sequence
                matched = cc.getType().isZeroPossible();
            }
            // The first matching clause in order wins.
            if( matched) {
                match = cc;
                break;                
            }
        }
        if( match == null){
            match = caseClauses.get(caseClauses.size() -1);
        }
        XQueryContext pContext = context;
        // The context is cloned only when the clause declares a variable. The variable is bound to
        // the whole source sequence.
        if( match.getVariable() != null){
            pContext = context.getVarClone();
            pContext.setVar(match.getVariable(), source);
        }
        return match.getExpr().createResult(pContext, ordered);
    }
    
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        visitor.accept(srcExpr);
        for(CaseClause clause: caseClauses)
            visitor.accept(clause);
    }

    @Override
    public String getElementName() {
        return "typeswitch";
    }
}
