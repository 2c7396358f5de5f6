/*
 * Holds a variable's name and value text in final fields set once. The fixed serialVersionUID
 * keeps serialized frames readable as long as those fields stay the same.
 */
package com.minetra.error.xquery;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A variable bound in a frame of an XQuery stack trace: its name and a short text of its value.
 */
public final class XQueryStackTraceVariable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final QName qname;
    private final String value;

    public XQueryStackTraceVariable(QName qname, String value) {
        this.qname = qname;
        this.value = value;
    }

    public QName getQName() {
        return qname;
    }

    public String getValue() {
        return value;
    }
}
