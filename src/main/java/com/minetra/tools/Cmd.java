package com.minetra.tools;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jline.Terminal;
import jline.TerminalFactory;
import jline.UnixTerminal;
import jline.console.ConsoleReader;
import jline.console.history.FileHistory;

/**
 * The main class of the xDB command line utility. This class deals with parsing the command line, handling built in modes like 'version' and
 * 'help', as well as running the current command.
 *
 * <p>
 * In general a tool only needs to handle the following tasks:
 * <ol>
 * <li>Register option and argument declarations that the tool can handle
 * <li>Provide a unique command name.
 * <li>implement the tool logic
 * <li>Add the new tool to the static block below.
 * </ol>
 *
 *
 */
public final class Cmd {

	/**
	 * Dummy root command which contains the common options. this is only used internally for parsing the command line for interactive tools,
	 * not invoked as a command.
	 */
	private static final class RootCommand extends CommandLineClient {

		/**
		 * no-arg constructor.
		 */
		private RootCommand() {
			// Only parses the global options for shell mode. It is never added to the command map,
			// so its empty name cannot collide with a real command.
			super("xDB command line");
		}

		@Override
		protected void addCommonOptions() {
			super.addCommonOptions();
			addFlagOption(OptionDeclaration.READ_WRITE_OPTION, "use a read/write transaction");
			addTypedOptionWithClass(OptionDeclaration.CACHEPAGES_OPTION, "cachepages for the DB session", Integer.class);
			addValueOption(OptionDeclaration.DBNAME_OPTION, "database name");
			addValueOption(OptionDeclaration.PASSWORD_OPTION, "password");
			addValueOption(OptionDeclaration.USERNAME_OPTION, "username");
			// Optional so that the global options parse whether or not a command name follows
			// them.
			addOptionalArgument(ArgumentDeclaration.COMMAND_ARGUMENT, "the command to run");
		}

		@Override
		String getCommandName() {
			return "";
		}

		@Override
		protected void execute(com.minetra.tools.CommandLineClient.CommandContext commandContext) throws Exception {
		}

	}

	/**
	 * Context to store the user input between single commands (login, user name, current path)
	 *
	 */
	static class ShellSession {

		private ConsoleReader console;
		String currentPath = "/";
		String username;
		String password;
		String dbName;

		public ConsoleReader getConsole() throws IOException {
			// The console is created lazily on first use, so one-off commands that never prompt do
			// not set up a terminal.
			if (console == null) {
				console = Cmd.createConsole();
			}
			return console;
		}

		String getUsername() {
			return username;
		}

		void setUsername(String username) {
			this.username = username;
		}

		String getPassword() {
			return password;
		}

		void setPassword(String password) {
			this.password = password;
		}

		void updatePrompt(String fullPath) {
			// Before the console exists there is no prompt to update, so this is a silent no-op.
			if (console == null) {
				return;
			}
			// The root path gets the short prompt. Every other path is shown, e.g. "xdb /lib > ".
			if ("/".equals(fullPath)) {
				console.setPrompt("xdb> ");
			} else {
				console.setPrompt("xdb " + fullPath + " > ");
			}
		}

		String getCurrentPath() {
			return currentPath;
		}

		void setCurrentPath(String currentPath) {
			this.currentPath = currentPath;
		}

		String getDbName() {
			return dbName;
		}

		void setDbName(String dbName) {
			this.dbName = dbName;
		}
	}

	/**
	 * The dummy root command.
	 */
	final static CommandLineClient rootCommand = new RootCommand();

	/**
	 * Help command, kept in a field as it is invoked directly for the help option.
	 */
	private static final HelpTool helpCommand = new HelpTool();

	/**
	 * The map of commands. Each line adds a new tool to the map.
	 */
	final static ImmutableMap<String, CommandLineClient> commands;
	static {
		// Static initializers run in textual order, so rootCommand and helpCommand are already set
		// here. The Guava builder's build() throws on a duplicate key, so every command name must
		// be unique or class loading fails. Ls(false)/Ls(true) give "ls"/"ll".
		ImmutableMap.Builder<String, CommandLineClient> builder = ImmutableMap.builder();

		Cmd.registerCommand(builder, new AddNodeCommand());
		Cmd.registerCommand(builder, new RemoveNodeCommand());
		Cmd.registerCommand(builder, new UpdateNodeCommand());
		Cmd.registerCommand(builder, new AddLogDirectoryCommand());
		Cmd.registerCommand(builder, new RemoveLogDirectoryCommand());
		Cmd.registerCommand(builder, new BackupCommand());
		Cmd.registerCommand(builder, new BackupLibraryCommand());
		Cmd.registerCommand(builder, new SetLibraryStateCommand());
		Cmd.registerCommand(builder, new SegmentCommand());
		Cmd.registerCommand(builder, new AddSegmentCommand());
		Cmd.registerCommand(builder, new AddFileCommand());
		Cmd.registerCommand(builder, new SetSegmentMaxSizeCommand());
		Cmd.registerCommand(builder, new RemoveSegmentCommand());
		Cmd.registerCommand(builder, new ForceRemoveSegmentTool());
		Cmd.registerCommand(builder, new AttachLibraryCommand());
		Cmd.registerCommand(builder, new DetachLibraryTool());
		Cmd.registerCommand(builder, new ForceDetachTool());
		Cmd.registerCommand(builder, new AddBindingCommand());
		Cmd.registerCommand(builder, new ChangeBindingCommand());
		Cmd.registerCommand(builder, new RemoveBindingCommand());
		Cmd.registerCommand(builder, new UnusableLibrariesCommand());
		Cmd.registerCommand(builder, new UnusableIndexesCommand());
		Cmd.registerCommand(builder, new BackupMetadataCommand());
		Cmd.registerCommand(builder, new CreateDatabaseTool());
		Cmd.registerCommand(builder, new CheckDatabaseCommand());
		Cmd.registerCommand(builder, new CheckLibraryChildCommand());
		Cmd.registerCommand(builder, new CheckFederationCommand());
		Cmd.registerCommand(builder, new CheckNodeCommand());
		Cmd.registerCommand(builder, new BlacklistRepairCommand());
		Cmd.registerCommand(builder, new MappingRepairCommand());
		Cmd.registerCommand(builder, new SegmentsRepairCommand());
		Cmd.registerCommand(builder, new MergeRepairCommand());
		Cmd.registerCommand(builder, new AddBlackNodeCommand());
		Cmd.registerCommand(builder, new ShrinkSegmentsCommand());
		Cmd.registerCommand(builder, new RemoveBlackNodeCommand());
		Cmd.registerCommand(builder, new SetUsableCommand());
		Cmd.registerCommand(builder, new IndexSummaryStatisticsCommand());
		Cmd.registerCommand(builder, new LuceneIndexStatisticsCommand());
		Cmd.registerCommand(builder, new BlacklistStatisticsCommand());
		Cmd.registerCommand(builder, new LibraryStatisticsCommand());
		Cmd.registerCommand(builder, new MinetraCreateFederation());
		Cmd.registerCommand(builder, new CreateReplicaTool());
		Cmd.registerCommand(builder, new DeleteDatabaseTool());
		Cmd.registerCommand(builder, new FederationSetTool());
		Cmd.registerCommand(builder, helpCommand);
		Cmd.registerCommand(builder, new ConfigureFederationTool());
		Cmd.registerCommand(builder, new InputEncodingRepairCommand());
		Cmd.registerCommand(builder, new RepairDeserializedVersionsCommand());
		Cmd.registerCommand(builder, new RepairSearchableCommand());
		Cmd.registerCommand(builder, new RestoreFederationCommand());
		Cmd.registerCommand(builder, new RestoreLibraryCommand());
		Cmd.registerCommand(builder, new SessionInfoCommand());
		Cmd.registerCommand(builder, new StatisticsMonitorCommand());
		Cmd.registerCommand(builder, new SuspendDiskWritesCommand());
		Cmd.registerCommand(builder, new RunServerCommand(false));
		Cmd.registerCommand(builder, new RunServerCommand(true));
		Cmd.registerCommand(builder, new StopServerCommand());

		Cmd.registerCommand(builder, new ImportCommand());
		Cmd.registerCommand(builder, new AdminCommand());
		Cmd.registerCommand(builder, new CatCommand());
		Cmd.registerCommand(builder, new Ls(false));
		Cmd.registerCommand(builder, new Ls(true));
		Cmd.registerCommand(builder, new MkdirCommand());
		Cmd.registerCommand(builder, new PutCommand());
		Cmd.registerCommand(builder, new RemoveCommand());
		Cmd.registerCommand(builder, new MoveCommand());
		Cmd.registerCommand(builder, new ChangeDirectoryCommand());
		Cmd.registerCommand(builder, new XQueryCommand());
		Cmd.registerCommand(builder, new CleanLibraryCommand());
		Cmd.registerCommand(builder, new CleanDatabaseCommand());
		Cmd.registerCommand(builder, new IndexInConstructionTool());

		commands = builder.build();

		// Common options are added only after every command has been built, the root command
		// included.
		for (CommandLineClient cmd : commands.values()) {
			cmd.addCommonOptions();
		}
		rootCommand.addCommonOptions();
	}

	/**
	 * If <b>true</b>, errors end the JVM with System.exit, otherwise a RuntimeException is thrown.
	 */
	public static boolean exitOnError = true;

	/**
	 * The session associated to this command line runner.
	 */
	private final ShellSession session = new ShellSession();

	/**
	 * Global options in shell mode.
	 */
	private Map<OptionDeclaration, String> parsedOptions;

	/**
	 * Private constructor. Parses the global command line options and returns. The main method then runs the shell mode.
	 *
	 * @param args arguments to the "main" entry point
	 * @throws Exception if handling the arguments fails
	 */
	private Cmd(String[] args) throws Exception {
		parseArguments(args);
	}

	/**
	 * Parses the command line arguments and returns a list of the parsed global options.
	 *
	 * @param args the command line arguments to parse
	 * @return the parsed options
	 * @throws Exception if parsing the arguments resulted in an error
	 */
	private Map<OptionDeclaration, String> parseArguments(String[] args) throws Exception {
		// Only the global options and an optional command name are accepted here. Anything a
		// specific command needs must be parsed by that command.
		CommandLineClient dummy = rootCommand;
		CommandLineClient.CommandContext context = dummy.createContext(this.session);
		try {
			this.parsedOptions = context.parseCommandLine(args);
		} catch (MinetraToolException e) {
			context.reportError(e);
			// exitWithError never returns normally: it either ends the JVM or throws.
			exitWithError(1, e);
			this.parsedOptions = Collections.emptyMap();
		}
		// A version or help request ends the program with code 0. With exitOnError false, this
		// shows up as a RuntimeException that carries code 0.
		if (handleGlobalOptions()) {
			exitWithError(0, null);
		}
		return this.parsedOptions;
	}

	/**
	 * Create a command line console for interactive use with the xDB tool. This console reads the command arguments from standard input and
	 * makes command line completion available, it also keeps its history in ~/.xdb_history.
	 *
	 * @return the {@link ConsoleReader} to read the user input
	 * @throws IOException if initialising the console fails
	 */
	private static ConsoleReader createConsole() throws IOException {
		List<String> commandNames = new ArrayList<String>();
		commandNames.addAll(Cmd.commands.keySet());

		// Must run before the ConsoleReader is created so the factory picks this terminal class on
		// Windows.
		TerminalFactory.registerFlavor(TerminalFactory.Flavor.WINDOWS, WindowsCommandLineTerminal.class);

		ConsoleReader console = new ConsoleReader();

		File historyFile = new File(new File(System.getProperty("user.home")), ".xdb_history");
		// A missing or unreadable history file is not fatal. The shell simply runs without
		// history.
		try {
			console.setHistory(new FileHistory(historyFile));
		} catch (IOException e) {
			System.err.println("Error accessing history file, no history available: " + e.getMessage());
		}

		console.setPrompt("xdb> ");
		// Completion offers only the command names, as registered at class load.
		console.addCompleter(new CandidateCompleter(commandNames));
		console.setCompletionHandler(new CompletionHandler());
		return console;
	}

	/**
	 * Adds a command to the map of tools.
	 *
	 * @param builder the command map builder
	 * @param tool the command to add
	 */
	private static void registerCommand(ImmutableMap.Builder<String, CommandLineClient> builder, CommandLineClient tool) {
		builder.put(tool.getCommandName(), tool);
	}

	/**
	 * Runs the command given by <code>command</code> parsing the options from <code>args</code>.
	 *
	 * @param args the command line arguments which are parsed
	 * @param command the {@link CommandLineClient} which parses and executes the options
	 */
	private static void runCommand(String[] args, CommandLineClient command) {
		// A one-off command gets a fresh session, so no path, login or database carries over.
		ShellSession dbContext = new ShellSession();
		CommandLineClient.CommandContext context = command.createContext(dbContext);
		try {
			context.parseCommandLine(args);
			executeCommand(command, dbContext, context);
		} catch (Throwable t) {
			context.reportError(t);
			exitWithError(1, t);
		}
	}

	/**
	 * Execute the command.
	 *
	 * @param command the command to execute
	 * @param dbContext the context in which to execute the command
	 * @param context the parsed context of the command
	 * @throws Exception if an error occurs
	 */
	private static void executeCommand(CommandLineClient command, ShellSession dbContext,
			com.minetra.tools.CommandLineClient.CommandContext context) throws Exception {
		// Help wins over version, and either one replaces running the command.
		if (context.getBooleanOption(OptionDeclaration.HELP_OPTION)) {
			CommandLineClient.CommandContext helpContext = helpCommand.createContext(dbContext);
			// Passing the command name as help's argument limits the help output to that command.
			helpContext.parseCommandLine(command.getCommandName());
			helpCommand.execute(helpContext);
		} else if (context.getBooleanOption(OptionDeclaration.VERSION_OPTION)) {
			context.log(CommandLineClient.versionBanner);
		} else {
			command.execute(context);
		}
	}

	/**
	 * Runs the command in this session. Retains the session information between different commands.
	 *
	 * @param arguments arguments to the command
	 * @param command command to run
	 */
	private void runCommandInSession(String[] arguments, CommandLineClient command) {
		CommandLineClient.CommandContext context = command.createContext(this.session);
		// Global options from startup become defaults for every shell command.
		context.setDefaults(this.parsedOptions);
		try {
			context.parseCommandLine(arguments);
			executeCommand(command, this.session, context);
		} catch (Throwable e) {
			// In the shell a failed command is only reported, so the loop keeps running.
			context.reportError(e);
		}
	}

	/**
	 * Exits with the given code, or throws a RuntimeException if {@link #exitOnError} is false.
	 *
	 * @param code error code for the exit call
	 * @param t nullable, an exception to wrap if not null
	 */
	private static void exitWithError(int code, Throwable t) {
		// With exitOnError false the caller gets a RuntimeException whose cause is t. t may be
		// null.
		if (exitOnError) {
			System.exit(code);
		} else {
			throw new RuntimeException("terminated with error " + code, t);
		}
	}

	/**
	 * Runs the version and help actions if the global options ask for them.
	 *
	 * @return true if one of these actions was run
	 * @throws Exception if the command failed
	 */
	private boolean handleGlobalOptions() throws Exception {
		if (this.parsedOptions.containsKey(OptionDeclaration.VERSION_OPTION)) {
			System.out.println(CommandLineClient.versionBanner);
			return true;
		} else if (this.parsedOptions.containsKey(OptionDeclaration.HELP_OPTION)) {
			// Global help runs before any shell session exists, so no session is passed.
			CommandLineClient.CommandContext context = helpCommand.createContext((ShellSession) null);
			context.setDefaults(this.parsedOptions);
			helpCommand.execute(context);
			return true;
		}
		return false;
	}

	/**
	 * Runs the shell loop reading the command to execute from standard input. This loop continues until the user either enters 'exit' or
	 * 'quit', or the input ends.
	 *
	 * @throws IOException if reading from the command line fails
	 */
	private void runShell() throws IOException {
		boolean terminated = false;
		System.out.println(CommandLineClient.versionBanner);
		System.out.println("Type 'help' for a list of commands and options, type 'exit' to leave the shell.");
		do {
			String[] arguments = readArguments(this.session.getConsole(), null);
			// Null means the input ended, e.g. on Ctrl-D, and this leaves the shell. A blank line
			// yields an empty array and just prompts again.
			if (arguments == null) {
				break;
			}
			if (arguments.length == 0) {
				continue;
			}
			String commandName = arguments[0];
			if ("exit".equals(commandName) || "quit".equals(commandName)) {
				// In a do-while, continue still evaluates the loop condition, so this ends the
				// loop.
				terminated = true;
				continue;
			}
			CommandLineClient command = Cmd.commands.get(commandName);
			if (command != null) {
				// Drops the command name: "ls -r /a" passes {"-r", "/a"}.
				String[] actualArgs = new String[arguments.length - 1];
				System.arraycopy(arguments, 1, actualArgs, 0, arguments.length - 1);
				runCommandInSession(actualArgs, command);
			} else {
				reportUnknownCommand(commandName);
			}
		} while (!terminated);
	}

	/**
	 * Write an error message if a command was not found.
	 *
	 * @param commandName the name of the command
	 */
	private static void reportUnknownCommand(String commandName) {
		System.err.println("Unknown command " + commandName + ", type 'help' for a list of commands.");
	}

	/**
	 * Reads the next line that is not empty, or null if the input ended.
	 */
	private static String readNonEmptyLine(ConsoleReader console) throws IOException {
		String line;
		do {
			line = console.readLine();
		} while (line != null && line.isEmpty());
		return line;
	}

	/**
	 * Reads all arguments from a string. This is complicated by the need to allow quoted arguments spanning across newlines. We handle this
	 * by parsing keyboard input argument per argument, reading new lines when required (e.g. if a quote is open).
	 *
	 * Note that \' and \", i.e. quotes preceded by a backslash are put as 'normal' characters into the argument string. For (pseudo-)regex
	 * arguments ending in a backslash, append a space to the string.
	 *
	 * @param console the command line console to read the arguments from
	 * @param prompt prompt to show when asking for input
	 * @return the arguments, or null if the input ended
	 */
	static String[] readArguments(ConsoleReader console, String prompt) throws IOException {
		ArrayList<String> arguments = new ArrayList<>();
		StringBuilder argument = new StringBuilder();
		// Turns off history event expansion so that characters such as '!' reach the arguments
		// unchanged.
		console.setExpandEvents(false);
		String line = console.readLine(prompt);
		if (line == null) {
			return null;
		}

		for (int i = 0; i < line.length(); i++) {
			char currentChar = line.charAt(i);
			if (Character.isWhitespace(currentChar)) {
				if (argument.length() > 0) {
					String arg = argument.toString();
					arguments.add(arg);
					argument.setLength(0);
				}
			} else {
				switch (currentChar) {
				// A quote starts an argument that runs to the matching quote of the same kind,
				// reading more lines if needed. The line breaks are not kept: "ab then cd" gives
				// abcd. An empty pair "" still adds an empty argument.
				case '"':
				case '\'':
					String backup = console.getPrompt();
					try {
						console.setPrompt("    " + currentChar + "> ");
						// From here on, line may be replaced by a later input line. The outer loop
						// continues in that newest line, which is why i is reset from k.
						int k = i + 1;
						if (k == line.length()) {
							line = readNonEmptyLine(console);
							if (line == null) {
								return null;
							}
							k = 0;
						}
						for (; k < line.length(); k++) {
							char nextChar = line.charAt(k);
							if (nextChar == currentChar) {
								arguments.add(argument.toString());
								argument.setLength(0);
								i = k;
								break;
							} else if ('\\' == nextChar) {
								// A backslash at the end of a line inside quotes joins the next
								// line and is itself dropped.
								if (k + 1 == line.length()) {
									line = readNonEmptyLine(console);
									if (line == null) {
										return null;
									}
									k = -1;
								} else {
									char followingChar = line.charAt(k + 1);
									// Inside quotes only \', \" and \\ are escapes. Any other
									// backslash is kept literally, e.g. \n stays as two
									// characters.
									if ('\'' == followingChar || '"' == followingChar || '\\' == followingChar) {
										argument.append(followingChar);
										k++;
									} else {
										argument.append(nextChar);
									}
								}
							} else {
								argument.append(nextChar);
								// On the last character of an unclosed quote, the next line is
								// read and k = -1 restarts the scan at its start after the loop
								// increment.
								if (k == line.length() - 1) {
									line = readNonEmptyLine(console);
									if (line == null) {
										return null;
									}
									k = -1;
								}
							}
						}
						// Makes the outer loop resume just after the closing quote in the current
						// line.
						i = k;
					} finally {
						// Restores the normal prompt however the quoted read ended, including by
						// exception.
						console.setPrompt(backup);
					}
					break;
				case '\\':
					// An unquoted trailing backslash continues the argument on the next line:
					// "ab\" then "cd" gives abcd. i = -1 restarts the scan at the new line's
					// start.
					if (i + 1 == line.length()) {
						backup = console.getPrompt();
						try {
							line = console.readLine("     > ");
						} finally {
							console.setPrompt(backup);
						}
						if (line == null) {
							return null;
						}
						i = -1;
					} else {
						char followingChar = line.charAt(i + 1);
						// Outside quotes only whitespace and quotes can be escaped. "a\ b" gives
						// one argument "a b", while "a\b" keeps its backslash.
						if (Character.isWhitespace(followingChar) || '\'' == followingChar || '"' == followingChar) {
							argument.append(followingChar);
							i++;
						} else {
							argument.append(currentChar);
						}
					}
					break;
				default:
					argument.append(currentChar);
					break;
				}
			}
		}
		// Flushes the last argument, which has no trailing whitespace to end it.
		if (argument.length() > 0) {
			arguments.add(argument.toString());
		}

		return arguments.toArray(new String[arguments.size()]);
	}

	/**
	 * The main method. If the arguments name a command, runs that command, otherwise starts an interactive shell. Logs to
	 * <code>System.out</code> and reports errors to <code>System.err</code>.
	 *
	 * @param args arguments from the command line
	 */
	public static void main(String[] args) {
		String commandName = null;
		List<String> effectiveArguments = Lists.newArrayList(args);
		try {
			// -1 means no command was named. A parse error is ignored here and leaves commandName
			// null, so the shell-mode parse reports it instead.
			int commandIndex = CommandLineClient.findCommandIndex(args);
			if (commandIndex != -1) {
				commandName = effectiveArguments.get(commandIndex);
				effectiveArguments.remove(commandIndex);
			}
		} catch (MinetraToolException e) {
			// ignore
		}
		String[] effArgs = effectiveArguments.toArray(new String[effectiveArguments.size()]);
		// Guava's ImmutableMap.get returns null for a null key, so with no command name the code
		// falls through to shell mode.
		CommandLineClient command = Cmd.commands.get(commandName);
		if (command == null) {
			if (commandName != null) {
				reportUnknownCommand(commandName);
				exitWithError(1, null);
			} else {
				try {
					Cmd runner = new Cmd(effArgs);
					try {
						runner.runShell();
					} finally {
						// Returns a Unix terminal to its previous settings even when the shell
						// fails.
						Terminal terminal = runner.session.console.getTerminal();
						if (terminal instanceof UnixTerminal) {
							((UnixTerminal) terminal).restore();
						}
					}
				} catch (Exception e) {
					System.err.println("*** ERROR: " + e.getMessage() + " ***");
					exitWithError(1, e);
				}
			}
		} else {
			runCommand(effArgs, command);
		}
	}
}
