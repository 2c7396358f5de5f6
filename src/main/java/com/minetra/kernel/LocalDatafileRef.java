/*
 * Wraps a kernel DataFile for one transaction session and answers file queries on it. Names and
 * paths come straight from the datafile, while size limits and page counts are read or written
 * through the session.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;

/**
 * Kernel representation of a datafile.
 */

public final class LocalDatafileRef extends AbstractDataFile
{
    private final DataFile datafile;
    private final TransactionSession session;

    LocalDatafileRef(DataFile df, TransactionSession ses) {
        this.datafile = df;
        this.session = ses;
    }

    private Server getServer() {
        return session.getServer();
    }

    @Override
    public MinetraSessionIf getSession() {
        return session;
    }

    @Override
    public long getLength() {
        return datafile.getHeaderPageId();
    }

    @Override
    public int hashCode() {
        return datafile.hashCode();
    }

    /**
     * Equal only for the same DataFile instance in the same session. hashCode uses the datafile
     * alone, which stays consistent because equal refs share it.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalDatafileRef) {
            LocalDatafileRef df = (LocalDatafileRef) o;
            if (df.datafile == datafile && df.session == session) {
                return true;
            }
            return false;
        }
        return false;
    }

    boolean isEmptyWhenLoaded() {
        return datafile.isEmptyFile();
    }

    @Override
    public String getFileName() {
        return datafile.getFileName();
    }

    @Override
    public String getPathName() {
        // Returns the directory part of the datafile path: "/db/data.df" gives "/db", while a bare
        // "data.df" has no parent and gives null.
        String path = datafile.getPath();
        File pathFile = new File(path);
        File parent = pathFile.getParentFile();

        if (parent == null) {
            return null;
        }
        else {
            return parent.getPath();
        } // if

    } // getPathName()

    @Override
    public MinetraSegmentIf getSegment() {
        // Builds a new LocalSegment wrapper bound to this session on each call.
        return new LocalSegment(datafile.getSegment(), session);
    }

    public DataFile getDataFile() {
        return datafile;
    }

    @Override
    public long getMaxFileSize() {
        return datafile.readMaxFileSize(session.getContext());
    } // getMaxFileSize()

    @Override
    public void setMaxFileSize(long maxFileSize) {
        datafile.setMaxSize(session, maxFileSize);
    } // setMaxFileSize()

    @Override
    public long getCurrentFileSize() {
        // The size is derived from pages, not read from the file system: 100 pages at a 4096-byte
        // page size gives 409600.
        return datafile.readPageCount(session.getContext()) * getServer().getPageSize();
    } // getCurrentFileSize()

}
