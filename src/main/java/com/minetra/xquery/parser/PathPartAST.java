/*
 * The common base for path steps and predicates within a path.
 */
package com.minetra.xquery.parser;

abstract class PathPartAST extends XQueryAST
{
    PathPartAST(XQToken payload, Settings.OptionNode settings)
    {
        super(payload, settings);
    }
    
    abstract boolean isPredicate();
}
