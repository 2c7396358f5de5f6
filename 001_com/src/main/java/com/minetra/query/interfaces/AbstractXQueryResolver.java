package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;

/**
 * An abstract implementation of an XQueryResolver, which can be used as a base implementation.
 *
 */
public abstract class AbstractXQueryResolver implements XQueryResolverIf {

    /**
     * Returns null
     */
    @Override
    public Iterator<? extends Source> resolveDocuments(XQueryStackTraceElement stackTraceElement, MinetraNodeIf context, String moduleLocation) {
        // Every lookup returns null. A subclass overrides only the ones it handles.
        return null;
    }

    /**
     * Returns null
     */
    @Override
    public Source resolveModuleImport(XQueryStackTraceElement stackTraceElement, MinetraNodeIf context, String namespaceURI, List<String> locationHints) {
        // Module imports also get null unless overridden.
        return null;
    }

    /**
     * Returns null
     */
    @Override
    public Source resolveSchemaImport(XQueryStackTraceElement stackTraceElement, MinetraNodeIf context, String targetNamespace, List<String> locationHints) {
        // Schema imports also get null unless overridden.
        return null;
    }

}
