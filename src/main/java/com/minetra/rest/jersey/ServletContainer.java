/*
 * Subclasses the Jersey 1 servlet container without adding behaviour, so that it has a name in
 * this package.
 */
package com.minetra.rest.jersey;

/**
 * The servlet that serves the REST interface under /federation/: the Jersey 1 servlet container,
 * configured by the init parameters the server sets on it (resource configuration class, request
 * and response filters).
 */
public class ServletContainer extends com.sun.jersey.spi.container.servlet.ServletContainer {
    /**
     * GenericServlet is Serializable, and the fixed id keeps serialized forms of this class
     * compatible.
     */
    private static final long serialVersionUID = 1L;
}
