/*
 * Base for nodes whose children cannot be swapped: replaceChild is final and always returns false.
 */
package com.minetra.xquery.parser;

abstract class NonReplaceableNode extends AstNode {
  NonReplaceableNode(XQToken payload, Settings.OptionNode settings) {
    super(payload, settings);
  }

  @Override
  final boolean replaceChild(AstNode oldChild, AstNode newChild) {
    return false;
  }
}
