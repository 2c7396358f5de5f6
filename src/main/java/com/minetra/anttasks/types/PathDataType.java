/*
 * Ant data type base holding a library child path.
 */
package com.minetra.anttasks.types;

/**
 * Base class for ant data types that address a library child by its path.
 */
public class PathDataType extends BasicDataType
{
    private String path;

    public PathDataType()
    {
	super();
    }

    /**
     * The path is required; reading it unset fails the build.
     */
    public String getPath()
    {
	// The check runs on every read, so an unset path fails when it is used, not when the element
	// is declared.
	require(path, "path");
	return path;
    }

    public void setPath(final String path)
    {
	this.path = path;
    }
}
