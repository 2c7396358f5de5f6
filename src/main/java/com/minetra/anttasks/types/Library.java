/*
 * Path-based Ant data type; a refid copies only the referenced library's path before
 * super.setRefid runs Ant's reference handling.
 */
package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

public final class Library extends PathDataType
{
    public Library()
    {
	super();
    }

    @Override
    public void setRefid(final Reference reference)
    {
	copyFromLibrary((Library) reference.getReferencedObject(getProject()));
	super.setRefid(reference);
    }

    private void copyFromLibrary(final Library library)
    {
	setPath(library.getPath());
    }
}
