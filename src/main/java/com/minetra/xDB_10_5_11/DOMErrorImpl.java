/*
 * Holds the details of one DOM error report behind the standard DOMError getters: severity,
 * message, type, related exception, related data and location. Setters let a single object be
 * filled in and then refilled. It can be built empty, from explicit values, or by copying the six
 * values of another DOMError. An extra aborted flag sits outside the DOMError interface; it can be
 * set but the shown code never clears it.
 */
package com.minetra.xDB_10_5_11;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class DOMErrorImpl implements DOMError
{
    /**
     * Starts as SEVERITY_WARNING, and reset puts it back to that value.
     */
    private short severity = SEVERITY_WARNING;

    private String message;

    private String type;

    private Object relatedException;

    private Object relatedData;

    private DOMLocator location;

    private boolean aborted;

    public DOMErrorImpl()
    {
        // empty
    }

    /**
     * The exception parameter is typed Exception but is stored in an Object field, so
     * setRelatedException can later store any object at all.
     */
    public DOMErrorImpl(short severity, String message, String type, Exception relatedException, Object relatedData,
            DomLocatorImpl location)
    {
        this.severity = severity;
        this.type = type;
        this.message = message;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        this.location = location;
    }

    public DOMErrorImpl(DOMError error)
    {
        this.severity = error.getSeverity();
        this.message = error.getMessage();
        this.type = error.getType();
        this.relatedException = error.getRelatedException();
        this.relatedData = error.getRelatedData();
        this.location = error.getLocation();
    }

    /**
     * Requires location to be a non-null DomLocatorImpl. After reset or the no-argument
     * constructor, location is null and this call throws. A different DOMLocator passed to
     * setLocation makes the cast fail.
     */
    public void setLocationNode(Node n)
    {
        ((DomLocatorImpl)location).setNode(n);
    }

    @Override
    public short getSeverity()
    {
        return severity;
    }

    @Override
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public Object getRelatedException()
    {
        return relatedException;
    }

    @Override
    public DOMLocator getLocation()
    {
        return location;
    }

    /**
     * Clears the six DOMError values but leaves aborted as it is, so an aborted mark survives a
     * reset.
     */
    public void reset()
    {
        message = null;
        type = null;
        severity = SEVERITY_WARNING;
        relatedException = null;
        relatedData = null;
        location = null;
    }

    public void setSeverity(short severity)
    {
        this.severity = severity;
    }

    public void setLocation(DOMLocator locatorImpl)
    {
        this.location = locatorImpl;
    }

    public void setMessage(String msg)
    {
        this.message = msg;
    }

    public void setRelatedException(Object e)
    {
        this.relatedException = e;
    }

    public void markAborted()
    {
        this.aborted = true;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    @Override
    public Object getRelatedData()
    {
        return relatedData;
    }

    public void setRelatedData(Object relatedData)
    {
        this.relatedData = relatedData;
    }
}
