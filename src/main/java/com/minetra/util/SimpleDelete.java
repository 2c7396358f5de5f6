package com.minetra.util;

import com.minetra.core.Loggers;
import com.minetra.messages.MinetraGeneralError;

import java.io.File;

/**
 * Provides basic support for deleting files using the {@link File} API.
 */
public final class SimpleDelete {

    private SimpleDelete() {
        // prevent instantiation
    }
    
    /**
     * Trivial try to delete a file. If there is no file, just return. If the
     * deletion fails, print an error message to standard error but life continues.
     * @param file File to delete.
     */
    public static void attemptDeletion(File file) {
        // A null or non-existent file is a no-op.
        if (file == null || !file.exists()) {
            return;
        }
                
        boolean deleted = file.delete();        
        if (!deleted) {
            // SecurityException is caught
            String path;
            try {
                // getAbsolutePath may throw SecurityException under a security manager; the
                // message then uses the path and name as given.
                path = file.getAbsolutePath();
            } catch (SecurityException se) {
                path = "path=" + file.getPath() + ", name=" + file.getName();
            }
            // The failure is only reported on standard error; nothing is thrown.
            System.err.println(MinetraGeneralError.getMessage(10006, path));
        }
    }
    
    /**
     * Deletes the given directory and its contents.
     * @param dir the directory to delete.
     *            If {@code dir} is a file, the file is deleted.
     * @param delOnJVMTermination on delete failure: whether to try to delete 
     * on JVM termination
     * @return {@code true} on successfull deletion, {@code false} if
     * the delete operation failed 
     */
    public static boolean deleteDir(File dir, boolean delOnJVMTermination) {
        // try to delete sub-dirs and/or files; children that cannot be deleted
        // are marked for deletion on JVM termination
        if (dir.exists() && dir.isDirectory()) {
            // Children go first, since a non-empty directory cannot be deleted. Children that fail
            // are always marked for deletion on exit, whatever the flag. listFiles returns null on
            // an I/O error.
            File[] children = dir.listFiles();
            if (children != null) {  // listFiles may return null
                for (File childFile : children) {
                    deleteDir(childFile, true);
                }
            }
        }
        
        boolean res = dir.delete();
        // A directory that vanished in the meantime returns false without a warning.
        if (!res && dir.exists()) {
            // dir exists, but cant be deleted; in the worst case the user
            // can clean up by hand (file locks etc)
            Loggers.getCoreLogger().warn(MinetraGeneralError.getMessage(10006, dir.getAbsolutePath()));
            if (delOnJVMTermination) {
                // mark for deletion on JVM termination
                dir.deleteOnExit();
            }            
        }
        return res;
    }
}
