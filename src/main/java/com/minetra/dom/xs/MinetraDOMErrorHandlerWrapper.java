/*
 * Extends the Xerces wrapper only so that callers can set the node that reported errors are tied
 * to.
 */
package com.minetra.dom.xs;

import org.apache.xerces.util.DOMErrorHandlerWrapper;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

/**
 * Passes the errors of the Xerces schema components on to a DOM error handler, reporting them
 * against the node being validated.
 */
public class MinetraDOMErrorHandlerWrapper extends DOMErrorHandlerWrapper {

    public MinetraDOMErrorHandlerWrapper(DOMErrorHandler errorHandler) {
        super(errorHandler);
    }

    /**
     * The node that errors reported from now on are related to.
     */
    public void setCurrentNode(Node node) {
        // fCurrentNode is a field of the Xerces wrapper. It stays set until the next call, so set
        // it before validating each node, or errors will point at the previous one.
        fCurrentNode = node;
    }
}
