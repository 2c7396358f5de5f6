/*
 * Holds the texts for backup and restore errors in a bundle derived from
 * MinetraExceptionResourceBundle. The numeric codes below become keys by passing through asString,
 * and getContents hands CO to the ResourceBundle lookup.
 */
package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

/* messages for backup and restore errors */

public final class MinetraBackupResources extends MinetraExceptionResourceBundle {


    /**
     * Codes run from 1 to 7 and need to be unique only within this bundle, which does its own key
     * lookup.
     */
    public static final int BOOTSTRAP_PROBABLY_WRONG_ORDER  = 1;
    public static final int BOOTSTRAP_FEDERATION_MISMATCH   = 2;
    public static final int INCREMENTAL_WITHOUT_FULL		  = 3;
    public static final int INVALID_MAGIC_NUMBER            = 4;
    /**
     * Takes two arguments: the expected version, then the version found.
     */
    public static final int VERSION_ERROR                   = 5;
    public static final int INCORRECT_RESTORE_TIME          = 6;
	public static final int UNEXPECTED_EOF        = 7;



	public Object[][] getContents() {
        return CO;
    }

    /**
     * Only BOOTSTRAP_PROBABLY_WRONG_ORDER and VERSION_ERROR have placeholders. The long texts are
     * joined with + into a single constant string per entry.
     */
    private static final Object[][] CO = {
        {asString(BOOTSTRAP_PROBABLY_WRONG_ORDER),
            "Bootstrap file {0} not found. " +
            "Most probably you didn't restore the full backup before restoring the incremental one."},
        {asString(BOOTSTRAP_FEDERATION_MISMATCH),
            "Incremental backup file does not belong to this federation"},
        {asString(INCREMENTAL_WITHOUT_FULL),
            "Attempting incremental backup without preceding full backup"},
        {asString(INVALID_MAGIC_NUMBER),
            "Invalid magic number in backup data, not a backup file"},
        {asString(VERSION_ERROR),
            "Incompatible version number in backup data: expected {0} found {1}"},
        {asString(INCORRECT_RESTORE_TIME),
            "Attempt to restore incremental backup at incorrect time, " +
            "probably because a server was run on the federation after restoring " +
            "the previous full or incremental backup"},
        {asString(UNEXPECTED_EOF),
            "Unexpected end of backup data"},
    };
}

// end of MinetraBackupResources
