/*
 * Ant data type describing one segment to create: a required id, a path, a maximum size, a
 * temporary flag and a node name. When unset, maxSize defaults to 0 and temp to false. A refid
 * copies all five fields from the referenced Segment before super.setRefid runs.
 */
package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

/**
 * Settings need to create a segment.
 */
public final class Segment extends BasicDataType
{
    private String             segmentId;
    private String             path;
    private long               maxSize;
    private boolean            temp;
    private String             nodeName;

    public Segment()
    {
	super();
    }

    public String getSegmentid()
    {
	// Fails the build when no segment id was set, which also makes copying from a referee without
	// an id fail.
	require(segmentId, "segmentid");
	return segmentId;
    }

    public void setSegmentid(final String segmentid)
    {
	this.segmentId = segmentid;
    }

    public String getPath()
    {
	return path;
    }

    public void setPath(final String path)
    {
	this.path = path;
    }

    public long getMaxsize()
    {
	return maxSize;
    }

    public void setMaxsize(final long maxsize)
    {
	this.maxSize = maxsize;
    }

    public boolean isTemp()
    {
	return temp;
    }

    public void setTemp(final boolean temp)
    {
	this.temp = temp;
    }

    public String getNodename()
    {
	return nodeName;
    }

    public void setNodename(final String nodename)
    {
	this.nodeName = nodename;
    }

    @Override
    public void setRefid(final Reference reference)
    {
	copyFromSegment((Segment) reference.getReferencedObject(getProject()));
	super.setRefid(reference);
    }

    private void copyFromSegment(final Segment segment)
    {
	setSegmentid(segment.getSegmentid());
	setPath(segment.getPath());
	setMaxsize(segment.getMaxsize());
	setTemp(segment.isTemp());
	setNodename(segment.getNodename());
    }
}
