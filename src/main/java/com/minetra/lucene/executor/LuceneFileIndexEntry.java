/*
 * Describes a Lucene sub-index kept as a directory on the local file system. It opens that
 * directory as a SimpleFSDirectory and sums the sizes of the files in it. Deleting removes the
 * directory, then the parent once it is empty. The path is also encoded with a one-character type
 * flag so it can be decoded back.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.util.SimpleDelete;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;

public class LuceneFileIndexEntry extends LuceneIndexEntry {
    private final String filePath;

    /**
     * @param filePath - the path to the index directory
     */
    public LuceneFileIndexEntry(String entryName, String filePath) {
        super(entryName);
        this.filePath = filePath;
    }

	/** Returns entry directory, a SimpleFSDirectory on the file path.
	 * This version does not return a shallow copy directory.
	 */
    @Override
    public synchronized Directory getDirectory(Session session, LIContext liCtx, Session.LoggingOptions options, boolean isShallowCopy) {
        try {
            // Always builds a new SimpleFSDirectory; session, options and isShallowCopy are not
            // used. An IOException becomes MinetraException 2006.
            Directory dirImpl = new SimpleFSDirectory(new File(filePath));
            return dirImpl;
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
    }

    @Override
    public Collection<String> delete(TransactionSession session, Set<String> indexSegmentIds) {
        File dir = new File(this.filePath);
        File parent = dir.getParentFile();
        boolean result = SimpleDelete.deleteDir(dir, true);
        if (result) {
            LOGGER.debug("delete index entry: {}", this);
        }
        File[] files = parent.listFiles();
        if (files != null && files.length == 0) {
        	result = parent.delete();
        	if (!result) {
        		LOGGER.warn("could not delete multipath index directory {}", parent);
        	}
        }
        return Lists.<String>newArrayList();
    }

    @Override
    public long getSubIndexSize(Session session) {
        long length = 0;
        File file = new File(filePath);
        assert file.isDirectory();
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++){
            File f = files[i];
            length += f.length();
        }
        return length;
    }

    @Override
    public SubIndexType getEntryType() {
        return SubIndexType.FILE_BASED;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * A file-based entry encodes as "1" followed by its path; any other type encodes as "0".
     * decodeFilePath reverses this: "1idx/a" gives "idx/a" and "0" gives an empty string.
     */
    public static String encodeFilePath(LuceneIndexEntry entry) {
        if (entry.getEntryType() == SubIndexType.FILE_BASED) {
            return "1" + ((LuceneFileIndexEntry) entry).filePath;
        }
        return "0";
    }

    public static String decodeFilePath(String filePath) {
        if (filePath.startsWith("0")) {
            return "";
        }
        assert(filePath.startsWith("1"));
        return filePath.substring(1);
    }
}
