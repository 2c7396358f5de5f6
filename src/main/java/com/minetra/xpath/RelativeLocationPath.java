/*
 * Evaluates the '/' operator as a nested loop: each node from step becomes the context node for
 * childOp, with step's index as position and step as the context node set, and childOp's nodes are
 * streamed out in turn. getNext resumes childOp and advances step only when childOp runs dry, so
 * it relies on the loop state that getFirst sets up in both. getSize counts on a copy and caches
 * the result.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;

/**
 * A RelativeLocationPath.
 * This class implements the '/' operator.
 * x/y/.../z
 */

public class RelativeLocationPath extends NodeSet {

	private NodeSet step;
	private NodeSet childOp;
	private boolean justChildren;

	/** Constructor */
	public RelativeLocationPath(NodeSet step, NodeSet childOp, boolean justChildren) {
		this.step = step;
		this.childOp = childOp;
		this.justChildren = justChildren;
		// The ordered flag simply follows justChildren, so when it is false getSize counts through
		// an OrderedUniqueNodeSet instead of walking the path directly.
		this.ordered = justChildren;
		// order is guaranteed when the rooloc consists of child:
		// partition is ordered and order is also ok inside a
		// partitition
	}

	public boolean justChildren() {
		return justChildren;
	}

	public DomLocation getMin() {
		DomLocation oldNode, cNode, cStepNode;
		oldNode = null;

		step.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		for (cStepNode = step.getFirst(); cStepNode != null; cStepNode = step.getNext()) {
			childOp.setContextNode(context, cStepNode, step.getIndex(), step, absoluteRoot);
			cNode = childOp.getMin();
			// Keeps cNode whenever compareOrder(oldNode, cNode) returns 1; if step yields no node
			// at all, null is returned.
			if (DomNodeComparator.compareOrder(oldNode, cNode) == 1) {
				oldNode = cNode;
			}
		}
		return oldNode;
	}

	public DomLocation getFirst() {
		currentIndex = 0;
		DomLocation cStepNode;
		step.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		// Step nodes whose childOp is empty are skipped; e.g. if step yields A and B and only B
		// has children b1 and b2, this returns b1 with currentIndex 1.
		for (cStepNode = step.getFirst(); cStepNode != null; cStepNode = step.getNext()) {
			childOp.setContextNode(context, cStepNode, step.getIndex(), step, absoluteRoot);
			currentNode = childOp.getFirst();
			if (currentNode != null) {
				currentIndex++;
				return currentNode;
			}
		}
		currentNode = null;
		return null;
	}

	public DomLocation getNext() {
		DomLocation cStepNode;


		currentNode = childOp.getNext();
		if (currentNode != null) {
			currentIndex++;
			return currentNode;
		}
		// childOp is exhausted, so step moves on and childOp restarts from the next step node;
		// continuing the example, after b2 step.getNext() returns null and so does this method.
		for (cStepNode = step.getNext(); cStepNode != null; cStepNode = step.getNext()) {
			childOp.setContextNode(context, cStepNode, step.getIndex(), step, absoluteRoot);
			currentNode = childOp.getFirst();
			if (currentNode != null) {
				currentIndex++;
				return currentNode;
			}
		}
		currentNode = null;
		return currentNode;
	}

	public int getSize() {
		DomLocation cNode;
		// A size of -1 means not yet computed; once set, the value is reused without
		// re-evaluating.
		if (size != -1)
			return size;
		RelativeLocationPath mCopy = (RelativeLocationPath) copy();
		mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

		if (!mCopy.isOrdered()) {
			OrderedUniqueNodeSet orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);
			orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
			size = orderedUniqueNodeSet.getSize();

		} else {
			size = 0;
			for (cNode = mCopy.getFirst(); cNode != null; cNode = mCopy.getNext())
				size++;
		}
		return size;
	}

	public NodeSet copy() {
		return new RelativeLocationPath(step.copy(), childOp.copy(), justChildren);
	}

}
