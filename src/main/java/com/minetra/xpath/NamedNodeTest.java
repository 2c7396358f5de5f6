package com.minetra.xpath;

import com.minetra.dom.namebase.Namebase;

/********************************************************************************************
 * 
 * This class represents a single test for nodes on name
 * This class will put the strings associated with the test in an object, elsewhere they get
 * translated to integers for the localName and the Uri by the resolveCodes method *
 *******************************************************************************************/
public abstract class NamedNodeTest extends NodeSet{


	/***
	 * Name string of the test
	 */	
	protected String stringName;
	
	/***
	 * Name of the node that should be matched
	 */
	protected QName2 expandedName;
	
	/**
	 * Numeric code that can be matched against localnames that have been translated
	 */
	protected transient int localNameCode;
	
	/***
	 * Numeric code that can be matched against the uri's that have been translated
	 */
	protected transient int uriCode;
	
	
	/**
	 * Only tests built from a QName2 can resolve codes; the String constructor leaves expandedName
	 * null.
	 */
	public NamedNodeTest(QName2 name){
		expandedName = name;
	}

	public NamedNodeTest(String name){
		stringName = name;
	}
	
	/*
	 * translates name tests into identifiers and fills a cache 
	 */
	public  void resolveCodes(Namebase base){
		// Stores both codes in fields so later comparisons need no lookup.
		localNameCode = base.get(expandedName.getLocalPart());
		uriCode = base.get(expandedName.getNamespaceUri());
	}	
	
	
	/**
	 * Looks the code up on each call and leaves the stored fields untouched.
	 */
	public int getLocalNameCode(Namebase base){
		return base.get(expandedName.getLocalPart());
	}
	public int getUriCode(Namebase base){
		return base.get(expandedName.getNamespaceUri());
	} 
}
