package com.minetra.xquery.parser.pretty;

/**
 * Node of the pretty printer's parse tree: a token leaf or a rule with children.
 */
abstract class ParseNode {

  abstract boolean isTerminal();

  abstract int getType();
}
