package com.minetra.dom;

/**
 * One callback per node kind, with version roots and detached or attached nodes handled
 * separately.
 */
public interface NodeVisitor {

	public void visitDomNode(DomNode node);
	
	public void visitVersionRoot(DeletedVersion node);
	
	public void visitDetached(DomNode node);
	
	public void visitAttached(DomNode node);
	
}
