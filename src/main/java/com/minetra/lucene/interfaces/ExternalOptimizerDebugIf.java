package com.minetra.lucene.interfaces;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for an XML representation of the process of external query optimization for debugging purposes.
 */
public interface ExternalOptimizerDebugIf extends Serializable {

	/**
	 * Returns whether the debug object is enabled.
	 * 
	 * @return	whether the debug object is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Creates the top element for this debug object.
	 * 
	 * @param local	local name of top element
	 * @return		the top element
	 */
    public EOElementIf createTopElement(String local);
    
    /**
     * Returns the top element of this debug object.
     * 
     * @return	the top element
     */
    public EOElementIf getTopElement();
    
    /**
     * A class for elements of the debug object.
     */
    public interface EOElementIf extends Serializable {
    	
    	/**
    	 * Returns the name of the element.
    	 * 
    	 * @return	the name of the element
    	 */
    	public String getName();
    	
    	/**
    	 * Returns the text content of an element.
    	 * 
    	 * @return	text content
    	 */
    	public String getTextContent();
    	
    	/**
    	 * Returns whether this element has a node value.
    	 * 
    	 * @return	whether this element has a node value
    	 */
    	public boolean hasNodeValue();
    	
    	/**
    	 * Creates a new child element of this element with the given local name.
    	 * 
    	 * @param local		local name of element to create
    	 * @return			the created child element
    	 */
    	public EOElementIf createChildEOElement(String local);
    	
    	/**
    	 * Creates a new child element of this element for the given condition.
    	 * 
    	 * @param condition		condition for which a child element gets created
    	 * @return				created child element to serve as representation of the given condition
    	 */
    	public EOConditionElementIf createChildConditionEOElement(ExternallyOptimizableConditionIf condition);
    	
    	/**
    	 * Creates a new child element of this element for the given order by clause.
    	 * 
    	 * @param orderByClause		order by clause for which a child element gets created
    	 * @return					created child element to serve as representation of the given order by clause
    	 */
    	public EOOrderByClauseElementIf createChildOrderByClauseEOElement(OrderByClauseIf orderByClause);
    	
    	/**
    	 * Adds a new attribute for this element.
    	 * 
    	 * @param name		name of attribute to add
    	 * @param value		string value of attribute to add
    	 */
    	public void addAttribute(String name, String value);
    	
    	/**
    	 * Returns the list of child elements of this element.
    	 * 
    	 * @return	list of child elements
    	 */
    	public List<EOElementIf> getChildElements();
    	
    	/**
    	 * Returns a list of named attribute-value pairs for this element.
    	 * 
    	 * @return	list of named attribute-value pairs
    	 */
    	public List<NamedAttributeValuePairIf> getNamedAttributeValuePairs();
    }
    
    /**
     * A class for elements of the debug object created for conditions.
     */
    public interface EOConditionElementIf extends EOElementIf {
    	
    	/**
    	 * Records the rejection of the condition with the given rejection reason.
    	 * 
    	 * @param rejectionReason	rejection reason
    	 */
    	public void setRejected(String rejectionReason);
    }
    
    /**
     * A class for elements of the debug object created for order by clauses.
     */
    public interface EOOrderByClauseElementIf extends EOElementIf {
    	
    	/**
    	 * Records the rejection of the order by clause with the given rejection reason.
    	 * 
    	 * @param rejectionReason	rejection reason
    	 */
    	public void setRejected(String rejectionReason);
    }
    
    /**
     * Interface for a named attribute and its string value.
     */
    public interface NamedAttributeValuePairIf extends Serializable {
    	
    	/**
    	 * Returns the name of the attribute.
    	 * 
    	 * @return	attribute name
    	 */
    	public String getName();
    	
    	/**
    	 * Returns the string value of the attribute.
    	 * 
    	 * @return	attribute value
    	 */
    	public String getValue();
	}
}
