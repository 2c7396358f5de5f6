/*
 * Base for syntax-tree nodes without children; replacing a child never succeeds.
 */
package com.minetra.xquery.parser;

abstract class LeafNode extends AstNode2 {

    LeafNode(XQToken payload, Settings.OptionNode settings) {
        super(payload, settings);
    }

    /**
     * Final, so leaf subclasses cannot override it.
     */
    @Override
    final boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        return false;
    }
}
