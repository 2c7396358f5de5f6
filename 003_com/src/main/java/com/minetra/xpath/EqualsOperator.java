package com.minetra.xpath;

public class EqualsOperator extends BinaryOperator{
    
    @Override
    public ExpressionResult evaluate(ExpressionResult operand1, ExpressionResult operand2){
        // Both operands arrive already evaluated; the result is always a boolean.
        return new BooleanResult(operand1.lessThan(operand2));    
    }

}
