/*
 * Builds a tree of rule and token nodes from ANTLR debug events. A stack holds the open rule
 * nodes, starting with a synthetic root; enterRule adds a child for each rule the PrettyPrinter
 * tracks and pushes it, exitRule pops it, and consumed tokens attach to the top. Events arriving
 * inside decisions are ignored, so tokens read while predicting add no nodes.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.runtime.Token;
import org.antlr.runtime.debug.BlankDebugEventListener;

/**
 * Receives the parser events and builds a tree of
 * {@code ParseTree} instances.
 */
class ParseTreeBuilder extends BlankDebugEventListener {

    /**
     * Count of currently open decisions; while it is above zero, rule and token events come from
     * prediction and are skipped.
     */
    private int decisionDepth;
    private final Deque<ParseTreeRule> ruleStack;
    private final PrettyPrinter pp;

    ParseTreeBuilder(PrettyPrinter pp) {
        this.pp = pp;
        ruleStack = new ArrayDeque<ParseTreeRule>(20);
        ruleStack.add(new ParseTreeRule("root"));
    }

    @Override
    public void enterRule(String grammarFileName, String ruleName) {
        // Untracked rules are skipped by the same test on enter and exit, so pushes and pops stay
        // matched and their tokens go to the nearest tracked ancestor.
        if (decisionDepth > 0 || !pp.ruleIsTracked(ruleName))
            return;
        final ParseTreeRule rule = new ParseTreeRule(ruleName);
        final ParseTreeRule currentRule = ruleStack.peek();
        currentRule.add(rule);
        ruleStack.push(rule);
    }

    @Override
    public void exitRule(String grammarFileName, String ruleName) {
        if (decisionDepth > 0 || !pp.ruleIsTracked(ruleName))
            return;
        ruleStack.pop();
    }

    @Override
    public void consumeToken(Token token) {
        if (decisionDepth > 0)
            return;
        final ParseTreeRule currentRule = ruleStack.peek();
        final XQToken t = (XQToken) token;
        addWithPredecessors(currentRule, t);
    }

    private void addWithPredecessors(ParseTreeRule target, XQToken t) {
        // Hidden predecessors are added first, recursively, so for a chain A before B before t the
        // leaves come out A, B, t and the tree keeps all source text in order.
        if (t.getHiddenPredecessor() != null)
            addWithPredecessors(target, t.getHiddenPredecessor());
        target.add(new ParseTreeLeaf(t));
    }

    @Override
    public void enterDecision(int decisionNumber, boolean couldBacktrack) {
        decisionDepth++;
    }

    @Override
    public void exitDecision(int decisionNumber) {
        decisionDepth--;
    }

    ParseTree getRoot() {
        // push adds at the head while the root was added at the tail, so getLast returns the root
        // at any stack depth.
        return ruleStack.getLast();
    }
}
