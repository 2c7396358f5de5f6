package com.minetra.xpath;

/** Encapsulates the prefix to namespaceURIs mapping used in a XPath expression
*/
public class NamespaceDeclaration 
{
	/** prefix that is declared, case sensitive, may be null:
	*   the default namespace declaration 
	*/
	private String prefix;
	/** uri that is declared, case sensitive, may be null
	*/
	private String namespaceURI;
	
	
	/** creates the mapping of the prefix to the namespaceURI, a null prefix
	* declares the default namespace
	* @param aPrefix the prefix to be mapped to the namespace URI
	* @param aNamespaceURI the namespace URI to be mapped to the prefix
	*/	
	public NamespaceDeclaration(String aPrefix, String aNamespaceURI)
	{
		// null is stored as given; only the getters map it to "".
		prefix = aPrefix;
		namespaceURI = aNamespaceURI;
	}
	
	
	/** returns the prefix that is mapped to the namespaceURI, or an empty
	* string if the prefix is null
	* @return the prefix of this mapping
	*/
	public String getPrefix()
	{
		// A default namespace declaration and an explicit empty prefix both read as "" here.
		return prefix != null ? prefix : "";
	}
	
	
	/** returns the namespaceURI that is mapped from the prefix, or an empty
	* string if the namespaceURI is null
	* @return the namespace URI of this mapping
	*/
	public String getNamespaceURI()
	{
		// A null URI and an empty URI look the same through this getter.
		return namespaceURI != null ? namespaceURI : "";
	}
}
