package com.minetra.anttasks.util;

/**
 * File name and path helpers (getName, getExtension, getFullPath, concat ...) for the tools and
 * Ant tasks: those of Apache Commons IO, under the name their callers import.
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
