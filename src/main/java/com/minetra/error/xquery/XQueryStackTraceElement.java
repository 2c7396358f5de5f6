package com.minetra.error.xquery;

import javax.xml.namespace.QName;

/** 
 * Information about one line in an XQuery stack trace
 * Info about the module, function, expression, defined variables 
 * and other interesting information for debugging.
 */
public interface XQueryStackTraceElement {

    /**
     * Return the line number of the location to which the information applies.
     * @return int, the line number in the xquery source
     */
    public int getLineNumber();


    /**
     * Return the column of the location to which the information applies.
     * @return the column number in the xquery source
     */
    public int getColumn();


    /**
     * Return the offset of the location within the xquery source, counting 
     * from the start of the module.  The first character has offset 0.
     * @return the location of the query's caret
     */
    public int getPosition();


    /**
     * @return the length of the location to which the information applies.
     */
    public int getLength();


    /**
     * Return the URI of the module being executed, or null if not known.
     * @return the module URI, or null
     */
    public String getModuleURI();


    /**
     * Return the variables known at this point of the stack trace.
     * @return a list of variables in the current stack trace
     */
    public XQueryStackTraceVariable[] getVariables();


    /** 
     * Return the QName of the function being executed, or null if not known. 
     * @return the name of the function in the current stack trace
     */
    public QName getFunctionQName();

}
