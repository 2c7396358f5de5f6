/*
 * Implements local-name. Without an argument it uses the context node; otherwise it passes the
 * caller's context to the argument, evaluates it and takes the first node of the resulting node
 * set. An empty set, a node without an expanded name, or a null local name all yield the empty
 * string.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/******************************************************************

Production [14] FunctionCall ::=  FunctionName '(' (Argument (',' Argument)*)? ')' 

Production [7]  Argument ::=  Expr 

*******************************************************************/
public class LocalNameFunction extends XPathExpressionBase{
private XPathExpressionBase operand;

	public LocalNameFunction (XPathExpressionBase firstOperand){
		operand = firstOperand;
	}
	    
    @Override
    public XPathObject evaluate (){
		DomLocation first;
		if(operand == null){
			first = contextNode;
		}else{
			operand.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode );
			XPathObject res = operand.evaluate();
			NodeSet nodes = res.toNodeSet();
			first = nodes.firstNode();
		}
		if(first == null){
			return new StringValue("");
		}
		if(first.getExpandedNodeName() == null){
			return new StringValue("");
		}
		String l = first.getLocalName();
		return new StringValue( (l != null) ? l : "");
		
    }
}
