package com.minetra.lucene.upgrade;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.util.JAXBUtil;
import com.minetra.util.SimpleDelete;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

public class XMLFileWriter {

    private static final JAXBContext JAXB_CONTEXT = JAXBUtil.newInstance(ObjectFactory.class);

    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final String fileName;

    public XMLFileWriter(final String fileName) {
        super();
        this.fileName = fileName;
    }

    /**
     * Order matters. The content is written and forced to "<fileName>.new" before the current file
     * is touched, so a failed write leaves the current file as it was. For "dir/conf.xml" the
     * files are "dir/conf.xml.new" and "dir/conf.xml.old". Synchronization only serializes saves
     * on the same instance.
     */
    public synchronized void save(final JAXBElement<?> document) throws IOException {
        if (document == null) {
            // Nothing is written, so the current file is left untouched.
            return;
        }
        String newFileName = fileName + ".new";
        File newFile = new File(newFileName);
        writeContents(newFile, document);
        File currentFile = new File(fileName);
        String oldFileName = fileName + ".old";
        File oldFile = new File(oldFileName);
        if (currentFile.exists()) {
            // The previous content is kept as ".old", replacing any older ".old".
            renameFile(currentFile, oldFile);
        }
        renameFile(newFile, currentFile);
        // The file is re-read after the swap. A parse failure surfaces as MinetraException, and the
        // prior content is still in ".old".
        verify();
    }

    /**
     * Attemps to rename 'srcFile' to 'destFile'.
     * If 'destFile' exists, it is first deleted
     * Throws an IOException if the deletion or the renaming failed.
     */
    private void renameFile(final File srcFile, final File destFile) throws IOException {
        // The target is removed first because File.renameTo may fail when the destination exists.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                String errMsg = "could not delete  file: " + destFile.getAbsolutePath() + " during upgrade";
                LOGGER.error(errMsg);
                throw new IOException(errMsg);
            }
        }
        boolean renameRes = false;
        // There are up to 20 attempts with no pause between them. The loop stops at the first
        // success.
        final int MAX_TIMES = 20;
        for (int i = 0; i < MAX_TIMES; ++i) {
            renameRes = renameWithRetry(srcFile, destFile);
            if (renameRes) { // stop when it is ok rather than max attempt.
                break;
            }
        }
        if (!renameRes) {
            String errMsg = "Could not rename " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath();
            throw new IOException(errMsg);
        }
    }

    /**
     * Uses File.renameTo first. If that fails,
     * the file is copied to the new location and then the old one is deleted.
     * In case of failure, it deletes the destFile.
     */
    private boolean renameWithRetry(final File srcFile, final File destFile) throws IOException {
        // renameTo can fail, for example across file systems. The fallback copies the bytes and
        // then deletes the source.
        boolean rename = srcFile.renameTo(destFile);
        if (!rename) {
            FileInputStream fis = new FileInputStream(srcFile);
            FileOutputStream fos = new FileOutputStream(destFile);
            FileChannel input = null;
            FileChannel output = null;

            try {
                input = fis.getChannel();
                output = fos.getChannel();

                long size = input.size();
                long pos = 0;
                long count = 0;
                // The copy runs in chunks of at most 10485760 bytes. A 25 MB file takes three
                // transfers: 10 MB, 10 MB and 5 MB.
                final long MAX_COUNT_BYTES = 10 * 1024 * 1024;

                while (pos < size) {
                    count = size - pos > MAX_COUNT_BYTES ? MAX_COUNT_BYTES : size - pos;
                    // pos advances by the bytes actually transferred, so a short transfer
                    // continues from where it stopped.
                    pos += output.transferFrom(input, pos, count);
                }
                output.force(true);

            } finally {
                input.close();
                output.close();
                fis.close();
                fos.close();
            }

            // The copy is accepted only if the lengths match and the timestamp could be set.
            // Otherwise the partial destination is removed and false makes the caller try again.
            if (srcFile.length() == destFile.length() && destFile.setLastModified(srcFile.lastModified())) {
                SimpleDelete.attemptDeletion(srcFile);
                return true;
            } else {
                SimpleDelete.attemptDeletion(destFile);
                return false;
            }
        }
        return true;
    }

    /**
     * Creates <code>newfile</code> and writes content to the file.
     * In order to avoid having corrupted file after creation it:
     * <ul>
     * <li> marshall document into the tmpByteStream </li>
     * <li> create parent directories if necessary </li>
     * <li> create file </li>
     * <li> write everything to disk for safety reason </li>
     * </ul>
     * 
     * @param newfile
     *            file to be created 
     */
    private static void writeContents(final File newfile, final JAXBElement<?> document) throws IOException {
        // A null document writes nothing and creates no file.
        if (document == null) {
            return;
        }
        LOGGER.info("write content to file {}", newfile);
        File directory = newfile.getParentFile();
        if (directory != null) {
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    throw new IOException("create directory failed: " + directory.getAbsolutePath());
                }
            }
            // buffer the content in memory
            // to avoid corrupted file creation
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Marshaller marshaller = JAXB_CONTEXT.createMarshaller();
                /* enable formatted output */
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.marshal(document, baos);
            } catch (JAXBException e) {
                // Marshalling errors are reported before any file is opened, so no partial file is
                // left behind.
                throw new IOException(e);
            }
            FileOutputStream output = new FileOutputStream(newfile);
            try {
                baos.writeTo(output);
                // Content and metadata reach the disk before save starts renaming.
                output.getChannel().force(true);
            } finally {
                output.close();
            }
        } else {
            // A name without a parent path is rejected. For example, "conf.xml.new" has no parent,
            // so fileName must include a directory.
            throw new IOException("no directory for file: " + newfile.getAbsolutePath());
        }
    }
       
    /**
     * tries to read the file
     */
    private void verify() {
        try {
            LIUpgradeUtils.parseXmlFile(new File(fileName));
        } catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "The lucene bootstrap file is corrupted");
        } 
    }
 
}
