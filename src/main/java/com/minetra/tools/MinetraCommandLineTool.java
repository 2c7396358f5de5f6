/*
 * Provides the shared base for command-line subcommands: a subclass registers options and
 * positional arguments, and a per-run CommandContext merges values from system properties,
 * environment variables and defaults with those parsed from the argument array. parseArguments
 * fills the context's option and argument maps and checks required options, argument counts and
 * conflicting option sets. run then reads values through the get, getRequired, list and numeric
 * getters, where command-line values win over environment-derived ones. The context also prompts
 * on the shell console for credentials, opens database sessions through a driver it creates once,
 * and prints usage and errors. The static findCommand scans raw arguments against every option any
 * tool has registered to find where the command word sits.
 */
package com.minetra.tools;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.constants.MinetraProperties;
import com.minetra.core.FederationDriver;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jline.console.ConsoleReader;

/**
 * Subclasses supply getCommandName and run, and register their options and arguments before a
 * context parses input, because parsing and usage printing read the declaration maps directly.
 */
abstract class MinetraCommandLineTool {
    /**
     * Banner printed by printVersion and again at the top of every usage text.
     */
    static final String MINETRA_DB_VERSION = MinetraVersion.getMinetraVersionNumber() + " command line client (c) 1999-2012 EMC Corporation";

    static final String INDENT = "    ";
    private final String description;
    /**
     * Insertion order is kept, and usage lists options in reverse of it; putting an already
     * registered declaration again replaces its Option but keeps its original position.
     */
    private final LinkedHashMap<OptionDeclaration, Option> optionDeclarations = Maps.newLinkedHashMap();
    /**
     * A declaration's position in this map is its positional index for getArgument and
     * parseArguments, so arguments must be added in command-line order.
     */
    private final LinkedHashMap<ArgumentDeclaration, Argument> argumentDeclarations = Maps.newLinkedHashMap();
    /**
     * Set by either list-argument adder and never reset, even by clearArgs; while true,
     * parseArguments accepts more unnamed arguments than there are declarations.
     */
    private boolean hasListArgument;

    /**
     * Static and shared by all tool instances: every putOption appends here and nothing removes
     * entries, so findCommand sees the options of every tool created so far and takes the first
     * match.
     */
    static final List<Option> ALL_OPTION_DECLARATIONS = Lists.newArrayList();
    MinetraCommonUserActions userAction = new MinetraCommonUserActions(MinetraCommonUserActions.INTERFACE_CMDLINE);

    protected MinetraCommandLineTool(String description) {
        this.description = description;
    }

    /**
     * FEDERATION is read by getSession to locate the driver, NON_INTERACTIVE sets the context's
     * interactive flag, DEBUG switches reportError to stack traces, and VERBOSE gates verbose
     * output.
     */
    protected void initArgumentDeclarations() {
        addBooleanOption(OptionDeclaration.HELP_OPTION, "print this message");
        addBooleanOption(OptionDeclaration.VERSION_OPTION, "print the version information and exit");
        addBooleanOption(OptionDeclaration.VERBOSE_OPTION, "be extra verbose");
        addBooleanOption(OptionDeclaration.DEBUG_OPTION, "print stacktraces");
        addBooleanOption(OptionDeclaration.NON_INTERACTIVE_OPTION, "non interactive mode, don't ask for missing parameters");
        addValueOption(OptionDeclaration.FEDERATION_OPTION, "federation bootstrap path or URL");
    }

    /**
     * Registers the option both for this tool's parsing and in the static list that findCommand
     * searches.
     */
    private void putOption(Option option) {
        optionDeclarations.put(option.getOption(), option);
        ALL_OPTION_DECLARATIONS.add(option);
    }

    /**
     * The last constructor flag marks the option as optional, so parseArguments does not demand
     * it.
     */
    protected void addValueOption(OptionDeclaration option, String desc) {
        putOption(new Option(option, desc, String.class, true));
    }

    /**
     * Required: parseArguments throws unless the option is given on the command line or already
     * has an environment or default value.
     */
    protected void addRequiredValueOption(OptionDeclaration option, String desc) {
        putOption(new Option(option, desc, String.class, false));
    }

    protected void addRequiredValueOption(OptionDeclaration option, String desc, Class<?> clazz) {
        putOption(new Option(option, desc, clazz, false));
    }

    protected void addValueOption(OptionDeclaration option, String desc, Class<?> clazz) {
        putOption(new Option(option, desc, clazz, true));
    }

    /**
     * Flag option; when hasValue is false, handleOption stores the text "true" for it, which
     * isEnabled later reads.
     */
    protected void addBooleanOption(OptionDeclaration option, String desc) {
        putOption(new Option(option, desc, Boolean.class, true));
    }

    /**
     * A list argument absorbs any surplus unnamed arguments; the two flags passed to Argument are
     * optional and list.
     */
    protected void addOptionalListArgument(ArgumentDeclaration argument, String desc) {
        argumentDeclarations.put(argument, new Argument(argument, desc, true, true));
        hasListArgument = true;
    }

    protected void addOptionalArgument(ArgumentDeclaration argument, String desc) {
        argumentDeclarations.put(argument, new Argument(argument, desc, true, false));
    }

    protected void addRequiredArgument(ArgumentDeclaration argument, String desc) {
        argumentDeclarations.put(argument, new Argument(argument, desc, false, false));
    }

    protected void addRequiredListArgument(ArgumentDeclaration argument, String desc) {
        argumentDeclarations.put(argument, new Argument(argument, desc, false, true));
        hasListArgument = true;
    }

    /**
     * Walks the values iterator up to the position, so each lookup is linear; positions at or past
     * the count yield null.
     */
    Argument getArgument(int position) {
        if (position < argumentDeclarations.size()) {
            return Iterators.get(argumentDeclarations.values().iterator(), position);
        } else {
            return null;
        }
    }

    /**
     * Matches on the long name only and returns the first declaration whose name is equal, or
     * null.
     */
    Option getOption(String name) {
        for (Option arg : optionDeclarations.values()) {
            if (name.equals(arg.getOption().longName)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Compares the single character against each declaration's short name; null means the letter
     * is unknown.
     */
    Option getOptionByShortName(char name) {
        for (Option arg : optionDeclarations.values()) {
            if (name == arg.getOption().shortName){
                return arg;
            }
        }
        return null;
    }


    void printVersion(PrintStream ps) {
        ps.println(MINETRA_DB_VERSION);
    }

    abstract String getCommandName();

    /**
     * Chooses which environment variable supplies the federation option: returning true makes the
     * context read MINETRA_FEDERATION instead of MINETRA_BOOTSTRAP.
     */
    boolean isOperatingDirectlyOnFederationFile() {
        return false;
    }

    String getDescription() {
        return description;
    }

    /**
     * Called by printUsage between the usage line and the option list.
     */
    void printHelp(PrintStream ps) {
        ps.print(INDENT);
        ps.println(description);
        ps.println();
    }

    protected abstract void run(CommandContext context) throws Exception;

    /**
     * A subclass can override this to return its own CommandContext subclass.
     */
    CommandContext createContext(Cmd.ShellSession context) {
        return new CommandContext(context);
    }

    /**
     * Non-static inner class, so it reads the enclosing tool's declarations and calls its
     * overridable methods.
     */
    class CommandContext {
        /**
         * Fallback layer filled from properties, environment variables and setDefaults; options
         * holds command-line values, which getInternal consults first.
         */
        private final Map<OptionDeclaration, String> environment = Maps.newHashMap();
        private final Map<OptionDeclaration, String> options = Maps.newHashMap();
        /**
         * Each value is either a String or, for a list argument that absorbed surplus input, a
         * List of String.
         */
        private final Map<ArgumentDeclaration, Object> arguments = Maps.newHashMap();
        private MinetraDriverIf driver;
        private Cmd.ShellSession cmdSessionContext;
        private boolean interactive;

        /**
         * Properties are read before the process environment and both write into the same map, so
         * a non-empty environment variable replaces a property of the same key.
         */
        CommandContext(Cmd.ShellSession cmdSessionContext) {
            this.cmdSessionContext = cmdSessionContext;
            readEnvironmentVars(getProperties());
            readEnvironmentVars(System.getenv());
        }

        protected Map getProperties() {
            return MinetraProperties.getProperties();
        }

        /**
         * A key overwrites an earlier value only when it is non-empty after trimming; the server
         * tool reads a separate cache-pages variable.
         */
        void readEnvironmentVars(Map<String, String> env) {
            if (isOperatingDirectlyOnFederationFile()) {
                handleBootstrap(env, OptionDeclaration.FEDERATION_OPTION, "MINETRA_FEDERATION");
            } else {
                handleBootstrap(env, OptionDeclaration.FEDERATION_OPTION, "MINETRA_BOOTSTRAP");
            }
            putenv(env, OptionDeclaration.DBNAME_OPTION, "MINETRA_DATABASE");
            putenv(env, OptionDeclaration.USERNAME_OPTION, "MINETRA_USERNAME");
            putenv(env, OptionDeclaration.PASSWORD_OPTION, "MINETRA_PASSWORD");
            if (MinetraCommandLineTool.this instanceof MinetraServer) {
                putenv(env, OptionDeclaration.CACHEPAGES_OPTION, "MINETRA_SERVER_CACHEPAGES");
            } else {
                putenv(env, OptionDeclaration.CACHEPAGES_OPTION, "MINETRA_CACHEPAGES");
            }
            putenv(env, OptionDeclaration.PORT_OPTION, "MINETRA_SERVER_PORT");
            putenv(env, OptionDeclaration.ADDRESS_OPTION, "MINETRA_SERVER_ADDRESS");
            putenv(env, OptionDeclaration.WEBSERVER_PORT_OPTION, "MINETRA_WEBSERVER_PORT");
            putenv(env, OptionDeclaration.WEBSERVER_DISABLE_OPTION, "MINETRA_WEBSERVER_DISABLE");
            putenv(env, OptionDeclaration.WEBSERVER_ADDRESS_OPTION, "MINETRA_WEBSERVER_ADDRESS");
            putenv(env, OptionDeclaration.DISABLE_WEBADMIN_OPTION, "MINETRA_WEBSERVER_NO_WEBADMIN");
        }

        /**
         * Example: bootstrap "fed/boot" that does not exist relative to the working directory,
         * with XHIVERC "/opt/conf/rc", is tried as "/opt/conf/fed/boot" and stored as that
         * absolute path if it exists; otherwise the raw value is stored.
         */
        private void handleBootstrap(Map<String, String> env, OptionDeclaration option, String keyName) {
            String bootstrap = nonEmpty(env.get(keyName));
            if (bootstrap != null) {
                try {
                    URI uri = new URI(bootstrap);
                    // An absolute URI, one with a scheme, skips resolution and is stored
                    // unchanged, as is a relative path that already exists.
                    if (!uri.isAbsolute() && !new File(bootstrap).exists()) {
                        // A relative bootstrap that does not exist is resolved against the directory of the XHIVERC file.
                        String rcLocation = nonEmpty(env.get("XHIVERC"));
                        if (rcLocation != null) {
                            File rcPath = new File(rcLocation).getParentFile();
                            if (rcPath != null) {
                                File file = new File(rcPath, bootstrap);
                                if (file.exists()) {
                                    environment.put(option, file.getAbsolutePath());
                                    return;
                                }
                            }
                        }
                    }
                } catch (URISyntaxException ignore) {
                } catch (SecurityException ignore) {
                }
                environment.put(option, bootstrap);
            }
        }

        private void putenv(Map<String, String> env, OptionDeclaration option, String envName) {
            String envVar = nonEmpty(env.get(envName));
            if (envVar != null) {
                environment.put(option, envVar);
            }
        }

        /**
         * Trims the text, so a value of only spaces counts as unset and returns null.
         */
        private String nonEmpty(String str) {
            if (str == null) {
                return null;
            }
            str = str.trim();
            if ("".equals(str)) {
                return null;
            }
            return str;
        }

        /**
         * Entries here replace any value read from properties or the environment for the same
         * option, while command-line values still take precedence over them.
         */
        void setDefaults(Map<OptionDeclaration, String> defaults) {
            environment.putAll(defaults);
        }

        /**
         * Works in passes: split elements into options, property settings and unnamed arguments;
         * check pending values and required options; check argument counts; assign unnamed values
         * to declarations; then reject conflicting options.
         */
        Map<OptionDeclaration, String> parseArguments(String... args) throws MinetraToolException {
            Option option = null;
            List<String> unnamedArgs = Lists.newArrayListWithCapacity(2);

            boolean acceptOptions = true;
            for (int i = 0; i < args.length; i++) {
                String element = args[i];
                assert element != null : "Null element in argument sequence";

                // "-Dname=value" sets a system property, splitting at the first '=': "-Da=b=c"
                // gives name "a" and value "b=c", and "-Da" sets "a" to an empty string.
                if (acceptOptions && element.startsWith("-D")) {
                    int equals = element.indexOf('=');
                    String propertyName = equals == -1 ? element.substring(2) : element.substring(2, equals);
                    String propertyValue = equals == -1 ? "" : element.substring(equals + 1);
                    System.setProperty(propertyName, propertyValue);
                } else if (acceptOptions && element.startsWith("--")) {
                    // A bare "--" ends option processing, so later elements such as "-x" become
                    // unnamed arguments.
                    if ("--".equals(element)) {
                        acceptOptions = false;
                    } else {
                        String optionName = element.substring(2);
                        Option optionDeclaration = getOption(optionName);
                        // handleOption returns the option when it still awaits its value,
                        // otherwise null.
                        option = handleOption(option, optionDeclaration, "--", optionName);
                    }
                } else if (acceptOptions && element.startsWith("-")) {
                    // Bundled short flags such as "-vd" are handled letter by letter; a value
                    // option followed by another letter in the same bundle fails because its value
                    // is still pending.
                    String opts = element.substring(1);
                    for (char c : opts.toCharArray()) {
                        option = handleOption(option, getOptionByShortName(c), "-", String.valueOf(c));
                    }
                } else {
                    // A plain element is the value of the pending option when one exists,
                    // otherwise the next positional argument.
                    if (option == null) {
                        unnamedArgs.add(element);
                    } else {
                        // The raw text is passed to testValue before being stored, and the pending
                        // option is cleared.
                        option.testValue(element);
                        options.put(option.getOption(), element);
                        option = null;
                    }
                }
            }


            // A value option at the very end of the input never received its value.
            if (option != null) {
                throw new MinetraToolException("Expected a value for " + option.getOption().longName);
            }

            // A required option is satisfied by a command-line value or by an environment or
            // default value.
            for (Option o : optionDeclarations.values()) {
                if (!o.optional) {
                    if (!options.containsKey(o.getOption()) && !environment.containsKey(o.declaration)) {
                        throw missingException(o.getOption());
                    }
                }
            }

            // Example: declarations [A required, B optional, C required] with one value gives 2
            // missing; B reduces this to 1, so the next loop counts required slots: A uses the
            // value, C drives argc to -1, and the error names C.
            int missingArgs = argumentDeclarations.size() - unnamedArgs.size();
            if (missingArgs > 0) {
                int nonOptionalMissingArgs = missingArgs;

                // Each optional declaration covers one missing value; the loop stops once the
                // deficit is fully covered.
                for (int i = 0; i < argumentDeclarations.size(); i++) {
                    Argument arg = getArgument(i);
                    if (arg.optional) {
                        nonOptionalMissingArgs--;
                    }
                    if (nonOptionalMissingArgs == 0) {
                        break;
                    }
                }

                if (nonOptionalMissingArgs > 0) {
                    // missing non-optional argument(s)
                    int argc = unnamedArgs.size();
                    // reportMissingArgsError throws on the first required declaration that has no
                    // value left, so at most one message is produced.
                    for (int i = 0; i < argumentDeclarations.size(); i++) {
                        Argument arg = getArgument(i);
                        if (!arg.optional) {
                            argc--;
                            if (argc < 0) {
                                reportMissingArgsError(i);
                            }
                        }
                    }
                }
            }

            // Example: with two declarations and no list argument, a third unnamed value is
            // reported as unexpected.
            if (missingArgs < 0 && !hasListArgument) {
                throw new MinetraToolException("Unexpected argument(s): " + unnamedArgs.subList(argumentDeclarations.size(), unnamedArgs.size()));
            }

            // Negative when fewer values than declarations were given, positive when there is
            // surplus for a list argument to absorb.
            int additionalArgs = unnamedArgs.size() - argumentDeclarations.size();
            int argIdx = 0;
            for (int i = 0; i < argumentDeclarations.size() && argIdx < unnamedArgs.size(); i++) {
                Argument argument = getArgument(i);
                // When values are short, optional declarations other than the last are skipped: [A
                // optional, B required] with "x" gives B "x" and leaves A unset.
                if (argument.optional && additionalArgs < 0 && i < argumentDeclarations.size() - 1) {
                    continue;
                }
                // Example: [SRC list, DEST] with a b c gives surplus 1, so SRC gets the view [a,
                // b] and DEST gets c; without surplus a list argument stores a single String.
                if (argument.isList()) {
                    if (additionalArgs > 0) {
                        List<String> argSubList = unnamedArgs.subList(argIdx, argIdx + additionalArgs + 1);
                        arguments.put(argument.declaration, (Object) argSubList);
                        argIdx += (1 + additionalArgs);
                        continue;
                    }
                }
                String element = unnamedArgs.get(argIdx++);
                arguments.put(argument.declaration, (Object) element);
            }

            // Computed after parsing, so the non-interactive flag can come from the command line
            // or from the environment.
            interactive = !isEnabled(OptionDeclaration.NON_INTERACTIVE_OPTION);

            Set<OptionDeclaration> keySet = this.options.keySet();
            // Only options given on the command line are checked; two options from the same set
            // both coming from the environment pass.
            for (ImmutableSet<OptionDeclaration> conflicts : OptionDeclaration.CONFLICTING_OPTION_SETS) {
                if (Sets.intersection(conflicts, keySet).size() > 1) {
                    throw new MinetraToolException("These options conflict with each other: " + conflicts);
                }
            }

            return this.options;
        }

        /**
         * Lists the names of all required declarations from the given index onward,
         * comma-separated, and throws only if there is at least one.
         */
        private void reportMissingArgsError(int startingFrom) throws MinetraToolException {
            String message = "Missing argument(s) : ";
            int missingNonOptional = 0;
            for (int i = startingFrom; i < argumentDeclarations.size(); i++) {
                Argument arg = getArgument(i);
                if (!arg.optional) {
                    missingNonOptional++;
                    if (missingNonOptional > 1) {
                        message += ", ";
                    }
                    message += arg.declaration.name;
                }
            }
            if (missingNonOptional > 0) {
                throw new MinetraToolException(message);
            }
        }

        /**
         * The checks run in order: a pending value option, an unknown option, then a flag is
         * stored as "true" and returns null, while a value option is returned to await its value.
         */
        private Option handleOption(Option oldArgument, Option newArgument, String prefix, String argumentName) throws MinetraToolException {
            if (oldArgument != null) {
                throw new MinetraToolException("Expected a value for " + oldArgument.getOption().longName + " instead of new option " + argumentName);
            } else if (newArgument == null) {
                throw new MinetraToolException("Invalid option: " + prefix + argumentName);
            } else if (!newArgument.hasValue()) {
                options.put(newArgument.getOption(), "true");
                return null;
            } else {
                return newArgument;
            }
        }

        boolean has(OptionDeclaration option) {
            return options.containsKey(option) || environment.containsKey(option);
        }

        String get(OptionDeclaration option) {
            return getInternal(option);
        }

        /**
         * Boolean.parseBoolean is true only for "true" ignoring case; an unset option gives false.
         */
        boolean isEnabled(OptionDeclaration option) {
            String value = getInternal(option);
            return Boolean.parseBoolean(value);
        }

        /**
         * Command-line value first, then the environment, default or property value, otherwise
         * null.
         */
        private String getInternal(OptionDeclaration option) {
            String value = options.get(option);
            if (value == null) {
                value = environment.get(option);
            }
            return value;
        }

        String getRequired(OptionDeclaration option) throws MinetraToolException {
            String value = getInternal(option);
            if (value == null) {
                throw missingException(option);
            }
            return value;
        }

        /**
         * Integer.valueOf throws NumberFormatException when the option is unset or not a number.
         */
        int getInt(OptionDeclaration option) {
            return Integer.valueOf(getInternal(option));
        }

        /**
         * Raises an internal error for list values, which must be read with getList or the
         * string-list getters.
         */
        String get(ArgumentDeclaration argument) {
            Object value = arguments.get(argument);
            if (value == null) {
                return null;
            } else if (value instanceof List) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Value for argument " + argument + " is a list");
            } else {
                return value.toString();
            }
        }

        String getRequired(ArgumentDeclaration option) throws MinetraToolException {
            String value = get(option);
            if (value == null) {
                throw missingException(option);
            }
            return value;
        }

        List<String> getList(ArgumentDeclaration argument) {
            return (List<String>) arguments.get(argument);
        }

        /**
         * Usage is printed only for MinetraToolException, which marks a command-line mistake. It
         * goes to standard output, while the error itself goes to standard error.
         */
        void reportError(Throwable t) {
            // With the debug flag the full stack trace replaces the one-line error message.
            if (isEnabled(OptionDeclaration.DEBUG_OPTION)) {
                t.printStackTrace();
            } else {
                System.err.println("** ERROR : " + t.getClass().getName() + ": " + t.getMessage() + " **");
            }

            if (t instanceof MinetraToolException) {
                System.err.println();
                printUsage(System.out);
            }
        }

        /**
         * Prints the version, a line of the form "usage:  xdb <command> [options] name
         * [optional]", the help text, then arguments in declaration order and options in reverse
         * registration order.
         */
        void printUsage(PrintStream ps) {
            printVersion(ps);
            ps.print("usage:  xdb ");
            ps.print(getCommandName());
            if (optionDeclarations.size() > 0) {
                ps.print(" [options] ");
            }
            Iterator<Argument> iter = argumentDeclarations.values().iterator();
            while (iter.hasNext()) {
                Argument argument = iter.next();
                if (argument.optional) {
                    ps.print('[');
                    ps.print(argument.declaration.name);
                    ps.print(']');
                } else {
                    ps.print(argument.declaration.name);
                }
                if (iter.hasNext()) {
                    ps.print(" ");
                }
            }
            ps.println();
            ps.println();
            printHelp(ps);
            ps.println("Options:");
            printArguments(ps, false, argumentDeclarations.values().iterator());
            printOptions(ps, true, optionDeclarations.values().iterator());
        }

        /**
         * Recursive: when not reversed, each item prints before recursing, giving declaration
         * order; when reversed, it prints as the calls return, giving reverse order.
         */
        private void printArguments(PrintStream ps, boolean reversed, Iterator<Argument> iterator) {
            if (!iterator.hasNext()) {
                return;
            }
            Argument argument = iterator.next();
            Object value = arguments.get(argument.declaration);
            if (!reversed) {
                argument.print(ps, value);
            }
            if (iterator.hasNext()) {
                printArguments(ps, reversed, iterator);
            }
            if (reversed) {
                argument.print(ps, value);
            }
        }

        void printOptions(PrintStream ps) {
            printOptions(ps, true, optionDeclarations.values().iterator());
        }

        /**
         * Looks up the shown value in the arguments map and falls back to the environment map;
         * that fallback is set after the recursive call, so only the reversed path uses it.
         */
        private void printOptions(PrintStream ps, boolean reversed, Iterator<Option> iterator) {
            if (!iterator.hasNext()) {
                return;
            }
            Option option = iterator.next();
            Object value = arguments.get(option.declaration);
            if (!reversed) {
                option.print(ps, value);
            }
            if (iterator.hasNext()) {
                printOptions(ps, reversed, iterator);
            }
            if (value == null) {
                value = environment.get(option.declaration);
            }
            if (reversed) {
                option.print(ps, value);
            }
        }

        void log(String message) {
            System.out.println(message);
        }

        /**
         * Prints only when the verbose option is true on the command line or in the environment.
         */
        void verbose(String string) {
            if (isEnabled(OptionDeclaration.VERBOSE_OPTION)) {
                log(string);
            }
        }

        /**
         * Turns history off and sets the prompt for one read, then restores both in the finally
         * block even when the read fails; in password mode each typed character echoes as '*'.
         */
        private String readFromConsole(final String prompt, final boolean password) throws IOException {
            ConsoleReader consoleReader = cmdSessionContext.getConsole();
            final String promptBackup = consoleReader.getPrompt();
            try {
                consoleReader.setHistoryEnabled(false);
                consoleReader.setPrompt(prompt);

                try {
                    if (password) {
                        return consoleReader.readLine((String) null, Character.valueOf('*'));
                    } else {
                        return consoleReader.readLine();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            } finally {
                consoleReader.setHistoryEnabled(true);
                consoleReader.setPrompt(promptBackup);
            }
        }

        /**
         * Non-interactive mode and console read failures both report the username option as
         * missing.
         */
        String promptForUsername(String prompt) throws MinetraToolException {
            if (!interactive) {
                throw missingException(OptionDeclaration.USERNAME_OPTION);
            }
            try {
                return readFromConsole(prompt, false);
            } catch (IOException e) {
                System.err.println("Failed to read from console");
                throw missingException(OptionDeclaration.USERNAME_OPTION);
            }
        }

        /**
         * Same rules as promptForUsername, but the read is masked.
         */
        String promptForPassword(String prompt) throws MinetraToolException {
            if (!interactive) {
                throw missingException(OptionDeclaration.PASSWORD_OPTION);
            }
            try {
                return readFromConsole(prompt, true);
            } catch (IOException e) {
                System.err.println("Failed to read from console");
                throw missingException(OptionDeclaration.PASSWORD_OPTION);
            }
        }

        /**
         * An unset or empty value gives 0; other non-numeric text throws NumberFormatException.
         */
        int getOptionalIntegerArgument(OptionDeclaration argumentName) {
            String arg = get(argumentName);
            if (arg == null || "".equals(arg)) {
                return 0;
            }
            return Integer.parseInt(arg);
        }

        /**
         * Same rules as the integer variant, giving 0L when unset.
         */
        long getOptionalLongArgument(OptionDeclaration argumentName) {
            String arg = get(argumentName);
            if (arg == null || "".equals(arg)) {
                return 0L;
            }
            return Long.parseLong(arg);
        }

        /**
         * Only a null value is reported as missing; an empty string reaches Integer.parseInt and
         * throws NumberFormatException.
         */
        int getRequiredIntegerArgument(OptionDeclaration argumentName) throws MinetraToolException {
            String arg = get(argumentName);
            if (arg == null) {
                throw missingException(argumentName);
            }
            return Integer.parseInt(arg);
        }

        private MinetraToolException missingException(ArgumentDeclaration argumentName) {
            return new MinetraToolException("Missing argument(s) : " + argumentName.name);
        }

        private MinetraToolException missingException(OptionDeclaration option) {
            return new MinetraToolException("Missing options(s) : " + option.longName);
        }

        /**
         * Wraps a single String in a one-element list, which covers a list argument that received
         * exactly one value, and returns null when the argument is absent.
         */
        List<String> getOptionalStringListArgument(ArgumentDeclaration argumentName) {
            Object object = arguments.get(argumentName);
            List<String> result = null;
            if (object instanceof List) {
                result = (List<String>) object;
            } else if (object instanceof String) {
                result = Lists.newArrayList((String) object);
            }
            return result;
        }

        List<String> getRequiredStringListArgument(ArgumentDeclaration argumentName) throws MinetraToolException {
            List<String> result = getOptionalStringListArgument(argumentName);
            if (result == null) {
                throw missingException(argumentName);
            }
            return result;
        }

        /**
         * The driver is created once per context from the federation option and reused; cache
         * pages default to 0 and go to init only if the driver is not yet initialized, while
         * repair and read-only modes are applied on every call.
         */
        MinetraSessionIf getSession(boolean readonly, boolean repairMode) {
            if (driver == null) {
                driver = MinetraDriverFactory.getDriver(get(OptionDeclaration.FEDERATION_OPTION));
                int cachePages = getOptionalIntegerArgument(OptionDeclaration.CACHEPAGES_OPTION);
                if (!driver.isInitialized()) {
                    driver.init(cachePages);
                }
            }
            ((FederationDriver) driver).setRepairMode(repairMode);
            MinetraSessionIf session = driver.createSession("command_line_tool");
            session.setReadOnlyMode(readonly);
            return session;
        }

        Cmd.ShellSession getDatabaseContext() {
            return cmdSessionContext;
        }

        /**
         * Swaps the shell session whose console and current path the prompt and library methods
         * use.
         */
        void setDatabaseContext(Cmd.ShellSession databaseContext) {
            this.cmdSessionContext = databaseContext;
        }

        /**
         * Resolves the shell's current path from the database root and requires the result to be a
         * library.
         */
        public MinetraLibraryIf getCurrentLibrary(MinetraSessionIf session) throws MinetraToolException {
            String currentPath = this.cmdSessionContext.currentPath;
            MinetraLibraryChildIf library = session.getDatabase().getRoot().getByPath(currentPath);
            // A path that resolves to nothing raises MinetraException instead of MinetraToolException,
            // so no usage text is printed for it.
            if (library == null) {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, currentPath);
            }
            // 201 is the node type of a library
            if (library.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
                throw new MinetraToolException("Context node " + currentPath + " is not a library");
            }
            return (MinetraLibraryIf) library;
        }
    }

    /**
     * Returns the index of the first argument that is neither an option nor the value of a
     * preceding value option, or -1 when there is none: for ["--federation", "/x/boot", "-v",
     * "backup"] the path is skipped as a value and 3 is returned.
     */
    static int findCommand(String... args) throws MinetraToolException {
        // touches the command table so that the commands are set up before their options are looked up
        Cmd.commands.size();
        boolean nextIsValue = false;
        for (int commandIndex = 0; commandIndex < args.length; commandIndex++) {
            String arg = args[commandIndex];
            if (arg.startsWith("-")) {
                Option argument = null;
                if (arg.startsWith("--")) {
                    String longArg = arg.substring(2);
                    for (Option option : ALL_OPTION_DECLARATIONS) {
                        if (option.getOption().longName.equals(longArg)) {
                            argument = option;
                            break;
                        }
                    }

                    if (argument == null) {
                        throw new MinetraToolException("Invalid option: " + arg);
                    }

                    nextIsValue = argument.hasValue();
                } else {
                    // Any short form other than exactly two characters, including bundled flags
                    // and "-D" property settings, is rejected here.
                    if (arg.length() != 2) {
                        throw new MinetraToolException("Invalid option: " + arg);
                    }

                    char c = arg.charAt(1);

                    for (Option option : ALL_OPTION_DECLARATIONS) {
                        if (option.getOption().shortName == c) {
                            nextIsValue = option.hasValue();
                            argument = option;
                            break;
                        }
                    }

                    if (argument == null) {
                        throw new MinetraToolException("Invalid option: " + arg);
                    }
                }
            } else {
                // Consumes this element as the preceding option's value, then clears the flag so
                // the next plain element can be the command.
                if (nextIsValue) {
                    nextIsValue = false;
                } else {
                    return commandIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Clears only this tool's maps; the static option list and the list-argument flag keep their
     * contents.
     */
    void clearArgs() {
        this.argumentDeclarations.clear();
        this.optionDeclarations.clear();
    }

}
