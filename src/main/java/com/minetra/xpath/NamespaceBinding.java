/*
 * Holds one prefix and namespace URI pair; both getters turn a null field into the empty string,
 * so callers never receive null.
 */
package com.minetra.xpath;

public class NamespaceBinding {
	private String prefix;
	private String namespaceURI;

	public NamespaceBinding(String prefix, String namespaceURI){
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	public String getPrefix(){
		if(prefix == null){
			return "";
		}else{
			return prefix;
		}
	}

	public String getNamespaceURI(){
		if(namespaceURI == null){
			return "";
		}else{
			return namespaceURI;
		}
	}
}
