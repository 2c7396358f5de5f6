package com.minetra.core.index;

import org.w3c.dom.Element;

/**
 * <p>
 * This class gives you information about index statistics. Since the purpose of indexes is to speed up query evaluation, the statistics can be used to get an impression of how efficient a query will be.
 * </p>
 * 
 * @xhivemain
 * @param numberOfKeys
 *            represents the number of unique values for which some node matches the index
 * @param numberOfNodes
 *            represents the total number of XML nodes in the entire library
 * @param indexNodesPerKeyRatio
 *            represents indexNodesPerKeyRatio the ratio between the number of nodes matching the index divided by the unique values for which some node matches the index
 */
public class MinetraIndexStatistics {
	/**
	 * All counts stay 0 until set. Only populated tells "no statistics" apart from real zeros.
	 */
	private long numberOfKeys;   
	private long numberOfNodes;   
	/**
	 * For example, 100 matching nodes over 20 distinct keys gives 5.0.
	 */
	private double indexNodesPerKeyRatio;  // number of nodes per key..(per distinct value!)..
	private boolean populated; 
	             
	/**
	 * Unpopulated: numbers are zero and isPopulated returns false.
	 */
	public MinetraIndexStatistics() { 
		populated = false; 
	} 
    
	public MinetraIndexStatistics(long numberOfKeys, long numberOfNodes, double indexNodesPerKeyRatio) {    
		this.indexNodesPerKeyRatio = indexNodesPerKeyRatio; 
		this.numberOfKeys = numberOfKeys;  
		this.numberOfNodes = numberOfNodes; 
		this.populated = true;
	}   

	/**
	 * 
	 * @return true if at least one statistics is present
	 */
	public boolean isPopulated() {
		return populated;
	}
	/**
	 * 
	 * @return the number of unique values for which some node matches the index
	 */
	public long getNumberOfKeys() {
		return numberOfKeys;
	}
	 
	/**
	 * 
	 * @return THE total number of XML nodes in the entire library
	 */
	public long getNumberOfNodes() { 
		return numberOfNodes;
	}  
	         
	/**
	 * 
	 * @return the ratio between the number of nodes matching the index divided by the unique values for which some node matches the index
	 */
	public double getIndexNodesPerKeyRatio() { 
		return indexNodesPerKeyRatio;
	}  
		   
	/**
	 * @param numberOfKeys the number of unique values for which some node matches the index
	 *  
	 */
	public void setNumberOfKeys(long numberOfKeys) {
		// Any one setter marks the statistics populated, even if the other fields are still zero.
		// Nothing resets the flag.
		this.numberOfKeys = numberOfKeys;
		this.populated = true;
	}
	 /**
	 * @param numberOfNodes  the total number of XML nodes in the entire library
	 *   
	 */
	public void setNumberOfNodes(long numberOfNodes) {
		this.numberOfNodes = numberOfNodes;
		this.populated = true;
	}
	 
	/**
	 * @param indexNodesPerKeyRatio the ratio between the number of nodes matching the index divided by the unique values for which some node matches the index
	 *  
	 */
	public void setIndexNodesPerKeyRatio(double indexNodesPerKeyRatio) { 
		this.indexNodesPerKeyRatio = indexNodesPerKeyRatio;
		this.populated = true;
	}    
	/**
	 * @param element 
	 *  the element that receives the statistics as attributes
	 */
	public void addDebugInfo(Element element) {
		// All attributes are written even when unpopulated, so readers must check "populated".
		element.setAttribute("populated", Boolean.toString(populated));
		element.setAttribute("numberofkeys", Long.toString(numberOfKeys));  
		element.setAttribute("numberofnodes", Long.toString(numberOfNodes));  
		element.setAttribute("indexnodesperkeyratio", Double.toString(indexNodesPerKeyRatio));  
	}
}
