/*
 * Formats an XQuery string by parsing it into a tree and walking that tree, writing each token to
 * a PrettyWriter along with spaces, newlines, indentation, tab marks and named spans. The format
 * method wires a StringWriter, a PrettyWriter and a new printer together. The parse method runs
 * the lexers and parser, which feed a ParseTreeBuilder that is given the printer. The printer then
 * visits the tree: prettyPrint looks up each rule node's name in the rules map and runs the
 * registered handler, or visits the children in order when no handler is registered. Tokens pass
 * through emit, which picks the spacing from the previous token and from flags that handlers set
 * and restore, so each printer instance serves a single format call.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.XQueryPrettyPrinter;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.parser.LazyTokenStream;
import com.minetra.xquery.parser.LinebreakNormalizingStream;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.XQueryLexer;
import com.minetra.xquery.parser.XQueryTreeAdaptor;
import com.minetra.xquery.parser.XQueryXMLLexer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.RecognitionException;

public final class PrettyPrinter {
    /**
     * Delegates with an empty immutable option map.
     */
    public static String format(final String query) {
        return format(query, Collections.<XQueryPrettyPrinter.FormatterOption, Object> emptyMap());
    }

    /**
     * Exceptions are mapped as follows: recognition errors become internal exceptions, I/O errors
     * become MinetraException IO_ERROR, MinetraException passes through as it is, and any other
     * runtime failure is wrapped as a "Pretty printing failed" parse exception.
     */
    public static String format(final String query,
            final Map<XQueryPrettyPrinter.FormatterOption, ? extends Object> parameters) {
        final StringWriter writer = new StringWriter();
        final PrettyWriter filter = new PrettyWriter(writer,
                parameters);
        final PrettyPrinter prettyPrinter = new PrettyPrinter(filter);
        try {
            // The cast assumes the root is a rule node; a leaf root would throw
            // ClassCastException, which surfaces as a parse exception.
            ParseTree tree = parse(query, prettyPrinter);
            prettyPrinter.prettyPrint((ParseTreeRule) tree);
            // Ends the output with a newline and flushes the writer before the string is read.
            filter.newline(false);
            filter.flush();
            return writer.toString();

        } catch (final RecognitionException e) {
            throw new MinetraXQueryInternalException(null, e,
                    "unexpected recognition exception");
        } catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e,
                    "IO error when trying to format an XQuery");
        } catch (final MinetraException e) {
            // Caught ahead of RuntimeException so that Minetra errors, including parse errors from
            // parse, are not wrapped a second time.
            throw e;
        } catch (final RuntimeException e) {
            throw new MinetraXQueryParseException(null, null, e,
                    "Pretty printing failed");
        }
    }

    /**
     * Both lexers read the same source and share one ParseContext fixed to XML 1.1. The parser
     * builds the tree through the builder's callbacks rather than returning it.
     */
    private static ParseTree parse(final String text,
            final PrettyPrinter pp) throws RecognitionException {
        final LinebreakNormalizingStream source = new LinebreakNormalizingStream(
                text, MinetraXQueryCompilerIf.XMLVersion.XML11);
        final ParseContext parseContext = new ParseContext("query",
                MinetraXQueryCompilerIf.XMLVersion.XML11);
        final XQueryLexer lexer = new XQueryLexer(source);
        lexer.setParseContext(parseContext);
        final XQueryXMLLexer xmlLexer = new XQueryXMLLexer(source, parseContext);
        final LazyTokenStream tokenStream = new LazyTokenStream(lexer);
        // The builder is handed this printer instance, and the finished tree is read back from it
        // after parsing.
        final ParseTreeBuilder builder = new ParseTreeBuilder(pp);
        final XQueryParser parser = new XQueryParser(tokenStream, builder);
        parser.setTreeAdaptor(new XQueryTreeAdaptor(parseContext));
        parser.setLexer(lexer);
        parser.setXmlLexer(xmlLexer);
        parser.setParseContext(parseContext);
        parser.module();
        final ParseTree tree = builder.getRoot();
        // Errors collected in the context are thrown only after module() has consumed the whole
        // input, so a partly built tree is dropped instead of printed.
        if (parseContext.hasErrors())
            throw parseContext.getParseException();

        return tree;
    }

    /**
     * An inner, non-static class, so each handler can read and change the printer's flags,
     * previous and out.
     */
    abstract class AbstractRule {
        AbstractRule() {
        }

        public abstract void process(ParseTreeRule rule)
                throws IOException;
    }

    /**
     * Maps a grammar rule name to its handler and is filled once in the constructor. A rule node
     * whose name is absent has its children printed in order.
     */
    private final HashMap<String, AbstractRule> rules = Maps.newHashMap();
    private final PrettyWriter out;

    /**
     * The last token written that was not whitespace, used to decide spacing. A null value means
     * no space goes before the next token, and handlers clear it for that reason.
     */
    private ParseTreeLeaf previous;

    /**
     * One-shot flag, cleared by the next maybeWS call, that writes a space regardless of the token
     * tables, provided previous is not null.
     */
    private boolean forceWS;

    /**
     * While true, maybeWS writes no spaces and tokens are written raw without keyword or operator
     * spans.
     */
    private boolean inDirectConstructor;

    /**
     * While true, tokens are written raw without spans, but normal spacing still applies.
     */
    private boolean inQName;
    /**
     * One-shot flag that suppresses the space before the next token. It is checked before forceWS,
     * so it wins when both are set.
     */
    private boolean forceNoWS;

    /**
     * Several rule names share one handler class, so a change to a class affects every name
     * registered with it.
     */
    private PrettyPrinter(final PrettyWriter out) {
        this.out = out;

        // With true, the clause starts on its own line and everything from the first subrule on is
        // indented.
        rules.put("thenClause", new IndentRule(true));
        rules.put("elseClause", new IndentRule(true));
        rules.put("tryClause", new IndentRule(true));
        rules.put("catchClause", new IndentRule(true));

        // A body whose only child is token type CONTENT_TEXT stays inline. Otherwise each child goes on its
        // own indented line.
        rules.put("elementBody", new AbstractRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                final boolean contentOnly = rule.children.size() == 1
                        && rule.children.get(0).getType() == XQueryLexer.CONTENT_TEXT;
                if (contentOnly)
                    PrettyPrinter.this.recurse(rule);
                else {
                    out.indent();
                    for (final ParseTree t : rule.children) {
                        out.newline(false);
                        PrettyPrinter.this.handle(t);
                        out.newline(false);
                    }
                    out.unindent();
                }
            }
        });

        // Leading tokens of type SLASH or SLASHSLASH before the first subrule force a space before the
        // path, and a trailing SLASH forces one after it. This overrides the token tables, which
        // never space around these types.
        rules.put("pathExpr", new AbstractRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                boolean insertWS = false;
                for (final ParseTree r : rule.children)
                    if (!r.isToken())
                        break;
                    else if (r.getType() == XQueryLexer.SLASH
                            || r.getType() == XQueryLexer.SLASHSLASH) {
                        insertWS = true;
                        break;
                    }

                if (insertWS)
                    PrettyPrinter.this.forceWS = true;

                PrettyPrinter.this.recurse(rule);

                if (rule.children.size() > 0) {
                    final ParseTree last = rule.children
                            .get(rule.children.size() - 1);
                    if (last.getType() == XQueryLexer.SLASH)
                        PrettyPrinter.this.forceWS = true;
                }
            }
        });

        // Parameters are printed between a pushed tab mark and its matching pop.
        rules.put("paramList", new AbstractRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                out.pushTabMark();
                PrettyPrinter.this.recurse(rule);
                out.popTabMark();
            }
        });

        // The first child is assumed to exist; with none, it.next() throws and the failure is
        // reported as a parse error. Arguments align to a tab marker that is released at the first
        // type RPAREN token.
        rules.put("functionCall", new AbstractRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                final Iterator<ParseTree> it = rule.children.iterator();
                PrettyPrinter.this.handle(it.next());
                out.pushTabMark();
                while (it.hasNext()) {
                    final ParseTree next = it.next();
                    if (next.getType() == XQueryLexer.RPAREN)
                        out.popTabMark();
                    PrettyPrinter.this.handle(next);
                }
            }
        });

        rules.put("directConstructor", new AbstractRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                // Saving the old flag lets nested constructors restore the outer state. Only the
                // outermost constructor gets a leading space, because maybeWS writes none inside a
                // constructor.
                final boolean backup = PrettyPrinter.this.inDirectConstructor;
                if (!PrettyPrinter.this.inDirectConstructor)
                    out.characters(" ");
                out.addSpanOpen("xq-xml");
                PrettyPrinter.this.inDirectConstructor = true;
                PrettyPrinter.this.recurse(rule);
                PrettyPrinter.this.inDirectConstructor = backup;
                out.addSpanClose();
            }
        });

        // An explicit space is needed here because maybeWS returns early inside a direct
        // constructor.
        rules.put("dirAttribute", new AbstractRule() {

            @Override
            public void process(final ParseTreeRule rule)
                    throws IOException {
                out.characters(" ");
                PrettyPrinter.this.recurse(rule);
            }
        });

        // Leaves XML mode for the enclosed expression: the xq-xml span is closed, the constructor
        // flag is cleared so keywords and spacing apply again, and forceNoWS keeps the first token
        // tight. Afterwards the span is reopened and the flag is set back to true.
        rules.put("elemEnclosedExpr", new AbstractRule() {
            @Override
            public void process(final ParseTreeRule rule)
                    throws IOException {
                out.addSpanClose();
                PrettyPrinter.this.forceNoWS = true;
                PrettyPrinter.this.inDirectConstructor = false;
                PrettyPrinter.this.recurse(rule);
                out.addSpanOpen("xq-xml");
                PrettyPrinter.this.inDirectConstructor = true;
            }
        });

        rules.put("argumentList", new NoWSBeforeParen());
        rules.put("kindTest", new NoWSBeforeParen());
        rules.put("sequenceType", new NoWSBeforeParen());

        // The initial for or let clause is laid out by FLWORClauseRule.
        rules.put("initialClause", new FLWORClauseRule());

        rules.put("forClauseExt", new IndentAfterLeadingComma());
        rules.put("letClauseExt", new IndentAfterLeadingComma());
        rules.put("someExt", new IndentAfterLeadingComma());
        rules.put("everyExt", new IndentAfterLeadingComma());

        // With false, these clauses only start and end on their own lines, and their children are
        // printed without extra indentation.
        rules.put("whereClause", new IndentRule(false));
        rules.put("orderByClause", new IndentRule(false));
        rules.put("groupByClause", new IndentRule(false));
        rules.put("countClause", new IndentRule(false));
        rules.put("returnClause", new IndentRule(true));

        // The braces stay at the current level and the contents are indented.
        rules.put("enclosedExpr", new IndentInnerRule());
        rules.put("enclosedExprOpt", new IndentInnerRule());

        // Names are written raw so that a name made only of letters is not marked as a keyword.
        rules.put("qNameOrIdent", new QNameRule());
        rules.put("constrQNameOrIdent", new QNameRule());
        rules.put("constrNCName", new QNameRule());
        // Wraps the name handling in an xq-function span. Literals below get an xq-literal span
        // the same way.
        rules.put("funcName", new QNameRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                out.addSpanOpen("xq-function");
                super.process(rule);
                out.addSpanClose();
            }
        });
        rules.put("literal", new QNameRule() {
            public void process(final ParseTreeRule rule)
                    throws IOException {
                out.addSpanOpen("xq-literal");
                super.process(rule);
                out.addSpanClose();
            }
        });

        rules.put("ncName", new QNameRule());

    }

    boolean ruleIsTracked(final String ruleName) {

        return rules.containsKey(ruleName);
    }

    /**
     * Returns the map's live key set, not a copy, so removing from it would also remove handlers.
     */
    Set<String> getRuleNames() {
        return rules.keySet();
    }

    /**
     * False means no space goes before a token of this type. For example, in "$a, $b" no space is
     * written before the comma, and none before ")".
     */
    boolean wsIfNextTokenIs(final ParseTreeLeaf t) {
        switch (t.token.getType()) {
        case XQueryLexer.COLON:
        case XQueryLexer.COLONCOLON:
        case XQueryLexer.COMMA:
        case XQueryLexer.LBRACKET:
        case XQueryLexer.RBRACKET:
        case XQueryLexer.RPAREN:
        case XQueryLexer.SEMICOLON:
        case XQueryLexer.SLASH:
        case XQueryLexer.SLASHSLASH:
            return false;
        default:
            return true;

        }
    }

    /**
     * False means no space goes after a token of this type, as in "$x" or "(". maybeWS writes a
     * space only when both tables allow it.
     */
    boolean wsIfThisTokenIs(final ParseTreeLeaf t) {
        switch (t.token.getType()) {
        case XQueryLexer.COLON:
        case XQueryLexer.COLONCOLON:
        case XQueryLexer.DOLLAR:
        case XQueryLexer.LBRACKET:
        case XQueryLexer.LPAREN:
        case XQueryLexer.OPEN_TAG:
        case XQueryLexer.SLASH:
        case XQueryLexer.SLASHSLASH:
            return false;
        default:
            return true;
        }
    }

    /**
     * Entry point for every rule node. handle and recurse call back into it, so the recursion
     * depth follows the depth of the tree.
     */
    void prettyPrint(final ParseTreeRule tree) throws IOException {
        final AbstractRule rule = rules.get(tree.ruleName);
        if (rule == null)
            recurse(tree);
        else
            rule.process(tree);
    }

    private void recurse(final ParseTreeRule tree) throws IOException {
        for (final ParseTree t : tree.children)
            handle(t);
    }

    private void handle(final ParseTree t) throws IOException {
        if (t.isToken())
            emit((ParseTreeLeaf) t);
        else
            prettyPrint((ParseTreeRule) t);
    }

    /**
     * Matches text made entirely of ASCII letters and hyphens. For example, "return" is wrapped as
     * a keyword, while "+" or ":=" is wrapped as an operator.
     */
    final private static Pattern KEYWORD = Pattern
            .compile("[A-Za-z-]+");

    /**
     * Null-text tokens are skipped without touching previous. Whitespace tokens are never written
     * themselves, and they leave previous unchanged, so the spacing rules still see the real
     * tokens on either side.
     */
    private void emit(final ParseTreeLeaf t) throws IOException {
        final String text = t.token.getText();
        if (text == null)
            return;
        switch (t.token.getType()) {
        case XQueryLexer.CONTENT_WS:
        case XQueryLexer.S:
            // Any line break in the raw text gives exactly one newline. For example, " \n\n  "
            // produces a single newline call.
            if (t.token.getRawText().indexOf('\n') != -1)
                newline();
            break;
        case XQueryLexer.XQueryComment:
            maybeWS(t);
            out.addSpanOpen("xq-comment");
            out.comment(t.token.getRawText());
            out.addSpanClose();
            this.previous = t;
            break;
        default:
            maybeWS(t);
            // The keyword test uses getText, while the output always uses getRawText.
            if (inQName || inDirectConstructor)
                out.characters(t.token.getRawText());
            else if (KEYWORD.matcher(text).matches()) {
                out.addSpanOpen("xq-keyword");
                out.characters(t.token.getRawText());
                out.addSpanClose();
            } else {
                out.addSpanOpen("xq-operator");
                out.characters(t.token.getRawText());
                out.addSpanClose();
            }
            this.previous = t;
            break;
        }
    }

    /**
     * Checks run in a fixed order: constructor mode, then forceNoWS, then forceWS, then the token
     * tables. The early return in constructor mode leaves both one-shot flags set until the first
     * token outside the constructor.
     */
    private void maybeWS(final ParseTreeLeaf t) throws IOException {
        if (this.inDirectConstructor)
            return;
        if (this.forceNoWS) {
            this.forceNoWS = false;
            return;
        }
        if (this.forceWS) {
            this.forceWS = false;
            if (this.previous != null)
                out.characters(" ");
            return;
        }
        // previous is null at the start and after a handler clears it, so no space is written
        // then.
        if (previous != null && wsIfThisTokenIs(previous)
                && wsIfNextTokenIs(t)) {
            out.characters(" ");
        }
    }

    private void newline() throws IOException {
        out.newline(false);
    }

    /**
     * The clause starts and ends on its own line. After a type IN child or a type COLON_EQ child, the
     * next child is printed indented and aligned to a tab marker. An explicit space is written and
     * previous is cleared so no second space follows. A following child is assumed to exist.
     */
    private final class FLWORClauseRule extends AbstractRule {
        @Override
        public void process(final ParseTreeRule rule)
                throws IOException {
            newline();
            final Iterator<ParseTree> it = rule.children.iterator();
            boolean marked = false;
            while (it.hasNext()) {
                final ParseTree next = it.next();
                handle(next);
                // Only the first IN or COLON_EQ child gets this treatment; later ones print
                // normally. The tab mark stays pushed until every child is done.
                if (!marked && (next.getType() == XQueryLexer.IN
                        || next.getType() == XQueryLexer.COLON_EQ)) {
                    marked = true;
                    out.characters(" ");
                    previous = null;
                    out.pushTabMark();
                    out.indent();
                    handle(it.next());
                    out.unindent();
                }
            }
            if (marked)
                out.popTabMark();
            newline();
        }
    }

    /**
     * Clearing previous before a type LPAREN token keeps it tight against the preceding token, e.g.
     * "foo(" instead of "foo (".
     */
    private final class NoWSBeforeParen extends AbstractRule {
        @Override
        public void process(final ParseTreeRule rule)
                throws IOException {
            final Iterator<ParseTree> it = rule.children.iterator();
            while (it.hasNext()) {
                final ParseTree next = it.next();
                // Applies to every LPAREN child, not only the first.
                if (next.getType() == XQueryLexer.LPAREN)
                    previous = null;
                handle(next);
            }
        }
    }

    /**
     * Everything up to and including the first type COMMA child stays on the current line. The rest
     * goes on a new line, two levels deeper. Without such a child the first loop consumes all
     * children and only the indentation and newline remain.
     */
    private final class IndentAfterLeadingComma extends AbstractRule {
        @Override
        public void process(final ParseTreeRule rule)
                throws IOException {
            final Iterator<ParseTree> it = rule.children.iterator();
            while (it.hasNext()) {
                final ParseTree next = it.next();
                if (next.getType() == XQueryLexer.COMMA) {
                    handle(next);
                    break;
                }
                handle(next);
            }
            out.indent();
            out.indent();
            out.newline(false);
            while (it.hasNext()) {
                final ParseTree next = it.next();
                handle(next);
                // The child after a type IN or type COLON_EQ child gets one extra indentation level and
                // is assumed to exist.
                if (next.getType() == XQueryLexer.IN
                        || next.getType() == XQueryLexer.COLON_EQ) {
                    out.indent();
                    handle(it.next());
                    out.unindent();
                }
            }
            // Removes both indentation levels and ends with a newline, so the following clause
            // starts on a fresh line.
            out.unindent();
            out.unindent();
            out.newline(false);
        }
    }

    private final class IndentInnerRule extends AbstractRule {
        @Override
        public void process(final ParseTreeRule rule)
                throws IOException {
            // This assert is checked only when assertions are enabled; with no children, get(0)
            // throws instead.
            assert rule.children.size() >= 3;
            handle(rule.children.get(0));
            out.indent();

            // everything between the opening and the closing token
            for (int i = 1; i < rule.children.size() - 1; ++i)
                handle(rule.children.get(i));
            out.unindent();
            handle(rule.children.get(rule.children.size() - 1));
        }
    }

    private final class IndentRule extends AbstractRule {
        /**
         * When true, leading tokens stay at the current level, while indentation and a break start
         * at the first subrule child and last to the end of the clause, trailing tokens included.
         * For example, "then" stays at the clause level and the expression after it is indented.
         */
        private final boolean indentAfterTokens;

        IndentRule(final boolean indentAfterTokens) {
            this.indentAfterTokens = indentAfterTokens;
        }

        @Override
        public void process(final ParseTreeRule tree)
                throws IOException {
            newline();
            boolean beforeRule = true;
            if (indentAfterTokens) {
                for (final ParseTree t : tree.children) {
                    if (beforeRule && !t.isToken()) {
                        out.indent();
                        out.addBreak();
                        beforeRule = false;
                    }
                    if (t.isToken()) {
                        emit((ParseTreeLeaf) t);
                    } else
                        prettyPrint((ParseTreeRule) t);
                }
                // Unindents only if an indent was actually added, since a clause of tokens alone
                // never indents.
                if (!beforeRule)
                    out.unindent();
            } else
                recurse(tree);
            newline();
        }
    }

    private class QNameRule extends AbstractRule {
        @Override
        public void process(final ParseTreeRule rule)
                throws IOException {
            // Saving and restoring the flag keeps an enclosing name's raw mode in effect after a
            // nested name rule returns.
            final boolean backup = PrettyPrinter.this.inQName;
            PrettyPrinter.this.inQName = true;
            PrettyPrinter.this.recurse(rule);
            PrettyPrinter.this.inQName = backup;
        }
    }

}
