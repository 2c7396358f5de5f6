package com.minetra.util;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.messages.MinetraGeneralError;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and directory utility methods.
 * 
 */
public final class FileUtils2 {

	/**
	 * No instances; all members are static.
	 */
	private FileUtils2() {
		// empty
	}

	/**
	 * Deletes a file, without checking if it is a plain file. If the file, which can be a directory, cannot be
	 * deleted, a warning is logged.
	 * 
	 * @param file the file to delete.
	 */
	public static void deleteFile(File file) {
		deleteEntry(file, false);
	}
	
	/**
	 * Deletes a file without checking if it is a plain file. If the file, which can be a directory, cannot be
	 * deleted, a warning is logged.
	 * 
	 * @param file the file to delete.
	 * @param recursive if true, do recursive delete when given file is a directory (plus same for all sub-directories)
	 */
	public static void deleteEntry(File file, boolean recursive) {
		// A null or missing entry is silently ignored and logs no warning.
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because File.delete fails on a non-empty directory. When recursive is
		// false, a non-empty directory stays and a warning is logged.
		if (recursive && file.isDirectory()) {
			String[] children = file.list();
			// list returns null on an I/O error. The children are then skipped, and the delete
			// below is still attempted.
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					deleteEntry(new File(file, children[i]), true);
				}
			}
		}
		boolean deleted = file.delete();
		if (!deleted) {
			String path;
			// getAbsolutePath can throw SecurityException, so the relative path and name are
			// logged instead.
			try {
				path = file.getAbsolutePath();
			} catch (SecurityException e) {
				path = "path=" + file.getPath() + ", name=" + file.getName(); 
			}
			Loggers.getCoreLogger().warn(MinetraGeneralError.getMessage(10006, path));
		}
	}

	/**
	 * Deletes a directory recursively.
	 * 
	 * @param dir the directory to delete
	 * @param deleteOnExit if a directory cannot be deleted, delete on exit of the
	 *        JVM.
	 * @return <code>true</code> if and only if the file or directory is
	 *         successfully deleted; <code>false</code> otherwise
	 */
	public static boolean deleteDirectory(File dir, boolean deleteOnExit) {
		// A plain file is deleted directly. Children always get deleteOnExit true, whatever the
		// argument, and the result reflects only dir itself.
		if (dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File childFile : children) {
					deleteDirectory(childFile, true);
				}
			}
		}
		boolean res = dir.delete();
		// The warning is logged only if the entry still exists, so an entry removed meanwhile is
		// not reported.
		if (!res && dir.exists()) {
			Loggers.getCoreLogger().warn(MinetraGeneralError.getMessage(10006,
					dir.getAbsolutePath()));
			if (deleteOnExit) {
				dir.deleteOnExit();
			}
		}
		return res;
	}
	
    private static DirectoryStream.Filter<Path> matchingFilter(final Pattern pattern) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
			public boolean accept(Path file) throws IOException {
                // The whole file name must match, since this uses matches rather than find. The
                // parent path plays no part.
                Matcher matcher = pattern.matcher(file.getFileName().toString());
                return matcher.matches();
            }
        };
        return filter;
    }
	
	/**
	 * copies files in source path to destination path with matching name
	 * @param sourcePath the directory to copy from
	 * @param destinationPath the directory to copy to
	 * @param pattern the pattern file names must match
	 */
    public static void copyMatching(Path sourcePath, Path destinationPath, final Pattern pattern) throws IOException {
        DirectoryStream.Filter<Path> filter = matchingFilter(pattern);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourcePath, filter)) {
            for (Path entry: stream) {
                // Without copy options Files.copy throws FileAlreadyExistsException if the target
                // exists. A matching directory is copied as an empty directory.
                Files.copy(entry, destinationPath.resolve(entry.getFileName()));
            }
        } 
    }
	
	/**
	 * delete files in a path that match pattern
	 * @param dir the directory to delete from
	 * @param pattern the pattern file names must match
	 * @param deleteDir if true, the directory itself is deleted afterwards
	 */
    public static void deleteMatching(Path dir, Pattern pattern, boolean deleteDir) throws IOException {
    	// A null, missing or non-directory dir means nothing is deleted and no exception is
    	// thrown.
    	if (dir == null || !(Files.exists(dir) && Files.isDirectory(dir))) {
    		// nothing to delete
    	} else {
	        DirectoryStream.Filter<Path> filter = matchingFilter(pattern);
	        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
	            for (Path entry: stream) {
	                // The first failure ends the loop: for example, a matching non-empty directory
	                // throws DirectoryNotEmptyException.
	                Files.delete(entry);
	            }
	        } 
    		// Runs after the matching entries are gone. It still fails if non-matching entries
    		// remain.
    		if (deleteDir) {
    			Files.delete(dir);
    		}
    	}
    }
	
	/**
	 * list files in a path that match pattern
	 * @param dir the directory to list
	 * @param pattern the pattern file names must match
	 * @return the matching paths, or null if dir is not an existing directory
	 */
    public static List<Path> listMatching(Path dir, Pattern pattern) throws IOException {
    	// Returns null, not an empty list, so callers must tell "no directory" apart from "no
    	// matches".
    	if (dir == null || !(Files.exists(dir) && Files.isDirectory(dir))) {
    		// nothing to list
    		return null;
    	} else {
    		List<Path> paths = Lists.newArrayList();
	        DirectoryStream.Filter<Path> filter = matchingFilter(pattern);
	        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
	            for (Path entry: stream) {
	                paths.add(entry);
	            }
	        } 
	        return paths;
    	}
    }
		
	/**
	 * Checks whether the given file can be converted to a Path.
	 * 
	 * @param fileName the file to check
	 * @return true if the file name is valid, false otherwise
	 */
	private static boolean fileNameIsValid(File fileName) {
		try {
			// Throws InvalidPathException when the name cannot be represented on the default file
			// system.
			fileName.toPath();
		} catch (InvalidPathException ipe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Get a File with a valid file name that does not exist yet.
	 * 
	 * @param location part of file path; assumed to permit "invalid" characters like non-ASCII
	 * @param fileNameIn the requested file name
	 * @return File with modified name, if necessary, or fileName if the name was already fine.
	 *         A suffix like " (1)" is added to the name if the file already exists.
	 */
	public static File getValidFileName(String location, String fileNameIn) {
		// The suffix starts at the last dot and includes it: "a.tar.gz" gives "a.tar" and ".gz".
		// With no dot the suffix is "", and ".cfg" gives name "" and suffix ".cfg".
		int idx = fileNameIn.lastIndexOf('.');
		String fileNameNoSuffixIn = idx == -1 ? fileNameIn : fileNameIn.substring(0, idx);
		String suffix = idx == -1 ? "" : fileNameIn.substring(idx);
		String fileNameNoSuffix = fileNameNoSuffixIn;
		File ret = new File(location + fileNameIn);
		// Validity is tested on location plus the full name. Only the part before the suffix is
		// rewritten; location and suffix are kept.
		if (!fileNameIsValid(ret)) {
	    	// Strip umlauts, etc:
			fileNameNoSuffix = Normalizer.normalize(fileNameNoSuffix, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""); 
	    	// Replace runs of characters that are not letters or digits with '_':
	    	fileNameNoSuffix = fileNameNoSuffix.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
		}
		
	    int i = 0;
	    String append = "";
	    boolean nameExists;
	    // The first try has no counter. After that " (1)", " (2)", and so on are inserted before
	    // the suffix: "report.pdf" becomes "report (1).pdf". The first name that does not exist is
	    // returned.
	    do {
	    	ret = new File(location + fileNameNoSuffix + append + suffix);
	    	nameExists = ret.exists();
	    	append = " (" + ++i + ")";
	    } while (nameExists);
		return ret;
	}

}
