/*
 * Gives null defaults for every resolver hook so that subclasses override only the ones they need.
 * resolveModuleImports adapts the deprecated single-source hook, calling resolveModuleImport once
 * per location hint and gathering every non-null result. Any override of resolveModuleImport
 * therefore also drives the batch method.
 */
package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;

/**
 * Abstract base class for a XQuery resolver. Every resolve method returns
 * null, except {@link #resolveModuleImports}, which collects the results of
 * {@link #resolveModuleImport} for each location hint.
 */
public abstract class AbstractXQueryResolver implements XQueryResolverIf {

    @Override
    public Iterator<? extends Source> resolveDocuments(XQueryStackTraceElement locationInfo, MinetraNodeIf queryContext, String uri) {
        return null;
    }

    @Override
    public Source resolveModuleImport(XQueryStackTraceElement locationInfo, MinetraNodeIf queryContext, String namespaceUri, List<String> locationHints) {
        return null;
    }

    @Override
    public Iterator<? extends Source> resolveModuleImports(XQueryStackTraceElement locationInfo, MinetraNodeIf queryContext, String namespaceUri, List<String> locationHints) {
        // The capacity equals the hint count, since at most one source is kept per hint.
        List<Source> sources = new ArrayList<Source>(locationHints.size());
        // With no hints, the hook is called once with the empty list. A non-null result comes back
        // as a one-element iterator; otherwise the loop below does nothing and an empty iterator
        // is returned.
        if (locationHints.size()==0){
            Source source = resolveModuleImport(locationInfo, queryContext, namespaceUri, locationHints);
            if (source!=null){
                sources.add(source);
                return sources.iterator();
            }
        }
        for (String location : locationHints) {
            // Each hint is passed alone as a singleton list. For example, with hints [a, b] where
            // only b resolves, the result holds one source, and sources keep hint order.
            Source source = resolveModuleImport(locationInfo, queryContext, namespaceUri, Collections.singletonList(location));
            if (source != null) {
                sources.add(source);
            }
        }
        // Never returns null, but locationHints must be non-null because size() is called first.
        return sources.iterator();
    }

    @Override
    public Source resolveSchemaImport(XQueryStackTraceElement locationInfo, MinetraNodeIf queryContext, String namespaceUri, List<String> locationHints) {
        return null;
    }
}
