/*
 * Drives XQuery compilation. Text is normalized for line breaks, lexed lazily and parsed into an
 * untyped tree, then resolved against imported modules and settings into a CompilationUnitAST.
 * That tree is checked for update-expression placement, optimized by a fixed series of passes and
 * built into an XQueryExpr wrapped in an XQueryQuery. Errors are collected in a ParseContext
 * instead of being thrown at once, and each entry point checks it at set points and throws its
 * parse exception. The other entry points stop earlier: one returns the raw tree, the other the
 * resolved and optionally optimized AST under default settings.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion;
import com.minetra.xquery.XQueryCompiler;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryQuery;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * This class contains the main parse() method. It only does
 * setup and teardown of the, actually quite complex, parsing and compilation process.
 */
public final class XQueryMainParser {

	/**
	 * Only static entry points; no instances.
	 */
	private XQueryMainParser() {
	}

	public static String tokenName(int tokentype) {
		// Token.EOF is negative in the ANTLR runtime, so it cannot index tokenNames and gets its
		// own name.
		if (tokentype == Token.EOF)
			return "EOF";
		return XQueryParser.tokenNames[tokentype];
	}

	public static XQueryQuery parse(String expression, ModuleImportHelper mih,
			StaticXQuerySettings state) {
		return parse(expression, mih, "query", state.copy());
	}

	public static XQueryQuery parse(String expression,
									ModuleImportHelper mih,
									String fileName,
									StaticXQuerySettings settings) {

		// Created outside the try so that both catch blocks can consult the errors it has
		// recorded.
		final ParseContext parseContext = new ParseContext(fileName, settings.getXmlVersion());
		try {
			Resolver resolver = new Resolver(parseContext, mih, settings);
			final CompilationUnitAST ast = parseAndResolve(expression, settings, parseContext, resolver);
			UpdateStatementPlacementChecker checker = new UpdateStatementPlacementChecker(parseContext, settings.isStrictUpdateExpressions());
			// The checker's visit yields a Kind; only UPDATING marks the query as modifying. It
			// runs on the resolved tree before any optimizer pass changes it.
			boolean modifying = ast.accept(checker, null) == UpdateStatementPlacementChecker.Kind.UPDATING;

			optimizeAST(parseContext, resolver.getSymbols(), ast);
			ExprBuilder builder = new ExprBuilder(resolver);
			final XQueryExpr expr = ast.accept(builder, null);

			// Errors recorded during checking, optimizing or building surface here, so no
			// XQueryQuery is returned once any error has been recorded.
			if (parseContext.hasErrors())
				throw parseContext.getParseException();

			return new XQueryQuery(ast.moduleNamespace,
													expr,
													resolver.getSymbols().getMaxNumVars(),
													builder.getDeclaredVars(),
													Lists.newArrayList(resolver.getLocalFunctions().values()),
													resolver.getImportedModules(),
													settings,
													resolver.getSettings(),
													modifying,
													expression);

		} catch (MinetraException e) {
			// parse declares no checked exceptions, so MinetraException is unchecked. It must be
			// caught before RuntimeException so it is rethrown as is, not replaced by a recorded
			// parse error.
			throw e;
		} catch (RuntimeException e) {
			// the thrown exception may be secondary to a parse exception
			// so check first if the parse context has errors
			if (parseContext.hasErrors())
				throw parseContext.getParseException();
			else
				throw e;
		}
	}

	static UntypedTree parse(String fileName, String expression) {
		final ParseContext parseContext = new ParseContext(fileName, XMLVersion.XML10);
		final LinebreakNormalizingStream source = new LinebreakNormalizingStream(expression, XMLVersion.XML10);
		final XQueryLexer lexer = new XQueryLexer(source);
		lexer.setParseContext(parseContext);
		final TokenStream tokenStream = new LazyTokenStream(lexer);
		final XQueryParser parser = new XQueryParser(tokenStream);
		parser.setParseContext(parseContext);
		final XQueryTreeAdaptor adaptor = parseContext.getTreeAdaptor();
		parser.setTreeAdaptor(adaptor);
		parser.setLexer(lexer);
		parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));
		try {
			// Uses XML 1.0 and stops after parsing, with no resolution. Because the error check
			// sits in finally, a recorded error replaces both a normal return and the wrapped
			// RecognitionException.
			return parser.module().tree;
		} catch (RecognitionException e) {
			throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
		} finally {
			if (parseContext.hasErrors())
				throw parseContext.getParseException();
		}
	}

	public static XQueryAST parseAndResolve(String fileName, String expression, boolean optimize) {
		final ParseContext parseContext = new ParseContext(fileName, XMLVersion.XML10);
		// Default settings and a fresh module import helper, so the result does not depend on
		// caller configuration.
		final StaticXQuerySettings settings = new StaticXQuerySettings();
		final ModuleImportHelper mih = new ModuleImportHelper(null, settings, false);
		final Resolver resolver = new Resolver(parseContext, mih, settings);
		final CompilationUnitAST ast = parseAndResolve(expression, settings, parseContext, resolver);
		// With optimize false, the resolved tree is returned without the declaration check or any
		// optimizer pass; recorded errors are checked either way.
		if (optimize) {
			optimizeAST(parseContext, resolver.getSymbols(), ast);
		}
		if (parseContext.hasErrors())
			throw parseContext.getParseException();
		return ast;
	}

	private static CompilationUnitAST parseAndResolve(String expression,
													  XQueryCompiler.StaticXQuerySettings settings,
													  ParseContext parseContext,
													  Resolver resolver) {
		final LinebreakNormalizingStream source = new LinebreakNormalizingStream(expression, settings.getXmlVersion());
		final XQueryLexer lexer = new XQueryLexer(source);
		lexer.setParseContext(parseContext);

		final TokenStream tokenStream = new LazyTokenStream(lexer);
		final XQueryParser parser = new XQueryParser(tokenStream);
		parser.setParseContext(parseContext);
		final XQueryTreeAdaptor adaptor = parseContext.getTreeAdaptor();
		parser.setTreeAdaptor(adaptor);
		parser.setLexer(lexer);
		// The parser flag is the inverse of the setting: when empty-order-least is false,
		// emptyOrderGreatest is true.
		parser.emptyOrderGreatest = !settings.isEmptyOrderLeast();
		parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));

		try {
			final UntypedTree ast = parser.module().tree;
			// Only a fatal error stops before resolution; non-fatal recorded errors still let
			// resolution run and are thrown just after it.
			if (parseContext.hasFatalParseError()) {
				// recognition errors are recorded as error nodes rather than thrown
				throw parseContext.getParseException();
			}

			final CompilationUnitAST compUnit = resolver.resolveQuery(ast);

			if (parseContext.hasErrors())
				throw parseContext.getParseException();
			return compUnit;

		} catch (RecognitionException e) {
			throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
		}
	}

	private static void optimizeAST(ParseContext parseContext, SymbolTable symbols, CompilationUnitAST ast) {
		// The declaration check runs first. The four visitor passes then run in this fixed order
		// over the same tree with their return values discarded, and the two static optimizers
		// follow.
		DeclarationChecker.check(parseContext, ast);

		ast.accept(new PathSimplifier(), null);
		ast.accept(new TailCallOptimizer(), null);
		ast.accept(new FlowerOptimizer(), null);
		ast.accept(new WildcardOptimizer(), null);

		ContextIndependentSubexpressions.optimize(ast, symbols);
		GroupByOptimizer.optimize(ast);
	}
}
