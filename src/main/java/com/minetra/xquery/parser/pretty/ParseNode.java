package com.minetra.xquery.parser.pretty;

import java.io.PrintStream;

/**
 * Node of the pretty printer's parse tree: a token leaf or a rule with children.
 */
abstract class ParseNode {

  abstract boolean isToken();

  abstract int getType();

  /**
   * Writes this node and its subtree, one line a node, indented by the given number of blanks.
   */
  abstract void writeTo(PrintStream out, int indent);

  static void writeIndent(PrintStream out, int indent) {
    for (int i = 0; i < indent; i++) {
      out.print(' ');
    }
  }
}
