/*
 * Provides the shared base for command-line tools. Subclasses declare options and positional
 * arguments into ordered maps, and a CommandContext parses an argument array against those
 * declarations. The context merges in values from application properties, environment variables
 * and defaults, preferring command-line values when looking an option up. Parsing also applies -D
 * system properties, checks required and conflicting options, assigns positional arguments
 * (including a trailing list), and redirects the output streams. The context then serves typed
 * option getters, console prompts, usage text and a lazily created driver, while a static registry
 * of all declared options lets findCommandIndex locate the command word in a raw argument array.
 */
package com.minetra.tools;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.Cmd.ShellSession;

import java.io.File;
import java.io.FileOutputStream;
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
 * Base class for client executables
 */
abstract class CommandLineClient
{
    /**
     * Printed by printBanner as the first line of every usage message.
     */
    static final String versionBanner = MinetraVersion.getMinetraVersionNumber() + " command line client (c) 1999-2014 Acme Software Ltd";
    static final String INDENT = "    ";

    private final String description;
    /**
     * Insertion order is kept, so the required-option check and option help follow the order in
     * which a subclass declared the options.
     */
    private final LinkedHashMap<OptionDeclaration, TypedOption> optionSettings = Maps.newLinkedHashMap();
    /**
     * Declaration order is the positional order: the Nth entry receives the Nth unnamed
     * command-line token, or a run of tokens if it is a list argument.
     */
    private final LinkedHashMap<ArgumentDeclaration, ListArgumentSpec> argumentSettings = Maps.newLinkedHashMap();
    /**
     * Set by either variable-argument method; when true, parseCommandLine accepts more unnamed
     * tokens than there are declared arguments instead of rejecting them.
     */
    private boolean hasVariableArguments;
    /**
     * Static and shared by every client instance, so it accumulates the options of all clients
     * that have declared any; findCommandIndex searches it before the command is known, and
     * clearArgs does not empty it.
     */
    static final List<TypedOption> allOptions = Lists.newArrayList();

    protected CommandLineClient(String description) {
        this.description = description;
    }

    /**
     * Called to create the set of user actions by clients
     */
    protected MinetraCommonUserActions createUserActions(CommandContext context) {
        // The streams are read when this is called, so redirection done by parseCommandLine
        // reaches these actions only if parseCommandLine ran first.
        return new MinetraCommonUserActions(MinetraCommonUserActions.INTERFACE_CMDLINE, context.getOut(), context.getErr());
    }

    /**
     * Adds the options common to all tools
     */
    protected void addCommonOptions() {
        addFlagOption(OptionDeclaration.HELP_OPTION, "print this message");
        addFlagOption(OptionDeclaration.VERSION_OPTION, "print the version information and exit");
        addFlagOption(OptionDeclaration.VERBOSE_OPTION, "be extra verbose");
        addFlagOption(OptionDeclaration.DEBUG_OPTION, "print stacktraces");
        addFlagOption(OptionDeclaration.NON_INTERACTIVE_OPTION, "non interactive mode, don't ask for missing parameters");
        addValueOption(OptionDeclaration.STDERR_APPEND_OPTION, "redirect standard error output to a file (append mode)");
        addValueOption(OptionDeclaration.STDERR_OPTION, "redirect standard error output to a file");

        addValueOption(OptionDeclaration.STDOUT_APPEND_OPTION, "redirect standard output to a file (append mode)");
        addValueOption(OptionDeclaration.STDOUT_OPTION, "redirect standard output to a file");

        addValueOption(OptionDeclaration.FEDERATION_OPTION, "federation bootstrap path or URL");
    }

    private void addOption(TypedOption option) {
        // Declaring the same OptionDeclaration twice replaces its map entry, but the shared list
        // gains a second entry.
        optionSettings.put(option.getOption(), option);
        allOptions.add(option);
    }

    /**
     * Add an option that takes a mandatory string value
     */
    protected void addValueOption(OptionDeclaration option, String desc) {
        addOption(option.describe(desc, String.class, true));
    }

    protected void addRequiredValueOption(OptionDeclaration option, String desc) {
        addOption(option.describe(desc, String.class, false));
    }

    /**
     * Add an option that takes a mandatory value, which will be converted to a class instance
     */
    protected void addTypedOption(OptionDeclaration option, String desc, Class<?> clazz) {
        addOption(option.describe(desc, clazz, true));
    }

    protected void addTypedOptionWithClass(OptionDeclaration option, String desc, Class<?> clazz) {
        addOption(option.describe(desc, clazz, true));
    }

    /**
     * Add an option that takes no value
     */
    protected void addFlagOption(OptionDeclaration option, String desc) {
        addOption(option.describeBoolean(desc, true));
    }

    /**
     * The last added argument can take all remaining arguments
     */
    protected void addOptionalVariableArgument(ArgumentDeclaration argument, String desc) {
        // Marks the argument as both optional and a list; with hasVariableArguments set, surplus
        // tokens are collected into it rather than rejected.
        argumentSettings.put(argument, argument.createArgument(desc, true, true));
        hasVariableArguments = true;
    }

    protected void addOptionalArgument(ArgumentDeclaration argument, String desc) {
        argumentSettings.put(argument, argument.createArgument(desc, true, false));
    }

    protected void addRequiredArgument(ArgumentDeclaration argument, String desc) {
        argumentSettings.put(argument, argument.createArgument(desc, false, false));
    }

    protected void addVariableArgument(ArgumentDeclaration argument, String desc) {
        argumentSettings.put(argument, argument.createArgument(desc, false, true));
        hasVariableArguments = true;
    }


    /**
     * Walks the map values up to the index, so each call costs time linear in position; returns
     * null past the last declared argument.
     */
    ListArgumentSpec getArgumentSetting(int position) {
        if (position < argumentSettings.size()) {
            return Iterators.get(argumentSettings.values().iterator(), position);
        }
        return null;
    }

    /**
     * Linear search over this client's options only, not the shared static list; null means the
     * name is unknown to this command.
     */
    TypedOption findOptionByLongName(String name) {
        for (TypedOption arg : optionSettings.values()) {
            if (name.equals(arg.getOption().longName)) {
                return arg;
            }
        }
        return null;
    }

    TypedOption findOptionByShortName(char name) {
        for (TypedOption arg : optionSettings.values()) {
            if (name == arg.getOption().shortName) {
                return arg;
            }
        }
        return null;
    }

    void printBanner(PrintStream ps) {
        ps.println(versionBanner);
    }

    abstract String getCommandName();

    /**
     * Chooses which environment variable supplies the federation option in loadEnvironment;
     * subclasses override it to return true.
     */
    boolean usesFederation() {
        return false;
    }

    String getDescription() {
        return description;
    }

    /**
     * Prints a description of what the tool does
     */
    void printDescription(PrintStream ps) {
        ps.print(INDENT);
        ps.println(description);
        ps.println();
    }

    /**
     * Override to perform the tool functionality
     *
     * @throws Exception
     */
    protected abstract void execute(CommandContext context) throws Exception;

    /**
     * Passes the shell session so prompts can use its console and getLibrary can resolve its
     * current path.
     */
    CommandContext createContext(ShellSession context) {
        return new CommandContext(context);
    }

    /**
     * Stores either command line arguments or values from the environment or the application's properties
     */
    class CommandContext
    {
        /**
         * Options loaded from environment or properties
         */
        private final Map<OptionDeclaration, String> envOptionValues = Maps.newHashMap();
        /**
         * Values given on the command line; lookups check this map before envOptionValues, so an
         * explicit option always overrides the environment, properties or defaults.
         */
        private final Map<OptionDeclaration, String> parsedOptionValues = Maps.newHashMap();
        /**
         * Holds a String for a single argument or a List of Strings for a list argument that
         * absorbed surplus tokens.
         */
        private final Map<ArgumentDeclaration, Object> argumentValues = Maps.newHashMap();
        /**
         * Cached by getDriver so that every session created through this context shares one
         * driver.
         */
        private MinetraDriverIf driver;
        private ShellSession databaseContext;
        private boolean interactive;
        /**
         * Replaced by a file stream when parseCommandLine sees a stdout or stderr redirect option.
         */
        private PrintStream out = System.out;
        private PrintStream err = System.err;

        CommandContext(ShellSession context) {
            this.databaseContext = context;
            // Properties load first and the process environment second, so when both define the
            // same key, the environment value overwrites the property value.
            loadEnvironment(getProperties());
            loadEnvironment(System.getenv());
        }

        /**
         * Subclasses can override this to supply a different property source to the constructor.
         */
        protected Map getProperties() {
            return com.minetra.xDB_10_5_11.ConfigProperties.getProperties();
        }

        PrintStream getOut() {
            return out;
        }

        PrintStream getErr() {
            return err;
        }

        void loadEnvironment(Map<String, String> env) {
            // Federation-aware commands and other commands read the bootstrap location from
            // different variable names, but both store it under the same federation option.
            if (usesFederation()) {
                loadBootstrapFromEnv(env, OptionDeclaration.FEDERATION_OPTION, "MINETRA_FEDERATION");
            } else {
                loadBootstrapFromEnv(env, OptionDeclaration.FEDERATION_OPTION, "MINETRA_BOOTSTRAP");
            }

            loadEnvValue(env, OptionDeclaration.DBNAME_OPTION, "MINETRA_DATABASE");
            loadEnvValue(env, OptionDeclaration.USERNAME_OPTION, "MINETRA_USERNAME");
            loadEnvValue(env, OptionDeclaration.PASSWORD_OPTION, "MINETRA_PASSWORD");

            // The server command reads its own cache-page variable, so a server and a client can
            // be given different cache sizes.
            if (CommandLineClient.this instanceof RunServerCommand) {
                loadEnvValue(env, OptionDeclaration.CACHEPAGES_OPTION, "MINETRA_SERVER_CACHEPAGES");
            } else {
                loadEnvValue(env, OptionDeclaration.CACHEPAGES_OPTION, "MINETRA_CACHEPAGES");
            }

            loadEnvValue(env, OptionDeclaration.PORT_OPTION, "MINETRA_SERVER_PORT");
            loadEnvValue(env, OptionDeclaration.ADDRESS_OPTION, "MINETRA_SERVER_ADDRESS");

            loadEnvValue(env, OptionDeclaration.WEBSERVER_PORT_OPTION, "MINETRA_WEBSERVER_PORT");
            loadEnvValue(env, OptionDeclaration.WEBSERVER_DISABLE_OPTION, "MINETRA_WEBSERVER_DISABLE");
            loadEnvValue(env, OptionDeclaration.WEBSERVER_ADDRESS_OPTION, "MINETRA_WEBSERVER_ADDRESS");

            loadEnvValue(env, OptionDeclaration.DISABLE_WEBADMIN_OPTION, "MINETRA_WEBSERVER_NO_WEBADMIN");

            loadEnvValue(env, OptionDeclaration.STDOUT_OPTION, "MINETRA_STDOUT");
            loadEnvValue(env, OptionDeclaration.STDOUT_APPEND_OPTION, "MINETRA_STDOUT_APPEND");

            loadEnvValue(env, OptionDeclaration.STDERR_OPTION, "MINETRA_STDERR");
            loadEnvValue(env, OptionDeclaration.STDERR_APPEND_OPTION, "MINETRA_STDERR_APPEND");
        }

        /**
         * Stores the bootstrap value as given, except when a relative, nonexistent path can be
         * found beside the rc file named by another variable.
         */
        private void loadBootstrapFromEnv(Map<String, String> env, OptionDeclaration option, String keyName) {
            String bootstrap = trimToNull(env.get(keyName));
            if (bootstrap != null) {
                try {
                    URI uri = new URI(bootstrap);
                    // Example: a value of boot.xml that is not absolute and does not exist in the
                    // working directory, with the rc variable set to /home/u/.rc, is checked as
                    // /home/u/boot.xml and stored as that absolute path if the file exists.
                    if (!uri.isAbsolute() && !new File(bootstrap).exists()) {
                        String rcLocation = trimToNull(env.get("XHIVERC"));
                        if (rcLocation != null) {
                            // A bare rc file name has no parent, so there is nothing to resolve
                            // against and the original value is kept.
                            File rcPath = new File(rcLocation).getParentFile();
                            if (rcPath != null) { 
                                File file = new File(rcPath, bootstrap);
                                if (file.exists()) {
                                    // Returning here skips the fallback store below, so the
                                    // resolved path is not overwritten by the raw value.
                                    envOptionValues.put(option, file.getAbsolutePath());
                                    return;
                                }
                            }
                        }
                    }
                } catch (URISyntaxException use) {
                    // Ignored; the value is used as given
                } catch (SecurityException se) {
                    // Ignored; the value is used as given
                }

                // Reached when the value is absolute, exists as given, cannot be resolved beside
                // the rc file, or could not be parsed as a URI.
                envOptionValues.put(option, bootstrap);
            }
        }

        private void loadEnvValue(Map<String, String> env, OptionDeclaration option, String envName) {
            // Blank or whitespace-only variables are treated as absent, so they never mask a value
            // loaded from an earlier source.
            String envVar = trimToNull(env.get(envName));
            if (envVar != null) {
                envOptionValues.put(option, envVar);
            }
        }

        private String trimToNull(String text) {
            if (text == null) {
                return null;
            }
            String trimmed = text.trim();
            if (trimmed.length() == 0) {
                return null;
            }
            return trimmed;
        }

        /**
         * Defaults go into the same map as environment values and overwrite any entry with the
         * same key, but command-line values still take precedence at lookup.
         */
        void setDefaults(Map<OptionDeclaration, String> defaults) {
            this.envOptionValues.putAll(defaults);
        }

        /**
         * Tokens are classified in one pass: -D properties, long options, clusters of short
         * options, option values and unnamed arguments. After the pass it checks for a dangling
         * option, required options, missing or surplus arguments and conflicts, then assigns
         * positional arguments and opens redirect files. The returned map is the context's own
         * command-line map, not a copy.
         */
        Map<OptionDeclaration, String> parseCommandLine(String... args) throws MinetraToolException {
            TypedOption option = null;
            List<String> unnamedArgs = Lists.newArrayListWithCapacity(2);
            boolean acceptOptions = true;

            for (int i = 0; i < args.length; i++) {
                String element = args[i];
                assert element != null : "Null element in argument sequence";
                // This test comes before the short-option branch, so any token starting with -D is
                // taken as a system property and never as a short option D.
                if (acceptOptions && element.startsWith("-D")) {
                    int equals = element.indexOf('=');
                    // Example: -Dfoo=bar sets property foo to bar, while -Dfoo with no equals sign
                    // sets foo to the empty string.
                    String propertyName = equals == -1 ? element.substring(2) : element.substring(2, equals);

                    String propertyValue = equals == -1 ? "" : element.substring(equals + 1);
                    System.setProperty(propertyName, propertyValue);
                } else if (acceptOptions && element.startsWith("--")) {
                    // A bare double dash ends option parsing, so every later token, including ones
                    // starting with a dash, becomes an unnamed argument or an option value.
                    if ("--".equals(element)) {
                        acceptOptions = false;
                    } else {
                        String optionName = element.substring(2);
                        option = resolveOption(option, findOptionByLongName(optionName), "--", optionName);
                    }
                } else if (acceptOptions && element.startsWith("-")) {
                    String opts = element.substring(1);
                    // Each character is resolved in turn; because resolveOption rejects a new
                    // option while one still awaits its value, only the last character of a
                    // cluster may take a value.
                    for (char c : opts.toCharArray()) {
                        option = resolveOption(option, findOptionByShortName(c), "-", String.valueOf(c));
                    }
                } else if (option == null) {
                    unnamedArgs.add(element);
                } else {
                    // A token that follows a value-taking option is consumed as that option's
                    // value even if it would otherwise be a positional argument.
                    option.validateValue(element);

                    parsedOptionValues.put(option.getOption(), element);
                    option = null;
                }
            }
            // An option that takes a value, seen as the last token, leaves option set here.
            if (option != null) {
                throw new MinetraToolException("Expected a value for " + option.getOption().longName);
            }

            for (TypedOption opt : optionSettings.values()) {
                if (!opt.optional && !parsedOptionValues.containsKey(opt.getOption())) {
                    // A required option is also satisfied by an environment, property or default
                    // value, so it need not appear on the command line.
                    if (!envOptionValues.containsKey(opt.declaration)) {
                        throw missingOptionException(opt.getOption());
                    }
                }
            }

            // Positive means fewer tokens than declared arguments, negative means surplus tokens.
            int missingArgs = argumentSettings.size() - unnamedArgs.size();
            if (missingArgs > 0) {
                // Each optional argument can absorb one missing slot; the first loop stops as soon
                // as the optional ones cover the shortfall.
                int nonOptionalMissingArgs = missingArgs;
                for (int i = 0; i < argumentSettings.size(); ++i) {
                    ListArgumentSpec arg = getArgumentSetting(i);
                    if (arg.optional) {
                        --nonOptionalMissingArgs;
                    }

                    if (nonOptionalMissingArgs == 0) {
                        break;
                    }
                }

                // Example: declared A required, B optional, C required with one token gives two
                // missing and one left after B; argc starts at 1, A takes it, C drives argc to -1,
                // so checkMissingArguments(2) reports C.
                if (nonOptionalMissingArgs > 0) {
                    int argc = unnamedArgs.size();
                    for (int i = 0; i < argumentSettings.size(); ++i) {
                        ListArgumentSpec arg = getArgumentSetting(i);
                        if (!arg.optional) {
                            if (--argc < 0) {
                                checkMissingArguments(i);
                            }
                        }
                    }
                }
            }

            // Example: two declared arguments and four tokens without a variable argument reports
            // the third and fourth tokens as unexpected.
            if (missingArgs < 0 && !hasVariableArguments) {
                throw new MinetraToolException("Unexpected argument(s): " + unnamedArgs.subList(argumentSettings.size(),
                        unnamedArgs.size()));
            }

            // Tokens beyond the declared count; a list argument absorbs this many in addition to
            // its own token.
            int additionalArgs = unnamedArgs.size() - argumentSettings.size();
            for (int i = 0, argIdx = 0; i < argumentSettings.size() && argIdx < unnamedArgs.size(); ++i) {
                ListArgumentSpec argument = getArgumentSetting(i);
                // When tokens are short, optional arguments other than the last are skipped so
                // that later required arguments still get values. Example: A, optional B, C with
                // tokens x and y gives A=x and C=y and leaves B unset.
                if (argument.optional && additionalArgs < 0 && i < (argumentSettings.size() - 1)) {
                    continue;
                }

                // Example: A then list L with tokens a b c d gives an additionalArgs of 2, so A=a
                // and L receives the sublist b c d, which is a view over the token list.
                if (argument.isList() && additionalArgs > 0) {
                    List<String> argSubList = unnamedArgs.subList(argIdx, argIdx + additionalArgs + 1);
                    argumentValues.put(argument.declaration, argSubList);
                    argIdx += 1 + additionalArgs;
                } else {
                    String element = unnamedArgs.get(argIdx++);
                    argumentValues.put(argument.declaration, element);
                }
            }

            // Computed after parsing so that a non-interactive flag from either the command line
            // or the environment turns prompting off.
            interactive = !getBooleanOption(OptionDeclaration.NON_INTERACTIVE_OPTION);

            // Only explicitly given options are checked for conflicts, so an environment value
            // cannot conflict with a command-line option.
            Set<OptionDeclaration> keySet = parsedOptionValues.keySet();
            for (ImmutableSet<OptionDeclaration> conflicts : OptionDeclaration.CONFLICTING_OPTION_SETS) {
                Sets.SetView<OptionDeclaration> intersection = Sets.intersection(conflicts, keySet);
                if (intersection.size() > 1) {
                    throw new MinetraToolException("These options conflict with each other: " + intersection);
                }
            }

            // The append form wins when both forms are present, and environment values count
            // because isOptionPresent checks both sources.
            if (isOptionPresent(OptionDeclaration.STDERR_APPEND_OPTION)) {
                err = openOutputFile(getOptionValue(OptionDeclaration.STDERR_APPEND_OPTION), true);
            } else if (isOptionPresent(OptionDeclaration.STDERR_OPTION)) {
                err = openOutputFile(getOptionValue(OptionDeclaration.STDERR_OPTION), false);
            }

            if (isOptionPresent(OptionDeclaration.STDOUT_APPEND_OPTION)) {
                out = openOutputFile(getOptionValue(OptionDeclaration.STDOUT_APPEND_OPTION), true);
            } else if (isOptionPresent(OptionDeclaration.STDOUT_OPTION)) {
                out = openOutputFile(getOptionValue(OptionDeclaration.STDOUT_OPTION), false);
            }

            return parsedOptionValues;
        }

        private PrintStream openOutputFile(String file, boolean append) throws MinetraToolException {
            try {
                FileOutputStream fos = new FileOutputStream(file, append);
                // Autoflush is on, so each println reaches the file without an explicit flush.
                return new PrintStream(fos, true);
            } catch (IOException ioe) {
                throw new MinetraToolException("Failed to open file '" + file + "' for writing: ", ioe);
            }
        }

        /**
         * Lists every required argument from startingFrom to the end, comma-separated, and throws
         * only if there is at least one.
         */
        private void checkMissingArguments(int startingFrom) throws MinetraToolException {
            String message = "Missing argument(s) : ";
            int missingNonOptional = 0;
            for (int i = startingFrom; i < argumentSettings.size(); ++i) {
                ListArgumentSpec arg = getArgumentSetting(i);
                if (!arg.optional) {
                    ++missingNonOptional;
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
         * Returns the option that now awaits a value, or null if the new option is a flag, which
         * is recorded as "true" at once.
         */
        private TypedOption resolveOption(TypedOption oldArgument, TypedOption newArgument, String prefix,
                                          String argumentName) throws MinetraToolException {
            // Reached when an option that needs a value is directly followed by another option
            // token.
            if (oldArgument != null) {
                throw new MinetraToolException("Expected a value for " + oldArgument.getOption().longName +
                        " instead of new option " +
                        argumentName);
            }
            if (newArgument == null) {
                throw new MinetraToolException("Invalid option: " + prefix + argumentName);
            } else if (!newArgument.hasValue()) {
                parsedOptionValues.put(newArgument.getOption(), "true");
                return null;
            }
            return newArgument;
        }

        boolean isOptionPresent(OptionDeclaration option) {
            // True for options from the command line, the environment, properties or defaults.
            return wasOptionSpecified(option) || envOptionValues.containsKey(option);
        }

        boolean wasOptionSpecified(OptionDeclaration option) {
            return parsedOptionValues.containsKey(option);
        }

        String getOptionValue(OptionDeclaration option) {
            return lookupOptionValue(option);
        }

        boolean getBooleanOption(OptionDeclaration option) {
            // Boolean.parseBoolean gives false for null and for anything but a case-insensitive
            // "true", so an unset flag reads as false.
            String value = lookupOptionValue(option);
            return Boolean.parseBoolean(value);
        }

        /**
         * Command-line value first, then environment, property or default; null when none was
         * given.
         */
        private String lookupOptionValue(OptionDeclaration option) {
            String value = parsedOptionValues.get(option);
            if (value == null) {
                value = envOptionValues.get(option);
            }
            return value;
        }

        String getRequiredOption(OptionDeclaration option) throws MinetraToolException {
            String value = lookupOptionValue(option);
            if (value == null) {
                throw missingOptionException(option);
            }
            return value;
        }

        int getIntOption(OptionDeclaration option) {
            return Integer.valueOf(lookupOptionValue(option));
        }

        /**
         * Returns null when the argument received no token; a list argument that absorbed surplus
         * tokens throws here, and getArgumentValues must be used for it instead.
         */
        String getArgument(ArgumentDeclaration argument) {
            Object value = argumentValues.get(argument);
            if (value == null) {
                return null;
            } else {
                if (value instanceof List<?>) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                            "Value for argument " + argument + " is a list");
                } else {
                    return value.toString();
                }
            }
        }

        String getRequiredArgument(ArgumentDeclaration option) throws MinetraToolException {
            String value = getArgument(option);
            if (value == null) {
                throw missingArgumentException(option);
            }
            return value;
        }

        List<String> getArgumentList(ArgumentDeclaration argument) {
            return getArgumentValues(argument);
        }

        /**
         * With the debug option the full stack trace goes to System.err; otherwise a single line
         * is printed to err, which may be a redirected file.
         */
        void reportError(Throwable t) {
            if (getBooleanOption(OptionDeclaration.DEBUG_OPTION)) {
                t.printStackTrace();
            } else {
                err.println("** ERROR : " +t.getClass().getName() + ": " + t.getMessage() + " **");
            }
            // Usage is printed only for tool exceptions, which come from bad command-line input,
            // and it goes to out rather than err.
            if (t instanceof MinetraToolException) {
                err.println();
                printUsage(out);
            }
        }

        /**
         * Prints the usage description of the tool to <code>ps</code>
         */
        void printUsage(PrintStream ps) {
            // Optional arguments appear in brackets in the synopsis, for example "backup [options]
            // A [B]".
            printBanner(ps);
            ps.print("usage:  xdb ");
            ps.print(getCommandName());

            if (optionSettings.size() > 0) {
                ps.print(" [options] ");
            }

            Iterator<ListArgumentSpec> iter = argumentSettings.values().iterator();
            while (iter.hasNext()) {
                ListArgumentSpec argument = iter.next();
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
            printDescription(ps);
            ps.println("Options:");
            // Arguments are printed in declaration order and options in reverse declaration order,
            // because of the reversed flag.
            printArgumentHelp(ps, false, argumentSettings.values().iterator());
            printOptionHelpEntries(ps, true, optionSettings.values().iterator());
        }

        /**
         * Recursion makes the order selectable: printing before the recursive call gives
         * declaration order, and printing after it gives reverse order; recursion depth equals the
         * number of entries.
         */
        private void printArgumentHelp(PrintStream ps, boolean reversed, Iterator<ListArgumentSpec> iterator) {
            if (!iterator.hasNext()) {
                return;
            }
            ListArgumentSpec argument = iterator.next();
            Object value = argumentValues.get(argument.declaration);
            if (!reversed) {
                argument.printHelp(ps, value);
            }
            if (iterator.hasNext()) {
                printArgumentHelp(ps, reversed, iterator);
            }
            if (reversed) {
                argument.printHelp(ps, value);
            }
        }

        void printOptionHelp(PrintStream ps) {
            printOptionHelpEntries(ps, true, optionSettings.values().iterator());
        }

        /**
         * Same recursion scheme as printArgumentHelp, except the value shown can fall back to the
         * environment.
         */
        private void printOptionHelpEntries(PrintStream ps, boolean reversed, Iterator<TypedOption> iterator) {
            if (!iterator.hasNext()) {
                return;
            }
            TypedOption option = iterator.next();
            Object value = argumentValues.get(option.declaration);
            if (!reversed) {
                option.printHelp(ps, value);
            }
            if (iterator.hasNext()) {
                printOptionHelpEntries(ps, reversed, iterator);
            }

            // This fallback runs after the forward-order print, so only reversed mode, which
            // printUsage and printOptionHelp use, shows environment values.
            if (value == null) { // no value found, take it from the environment
                value = envOptionValues.get(option.declaration);
            }
            if (reversed) {
                option.printHelp(ps, value);
            }
        }

        void log(String message) {
            out.println(message);
        }

        void verbose(String string) {
            if (getBooleanOption(OptionDeclaration.VERBOSE_OPTION)) {
                log(string);
            }
        }

        /**
         * Temporarily swaps the shared console's prompt and turns off history so that typed
         * answers, including passwords, are not recorded.
         */
        private String readConsoleLine(String prompt, boolean password) throws IOException {
            ConsoleReader consoleReader = databaseContext.getConsole();
            String promptBackup = consoleReader.getPrompt();
            try {
                consoleReader.setHistoryEnabled(false);
                consoleReader.setPrompt(prompt);

                try {
                    if (password) {
                        // A null prompt argument keeps the prompt set above, and each typed
                        // character is echoed as an asterisk.
                        return consoleReader.readLine(null, '*');
                    } else {
                        return consoleReader.readLine();
                    }
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            } finally {
                // Runs on every exit path, so the shell's own prompt and history are restored even
                // when reading fails.
                consoleReader.setHistoryEnabled(true);
                consoleReader.setPrompt(promptBackup);
            }
        }

        /**
         * In non-interactive mode every confirmation is answered yes automatically.
         */
        boolean confirm(String prompt) {
            if (!interactive) {
                return true;
            } else {
                try {
                    String confirm = readConsoleLine(prompt, false);
                    // Only y or yes, in any case, confirms; end of input yields null, which counts
                    // as a refusal.
                    if (confirm != null &&
                            ("y".equals(confirm.toLowerCase()) || "yes".equals(confirm.toLowerCase()))) {
                        return true;
                    }
                } catch (IOException ioe) {
                }
                return false;
            }
        }

        /**
         * Without interactive mode the username cannot be asked for, so it is reported as a
         * missing option.
         */
        String promptUsername(String prompt) throws MinetraToolException {
            if (!interactive) {
                throw missingOptionException(OptionDeclaration.USERNAME_OPTION);
            } else {
                try {
                    return readConsoleLine(prompt, false);
                } catch (IOException ioe) {
                    err.println("Failed to read from console");
                    throw missingOptionException(OptionDeclaration.USERNAME_OPTION);
                }
            }
        }

        String promptPassword(String prompt) throws MinetraToolException {
            if (!interactive) {
                throw missingOptionException(OptionDeclaration.PASSWORD_OPTION);
            } else {
                try {
                    return readConsoleLine(prompt, true);
                } catch (IOException ioe) {
                    err.println("Failed to read from console");
                    throw missingOptionException(OptionDeclaration.PASSWORD_OPTION);
                }
            }
        }

        /**
         * A missing or empty value yields 0; any other non-numeric text makes Integer.parseInt
         * throw NumberFormatException.
         */
        int getIntOptionOrZero(OptionDeclaration argumentName) {
            String arg = getOptionValue(argumentName);
            if (arg == null || "".equals(arg)) {
                return 0;
            } else {
                return Integer.parseInt(arg);
            }
        }

        long getLongOptionOrZero(OptionDeclaration argumentName) {
            String arg = getOptionValue(argumentName);
            if (arg == null || "".equals(arg)) {
                return 0;
            } else {
                return Long.parseLong(arg);
            }
        }

        /**
         * Unlike getIntOptionOrZero, an empty string is passed to parseInt and fails there rather
         * than reading as 0.
         */
        int getRequiredIntOption(OptionDeclaration argumentName) throws MinetraToolException {
            String arg = getOptionValue(argumentName);
            if (arg == null) {
                throw missingOptionException(argumentName);
            } else {
                return Integer.parseInt(arg);
            }
        }

        long getRequiredLongOption(OptionDeclaration argumentName) throws MinetraToolException {
            String arg = getOptionValue(argumentName);
            if (arg == null) {
                throw missingOptionException(argumentName);
            } else {
                return Long.parseLong(arg);
            }
        }

        private MinetraToolException missingArgumentException(ArgumentDeclaration argumentName) {
            return new MinetraToolException("Missing argument(s) : " + argumentName.name);
        }

        private MinetraToolException missingOptionException(OptionDeclaration option) {
            return new MinetraToolException("Missing options(s) : " + option.longName);
        }

        /**
         * Wraps a single token in a new one-element list; returns null when the argument received
         * no value.
         */
        List<String> getArgumentValues(ArgumentDeclaration argumentName) {
            Object object = argumentValues.get(argumentName);
            List<String> result = null;
            if (object instanceof List<?>) {
                result = (List<String>) object;
            } else if (object instanceof String) {
                result = Lists.newArrayList((String) object);
            }
            return result;
        }

        List<String> getRequiredArgumentValues(ArgumentDeclaration argumentName) throws MinetraToolException {
            List<String> result = getArgumentValues(argumentName);
            if (result == null) {
                throw missingArgumentException(argumentName);
            } else {
                return result;
            }
        }

        /**
         * Sessions share the cached driver; repair mode is set on that driver before the session
         * is created, so it also affects later sessions from the same driver.
         */
        final MinetraSessionIf createSession(boolean readonly, boolean repairMode) throws Exception {
            MinetraDriverIf activeDriver = getDriver();
            ((com.minetra.core.FederationDriver) activeDriver).setRepairMode(repairMode);
            MinetraSessionIf session = activeDriver.createSession("command_line_tool");
            session.setReadOnlyMode(readonly);
            return session;
        }

        /**
         * Creates the driver on first use and returns the same instance afterwards for this
         * context.
         */
        final MinetraDriverIf getDriver() throws Exception {
            if (driver == null) {
                driver = createDriver();
            }

            return driver;
        }

        /**
         * An unset cache-pages option becomes 0 through getIntOptionOrZero; the bootstrap location
         * may be null if neither the command line nor the environment supplied it.
         */
        MinetraDriverIf createDriver() throws Exception {
            String boot = getOptionValue(OptionDeclaration.FEDERATION_OPTION);
            int size = getIntOptionOrZero(OptionDeclaration.CACHEPAGES_OPTION);
            return FederationSupport.getInstance().getDriver(boot, size);
        }

        ShellSession getDatabaseContext() {
            return databaseContext;
        }

        void setDatabaseContext(ShellSession databaseContext) {
            this.databaseContext = databaseContext;
        }

        /**
         * Resolves the shell's current path from the database root; a missing node and a
         * non-library node raise different exception types.
         */
        public MinetraLibraryIf getLibrary(MinetraSessionIf session) throws MinetraToolException {
            String currentPath = databaseContext.getCurrentPath();
            MinetraLibraryChildIf library = session.getDatabase().getRoot().getByPath(currentPath);
            if (library == null) {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, currentPath);
            } else if (library.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
                throw new MinetraToolException("Context node " + currentPath + " is not a library");
            } else {
                return (MinetraLibraryIf) library;
            }
        }
    }

    /**
     * Scans a raw argument array for the first token that is neither an option nor the value of
     * the preceding option, checking options against the shared static list of every client's
     * options. Example: if --x takes a value, then --x v cmd returns 2. Returns -1 when no such
     * token exists.
     */
    static int findCommandIndex(String... args) throws MinetraToolException {
        int numCommands = Cmd.commands.size();
        int commandIndex = 0;
        boolean nextIsValue = false;

        while (commandIndex < args.length) {
            String arg = args[commandIndex];
            if (arg.startsWith("-")) {
                TypedOption argument = null;
                if (arg.startsWith("--")) {
                    String longArg = arg.substring(2);
                    for (TypedOption candidate : allOptions) {
                        if (candidate.getOption().longName.equals(longArg)) {
                            argument = candidate;
                            break;
                        }
                    }
                    if (argument == null) {
                        throw new MinetraToolException("Invalid option: " + arg);
                    }

                    nextIsValue = argument.hasValue();
                } else if (arg.length() == 2) {
                    char c = arg.charAt(1);
                    boolean found = false;
                    for (TypedOption option : allOptions) {
                        if (option.getOption().shortName == c) {
                            found = true;
                            nextIsValue = option.hasValue();
                            break;
                        }
                    }

                    if (!found) {
                        throw new MinetraToolException("Invalid option: " + arg);
                    }
                } else {
                    throw new MinetraToolException("Invalid option: " + arg);
                }
            } else {
                // A non-option token that is not consumed as an option value is taken as the
                // command.
                if (!nextIsValue) {
                    return commandIndex;
                }

                // The value has been consumed, so the next plain token can be the command again.
                nextIsValue = false;
            }
            commandIndex++;
        }

        return -1;
    }

    /**
     * Removes only this client's declarations; the shared static option list keeps its entries.
     */
    void clearArgs() {
        argumentSettings.clear();
        optionSettings.clear();
    }
}
