package com.minetra.xDB_10_5_13;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context that can list all of its registered prefixes.
 */
public interface ExtendedNamespaceContext extends NamespaceContext {
    /**
     * Returns an iterator of prefixes registered in the context (there is no specific order)
     *
     * @return an iterator of prefixes registered in the context
     */
    Iterator<String> getPrefixes();
}
