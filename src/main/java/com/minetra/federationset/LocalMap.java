/*
 * Gives a map view over a local federation set document and serializes access to it between
 * processes with a lock file beside it. Reads lock the file, unmarshal the whole document and
 * unlock. Writes lock the file, unmarshal it, let the subclass edit the object tree, copy the
 * current file to a ".old" backup and marshal into memory. They then overwrite the file and force
 * it to disk before unlocking. Subclasses decide which part of the document they read and how a
 * key is set.
 */
package com.minetra.federationset;

import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.ObjectFactory;
import com.minetra.util.JAXBUtil;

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

abstract class LocalMap extends FSMap {
    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);
    /**
     * lock polls every 100 ms, gives up 10 s after the lock file's last change, and tolerates up
     * to 3 I/O errors from createNewFile.
     */
    private static final int LOCK_RETRY_MILLIS = 100;
    private static final int LOCK_TIMEOUT_MILLIS = 10000;
    private static final int MAX_IO_ERRORS = 3;

    private final File file;
    private final File backupfile;
    private final File lockfile;

    /**
     * For "sets.xml" the backup is "sets.xml.old" and the lock is "sets.xml.lock".
     */
    LocalMap(String filename) {
        file = new File(filename);
        backupfile = new File(filename + ".old");
        lockfile = new File(filename + ".lock");
    }

    /**
     * createNewFile is atomic, so whoever creates the lock file owns it; the first I/O error is
     * kept and rethrown on the fourth.
     */
    private void lock() throws IOException {
        long start = System.currentTimeMillis();
        int ioErrors = 0;
        IOException ioe = null;
        while(true) {
            try {
                if(lockfile.createNewFile())
                    return;
            } catch(IOException e) {
                ioErrors++;
                if(ioErrors > MAX_IO_ERRORS)
                    throw ioe;
                if(ioe == null)
                    ioe = e;
            }

            // The timeout counts from the lock file's modification time, so each new lock taken by
            // another writer restarts the clock. When the file is gone, lastModified is 0 and the
            // last known start is used instead.
            long modified = lockfile.lastModified();
            if(modified == 0)
                modified = start;
            else
                start = modified;
            if(System.currentTimeMillis() >= modified + LOCK_TIMEOUT_MILLIS)
                throw new IOException("Timeout creating " + lockfile.getAbsolutePath() + ", abnormal shutdown?");
            try {
                Thread.sleep(LOCK_RETRY_MILLIS);
            } catch(InterruptedException ignore) {
            }
        }
    }

    private void unlock() throws IOException {
        if(!lockfile.delete())
            throw new IOException("Could not delete lockfile " + lockfile.getAbsolutePath());
    }

    private FederationSetType readFederationSetDocument() throws IOException {
        try {
            Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
            FileInputStream inputStream = new FileInputStream(file);
            try {
                @SuppressWarnings("unchecked")
                JAXBElement<FederationSetType> element = (JAXBElement<FederationSetType>)unmarshaller.unmarshal(inputStream);
                FederationSetType document = element.getValue();
                return document;
            } finally {
                inputStream.close();
            }
        } catch(JAXBException xe) {
            IOException ioe = new IOException("Illegal federation set file " + file.getAbsolutePath());
            ioe.initCause(xe);
            throw ioe;
        }
    }

    /**
     * Reads take the lock too, so a reader never opens the document while a writer holds the lock.
     */
    final FederationSetType getFederationSetDocument() {
        try {
            lock();
            try {
                return readFederationSetDocument();
            } finally {
                unlock();
            }
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    abstract String setInDocument(FederationSetType fs, String key, String value);

    /**
     * Copies the file byte for byte to the backup and forces it to disk before the main file is
     * truncated; the size check is needed because a ByteBuffer holds at most Integer.MAX_VALUE
     * bytes.
     */
    private void backupOldVersion() throws IOException {
        long size = file.length();
        if(size > Integer.MAX_VALUE)
            throw new IOException("Federation set description file too large");
        int isize = (int)size;
        ByteBuffer buf = ByteBuffer.allocateDirect(isize);
        FileInputStream input = new FileInputStream(file);
        try {
            input.getChannel().read(buf);
        } finally {
            input.close();
        }
        buf.flip();
        FileOutputStream backup = new FileOutputStream(backupfile);
        try {
            backup.getChannel().write(buf);
            backup.getChannel().force(true);
        } finally {
            backup.close();
        }
    }

    @Override
    final String setInMap(String key, String value) {
        try {
            boolean criticalSection = false;
            lock();
            try {
                FederationSetType document = readFederationSetDocument();
                String oldValue = setInDocument(document, key, value);
                backupOldVersion();
                // Marshalling into memory first means a JAXB error aborts before the main file is
                // opened.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                Marshaller marshaller = LocalFederationSet.createMarshaller();
                marshaller.marshal(new ObjectFactory().createFederationSet(document), content);
                // From the moment the file is opened for writing, a failure leaves the lock file
                // in place, so later lock calls time out instead of reading a partly written
                // document; the .old copy keeps the previous content.
                criticalSection = true;
                FileOutputStream output = new FileOutputStream(file);
                try {
                    content.writeTo(output);
                    output.getChannel().force(true);
                } finally {
                    output.close();
                }
                criticalSection = false;
                return oldValue;
            } catch(JAXBException e) {
                throw new IOException(e);
            } finally {
                if(!criticalSection)
                    unlock();
            }
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
