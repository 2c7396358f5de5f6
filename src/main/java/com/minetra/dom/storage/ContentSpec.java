/*
 * Holds the content model of one element: its name, a production type number, a set of names and a
 * validator, all fixed at construction and returned by package-private getters.
 */
package com.minetra.dom.storage;

import java.util.Set;

/**
 * A ContentSpec represents the content model of a certain element.
 */
public final class ContentSpec {

    private final String elementName;
    private final int productionType;
    private final Set<String> names;
    private final ContentModelValidator regexp;

    /**
     * The set and validator references are stored without copying, so later changes to the passed
     * set show through getNames.
     */
    ContentSpec(String elementName, int prodType, Set<String> names, ContentModelValidator regexp) {
        this.elementName = elementName;
        this.productionType = prodType;
        this.names = names;
        this.regexp = regexp;
    }

    String getElementName() {
        return elementName;
    }

    int getProductionType() {
        return productionType;
    }

    Set<String> getNames() {
        return names;
    }

    ContentModelValidator getRegexp() {
        return regexp;
    }
}
