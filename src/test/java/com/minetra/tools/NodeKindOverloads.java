package com.minetra.tools;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * A Java module for XQueryCommandJobTest whose overloads the query compiler picks by the static
 * type of the argument.
 */
public final class NodeKindOverloads {

    private NodeKindOverloads() {
    }

    public static String kind(Element element) {
        return "element";
    }

    public static String kind(Attr attribute) {
        return "attribute";
    }
}
