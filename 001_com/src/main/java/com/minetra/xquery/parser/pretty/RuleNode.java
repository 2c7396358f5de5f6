/*
 * A non-terminal parse node holding a rule name and its children, in the order ParseTreeBuilder
 * appends them. Its type is always -1.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Lists;

import java.util.List;

class RuleNode extends ParseNode {
  public RuleNode(String ruleName) {
    this.ruleName = ruleName;
  }

  public void addChild(ParseNode child) {
    children.add(child);
  }

  @Override
  public String toString() {
    return ruleName;
  }

  final List<ParseNode> children = Lists.newArrayListWithExpectedSize(3);
  final String ruleName;

  @Override
  boolean isTerminal() {
    return false;
  }

  @Override
  int getType() {
    return -1;
  }
}
