/*
 * Evaluates a bare name by passing absoluteRoot and the stored string to IDGetter.getElementsById,
 * which fills a fresh list; go wraps that list as a node-set result. The context node plays no
 * part in the lookup.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.LinkedList;

public class BareName extends XPathEvaluator {
    private String id;

    public BareName(String arg) {
        id = arg;
    }

    private String getId() {
        return id;
    }

    private LinkedList<DomLocation> generateResults() {
        LinkedList<DomLocation> results = new LinkedList<>();
        IDGetter.getElementsById(absoluteRoot, getId(), results);
        return results;
    }

    public XPathResult go() {
        return new XPathNodeSetResult( new ListAdaptor(generateResults()) );
    }
}
