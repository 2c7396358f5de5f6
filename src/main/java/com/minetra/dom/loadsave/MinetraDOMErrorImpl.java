/*
 * Mutable DOMError that can be filled by the full constructor, copied from another DOMError, or
 * set field by field, and emptied by reset for reuse. Severity starts as warning, and a separate
 * postponed flag can only be switched on; reset leaves it as it is.
 */
package com.minetra.dom.loadsave;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class MinetraDOMErrorImpl implements DOMError {
    private short     severity = DOMError.SEVERITY_WARNING;
    private String    message;
    private String    type;
    private Object    relatedException;
    private Object    relatedData;
    private DOMLocator  location;

    private boolean     postponedMessage ;

    public MinetraDOMErrorImpl() {}

    /**
     * Taking a MinetraDOMLocator here means setLocationNode works on errors built this way; the
     * copy constructor and setLocation accept any DOMLocator.
     */
    public MinetraDOMErrorImpl(short severity, String message, String type, Exception relatedException, Object relatedData,
                             MinetraDOMLocator location) {
        this.severity = severity;
        this.type = type;
        this.message = message;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        this.location = location;
    }

    /**
     * Copies references only, so the related exception, data and locator are shared with the
     * source, and the postponed flag starts false.
     */
    public MinetraDOMErrorImpl(DOMError e) {
        severity = e.getSeverity();
        message = e.getMessage();
        type = e.getType();
        relatedException = e.getRelatedException();
        relatedData = e.getRelatedData();
        location = e.getLocation();
    }


    /**
     * location must be an MinetraDOMLocator. Any other type throws ClassCastException, and null
     * throws NullPointerException.
     */
    public void setLocationNode(Node node) {
        ((MinetraDOMLocator)location).setNode(node);
    }

    public short getSeverity() {
        return severity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public Object getRelatedException() {
        return relatedException;
    }

    public DOMLocator getLocation() { return location; }

    /**
     * Returns to the state of a new instance, apart from the postponed flag: warning severity and
     * every other field null.
     */
    public void reset() {
        severity = DOMError.SEVERITY_WARNING;
        message = null;
        type = null;
        relatedException = null;
        relatedData = null;
        location = null;
    }

    public void setSeverity(short severity) {
        this.severity = severity;
    }

    public void setLocation(DOMLocator location) {
        this.location = location;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRelatedException(Object exception) {
        this.relatedException = exception;
    }

    public void setPostponed()  { this.postponedMessage = true; }

    public boolean isPostponed() {  return postponedMessage; }

    public Object getRelatedData() {
        return relatedData;
    }

    public void setRelatedData(Object relatedData) {
        this.relatedData = relatedData;
    }

}
