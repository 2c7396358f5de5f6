package com.minetra.xquery.pathexpr.debug;

import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ExternalOptimizerDebugIf} permits to create an optional debug
 * structure describing in detail all operations done by the external optimizer.
 * The following source code pattern should be used everywhere in the code:
 * <pre>
 * 	if(eoDebug.isEnabled()) eoDebug.createChildEOElement( "someElement").addAttribute( "someAttribute", "someValue");
 * </pre>
 * When the debug structure is enabled the following self-descriptive structure
 * is built. In parentheses the name of the source code method to generate the
 * XML element.
 * <pre>
 * &lt;externaloptimizer&gt; (createTopElement)
 * 	&lt;indexes&gt; (createChildEOElement "indexes")
 * 		&lt;index> (createChildEOElement "index")
 * 			&lt;indexkeys&gt; (createChildEOElement "indexkeys")
 * 				&lt;indexkey&gt; (createChildEOElement "indexkey")
 * 					&lt;sortkeys&gt; (createChildEOElement "sortkeys")
 * 						&lt;sortkey&gt; (createChildEOElement "sortkey")
 * 						&lt;sortkey&gt; (createChildEOElement "sortkey")
 * 			&lt;pathexpressions&gt; (createChildEOElement "pathexpressions")
 * 				&lt;pathexpression&gt; (createChildEOElement "pathexpression")
 * 			&lt;literaltypes&gt; (createChildEOElement "literaltypes")
 * 				&lt;literaltype&gt; (createChildEOElement "literaltype")
 * 	&lt;querybookkeeping&gt; (used by IndexScanQueryFilterIf) (createChildEOElement "querybookkeeping" )
 * 	&lt;final-table-calculation&gt; (createChildEOElement "final-table-calculation")
 * 		&lt;table-queries&gt; (createChildEOElement "table-queries" )
 * 			&lt;table-query&gt; (createChildEOElement "table-query")
 * 		&lt;table-row&gt; (createChildEOElement "table-row")
 * 			&lt;table-columns&gt; (createChildEOElement "table-columns")
 * 				&lt;table-column&gt; (createChildEOElement "table-column")
 * 		&lt;best-combination&gt; (createChildEOElement "best-combination")
 * 		&lt;condition-indexes-costs&gt; (createChildEOElement "condition-indexes-costs")
 * 			&lt;condition-index-costs&gt; (createChildEOElement "condition-index-costs")
 * 	&lt;rbo-conditions&gt; ( used by IndexScanQueryFilterIf) (createChildEOElement "rbo-conditions")
 * 		&lt;rbo-condition&gt; (used by IndexScanQueryFilterIf) (createChildConditionEOElement "rbo-condition")
 * 	&lt;conditions&gt; (createChildEOElement "conditions")
 * 		&lt;condition&gt; (createChildConditionEOElement "condition")
 * 			&lt;getcost&gt; (createChildEOElement "getcost")
 * 	&lt;orderbyclauses&gt; (createChildEOElement "orderbyclauses" )
 * 		&lt;orderbyclause&gt; (createChildOrderByClauseEOElement "orderbyclause")
 * 	&lt;final-query-results&gt; (createChildEOElement "final-query-results" )
 * 		&lt;final-query-result&gt; (createChildEOElement "final-query-result")
 * 			&lt;satisfied-conditions&gt; (createChildEOElement "satisfied-conditions")
 * 				&lt;satisfied-condition&gt; (createChildEOElement "satisfied-condition")
 * 			&lt;satisfied-orderspecifications&gt; (createChildEOElement "satisfied-orderspecifications")
 * 				&lt;satisfised-orderspecification&gt; (createChildEOElement "satisfised-orderspecification")
 * 			&lt;condition-index-mapping&gt; (createChildEOElement "condition-index-mapping")
 * 				&lt;condition-index-map&gt; (createChildEOElement "condition-index-mapping")
 * </pre>
 */
public class ExternalOptimizerDebug implements ExternalOptimizerDebugIf {
	/** True when enabled, false when disabled. **/
	private final boolean enabled;
	/** Top element of this debug structure. **/
	private EOElementIf topElement;

	/**
	 * Constructs a new {@link ExternalOptimizerDebug}.
	 * @param enabled True when enabled, false when disabled.
	 */
	public ExternalOptimizerDebug(boolean enabled) {
		// Fixed for the life of this object. The top element stays null until createTopElement or
		// setTopElement is called.
		this.enabled = enabled;
	}

	/**
	 * Creates the top element and returns it.
	 * @param name Name of the top element.
	 * @return {@link EOElementIf} representing this top element.
	 */
	public EOElementIf createTopElement(String name) {
		// Replaces any earlier top element. The tree built under the previous top element is no
		// longer reachable from here.
		this.topElement = new EOElement(name);
		return this.topElement;
	}

	/**
	 * Accepts any EOElementIf, including one built elsewhere or null. getTopElement then returns
	 * exactly this value.
	 */
	public void setTopElement(EOElementIf topElement) {
		this.topElement = topElement;
	}

	/**
	 * Returns top element of this debugging structure.
	 * @return The top element or null when not created yet.
	 */
	@Override
	public EOElementIf getTopElement() {
		// Returns null until createTopElement or setTopElement has been called, even when
		// debugging is enabled.
		return this.topElement;
	}

	/**
	 * Returns whether this debugging structures is enabled.
	 * @return True when enabled, false when disabled.
	 */
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	/** {@link EOElement} represents element of this debug structure. **/
	static class EOElement implements EOElementIf {
		/** Element name. **/
		final private String name;
		/** List of child elements. **/
		final private List<EOElementIf> childElements = new ArrayList<EOElementIf>();
		/** List of name-value attribute pair. **/
		protected List<NamedAttributeValuePairIf> namedAttributeValuePairs = new ArrayList<NamedAttributeValuePairIf>();

		/**
		 * Constructs new {@link EOElement}.
		 * @param name Name of the element.
		 */
		EOElement(String name) {
			this.name = name;
		}

		/**
		 * Returns name of this element.
		 * @return Name of this element.
		 */
		@Override
		public String getName() {
			return this.name;
		}

		/**
		 * Returns element text
		 *************************************************************************************/

		@Override
		public String getTextContent(){
		    // A plain element carries only attributes and children, never text, so this is always
		    // null.
		    return null;
		}


		/**
		 * Returns if this EOElement has a value in case of an atomic value.
		 *************************************************************************************/

        @Override
        public boolean hasNodeValue() {
            // Always false, which matches getTextContent returning null.
            return false;
        }


		/**
		 * Adds an attribute to this element.
		 * @param name Name of the attribute.
		 * @param value Value of the attribute.
		 */
		public void addAttribute(String name, String value) {
			// Attributes keep their insertion order. Adding the same name twice stores two
			// separate pairs; nothing is merged or replaced.
			NamedAttributeValuePairIf pair = new NamedAttributeValuePair( name, value);
			this.namedAttributeValuePairs.add( pair);
		}

		/**
		 * Creates a child element with specified name.
		 * @param name Name of the child element
		 * @return New {@link EOElementIf}.
		 */
		public EOElementIf createChildEOElement(String name) {
			// Children keep the order of the create calls. The new child is returned so the caller
			// can keep building beneath it.
			EOElementIf childElement = new EOElement(name);
			this.childElements.add( childElement);
			return childElement;
		}

		/**
		 * Creates a child {@link EOConditionElementIf}.
		 * @param condition The corresponding {@link ExternallyOptimizableConditionIf}.
		 * @return New {@link EOConditionElementIf}.
		 */
		public EOConditionElementIf createChildConditionEOElement(ExternallyOptimizableConditionIf condition) {
			EOConditionElementIf childElement = new EOConditionElement(condition);
			this.childElements.add( childElement);
			return childElement;
		}

		/**
		 * Creates a child {@link EOOrderByClauseElementIf}.
		 * @param clause The corresponding {@link OrderByClauseIf}.
		 * @return New {@link EOOrderByClauseElementIf}.
		 */
		public EOOrderByClauseElementIf createChildOrderByClauseEOElement(OrderByClauseIf clause) {
			EOOrderByClauseElementIf childElement = new EOOrderByClauseElement(clause);
			this.childElements.add( childElement);
			return childElement;
		}

		/**
		 * Returns list of all child elements.
		 * @return List of {@link EOElementIf}s.
		 */
		@Override
		public List<EOElementIf> getChildElements() {
			// Returns the backing list itself, so changes made by the caller change this element.
			return this.childElements;
		}

		/**
		 * Returns list of all {@link NamedAttributeValuePairIf}s of this element.
		 * @return List of {@link NamedAttributeValuePairIf}s.
		 */
		@Override
		public List<NamedAttributeValuePairIf> getNamedAttributeValuePairs() {
			return this.namedAttributeValuePairs;
		}
	}

	/**
	 * {@link EOQueryPartElement} encapsulates method for Conditions and OrderByClauses.
	 */
	static class EOQueryPartElement extends EOElement {
		/**
		 * A query part counts as accepted until setRejected is called. There is no way to switch
		 * it back to accepted.
		 */
		private boolean accepted = true;
		private String reason;

		/**
		 * Constructs a new {@link EOQueryPartElement} of specified type.
		 * @param name Element name, e.g. condition.
		 */
		EOQueryPartElement(String name) {
			super( name);
		}

		/**
		 * Sets the rejected value and reason.
		 * @param reason The reason for rejection.
		 */
		public void setRejected(String reason) {
			// A later call replaces the earlier reason. A null reason is kept and later written as
			// a "reason" attribute with a null value.
			this.reason = reason;
			this.accepted = false;
		}

		/**
		 * Returns list of all {@link NamedAttributeValuePairIf}s of this element.
		 * @return List of {@link NamedAttributeValuePairIf}s.
		 */
		@Override
		public List<NamedAttributeValuePairIf> getNamedAttributeValuePairs() {
			// The "accepted" and "reason" pairs are appended to the stored list after any
			// attributes added through addAttribute. The returned list is the same field that
			// subclasses extend.
			NamedAttributeValuePairIf pair = new NamedAttributeValuePair( "accepted", Boolean.toString( this.accepted));
			this.namedAttributeValuePairs.add( pair);
			if ( ! this.accepted) {
				pair = new NamedAttributeValuePair( "reason", this.reason);
				this.namedAttributeValuePairs.add( pair);
			}
			return this.namedAttributeValuePairs;
		}
	}

	/**
	 * {@link EOConditionElement} represents a {@link ExternallyOptimizableConditionIf}.
	 *************************************************************************************/

	static class EOConditionElement extends EOQueryPartElement implements EOConditionElementIf {
		/** Corresponding {@link ExternallyOptimizableConditionIf}. **/
		private final ExternallyOptimizableConditionIf condition;

		/**
		 * Constructs a new {@link EOConditionElement}.
		 * @param condition The corresponding {@link ExternallyOptimizableConditionIf}.
		 */
		EOConditionElement(ExternallyOptimizableConditionIf condition) {
			// The element name is always "condition". This method takes no name argument, so no
			// other name can be chosen here.
			super( "condition");
			this.condition = condition;
		}

		/**
		 * Returns list of all {@link NamedAttributeValuePairIf}s of this element.
		 * @return List of {@link NamedAttributeValuePairIf}s.
		 */
		@Override
		public List<NamedAttributeValuePairIf> getNamedAttributeValuePairs() {
			// The return value is ignored because super adds to the same field. Calling super
			// first places "accepted" and "reason" before "expr".
			super.getNamedAttributeValuePairs();
			NamedAttributeValuePairIf pair = new NamedAttributeValuePair( "expr", this.condition.getPnodeString());
			this.namedAttributeValuePairs.add( pair);
			return this.namedAttributeValuePairs;
		}
	}

	/**
	 * {@link EOOrderByClauseElement} represents a {@link OrderByClauseIf}.
	 *************************************************************************************/

	static class EOOrderByClauseElement extends EOQueryPartElement implements EOOrderByClauseElementIf {
		/** Corresponding {@link OrderByClauseIf}. **/
		private final OrderByClauseIf clause;

		/**
		 * Constructs a new {@link EOOrderByClauseElement}.
		 * @param clause The corresponding {@link OrderByClauseIf}.
		 */
		EOOrderByClauseElement(OrderByClauseIf clause) {
			// The element name is always "orderbyclause".
			super( "orderbyclause");
			this.clause = clause;
		}

		/**
		 * Returns list of all {@link NamedAttributeValuePairIf}s of this element.
		 * @return List of {@link NamedAttributeValuePairIf}s.
		 */
		@Override
		public List<NamedAttributeValuePairIf> getNamedAttributeValuePairs() {
			super.getNamedAttributeValuePairs();
			// "expr" is appended after the accepted/reason pairs that super added to the shared
			// list.
			NamedAttributeValuePairIf pair = new NamedAttributeValuePair( "expr", this.clause.getPnodeString());
			this.namedAttributeValuePairs.add( pair);
			return this.namedAttributeValuePairs;
		}
	}

	/** This {@link NamedAttributeValuePairIf} represents one attribute. **/
	static class NamedAttributeValuePair implements NamedAttributeValuePairIf {
		/**
		 * Name and value never change after construction. The value may be null, for example a
		 * rejection reason that was never given.
		 */
		final private String name;
		final private String value;

		/**
		 * Constructs a new {@link NamedAttributeValuePair} representing an XML attribute.
		 * @param name Name of the attribute.
		 * @param value Value of the attribute.
		 */
		NamedAttributeValuePair(String name, String value) {
			this.value = value;
			this.name = name;
		}

		/**
		 * Returns name of the attribute.
		 * @return Name of the attribute.
		 */
		@Override
		public String getName() {
			return this.name;
		}

		/**
		 * Returns value of the attribute.
		 * @return Value of the attribute.
		 */
		@Override
		public String getValue() {
			return this.value;
		}
	}
}
