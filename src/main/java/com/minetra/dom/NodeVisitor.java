package com.minetra.dom;

/**
 * One callback per node, one per version root, and one each once a node's queued siblings and
 * once its children have been processed.
 */
public interface NodeVisitor {

	public void visitDomNode(DomNode node);
	
	public void visitVersionRoot(DeletedVersion node);
	
	public void siblingsProcessed(DomNode node);
	
	public void childrenProcessed(DomNode node);
	
}
