/*
 * Holds string constants used as error identifiers for index list files, bootstrap create, write,
 * parse, read and backup failures, I/O errors, plugin configuration, an occupied index path and
 * unrecognised queries; as interface fields they are implicitly public static final.
 */
package com.minetra.xDB_10_5_11;

public interface ErrorCodes {
    String indexListFileNotFound = "LUCENE_INDEX_LIST_FILE_NOT_FOUND";
    String indexListFileCorrupted = "LUCENE_INDEX_LIST_FILE_CORRUPTED";
    String bootstrapCreateFail = "BOOTSTRAP_CREATE_FAIL";
    String bootstrapWriteFail = "BOOTSTRAP_WRITE_FAIL";
    String bootstrapParseFail = "BOOTSTRAP_PARSE_FAIL";
    String bootstrapReadFail = "BOOTSTRAP_READ_FAIL";
    String bootstrapBackupFail = "BOOTSTRAP_BACKUP_FAIL";
    String ioException = "IO_EXCEPTION";

    String pluginPropertiesFileMissing = "PLUGIN_PROPERTIES_FILE_MISSING";
    String pluginPropertiesFileInvalid = "PLUGIN_PROPERTIES_FILE_INVAILD";
    String pluginRootPathInvalid = "PLUGIN_ROOT_PATH_INVAILD";
    
    String indexPathOccupied = "INDEX_PATH_OCCUPIED";
    
    String unknownQuery = "UNKNOWN_QUERY";
}
