package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;

import org.w3c.dom.NamedNodeMap;

/**
 * XPath lang function
 *
 */
public class LangFunction extends XPathExpressionBase{
/**
 * The argument expression; it is evaluated to a string on each call.
 */
private XPathExpressionBase operand;

	public LangFunction(XPathExpressionBase operand){
		this.operand = operand;
	}
    
    /**
     * Evaluates the operand to a string <i>value</i>. Then it
     * steps through the context node and its ancestors to the nearest node that has
     * an attribute named <i>xml:lang</i>, and tests if it equals or is a language sub code 
     * of the parameter <i>value</i>
     * Sub codes of languages are separated from the language code by a minus
     * sign. (en) en-uk.
     *
     */  
    @Override
    public XPathObject evaluate (){
		// Start at the context node itself, then step up through ancestors below rootNode until
		// null.
		DomLocation n = contextNode;
		operand.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode);
		XPathObject res = operand.evaluate();
		String value = res.getStringValue();
		// An empty argument never matches, whatever xml:lang values exist.
		if(value.length() == 0)
			return new BooleanResult(false);
		while(n != null){
			NamedNodeMap atts = n.getAttributes();
			if(atts != null){
				for(int i = 0;i < atts.getLength();i++){
					DomAttr att = (DomAttr)atts.item(i);
					if(att.getName().equals("xml:lang")){
						String lang = att.getValue();
						// An exact match ignores case, so "en" matches "EN".
						if(value.compareToIgnoreCase(lang) == 0)
							return new BooleanResult(true);
						// Sub code match uses the part before the first '-': "en" matches "en-uk",
						// but "en-uk" does not match "en".
						if(lang.length() > value.length()){
							int j = lang.indexOf('-');
							if(j > 0){
								String lang2 = lang.substring(0,j);
								if(value.compareToIgnoreCase(lang2) == 0)
									return new BooleanResult(true);
							}
						}
						return new BooleanResult(false);
					}
				}
			}
			// Every node up the chain is checked in turn; the nearest one with xml:lang decides.
			n = n.oneUp(rootNode);
		}//while
		return new BooleanResult(false);
    }
    

}
