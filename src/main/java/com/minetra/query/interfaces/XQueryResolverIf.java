package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;

/**
 * Interface for a XQuery resolver.
 */
public interface XQueryResolverIf {
    
    /**
     * Resolve the documents for the given URI.
     *
     * @param stackTraceInfo Contains the line and column from where the
     * resolver is requested.
     * @param contextNode The context node for this call.
     * @param documentUri The URI used in the function.
     * @return Iterator to a set of source objects or <code>null</code>
     */
    Iterator<? extends Source> resolveDocuments(XQueryStackTraceElement stackTraceInfo, MinetraNodeIf contextNode, String documentUri);
    
    /**
     * Resolve the location for a namespace defined in an import expression.
     * @deprecated Use {@link #resolveModuleImports(com.minetra.error.xquery.XQueryStackTraceElement, com.minetra.dom.interfaces.MinetraNodeIf, String, List)}.
     * @param stackTraceInfo Contains the line and column from where the
     * resolver is requested.
     * @param contextNode The context node for this call.
     * @param namespace namespace argument.
     * @param locations location hints for the import.
     * @return A Source object or null.
     */
    @Deprecated
    Source resolveModuleImport(XQueryStackTraceElement stackTraceInfo, MinetraNodeIf contextNode, String namespace, List<String> locations);
    
    /**
     * Resolve all modules related to the given namespace
     * 
     * @param stackTraceInfo Contains the line and column from where the
     * resolver is requested.
     * @param contextNode The context node for this call.
     * @param namespace namespace argument.
     * @param locations location hints for namespace argument.
     * @return Iterator to set of source objects.
     */
    Iterator<? extends Source> resolveModuleImports(XQueryStackTraceElement stackTraceInfo, MinetraNodeIf contextNode, String namespace, List<String> locations);
    
    /** 
     * Resolve the location for a namespace defined in an import schema expression.
     *
     * @param stackTraceInfo Contains the line and column from where the
     * resolver is requested.
     * @param contextNode The context node for this call.
     * @param namespace namespace argument.
     * @param locations location hints for the import.
     * @return A source object or <code>null</code>.
     */
    Source resolveSchemaImport(XQueryStackTraceElement stackTraceInfo, MinetraNodeIf contextNode, String namespace, List<String> locations);
}
