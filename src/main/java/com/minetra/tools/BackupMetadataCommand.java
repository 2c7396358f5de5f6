/*
 * Prints a tab-separated table of backup metadata for the path arguments. execute logs a header
 * row, then walks each path through collectBackups. A plain file is read by getBackupInfo and
 * printed as one row by printBackupInfo. A folder has its entries visited, and its subfolders are
 * entered only when the recursive flag is set. Rows are logged as they are found, so their order
 * follows the path arguments and the order listFiles returns.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraBackupInfoIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class BackupMetadataCommand extends CommandLineClient {
	BackupMetadataCommand() {
		super(
				"show metadata of a specified backup file or multiple backup files in a specified folder (metadata fields will be separated by tabs)");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addVariableArgument(
				ArgumentDeclaration.PATH_ARGUMENT,
				"If the file denoted by the path is a normal backup file, show metadata of the backup file; if the file denoted by the path is a folder, show backup metadata of every file in "
						+ "the specified folder.");
		addFlagOption(
				OptionDeclaration.RECURSIVE_OPTION,
				"Show backup metadata of every backup file in the specified folder and its subfolders recursively. Ignored when the file denoted by the path is a normal backup file");
	}

	@Override
	String getCommandName() {
		return "show-backup-metadata";
	}

	@Override
	final protected void execute(CommandContext context) throws Exception {
		List<String> pathList = context
				.getArgumentValues(ArgumentDeclaration.PATH_ARGUMENT);
		boolean recursively = context
				.getBooleanOption(OptionDeclaration.RECURSIVE_OPTION);

		LibraryChildFormatter.TableRow fielder = new LibraryChildFormatter.TableRow();
		for (String column : BACKUP_COLUMNS) {
			fielder.appendColumn(column);
		}
		context.log(fielder.toString());
		for (String path : pathList) {
			collectBackups(context, new File(path), recursively, true);
		}
	}

	/**
	 * A directory is always listed at the top level but below it only when recursively is true.
	 * For example, without the flag folder/a.bak is printed but folder/sub/b.bak is not, because
	 * sub arrives with isTop false. A path that is neither a file nor listable, such as a missing
	 * one, gets null from listFiles and prints nothing.
	 */
	private void collectBackups(CommandContext context, File locationFile,
			boolean recursively, boolean isTop) throws IOException {
		if (locationFile.isFile()) {
			printBackupInfo(context, locationFile.getAbsolutePath(),
					getBackupInfo(locationFile));
		} else {
			File[] files = (isTop || recursively) ? locationFile.listFiles() : null;
			if (files != null) {
				for (File file : files) {
					collectBackups(context, file, recursively, false);
				}
			}
		}
	}

	/**
	 * The stream stays open only while the federation factory reads the metadata from its channel,
	 * and the finally block closes it whether or not that read throws. An IOException propagates
	 * through collectBackups and ends the command.
	 */
	private MinetraBackupInfoIf getBackupInfo(File file) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return MinetraDriverFactory.getFederationFactory().getBackupInfo(
					fis.getChannel());
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	private void printBackupInfo(CommandContext context, String filename,
			MinetraBackupInfoIf backupInfo) {
		LibraryChildFormatter.TableRow fd = new LibraryChildFormatter.TableRow();

		fd.appendColumn(filename);
		fd.appendColumn(backupInfo.getBackupType().toString().toLowerCase());
		fd.appendDate(backupInfo.getCreationTime());
		String database = backupInfo.getDatabase();
		fd.appendColumn(database);
		fd.appendList(backupInfo.getExcludedLibraries());
		fd.appendList(backupInfo.getIncludedLibraries());
		fd.appendColumn(String.valueOf(backupInfo.getBackupLSNs()));
		fd.appendColumn(backupInfo.getDescription());
		context.log(fd.toString());
	}

	/**
	 * Header names in the exact order printBackupInfo appends its eight values, so moving or
	 * adding a column here needs the matching change there.
	 */
	private final static String[] BACKUP_COLUMNS = { "FileName", "BackupType",
			"CreationTime", "DatabaseName", "ExcludedLibraries",
			"IncludedLibraries", "CheckpointLSN", "Description" };
}
