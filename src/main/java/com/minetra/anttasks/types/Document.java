/*
 * Ant data type for a document, given by its path.
 */
package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

/**
 * A document of a database, given by its path.
 */
public final class Document extends PathDataType
{
    public Document()
    {
	super();
    }

    @Override
    public void setRefid(final Reference reference)
    {
	// The referenced Document's path is copied before the reference is recorded; a reference to
	// any other type fails the cast.
	setPath(((Document) reference.getReferencedObject(getProject())).getPath());
	super.setRefid(reference);
    }
}
