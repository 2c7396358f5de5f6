package com.minetra.xpath;

/**
* Represents a qualified name.
* Used for namespaces
* 
*/
public class QName {
	private String prefix;
	private String localPart;
	private String expandedName;
	private String namespaceUri;

	/**
	* QName constructor, expects Strings prefix and localPart as arguments.
	* 
	* @param prefix The prefix
	* @param localPart The local part
	*/
	public QName(String prefix, String localPart) {
		this.prefix=prefix;
		this.localPart=localPart;
		// Until setNamespaceUri is called, the expanded name is just the local part.
		this.expandedName=this.localPart;	
		this.namespaceUri=null;
	}

	/**
	* Gets the prefix.
	* 
	* @return the prefix.
	*/
	public String getPrefix() {
		if (prefix==null)
			return "";
		return prefix;
	}

	/**
	* Gets the local part.
	* 
	* @return the local part.
	*/
	public String getLocalPart() {
		if (localPart==null)
			return "";
		return localPart;
	}

	/**
	* Gets the expanded name
	* Cosists of namespaceuri and local part
	* 
	* @return the expanded name 
	*/
	public String getExpandedName() {
		if (expandedName==null)
			return "";
		return expandedName;
	}
	/**
	* sets namespaceUri.
	* Namespace uri replaces prefix
	* 
	* @param namespaceUri The namespaceUri
	*/
	public void setNamespaceUri(String namespaceUri) {
		// Null is stored as "", so after this call getNamespaceUri no longer returns null.
		if (namespaceUri==null)
			this.namespaceUri="";
		else
			this.namespaceUri=namespaceUri;
		// For example, uri "urn:a" and local part "b" give "urn:a/b"; an empty uri leaves the
		// local part alone.
		if (!this.namespaceUri.equals(""))
			this.expandedName=this.namespaceUri+"/"+this.localPart;
		else
			this.expandedName=this.localPart;
	}
	
	/**
	* Gets the namespace uri.
	* 
	* @return the namespace uri.
	*/
	public String getNamespaceUri() {
		// Returns null only if setNamespaceUri was never called.
		if (namespaceUri==null)
			return null;
		return namespaceUri;
	}
}
