/*
 * Provides a Lucene index entry kept in its own file-system directory, identified by an entry name
 * and a path. Opening wraps the path in a SimpleFSDirectory, deleting removes the directory and
 * then its parent once that is empty, and sizing sums the directory's direct children. Static
 * helpers turn an entry into a storage key that carries its path, and read the path back out.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.util.FileUtils2;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;

public class FileBasedLuceneIndexEntry extends LuceneIndexEntry {
    private final String filePath;

    public FileBasedLuceneIndexEntry(String entryName, String filePath) {
        super(entryName);
        this.filePath = filePath;
    }

    /**
     * Ignores the session, descriptor, logging options and shallow-copy flag, and creates a new
     * SimpleFSDirectory on the stored path on each call; an IOException is rethrown as an
     * unchecked MinetraException with IO_ERROR.
     */
    @Override
    public synchronized Directory openDirectory(Session session, ExternalIndexDescriptor liCtx, Session.LoggingOptions options, boolean isShallowCopy) {
        try {
            return new SimpleFSDirectory(new File(filePath));
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * The segment ids are not consulted; the whole directory is removed, and the returned
     * collection is always a new empty list.
     */
    @Override
    public Collection<String> delete(TransactionSession session, Set<String> indexSegmentIds) {
        final File dir = new File(filePath);
        final File parent = dir.getParentFile();
        boolean result = FileUtils2.deleteDirectory(dir, true);
        if (result) {
            LOGGER.debug("delete index entry: {}", this);
        }
        // remove the parent directory once it holds no more entries
        final File[] files = parent.listFiles();
        // A null listing means the parent could not be read, so it is left alone.
        if (files != null && files.length == 0) {
            result = parent.delete();
            if (!result) {
                LOGGER.warn("could not delete multipath index directory {}", parent);
            }
        }

        return Lists.newArrayList();
    }

    /**
     * Adds File.length of each direct child only, so the contents of nested directories are not
     * walked; for example, files of 100 and 250 bytes give 350.
     */
    @Override
    public long computeSize(Session session) {
        long length = 0;
        final File file = new File(filePath);
        assert file.isDirectory();
        final File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            final File f = files[i];
            length += f.length();
        }
        return length;
    }

    @Override
    public SubIndexType getSubIndexType() {
        return SubIndexType.FILE_BASED;
    }

    public String getFilePath() {
        return filePath;
    }

    // file-based entries are stored as "1" followed by their path, others as "0"
    public static String toStorageKey(LuceneIndexEntry entry) {
        if (entry.getSubIndexType() == SubIndexType.FILE_BASED) {
            return "1" + ((FileBasedLuceneIndexEntry) entry).filePath;
        } else {
            return "0";
        }
    }
    /**
     * Reverses toStorageKey for file-based keys by dropping the leading marker, so "1/data/idx"
     * yields "/data/idx".
     */
    public static String fromStorageKey(String filePath) {
        if (filePath.startsWith("0")) {
            return "";
        } else {
            assert filePath.startsWith("1");
            return filePath.substring(1);
        }
    }
}
