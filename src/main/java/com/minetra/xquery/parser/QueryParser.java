package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.XQueryCompiler.CompilerSettings;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryModule;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;

/**
 * Constructs an Abstract Syntax Tree from a string containing XQuery code.
 * After parsing, this can be converted into an object representation which can be used
 * to evaluate the expression.
 *  
 */
public final class QueryParser {

	private QueryParser() {
	}
	
	/**
	 * Parse an XQuery expression and make an object representation
	 * @param expression the XQuery expression as a string
	 * @param importResolver the ModuleImportResolver which will be used to find imported Modules.
	 * @return an object representation of the expression.
	 */
	public static XQueryModule parse(String expression, ModuleImportResolver importResolver, CompilerSettings settings) {
		return parse(expression, importResolver, "query", settings.copy());
	}

	/**
	 * Parse an XQuery expression and make an object representation
	 * @param expression the XQuery expression as a string
	 * @param importResolver the ModuleImportResolver which will be used to find imported Modules.
	 * @param fileName the file name which is displayed in error messages.
	 * @return an object representation of the expression.
	 */
	public static XQueryModule parse(String expression, ModuleImportResolver importResolver, String fileName, final CompilerSettings settings) {
		// One ParseContext collects the errors for the whole parse, translation and analysis.
		ParseContext parseContext = new ParseContext(fileName, settings.getXMLVersion2());
		try {
			Resolver resolver = new Resolver(parseContext, importResolver, settings);
			// parse to AST and translate
			Prolog compileUnit = parseAst(expression, settings, parseContext, resolver);
			// Runs before the rewriting passes, so the updating check sees the tree as translated.
			UpdateStatementPlacementChecker scopeChecker = new UpdateStatementPlacementChecker(parseContext, settings.isStrictUpdateExpressions());
			boolean isModifying =  compileUnit.accept(scopeChecker, null) == UpdateStatementPlacementChecker.Kind.UPDATING;
			// The passes rewrite the tree in place; they must finish before the expression builder
			// runs.
			runAnalysis(parseContext, resolver.getVariableScope(), compileUnit);
			XQueryExprBuilder ast2Expr = new XQueryExprBuilder(resolver);
			XQueryExpr queryBody = compileUnit.accept(ast2Expr, null);
			// after all analysis, there still may be errors such as unknown functions etc.
			if (parseContext.hasErrors()) {
				throw parseContext.getParseException();
			}
			return new XQueryModule(compileUnit.moduleNamespace, queryBody, resolver.getVariableScope().getVariables(), ast2Expr.getGlobalVariables(), Lists.newArrayList(resolver.getUserFunctions().values()), resolver.getImportedModules(), settings, resolver.getOptionSettings(), isModifying, expression);
		} catch (MinetraException ex) {
			// expected exception
			throw ex;
		} catch (RuntimeException ex) {
			// is it a parse error?
			if (parseContext.hasErrors()) {
				// we caused the error; throw the real parse error
				throw parseContext.getParseException();
			} else {
				// unexpected; pass on
				throw ex;
			}
		}
	}

	private static Prolog parseAst(String expression, CompilerSettings settings, ParseContext parseContext, Resolver resolver) {
		// The main lexer and the XML lexer both read this one normalised stream.
		XmlNewlineNormalizingStream source = new XmlNewlineNormalizingStream(expression, settings.getXMLVersion2());
		XQueryLexer lexer = new XQueryLexer(source);
		lexer.setParseContext(parseContext);
		TokenStream tokenStream = new XQTokenStream(lexer);
		TokenNames parser = new TokenNames(tokenStream);
		parser.setParseContext(parseContext);
		// The adaptor makes every node an AstNode and sets the fatal flag when it builds an error
		// node.
		ErrorHandler2 adaptor = parseContext.getErrorHandler();
		parser.setTreeAdaptor(adaptor);
		parser.setLexer(lexer);
		parser.expectXml = !settings.isLegacyParse();
		parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));
		try {
			AstNode ast = parser.parseModule().tree;
			// parse error?
			if (parseContext.isFatalParseError()) {
				throw parseContext.getParseException();
			}
			Prolog compUnit = resolver.translateRoot(ast);
			// Translation can record errors without throwing.
			if (parseContext.hasErrors()) {
				throw parseContext.getParseException();
			}
			return compUnit;
		} catch (RecognitionException ex) {
			throw new MinetraXQueryInternalException(null, ex, "unexpected recognition exception");
		}
	}

	/**
	 * Perform static analysis.
	 */
	private static void runAnalysis(ParseContext parseContext, SymbolTable symbols, Prolog compileUnit) {
		
		// The passes run in this fixed order, each on the tree left by the one before. Moving one
		// changes what the later passes see.
		FunctionDependencyChecker.check(parseContext, compileUnit);
		compileUnit.accept(new PredicateOptimizer(), null);
		compileUnit.accept(new ExprPreprocessor(), null);
		compileUnit.accept(new FlworOptimizer(), null);
		LoopInvariantHoister.hoistInvariants(compileUnit, symbols);
		GroupByRewriter.rewrite(compileUnit);
	}

}
