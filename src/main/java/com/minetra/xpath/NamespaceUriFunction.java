/*
 * Implements namespace-uri. It uses the context node, or else the first node of the argument's
 * node set evaluated in the caller's context. It returns that node's namespace URI, or an empty
 * string when there is no node, expanded name or URI.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * This function implements namespace-uri(NodeSet)
 * of the xpath specification
 *
 */
public class NamespaceUriFunction extends XPathExpressionBase{
	
	private XPathExpressionBase operand;

	public NamespaceUriFunction (XPathExpressionBase firstOperand){
		operand = firstOperand;
	}
	    
    @Override
    public XPathObject evaluate (){
		DomLocation first;
		if(operand == null){
			first = contextNode;
		}else{
			operand.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode );
			XPathObject res = operand.evaluate();
		
			NodeSet nodes = res.toNodeSet();
			first = nodes.firstNode();
		}
		if(first != null && first.getExpandedNodeName()!=null){
			String ns = first.getNamespaceURI();
			return new StringValue((ns != null) ? ns : "");
		}
		return new StringValue("");
    }
}
