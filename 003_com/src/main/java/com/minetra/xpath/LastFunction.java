package com.minetra.xpath;

public class LastFunction extends Expression{

	@Override
	public ExpressionResult evaluate(){
		// Size of the context node set; contextNodeSet must have been set.
		return new NumberValue(contextNodeSet.getSize());
	}
    
}
