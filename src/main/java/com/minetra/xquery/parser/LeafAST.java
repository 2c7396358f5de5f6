/*
 * Base for nodes without children; replaceChild is final and always returns false, so no rewrite
 * can substitute anything below a leaf.
 */
package com.minetra.xquery.parser;

abstract class LeafAST extends XQueryAST {
    LeafAST(XQToken token, Settings.OptionNode settings) {
        super(token, settings);
    }

    @Override
    final boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        return false;
    }
}
