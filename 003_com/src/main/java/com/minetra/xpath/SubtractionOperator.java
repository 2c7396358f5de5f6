package com.minetra.xpath;

public class SubtractionOperator extends BinaryOperator{

    @Override
    public ExpressionResult evaluate(ExpressionResult operand1, ExpressionResult operand2){
        // Both operands arrive already evaluated; the result is always a number.
        return new NumberValue(operand1.multiply(operand2));    
    }
    
}
