/*
 * Builds a parse tree for the formatter from ANTLR debug events: entering a rule the formatter has
 * a rule for opens a child node under the innermost open rule, exiting it closes that node, and
 * each consumed token is attached to the innermost open rule. Events that arrive while any
 * prediction decision is open are skipped, so tokens seen only during lookahead are never added.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.runtime.Token;
import org.antlr.runtime.debug.BlankDebugEventListener;

@SuppressWarnings({"deprecation"})
class ParseTreeBuilder extends BlankDebugEventListener {
    // Nesting count of open prediction decisions; only when it is zero do events come from the
    // actual parse.
    private int decisionDepth;
    /** Stack of open rules; the root node stays at the end */
    private final Deque<RuleNode> ruleStack = new ArrayDeque<>(20);
    private final QueryFormatter formatter;

    ParseTreeBuilder(QueryFormatter formatter) {
        this.formatter = formatter;
        // push and peek work at the head of the deque, so the root added here stays at the tail
        // for getRoot as long as rule enter and exit events pair up.
        ruleStack.add(new RuleNode("root"));
    }

    @Override
    public void enterRule(String grammarFileName, String ruleName) {
        if (decisionDepth > 0)
            return; // Don't add anything to the tree
        if (!formatter.hasRule(ruleName))
            return;
        RuleNode rule = new RuleNode(ruleName);
        RuleNode currentRule = ruleStack.peek();
        currentRule.addChild(rule);
        ruleStack.push(rule);
    }

    @Override
    public void exitRule(String grammarFileName, String ruleName) {
        if (decisionDepth > 0)
            return; // Don't add anything to the tree
        // Same filter as enterRule, so only the rules that pushed a node pop one.
        if (!formatter.hasRule(ruleName))
            return;
        ruleStack.pop();
    }

    public void consumeToken(Token token) {
        if (decisionDepth > 0)
            return;
        RuleNode currentRule = ruleStack.peek();
        XQToken t = (XQToken) token;
        appendToken(currentRule, t);
    }

    /* Note: hidden predecessors are added before the regular token */
    private void appendToken(RuleNode target, XQToken t) {
        // The recursion reaches the farthest hidden predecessor first, so a chain q <- p <- t is
        // added as q, p, t.
        if (t.getHiddenPredecessor() != null)
            appendToken(target, t.getHiddenPredecessor());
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

    ParseNode getRoot() {
        return ruleStack.getLast();
    }
}
