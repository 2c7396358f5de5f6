/*
 * Interior parse-tree node named after a grammar rule, whose children are kept in insertion order
 * for QueryFormatter to walk and dispatch on by name. writeTo dumps the subtree as nested tags,
 * indenting each level by two more spaces.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Lists;

import java.io.PrintStream;
import java.util.List;

/**
 * ParseNode for rules.
 */
class RuleNode extends ParseNode
{
  final List<ParseNode> children = Lists.newArrayListWithExpectedSize(3);
  final String ruleName;

  public RuleNode(String ruleName)
  {
    this.ruleName = ruleName;
  }

  public void addChild(ParseNode child)
  {
    children.add(child);
  }

  @Override
  public String toString()
  {
    return ruleName;
  }

  @Override
  boolean isToken()
  {
    return false;
  }

  @Override
  int getType()
  {
    // Always -1, so the formatter's checks against positive token types never match a rule node.
    return -1;
  }

  @Override
  void writeTo(PrintStream out, int indent)
  {
    writeIndent(out, indent);
    out.println("<" + ruleName + ">");
    for (ParseNode child : children){
      child.writeTo(out, indent + 2);
    }
    writeIndent(out, indent);
    out.println("</" + ruleName + ">");
  }
}
