package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Task to save the whole or parts of an xml database to an OS filesystem.
 * Libraries and documents will be saved into directories and files.
 * @ant.task name="exportlibrary" category="librarytasks"
 */
public class ExportLibrary extends LibraryTask {
    private File destDir = new File("."); // directory to store XML library data in.
    private boolean prune = true; // prune the tree

    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }

    public boolean isPrune() {
        return prune;
    }
    
    /**
     * @param b optional attibute to prune.
     * @ant.not-required Defaults to true. Libraries without children are not exported. Setting it to false
     * will make that those 'childless' libraries WILL be included as empty directories
     */
    public void setPrune(boolean b) {
        prune = b;
    }

    /**
     * actually perform the export of the given library
     *
     * @param library is the library to export
     */
    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        // The destination directory must already exist; only the subdirectories below it are
        // created.
        if (getDestDir().exists()) {
            try {
                log(20009, new String[]{library.getName(), destDir.getCanonicalPath()});
            } catch (IOException ioe) {
                handleException(ioe);
            }
            exportChild(getDestDir(), library);
        } else {
            throw new BuildException(getResource(20005, getResource("DIRECTORY"), getDestDir().toString()));
        }
    }

    private void exportChild(File dir, MinetraLibraryChildIf libraryChild) {
        String separator = File.separator;
        if (libraryChild instanceof MinetraLibraryIf) {
            // By default an empty library produces nothing, so no empty directory appears in the
            // export.
            if (libraryChild.hasChildNodes()) {
                File newDir = new File(dir, libraryChild.getName());
                // An existing directory is reused, so exporting twice into the same place
                // overwrites files of the same name.
                if(!newDir.exists()) {
                	boolean created = newDir.mkdir();
                	if(!created) {
                		throw new RuntimeException("Could not create directory "+newDir.getAbsolutePath());
                	}
                }
                MinetraLibraryChildIf subElem = (MinetraLibraryChildIf)libraryChild.getFirstChild();
                while (subElem != null) {
                    exportChild(newDir, subElem);
                    subElem = subElem.getNextSibling();
                }
            } else {
                if (!isPrune()) {
                	File newDir = new File(dir, libraryChild.getName());
                	if(!newDir.exists()) {
                		boolean created = newDir.mkdir();
                		if(!created) {
                			throw new MinetraException(MinetraException.IO_ERROR, "Could not create directory "+newDir.getAbsolutePath());
                		}
                	}
                }
            }
        } else {
            // documents and blobs are written to a file
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(FileUtils2.getValidFileName(dir + separator, libraryChild.getName()));
                if (libraryChild instanceof MinetraBlobNodeIf) {
                    InputStream in = ((MinetraBlobNodeIf)libraryChild).getContents();
                    // A zero-size blob still gets a one-byte buffer, because read on an empty
                    // array returns 0 and the loop would never reach -1.
                    byte[] buffer = new byte[Math.max(1, (int)((MinetraBlobNodeIf)libraryChild).getSize())];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        fo.write(buffer, 0, length);
                    }
                } else {
                    // Documents are written through their owner library's serializer, with pretty
                    // printing turned on.
                    LSSerializer writer = libraryChild.getOwnerLibrary().createLSSerializer();
                    LSOutput output = libraryChild.getOwnerLibrary().createLSOutput();
                    writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

                    output.setByteStream(fo);
                    writer.write(libraryChild, output);                     
                }
            } catch (Exception ioe) {
                handleException(ioe);
            } finally {
                // The output file is closed even when writing failed part way.
                try {
                    if (fo != null) fo.close();
                } catch (IOException ioe) {
                    handleException(ioe);
                }
            }
        }
    }
}
