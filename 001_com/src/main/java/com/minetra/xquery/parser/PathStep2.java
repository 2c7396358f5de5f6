/*
 * Base of the steps in a path; isPredicate separates filter steps from axis steps.
 */
package com.minetra.xquery.parser;

abstract class PathStep2 extends AstNode2 {

    PathStep2(XQToken t, Settings.OptionNode options) {
        super(t, options);
    }

    abstract boolean isPredicate();

}
