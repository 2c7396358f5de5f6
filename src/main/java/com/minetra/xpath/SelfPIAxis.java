/*
 * Tests the self axis for a processing instruction with a given target: the context node is the
 * only result when it is a PI whose target equals mString after XPathUtils.stripLiteral.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/** An PI (processing instruction) */
public class SelfPIAxis extends NameAxis {

	/** Constructor */
	public SelfPIAxis(String target) {
		super(target);
	}

	public DomLocation getMin() {
		return getFirst();
	}

	public DomLocation getFirst() {

		currentIndex = 0;
		currentNode = contextNode;
		// node type 7: processing instruction
		if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
				&& XPathUtils.stripLiteral(mString).equals(
						((ProcessingInstruction) currentNode).getTarget())) {
			currentIndex++;
			return currentNode;
		}

		currentNode = null;
		return currentNode;
	}

	public DomLocation getNext() {
		currentNode = null;
		return currentNode;
	}

	public int getSize() {
		if (size != -1)
			return size;
		size = 0;
		DomLocation cNode = contextNode;
		if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
				&& (XPathUtils.stripLiteral(mString)).equals(((ProcessingInstruction) cNode).getTarget())) {
			size = 1;
		}
		return size;
	}

	public NodeSet copy() {
		return new SelfPIAxis(mString);
	}

}
