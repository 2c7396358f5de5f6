package com.minetra.dom.interfaces;

/**
 * Called (as the "minetra-node-callback" parameter of a DOM configuration) for each text and CDATA
 * node a parser or copy is about to create; it may ask for the node to be stored compressed.
 */
public interface MinetraNodeCallbackIf {

    /**
     * What the callback may ask for the node about to be created.
     */
    interface Options {
        /**
         * Store the node compressed.
         */
        void setCompressed();
    }

    /**
     * @param type the node type of the node about to be created
     * @param parent the node it will be added to
     * @param options where the callback records what it asks for
     */
    void apply(short type, MinetraNodeIf parent, Options options);
}
