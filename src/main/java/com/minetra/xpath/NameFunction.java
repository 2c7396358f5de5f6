package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/******************************************************************

Production [14] FunctionCall ::=  FunctionName '(' (Argument (',' Argument)*)? ')' 

Production [7]  Argument ::=  Expr 

*******************************************************************/
/**
 * Returns the prefix value of the first node in the argument or of the
 * current node if there were no arguments.
 *
 */
public class NameFunction extends XPathExpressionBase{
private XPathExpressionBase operand;

	public NameFunction (XPathExpressionBase firstOperand){
		operand = firstOperand;
	}
	    
    @Override
    public XPathObject evaluate (){
		DomLocation first;
		// Without an argument the context node is used; otherwise the first node of the argument's
		// node set.
		if(operand == null){
			first = contextNode;
		}else{
			operand.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode );
			XPathObject res = operand.evaluate();
			NodeSet nodes = res.toNodeSet();
			first = nodes.firstNode();
		}
		// A missing node and a null prefix value both yield the empty string.
		if(first != null && first.getExpandedNodeName()!=null){
			return new StringValue(first.getExpandedNodeName());
		}
		return new StringValue("");
		
    }

}
