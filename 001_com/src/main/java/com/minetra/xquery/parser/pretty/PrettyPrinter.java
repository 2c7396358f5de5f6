/*
 * Reformats an XQuery string by parsing it into a tree of rule and token nodes, then walking that
 * tree and writing each token through a PrettyWriter, which handles indentation, tab stops,
 * newlines and named spans. Rendering looks up each rule by name: rules registered in the
 * constructor get custom layout, and any other rule simply renders its children in order. Spaces
 * between tokens come from a pairwise check on the previous and current token types, which the
 * shared flags spaceNext, skipSpace, inXml and plainNames can override; rule handlers set these
 * flags and usually restore them. Parsing finishes completely before rendering starts on the root
 * rule collected by the builder.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.XQueryPrettyPrinter;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.parser.ErrorHandler2;
import com.minetra.xquery.parser.ParseContext;
import com.minetra.xquery.parser.XQTokenStream;
import com.minetra.xquery.parser.XQueryLexerBase2;
import com.minetra.xquery.parser.XQueryXMLLexer;
import com.minetra.xquery.parser.XmlNewlineNormalizingStream;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.runtime.RecognitionException;

public final class PrettyPrinter {
    /**
     * All output goes through this writer; format flushes it once rendering is done.
     */
    private final PrettyWriter out;
    /**
     * Maps a grammar rule name to its renderer. It is filled once in the constructor, and names
     * not found here fall back to rendering the children in order.
     */
    private final HashMap<String, Rule> rules = Maps.newHashMap();
    /**
     * Last token written, used by writeSeparator for spacing. When it is null, no separator space
     * is written before the next token, so clearing it suppresses one space.
     */
    private TokenNode previousToken;
    /**
     * One-shot request for a space before the next token; writeSeparator resets it when it acts on
     * it.
     */
    boolean spaceNext;
    /**
     * True inside a direct XML constructor: tokens are written raw, with no separator spaces and
     * no keyword or operator spans.
     */
    boolean inXml;
    /**
     * Set by PlainTextRule so that names and literals are written without keyword or operator
     * styling.
     */
    private boolean plainNames;
    /**
     * One-shot suppression of the next separator, set when an enclosed expression opens inside
     * XML.
     */
    boolean skipSpace;
    /**
     * Token text made only of letters and hyphens is styled as a keyword; all other text is styled
     * as an operator.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("[A-Za-z-]+");

    /**
     * Output ends with one final newline. Exceptions are mapped by kind: recognition errors become
     * internal errors, I/O errors become code 2006, Minetra errors pass through unchanged rather
     * than being wrapped by the generic clause, and any other runtime failure is reported as a
     * parse failure.
     */
    public static String format(String query, Map<XQueryPrettyPrinter.FormatterOption, ? extends Object> parameters) {
        StringWriter writer = new StringWriter();
        PrettyWriter filter = new PrettyWriter(writer, parameters);
        PrettyPrinter prettyPrinter = new PrettyPrinter(filter);
        try {
            ParseNode tree = parseQuery(query, prettyPrinter);
            prettyPrinter.renderRule((RuleNode)tree);
            filter.newline(false);
            filter.flush();
            return writer.toString();
        } catch (RecognitionException e) {
            throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
        } catch (IOException e) {
            throw new MinetraException(2006, e, "IO error when trying to format an XQuery");
        } catch (MinetraException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new MinetraXQueryParseException(null, null, e, "Pretty printing failed");
        }
    }

    /**
     * One XML 1.1 newline-normalizing source and one ParseContext are shared by the main lexer and
     * the XML lexer. The token stream reads only from the main lexer, and the parser is given both
     * lexers plus the context as its error reporter.
     */
    private static ParseNode parseQuery(String text, PrettyPrinter pp) throws RecognitionException {
        XmlNewlineNormalizingStream source = new XmlNewlineNormalizingStream(text, MinetraXQueryCompilerIf.XMLVersion.XML11);
        ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML11);
        XQueryLexerBase2 lexer = new XQueryLexerBase2(source);
        lexer.setParseContext(parseContext);
        XQueryXMLLexer xmlLexer = new XQueryXMLLexer(source, parseContext);
        XQTokenStream tokenStream = new XQTokenStream(lexer);
        ParseTreeBuilder builder = new ParseTreeBuilder(pp);
        PrettyPrintParser parser = new PrettyPrintParser(tokenStream, builder);
        parser.setTreeAdaptor(new ErrorHandler2(parseContext));
        parser.setLexer(lexer);
        parser.setXmlLexer(xmlLexer);
        parser.setErrorReporter(parseContext);
        parser.parseModule();
        // The tree is taken from the builder that received parse events, not from the value
        // returned by parseModule.
        ParseNode tree = builder.getRootRule();
        // Errors are collected in the context rather than thrown during the parse, so they are
        // checked here and the partial tree is discarded.
        if (parseContext.hasErrors()) {
            throw parseContext.getParseException();
        }
        return tree;
    }

    private PrettyPrinter(PrettyWriter out) {
        this.out = out;
        this.rules.put("thenClause", new BlockRule(true));
        this.rules.put("elseClause", new BlockRule(true));
        this.rules.put("tryClause", new BlockRule(true));
        this.rules.put("catchClause", new BlockRule(true));
        this.rules.put("elementBody", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // A body whose only child has type 50 is rendered inline. Otherwise each child is
                // placed on its own line one level deeper, for example two children give indent,
                // newline, child, newline, newline, child, newline, unindent.
                boolean contentOnly = (rule.children.size() == 1 && rule.children.get(0).getType() == 50);
                if (contentOnly) {
                    renderChildren(rule);
                } else {
                    PrettyPrinter.this.out.indent();
                    for (ParseNode t : rule.children) {
                        PrettyPrinter.this.out.newline(false);
                        renderNode(t);
                        PrettyPrinter.this.out.newline(false);
                    }
                    PrettyPrinter.this.out.unindent();
                }
            }
        });
        this.rules.put("pathExpr", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // Only leading terminals are scanned, and the scan stops at the first rule node. A
                // type 245 or 246 among them requests a space before the path, and a last child of
                // type 245 requests a space after it. For example, [245, rule] gets a leading
                // space and [rule, 245] gets a trailing one.
                boolean insertWS = false;
                for (ParseNode r : rule.children) {
                    if (!r.isTerminal())
                        break;
                    if (r.getType() == 245 || r.getType() == 246) {
                        insertWS = true;
                        break;
                    }
                }
                if (insertWS)
                    PrettyPrinter.this.spaceNext = true;
                renderChildren(rule);
                if (rule.children.size() > 0) {
                    ParseNode last = rule.children.get(rule.children.size() - 1);
                    if (last.getType() == 245)
                        PrettyPrinter.this.spaceNext = true;
                }
            }
        });
        this.rules.put("paramList", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // Parameters render against a tab stop that is removed again once they are done.
                PrettyPrinter.this.out.pushTabStop();
                renderChildren(rule);
                PrettyPrinter.this.out.popTabStop();
            }
        });
        this.rules.put("functionCall", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // Expects at least one child. The first child is rendered before the tab stop is
                // pushed, and the stop is popped when a child of type 230 is reached.
                Iterator<ParseNode> it = rule.children.iterator();
                renderNode(it.next());
                PrettyPrinter.this.out.pushTabStop();
                while (it.hasNext()) {
                    ParseNode next = it.next();
                    if (next.getType() == 230)
                        PrettyPrinter.this.out.popTabStop();
                    renderNode(next);
                }
            }
        });
        this.rules.put("directConstructor", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // Saving and restoring inXml lets a nested constructor return to the outer mode.
                // The leading space is written only when entering XML from XQuery code, so nested
                // constructors get none.
                boolean backup = PrettyPrinter.this.inXml;
                if (!PrettyPrinter.this.inXml)
                    PrettyPrinter.this.out.characters(" ");
                PrettyPrinter.this.out.beginSpan("xq-xml");
                PrettyPrinter.this.inXml = true;
                renderChildren(rule);
                PrettyPrinter.this.inXml = backup;
                PrettyPrinter.this.out.endSpan();
            }
        });
        this.rules.put("dirAttribute", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // The space is written explicitly because writeSeparator writes nothing while
                // inXml is set.
                PrettyPrinter.this.out.characters(" ");
                renderChildren(rule);
            }
        });
        this.rules.put("elemEnclosedExpr", new Rule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                // Closes the XML span and switches to XQuery mode for the inner expression, with
                // skipSpace keeping its first token tight. Afterwards inXml is set back to true
                // instead of restored from a saved value.
                PrettyPrinter.this.out.endSpan();
                PrettyPrinter.this.skipSpace = true;
                PrettyPrinter.this.inXml = false;
                renderChildren(rule);
                PrettyPrinter.this.out.beginSpan("xq-xml");
                PrettyPrinter.this.inXml = true;
            }
        });
        this.rules.put("argumentList", new SequenceRule());
        this.rules.put("kindTest", new SequenceRule());
        this.rules.put("sequenceType", new SequenceRule());
        this.rules.put("initialClause", new InitialClauseRule());
        this.rules.put("forClauseExt", new FlworRule());
        this.rules.put("letClauseExt", new FlworRule());
        this.rules.put("someExt", new FlworRule());
        this.rules.put("everyExt", new FlworRule());
        this.rules.put("whereClause", new BlockRule(false));
        this.rules.put("orderByClause", new BlockRule(false));
        this.rules.put("groupByClause", new BlockRule(false));
        this.rules.put("countClause", new BlockRule(false));
        // Unlike the other FLWOR clauses registered just above, return indents its body after the
        // leading tokens.
        this.rules.put("returnClause", new BlockRule(true));
        this.rules.put("enclosedExpr", new EnclosedRule());
        this.rules.put("enclosedExprOpt", new EnclosedRule());
        // Names and literals are written unstyled; funcName and literal also wrap their output in
        // their own spans.
        this.rules.put("qNameOrIdent", new PlainTextRule());
        this.rules.put("constrQNameOrIdent", new PlainTextRule());
        this.rules.put("constrNCName", new PlainTextRule());
        this.rules.put("funcName", new PlainTextRule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                PrettyPrinter.this.out.beginSpan("xq-function");
                super.render(rule);
                PrettyPrinter.this.out.endSpan();
            }
        });
        this.rules.put("literal", new PlainTextRule() {
            @Override
            public void render(RuleNode rule) throws IOException {
                PrettyPrinter.this.out.beginSpan("xq-literal");
                super.render(rule);
                PrettyPrinter.this.out.endSpan();
            }
        });
        this.rules.put("ncName", new PlainTextRule());
    }

    /**
     * Reports whether renderRule would use a custom handler instead of the plain walk over
     * children.
     */
    boolean hasRule(String ruleName) {
        return this.rules.containsKey(ruleName);
    }

    /**
     * A space is written only when this returns true for the current token and needsTrailingSpace
     * returns true for the previous one; the listed types return false.
     */
    boolean needsLeadingSpace(TokenNode t) {
        switch (t.token.getType()) {
            case 38:
            case 39:
            case 41:
            case 160:
            case 222:
            case 230:
            case 239:
            case 245:
            case 246:
                return false;
        }
        return true;
    }

    /**
     * For example, a previous token of type 245 prevents any space, whatever token follows it.
     */
    boolean needsTrailingSpace(TokenNode t) {
        switch (t.token.getType()) {
            case 38:
            case 39:
            case 75:
            case 160:
            case 167:
            case 193:
            case 245:
            case 246:
                return false;
        }
        return true;
    }

    /**
     * Rules without a handler are transparent, so only their tokens affect the output.
     */
    void renderRule(RuleNode tree) throws IOException {
        Rule rule = this.rules.get(tree.ruleName);
        if (rule == null) {
            renderChildren(tree);
        } else {
            rule.render(tree);
        }
    }

    private void renderChildren(RuleNode tree) throws IOException {
        for (ParseNode t : tree.children)
            renderNode(t);
    }

    private void renderNode(ParseNode t) throws IOException {
        if (t.isTerminal()) {
            renderToken((TokenNode)t);
        } else {
            renderRule((RuleNode)t);
        }
    }

    /**
     * Null text writes nothing and leaves previousToken unchanged. Types 51 and 231 are never
     * written themselves, and only produce a line break when their raw text holds a newline
     * (character 10). Type 298 goes out through comment in an xq-comment span. Styling is chosen
     * from the cooked text, while the raw text is what gets written.
     */
    private void renderToken(TokenNode t) throws IOException {
        String text = t.token.getText();
        if (text == null)
            return;
        switch (t.token.getType()) {
            case 51:
            case 231:
                if (t.token.getRawText().indexOf(10) != -1)
                    breakLine();
                return;
            case 298:
                writeSeparator(t);
                this.out.beginSpan("xq-comment");
                this.out.comment(t.token.getRawText());
                this.out.endSpan();
                this.previousToken = t;
                return;
        }
        writeSeparator(t);
        // plainNames or inXml win over the keyword and operator styling.
        if (this.plainNames || this.inXml) {
            this.out.characters(t.token.getRawText());
        } else if (WORD_PATTERN.matcher(text).matches()) {
            this.out.beginSpan("xq-keyword");
            this.out.characters(t.token.getRawText());
            this.out.endSpan();
        } else {
            this.out.beginSpan("xq-operator");
            this.out.characters(t.token.getRawText());
            this.out.endSpan();
        }
        this.previousToken = t;
    }

    /**
     * Checks run in a fixed order: XML mode writes nothing, then skipSpace is consumed and leaves
     * spaceNext pending, then spaceNext writes a space only if something was already written, and
     * last comes the pairwise type check.
     */
    private void writeSeparator(TokenNode t) throws IOException {
        if (this.inXml)
            return;
        if (this.skipSpace) {
            this.skipSpace = false;
            return;
        }
        if (this.spaceNext) {
            this.spaceNext = false;
            if (this.previousToken != null)
                this.out.characters(" ");
            return;
        }
        if (this.previousToken != null &&
                needsTrailingSpace(this.previousToken) && needsLeadingSpace(t)) {
            this.out.characters(" ");
        }
    }

    private void breakLine() throws IOException {
        this.out.newline(false);
    }

    /**
     * Saving and restoring plainNames keeps the outer value once nested names are done.
     */
    class PlainTextRule extends Rule {
        @Override
        public void render(RuleNode rule) throws IOException {
            boolean backup = PrettyPrinter.this.plainNames;
            PrettyPrinter.this.plainNames = true;
            renderChildren(rule);
            PrettyPrinter.this.plainNames = backup;
        }
    }

    /**
     * Surrounds the clause with line breaks. When indentAfter is set, tokens before the first
     * child rule stay at the current level; at that rule the writer indents once and adds a
     * line-break marker, and it unindents at the end only if that happened. For example, a keyword
     * token followed by an expression rule gives the keyword, then the expression one level in.
     */
    private final class BlockRule extends Rule {
        private final boolean indentAfter;

        BlockRule(boolean indentAfterTokens) {
            this.indentAfter = indentAfterTokens;
        }

        @Override
        public void render(RuleNode tree) throws IOException {
            breakLine();
            boolean beforeRule = true;
            if (this.indentAfter) {
                for (ParseNode t : tree.children) {
                    if (beforeRule) {
                        if (!t.isTerminal()) {
                            PrettyPrinter.this.out.indent();
                            PrettyPrinter.this.out.addLineBreakMarker();
                            beforeRule = false;
                        }
                    }
                    if (t.isTerminal()) {
                        renderToken((TokenNode)t);
                    } else {
                        renderRule((RuleNode)t);
                    }
                }
                if (!beforeRule) {
                    PrettyPrinter.this.out.unindent();
                }
            } else {
                renderChildren(tree);
            }
            breakLine();
        }
    }

    private final class EnclosedRule extends Rule {
        @Override
        public void render(RuleNode rule) throws IOException {
            // The first and last children stay at the outer level and everything between them goes
            // one level deeper; at least three children are expected.
            assert rule.children.size() >= 3;
            renderNode(rule.children.get(0));
            PrettyPrinter.this.out.indent();
            for (int i = 1; i < rule.children.size() - 1; i++)
                renderNode(rule.children.get(i));
            PrettyPrinter.this.out.unindent();
            renderNode(rule.children.get(rule.children.size() - 1));
        }
    }

    /**
     * Children up to and including the first one of type 41 render at the current level. The rest
     * follow on a new line two levels in, and a child of type 140 or 40 pushes its next sibling
     * one level further. For example, [A(41), B(140), C] gives A, then indent twice, newline, B,
     * then C one level deeper, and finally unindent twice and a newline. Without a type 41 child,
     * everything renders in the first loop.
     */
    private final class FlworRule extends Rule {
        @Override
        public void render(RuleNode rule) throws IOException {
            Iterator<ParseNode> it = rule.children.iterator();
            while (it.hasNext()) {
                ParseNode next = it.next();
                if (next.getType() == 41) {
                    renderNode(next);
                    break;
                }
                renderNode(next);
            }
            PrettyPrinter.this.out.indent();
            PrettyPrinter.this.out.indent();
            PrettyPrinter.this.out.newline(false);
            while (it.hasNext()) {
                ParseNode next = it.next();
                renderNode(next);
                if (next.getType() == 140 || next.getType() == 40) {
                    PrettyPrinter.this.out.indent();
                    renderNode(it.next());
                    PrettyPrinter.this.out.unindent();
                }
            }
            PrettyPrinter.this.out.unindent();
            PrettyPrinter.this.out.unindent();
            PrettyPrinter.this.out.newline(false);
        }
    }

    /**
     * Each handler renders a whole rule node, including its children.
     */
    abstract class Rule {
        public abstract void render(RuleNode rule) throws IOException;
    }

    private final class SequenceRule extends Rule {
        @Override
        public void render(RuleNode rule) throws IOException {
            Iterator<ParseNode> it = rule.children.iterator();
            while (it.hasNext()) {
                ParseNode next = it.next();
                // Clearing previousToken before a type 167 child suppresses both the pairwise
                // space and any pending spaceNext space in front of it.
                if (next.getType() == 167)
                    PrettyPrinter.this.previousToken = null;
                renderNode(next);
            }
        }
    }

    /**
     * After the first child of type 140 or 40, one space is written and previousToken
     * is cleared so no second space follows. A tab stop is pushed and the next child rendered one
     * level deeper; the stop is popped once at the end.
     */
    private final class InitialClauseRule extends Rule {
        @Override
        public void render(RuleNode rule) throws IOException {
            // The clause starts and ends on its own line. The marked flag keeps the tab stop from
            // being pushed more than once.
            breakLine();
            Iterator<ParseNode> it = rule.children.iterator();
            boolean marked = false;
            while (it.hasNext()) {
                ParseNode next = it.next();
                renderNode(next);
                if (!marked && (next.getType() == 140 || next.getType() == 40)) {
                    marked = true;
                    PrettyPrinter.this.out.characters(" ");
                    PrettyPrinter.this.previousToken = null;
                    PrettyPrinter.this.out.pushTabStop();
                    PrettyPrinter.this.out.indent();
                    renderNode(it.next());
                    PrettyPrinter.this.out.unindent();
                }
            }
            // Popped only when pushed, so clauses without a type 140 or 40 child leave the tab
            // stops unchanged.
            if (marked)
                PrettyPrinter.this.out.popTabStop();
            breakLine();
        }
    }
}
