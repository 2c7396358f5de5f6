package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

/**
 * This function implements namespace-uri(NodeSet)
 * of the xpath specification
 *
 */
public class NamespaceUriFunction extends Expression{
	
	private Expression operand;

	public NamespaceUriFunction (Expression firstOperand){
		operand = firstOperand;
	}
	    
    @Override
    public ExpressionResult evaluate (){
		DomNodeLocation first;
		// Without an argument the context node is used; otherwise the first node of the argument's
		// node set.
		if(operand == null){
			first = contextNode;
		}else{
			operand.setContext( evalContext, contextNode, contextPosition, contextNodeSet, contextRoot );
			ExpressionResult res = operand.evaluate();
		
			NodeSet nodes = res.toNodeSet();
			first = nodes.firstNode();
		}
		// A missing node, a null prefix value or a null namespace all yield the empty string.
		if(first != null && first.getPrefixValue()!=null){
			String ns = first.getNamespaceURI();
			return new StringValue((ns != null) ? ns : "");
		}
		return new StringValue("");
    }
}
