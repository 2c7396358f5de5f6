/*
 * Turns XQuery source text into a CompiledQuery. The text is lexed and parsed into an untyped tree
 * and resolved into a module tree. The tree is then checked for updating-expression placement,
 * rewritten by a fixed chain of optimizer passes and translated into an executable expression.
 * Errors are collected in a ParseContext rather than thrown at once; the context is checked after
 * each stage, and its ParseException is thrown once anything was recorded. parseTree and parseAst
 * expose the earlier stages with a fresh XML 1.0 parse context, and parseAst can optionally apply
 * the optimizer passes.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.CompiledQuery;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;
import com.minetra.xquery.XQueryExpr;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;

/**
 * Parser and compiler for XQuery
 * 
 */
public final class QueryCompiler
{
    private QueryCompiler()
    {
    }

    /**
     * tokenName maps token type-ids to the corresponding token names as used
     * in the ANTLR grammar
     * 
     * @param tokentype
     *            token type id, or -1 for EOF
     * @return specified token name
     */
    public static String tokenName(int tokentype)
    {
        // -1 is the end-of-input type and has no table entry. Any other value indexes the
        // generated name table directly, so it must lie within that table.
        if (tokentype == -1)
        {
            return "EOF";
        }
        return XQueryTokenNames.tokenNames[tokentype];
    }

    public static CompiledQuery compile(String expression, ModuleImporter imports, StaticXQuerySettings settings)
    {
        // Uses 'query' as the file name for error reports, and gives the later stages the result
        // of settings.copy() rather than the caller's instance.
        return compile(expression, imports, "query", settings.copy());
    }
    
    public static CompiledQuery compile(String expression, ModuleImporter importer, String fileName, StaticXQuerySettings settings)
    {
        // Created outside the try so the catch blocks can ask it whether errors were recorded.
        ParseContext parseContext = new ParseContext(fileName, settings.getXmlVersion());
        // MinetraException is unchecked and must be caught before RuntimeException. It passes
        // through untouched, while other runtime failures give way to recorded parse errors.
        try
        {
            Resolver resolver = new Resolver(parseContext, importer, settings);
            ModuleExpr ast = parseModule(expression, settings, parseContext, resolver);
            return compileModule(expression, settings, ast, parseContext, resolver);
        }
        catch (MinetraException e)
        {
            // pass along
            throw e;
        }
        catch (RuntimeException e)
        {
            // report ParseException instead
            if (parseContext.hasErrors())
            {
                // If a later stage fails after syntax or resolution errors were recorded, those
                // errors are reported instead of the stage's own exception.
                throw parseContext.getParseException();
            }
            // throw original exception
            throw e;
        }
    }

    static CompiledQuery compileModule(String expression, StaticXQuerySettings settings, ModuleExpr ast, ParseContext parseContext, Resolver resolver)
    {
        UpdateStatementPlacementChecker checker = new UpdateStatementPlacementChecker(parseContext, settings.isStrictUpdateExpressions());
        // The placement check runs on the tree before optimization. modifying is true only when
        // the check classifies the whole module as UPDATING.
        boolean modifying = ast.accept(checker, null) == UpdateStatementPlacementChecker.Kind.UPDATING;
        optimize(parseContext, resolver.getVariableContext(), ast);
        AstToExprCompiler builder = new AstToExprCompiler(resolver);
        XQueryExpr expr = ast.accept(builder, null);
        // Translation can record further errors, so the context is checked again before the result
        // is built.
        if (parseContext.hasErrors())
        {
            throw parseContext.getParseException();
        }
        // The slot count is read after optimization, which was handed the same variable context.
        return new CompiledQuery(ast.label, expr, resolver.getVariableContext().getMaxSlots(), builder.getGlobalVariables(), Lists.newArrayList(resolver
                .getUserFunctions().values()), resolver.getImportedModules(), settings, resolver.getOptionSettings(), modifying, expression);
    }
    
    static UntypedTree parseTree(String fileName, String expression)
    {
        ParseContext parseContext = new ParseContext(fileName, MinetraXQueryCompilerIf.XMLVersion.XML10);
        NewlineNormalizingStream source = new NewlineNormalizingStream(expression, MinetraXQueryCompilerIf.XMLVersion.XML10);
        XQueryLexer lexer = new XQueryLexer(source);
        lexer.setParseContext(parseContext);
        TokenStream tokenStream = new LazyTokenStream(lexer);
        XQueryParser parser = new XQueryParser(tokenStream);
        parser.setParseContext(parseContext);
        XQueryTreeAdaptor adaptor = parseContext.getTreeAdaptor();
        parser.setTreeAdaptor(adaptor);
        parser.setLexer(lexer);
        parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));
        try
        {
            // Returns the raw parse tree with no resolution or optimization.
            return parser.module().tree;
        }
        catch (RecognitionException e)
        {
            throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
        }
        finally
        {
            // A throw from finally replaces both the return value and any exception from the try,
            // so recorded errors always take precedence.
            if (parseContext.hasErrors())
            {
                throw parseContext.getParseException();
            }
        }
    }
    
    public static AstNode parseAst(String fileName, String expression, boolean optimize)
    {
        ParseContext parseContext = new ParseContext(fileName, MinetraXQueryCompilerIf.XMLVersion.XML10);
        StaticXQuerySettings settings = new StaticXQuerySettings();
        // A fresh importer and default settings are used, so the result does not depend on any
        // caller's configuration.
        ModuleImporter importer = new ModuleImporter(null, settings, false);
        Resolver resolver = new Resolver(parseContext, importer, settings);
        ModuleExpr ast = parseModule(expression, settings, parseContext, resolver);
        if (optimize)
        {
            optimize(parseContext, resolver.getVariableContext(), ast);
        }
        if (parseContext.hasErrors())
        {
            throw parseContext.getParseException();
        }
        return ast;
    }

    static ModuleExpr parseModule(String expression, StaticXQuerySettings settings, ParseContext parseContext, Resolver resolver)
    {
        NewlineNormalizingStream source = new NewlineNormalizingStream(expression, settings.getXmlVersion());
        XQueryLexer lexer = new XQueryLexer(source);
        lexer.setParseContext(parseContext);
        TokenStream tokenStream = new LazyTokenStream(lexer);
        XQueryParser parser = new XQueryParser(tokenStream);
        parser.setParseContext(parseContext);
        XQueryTreeAdaptor adaptor = parseContext.getTreeAdaptor();
        parser.setTreeAdaptor(adaptor);
        parser.setLexer(lexer);
        // The parser flag is the inverse of the setting: when empty order is least,
        // emptyOrderGreatest is false.
        parser.emptyOrderGreatest = !settings.isEmptyOrderLeast();
        parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));
        try
        {
            UntypedTree ast = parser.module().tree;
            // Only fatal errors stop the work before resolution. Other errors are collected and
            // reported, together with any resolution errors, by the next check.
            if (parseContext.hasFatalParseError())
            {
                throw parseContext.getParseException();
            }
            ModuleExpr compUnit = resolver.resolve(ast);
            if (parseContext.hasErrors())
            {
                throw parseContext.getParseException();
            }
            return compUnit;
        }
        catch (RecognitionException e)
        {
            // The checked parser exception is wrapped in an unchecked internal exception.
            throw new MinetraXQueryInternalException(null, e, "unexpected recognition exception");
        }
    }

    /**
     * Perform several optimizations on the cooked tree.
     */
    private static void optimize(ParseContext parseContext, VariableContext symbols, ModuleExpr ast)
    {
        // The passes run in this order on the same tree, and each one sees the rewrites of those
        // before it. FtContainsOptimizer runs after FlworOptimizer, and CisHoister is the only
        // pass given the variable context.
        EquivalenceChecker.check(parseContext, ast);
        ast.accept(new PredicateTypeAssigner(), null);
        ast.accept(new TailRecursionMarker(), null);
        ast.accept(new FlworOptimizer(), null);
        ast.accept(new FtContainsOptimizer(), null);
        CisHoister.hoist(ast, symbols);
        GroupByRewriter.rewrite(ast);
    }
}
