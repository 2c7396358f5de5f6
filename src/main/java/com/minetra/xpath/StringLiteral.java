package com.minetra.xpath;

/**
 * An Expression node representing a string value 
 *
 */
public class StringLiteral extends XPathExpressionBase{

	private final String value;
	
	/**
	 * 
	 * @param quotedValue A string where the first and last character are a quote
	 * character (", or ').
	 */
	public StringLiteral(String quotedValue){
		// Input of length 2 or less, such as "''", yields the empty string.
		if(quotedValue.length() <= 2){
			value = "";
		}else{
			// Strips the outer quote characters, so "'abc'" becomes abc.
			value = quotedValue.substring(1,quotedValue.length() - 1);
		}
	}
	
    @Override
    public XPathObject evaluate(){
        return new StringValue(value);
    }

}
