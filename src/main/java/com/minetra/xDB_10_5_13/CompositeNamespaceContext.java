/*
 * Merges several namespace contexts into one lookup in which earlier contexts take precedence.
 * Prefix-to-URI and URI-to-prefix queries return the first non-empty answer in constructor order,
 * while getPrefixes() merges the prefixes of all contexts without duplicates. DomXMLReader builds
 * these chains with an element's local bindings first and its ancestors' bindings after.
 */
package com.minetra.xDB_10_5_13;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A namespace context which is built out of several other namespace contexts.
 */
public class CompositeNamespaceContext implements ExtendedNamespaceContext {
    /**
     * Ordered from highest to lowest precedence; may be null, in which case every lookup reports
     * not found.
     */
    private final ExtendedNamespaceContext[] contexts;

    public CompositeNamespaceContext(ExtendedNamespaceContext... contexts) {
        this.contexts = contexts;
    }

    @Override
    public Iterator<String> getPrefixes() {
        // A set, so a prefix bound in several contexts is listed once; contexts whose iterator is
        // null are skipped.
        Set<String> result = new HashSet<String>();

        if (contexts != null) {
            for (ExtendedNamespaceContext context : contexts) {
                Iterator<String> pIt = context.getPrefixes();
                if (pIt != null) {
                    while (pIt.hasNext()) {
                        result.add(pIt.next());
                    }
                }
            }
        }

        return result.iterator();
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (contexts != null) {
            for (ExtendedNamespaceContext context : contexts) {
                String namespaceURI = context.getNamespaceURI(prefix);

                // An empty result is ambiguous, so the else branch checks whether this context
                // lists the prefix among those bound to "". If it does, the search stops with ""
                // even when a later context binds the prefix; if not, the search moves on to the
                // next context.
                if (!"".equals(namespaceURI)) {
                    return namespaceURI;
                } else {
                    // a prefix explicitly unbound in this context hides outer bindings
                    Iterator<String> it = context.getPrefixes("");
                    if (it != null) {
                        while (it.hasNext()) {
                            String unPrefix = it.next();
                            if (unPrefix.equals(prefix)) {
                                return "";
                            }
                        }
                    }
                }
            }
        }

        //not found
        return "";
    }

    @Override
    public String getPrefix(String namespaceURI) {
        if (contexts != null) {
            for (ExtendedNamespaceContext context : contexts) {
                // The first context that returns a non-null prefix wins; null means no context
                // maps the URI.
                String prefix = context.getPrefix(namespaceURI);
                if (prefix != null) {
                    return prefix;
                }
            }
        }
        //not found
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (contexts != null) {
            for (ExtendedNamespaceContext context : contexts) {
                Iterator<String> pIt = context.getPrefixes(namespaceURI);
                // The first context with any match supplies the whole result as is, so later
                // contexts' prefixes for the same URI are not added.
                if (pIt.hasNext()) {
                    return pIt;
                }
            }
        }

        //no match
        return Collections.<String>emptyList().iterator();
    }
}
