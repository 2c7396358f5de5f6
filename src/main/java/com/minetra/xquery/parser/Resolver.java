package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryUnknownFunctionException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer.CASE_VALUES;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer.STEMMING_VALUES;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.functions.BuiltinFunction;
import com.minetra.xDB_10_5_11.JavaStaticField;
import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.functions.FunctionRegistry;
import com.minetra.xDB_10_5_11.JavaModule;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NodeCompExpr;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;
import com.minetra.xquery.CompiledQuery;
import com.minetra.xquery.XQueryStrings;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.context.VariableDeclaration;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.GeneralXqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.XQFT_ANY_ALL;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.updates.InsertFn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Node;

/**
 * Resolves a parsed AST with unresolved variables and namespace prefixes
 * into a fully resolved AST2 to interpret expressions from.
 */
public class Resolver {

    // Names of the context item, position and size variables, as the parser writes them
    private static final QName CONTEXT_ITEM = new QName(XQueryBaseParser.contextItemVarName);
    /**
     * Path steps, predicates and filter expressions declare the three context variables under
     * these QNames, and position(), last(), root and the implicit context-item argument look them
     * up by the same names, so all of them must agree.
     */
    private static final QName CONTEXT_POSITION = new QName(XQueryBaseParser.positionVarName);
    private static final QName CONTEXT_SIZE = new QName(XQueryBaseParser.sizeVarName);

    // The error handler provided to the constructor
    private final ParseContext errorHandler;
    // Used to resolve namespace prefixes
    private final NamespaceContext2 namespaceScopes;
    // Used to resolve variables
    private final VariableContext variableScope = new VariableContext();
    // Module imports and resolving
    private final ModuleImporter moduleResolver;
    // Schema imports and resolving
    private final SchemaImporter schemaContext;
    // User defined functions
    private final Map<FunctionSignature, XQueryFunctionDefinition> userFunctions = Maps.newHashMap();

    /**
     * Selects how resolveQName picks the namespace of an unprefixed name: function names take
     * defaultFunctionNamespace, elements and simple types take the namespace bound to the empty
     * prefix, NS_ATTRIBUTE_CONSTRUCTOR maps a bare xmlns to the xmlns namespace, and every other
     * kind gets no namespace.
     */
    enum NamespaceType {
        NS_ELEMENT,
        NS_ATTRIBUTE,
        /**
         * Chosen by translateAttributeConstructor for attribute nodes whose child count is not
         * three; only this kind treats the xmlns prefix, or a bare xmlns name, as the xmlns
         * namespace instead of looking the prefix up.
         */
        NS_ATTRIBUTE_CONSTRUCTOR,
        NS_FUNCTION,
        NS_SIMPLETYPE,
        NS_VARIABLE,
        NS_EXCEPTION
    }

    // Prolog processing
    private final HashSet<String> declaredPrefixes = Sets.newHashSet();
    /**
     * Unprefixed function names resolve against this field at the moment they are read, so a
     * default function namespace declaration affects only names resolved after it, and
     * checkAnnotations uses it for unprefixed annotation names too.
     */
    private String defaultFunctionNamespace = "http://www.w3.org/2005/xpath-functions";
    /**
     * Each of these flags records that one kind of prolog declaration has been seen. A second
     * declaration of the same kind reports its static error and is still applied, so the later
     * value wins.
     */
    private boolean boundarySpaceDeclared;
    private boolean defaultFunctionNsDeclared;
    private boolean defaultElementNsDeclared;
    private boolean baseUriDeclared;
    private boolean constructionModeDeclared;
    private boolean revalidationDeclared;
    private boolean orderingDeclared;
    private boolean defaultCollationDeclared;

    // Module imports/includes
    private final Map<String, CompiledQuery> importedModules = Maps.newHashMap();
    /**
     * Java modules keyed by namespace. importModule fills it, and function calls, named function
     * references and checkDuplicateFunction consult it.
     */
    private final Map<String, JavaModule> javaModules = Maps.newHashMap();

    /**
     * Set from a prolog full-text option declaration. It stays null until one is seen, and a later
     * declaration replaces the whole map. Because the body and the function bodies are translated
     * after the prolog, it is merged into every ftcontains selection.
     */
    private EnumMap<GeneralXqftOptions, Object> generalXqftOptions;

    private final Settings optionSettings = new Settings();

    /**
     * Prolog settings that must be saved
     * in the compiled query
     */
    private final StaticXQuerySettings staticSettings;

    // Ordering mode applied to the query body
    private boolean ordered = true;

    // Set by the ModuleImporter while an imported module's sources are read
    private boolean moduleLoaded;


    /**
     * Initializes static context, preparing for
     * a single resolve call.
     *
     * @param errorHandler   handler for errors
     * @param moduleResolver resolver to import external modules
     * @param staticSettings proloq settings that must be saved in compiled query
     */
    public Resolver(ParseContext errorHandler, ModuleImporter moduleResolver,
            StaticXQuerySettings staticSettings) {
        // The resolver is single-use: all state built here and in resolve stays in the fields, so
        // a second resolve call would see the first call's declarations.
        this.errorHandler = errorHandler;
        this.moduleResolver = moduleResolver;
        this.staticSettings = staticSettings;
        // The schema importer reports through the same error handler and takes the library root,
        // resolver and policy from the module importer.
        this.schemaContext = new SchemaImporter(errorHandler, moduleResolver.getLibraryRoot(),
                moduleResolver.getSettings().getResolver(),
                moduleResolver.getSettings().getPolicy());
        namespaceScopes = new NamespaceContext2(errorHandler);
        // Called last, because it binds prefixes, pushes options, registers functions and may
        // import modules, which needs namespaceScopes, optionSettings and the maps above to exist.
        initializeStaticContext();
    }

    /**
     * Returns the resolver's own scope object, so callers see every later declaration made through
     * it.
     */
    VariableContext getVariableContext() {
        return variableScope;
    }

    Settings getOptionSettings() {
        return optionSettings;
    }

    /**
     * The live map that importModule fills, keyed by the unescaped module namespace.
     */
    Map<String, CompiledQuery> getImportedModules() {
        return importedModules;
    }

    /**
     * The live signature map, holding both prolog functions and the extension functions from the
     * static settings.
     */
    Map<FunctionSignature, XQueryFunctionDefinition> getUserFunctions() {
        return userFunctions;
    }

    SchemaImporter getSchemaContext() {
        return schemaContext;
    }

    /**
     * Set by the module importer while the sources of an imported module are being read.
     */
    void setModuleLoaded(boolean moduleLoaded) {
        this.moduleLoaded = moduleLoaded;
    }

    /**
     * Prepares the static context with all namespace bindings
     */
    private void initializeStaticContext() {
        // The static settings give the starting ordering mode; a prolog ordering declaration may
        // override it, and resolve wraps the query body when the final mode is unordered.
        ordered = staticSettings.isOrdered();

        // namespace bindings of static context
        for (Map.Entry<String, String> ns : staticSettings.getNamespaces().entrySet()) {
            // These bindings come from the settings, not from source text, so no tree node is
            // passed for error locations.
            namespaceScopes.bindPrefix(null, ns.getKey(), ns.getValue());
        }

        // default static options of static context
        for (Map.Entry<QName, String> setting : staticSettings.getOptions().entrySet()) {
            // Each option is pushed onto the chain, so the static options form the base under
            // every head captured later.
            setOption(setting.getKey(), setting.getValue());
        }

        // extension functions of static context
        for (Map.Entry<FunctionSignature, MinetraXQueryExtensionFunctionIf> fun :
                staticSettings.getFunctions().entrySet()) {
            // Extension functions get generated parameter names arg1 to argN; for example, an
            // arity of 2 yields arg1 and arg2, kept in order by the LinkedHashSet.
            int argc = fun.getKey().getArgCount();
            LinkedHashSet<QName> argNames = new LinkedHashSet<QName>(argc);
            for (int i = 1; i < argc + 1; i++) {
                argNames.add(new QName("arg" + i));
            }
            XQueryFunctionDefinition ufunc =
                    new XQueryFunctionDefinition(null, fun.getKey().getQName(),
                            argNames, false, true, false, false, false);
            // The signature array has argc null entries, so no parameter type is declared for
            // these functions.
            ufunc.setSignature(new SequenceType[argc]);
            // Registered without checkDuplicateFunction, so a prolog function with the same name
            // and arity later reports XQST0034 against this entry.
            registerFunction(fun.getKey(), ufunc);
        }

        // Include modules from static context into main module scope
        if (!moduleResolver.hasActiveImport()) {
            for (Map.Entry<QName, String[]> module : staticSettings.getModules().entrySet()) {
                QName name = module.getKey();
                // The module QName's local part is bound as a prefix for its namespace, so query
                // code can address the module's functions and variables through that prefix.
                namespaceScopes.bindPrefix(null, name.getLocalPart(), name.getNamespaceURI());
                // The array values become the location hints, and a token named <java> gives any
                // import error a location.
                importModule(name.getNamespaceURI(), Arrays.asList(module.getValue()),
                        new XQToken("<java>").createInfo());
            }
        }
    }

    private void setOption(QName key, String value) {
        // Pushes a new option in the current namespace scope, rather than changing an existing
        // entry.
        optionSettings.pushOption(key, value, namespaceScopes.getScope());
    }

    /**
     * Resolve the parsed AST and convert namespaces prefixes to well-known URIs
     */
    public ModuleExpr resolve(UntypedTree root) {
        UntypedTree prolog;
        ModuleExpr compilationUnit;

        /* Process first non-list (not prolog) child node
         * that can be either QUERY or MODULE node */
        if (root.getType() == XQueryParser.XQUERY) {
            // Query is the normal top level of the tree
            prolog = root.getChild(0);
            // A main module compiles to a RootedExpr whose root expression is filled in only after
            // the prolog and body are translated.
            compilationUnit = new RootedExpr(root.getToken(), captureSettings());
        } else if (root.getType() == XQueryParser.MODULE) {
            // There is a MODULE node, so this query is a library module
            UntypedTree namespace = root.getChild(0);
            // and the module declaration must be on top of the tree
            String moduleNamespace = processNamespaceDecl(namespace);
            // A missing or empty target namespace is reported as XQST0088, and translation still
            // proceeds with that value.
            if (moduleNamespace == null || "".equals(moduleNamespace)) {
                errorHandler.addError(root.createInfo(), "XQST0088",
                        "Module target namespace is of zero length");
            }
            // now we can read the prolog
            prolog = root.getChild(1);
            // The module namespace is kept on the compilation unit, where importModule later
            // compares it with the namespace of the import.
            compilationUnit = new NamespaceDeclaration(root.getToken(), captureSettings(),
                    moduleNamespace);
            // A library module is acceptable only while it is being imported; compiled on its own,
            // it is reported as XPST0003 and still translated.
            if (moduleResolver == null || !moduleResolver.isImportAllowed()) {
                errorHandler.addError(root.createInfo(), "XPST0003",
                        "Query is a library module");
            }
        } else {
            // Any other root type is thrown as an internal error instead of being collected.
            throw new MinetraXQueryInternalException("expected XQUERY/MODULE node as root " +
                    root.toString());
        }

        // Function declarations are kept in prolog order, and the second pass fetches them by a
        // running index, so both passes must meet the FUNCTION nodes in the same order.
        List<FunctionDeclaration> functions = Lists.newArrayListWithExpectedSize(2);
        List<VariableDecl> variables = Lists.newArrayListWithExpectedSize(2);

        // Add external JAVA variables to scope of compiled query (not translated)
        for (QName varName : staticSettings.getVariables()) {
            // Java variables from the static settings are declared in the outermost scope before
            // any prolog declaration, so the prolog and body can refer to them, and they are
            // exported through the declarations list.
            Variable variable = variableScope.declareVariable(varName, false, true);
            variable.external = true;
            // Add to variable declaration for EXPORT of compiled query (not the variable itself)
            variables.add(new VariableDecl(new XQToken("<java>"), captureSettings(), variable,
                    new ParamDeclaration(new XQToken("<java>"), captureSettings(), varName,
                            null), false));
        }

        /*
         * Add all functions and variables to the resolver context.
         * Their bodies must not be added yet,
         * this can only happen after all functions and variables have been declared.
         */
        List<QName> varNames = Lists.newArrayList();
        // First pass. Annotated function declarations are registered with their signatures, and
        // annotated variable declarations only have their names read. Every other declaration
        // (namespaces, options, imports, settings) takes effect immediately, so later declarations
        // can use its prefixes and imports.
        for (final UntypedTree decl : prolog) {
            if (decl.getType() == XQueryParser.ANNOTATED) {
                final UntypedTree subDecl = decl.getLastChild();
                switch (subDecl.getType()) {
                    case XQueryParser.FUNCTION:
                        // readVisibility resolves the annotation names, reports annotation errors
                        // and returns whether %private was given, before the function signature
                        // itself is read.
                        functions.add(translateFunction(subDecl,
                                readVisibility(decl.getFirstChildWithType(XQueryParser.ANNOTATIONS),
                                        subDecl.getType(), NamespaceType.NS_FUNCTION)));
                        break;
                    case XQueryParser.VARIABLE:
                        // Only the name is read now; the variable is declared in the second pass,
                        // so it is visible only to declarations translated after it and to the
                        // body.
                        varNames.add(readVariableName(subDecl));
                        break;
                }
            } else {
                processPrologDecl(decl);
            }
        }

        // Now that all functions and variables have been defined, we can resolve their body
        int functionCount = 0;
        // Running indices into functions and varNames that advance in the same prolog order as the
        // first pass.
        int varCount = 0;
        // Second pass. Bodies are translated only now, after every signature is registered, so a
        // function body can call functions declared later in the prolog.
        for (final UntypedTree decl : prolog) {
            final UntypedTree subDecl = decl.getLastChild();
            switch (subDecl.getType()) {
                case XQueryParser.FUNCTION:
                    translateFunctionBody(functions.get(functionCount++), subDecl);
                    break;
                case XQueryParser.VARIABLE:
                    // Variables are declared and their initializers translated in prolog order and
                    // appended after the Java variables; an initializer sees all functions and
                    // only earlier variables.
                    variables.add(translateVariableDecl(subDecl, varNames.get(varCount++),
                            readVisibility(decl.getFirstChildWithType(XQueryParser.ANNOTATIONS), subDecl.getType(),
                                    NamespaceType.NS_VARIABLE)));
                    break;
            }
        }

        // Static settings for compilation unit
        compilationUnit.settings = captureSettings();
        compilationUnit.setFunctions(functions);
        compilationUnit.setVariables(variables);

        if (root.getType() == XQueryParser.XQUERY) {
            // The query body
            UntypedTree query = root.getChild(1);
            // Translated last, so the body sees every declared variable, function, prefix and
            // option.
            AstNode res = translateExpr(query);
            // When the settings or the prolog switched ordering off, the whole body is wrapped in
            // an PassThroughExpr.
            if (!ordered) {
                // ordered holds the static default unless the prolog had an ordering declaration,
                // in which case the declaration's value applies.
                res = new PassThroughExpr(query.getToken(), captureSettings(), res);
            }
            RootedExpr qast = (RootedExpr) compilationUnit;
            qast.setRootExpr(res);
            return qast;
        } else {
            return compilationUnit;
        }
    }

    /**
     * Checks if annotations are well formed.
     */
    private void checkAnnotations(UntypedTree annotations) {
        // Each annotation name is resolved as a function name, so an unprefixed annotation falls
        // into the default function namespace. With the usual default this is a reserved
        // namespace, and checkAnnotationNamespace rejects it.
        for (int k = 0; k < annotations.getChildCount(); k++) {
            // The annotation name is the child of type QNAME, and it is resolved as a function name.
            UntypedTree annotation = annotations.getChild(k).getFirstChildWithType(XQueryParser.QNAME);
            QName qName = resolveNameChecked(annotation, NamespaceType.NS_FUNCTION);
            String ns = qName.getNamespaceURI();
            checkAnnotationNamespace(annotation, ns);
        }
    }

    private void checkAnnotationNamespace(UntypedTree annotation, String ns) {
        // Reports XQST0045 when the namespace is one of the six reserved ones; any other
        // namespace, including no namespace, passes without error.
        if ("http://www.w3.org/XML/1998/namespace".equals(ns) ||
            "http://www.w3.org/2001/XMLSchema".equals(ns) ||
            "http://www.w3.org/2001/XMLSchema-instance".equals(ns) ||
            "http://www.w3.org/2005/xpath-functions".equals(ns) ||
            "http://www.w3.org/2005/xpath-functions/math".equals(ns) ||
            "http://www.w3.org/2011/xquery-options".equals(ns)) {
            errorHandler.addError(annotation, "XQST0045", "Found annotation with name " + ns +
                    ", but annotations " + "may not be in one of these namespaces: " +
                    "http://www.w3.org/XML/1998/namespace" + ", " + "http://www.w3.org/2001/XMLSchema" + ", " +
                    "http://www.w3.org/2001/XMLSchema-instance" + ", " +
                    "http://www.w3.org/2005/xpath-functions" + ", " +
                    "http://www.w3.org/2005/xpath-functions/math" + "," + "http://www.w3.org/2011/xquery-options");
        }
    }

    /**
     * Checks if even annotations in the public or private namespace are well formed.
     *
     * @param annotations the annotations child of the function or variable
     * @param declType    decl type of the function or variable
     * @param type        namespace of the function oder variable
     * @return if it is a private function
     */
    private boolean readVisibility(UntypedTree annotations, int declType, NamespaceType type) {
        // privateDecl keeps the value of the first public or private annotation; later ones only
        // raise the error.
        boolean privateDecl = false;
        boolean valueSet = false;
        // The error code depends on whether a function (FUNCTION) or a variable carries the
        // annotations.
        String errorCode = declType == 127 ? "XQST0106" : "XQST0116";
        for (int k = 0; k < annotations.getChildCount(); k++) {
            UntypedTree annotation = annotations.getChild(k).getFirstChildWithType(XQueryParser.QNAME);
            final QName qName = resolveNameChecked(annotation, type);
            final boolean isPrivate = "private".equals(qName.getLocalPart());
            final boolean isPublic = "public".equals(qName.getLocalPart());
            // Only annotations named public or private in the functions namespace, or in no
            // namespace, decide visibility; for example %private, being unprefixed, resolves into
            // the default function namespace and lands here. All other annotations go through the
            // reserved-namespace check.
            if (("http://www.w3.org/2005/xpath-functions".equals(qName.getNamespaceURI()) ||
                 "".equals(qName.getNamespaceURI())) && (isPrivate || isPublic)) {
                // valueSet is already true only after an earlier public or private annotation; for
                // example, %public %private reports the error and the declaration stays public.
                if (valueSet && (isPrivate || isPublic)) {
                    errorHandler.addError(annotation, errorCode, "It is a static error if a " +
                            "function's annotations contain more than one annotation named " +
                            "%fn:private or %fn:public");
                } else {
                    valueSet = isPrivate || isPublic;
                    privateDecl = isPrivate;
                }
            } else {
                checkAnnotationNamespace(annotation, qName.getNamespaceURI());
            }
        }
        return privateDecl;
    }

    /**
     * Registers function identifier in function map.
     *
     * @param functionIdentifier name/argument count key for function map
     * @param ufunc              the function definition to register
     */
    void registerFunction(FunctionSignature functionIdentifier, XQueryFunctionDefinition ufunc) {
        // Replaces any earlier entry with the same signature. translateFunction calls
        // checkDuplicateFunction first so that the replacement is reported.
        userFunctions.put(functionIdentifier, ufunc);
    }

    /**
     * Registers a prolog function from its children: name, return type, parameter list, body or
     * EXTERNAL, and an optional fifth child whose presence is passed as a flag. Only the signature
     * is built here; translateFunctionBody later sets the parameters and body.
     */
    private FunctionDeclaration translateFunction(UntypedTree fn, boolean privateFunctionDecl) {
        QName name = resolveNameChecked(fn.getChild(0), NamespaceType.NS_FUNCTION);
        // readSequenceType returns null when there is no declared return type, and that null is
        // stored as the result type.
        SequenceType sequenceType = readSequenceType(fn.getChild(1));
        UntypedTree params = fn.getChild(2);
        int argc = params.getChildCount();

        // Check protected/reserved namespaces
        String ns = name.getNamespaceURI();
        // A reserved namespace is reported as XQST0045, but the function is still registered.
        if ("http://www.w3.org/XML/1998/namespace".equals(ns) ||
            "http://www.w3.org/2001/XMLSchema".equals(ns) ||
            "http://www.w3.org/2001/XMLSchema-instance".equals(ns) ||
            "http://www.w3.org/2005/xpath-functions".equals(ns) ||
            "http://www.w3.org/2003/05/xpath-operators".equals(ns)) {
            errorHandler.addError(fn, "XQST0045", "Found user defined/external function with name " +
                    name + ", but user defined functions may not be in one of these namespaces: " +
                    "http://www.w3.org/XML/1998/namespace" + ", " + "http://www.w3.org/2001/XMLSchema" + ", " +
                    "http://www.w3.org/2001/XMLSchema-instance" + ", " +
                    "http://www.w3.org/2005/xpath-functions" + ", " + "http://www.w3.org/2003/05/xpath-operators");
        }

        // An unprefixed name normally lands in the default function namespace, so this fires, for
        // example, when that default was declared as the empty string.
        if ("".equals(ns)) {
            errorHandler.addError(fn, "XQST0060", "Found user defined/external function with the name " +
                    name + ", but user defined functions may not be in the empty namespace.");
        }

        LinkedHashSet<QName> args = Sets.newLinkedHashSet();
        SequenceType[] signature = new SequenceType[argc];
        int pos = 0;

        // Check for duplicate parameters
        for (UntypedTree param : params) {
            UntypedTree var = param.getChild(0);
            QName varName = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
            // The LinkedHashSet keeps parameter order. A repeated name is reported and not added
            // again, so for f($a, $a) the args set holds one name while the signature keeps two
            // slots.
            if (!args.add(varName)) {
                errorHandler.addError(var, "XQST0039", "Duplicate variable name in a function " +
                        "definition: " + varName);
            }
            signature[pos++] = readSequenceType(param.getChild(1));
        }

        UntypedTree expr = fn.getChild(3);
        // A body child of type EXTERNAL marks an external function; the presence of child 4 is
        // passed as another flag.
        XQueryFunctionDefinition ufunc =
                new XQueryFunctionDefinition(fn.createInfo(), name, args, fn.getChild(4) != null,
                        expr.getType() == XQueryParser.EXTERNAL, false, privateFunctionDecl, false);
        ufunc.setResultType(sequenceType);
        ufunc.setSignature(signature);
        FunctionSignature identifier = new FunctionSignature(name, argc);
        // Must run before registerFunction, or the function would find itself in userFunctions and
        // be reported as its own duplicate.
        checkDuplicateFunction(fn, identifier);
        registerFunction(identifier, ufunc);
        // The declaration keeps the option chain head current at the point of declaration.
        return new FunctionDeclaration(fn.getToken(), captureSettings(), ufunc);
    }

    private void processPrologDecl(UntypedTree node) {
        switch (node.getType()) {
            case XQueryParser.BASE_URI:
                // A second base URI declaration is reported, and the later URI still replaces the
                // earlier one.
                if (baseUriDeclared) {
                    errorHandler.addError(node, "XQST0032", "multiple baseURI declarations");
                }
                baseUriDeclared = true;
                staticSettings.setBaseURI(node.getChild(0).getText());
                break;
            case XQueryParser.BOUNDARY_SPACE:
                if (boundarySpaceDeclared) {
                    errorHandler.addError(node, "XQST0068", "Duplicate boundary space declaration");
                }
                boundarySpaceDeclared = true;
                // Only child token type STRIP selects strip; every other type leaves boundary space
                // preserved.
                staticSettings.setBoundarySpacePolicyStrip(node.getChild(0).getType() == XQueryParser.STRIP);
                break;
            case XQueryParser.COLLATION:
                if (defaultCollationDeclared) {
                    errorHandler.addError(node, "XQST0038", "multiple default collation " +
                            "declarations");
                }
                defaultCollationDeclared = true;
                staticSettings.setDefaultCollation(node.getChild(0).getText());
                break;
            case XQueryParser.CONSTRUCTION:
                if (constructionModeDeclared) {
                    errorHandler.addError(node, "XQST0067", "Duplicate construction mode " +
                            "declaration");
                }
                constructionModeDeclared = true;
                // Only a child of type PRESERVE selects preserve; any other child type selects
                // strip.
                staticSettings.setConstructionModePreserve(node.getChild(0).getType() == XQueryParser.PRESERVE);
                break;
            case XQueryParser.FT_OPTION:
                // Dummy for apply default options method
                ExpressionSelection dummy = new ExpressionSelection(null, null, null);
                // applyFtOptions collects the prolog options into a fresh selection, and reading
                // them back yields the prolog-wide map. Weight and times options are set on the
                // selection object, not in the map, so they do not carry over.
                applyFtOptions(node, dummy);
                // A second full-text option declaration replaces the first map completely and
                // raises no duplicate error.
                generalXqftOptions = dummy.getOptions();
                break;
            case XQueryParser.MODULE:
                processModuleDecl(node);
                break;
            case XQueryParser.NAMESPACE:
                processNamespaceDecl(node);    // has side effects (fields updated)
                break;
            case XQueryParser.OPTION:
                processOptionDecl(node);
                break;
            case XQueryParser.ORDERING:
                if (orderingDeclared) {
                    errorHandler.addError(node, "XQST0065", "multiple ordering declarations");
                }
                orderingDeclared = true;
                // Ordered only for child type ORDERED; any other value means unordered.
                ordered = node.getChild(0).getType() == XQueryParser.ORDERED;
                break;
            case XQueryParser.REVALIDATION:
                if (revalidationDeclared) {
                    errorHandler.addError(node, "XUST0003", "Duplicate revalidation mode " +
                            "declaration");
                }
                revalidationDeclared = true;
                // Skip is the starting value, so a child type other than LAX, SKIP or STRICT
                // leaves the mode at skip.
                MinetraXQueryCompilerIf.RevalidationMode revalidationMode =
                        MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP;
                switch (node.getChild(0).getType()) {
                    case XQueryParser.LAX:
                        revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_LAX;
                        break;
                    case XQueryParser.SKIP:
                        revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP;
                        break;
                    case XQueryParser.STRICT:
                        revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT;
                        break;
                }
                staticSettings.setRevalidationMode(revalidationMode);
                break;
            case XQueryParser.SCHEMA:
                processSchemaImport(node);
                break;
            default:
                // Unrecognized declaration types are thrown instead of collected, which stops the
                // resolve.
                throw new MinetraXQueryUnsupportedException(node.createInfo(), node.toString());
        }
    }

    /**
     * Imports a module declared in the prolog.
     * The node consists of:
     * 1. A namespace definition that is used as prefix to all variables and functions
     * 2. location hints for where to import the module (optional)
     *
     * @param node the ast node to find the module with
     */
    private void processModuleDecl(UntypedTree node) {
        // processNamespaceDecl binds the declared prefix and returns the unescaped URI, so the
        // prefix is usable before the module is loaded.
        String namespace = processNamespaceDecl(node.getChild(0));
        // An empty URI is reported as XQST0088, and the import is still attempted.
        if ("".equals(namespace)) {
            errorHandler.addError(node, "XQST0088", "Empty namespace URI is not allowed for modules");
        }

        // Read the optional at module uri
        List<String> locations = readLocationHints(node.getChild(1));

        // Errors from the import are collected inside importModule, except a denied Java import,
        // which is thrown.
        importModule(namespace, locations, node.createInfo());
    }

    /**
     * Imports module in to the current scope.
     * If an exception is thrown, it is catched by the error handler and not directly thrown
     *
     * @param rawNamespace namespace of the module
     * @param locations    locations where the module may be located
     * @param info         location during parsing
     */
    private void importModule(String rawNamespace, List<String> locations, ExprInfo info) {
        // Unescaped here as well, because the static-context modules pass their namespace without
        // going through processNamespaceDecl.
        String namespace = XQueryStrings.unescape(rawNamespace);

        // Module may not have been imported before
        if (importedModules.containsKey(namespace)) {
            // A repeated import is reported and then processed again, replacing the earlier map
            // entry.
            errorHandler.addError(info, "XQST0047", "duplicate module import");
        }

        /* Module namespaces or locations starting with "java:" are Java modules, an error is
         * thrown by the import when the security policy does not allow it. */
        String className = null;
        // For example, namespace java:pkg.Tools gives class name pkg.Tools. A namespace without
        // that prefix but with exactly one location hint java:pkg.Tools gives the same class name.
        if (namespace.startsWith("java:")) {
            className = namespace.substring(5);
        } else if (locations.size() == 1 && locations.get(0).startsWith("java:")) {
            className = locations.get(0).substring(5);
        }
        if (className != null) {
            // Import the Java module into the scope by name
            if (!staticSettings.getPolicy().allowMinetraJava(className)) {
                throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import " +
                        "Java module " + namespace);
            }

            try {
                // Load failures arrive as MinetraXQueryException, are collected below, and leave
                // the module out of javaModules.
                JavaModule mod = ModuleImporter
                        .loadJavaModule(info, namespace, className, moduleResolver.getLibraryRoot());
                javaModules.put(namespace, mod);

                // Add the static fields as variables, one with their Java name
                for (JavaStaticField jvar : mod.getFields()) {
                    // Each static field is declared twice in the module namespace, once under its
                    // Java name and once under its XQuery name, and both variables point to the
                    // same field.
                    Variable var =
                            variableScope.declareImportedVariable(new QName(namespace, jvar.getJavaName()), false, true, true);
                    var.setJavaModuleVar(jvar);

                    // Add another with the their XQuery name
                    var = variableScope.declareImportedVariable(new QName(namespace, jvar.getXQueryName()), false, true, true);
                    var.setJavaModuleVar(jvar);
                }
            } catch (MinetraXQueryException e) {
                errorHandler.addError(e);
            }
        } else {
            // Import the module into the compilation unit
            try {
                // The importer's current module scope is saved before the nested import and
                // restored after the module's variables are processed.
                ModuleImporter.ImportChain backup = moduleResolver.getModuleScope();
                CompiledQuery module =
                        moduleResolver.importModule(namespace, errorHandler.getFileName(), locations, info);
                // The namespace the module itself declares must equal the imported namespace. A
                // mismatch is reported, and the module is still registered under the imported
                // namespace.
                if (!namespace.equals(module.getModuleNamespace())) {
                    errorHandler.addError(info, "XQST0059", "module import with wrong namespace declared," +
                        " was: " + namespace + " expected (from module): " +
                                module.getModuleNamespace());
                }

                // Add module to list of imports
                importedModules.put(namespace, module);

                // Every variable must be in the module's namespace, except context independent
                // subexpressions
                for (VariableDeclaration varPair : module.getDeclaredVariables()) {
                    Variable var = varPair.getVariable();
                    QName varName = var.getName();
                    // Generated variables whose local name starts with
                    // %context_independent_subexpression are exempt from the namespace rule.
                    if (!namespace.equals(varName.getNamespaceURI()) &&
                        !varName.getLocalPart()
                                .startsWith("%context_independent_subexpression")) {
                        errorHandler.addError(info, "XQST0048", "Variable \"" + var.getName() +
                                "\" must have module namespace : \"" + namespace + "\"");
                    }

                    // Add module variable to the global scope
                    if (variableScope.lookupVariable(var.getName()) != null) {
                        // A name already visible in scope, such as one from another import or a
                        // Java variable, is reported as XQST0049, and the module variable may
                        // still be added below.
                        errorHandler.addError(info, "XQST0049",
                                "Duplicate variable declaration: " + var.getName());
                    }
                    // Only public variables of the module are visible
                    if (!varPair.isPrivate()) {
                        // Private module variables are checked but not added, so importing code
                        // cannot reference them.
                        variableScope.addCopy(var);
                    }
                }
                moduleResolver.setModuleScope(backup);
            } catch (MinetraXQueryException e) {
                // The errors are collected, we must not throw an exception here
                errorHandler.addError(e);
            }
        }
    }

    private void processSchemaImport(UntypedTree node) {
        // Binds any prefix through processNamespaceDecl and returns the namespace; with no prefix
        // child, the node's own text is returned.
        final String namespaceURI = processNamespaceDecl(node.getChild(0));
        // An empty namespace together with a prefix child is XQST0057; an empty namespace without
        // a prefix passes this check.
        if ("".equals(namespaceURI) && node.getChild(0).getChild(0) != null) {
            errorHandler.addError(node.createInfo(), "XQST0057",
                    "Empty namespace URI with prefix " + "in schema import");
        }
        List<String> locations = readLocationHints(node.getChild(1));

        // Check for duplicate schema imports
        if (schemaContext.hasImport(namespaceURI)) {
            // A duplicate schema import is reported, and the import below still runs again for the
            // same namespace.
            errorHandler
                    .addError(node.createInfo(), "XQST0058", "Duplicate schema import with namespace " +
                            namespaceURI);
        }

        // Register the schema import
        schemaContext.importSchema(node.createInfo(), namespaceURI, locations);
    }

    private List<String> readLocationHints(UntypedTree locationHints) {
        // The assertion is active only with -ea; without it, a node of another type has its
        // children read as hints anyway.
        assert (locationHints.getType() == XQueryParser.AT) : "malformed tree";
        List<String> locations = Lists.newArrayList();
        for (UntypedTree locationHint : locationHints) {
            // Hint text is taken from the node as is, without the unescaping applied to namespace
            // URIs.
            locations.add(locationHint.getText());
        }
        return locations;
    }

    private AstNode translateExpr(UntypedTree node) {
        // Each case maps one parse node type to a resolved node and translates its children
        // recursively. Every node receives the option head current at that moment, and nodes that
        // need prefixes at run time also keep the current namespace scope.
        switch (node.getType()) {
            case XQueryParser.AND:
                // Operands that are themselves AND results are spliced into this list by
                // flattenSequence, aiming at one node per chain of and.
                List<AstNode> conjunctions = translateChildren(node);
                flattenSequence(conjunctions, XQueryParser.AND);
                return new SequenceExpr3(node.getToken(), captureSettings(), conjunctions);
            case XQueryParser.ATTRIBUTE_CONSTRUCTOR:
                return translateAttributeConstructor(node);
            case XQueryParser.CAST:
                // Child 0 is the operand, child 1 the target type name resolved like an element
                // name, and the presence of child 2 is passed as a flag.
                return new NameTestExpr2(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        resolveNameChecked(node.getChild(1), NamespaceType.NS_SIMPLETYPE), node.getChild(2) != null,
                        translateExpr(node.getChild(0)));
            case XQueryParser.CASTABLE:
                return new SchemaNameTestExpr(node.getToken(), captureSettings(),
                        namespaceScopes.getScope(), resolveNameChecked(node.getChild(1), NamespaceType.NS_SIMPLETYPE),
                        node.getChild(2) != null, translateExpr(node.getChild(0)));
            case XQueryParser.CDATA:
                return new StringLiteralExpr2(node.getToken(), captureSettings(), node.getChild(0).getText());
            case XQueryParser.COMP_COMMENT:
                return new GroupExpr(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(0)));
            case XQueryParser.COMP_ELEMENT:
                return new RangeExpr(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.COMP_NAMESPACE:
                return new NamespaceDeclExpr(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.COMP_NODE:
                return new SequenceExpr4(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.COMP_ATTRIBUTE:
                return new DistinctExpr(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.COMP_ATTRIBUTE_NAMED:
                // Here the name is child 0's text wrapped as a string literal, not a translated
                // expression.
                UntypedTree prefix = node.getChild(0);
                return new DistinctExpr(node.getToken(), captureSettings(), namespaceScopes.getScope(),
                        new StringLiteralExpr(prefix.getToken(), captureSettings(), prefix.getText()),
                        translateExpr(node.getChild(1)));
            case XQueryParser.CONTENT_TEXT:
            case XQueryParser.CONTENT_WS:
                // Both kinds keep their node type, which translateElementConstructor tests to drop
                // CONTENT_WS children when boundary space is stripped.
                return new TextLiteralExpr(node.getToken(), captureSettings(), node.getText());
            case XQueryParser.DELETE:
                return new ItemWrapperExpr(node.getToken(), captureSettings(), translateExpr(node.getChild(0)));
            case XQueryParser.DIV:
                // ArithmeticExpr takes the operator as an int code. The cases here use PLUS 0,
                // MINUS 1, STAR 2, DIV 3, IDIV 4 and MOD 5, so the codes and the cases must stay
                // paired.
                return new ArithmeticExpr(node.getToken(), captureSettings(), 3,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.DOCUMENT:
                return new DocumentWrapperExpr(node.getToken(), captureSettings(), translateExpr(node.getChild(0)));
            case XQueryParser.DYNAMIC_FUNCTION_CALL:
                return translateDynamicCall(node);
            case XQueryParser.DecimalLiteral:
            case XQueryParser.DoubleLiteral:
            case XQueryParser.IntegerLiteral:
                // The literal text is kept unparsed; readIntLiteral parses it later where an int
                // is needed.
                return new NumberLiteral(node.getToken(), captureSettings(), node.getText());
            case XQueryParser.ELEMENT_CONSTRUCTOR:
                return translateElementConstructor(node);
            case XQueryParser.EQ:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.EQ,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.EVERY:
            case XQueryParser.SOME:
                return translateQuantified(node);
            case XQueryParser.EXCEPT:
                return new BinaryExprA(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.EXPR:
                // Children that are themselves EXPR sequences are spliced in, so (1, (2, 3))
                // yields a flat list of three.
                List<AstNode> sequence = translateChildren(node);
                flattenSequence(sequence, XQueryParser.EXPR);
                // A one-element sequence is returned bare, without an SequenceExpr2; an empty one still
                // becomes an empty SequenceExpr2.
                if (sequence.size() == 1) {
                    return sequence.get(0);
                } else {
                    return new SequenceExpr2(node.getToken(), captureSettings(), sequence);
                }
            case XQueryParser.FLWOR:
                return translateFlwor(node);
            case XQueryParser.FTCONTAINS:
                return translateFtContains(node);
            case XQueryParser.FUNCTION_CALL:
                return translateFunctionCall(node);
            case XQueryParser.GE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.GE,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.GT:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.GT,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.IDIV:
                return new ArithmeticExpr(node.getToken(), captureSettings(), 4,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.IF:
                return new IfNode(node.getToken(), captureSettings(), translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)), translateExpr(node.getChild(2)));
            case XQueryParser.INLINE_FUNCTION:
                return translateInlineFunction(node);
            case XQueryParser.INSERT:
                return new InsertNode(node.getToken(), captureSettings(), translateExpr(node.getChild(1)),
                        translateExpr(node.getChild(2)), translateInsertionType(node.getChild(0)));
            case XQueryParser.INSTANCE:
                return translateCoercion(node);
            case XQueryParser.INTERSECT:
                return new SingleValueBinaryNode(node.getToken(), captureSettings(), translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)));
            case XQueryParser.IS:
                return new ComparisonExpr(node.getToken(), captureSettings(), NodeCompExpr.Comparison.EQUAL,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_EQ:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.EQ1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_GE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.GE1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_GT:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.GT1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_LE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.LE1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_LT:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.LT1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.KW_NE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.NE1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.LE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.LE,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.LT:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.LT,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.MINUS:
                return new ArithmeticExpr(node.getToken(), captureSettings(), 1,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.MOD:
                return new ArithmeticExpr(node.getToken(), captureSettings(), 5,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.NAMED_FUNCTION_REF:
                return translateNamedFunctionRef(node);
            case XQueryParser.NE:
                return new ComparisonExpr3(node.getToken(), captureSettings(),
                        ExternallyOptimizableConditionIf.BinaryComparisonType.NE,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.NODE_AFTER:
                return new ComparisonExpr(node.getToken(), captureSettings(),
                        NodeCompExpr.Comparison.AFTER, translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)));
            case XQueryParser.NODE_BEFORE:
                return new ComparisonExpr(node.getToken(), captureSettings(),
                        NodeCompExpr.Comparison.BEFORE, translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)));
            case XQueryParser.OR:
                List<AstNode> disjunctions = translateChildren(node);
                flattenSequence(disjunctions, XQueryParser.OR);
                return new SequenceExpr(node.getToken(), captureSettings(), disjunctions);
            case XQueryParser.PATH:
                return translatePathExpr(node);
            case XQueryParser.PLUS:
                return new ArithmeticExpr(node.getToken(), captureSettings(), 0,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.PREDICATE:
                return translatePredicate(node);
            case XQueryParser.PROCESSING_INSTRUCTION:
                if (node.getChild(0).getText().equalsIgnoreCase("xml")) {
                    // Three children select XQDY0064 and any other count XPST0003. Translation
                    // continues after the report.
                    String errorCode = node.getChildCount() == 3 ? "XQDY0064" : "XPST0003";
                    errorHandler.addError(node, errorCode,
                        "target of processing instruction must not equal reserved target 'xml' (ignoring case)");
                }
                // Child 1 is the content, and child 0's text becomes a QName with no namespace.
                return new NamedStep(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(1)), new QName(node.getChild(0).getText()));
            case XQueryParser.PRAGMA_EXPR:
                return translateOptionScope(node);
            case XQueryParser.RENAME:
                return new ScopedBinaryExpr(node.getToken(), captureSettings(), translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)), namespaceScopes.getScope());
            case XQueryParser.REPLACE:
                return new ValueBinaryExpr(node.getToken(), captureSettings(), translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)), node.getChild(2) != null);
            case XQueryParser.ROOT:
                // ROOT with no context item in scope becomes a BooleanExpr; otherwise it becomes a
                // call to the root function on the context item variable.
                Variable context = variableScope.lookupVariable(CONTEXT_ITEM);
                if (context == null) {
                    return new BooleanExpr(node.getToken(), captureSettings());
                } else {
                    FunctionCallNode functionCall =
                            new FunctionCallNode(node.getToken(), captureSettings(),
                                    new FunctionDefinition(new QName("root"), 1, FunctionRegistry.rootFunction),
                                    Lists.<AstNode>newArrayList(
                                            new VariableRef3(node.getToken(), captureSettings(),
                                                    context)), false);
                    // The function name is set explicitly on the call node, in addition to the
                    // name inside the definition.
                    functionCall.setFunctionName(new QName("root"));
                    return functionCall;
                }
            case XQueryParser.STAR:
                return new ArithmeticExpr(node.getToken(), captureSettings(), 2,
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.SWITCH:
                return translateSwitch(node);
            case XQueryParser.StringLiteral:
                return new StringLiteralExpr(node.getToken(), captureSettings(), node.getText());
            case XQueryParser.TEXT_CONSTRUCTOR:
                return new ParenthesizedExpr2(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(0)));
            case XQueryParser.TO:
                // TO builds its node with null as the first argument and the two operands after
                // it.
                return new ComparisonExpr2(node.getToken(), captureSettings(), null, translateExpr(node.getChild(0)),
                        translateExpr(node.getChild(1)));
            case XQueryParser.TRANSFORM:
                return translateTransform(node);
            case XQueryParser.TREAT:
                return new TypeAssertExpr(node.getToken(), captureSettings(),
                        readSequenceType(node.getChild(1)), translateExpr(node.getChild(0)), false);
            case XQueryParser.TRY:
                return translateTryCatch(node);
            case XQueryParser.TYPESWITCH:
                return translateTypeswitch(node);
            case XQueryParser.UNARY_MINUS:
                return new UnaryExpr(node.getToken(), captureSettings(), 1,
                        translateExpr(node.getChild(0)));
            case XQueryParser.UNARY_PLUS:
                return new UnaryExpr(node.getToken(), captureSettings(), 0,
                        translateExpr(node.getChild(0)));
            case XQueryParser.UNION:
                return new BinaryBoolExpr(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(0)), translateExpr(node.getChild(1)));
            case XQueryParser.UNORDERED:
                return new PassThroughExpr(node.getToken(), captureSettings(),
                        translateExpr(node.getChild(0)));
            case XQueryParser.VALIDATE:
                return new CastExpr(node.getToken(), captureSettings(), namespaceScopes.getScope(), null,
                        node.getChild(0).getType() == XQueryParser.STRICT, translateExpr(node.getChild(1)));
            case XQueryParser.VAR:
                return translateVariableRef(node);
            default:
                // Node types not listed throw UnsupportedOperationException with the whole subtree
                // printed; they are not collected as errors.
                throw new UnsupportedOperationException(node.toStringTree());
        }
    }

    /**
     * Splices the children of nested nodes of the given type into the list, e.g. [a, (b, c), d]
     * becomes [a, b, c, d]. Every element of that type must be an SequenceExpr2, or the cast fails.
     */
    private void flattenSequence(List<AstNode> list, int type) {
        // Later iterations visit the spliced children, so deeper nesting flattens too: [a, (b, (c,
        // e)), d] becomes [a, b, (c, e), d] and then [a, b, c, e, d].
        for (int i = 0; i < list.size(); i++) {
            while (list.get(i).getType() == type) {
                SequenceExpr2 seq = (SequenceExpr2) list.remove(i);
                // An empty nested sequence is only removed; the break keeps get(i) from being read
                // past the end when it was the last element.
                if (seq.getChildren().isEmpty()) {
                    break;
                }
                list.addAll(i, seq.getChildren());
            }
        }
    }

    private List<AstNode> translateChildren(UntypedTree node) {
        // Children are translated left to right in tree order, so the declarations and errors they
        // cause follow source order.
        int childCount = node.getChildCount();
        ArrayList<AstNode> children = Lists.newArrayListWithExpectedSize(childCount);
        for (int i = 0; i < childCount; i++) {
            children.add(translateExpr(node.getChild(i)));
        }
        return children;
    }

    private InsertFn.InsertionType translateInsertionType(UntypedTree node) {
        // INTO and LAST both insert as the last child, and FIRST inserts as the first child.
        switch (node.getType()) {
            case XQueryParser.AFTER:
                return InsertFn.InsertionType.AFTER;
            case XQueryParser.BEFORE:
                return InsertFn.InsertionType.BEFORE;
            case XQueryParser.FIRST:
                return InsertFn.InsertionType.INTO_AS_FIRST;
            case XQueryParser.INTO:
            case XQueryParser.LAST:
                return InsertFn.InsertionType.INTO_AS_LAST;
            default:
                throw new MinetraXQueryInternalException(node.createInfo(),
                        "malformed tree type " + node.getType());
        }
    }

    private TypeAssertNode translateCoercion(UntypedTree node) {
        // Child 1 is the type node. A function test inside it is handled here, so that a
        // cardinality following the test can be read from the type node's last child.
        final UntypedTree asTree = node.getChild(1);
        final UntypedTree functionTest = asTree.getChild(0);

        SequenceType sequenceType = null;
        if (functionTest.getType() == XQueryParser.FUNCTION_TEST) {
            checkAnnotations(functionTest.getFirstChildWithType(XQueryParser.ANNOTATIONS));
            // typedTest becomes true only when there is no ANY_FUNCTION_TEST child, and then the
            // typed test child is looked up instead.
            boolean typedTest = false;
            UntypedTree typedFunctionTest = functionTest.getFirstChildWithType(XQueryParser.ANY_FUNCTION_TEST);
            if (typedFunctionTest == null) {
                typedTest = true;
                typedFunctionTest = functionTest.getFirstChildWithType(XQueryParser.TYPED_FUNCTION_TEST);
            }
            // Stays 0 when no cardinality child follows the function test.
            short cardinality = 0;
            if (typedFunctionTest != null) {
                // A function test whose index is below the type node's last index has something
                // after it, which is read as the cardinality; for example, [FUNCTION_TEST, STAR]
                // reads STAR.
                if (functionTest.childIndex < asTree.getChildCount() - 1) {
                    cardinality = readCardinality(asTree.getChild(asTree.getChildCount() - 1));
                }
                if (!typedTest) {
                    sequenceType = SequenceType.anyFunctionTest(cardinality);
                } else {
                    sequenceType = buildFunctionType(functionTest, cardinality);
                }
            }
        } else {
            // Any other type is read the usual way. A function test with neither child leaves
            // sequenceType null, and TypeAssertNode receives that null.
            sequenceType = readSequenceType(node.getChild(1));
        }

        return new TypeAssertNode(node.getToken(), captureSettings(), sequenceType,
                translateExpr(node.getChild(0)));
    }

    private SequenceType buildFunctionType(UntypedTree node, short cardinalityCode) {
        UntypedTree typedFunctionTest = node.getFirstChildWithType(XQueryParser.TYPED_FUNCTION_TEST);
        // The last child is the result type, so every child before it belongs to the argument
        // types.
        int numArgumentNodes = typedFunctionTest.getChildCount() - 1;
        List<SequenceType> sequenceTypes = Lists.newArrayList();
        UntypedTree itemType = null;
        UntypedTree cardinality = null;
        int index = 0;
        // An argument type is an item type node, optionally followed by a cardinality node,
        // so we have to do a bit of looking ahead
        while (index < numArgumentNodes) {
            UntypedTree child = typedFunctionTest.getChild(index);
            int nodeType = child.getType();
            if (nodeType == XQueryParser.QMARK ||
                nodeType == XQueryParser.STAR ||
                nodeType == XQueryParser.PLUS) {
                cardinality = child;
                // The typed test node is passed so that errors in an argument type are located at
                // the whole function test.
                sequenceTypes.add(translateItemType(typedFunctionTest, itemType, cardinality));
                itemType = null;
                cardinality = null;
            } else {
                // Translate the previous type first,
                // we know there is no trailing cardinality
                if (itemType != null) {
                    sequenceTypes.add(translateItemType(typedFunctionTest, itemType, cardinality));
                }
                itemType = child;
            }

            // Handle the last item, even though it may not have a cardinality
            index++;
            // Worked example: children [xs:string, STAR, node(), R] give 3 argument nodes. STAR
            // closes (xs:string, *), and at the end node() is added with no cardinality, so two
            // argument types result.
            if (index == numArgumentNodes && itemType != null) {
                sequenceTypes.add(translateItemType(typedFunctionTest, itemType, cardinality));
            }
        }
        SequenceType[] arguments = sequenceTypes.toArray(new SequenceType[0]);
        // The result type is read from the child at numArgumentNodes, the last child; the outer
        // cardinality applies to the function item itself.
        return SequenceType
                .functionType(arguments, readSequenceType(typedFunctionTest.getChild(numArgumentNodes)),
                        cardinalityCode);
    }

    /**
     * Converts a copy/modify/return expression from AST to AST2.
     * It translates the copy clause by adding a local variable.
     */
    private CopyModifyExpr translateTransform(UntypedTree root) {
        // A single scope holds all copy variables. Each source is translated before its own
        // variable is declared, so a source sees earlier copy variables but not its own, while
        // modify and return see them all.
        variableScope.pushScope();

        int childCount = root.getChildCount();
        // The last two children are the modify and return expressions; every child before them is
        // a copy clause with the variable at 0 and the source at 1.
        List<VariableBinding> copyClauses = Lists.newArrayListWithCapacity(childCount - 2);
        for (int i = 0; i < childCount - 2; i++) {
            final UntypedTree copy = root.getChild(i);
            final AstNode expr = translateExpr(copy.getChild(1));
            final UntypedTree var = copy.getChild(0);
            QName qname = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
            Variable variable = variableScope.declareVariable(qname, true);
            copyClauses.add(new VariableBinding(copy.getToken(), captureSettings(), variable, expr));
        }

        UntypedTree modify = root.getChild(childCount - 2);
        AstNode mod = translateExpr(modify);
        UntypedTree ret = root.getChild(childCount - 1);
        AstNode returnAST = translateExpr(ret);
        variableScope.popScope();

        return new CopyModifyExpr(root.getToken(), captureSettings(), copyClauses, mod, returnAST);
    }

    private ForExpr translateQuantified(UntypedTree root) {
        UntypedTree var = root.getChild(0);
        QName qname = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
        SequenceType sequenceType = readSequenceType(root.getChild(1));
        // The input is translated before the new scope, so it cannot see the bound variable. A
        // declared type is applied to the input as a coerced check.
        AstNode in = wrapTypeCheck(sequenceType, translateExpr(root.getChild(2)));

        variableScope.pushScope();
        Variable variable = variableScope.declareVariable(qname, false);
        AstNode out = translateExpr(root.getChild(3));
        variableScope.popScope();
        // Only the first binding and child 3 are read. The root token, whose type is SOME or
        // EVERY, is handed to ForExpr.
        return new ForExpr(root.getToken(), captureSettings(), variable, in, out);
    }

    private AstNode wrapTypeCheck(SequenceType type, AstNode input) {
        // Applies coerced(true) before wrapping, whereas wrapTypeConversion uses the type exactly
        // as given.
        if (type != null) {
            return wrapTypeConversion(type.coerced(true), input);
        }
        return input;
    }

    /**
     * A null type leaves the input unchanged. Otherwise a NodeWrapper with flag true is built,
     * unlike case TREAT in translateExpr, which passes false.
     */
    private AstNode wrapTypeConversion(SequenceType type, AstNode input) {
        if (type != null) {
            // The wrapper reuses the input's token retyped as TREAT, so errors point at the
            // input's location.
            return new TypeAssertExpr(input.getToken().withType(XQueryParser.TREAT), captureSettings(),
                    type, input, true);
        } else {
            return input;
        }
    }


    private TryCatchExpr translateTryCatch(UntypedTree node) {
        int numChildren = node.getChildCount();

        final UntypedTree tryPart = node.getChild(0);
        // The try expression is translated before the error variables are declared, so it cannot
        // refer to them.
        final AstNode tryExpr = translateExpr(tryPart.getChild(0));

        final List<NameTestListExpr> catchExpr = Lists.newArrayListWithCapacity(numChildren - 1);
        // Seven error variables are declared in one scope shared by all catch clauses, in the
        // fixed order code, description, value, module, line-number, column-number, additional.
        // The list handed to TryCatchExpr keeps that order.
        variableScope.pushScope();
        // The err: variables that are visible in the catch clauses
        List<Variable> variables = new ArrayList<Variable>(7);

        addErrorVariable(variables, "code");
        addErrorVariable(variables, "description");
        addErrorVariable(variables, "value");
        addErrorVariable(variables, "module");
        addErrorVariable(variables, "line-number");
        addErrorVariable(variables, "column-number");
        addErrorVariable(variables, "additional");

        // Every child after the first is a catch clause.
        for (int k = 1; k < node.getChildCount(); k++) {
            catchExpr.add(translateCatchClause(node.getChild(k)));
        }
        variableScope.popScope();

        return new TryCatchExpr(node.getToken(), captureSettings(), tryExpr, catchExpr, variables);
    }

    private NameTestListExpr translateCatchClause(UntypedTree node) {
        int numChildren = node.getChildCount();

        final List<QName> names = Lists.newArrayListWithCapacity(numChildren - 1);
        // All children except the last are error name tests resolved as NS_EXCEPTION, so an
        // unprefixed name gets no namespace and * becomes a wildcard; the last child is the
        // handler expression.
        for (int k = 0; k < numChildren - 1; k++) {
            names.add(resolveNameChecked(node.getChild(k), NamespaceType.NS_EXCEPTION));
        }

        return new NameTestListExpr(node.getToken(), captureSettings(), translateExpr(node.getLastChild()),
                names);
    }


    /**
     * Registers new error variable in static context
     *
     * @param variables list the declared variable is added to
     * @param name      xqt-errors local name
     */
    private void addErrorVariable(List<Variable> variables, String name) {
        // The names are in the standard error namespace, and each is declared in the scope
        // translateTryCatch pushed, so they disappear after the catch clauses.
        QName qname = new QName("http://www.w3.org/2005/xqt-errors", name);
        variables.add(variableScope.declareVariable(qname, false));
    }

    /**
     * Convert a switch expression from AST to AST2.
     */
    private TypeswitchExpr translateSwitch(UntypedTree node) {
        // Child 0 is the operand, the last child the default return, and each child in between is
        // a case; for example, 5 children give 3 cases.
        AstNode in = translateExpr(node.getChild(0));

        int childCount = node.getChildCount();
        List<CaseClause> cases = Lists.newArrayListWithCapacity(childCount - 2);
        for (int i = 1; i < childCount - 1; i++) {
            cases.add(translateSwitchCase(node.getChild(i)));
        }

        AstNode defaultClause = translateExpr(node.getChild(childCount - 1));

        return new TypeswitchExpr(node.getToken(), captureSettings(), in, defaultClause, cases);
    }

    private CaseClause translateSwitchCase(UntypedTree node) {
        // All children except the last are case operands, and the last is the return expression;
        // for example, 3 children give 2 operands.
        int childCount = node.getChildCount();

        List<AstNode> caseEntries = Lists.newArrayListWithCapacity(childCount - 2);
        for (int i = 0; i < childCount - 1; i++) {
            caseEntries.add(translateExpr(node.getChild(i)));
        }

        AstNode returnClause = translateExpr(node.getChild(childCount - 1));

        return new CaseClause(node.getToken(), captureSettings(), returnClause, caseEntries);
    }

    private TypeSwitchExpr translateTypeswitch(UntypedTree node) {
        // Same layout as switch: operand, then cases, then default.
        final AstNode in = translateExpr(node.getChild(0));

        int childCount = node.getChildCount();
        // Cases are translated in order between the operand at child 0 and the default at the last
        // child.
        List<VariableBindingExpr> cases = Lists.newArrayListWithCapacity(childCount - 2);
        for (int i = 1; i < childCount - 1; i++) {
            cases.add(translateTypeswitchCase(node.getChild(i)));
        }

        final VariableBindingExpr defaultClause = translateTypeswitchDefault(node.getChild(childCount - 1));

        return new TypeSwitchExpr(node.getToken(), captureSettings(), in, defaultClause, cases);
    }

    private VariableBindingExpr translateTypeswitchDefault(UntypedTree node) {
        Variable variable;
        final AstNode expr;
        // Two children mean a variable and then the return expression; the variable lives only in
        // a scope around that expression.
        if (node.getChildCount() == 2) {
            final QName qname = resolveNameChecked(node.getChild(0), NamespaceType.NS_VARIABLE);
            variableScope.pushScope();
            variable = variableScope.declareVariable(qname, false);
            expr = translateExpr(node.getChild(1));
            variableScope.popScope();
        } else {
            expr = translateExpr(node.getChild(0));
            variable = null; // there is no variable
        }
        // The default clause matches without a type list, so null is passed.
        SequenceType[] allTypes = null;
        return new VariableBindingExpr(node.getToken(), captureSettings(), variable, allTypes, expr);
    }

    private VariableBindingExpr translateTypeswitchCase(UntypedTree root) {
        UntypedTree var = root.getChild(0);
        Variable variable = null;
        UntypedTree type, expr;
        // A leading VAR child shifts the type and the expression to children 1 and 2.
        if (var.getType() == XQueryParser.VAR) {
            type = root.getChild(1);
            expr = root.getChild(2);
        } else {
            type = root.getChild(0);
            expr = root.getChild(1);
            var = null;
        }

        // The scope is pushed even when there is no variable, and popped right after the
        // expression.
        variableScope.pushScope();
        if (var != null) {
            QName qname = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
            variable = variableScope.declareVariable(qname, false);
        }

        AstNode exprAST = translateExpr(expr);

        variableScope.popScope();
        // The type is read after the scope is popped, because it does not depend on the case
        // variable.
        SequenceType sequenceType = readSequenceType(type);

        return new VariableBindingExpr(root.getToken(), captureSettings(), variable, new SequenceType[] {sequenceType}, exprAST);
    }

    /**
     * Convert an element constructor from AST to AST2.
     */
    private ElementConstructor translateElementConstructor(UntypedTree root) {
        // The namespace scope is saved before the xmlns attributes bind their prefixes and
        // restored after the content, so those bindings apply only to this element and its
        // content.
        NamespaceContext2.PrefixScope scope = namespaceScopes.getScope();

        UntypedTree attrList = root.getChild(1);
        UntypedTree exprList = root.getChild(2);

        // xmlns attributes are bound first, so the element name, the other attribute names and the
        // content resolve with them wherever the attributes appear in the tag.
        processNamespaceAttrs(attrList);

        QName name = resolveNameChecked(root.getChild(0), NamespaceType.NS_ELEMENT);

        // Attributes are compared by resolved QName, so two prefixes bound to the same URI with
        // the same local name collide.
        HashSet<QName> attrs = new HashSet<QName>(attrList.getChildCount());
        List<ComputedNodeExpr> attributes = Lists.newArrayListWithExpectedSize(attrList.getChildCount());
        for (UntypedTree child : attrList) {
            UntypedTree qast = child.getChild(0);
            ComputedNodeExpr attrConstr = translateAttributeConstructor(child);
            attributes.add(attrConstr);
            QName attrName = attrConstr.name;
            // Duplicates are checked for attributes in all namespaces
            if (!attrs.add(attrConstr.name)) {
                // An xmlns prefix or an xmlns local name selects XQST0071; any other duplicate is
                // XQST0040.
                if ("xmlns".equals(attrName.getPrefix()) || "xmlns".equals(attrName.getLocalPart())) {
                    errorHandler.addError(qast, "XQST0071", "Duplicate namespace declaration attribute " +
                            "in direct element constructor");
                } else {
                    errorHandler.addError(qast, "XQST0040", "Duplicate attribute in direct element " +
                            "constructor");
                }
            }
        }
        // The content is translated while the element's own namespace bindings are active.
        AstNode content = translateExpr(exprList);
        namespaceScopes.setScope(scope);

        // Add the attributes in front of the other children
        ArrayList<AstNode> children = Lists.newArrayList();
        // Attributes always come before the content children in the resulting SequenceExpr2. Whitespace
        // text of type CONTENT_WS is dropped only when boundary space is stripped.
        if (content.getType() == XQueryParser.EXPR) {
            SequenceExpr2 ast = (SequenceExpr2) content;
            children.addAll(attributes);
            for (AstNode child : ast.getChildren()) {
                // If the boundary space content is not preserved, we ignore white space nodes
                if (child.getType() == XQueryParser.CONTENT_WS && staticSettings
                        .isBoundarySpacePolicyStrip()) {
                    continue;
                }
                children.add(child);
            }

            // The content SequenceExpr2 is reused with its children replaced.
            ast.setChildren(children);
        } else {
            children.addAll(attributes);

            // If the boundary space content is not preserved, we ignore white space nodes
            if (content.getType() != XQueryParser.CONTENT_WS || !staticSettings.isBoundarySpacePolicyStrip()) {
                children.add(content);
            }
            // A single content expression is wrapped, so the constructor always receives an
            // SequenceExpr2, possibly holding only the attributes.
            content = new SequenceExpr2(root.getToken(), captureSettings(), children);
        }

        return new ElementConstructor(root.getToken(), captureSettings(), name, content);
    }

    private ComputedNodeExpr translateAttributeConstructor(UntypedTree attr) {
        // Three children select NS_ATTRIBUTE and any other count NS_ATTRIBUTE_CONSTRUCTOR, which
        // resolves xmlns names to the xmlns namespace.
        QName name = resolveNameChecked(attr.getChild(0),
                attr.getChildCount() == 3 ? NamespaceType.NS_ATTRIBUTE : NamespaceType.NS_ATTRIBUTE_CONSTRUCTOR);
        // Child 1 is the attribute value expression.
        return new ComputedNodeExpr(attr.getToken(), captureSettings(), name, translateExpr(attr.getChild(1)), false);
    }

    /**
     * Returns a namespace declaration with the valid URI
     */
    private String processNamespaceDecl(UntypedTree root) {
        UntypedTree prefixOrType = root.getChild(0);
        // Without a first child, the node's own text is returned with no unescaping and no
        // binding.
        if (prefixOrType == null) {
            return root.getText();
        }

        // Unescaped string URI
        final String rawNamespaceURI = root.getChild(1).getText();
        final String namespaceURI = XQueryStrings.unescape(rawNamespaceURI);

        // An ELEMENT child declares the default element namespace by binding the empty prefix in
        // the current scope.
        if (prefixOrType.getType() == XQueryParser.ELEMENT) {
            if (defaultElementNsDeclared) {
                errorHandler.addError(root, "XQST0066",
                        "duplicate default " + "element namespace declaration");
            }
            defaultElementNsDeclared = true;
            namespaceScopes.bindPrefix(prefixOrType, "", namespaceURI);
        } else if (prefixOrType.getType() == XQueryParser.FUNCTION) {
            // A FUNCTION child replaces defaultFunctionNamespace, which affects only function
            // names resolved after this point.
            if (defaultFunctionNsDeclared) {
                errorHandler.addError(root, "XQST0066",
                        "duplicate default function namespace " + "declaration");
            }
            defaultFunctionNamespace = namespaceURI;
            defaultFunctionNsDeclared = true;
        } else if (prefixOrType.getType() == XQueryParser.NCName) {
            // An NCName child is a prefix. xml and xmlns are reported but still bound, and a
            // prefix declared twice anywhere in this resolver's prolog is XQST0033; for example, a
            // namespace declaration and a module import that both declare prefix a.
            final String prefix = prefixOrType.getText();
            if ("xml".equals(prefix)) {
                errorHandler
                        .addError(root, "XQST0070", "The namespace prefix 'xml' may not be redefined");
            } else if ("xmlns".equals(prefix)) {
                errorHandler
                        .addError(root, "XQST0070", "The namespace prefix 'xmlns' may not be redefined");
            }

            if (!declaredPrefixes.add(prefix)) {
                errorHandler.addError(prefixOrType, "XQST0033", "Duplicate static " + "declaration of " +
                        "the namespace prefix " + "'" + prefix + "'");
            }

            namespaceScopes.bindPrefix(prefixOrType, prefix, namespaceURI);
        }
        // For any other first child nothing is bound, and the unescaped URI is still returned.
        return namespaceURI;
    }

    private QName readVariableName(UntypedTree varDecl) {
        // NS_ATTRIBUTE gives an unprefixed name no namespace, the same result resolveQName gives
        // for NS_VARIABLE.
        final UntypedTree vast = varDecl.getChild(0);
        final QName qname = resolveNameChecked(vast, NamespaceType.NS_ATTRIBUTE); // This is always a variable name
        return qname;
    }

    private VariableDecl translateVariableDecl(UntypedTree varDecl, QName qname,
            boolean privateVariableDecl) {
        UntypedTree type = varDecl.getChild(1);
        SequenceType sequenceType = readSequenceType(type);

        // An EXTERNAL node as child 2 means no default value. When EXTERNAL is another child,
        // child 2 is the default value.
        final UntypedTree externalType = varDecl.getFirstChildWithType(XQueryParser.EXTERNAL);
        UntypedTree varExpr = varDecl.getChild(2);
        if (varExpr.getType() == XQueryParser.EXTERNAL) {
            varExpr = null;
        }

        // Looked up before declaring; a duplicate is reported and the new declaration still
        // proceeds.
        Variable oldVar = variableScope.lookupVariable(qname);
        // Only an earlier variable whose isImported() is false counts as a duplicate here.
        if (oldVar != null && !oldVar.isImported()) {
            errorHandler.addError(varDecl, "XQST0049",
                    "Duplicate declared variable, duplicate names are only allowed for variables within the query");
        }

        // The variable is declared before its initializer is translated, so a reference to its own
        // name inside the initializer resolves to this variable.
        Variable var = variableScope.declareVariable(qname, false, true);
        if (externalType != null) {
            var.external = true;
            AstNode expr = (varExpr != null) ? translateExpr(varExpr) : null;
            // For an external variable the declared type wraps both the ParamDeclaration and its
            // default value; for example, with as xs:int external := 1, both the parameter and the
            // literal 1 are checked.
            return new VariableDecl(varDecl.getToken(), captureSettings(), var,
                    wrapTypeConversion(sequenceType,
                            new ParamDeclaration(externalType.getToken(), captureSettings(), qname,
                                    expr != null ? wrapTypeConversion(sequenceType, expr) : null)),
                    privateVariableDecl);
        } else {
            // A non-external declaration takes child 2 as its initializer and wraps it in a type
            // check only when a type was declared.
            AstNode expr = translateExpr(varExpr);
            return new VariableDecl(varDecl.getToken(), captureSettings(), var,
                    wrapTypeConversion(sequenceType, expr), privateVariableDecl);
        }
    }

    private AstNode translateVariableRef(UntypedTree vast) {
        final QName qname = resolveNameChecked(vast, NamespaceType.NS_ATTRIBUTE); // This is always a variable name

        // Lookup is by resolved QName, so $p:x and $q:x refer to the same variable when p and q
        // are bound to the same URI.
        Variable var = variableScope.lookupVariable(qname);

        if (var == null) {
            // An undeclared context item becomes a context item expression instead of an error.
            if (CONTEXT_ITEM.equals(qname)) {
                // An undeclared context item becomes a context item expression
                return new EmptyPathExpr(vast.getToken().withType(XQueryParser.CONTEXT_ITEM), captureSettings());
            } else {
                errorHandler.addError(vast, "XPST0008", "unknown variable " + qname);
            }
        }
        // After an unknown-variable error a reference with a null variable is still returned, so
        // translation goes on and can report further errors.
        return new VariableRef3(vast.getToken(), captureSettings(), var);
    }

    private void processOptionDecl(UntypedTree ast) {
        final UntypedTree qnameAST = ast.getChild(0);
        // Unprefixed option names resolve with the default element namespace, so they have no
        // namespace unless one is declared.
        final QName qname = resolveNameChecked(qnameAST, NamespaceType.NS_ELEMENT);
        // check namespace bindings
        if ("".equals(qname.getNamespaceURI())) {
            errorHandler.addError(qnameAST, "XPST0081",
                    "Option names must not be in the " + "empty namespace");
        }

        optionSettings.setOptionInScope(qname, ast.getChild(1).getText(), namespaceScopes.getScope());
    }

    /**
     * Converting a pragma expression from AST to AST2.
     */
    private AstNode translateOptionScope(UntypedTree ast) {
        Settings.OptionNode backup = optionSettings.getOptionHead();

        final UntypedTree qnameAST = ast.getChild(0);
        final QName qname = resolveNameChecked(qnameAST, NamespaceType.NS_ELEMENT);

        // check namespace bindings
        if ("".equals(qname.getNamespaceURI())) {
            errorHandler.addError(qnameAST, "XPST0081",
                    "Option names must not be in the " + "empty namespace");
        }

        // Split of the embedded expression string
        String text = ast.getChild(1).getText().trim();
        // One pair of matching outer quotes is removed and the rest trimmed; for example, the text
        // "10" in double quotes with spaces around becomes 10, while mixed quotes are kept.
        if (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1).trim();
        }

        if (MinetraXQueryQueryIf.MINETRA_TIMER.equals(qname)) {
            ArrayList<Variable> vars = variableScope.getVariables();
            return new LabeledBlockExpr(ast.getToken(), captureSettings(), translateExpr(ast.getChild(2)),
                    vars, text);
        }

        // finally push the option and continue with the query
        optionSettings.pushOption(qname, text, namespaceScopes.getScope());

        AstNode ret = translateExpr(ast.getChild(2));
        optionSettings.restoreOptions(backup);

        return ret;
    }

    private AstNode translateFlwor(UntypedTree root) {
        // Children of the flwr expression are the clauses followed by the return clause
        FlworExpr result = null;
        AstNode returnClause = null;

        // One scope covers the whole FLWOR. Each clause variable is declared after its input is
        // translated, so an input sees earlier clause variables but not its own.
        variableScope.pushScope();

        int childCount = root.getChildCount();
        ArrayList<AstNode> clauses = Lists.newArrayList();
        // Every variable bound so far, in order. group by and order by turn it into the tuple
        // binder's variables.
        List<Variable> providedVars = Lists.newArrayList();
        for (int i = 0; i < childCount; i++) {
            UntypedTree clause = root.getChild(i);

            if (clause.getType() == XQueryParser.FOR) {
                UntypedTree forClause = clause;
                UntypedTree var = forClause.getChild(0);
                UntypedTree type = forClause.getChild(1);
                SequenceType sequenceType = readSequenceType(type);

                UntypedTree lastChild = forClause.getLastChild();
                UntypedTree pos = forClause.getFirstChildWithType(XQueryParser.AT);

                UntypedTree allowingEmpty = forClause.getFirstChildWithType(XQueryParser.ALLOWING);
                // The positional node supplies only the error location, which is null when there
                // is no positional variable.
                checkUpdatingExpr(pos, lastChild.getType(), "for clause");
                AstNode input = translateExpr(lastChild);

                // Declared after the input, so for $x in $x reads an outer $x.
                Variable itemVariable = variableScope.declareVariable(
                        resolveNameChecked(var, NamespaceType.NS_VARIABLE), true);
                providedVars.add(itemVariable);
                Variable positionVariable = null;
                if (pos != null) {
                    final QName qname = resolveNameChecked(pos.getChild(0), NamespaceType.NS_VARIABLE);
                    // A positional variable named like the item variable is reported as XQST0089
                    // and still declared.
                    if (itemVariable.getName().equals(qname)) {
                        errorHandler.addError(pos.createInfo(), "XQST0089",
                                "duplicate variable name " + qname + " in for clause");
                    }
                    positionVariable = variableScope.declareVariable(qname, true);
                    providedVars.add(positionVariable);
                }

                // Add score variable
                final UntypedTree score = forClause.getFirstChildWithType(XQueryParser.SCORE);
                Variable scoreVariable = null;
                if (score != null) {
                    final QName qname = resolveNameChecked(score.getChild(0), NamespaceType.NS_VARIABLE);
                    // A score variable that repeats either name is reported at the positional
                    // node's location, or with no location when there is none.
                    if (itemVariable.getName().equals(qname) ||
                        positionVariable != null && positionVariable.getName().equals(qname)) {
                        errorHandler.addError(pos != null ? pos.createInfo() : null, "XQST0089",
                                "duplicate variable name " + qname + " in for clause");
                    }
                    scoreVariable = variableScope.declareVariable(qname, true);
                    providedVars.add(scoreVariable);
                }

                // The for input gets the declared type as a coerced check through wrapTypeCheck,
                // while let applies its type as given.
                clauses.add(new ForClause(clause.getToken(), captureSettings(), itemVariable,
                        positionVariable, null, scoreVariable, false, allowingEmpty != null,
                        wrapTypeCheck(sequenceType, input)));
            } else if (clause.getType() == XQueryParser.LET) {
                UntypedTree letClause = clause;
                // In let score $s, child 0 is SCORE and no type is read.
                boolean score = letClause.getChild(0).getType() == XQueryParser.SCORE;
                UntypedTree var = clause.getFirstChildWithType(XQueryParser.VAR);
                UntypedTree pos = clause.getFirstChildWithType(XQueryParser.AT);
                SequenceType type = score ? null : readSequenceType(letClause.getChild(1));
                UntypedTree lastChild = letClause.getLastChild();

                checkUpdatingExpr(pos, lastChild.getType(), "let clause");

                AstNode input = translateExpr(lastChild);

                Variable variable =
                        variableScope.declareVariable(resolveNameChecked(var, NamespaceType.NS_VARIABLE), false);
                providedVars.add(variable);
                clauses.add(new VariableRef2(clause.getToken(), captureSettings(), score, variable,
                        wrapTypeConversion(type, input)));
            } else if (clause.getType() == XQueryParser.WHERE) {
                UntypedTree pos = clause.getFirstChildWithType(XQueryParser.AT);
                UntypedTree lastChild = clause.getLastChild();

                checkUpdatingExpr(pos, lastChild.getType(), "where clause");

                // The condition is child 0. An AND condition is split into one where node per
                // operand, each retyped WHERE; for example, where a and b and c gives three where
                // clauses.
                AstNode condition = translateExpr(clause.getChild(0));
                // Flatten the inner AND expressions
                if (condition.getType() == XQueryParser.AND) {
                    SequenceExpr3 andExpr = (SequenceExpr3) condition;
                    for (AstNode conjunction : andExpr.getChildren()) {
                        clauses.add(new BooleanExpr2(conjunction.getToken().withType(XQueryParser.WHERE),
                                captureSettings(), conjunction));
                    }
                } else {
                    clauses.add(new BooleanExpr2(clause.getToken(), captureSettings(), condition));
                }
            } else if (clause.getType() == XQueryParser.GROUP) {
                // The first group or order by takes the pending clauses itself. A later one makes
                // the previous consumer return the pending clauses (if any) over the new
                // consumer's tuple binder. The new consumer receives the previous one, and that is
                // how the chain is held.
                GroupByClause newResult = translateGroupByClause(clause, providedVars, clauses,
                        (AbstractFlworExpr) result);
                if (result != null) {
                    // The return clause of the previous tuple consumer becomes this one
                    result.setReturnClause(
                            clauses.size() > 0 ? new FlworExpr(root.getToken(), captureSettings(), clauses,
                                    newResult.getTupleBinder()) : newResult.getTupleBinder());
                }
                result = newResult;
                // A new list starts the clauses that follow this consumer.
                clauses = Lists.newArrayList();
            } else if (clause.getType() == XQueryParser.ORDER) {
                OrderedFlworExpr newResult =
                        translateOrderByClause(clause, providedVars, clauses, (AbstractFlworExpr) result);
                if (result != null) {
                    // The return clause of the previous tuple consumer becomes this one
                    result.setReturnClause(
                            clauses.size() > 0 ? new FlworExpr(root.getToken(), captureSettings(), clauses,
                                    newResult.getTupleBinder()) : newResult.getTupleBinder());
                }
                result = newResult;
                clauses = Lists.newArrayList();
            } else if (clause.getType() == XQueryParser.COUNT) {
                UntypedTree var = clause.getChild(0);
                Variable variable =
                        variableScope.declareVariable(resolveNameChecked(var, NamespaceType.NS_VARIABLE), true);
                providedVars.add(variable);

                // A count clause only binds its variable, declared in the FLWOR scope like the
                // others.
                clauses.add(new VariableRef(clause.getToken(), captureSettings(), variable));
            } else if (clause.getType() == XQueryParser.WINDOW) {
                clauses.add(translateWindowClause(clause, providedVars));
            } else {
                // Everything else is treated like a return clause end
                returnClause = translateExpr(clause);
                break;
            }
        }

        // Without group or order by, a single FlworExpr results. Otherwise clauses after the last
        // consumer wrap the return expression in an inner FlworExpr, and the last consumer is
        // returned, holding the earlier ones through their constructor arguments.
        if (result == null) {
            result = new FlworExpr(root.getToken(), captureSettings(), clauses, returnClause);
        } else if (clauses.size() > 0) {
            // The return clause of the previous tuple consumer becomes this one
            returnClause = new FlworExpr(root.getToken(), captureSettings(), clauses, returnClause);
        }

        // For a plain FLWOR this sets the same return expression already passed to the
        // constructor.
        result.setReturnClause(returnClause);
        variableScope.popScope();
        return result;
    }

    /**
     * Translates a tumbling/sliding window clause into an AST node and registers the window variables.
     *
     * @param windowClause AST node for the this clause
     * @param providedVars currently defined variables
     * @return the window clause
     */
    private WindowClause translateWindowClause(UntypedTree windowClause, List<Variable> providedVars) {
        // Child 0 selects tumbling or sliding, child 1 is the window variable, and child 2 is
        // either a type or the input expression.
        final boolean tumbling = windowClause.getChild(0).getType() == XQueryParser.TUMBLING;

        List<QName> varNames = new ArrayList<QName>();

        UntypedTree nextAST = windowClause.getChild(2);
        SequenceType winVarType = null;
        // With a type present, the input moves to child 3.
        if (nextAST.getType() == XQueryParser.AS) {
            winVarType = readSequenceType(nextAST);
            nextAST = windowClause.getChild(3);
        }
        // First comes the start (must exist)
        final UntypedTree start = windowClause.getFirstChildWithType(XQueryParser.START);
        // Then optionally the end node
        final UntypedTree end = windowClause.getFirstChildWithType(XQueryParser.END);

        // Register the start variables
        final Variable[] startVars = declareWindowVars(start, providedVars, varNames);
        // Translate the start condition
        final AstNode startExpr = translateExpr(start.getLastChild());

        // Register the end variables if they exist
        final Variable[] endVars = end != null ? declareWindowVars(end, providedVars, varNames) : null;
        // Translate the end condition
        final AstNode endExpr = end != null ? translateExpr(end.getLastChild()) : null;
        // only end is marked by an ONLY node as the end condition's first child.
        final boolean endItemOnly = end != null && end.getChild(0).getType() == XQueryParser.ONLY;

        // The window variable is checked against every start and end variable name and declared
        // last, so the start and end conditions cannot refer to it.
        final QName winVarName = resolveNameChecked(windowClause.getChild(1), NamespaceType.NS_VARIABLE);
        checkWindowVarName(windowClause.getChild(1), varNames, winVarName);
        varNames.add(winVarName);
        final Variable winVar = variableScope.declareVariable(winVarName, false);
        // Add the variable to the flwor expression
        providedVars.add(winVar);
        // The input is translated after all window variables are declared in the FLWOR scope.
        final AstNode winExpr = translateExpr(nextAST);
        // A declared window type wraps the input as given, without coercion.
        return new WindowClause(windowClause.getToken(), captureSettings(),
                wrapTypeConversion(winVarType, winExpr), winVar, startVars, startExpr, endVars, endExpr,
                endItemOnly, tumbling);
    }

    /**
     * Declare the vars of a window start or end condition.
     */
    private Variable[] declareWindowVars(UntypedTree windowVars, List<Variable> providedVars,
            List<QName> varNames) {
        // Fixed slots: 0 current item, 1 position, 2 previous, 3 next. A missing variable leaves
        // its slot null.
        Variable[] vars = new Variable[4];
        // First the current item
        UntypedTree item = windowVars.getFirstChildWithType(XQueryParser.VAR);
        Variable variable = null;
        if (item != null) {
            final QName varName = resolveNameChecked(item, NamespaceType.NS_VARIABLE);
            // Checked against all window names collected so far, including the start variables
            // when the end variables are declared.
            checkWindowVarName(windowVars, varNames, varName);
            variable = variableScope.declareVariable(varName, false);
            providedVars.add(variable);
            varNames.add(varName);
        }
        vars[0] = variable;
        // Declare the rest
        vars[1] = declareWindowVar(windowVars, XQueryParser.AT, providedVars, varNames); // position
        vars[2] = declareWindowVar(windowVars, XQueryParser.PREVIOUS, providedVars, varNames); // previous
        vars[3] = declareWindowVar(windowVars, XQueryParser.NEXT, providedVars, varNames); // next
        return vars;
    }

    /**
     * Declares a window variable for the position, previous item or next item.
     */
    private Variable declareWindowVar(UntypedTree parent, int type, List<Variable> providedVars,
            List<QName> varNames) {
        // The marker node's child 0 holds the variable name.
        UntypedTree child = parent.getFirstChildWithType(type);
        UntypedTree var = child != null ? child.getChild(0) : null;
        if (var != null) {
            final QName varName = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
            checkWindowVarName(parent, varNames, varName);
            Variable variable = variableScope.declareVariable(resolveNameChecked(var, NamespaceType.NS_VARIABLE), false);
            providedVars.add(variable);
            varNames.add(varName);
            return variable;
        } else {
            return null;
        }
    }

    private void checkWindowVarName(UntypedTree context, List<QName> varNames, QName varName) {
        // A repeated name is reported as XQST0103, and the caller still declares the variable.
        if (varNames.contains(varName)) {
            errorHandler.addError(context, "XQST0103",
                    "All variables in a window must have distinct names " + varName);
        }
    }

    private GroupByClause translateGroupByClause(UntypedTree group, List<Variable> providedVars,
            List<AstNode> clauses, AbstractFlworExpr tupleBinderClause) {

        // Each child of the group node is one grouping spec.
        int numGroupingSpecs = group.getChildCount();

        List<GroupByItem> groupByItems = Lists.newArrayListWithCapacity(numGroupingSpecs);

        List<AstNode> groupingSpecs = Lists.newArrayListWithCapacity(numGroupingSpecs);
        List<QName> groupingVarNames = Lists.newArrayListWithCapacity(numGroupingSpecs);

        // One collation per spec, null when a spec gives none.
        String[] collations = new String[numGroupingSpecs];

        boolean assignment = false;
        for (int j = 0; j < numGroupingSpecs; j++) {
            Variable variable = null;

            UntypedTree groupingSpec = group.getChild(j);
            UntypedTree varAST = groupingSpec.getChild(0);

            // Add collation
            UntypedTree collationSpec = groupingSpec.getFirstChildWithType(XQueryParser.COLLATION);
            // When a COLLATION child exists, the collation text is taken from the spec's last
            // child.
            collations[j] = collationSpec != null ? groupingSpec.getLastChild().getText() : null;

            // See if it is an assignment expression
            UntypedTree assignmentSpec = groupingSpec.getFirstChildWithType(XQueryParser.COLON_EQ);
            if (assignmentSpec != null) {

                assignment = true;
                // The assigned expression is the child right after the COLON_EQ node.
                int assignmentIndex = assignmentSpec.childIndex;

                UntypedTree assignmentExpr = groupingSpec.getChild(assignmentIndex + 1);

                // Translated before the grouping variable is declared, so in group by $x := $x + 1
                // the right side reads the earlier $x.
                AstNode expr = translateExpr(assignmentExpr);
                variable =
                        variableScope.declareVariable(resolveNameChecked(varAST, NamespaceType.NS_VARIABLE), false);
                providedVars.add(variable);

                // Rebinding a name already grouped drops the latest non-assignment item of that
                // name and keeps an assignment item; the name is not listed twice. For example,
                // group by $k, $k := 1 drops the first item.
                if (groupingVarNames.contains(variable.getName())) {
                    // The variable is redefined, drop the last non-assignment item with the same name
                    for (int k = groupByItems.size() - 1; k >= 0; k--) {
                        GroupByItem item = groupByItems.get(k);
                        if (item.qname.equals(variable.getName())) {
                            if (!item.assignment) {
                                groupByItems.remove(k);
                            }
                            break;
                        }
                    }
                } else {
                    groupingVarNames.add(variable.getName());
                }
                UntypedTree typeAST = groupingSpec.getFirstChildWithType(XQueryParser.AS);
                // The assignment becomes a let clause appended to clauses, so it joins the clauses
                // handed to this consumer or wrapped into the previous consumer's return.
                SequenceType type = typeAST == null ? null : readSequenceType(typeAST);

                // Add a new let clause to the tuple generator
                clauses.add(new VariableRef2(groupingSpec.getToken().withType(XQueryParser.LET), captureSettings(),
                        false, variable, wrapTypeConversion(type, expr)));
            } else {   // Not an assignment
                // Refer to the existing variable
                final QName qname = resolveNameChecked(varAST, NamespaceType.NS_VARIABLE);
                // A plain spec must name a visible variable. An unknown name is reported and the
                // spec skipped, leaving its collation slot filled.
                variable = variableScope.lookupVariable(qname);
                if (variable != null) {
                    groupingVarNames.add(variable.getName());
                } else {
                    errorHandler.addError(varAST, "XPST0008", "unknown variable " + qname);
                    continue;
                }
            }
            // The grouping expression is a fresh translation of the variable node, which refers to
            // the variable just bound or found.
            groupByItems.add(new GroupByItem(variable.getName(), assignment, translateExpr(varAST)));
        }
        for (GroupByItem item : groupByItems) {
            groupingSpecs.add(item.groupingExpr);
        }
        // The binder variables include every variable bound so far, including grouping variables
        // just declared.
        int numBindings = providedVars.size();

        // Add the tuple binder
        Variable[] binderVariables = providedVars.toArray(new Variable[numBindings]);
        VariableTupleExpr tupleBinder = new VariableTupleExpr(group.getToken().withType(XQueryParser.TUPLE_BINDER), captureSettings(), binderVariables);

        // Add the new tuple consumer to the chain
        List<AstNode> groupByClauses = (tupleBinderClause == null) ? clauses : Collections.<AstNode>emptyList();

        return new GroupByClause(group.getToken(), captureSettings(), groupByClauses,
                tupleBinderClause, null, groupingSpecs, groupingSpecs, groupingVarNames, binderVariables, tupleBinder,
                collations);
    }

    private OrderedFlworExpr translateOrderByClause(UntypedTree order, List<Variable> providedVars,
            List<AstNode> clauses, AbstractFlworExpr tupleBinderClause) {
        int k = 0;
        boolean stable = false;
        // A leading STABLE child shifts all specs by one.
        if (order.getChild(0).getType() == XQueryParser.STABLE) {
            stable = true;
            k = 1;
        }
        int specCount = order.getChildCount() - k;
        List<AstNode> orderSpecs = Lists.newArrayListWithCapacity(specCount);
        // The arrays have one extra entry after the specs, set to ascending true and
        // empty-greatest false; for example, 2 specs give 3 flag rows and 3 collation slots.
        boolean[][] orderFlags = new boolean[specCount + 1][2];
        orderFlags[specCount][0] = true;
        orderFlags[specCount][1] = false;
        String[] collations = new String[specCount + 1];
        for (int j = 0; j < specCount; j++) {
            UntypedTree orderSpec = order.getChild(j + k);
            orderSpecs.add(translateExpr(orderSpec.getChild(0)));
            // Child 1 of type DESCENDING marks descending, and every other type counts as ascending. Child
            // 2 of type GREATEST marks empty greatest.
            orderFlags[j][0] = orderSpec.getChild(1).getType() != XQueryParser.DESCENDING; // ascending
            orderFlags[j][1] = orderSpec.getChild(2).getType() == XQueryParser.GREATEST; // emptyGreatest

            UntypedTree collationSpec = orderSpec.getFirstChildWithType(XQueryParser.COLLATION);
            // Here the collation is child 0 of the COLLATION node, whereas group by reads the
            // spec's last child.
            collations[j] = collationSpec != null ? collationSpec.getChild(0).getText() : null;
        }

        // Add the tuple binder
        Variable[] binderVariables = providedVars.toArray(new Variable[providedVars.size()]);
        VariableTupleExpr tupleBinder = new VariableTupleExpr(order.getToken().withType(XQueryParser.TUPLE_BINDER), captureSettings(), binderVariables);

        List<AstNode> orderFlagExprs = Lists.newArrayListWithCapacity(specCount + 1);
        for (int j = 0; j < specCount; j++) {
            UntypedTree orderSpec = order.getChild(j + k);
            // An optional expression sits at index 3, or at 4 after a collation; absent ones are
            // added as null so the list stays aligned with orderSpecs.
            int index = collations[j] == null ? 3 : 4; // Shift past the collation spec
            if (orderSpec.getChild(index) != null) {
                orderFlagExprs.add(translateExpr(orderSpec.getChild(index)));
            } else {
                orderFlagExprs.add(null);
            }
        }
        // Add the new tuple consumer to the chain
        List<AstNode> orderByClauses = (tupleBinderClause == null) ? clauses : Collections.<AstNode>emptyList();

        // The pending clauses or the empty list are passed on by the same first-consumer rule as
        // group by.
        return new OrderedFlworExpr(order.getToken(), captureSettings(), orderByClauses, tupleBinderClause,
                tupleBinder, null, stable, orderSpecs, orderFlags, orderFlagExprs, binderVariables,
                collations);
    }

    private AstNode translatePathExpr(UntypedTree pathExpr) {
        final Iterator<UntypedTree> it = pathExpr.iterator();
        // Child 0 starts the path, and every later child is a step, a predicate or an EXPR step.
        AstNode root = translateExpr(it.next());
        ArrayList<PathStep2> steps = Lists.newArrayList();
        // The token of the whole path is used for the path expressions
        final XQToken token = pathExpr.getToken();
        while (it.hasNext()) {
            UntypedTree child = it.next();
            switch (child.getType()) {
                case XQueryParser.EXPR: {
                    // An EXPR step closes the steps gathered so far into a PathNode. That node
                    // becomes the input of a for clause binding context item, position and size,
                    // with the EXPR as the return, and the step list starts empty again.
                    final AstNode exprSoFar = steps.isEmpty() ? root
                            : new PathNode(token, captureSettings(), root, steps);

                    // Evaluate the expression for each item of the path so far,
                    // bound as context item, position and size
                    variableScope.pushScope();
                    final Variable context = variableScope.declareVariable(CONTEXT_ITEM, true);
                    final Variable position = variableScope.declareVariable(CONTEXT_POSITION, true);
                    final Variable sizeVariable = variableScope.declareVariable(CONTEXT_SIZE, true);
                    final AstNode expr = translateExpr(child);
                    variableScope.popScope();

                    // The for clause receives the size variable and true, which the FLWOR clauses
                    // above never pass.
                    root = new FlworExpr(child.getToken().withType(XQueryParser.FLWOR), captureSettings(),
                            Lists.<AstNode>newArrayList(
                                    new ForClause(child.getToken().withType(XQueryParser.FOR), captureSettings(),
                                            context, position, sizeVariable, null, true, false,
                                            exprSoFar)), expr);
                    steps = Lists.newArrayList();
                    break;
                }
                case XQueryParser.PREDICATE: {
                    // Predicate variables live in their own scope, popped after the condition, so
                    // later steps cannot see them.
                    variableScope.pushScope(); // Predicate has nested scopes
                    final Variable itemVariable = variableScope.declareVariable(CONTEXT_ITEM, true);
                    final Variable positionVariable = variableScope.declareVariable(CONTEXT_POSITION, true);
                    final Variable sizeVariable = variableScope.declareVariable(CONTEXT_SIZE, true);

                    AstNode condition = translateExpr(child.getChild(0));
                    steps.add(new PredicateStep(child.getToken(), captureSettings(), itemVariable,
                            positionVariable, sizeVariable, condition));
                    variableScope.popScope();
                    break;
                }
                default: {
                    // The simple map operator is thrown as unsupported instead of collected.
                    if (child.getType() == XQueryParser.SIMPLE_MAP) {
                        throw new MinetraXQueryUnsupportedException(child.createInfo(), "XPTY0006",
                                "Simple map operator (!) not yet supported");
                    }

                    // The axis is derived from the step's node type.
                    final Axis axis = Axis.fromTypeCode(child.getType());
                    final UntypedTree nodeTest = child.getChild(0);
                    SequenceType test;
                    if (nodeTest.getType() == XQueryParser.QNAME) {
                        // Encode the name test into a sequence type node
                        short nodeType;
                        QName name;
                        // Name tests resolve with the default element namespace, except on the
                        // attribute axis, where an unprefixed name gets no namespace.
                        if (axis == Axis.ATTRIBUTE) {
                            nodeType = Node.ATTRIBUTE_NODE;
                            name = resolveNameChecked(nodeTest, NamespaceType.NS_ATTRIBUTE);
                        } else {
                            nodeType = Node.ELEMENT_NODE;
                            name = resolveNameChecked(nodeTest, NamespaceType.NS_ELEMENT);
                        }
                        // The name test is encoded as a sequence type of the axis's node kind with
                        // that name.
                        test = SequenceType.create(nodeType, name, (short) 0, (short) 1);
                    } else if (nodeTest.getType() == XQueryParser.URIQualifiedName) {
                        throw new MinetraXQueryUnsupportedException(child.createInfo(), "XPTY0006",
                                "URIQualifiedName not yet supported");
                    } else {
                        // Kind tests are read from the step node itself and coerced like other
                        // type checks.
                        test = readSequenceType(child);
                        if (test != null) {
                            test = test.coerced(true);
                        }
                    }
                    steps.add(new AxisStep(child.getToken(), captureSettings(), axis, test));
                }
            }
        }
        // A path whose last child was an EXPR step has no pending steps and returns the built
        // expression directly.
        if (steps.size() > 0) {
            return new PathNode(token, captureSettings(), root, steps);
        } else {
            return root;
        }
    }

    PathNode translatePredicate(UntypedTree tree) {
        // The input is translated outside the predicate scope, so it sees the outer context
        // variables, while the condition sees the new ones.
        final AstNode input = translateExpr(tree.getChild(0));

        variableScope.pushScope(); // Predicate has nested scopes
        final Variable itemVariable = variableScope.declareVariable(CONTEXT_ITEM, true);
        final Variable positionVariable = variableScope.declareVariable(CONTEXT_POSITION, true);
        final Variable sizeVariable = variableScope.declareVariable(CONTEXT_SIZE, true);

        final AstNode condition = translateExpr(tree.getChild(1));
        variableScope.popScope();

        final PredicateStep predicate = new PredicateStep(tree.getToken(), captureSettings(), itemVariable,
                positionVariable, sizeVariable, condition);

        final ArrayList<PathStep2> steps = Lists.<PathStep2>newArrayList(predicate);
        // A filter expression becomes a one-step PathNode whose token is retyped as PATH.
        return new PathNode(tree.getToken().withType(XQueryParser.PATH), captureSettings(), input, steps);
    }

    private void translateFunctionBody(FunctionDeclaration fn, UntypedTree orig) {
        // Parameters are declared in a fresh scope, in order, and the Variable objects are stored
        // on the declaration.
        variableScope.pushScope();
        final UntypedTree params = orig.getChild(2);
        final UntypedTree expression = orig.getChild(3);
        // Parameters are added to the scope as normal variables
        List<Variable> parameters = Lists.newArrayListWithExpectedSize(params.getChildCount());
        for (UntypedTree param : params) {
            UntypedTree var = param.getChild(0);
            Variable variable =
                    variableScope.declareVariable(resolveNameChecked(var, NamespaceType.NS_VARIABLE), false);
            parameters.add(variable);
        }
        fn.parameters = parameters;
        // For an external function the parameters are kept, the scope is popped, and no body or
        // slot count is set.
        if (expression.getType() == XQueryParser.EXTERNAL) {
            // This is an external function
            variableScope.popScope();
            return;
        }

        final AstNode ret = translateExpr(expression);
        // Read while the function's scope is still pushed.
        fn.functionContext.setVarCount(variableScope.getMaxSlots());
        variableScope.popScope();

        fn.setBody(ret);
    }

    /**
     * Converts an inline function definition to AST2, including its function body.
     *
     * @param inlineFunction the UntypedTree to convert
     * @return the function reference node holding the definition
     */

    private AstNode translateInlineFunction(UntypedTree inlineFunction) {

        // The (inline) name is anonymus
        QName name = new QName(null, "anonymus");

        // Create the new scope
        variableScope.pushScope();

        // The first find is actually the result type
        SequenceType sequenceType =
                readSequenceType(inlineFunction.getFirstChildWithType(XQueryParser.AS));
        // With no as clause, item()* is used as the result type.
        if (sequenceType == null) {
            sequenceType = SequenceType.ITEM_STAR; // The default accepts any sequence
        }

        final UntypedTree params = inlineFunction.getFirstChildWithType(XQueryParser.PARAMS);
        int argc = params.getChildCount();

        LinkedHashSet<QName> args = Sets.newLinkedHashSet();
        SequenceType[] signature = new SequenceType[argc];
        // Inline function parameters are added to the scope as normal variables
        List<Variable> parameters = Lists.newArrayListWithExpectedSize(params.getChildCount());
        int pos = 0;
        // Check for duplicate parameters
        for (UntypedTree param : params) {
            UntypedTree var = param.getChild(0);
            QName varName = resolveNameChecked(var, NamespaceType.NS_VARIABLE);
            // A repeated parameter is reported and then declared anyway, so parameters keeps one
            // entry per parameter while args holds only distinct names.
            if (!args.add(varName)) {
                errorHandler.addError(var, "XQST0039", "Duplicate variable name in a function " +
                        "definition: " + varName);
            }
            Variable variable =
                    variableScope.declareVariable(resolveNameChecked(var, NamespaceType.NS_VARIABLE), false);
            parameters.add(variable);
            SequenceType paramType = readSequenceType(param.getChild(1));
            if (paramType == null) {
                // Without an explicit type any value is accepted
                paramType = SequenceType.ITEM_STAR;
            }
            signature[pos++] = paramType;
        }
        // Construct the function definition
        XQueryFunctionDefinition ufunc =
                new XQueryFunctionDefinition(inlineFunction.createInfo(), name, args, false, false, false,
                        false, true);
        ufunc.setResultType(sequenceType);
        ufunc.setSignature(signature);

        // The body is translated before popScope, so the parameters are visible in it.
        AstNode body = translateExpr(inlineFunction.getLastChild());

        // Annotations are checked after the body, so body errors are collected before annotation
        // errors.
        checkAnnotations(inlineFunction.getFirstChildWithType(XQueryParser.ANNOTATIONS));

        variableScope.popScope();

        FunctionDeclaration functionDecl =
                new FunctionDeclaration(inlineFunction.getToken(), captureSettings(), ufunc);
        functionDecl.setBody(body);
        functionDecl.functionContext.setVarCount(variableScope.getMaxSlots());
        // The declaration is marked nondeterministic.
        functionDecl.functionContext.setNonDeterministic();
        functionDecl.parameters = parameters;

        // The definition carries only the user definition and no builtin; the call node carries
        // both the definition and the declaration with its body.
        FunctionDefinition functionDefinition =
                new FunctionDefinition(name, ufunc.getArgCount(), null, ufunc,
                        null, null, null, false, false, false);

        // Convert inline function to a reference node to proceed with the query
        return new FunctionCallExpr(inlineFunction.getToken(), captureSettings(), functionDefinition,
                functionDecl, null);
    }


    /**
     * Convert a dynamic function call to an expression with the function reference and its arguments.
     */
    private AstNode translateDynamicCall(UntypedTree dynamicFunctionCall) {
        final AstNode functionReference = translateExpr(dynamicFunctionCall.getChild(0));
        final UntypedTree arguments = dynamicFunctionCall.getChild(1);
        // The function expression is child 0, and each child of child 1 is translated as an
        // argument, in order.
        return new FunctionApplication(dynamicFunctionCall.getToken(), captureSettings(), functionReference,
                translateChildren(arguments), false);
    }

    /**
     * Convert a referenced function to a reference node and add the function definition to it.
     */
    private AstNode translateNamedFunctionRef(UntypedTree namedFunctionRef) {
        final QName qname = resolveNameChecked(namedFunctionRef.getChild(0), NamespaceType.NS_FUNCTION);
        // The arity comes from child 1, an integer literal; for example, concat#3 gives argc 3.
        final int argc = readIntLiteral(namedFunctionRef.getChild(1));
        final FunctionSignature ident = new FunctionSignature(qname, argc);

        // A referenced builtin may not depend on the context
        final Builtins.BuiltinType bt = Builtins.resolve(qname, argc);
        NamespaceContext2.PrefixScope scope = null;
        JavaModule javaModule = null;
        // Context-dependent builtins are reported as XPST0112, and the reference is still built.
        if (bt == Builtins.BuiltinType.IMPLICIT_CONTEXT_NODE ||
            bt == Builtins.BuiltinType.SOFT_IMPLICIT_CONTEXT_NODE ||
            bt == Builtins.BuiltinType.LAST ||
            bt == Builtins.BuiltinType.POSITION) {
            errorHandler.addError(namedFunctionRef, "XPST0112",
                    "Function " + ident.toString() + " is a context-dependent built-in function");
        }
        final short typeCode = AtomicValue2.typeCodeFor(qname);
        XQueryFunctionDefinition userFunction = findUserFunction(ident);
        boolean imported = false;
        BuiltinFunction function = null;


        // A constructor function is one argument with a known atomic type code, or any name that
        // is a type in an imported schema. The namespace scope is then kept on the definition.
        if ((argc == 1 && typeCode != 0) ||
            schemaContext.getTypeDefinition(qname) != null) {
            // This is an XML Schema Constructor function
            scope = namespaceScopes.getScope();
            if (typeCode == MinetraXQueryValueIf.NOTATION) {
                errorHandler.addError(namedFunctionRef.createInfo(), "XPST0017",
                        "No constructor function exists for xs:NOTATION");
            }
        } else if (userFunction == null) {
            // This invokes an imported library module or a built-in function
            function = FunctionRegistry.getFunction(qname, argc);
            if (function == null) {
                // Maybe the namespace is an imported library module
                CompiledQuery module = importedModules.get(qname.getNamespaceURI());
                if (module != null) {
                    for (XQueryFunctionDefinition ufunc : module.getFunctionList()) {
                        if ((ufunc.getArgCount() == argc) && ufunc.getName().equals(qname) &&
                            !ufunc.isPrivate()) {
                            userFunction = ufunc;
                            imported = true;
                            break;
                        }
                    }
                }
            }
            // Maybe the namespace is an imported java module
            if (function == null && userFunction == null) {
                JavaModule module = javaModules.get(qname.getNamespaceURI());
                if (module != null && module.hasFunction(qname.getLocalPart(), argc)) {
                    javaModule = module;
                }
            }
            // Unknown functions are collected, and the definition is still built with all parts
            // null.
            if (function == null && userFunction == null && javaModule == null) {
                errorHandler.addError(
                        new MinetraXQueryUnknownFunctionException(namedFunctionRef.createInfo(),
                                ident.toString()));
            }
        }
        FunctionDefinition definition = new FunctionDefinition(qname, argc, function, userFunction,
                javaModule, scope, schemaContext, imported, false, false);
        return new FunctionCallExpr(namedFunctionRef.getToken(), captureSettings(), definition, null, null);
    }

    private AstNode translateFunctionCall(UntypedTree fn) {
        final QName qname = resolveNameChecked(fn, NamespaceType.NS_FUNCTION);
        UntypedTree arguments = fn.getChild(0);
        int argc = arguments.getChildCount();
        // translateBuiltin may append a context item argument to the argument node, so the count
        // is read again; for example, an implicit-context builtin called with 0 arguments
        // continues with argc 1.
        AstNode builtin = translateBuiltin(fn, qname, argc);
        // arguments or argument count could have changed
        arguments = fn.getChild(0);
        argc = arguments.getChildCount();
        if (builtin != null) {
            // Return the translated builtin
            return builtin;
        } else {
            final short typeCode = AtomicValue2.typeCodeFor(qname);
            if ((argc == 1 && typeCode != 0) ||
                schemaContext.getTypeDefinition(qname) != null) {
                // XML Schema Constructor function
                if (typeCode == MinetraXQueryValueIf.NOTATION) {
                    errorHandler.addError(fn.createInfo(), "XPST0017",
                            "No constructor function exists for xs:NOTATION");
                    // This is a dummy expression because the result of the compilation is not known
                    return new FunctionCallNode(fn.getToken(), captureSettings(),
                            new FunctionDefinition(qname, argc, null), translateChildren(arguments), false);
                } else {
                    // A constructor call becomes a NamedTest on its single argument; the retyped
                    // token matches case CAST in translateExpr.
                    return new NameTestExpr2(fn.getToken().withType(XQueryParser.CAST),
                            captureSettings(), namespaceScopes.getScope(), qname, true,
                            translateExpr(arguments.getChild(0)));
                }
            } else {
                // This invokes an imported library module or a built-in function
                List<AstNode> args = translateChildren(arguments);
                // The signature uses the possibly increased argc.
                FunctionSignature ident = new FunctionSignature(qname, argc);
                XQueryFunctionDefinition userFunction = findUserFunction(ident);
                boolean imported = false;
                BuiltinFunction function = null;
                if (userFunction == null) {
                    function = FunctionRegistry.getFunction(qname, argc);
                    if (function == null) {
                        // Maybe the namespace is an imported library module
                        CompiledQuery module = importedModules.get(qname.getNamespaceURI());
                        if (module != null) {
                            for (XQueryFunctionDefinition ufunc : module.getFunctionList()) {
                                if ((ufunc.getArgCount() == argc) && ufunc.getName().equals(qname) &&
                                    !ufunc.isPrivate()) {
                                    userFunction = ufunc;
                                    imported = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (function == null && userFunction == null) {
                        // Maybe the namespace is an imported java module
                        JavaModule mod = javaModules.get(qname.getNamespaceURI());
                        if (mod != null) {
                            // The module is asked to resolve a function by its local name and the
                            // static result types of the translated arguments.
                            SequenceType[] st = new SequenceType[argc];
                            for (int i = 0; i < args.size(); i++) {
                                st[i] = args.get(i).getResultType();
                            }
                            function = mod.resolveFunction(fn.createInfo(), qname.getLocalPart(), st);
                        }
                    }
                    // Unknown functions are collected, and a call node with no function is still
                    // returned.
                    if (function == null && userFunction == null) {
                        errorHandler.addError(
                                new MinetraXQueryUnknownFunctionException(fn.createInfo(), ident.toString()));
                    }
                }

                // imported is true only for a function found in an imported XQuery module.
                return new FunctionCallNode(fn.getToken(), captureSettings(),
                                new FunctionDefinition(qname, argc, function, userFunction, null, null, null,
                                        imported, false, false), args, false);
            }
        }
    }

    /**
     * Reports XUST0001 when the clause expression has one of these node types; INSERT is the
     * InsertNode node type in translateExpr. The position node supplies only the location.
     */
    private void checkUpdatingExpr(UntypedTree pos, int type, String location) {
        ExprInfo info = pos != null ? pos.createInfo() : null;
        // Only the clause expression's own node type is tested; for example, for $x in delete node
        // $n reports XUST0001.
        if (type == XQueryParser.REPLACE ||
            type == XQueryParser.DELETE ||
            type == XQueryParser.RENAME ||
            type == XQueryParser.INSERT) {
            errorHandler.addError(info, "XUST0001", "updating expression not allowed in " + location);
        }
    }

    private AstNode translateBuiltin(UntypedTree fn, QName name, int argc) {
        final UntypedTree arguments = fn.getChild(0);
        // Returns a finished node for builtins replaced by special nodes, or null to let
        // translateFunctionCall continue. Several cases retype fn's token first, and that token
        // then belongs to whatever node is built from fn.
        switch (Builtins.resolve(name, argc)) {
            case IMPLICIT_CONTEXT_NODE: {
                // Add the context item as argument
                UntypedTree vast = fn.dupNode();
                // The appended reference named %. is resolved later by translateVariableRef. It
                // binds to a context item variable in scope, or becomes a context item expression
                // when the name equals CONTEXT_ITEM.
                vast.getToken().setType(XQueryParser.VAR);
                vast.getToken().setText("%.");
                // Appended as the last argument, so translateFunctionCall sees one more argument
                // after it reads the list again.
                arguments.addChild(vast);
                return null; // and continue translate
            }
            case SOFT_IMPLICIT_CONTEXT_NODE:
                // Only add the context item as argument when it is defined
                if (variableScope.lookupVariable(CONTEXT_ITEM) != null) {
                    UntypedTree vast = fn.dupNode();
                    vast.getToken().setType(XQueryParser.VAR);
                    vast.getToken().setText("%.");
                    arguments.addChild(vast);
                    return null; // and continue translate because we replaced the child
                }
                break;
            case NOT:
                fn.getToken().setType(XQueryParser.NOT);
                // not becomes a WrapperExpr over its first argument.
                return new WrapperExpr(fn.getToken(), captureSettings(),
                        translateExpr(arguments.getChild(0)));
            case CONTAINS:
                fn.getToken().setType(XQueryParser.CONTAINS);
                break; // and continue translate
            case DISTINCT_VALUES:
                fn.getToken().setType(XQueryParser.DISTINCT_VALUES);
                break; // and continue translate
            case EMPTY:
                fn.getToken().setType(XQueryParser.EMPTY);
                return new SingleOperandExprA(fn.getToken(), captureSettings(), translateExpr(arguments.getChild(0)));
            case ENDS_WITH:
                fn.getToken().setType(XQueryParser.ENDS_WITH);
                break; // and continue translate
            case EXISTS:
                fn.getToken().setType(XQueryParser.EXISTS);
                return new SingleOperandExprB(fn.getToken(), captureSettings(), translateExpr(arguments.getChild(0)));
            case FTS:
                fn.getToken().setType(XQueryParser.FTS);
                return new ContextOptionsNode(fn.getToken(), captureSettings(),
                        translateExpr(arguments.getChild(0)), translateExpr(arguments.getChild(1)),
                        (argc == 3) ? translateExpr(arguments.getChild(2)) : null);
            case INPUT:
                // Retyped ROOT and built like a ROOT node with no context item.
                fn.getToken().setType(XQueryParser.ROOT);
                return new BooleanExpr(fn.getToken(), captureSettings());
            case LAST: {
                // last with arguments is left to the normal call path.
                if (argc != 0) {
                    return null;
                }
                final Variable var = variableScope.lookupVariable(CONTEXT_SIZE);
                if (var == null) {
                    // Outside a path step or predicate no size variable exists. The error is
                    // reported and a reference with a null variable is returned.
                    errorHandler.addError(fn, "XPDY0002", "last() only recognized within a context");
                }
                return new VariableRef3(fn.getToken().withType(XQueryParser.VAR), captureSettings(), var);
            }
            case METADATA:
                fn.getToken().setType(XQueryParser.METADATA);
                return new NameTestExpr(fn.getToken(), captureSettings(),
                        translateExpr(arguments.getChild(0)), translateExpr(arguments.getChild(1)));
            case POSITION: {
                // Unlike last, position does not check the argument count.
                final Variable var = variableScope.lookupVariable(CONTEXT_POSITION);
                if (var == null) {
                    errorHandler
                            .addError(fn, "XPDY0002", "position() only recognized within a context");
                }
                return new VariableRef3(fn.getToken().withType(XQueryParser.VAR), captureSettings(), var);
            }
            case STARTS_WITH:
                fn.getToken().setType(XQueryParser.STARTS_WITH);
                // Change the token type and continue translate
                break;
            case UNORDERED:
                fn.getToken().setType(XQueryParser.UNORDERED);
                return new PassThroughExpr(fn.getToken(), captureSettings(),
                        translateExpr(arguments.getChild(0)));
            default:
                break;
        }
        return null;
    }

    /**
     * Reads an XQuery/Fulltext contains expression with its selection and options.
     */
    private AstNode translateFtContains(UntypedTree tree) {
        AstNode source = translateExpr(tree.getChild(0));

        final UntypedTree selection = tree.getChild(1);
        final BaseSelection clause = translateFtSelection(selection);

        // Prolog options are merged after the selection's own options have been applied.
        if (generalXqftOptions != null) {
            clause.mergeOptions(generalXqftOptions);
        }

        return new SelectionExpr(tree.getToken(), captureSettings(), source, clause);
    }

    private BaseSelection translateFtSelection(UntypedTree clause) {
        switch (clause.getType()) {
            case XQueryParser.FTAND:
                return new ChildListExpr(clause.getToken(), captureSettings(),
                        translateFtSelections(clause));
            case XQueryParser.FTNOT:
                return new UnarySelection(clause.getToken(), captureSettings(),
                        translateFtSelection(clause.getChild(0)));
            case XQueryParser.FTNOTIN: {
                List<BaseSelection> clauses = translateFtSelections(clause);
                // The first selection is the positive one; remove(0) takes it out, so the list
                // passed after it holds only the excluded selections.
                return new ExceptSelectionExpr(clause.getToken(), captureSettings(), clauses.remove(0),
                        clauses);
            }
            case XQueryParser.FTOR:
                return new SequenceSelection(clause.getToken(), captureSettings(), translateFtSelections(clause));
            case XQueryParser.FT_WORDS: {
                final ExpressionSelection ftSelection =
                        new ExpressionSelection(clause.getToken(), captureSettings(),
                                translateExpr(clause.getChild(0)));
                // Child 0 is the words expression, and the children after it are options for this
                // selection.
                applyFtOptions(clause, ftSelection);
                return ftSelection;
            }
            case XQueryParser.FT_MATCH_OPTIONS: {
                BaseSelection ftSelection = translateFtSelection(clause.getChild(0));
                applyFtOptions(clause, ftSelection);
                return ftSelection;
            }
            case XQueryParser.FT_POSFILTERS: {
                BaseSelection ftClause = translateFtSelection(clause.getChild(0));
                UntypedTree posfilters = clause.getChild(1);
                applyPosFilters(posfilters, ftClause);
                return ftClause;
            }
            case XQueryParser.PRAGMA_EXPR: {
                BaseSelection ftClause = translateFtSelection(clause.getChild(2));
                QName pragma = resolveNameChecked(clause.getChild(0), NamespaceType.NS_ELEMENT);
                // check namespace bindings
                String ns = pragma.getNamespaceURI();
                if (ns == null || "".equals(ns)) {
                    errorHandler.addError(clause.getChild(0), "XPST0081",
                            "Extension keys (pragmata) must not be in " + "the empty namespace");
                }
                return ftClause;
            }
            default:
                throw new MinetraXQueryInternalException("unexpected FT clause " + clause.getType());
        }
    }

    /**
     * Applies all FT options from the AST onto the specified FT clause.
     */
    private void applyFtOptions(UntypedTree clause, BaseSelection ftSelection) {
        EnumMap<GeneralXqftOptions, Object> options = Maps.newEnumMap(GeneralXqftOptions.class);

        // Children from index 1 are options; unknown option types are ignored.
        for (int i = 1; i < clause.getChildCount(); i++) {
            UntypedTree option = clause.getChild(i);
            switch (option.getType()) {
                case XQueryParser.FT_ANYALL:
                    switch (option.getChild(0).getType()) {
                        case XQueryParser.ALL:
                            // Last child is optional words keyword for "all words" clause
                            if (option.getChild(1) != null) {
                                options.put(GeneralXqftOptions.ANY_ALL, XQFT_ANY_ALL.ALL_WORDS);
                            } else {
                                options.put(GeneralXqftOptions.ANY_ALL, XQFT_ANY_ALL.ALL);
                            }
                            break;
                        case XQueryParser.ANY:
                            // Last child is optional words keyword for "any word" clause
                            if (option.getChild(1) != null) {
                                options.put(GeneralXqftOptions.ANY_ALL, XQFT_ANY_ALL.ANY_WORD);
                            } else {
                                options.put(GeneralXqftOptions.ANY_ALL, XQFT_ANY_ALL.ANY);
                            }
                            break;
                        case XQueryParser.PHRASE:
                            options.put(GeneralXqftOptions.ANY_ALL, XQFT_ANY_ALL.PHRASE);
                            break;
                    }
                    break;
                case XQueryParser.FT_STOPWORDS:
                    // Duplicates within one clause are reported as FTST0019, and the later value
                    // replaces the earlier one.
                    if (options.containsKey(GeneralXqftOptions.STOPWORDS)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT stopwords option");
                    }
                    readStopwords(option, options);
                    break;
                case XQueryParser.FT_TIMES:
                    // times and weight are set on the selection directly and do not go through the
                    // options map.
                    ftSelection.setTimes(translateFtRange(option.getChild(0)));
                    break;
                case XQueryParser.LOWERCASE:
                    if (options.containsKey(GeneralXqftOptions.CASE)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT case option");
                    }
                    options.put(GeneralXqftOptions.CASE, CASE_VALUES.LOWERCASE);
                    break;
                case XQueryParser.OPTION:
                    UntypedTree qnameAST = option.getChild(0);
                    // Only minetra:fuzzy is recognized, and only when the literal prefix minetra is
                    // bound to that namespace. Other extension options are checked for a namespace
                    // and otherwise ignored.
                    final QName qname = resolveNameChecked(qnameAST, NamespaceType.NS_ELEMENT);
                    // check namespace bindings
                    if ("".equals(qname.getNamespaceURI())) {
                        errorHandler.addError(qnameAST, "XPST0081",
                                "extension option names must " + "not be in the empty namespace");
                    }
                    // minetra:fuzzy option
                    if ("minetra".equals(qname.getPrefix()) &&
                        "http://www.x-hive.com/2001/08/xquery-functions".equals(qname.getNamespaceURI()) &&
                        "fuzzy".equals(qname.getLocalPart())) {
                        if (options.containsKey(GeneralXqftOptions.FUZZY)) {
                            errorHandler.addError(option.createInfo(), "FTST0019",
                                    "duplicate XQFT fuzzy option");
                        }
                        // The fuzzy value is stored as the raw text of child 1.
                        String value = option.getChild(1).getText();
                        options.put(GeneralXqftOptions.FUZZY, value);
                    }
                    break;
                case XQueryParser.STEMMING:
                    if (options.containsKey(GeneralXqftOptions.STEMMING)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT stemming option");
                    }
                    // Child type WITH selects "with"; anything else selects "without". Wildcards
                    // below follow the same rule.
                    if (option.getChild(0).getType() == XQueryParser.WITH) {
                        options.put(GeneralXqftOptions.STEMMING, STEMMING_VALUES.WITH_STEMMING);
                    } else {
                        options.put(GeneralXqftOptions.STEMMING, STEMMING_VALUES.WITHOUT_STEMMING);
                    }
                    break;
                case XQueryParser.THESAURUS:
                    if (options.containsKey(GeneralXqftOptions.THESAURUS)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT thesaurus option");
                    }
                    options.put(GeneralXqftOptions.THESAURUS, readThesaurus(option));
                    break;
                case XQueryParser.UPPERCASE:
                    if (options.containsKey(GeneralXqftOptions.CASE)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT case option");
                    }
                    options.put(GeneralXqftOptions.CASE, CASE_VALUES.UPPERCASE);
                    break;
                case XQueryParser.WEIGHT:
                    ftSelection.setWeight(translateExpr(option.getChild(0)));
                    break;
                case XQueryParser.WILDCARDS:
                    if (options.containsKey(GeneralXqftOptions.WILDCARD)) {
                        errorHandler.addError(option.createInfo(), "FTST0019",
                                "duplicate XQFT wildcard option");
                    }
                    if (option.getChild(0).getType() == XQueryParser.WITH) {
                        // WITH maps to ZERO and every other child type to ONE.
                        options.put(GeneralXqftOptions.WILDCARD, XqftOptions.ZERO);
                    } else {
                        options.put(GeneralXqftOptions.WILDCARD, XqftOptions.ONE);
                    }
                    break;
                default:
                    break;
            }
        }
        // Merged once, after all children have been read.
        ftSelection.mergeOptions(options);
    }

    /**
     * Reads the stopwords option and adds it to the options map.
     */
    private void readStopwords(UntypedTree stopwords,
            EnumMap<GeneralXqftOptions, Object> options) {
        UntypedTree stopWordSpec = stopwords.getChild(0);
        switch (stopWordSpec.getType()) {
            case XQueryParser.AT:
                // stopwords read from one location URI
                options.put(GeneralXqftOptions.STOPWORDS, XqftOptions.STOPWORDS_VALUES.WITH_STOPWORDS);
                // The location form stores a String under STOPWORDS_SET_OF, while the literal form
                // below stores a Set.
                options.put(GeneralXqftOptions.STOPWORDS_SET_OF, stopWordSpec.getChild(0).getText());
                break;
            case XQueryParser.DEFAULT:
                options.put(GeneralXqftOptions.STOPWORDS, XqftOptions.STOPWORDS_VALUES.WITH_DEFAULT_STOPWORDS);
                break;
            case XQueryParser.StringLiteral:
                // stopwords given as a set of strings
                Set<String> stopWordsSet = Sets.newHashSet();
                // In the literal form the first word is child 0 and the others follow as siblings;
                // the HashSet drops repeated words.
                stopWordsSet.add(stopWordSpec.getText());
                for (int i = 1; i < stopwords.getChildCount(); i++) {
                    stopWordsSet.add(stopwords.getChild(i).getText());
                }
                options.put(GeneralXqftOptions.STOPWORDS, XqftOptions.STOPWORDS_VALUES.WITH_STOPWORDS);
                options.put(GeneralXqftOptions.STOPWORDS_SET_OF, stopWordsSet);
                break;
            case XQueryParser.WITHOUT:
                options.put(GeneralXqftOptions.STOPWORDS, XqftOptions.STOPWORDS_VALUES.WITHOUT_STOPWORDS);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the positional filters to the given FT clause.
     */
    private void applyPosFilters(UntypedTree posfilters, BaseSelection ftClause) {
        // Filters are added in source order, and unknown types are ignored.
        for (final UntypedTree posfilter : posfilters) {
            switch (posfilter.getType()) {
                case XQueryParser.START:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.AT_START, null, null));
                    break;
                case XQueryParser.END:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.AT_END, null, null));
                    break;
                case XQueryParser.ENTIRE:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.ENTIRE_CONTENT, null, null));
                    break;
                case XQueryParser.DISTANCE:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.DISTANCE, null,
                                    translateFtRange(posfilter.getChild(0))));
                    break;
                case XQueryParser.WINDOW:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.WINDOW,
                                    translateExpr(posfilter.getChild(0)), null));
                    break;
                case XQueryParser.ORDERED:
                    ftClause.addPositionalFilter(
                            new FtOptionsExpr(posfilter.getToken(), captureSettings(),
                                    GeneralXqftOptions.ORDERED, null, null));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts an XQFT range to an object representation.
     */
    private RangeSpec translateFtRange(UntypedTree range) {
        // A missing bound is null, and the flag is true only for exactly; for example, from 2 to 5
        // gives bounds 2 and 5.
        switch (range.getType()) {
            case XQueryParser.LEAST:
                // 1 integer child that indicates the number that must be at least matched
                return new RangeSpec(range.getToken(), captureSettings(),
                        translateExpr(range.getChild(0)), null, false);
            case XQueryParser.MOST:
                // 1 integer child that indicates the number that must be at most matched
                return new RangeSpec(range.getToken(), captureSettings(), null,
                        translateExpr(range.getChild(0)), false);
            case XQueryParser.EXACTLY:
                // 1 integer child
                return new RangeSpec(range.getToken(), captureSettings(),
                        translateExpr(range.getChild(0)), null, true);
            case XQueryParser.FROM:
                // 2 integer children
                return new RangeSpec(range.getToken(), captureSettings(),
                        translateExpr(range.getChild(0)), translateExpr(range.getChild(1)), false);
            default:
                throw new MinetraXQueryInternalException("unexpected range type " + range.getType());
        }
    }

    /**
     * Reads an integer literal node.
     */
    private int readIntLiteral(UntypedTree value) {
        // The child must translate to a NumberLiteral with integer text; otherwise the cast or
        // Integer.parseInt throws.
        final NumberLiteral literal = (NumberLiteral) translateExpr(value);
        return Integer.parseInt(literal.getToken().getText());
    }

    /**
     * Converts an XQFT range node to an XqftOptions range object.
     */
    private XqftOptions.LevelRange readFtRange(UntypedTree range) {
        // Open bounds use Integer.MIN_VALUE or MAX_VALUE; for example, at least 2 gives [2,
        // MAX_VALUE] and exactly 3 gives [3, 3] flagged as exact.
        switch (range.getType()) {
            case XQueryParser.LEAST:
                // 1 integer child that indicates the number that must be at least matched
                return new XqftOptions.LevelRange(readIntLiteral(range.getChild(0)), Integer.MAX_VALUE, false);
            case XQueryParser.MOST:
                // 1 integer child that indicates the number that must be at most matched
                return new XqftOptions.LevelRange(Integer.MIN_VALUE, readIntLiteral(range.getChild(0)), false);
            case XQueryParser.EXACTLY: {
                // 1 integer child
                int level = readIntLiteral(range.getChild(0));
                return new XqftOptions.LevelRange(level, level, true);
            }
            case XQueryParser.FROM:
                // 2 integer children
                return new XqftOptions.LevelRange(readIntLiteral(range.getChild(0)),
                        readIntLiteral(range.getChild(1)), false);
            default:
                throw new MinetraXQueryInternalException("unexpected range type " + range.getType());
        }
    }

    /**
     * Converts an XQFT thesaurus node to an XqftOptions thesaurus option object.
     */
    private XqftOptions.ThesaurusOption readThesaurus(UntypedTree thesaurus) {
        // Children from index 1 are read. Each AT child adds an entry, and DEFAULT sets the flag;
        // both may appear together.
        boolean useDefaultThesaurus = false;
        Collection<XqftOptions.ThesaurusRef> thesaurusIds = new ArrayList<XqftOptions.ThesaurusRef>();
        // Default thesaurus or a list of thesaurus entries
        for (int i = 1; i < thesaurus.getChildCount(); i++) {
            UntypedTree child = thesaurus.getChild(i);
            switch (child.getType()) {
                case XQueryParser.AT:
                    thesaurusIds.add(readThesaurusEntry(child));
                    break;
                case XQueryParser.DEFAULT:
                    useDefaultThesaurus = true;
                    break;
                default:
                    break;
            }
        }

        return new XqftOptions.ThesaurusOption(thesaurusIds, useDefaultThesaurus);
    }

    /**
     * Converts a thesaurus node represented by the specified UntypedTree to an XqftOptions thesaurus id.
     *
     * @return an XqftOptions thesaurus id, representing the thesaurus node
     */
    private XqftOptions.ThesaurusRef readThesaurusEntry(UntypedTree parent) {
        XqftOptions.LevelRange range = null;
        String relationship = null;
        UntypedTree firstChild = parent.getChild(0);
        // First child is either the default marker or the thesaurus URI
        String uri =
                XQueryParser.DEFAULT == firstChild.getType() ? null : firstChild.getText();

        // After the first child, might come a relationship or a level
        for (int i = 1; i < parent.getChildCount(); i++) {
            UntypedTree child = parent.getChild(i);
            switch (child.getType()) {
                case XQueryParser.EXACTLY:
                case XQueryParser.FROM:
                case XQueryParser.LEAST:
                case XQueryParser.MOST:
                    range = readFtRange(child);
                    break;
                case XQueryParser.RELATIONSHIP:
                    // RELATIONSHIP is a marker whose name is the next sibling; when it is the last
                    // child, no relationship is set.
                    if (i + 1 < parent.getChildCount()) {
                        // relationship is a simple name, so simply take the text
                        relationship = parent.getChild(i + 1).getText();
                    }
                    break;
                default:
                    break;
            }
        }
        // Without levels all levels are used
        if (range == null) {
            // With no level range given, the range spans from Integer.MIN_VALUE to MAX_VALUE.
            range = new XqftOptions.LevelRange(Integer.MIN_VALUE, Integer.MAX_VALUE, false);
        }
        return new XqftOptions.ThesaurusRef(uri, relationship, range);
    }

    /**
     * Translates all children of the node as FT selections.
     *
     * @return the translated FT selections
     */
    private List<BaseSelection> translateFtSelections(UntypedTree parent) {
        // Translated in order, which FTNOTIN relies on to take its first selection as the positive
        // one.
        List<BaseSelection> clauses = Lists.newArrayListWithCapacity(parent.getChildCount());
        for (int i = 0; i < parent.getChildCount(); i++) {
            clauses.add(translateFtSelection(parent.getChild(i)));
        }
        return clauses;
    }

    /**
     * Processes all the attribute nodes. Only the namespace declarations (xmlns) are evaluated during
     * resolving.
     */
    private void processNamespaceAttrs(UntypedTree root) {
        for (final UntypedTree child : root) {
            // Only ATTRIBUTE_CONSTRUCTOR may be a namespace declaration
            if (child.getType() == XQueryParser.ATTRIBUTE_CONSTRUCTOR) {
                UntypedTree exprOrQName = child.getChild(0);
                UntypedTree value = child.getChild(1);
                if (exprOrQName.getType() == XQueryParser.QNAME) {
                    // only an attribute name can be a namespace declaration, not an expression
                    final String qnString = exprOrQName.getText();
                    String prefix = null;
                    // For example, xmlns yields the prefix "" and xmlns:a yields a; any other name
                    // is not a namespace declaration.
                    if ("xmlns".equals(qnString)) {
                        // The default namespace is bound to the empty prefix
                        prefix = "";
                    }
                    if (qnString.startsWith("xmlns:")) {
                        prefix = qnString.substring(6);
                    }
                    boolean namespaceDecl = prefix != null;
                    if (namespaceDecl) {
                        if (value.getChildCount() == 0) {
                            // Empty value
                            namespaceScopes.bindPrefix(exprOrQName, prefix, "");
                        } else if (value.getChildCount() == 1 &&
                                   value.getChild(0).getType() == XQueryParser.CONTENT_TEXT) {
                            // Literal value
                            String uri = value.getChild(0).getText();
                            // Empty literal text binds null instead, unlike the no-children case.
                            if ("".equals(uri)) {
                                uri = null;
                            }
                            namespaceScopes.bindPrefix(exprOrQName, prefix, uri);
                        } else {
                            // Enclosed expressions are not allowed
                            errorHandler.addError(exprOrQName, "XQST0022",
                                    "xmlns attributes must have literal values");
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolve the qualified name of an element, attribute or function name.
     */
    QName resolveQName(UntypedTree ast, NamespaceType type) {
        String qname = ast.getText();
        String uri;
        // Only the first colon separates prefix and local part.
        int colon = qname.indexOf(':');

        if (colon == -1) {
            // No prefix, use default namespace
            if ("*".equals(qname)) {
                // A bare * becomes a wildcard with * as both namespace and local part.
                return new QName("*", "*");
            }
            switch (type) {
                case NS_FUNCTION: {
                    uri = defaultFunctionNamespace;
                    break;
                }
                case NS_ELEMENT:
                case NS_SIMPLETYPE: {
                    // Elements and simple types take the namespace bound to the empty prefix.
                    uri = namespaceScopes.resolvePrefix("");
                    break;
                }
                case NS_ATTRIBUTE_CONSTRUCTOR: {
                    // Only a bare xmlns in constructor kind gets the xmlns namespace; any other
                    // unprefixed name of that kind gets none.
                    uri = "xmlns".equals(qname) ? "http://www.w3.org/2000/xmlns/" : null;
                    break;
                }
                default: {
                    uri = null;
                    break;
                }
            }
            // javax.xml.namespace.QName turns a null URI into the empty string, so later "".equals
            // checks see no namespace.
            return new QName(uri, qname);
        } else {
            // There is a prefix, we have to resolve the namespace
            final String prefix = qname.substring(0, colon);
            // For *:name the local part stays and the namespace becomes *.
            if ("*".equals(prefix)) {
                // The star is a namespace wildcard
                uri = "*";
            } else if ("xmlns".equals(prefix) && type == NamespaceType.NS_ATTRIBUTE_CONSTRUCTOR) {
                uri = "http://www.w3.org/2000/xmlns/";
            } else {
                uri = namespaceScopes.resolvePrefix(prefix);
                // An empty result counts as unbound and is reported, and the QName is still built
                // with that URI.
                if (uri.length() == 0) {
                    errorHandler.addError(ast, "XPST0081", "Unbound namespace prefix used in " + qname);
                }
            }
            final String local = qname.substring(colon + 1);
            // The written prefix is kept in the QName, as the fuzzy-option check in applyFtOptions
            // expects.
            return new QName(uri, local, prefix);
        }
    }

    /**
     * Resolves the namespace of the qualified ast name
     *
     * @param type namespace type
     * @throws MinetraXQueryUnsupportedException when the name uses the URIQualifiedName form,
     *                                         which is not supported
     */
    QName resolveNameChecked(UntypedTree ast, NamespaceType type) {
        // URIQualifiedName nodes are thrown as unsupported instead of collected; all other nodes
        // go to resolveQName.
        if (ast.getType() == XQueryParser.URIQualifiedName) {
            throw new MinetraXQueryUnsupportedException(ast.createInfo(), "URIQualifiedName");
        }
        return resolveQName(ast, type);
    }

    private void checkDuplicateFunction(UntypedTree fn, FunctionSignature ident) {
        // Three independent checks, each reporting XQST0034: a builtin with the same name and
        // arity, an earlier user or extension function, and a Java module function in the same
        // namespace.
        if (FunctionRegistry.hasFunction(ident.getQName(), ident.getArgCount())) {
            String message = "Duplicate function definition: there is more than one function with the " +
                    "name " + ident.getQName() + " and " + ident.getArgCount() + " parameters " +
                    "(built-in library function and user defined)";
            errorHandler.addError(fn, "XQST0034", message);
        }
        XQueryFunctionDefinition other = userFunctions.get(ident);
        if (other != null) {
            String message = "Duplicate function definition: there is more than one function with the " +
                    "name " + ident.getQName() + " and " + ident.getArgCount() + " parameters " +
                    "(both user defined, other at " + other.getStackTraceElement() + ")";
            errorHandler.addError(fn, "XQST0034", message);
        }
        JavaModule mod = javaModules.get(ident.getQName().getNamespaceURI());
        if (mod != null && mod.hasFunction(ident.getQName().getLocalPart(), ident.getArgCount())) {
            errorHandler.addError(fn, "XQST0034", "Duplicate function definition: there is more " +
                    "than one function with the name " + ident.getQName() + " and " +
                    ident.getArgCount() + " parameters (Java module function and user defined)");
        }
    }

    private XQueryFunctionDefinition findUserFunction(FunctionSignature ident) {
        // Only this unit's functions, including the static-context extension functions; imported
        // module functions are searched separately.
        return userFunctions.get(ident);
    }


    private short readCardinality(final UntypedTree cardinality) {
        // No cardinality node means exactly one. ?, + and * map to their codes, and any other node
        // type throws.
        short cardinalityCode = XQueryValueIf.SINGLE;
        if (cardinality != null) {
            switch (cardinality.getType()) {
                case XQueryParser.PLUS:
                    cardinalityCode = XQueryValueIf.PLUS;
                    break;
                case XQueryParser.QMARK:
                    cardinalityCode = XQueryValueIf.QMARK;
                    break;
                case XQueryParser.STAR:
                    cardinalityCode = XQueryValueIf.STAR;
                    break;
                default:
                    throw new MinetraXQueryInternalException(cardinality.createInfo(),
                            "Unexpected seqeunce type cardinality " + cardinality);
            }
        }
        return cardinalityCode;
    }


    /**
     * Reads a sequence type node consisting of an item type and an optional cardinality.
     */
    SequenceType readSequenceType(UntypedTree st) {
        // Child 0 is the item type and child 1 the optional cardinality; a node without children
        // yields null, meaning no declared type.
        final UntypedTree itemType = st.getChild(0);
        final UntypedTree cardinality = st.getChild(1);
        return translateItemType(st, itemType, cardinality);
    }

    SequenceType translateItemType(UntypedTree st, final UntypedTree itemType,
            final UntypedTree cardinality) {
        if (itemType == null) {
            return null;
        }

        // Item type kinds that set no code keep ITEM.
        short itemTypeCode = XQueryValueIf.ITEM;
        short cardinalityCode = readCardinality(cardinality);
        QName qname = null;
        QName typeName = null;
        XSTypeDefinition definition = null;
        boolean nillable = false;
        String namespaceURI;
        XSModel schema;
        XSElementDeclaration elementDeclaration;

        switch (itemType.getType()) {
            case XQueryParser.ATTRIBUTE:
                itemTypeCode = Node.ATTRIBUTE_NODE;
                if (itemType.getChild(0) != null) {
                    qname = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ATTRIBUTE);
                }
                typeName = readTypeName(itemType);
                // A child 2 marks the test as nillable.
                nillable = itemType.getChild(2) != null;
                break;
            case XQueryParser.COMMENT:
                itemTypeCode = Node.COMMENT_NODE;
                break;
            case XQueryParser.DOCUMENT_NODE: {
                itemTypeCode = Node.DOCUMENT_NODE;
                UntypedTree documentElementTest = itemType.getChild(0);
                if (documentElementTest != null) {
                    switch (documentElementTest.getType()) {
                        case XQueryParser.ELEMENT:
                            // element() inside document-node() has an optional name at child 0 and
                            // an optional type name at child 1.
                            qname = documentElementTest.getChildCount() > 0
                                    ? resolveNameChecked(documentElementTest.getChild(0), NamespaceType.NS_ELEMENT)
                                    : null;
                            typeName = documentElementTest.getChildCount() == 2
                                    ? resolveNameChecked(documentElementTest.getChild(1),
                                            NamespaceType.NS_SIMPLETYPE)
                                    : null;
                            break;
                        case XQueryParser.SCHEMA_ELEMENT:
                            itemTypeCode = SequenceType.DOCUMENT_ELEMENT_KIND;
                            qname = resolveNameChecked(documentElementTest.getChild(0), NamespaceType.NS_ELEMENT);
                            // The element name and the type name are the same resolved name. The
                            // declaration is searched in the schema imported for that namespace,
                            // passing null for no namespace.
                            typeName = resolveNameChecked(documentElementTest.getChild(0), NamespaceType.NS_ELEMENT);
                            namespaceURI = typeName.getNamespaceURI();
                            schema = schemaContext.getModel(namespaceURI);
                            elementDeclaration = schema == null ? null : schema
                                    .getElementDeclaration(typeName.getLocalPart(),
                                            "".equals(namespaceURI) ? null : namespaceURI);
                            if (elementDeclaration == null) {
                                errorHandler.addError(st.createInfo(), "XPST0008",
                                        "Could not find the schema " + "type " + typeName);
                            } else {
                                definition = elementDeclaration.getTypeDefinition();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case XQueryParser.ELEMENT:
                itemTypeCode = Node.ELEMENT_NODE;
                if (itemType.getChild(0) != null) {
                    qname = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ELEMENT);
                }
                typeName = readTypeName(itemType);
                nillable = itemType.getChild(2) != null;
                break;
            case XQueryParser.EMPTY_SEQUENCE:
                // Returns EMPTY_SEQUENCE regardless of any cardinality child.
                return SequenceType.EMPTY_SEQUENCE;
            case XQueryParser.FUNCTION_TEST:
                itemTypeCode = XQueryValueIf.FUNCTION;
                checkAnnotations(itemType.getFirstChildWithType(XQueryParser.ANNOTATIONS));
                // We don't have parameters or a return type, so we can return
                if (itemType.getFirstChildWithType(XQueryParser.ANY_FUNCTION_TEST) != null) {
                    return SequenceType.anyFunctionTest(cardinalityCode);
                }
                if (itemType.getFirstChildWithType(XQueryParser.TYPED_FUNCTION_TEST) != null) {
                    return buildFunctionType(itemType, cardinalityCode);
                }
                // A function test with neither child falls through with the FUNCTION item code.
                break;
            case XQueryParser.ITEM:
                itemTypeCode = XQueryValueIf.ITEM;
                break;
            case XQueryParser.NODE:
                itemTypeCode = XQueryValueIf.NODE;
                break;
            case XQueryParser.PROCESSING_INSTRUCTION:
                itemTypeCode = Node.PROCESSING_INSTRUCTION_NODE;
                if (itemType.getChild(0) != null) {
                    // NS_ATTRIBUTE gives an unprefixed target no namespace.
                    qname = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ATTRIBUTE); // Convert target to qname
                }
                break;
            case XQueryParser.QNAME:
                // An atomic or user defined simple type
                itemTypeCode = MinetraXQueryValueIf.ANY_ATOMIC_TYPE;
                typeName = resolveNameChecked(itemType, NamespaceType.NS_SIMPLETYPE);
                // Named atomic types use XPST0051 for unknown names and return immediately,
                // skipping the XPST0008 check below.
                checkTypeExists(st, typeName, "XPST0051");
                return SequenceType.namedWithDefinition(itemTypeCode, qname, typeName, cardinalityCode, nillable, definition);
            case XQueryParser.SCHEMA_ATTRIBUTE: {
                itemTypeCode = Node.ATTRIBUTE_NODE;
                qname = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ELEMENT);
                typeName = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ELEMENT);
                namespaceURI = typeName.getNamespaceURI();
                schema = schemaContext.getModel(namespaceURI);

                XSAttributeDeclaration attributeDeclaration = schema == null ? null : schema
                        .getAttributeDeclaration(typeName.getLocalPart(),
                                "".equals(namespaceURI) ? null : namespaceURI);

                if (attributeDeclaration == null) {
                    errorHandler.addError(st.createInfo(), "XPST0008",
                            "Could not find the schema " + "type " + typeName);
                } else {
                    definition = attributeDeclaration.getTypeDefinition();
                }

                break;
            }
            case XQueryParser.SCHEMA_ELEMENT:
                itemTypeCode = Node.ELEMENT_NODE;

                qname = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ELEMENT);
                typeName = resolveNameChecked(itemType.getChild(0), NamespaceType.NS_ELEMENT);
                namespaceURI = typeName.getNamespaceURI();
                schema = schemaContext.getModel(namespaceURI);

                elementDeclaration = schema == null ? null : schema
                        .getElementDeclaration(typeName.getLocalPart(),
                                "".equals(namespaceURI) ? null : namespaceURI);
                if (elementDeclaration == null) {
                    errorHandler.addError(st.createInfo(), "XPST0008",
                            "Could not find the schema " + "type " + typeName);
                } else {
                    definition = elementDeclaration.getTypeDefinition();
                }

                break;
            case XQueryParser.TEXT:
                itemTypeCode = Node.TEXT_NODE;
                break;
            default:
                break;
        }

        // All other kinds check their type name here with XPST0008; a null type name passes.
        checkTypeExists(st, typeName, "XPST0008");

        return SequenceType.namedWithDefinition(itemTypeCode, qname, typeName, cardinalityCode, nillable, definition);
    }

    private void checkTypeExists(UntypedTree st, QName typeName, final String errorCode) {
        if (typeName != null) {
            // A name in the XML Schema namespace must be a built-in atomic type, with a non-zero
            // type code; a name in any other namespace must be a type of an imported schema. For
            // example, xs:foo fails the first test.
            boolean shouldBeSchema = "http://www.w3.org/2001/XMLSchema".equals(typeName.getNamespaceURI());
            if ((shouldBeSchema && AtomicValue2.typeCodeFor(typeName) == 0) ||
                (!shouldBeSchema && schemaContext.getTypeDefinition(typeName) == null)) {
                errorHandler.addError(st.createInfo(), errorCode, "Could not find the schema type " +
                        typeName);
            }
        }
    }

    private QName readTypeName(UntypedTree itemType) {
        final QName typeName;
        // Child 1 of an element or attribute test is the optional type name.
        UntypedTree typeNameAST = itemType.getChild(1);
        if (typeNameAST != null) {
            typeName = resolveNameChecked(typeNameAST, NamespaceType.NS_SIMPLETYPE);
        } else {
            typeName = null;
        }
        return typeName;
    }

    /**
     * Returns the current option scope from the option settings.
     */
    private Settings.OptionNode captureSettings() {
        // Each node keeps the head current at its creation; translateOptionScope moves the head
        // back with restoreOptions afterwards.
        return optionSettings.getOptionHead();
    }

    /**
     * One grouping item of a group by clause. assignment marks a := spec, which a later rebinding
     * of the same name does not remove.
     */
    private static class GroupByItem {

        private final QName qname;
        private final boolean assignment;
        private final AstNode groupingExpr;

        GroupByItem(QName qname, boolean assignment, AstNode groupingSpec) {
            this.qname = qname;
            this.assignment = assignment;
            groupingExpr = groupingSpec;
        }
    }
}
