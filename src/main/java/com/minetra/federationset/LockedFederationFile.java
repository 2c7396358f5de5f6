/*
 * Guards reads and updates of a federation set XML file with a lock file next to it, so that
 * separate processes sharing the file each see whole documents. A read takes the lock, unmarshals
 * the file and releases the lock. An update changes the parsed document through the subclass's
 * updateEntry, copies the current file to a .old backup and then overwrites the file with the
 * re-marshalled document. The lock is a plain file whose existence marks ownership, so lock() and
 * unlock() always come as a pair around each file access.
 */
package com.minetra.federationset;

import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.ObjectFactory;
import com.minetra.util.JaxbContexts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

abstract class LockedFederationFile extends AbstractFederationMap {

    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
    private static final int LOCK_RETRY_MILLIS = 100;
    /**
     * If the lock file is older than this, measured from its last modification time, lock() gives
     * up with an exception.
     */
    private static final int LOCK_TIMEOUT_MILLIS = 10000;
    private static final int MAX_IO_ERRORS = 3;
    private final File file;
    private final File backupFile;
    private final File lockFile;

    LockedFederationFile(String filename) {
        file = new File(filename);
        // Backup and lock files are siblings of the file with .old and .lock appended, e.g.
        // sets.xml.old and sets.xml.lock.
        backupFile = new File(filename + ".old");
        lockFile = new File(filename + ".lock");
    }

    /**
     * Retries until lock file creation succeeds. createNewFile is atomic, so only one process can
     * create the file at a time.
     */
    private void lock() throws IOException {
        long start = System.currentTimeMillis();
        int ioErrors = 0;
        IOException ioe = null;
        for (;;) {
            try {
                if (lockFile.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                // I/O errors are tolerated up to MAX_IO_ERRORS times. The first error seen is kept
                // and thrown on the fourth.
                ioErrors++;
                if (ioErrors > MAX_IO_ERRORS) {
                    throw ioe;
                } else if (ioe == null) {
                    ioe = e;
                }
            }
            // The timeout is measured from the lock file's modification time. lastModified returns
            // 0 when the file vanished between attempts, and then the last known start is used.
            // Example: a lock file last modified at t=5000 ms makes this throw at or after t=15000
            // ms, however long this caller has waited.
            long modified = lockFile.lastModified();
            if (modified == 0) {
                modified = start;
            } else {
                start = modified;
            }
            if (System.currentTimeMillis() >= modified + LOCK_TIMEOUT_MILLIS) {
                throw new IOException("Timeout creating " + lockFile.getAbsolutePath() + ", abnormal shutdown?");
            }
            // Interrupts are swallowed and the wait goes on.
            try {
                Thread.sleep(LOCK_RETRY_MILLIS);
            } catch (InterruptedException ignored) {
                // continue
            }
        }
    }

    private void unlock() throws IOException {
        if (!lockFile.delete()) {
            throw new IOException("Could not delete lockfile " + lockFile.getAbsolutePath());
        }
    }

    /**
     * The caller holds the lock. JAXB errors become an IOException with the cause attached, so
     * callers handle a single exception type.
     */
    private FederationSetType readDocument() throws IOException {
        try {
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            final FileInputStream inputStream = new FileInputStream(file);
            try {
                @SuppressWarnings("unchecked")
                final JAXBElement<FederationSetType> element = (JAXBElement<FederationSetType>) unmarshaller.unmarshal(inputStream);
                final FederationSetType document = element.getValue();
                return document;
            } finally {
                inputStream.close();
            }
        } catch (JAXBException xe) {
            final IOException ioe = new IOException("Illegal federation set file " + file.getAbsolutePath());
            ioe.initCause(xe);
            throw ioe;
        }
    }

    /**
     * Read the federation set file's contents in the context of a lock to prevent concurrency problems.
     *
     * @return the federation set description
     */
    final FederationSetType readFederationSet() {
        try {
            lock();
            try {
                return readDocument();
            } finally {
                unlock();
            }
        } catch (IOException ioe) {
            // Checked exceptions are wrapped so that map-style callers need not declare them.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Applies one change to the parsed document: a null value removes the key, any other value
     * adds or replaces it. Returns the previous value or null.
     */
    abstract String updateEntry(FederationSetType fs, String key, String value);

    private void backupFederationFile() throws IOException {
        // The whole file is read into a single buffer, so its size has to fit in an int.
        final long size = file.length();
        if (size > 0x7fffffff) {
            throw new IOException("Federation set description file too large");
        }
        final int isize = (int) size;
        final ByteBuffer buf = ByteBuffer.allocateDirect(isize);
        final FileInputStream input = new FileInputStream(file);
        try {
            input.getChannel().read(buf);
        } finally {
            input.close();
        }
        // The flip switches the buffer from filling to draining, so exactly the bytes that were
        // read get written.
        buf.flip();
        final FileOutputStream backup = new FileOutputStream(backupFile);
        try {
            backup.getChannel().write(buf);
            // Forcing to disk makes sure the backup is stored before the original file is
            // overwritten.
            backup.getChannel().force(true);
        } finally {
            backup.close();
        }
    }

    /**
     * Add, update or remove an entry of the federation set file under a lock, keeping a backup copy of the previous
     * file contents.
     *
     * @param key the entry name
     * @param value the path of the entry, or null to remove it
     * @return the value previously associated with the name, null if not present
     */
    @Override
    final String putValue(String key, String value) {
        try {
            boolean criticalSection = false;
            lock();
            try {
                // Reading, changing and writing all happen under one lock, so concurrent updates
                // from other processes are not lost.
                FederationSetType document = readDocument();
                final String oldValue = updateEntry(document, key, value);
                backupFederationFile();
                // The document is marshalled into memory first, so a marshalling failure leaves
                // the original file untouched.
                final ByteArrayOutputStream content = new ByteArrayOutputStream();
                final Marshaller marshaller = FileFederationFactory.createMarshaller();
                marshaller.marshal(new ObjectFactory().createFederationSet(document), content);
                // From here on the file is truncated and rewritten. If that fails, the lock file
                // stays in place, so later lock() calls time out with the abnormal shutdown
                // message instead of reading a partly written file. The .old backup still holds
                // the previous contents.
                criticalSection = true;
                final FileOutputStream output = new FileOutputStream(file);
                try {
                    content.writeTo(output);
                    output.getChannel().force(true);
                } finally {
                    output.close();
                }
                criticalSection = false;
                return oldValue;
            } catch (JAXBException e) {
                throw new IOException(e);
            } finally {
                if (!criticalSection) {
                    unlock();
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
