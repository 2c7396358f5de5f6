package com.minetra.xDB_10_5_11;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.util.FileUtils2;
import com.minetra.util.JaxbContexts;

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

public class BootstrapWriter {
    private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);

    private static final Logger LOGGER = Loggers.getCoreLogger();
    private final String fileName;

    public BootstrapWriter(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Steps: write ".new", move the current file to ".old", move ".new" into place, then re-parse.
     * Synchronisation covers this instance only.
     */
    public synchronized void write(JAXBElement<?> document) throws IOException {

        String newFileName = fileName + ".new";
        File newFile = new File(newFileName);
        writeDocument(newFile, document);

        File currentFile = new File(fileName);
        String oldFileName = fileName + ".old";
        File oldFile = new File(oldFileName);

        // Keeps the previous version as ".old". Any older ".old" is deleted first.
        if (currentFile.exists())
            replaceFile(currentFile, oldFile);

        replaceFile(newFile, currentFile);

        // Verify the file by parsing it
        verify();
    }

    /**
     * Move the source file into the destination file, trying the move up to 20 times.
     * If the destination file exists it is deleted first.
     *
     * @param srcFile
     *            The file to move.
     * @param destFile
     *            The file name to replace with srcFile.
     * @throws IOException
     *             if the destination can not be deleted or the move fails
     */
    private void replaceFile(File srcFile, File destFile) throws IOException {
        // The destination is deleted first because renameTo does not overwrite an existing file on
        // every platform.
        if (destFile.exists() && !destFile.delete()) {
            String errMsg = "could not delete  file: " + destFile.getAbsolutePath() + " during upgrade";
            LOGGER.error(errMsg);
            throw new IOException(errMsg);
        }

        boolean renameRes = false;
        // Up to 20 attempts, with no delay between them.
        for (int i = 0; i < 20; i++) {
            renameRes = moveFile(srcFile, destFile);
            if (renameRes)
                break;
        }

        if (!renameRes) {
            String errMsg = "Could not rename " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath();
            throw new IOException(errMsg);
        }

    }

    private boolean moveFile(File srcFile, File destFile) throws IOException {
        FileChannel output = null;
        FileChannel input = null;
        boolean rename = srcFile.renameTo(destFile);
        // When renameTo fails, the file is copied and the source deleted instead.
        if (!rename) {
            // fall back to copying the file in batches and deleting the source
            FileInputStream fis = new FileInputStream(srcFile);
            FileOutputStream fos = new FileOutputStream(destFile);
            try {
                input = fis.getChannel();
                output = fos.getChannel();
                long size = input.size();

                // 10 MiB per transferFrom call. For example, a 25 MiB file is copied as 10, 10 and
                // 5 MiB. The loop advances by the bytes actually transferred.
                final long maxBatchSize = 10485760L;
                long position, count = 0L;
                for (position = 0L; position < size; position += output.transferFrom(input, position, count)) {
                    count = (size - position) > maxBatchSize ? maxBatchSize : size - position;
                }
                // The copy is forced to disk before the source is deleted.
                output.force(true);
            } finally {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                fis.close();
                fos.close();
            }
            // A copy whose length differs, or whose timestamp cannot be set, is deleted and
            // reported as a failed attempt, so the caller retries.
            if ((srcFile.length() != destFile.length()) || !destFile.setLastModified(srcFile.lastModified())) {
                FileUtils2.deleteFile(destFile);
                return false; // fail
            }
            FileUtils2.deleteFile(srcFile);
            return true;
        }
        return true;

    }

    /**
     * Write a document to a file as formatted XML and force the contents to disk.
     * Nothing is written if the document is null.
     *
     * @param newfile
     *            The new file to create
     */
    private static void writeDocument(File newfile, JAXBElement<?> document) throws IOException {
        if (document == null)
            return;
        LOGGER.info("write content to file {}", newfile);
        File directory = newfile.getParentFile();
        if (directory != null) {
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("create directory failed: " + directory.getAbsolutePath());
            }
            // The XML is marshalled into memory first, so a JAXB error creates no partial file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.marshal(document, baos);
            } catch (JAXBException e) {
                throw new IOException(e);
            }

            FileOutputStream output = new FileOutputStream(newfile);
            try {
                baos.writeTo(output);
                // The file is forced to disk before it is renamed into place.
                output.getChannel().force(true);
            } finally {
                output.close();
            }
        } else {
            throw new IOException("no directory for file: " + newfile.getAbsolutePath());

        }
    }

    /**
     * Re-reads the lucene bootstrap file.
     *
     * throws an MinetraException if the file could not be parsed.
     *
     */
    private void verify() {
        try {
            BootstrapReader.read(new File(fileName));
        } catch (Exception e) {
            // Any read failure becomes error 2. By then the file has already been replaced, and
            // the previous version remains as ".old".
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "The lucene bootstrap file is corrupted");
        }
    }
}
