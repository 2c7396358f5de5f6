/*
 * Records a span of input the parser skipped, from start to stop token, together with the error
 * that was raised, so that later stages can still report it.
 */
package com.minetra.xquery.parser;

import org.antlr.runtime.RecognitionException;

/**
 * The node the tree adaptor puts where the parser could not recognize the input. It keeps the
 * first and last token of the skipped input and the recognition error.
 */
public class ErrorTree extends UntypedTree {
    private final XQToken stop;
    private final RecognitionException exception;

    public ErrorTree(XQToken start, XQToken stop, RecognitionException exception) {
        super(start);
        this.stop = stop;
        this.exception = exception;
    }

    public XQToken getStopToken() {
        return stop;
    }

    public RecognitionException getException() {
        return exception;
    }

    /**
     * ANTLR tree code flattens nil nodes into their parent, so returning false keeps this error
     * node itself in the tree.
     */
    @Override
    public boolean isNil() {
        return false;
    }

    @Override
    public String toString() {
        // The start token may be null; then only the surrounding markers are printed.
        return "<error: " + (token == null ? "" : token.getText()) + ">";
    }
}
