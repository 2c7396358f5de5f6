/*
 * Builds a tree of rule and token nodes from the parser's debug events. Only rules the
 * PrettyPrinter accepts through hasRule become nodes, so tokens from other rules attach to the
 * nearest accepted ancestor. A stack holds the open rules and starts with a root node. Events that
 * arrive while decisionDepth is above zero come from lookahead and are ignored.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.runtime.Token;
import org.antlr.runtime.debug.BlankDebugEventListener;

class ParseTreeBuilder extends BlankDebugEventListener {

  ParseTreeBuilder(PrettyPrinter pp) {
    ruleFilter = pp;
    ruleStack.add(new RuleNode("root"));
  }

  @Override
  public void enterRule(String grammarFileName, String ruleName) {
    // Enter and exit apply the same two checks, so each push here is matched by one pop in
    // exitRule.
    if (decisionDepth > 0) {
      return;
    }
    if (!ruleFilter.hasRule(ruleName)) {
      return;
    }
    RuleNode rule = new RuleNode(ruleName);
    RuleNode currentRule = ruleStack.peek();
    currentRule.addChild(rule);
    ruleStack.push(rule);
  }

  @Override
  public void exitRule(String grammarFileName, String ruleName) {
    if (decisionDepth > 0) {
      return;
    }
    if (!ruleFilter.hasRule(ruleName)) {
      return;
    }
    ruleStack.pop();
  }

  public void consumeToken(Token token) {
    if (decisionDepth > 0) {
      return;
    }
    RuleNode currentRule = ruleStack.peek();
    XQToken t = (XQToken) token;
    addToken(currentRule, t);
  }

  /**
   * Adds the token to the target rule, preceded by its hidden predecessors.
   */
  private void addToken(RuleNode target, XQToken t) {
    if (t.getHiddenPredecessor() != null) {
      // Recursing first puts the earliest hidden token before later ones, and the token itself
      // comes last.
      addToken(target, t.getHiddenPredecessor());
    }
    target.addChild(new TokenNode(t));
  }

  @Override
  public void enterDecision(int decisionNumber, boolean couldBacktrack) {
    decisionDepth++;
  }

  @Override
  public void exitDecision(int decisionNumber) {
    decisionDepth--;
  }

  private int decisionDepth;
  private final Deque<RuleNode> ruleStack = new ArrayDeque<RuleNode>(20);
  private final PrettyPrinter ruleFilter;

  ParseNode getRootRule() {
    // push adds at the head, so the last element is the root node added in the constructor.
    return ruleStack.getLast();
  }
}
