/*
 * Evaluates an XQuery some/every test, binding each item of the first operand in turn to the
 * variable and checking the second operand's effective boolean value. It stops at the first item
 * that settles the answer, otherwise giving the default for the quantifier.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ConstantValueSequence;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Variable;

/**The some/every expression.*/
public class QuantifiedExpr extends BinaryExpr {
    private final boolean some;
    private final Variable variable;

   /**Constructor.
    * @param e ExprInfo
    * @param some boolean
    * @param variable Variable
    * @param e1 XQueryExpr
    * @param e2 XQueryExpr
    */
  public QuantifiedExpr(ExprInfo e, boolean some, Variable variable, XQueryExpr e1, XQueryExpr e2) {
        super(e, e1, e2);
        this.some=some;
        this.variable=variable;
    }

  /**evaluate
   * @param context QueryContext2
   * @param ordered boolean
   * @return ResultSequence
   */
  @Override
  public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new QuantifiedIterator(context);
    }
    
    private class QuantifiedIterator extends OnceIterator {
        
   /**Constructor.
    * @param context QueryContext2
    */
  public QuantifiedIterator(QueryContext2 context) {
            super(QuantifiedExpr.this.exprInfo, context);
        }

        @Override
        public XQueryValue getSingleItem() {
            QueryContext2 newContext;
            ResultSequence result1=QuantifiedExpr.this.firstOperand.evaluate(this.context, false);
            XQueryValue v1;
            // Items are pulled one at a time, so once an item decides the answer the rest of the
            // first operand is never read.
            while ((v1=result1.nextItem())!=null) {
                // Each item gets its own cloned context; with no variable the test runs in the
                // outer context unchanged.
                if (QuantifiedExpr.this.variable!=null) {
                    newContext=this.context.getVarClone();
                    ConstantValueSequence binding=new ConstantValueSequence(v1);
                    newContext.setVar(QuantifiedExpr.this.variable, binding);
                } else {
                    newContext=this.context;
                }
                        
                ResultSequence result2=QuantifiedExpr.this.secondOperand.evaluate(newContext, false);
                boolean v= result2.getBooleanValue();
                // some stops at the first true and every at the first false, and in both cases the
                // answer equals the some flag.
                if (v==QuantifiedExpr.this.some) {
                    return BooleanValue.valueOf(QuantifiedExpr.this.some);
                }
            }
            // No decisive item, including an empty first operand, so some gives false and every
            // gives true.
            return BooleanValue.valueOf(!QuantifiedExpr.this.some);
        }
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        super.visitAttributes(visitor);
        visitor.setAttribute("variable", this.variable);
    }
        
    @Override
    public String getElementName() {
        return some ? "some" : "every";
    }
}
