/*
 * Prints a tab-separated table of backup metadata. run writes the HEADER row, then walks each
 * given path through the recursive File overload. That overload opens every regular file it
 * reaches and asks the federation factory to read backup info from the file's channel. It then
 * passes that info to the row printer. A folder named directly is always expanded one level, while
 * deeper subfolders are entered only with the recursive option.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraBackupInfoIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class MinetraShowBackupMetadata extends MinetraCommandLineTool {

    MinetraShowBackupMetadata( ) {
        super("show metadata of a specified backup file or multiple backup files in " +
              "a specified folder (metadata fields will be separated by tabs)");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();

        addRequiredListArgument(ArgumentDeclaration.PATH_ARGUMENT, "If the file denoted by the path is a normal backup file, " +
                                               "show metadata of the backup file; if the file denoted by the " +
                                               "path is a folder, show backup metadata of every file in the " +
                                               "specified folder."); // argument 1
        addBooleanOption(OptionDeclaration.RECURSIVE_OPTION, "Show backup metadata of every backup file in the specified " +
                                           "folder and its subfolders recursively. Ignored when the file " +
                                           "denoted by the path is a normal backup file");
    }

    @Override
    String getCommandName( ) {
        return "show-backup-metadata";
    }

    @Override
    final protected void run(CommandContext context) throws Exception {
        // Each path is treated as a top-level location (isTop true), so a folder named here has
        // its direct children listed even without the recursive option.
        List<String> pathList = context.getOptionalStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);
        boolean recursively = context.isEnabled(OptionDeclaration.RECURSIVE_OPTION);

        MinetraToolUtils.FieldPrinter fielder = new MinetraToolUtils.FieldPrinter();
        for (String column : HEADER) {
            fielder.field(column);
        }
        context.log(fielder.toString());

        for (String path : pathList) {
            print(context, new File(path), recursively, true);
        }

    }

    /**
     * Two flags decide whether a folder is expanded: isTop and recursively. Example: folder A
     * holds a.bak and subfolder B, which holds b.bak. Without recursion A is listed, a.bak is
     * printed, and B is visited with isTop false and skipped. With recursion b.bak is printed too.
     */
    private void print(CommandContext context, File locationFile, boolean recursively, boolean isTop) throws IOException {
        if (locationFile.isFile()) {
            print(context, locationFile.getAbsolutePath(), getBackupInfo(locationFile));

        }
        else {
            // File.listFiles returns null when the location is not a directory or cannot be read,
            // so a missing path produces no row and no error.
            File[] files = (isTop || recursively) ? locationFile.listFiles() : null;
            if (files != null) {
                for (File file : files) {
                    print(context, file, recursively, false);

                }
            }
        }
    }

    /**
     * The stream is closed in the finally block whether reading succeeds or throws, so the
     * metadata is read while the channel is still open.
     */
    private MinetraBackupInfoIf getBackupInfo(File file) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return MinetraDriverFactory.getFederationFactory().getBackupInfo(fis.getChannel());
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Writes one row per backup file; the field calls must stay in the same order as HEADER, or
     * values land under the wrong column.
     */
    private void print(CommandContext context, String filename, MinetraBackupInfoIf backupInfo) {

        MinetraToolUtils.FieldPrinter fd = new MinetraToolUtils.FieldPrinter();
        //FileName
        fd.field(filename);
        //Backup Type
        fd.field(backupInfo.getBackupType().toString().toLowerCase());
        //CreationTime
        fd.field(backupInfo.getCreationTime());
        //DatabaseName
        String database = backupInfo.getDatabase();
        fd.field(database);
        //ExcludedLibraries
        fd.field(backupInfo.getExcludedLibraries());
        //IncludedLibraries
        fd.field(backupInfo.getIncludedLibraries());
        //CheckpointLSN
        fd.field(String.valueOf(backupInfo.getBackupLSN()));
        //Description
        fd.field(backupInfo.getDescription());
        context.log(fd.toString());
    }

    /**
     * Column titles for the first output line; its eight entries pair one to one with the eight
     * field calls in the row printer.
     */
    private static final String[] HEADER = { "FileName", "BackupType", "CreationTime", "DatabaseName", "ExcludedLibraries", "IncludedLibraries", "CheckpointLSN", "Description" };

}
