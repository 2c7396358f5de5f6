package com.minetra.util.interfaces;

/**
 * Receives a text split into the terms that match a full text query and the text between them,
 * in the order of the text.
 */
public interface MinetraFtsTextHandlerIf {

    /**
     * Called before the first piece of the text.
     */
    public void start();

    /**
     * Called with a piece of the text that does not match.
     */
    public void text(String text);

    /**
     * Called with a term of the text that matches the query.
     */
    public void term(String term);

    /**
     * Called after the last piece of the text.
     */
    public void finish();
}
