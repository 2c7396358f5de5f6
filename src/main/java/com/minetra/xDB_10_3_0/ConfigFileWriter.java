package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;
import com.minetra.lucene.upgrade.configuration.schema.ObjectFactory;
import com.minetra.util.FileUtil;
import com.minetra.util.JaxbContexts;
import com.minetra.core.Loggers;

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

/**
 * Utility methods to write out a program configuration store
 *
 */
public class ConfigFileWriter {
  /**
   * One context is shared by all writes. writeToFile creates a marshaller per call.
   */
  private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
  private final static Logger LOGGER = Loggers.getCoreLogger();
  private final String fileName;
  
  public ConfigFileWriter(String fileName) {
    this.fileName = fileName;
  }
  
  /**
   * Save content to the file we aim at.  Works like this:
   * 1. create the file with suffix .new. At this stage, if the system goes done, we can still recover by using
   *    the old file. 
   * 2. We change the suffix of the current file to .old.
   * 3. We change the suffix of the new file to the name we aim at.
   * Finally the written file is read back to verify it.
   * 
   * @param document the db file containing the content to be saved
   * @throws IOException
   */
  public synchronized void save(JAXBElement<?> document) throws IOException {
    if (document == null)
      // nothing is written, so the current file is left untouched
      return;
    // The new content is fully written and synced before any rename. A crash before the renames
    // leaves the current file untouched.
    String newFileName = fileName + ".new";
    File newFile = new File(newFileName);
    writeToFile(newFile, document);
    File currentFile = new File(fileName);
    String oldFileName = fileName + ".old";
    File oldFile = new File(oldFileName);
    // On the first save there is no current file, so no .old file is made.
    if (currentFile.exists()) {
      replaceFile(currentFile, oldFile);
    }
    replaceFile(newFile, currentFile);
    // Reads the installed file back. A failure surfaces as MinetraException code 2 after the files
    // have already been swapped.
    verify();
  }
  
  
  private void replaceFile(File srcFile, File destFile) throws IOException {
    // The destination is removed first because File.renameTo may refuse to overwrite an existing
    // file on some platforms.
    if (destFile.exists() && !destFile.delete()) {
      String errMsg = "could not delete  file: " + destFile.getAbsolutePath() + " during upgrade";
      LOGGER.error(errMsg);
      throw new IOException(errMsg);
    }

    boolean renameRes = false;
    // Up to 20 attempts, with no pause between them.
    for (int i = 0; i < 20; i++) {
      renameRes = moveFile(srcFile, destFile);
      if (renameRes) {
        break;
      }
    }
    if (renameRes == false) {
      String errMsg = "Could not rename " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath();
      throw new IOException(errMsg);
    }

  }

  /*
   * rename src to dest, falling back to a copy
   */
  private boolean moveFile(File srcFile, File destFile) throws IOException {
    // A plain rename is tried first. The chunked copy runs only when the rename fails.
    boolean rename = srcFile.renameTo(destFile);
    if (!rename) {

      FileInputStream fis = new FileInputStream(srcFile);
      FileOutputStream fos = new FileOutputStream(destFile);
      // Get a channel to the source file
      FileChannel input = null;
      FileChannel output = null;

      try {
        input = fis.getChannel();
        // Get a channel to the destination file
        output = fos.getChannel();

        // Loop until the entire file has been copied
        long size = input.size();
        long count = 0;
        // A 25 MB file is copied as 10, 10 and 5 MB. pos advances by the bytes actually
        // transferred, so a short transfer continues from there.
        long threshold = 1024 * 1024 * 10; // 10MB
        long pos = 0;

        while (pos < size) {
          if ((size - pos) > threshold)
            count = threshold;
          else
            count = size - pos;

          pos += output.transferFrom(input, pos, count);
        }
        // sync the destination
        output.force(true);

      } finally {
        // Close the input and output channel
        input.close();
        output.close();
        fis.close();
        fos.close();
      }

      // The copy counts only if the lengths match and the modification time could be copied. Then
      // the source is deleted. Otherwise the copy is deleted and false lets replaceFile retry.
      if (srcFile.length() == destFile.length()) {
        boolean preserve = destFile.setLastModified(srcFile.lastModified());
        if (preserve) {
          FileUtil.deleteFile(srcFile);
          return true;
        } else {
          FileUtil.deleteFile(destFile);
          return false;
        }
      } else {
        FileUtil.deleteFile(destFile);
        return false;
      }

    }
    return true;
  }

  private static void writeToFile(File newfile, JAXBElement<?> document) throws IOException {
    if (document == null)
      // if content is null, just return
      return;

    LOGGER.info("write content to file {}", newfile);
    File directory = newfile.getParentFile();
    if (directory != null) {
      if (!directory.exists()) {
        // check if I can manage to get the directory to work
        // if not, throw exception
        if (!directory.mkdirs()) {
          throw new IOException("create directory failed: " + directory.getAbsolutePath());
        }
      }

      // Marshalling to memory first means a JAXB error leaves no partial file on disk.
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
        // The data is forced to disk before close, so the renames in save act on content that is
        // already synced.
        output.getChannel().force(true);
      } finally {
        output.close();
      }

    } else {
      // A bare name such as "config.xml" has no parent file and is rejected.
      throw new IOException("no directory for file: " + newfile.getAbsolutePath());
    }
  }

  private void verify() {
    try {
      ConfigFileReader.readDocument(new File(fileName));
    } catch (Exception e) {
      throw new MinetraException(2, e, "The lucene bootstrap file is corrupted");
    }
  }
}
