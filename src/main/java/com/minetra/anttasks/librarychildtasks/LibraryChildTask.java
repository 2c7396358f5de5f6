package com.minetra.anttasks.librarychildtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Document;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Node;

/**
 * Ant task to execute an operation on the {@link com.minetra.dom.interfaces.MinetraLibraryIf} and {@link com.minetra.dom.interfaces.MinetraDocumentIf}.
 *
 * <p>This ant task will execute the operation against the examined {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}.
 * The {@link com.minetra.dom.interfaces.MinetraLibraryChildIf} will be examined using the {@link #libraryChildExecute(com.minetra.dom.interfaces.MinetraLibraryChildIf)}
 * method</p>.
 */
public abstract class LibraryChildTask extends MinetraTask {

    /**
     * execute the {@link #libraryChildExecute(com.minetra.dom.interfaces.MinetraLibraryChildIf)}
     * method for all the {@link com.minetra.anttasks.types.Library} and {@link com.minetra.anttasks.types.Document}
     * elements of the database. If none are given, the root library is used.
     *
     * @param database
     *            The {@link com.minetra.anttasks.types.Database} holding the libraries and documents
     */
    @Override
    public void minetraExecute(final Database database) {
        // These vectors are used as returned. The root library default below is added to the
        // libraries vector itself.
        final Vector<Library> libraries = database.getLibraries();
        final Vector<Document> documents = database.getDocuments();

        // With no library or document given, the task targets the root library "/" once.
        if ( libraries.isEmpty() && documents.isEmpty() ) {
            final Library toplib = new Library();
            toplib.setPath("/");
            libraries.add(toplib);
        }

        // All libraries run before any document. A path that fails to resolve throws and stops the
        // run, and the children before it have already been processed.
        for ( final Enumeration<Library> libEnum = libraries.elements(); libEnum.hasMoreElements(); ) {
            final Library library = libEnum.nextElement();
            libraryChildExecute(getLibraryChild(library.getPath()));
        }

        for ( final Enumeration<Document> docEnum = documents.elements(); docEnum.hasMoreElements(); ) {
            final Document document = docEnum.nextElement();
            libraryChildExecute(getLibraryChild(document.getPath()));
        }
    }

    /**
     * execute an operation on an {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
     *
     * @param libraryChild
     *            the {@link com.minetra.dom.interfaces.MinetraLibraryChildIf} which needs an operation
     */
    public abstract void libraryChildExecute(MinetraLibraryChildIf libraryChild);

    /**
     * retrieve an {@link com.minetra.dom.interfaces.MinetraLibraryChildIf} from a path.
     *
     * <p>The {@link com.minetra.dom.interfaces.MinetraLibraryChildIf} must be either
     * a {@link com.minetra.dom.interfaces.MinetraLibraryIf} or an {@link com.minetra.dom.interfaces.MinetraDocumentIf}</p>
     *
     * @param path
     *            path addressing an {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
     * @return an {@link com.minetra.dom.interfaces.MinetraLibraryChildIf} from the path
     * @throws BuildException
     *             if the {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
     *             is missing or is neither a {@link com.minetra.dom.interfaces.MinetraLibraryIf} nor
     *             an {@link com.minetra.dom.interfaces.MinetraDocumentIf}
     */
    private MinetraLibraryChildIf getLibraryChild(final String path) {
        final MinetraLibraryChildIf libraryChild = getByPath(path);

        // 201 is a library node, 9 a document node
        if ( libraryChild != null && (libraryChild.getNodeType() == MinetraNodeIf.LIBRARY_NODE || libraryChild.getNodeType() == Node.DOCUMENT_NODE) ) {
            return libraryChild;
        }

        // A missing child and a child of any other node type both end here, with the path in the
        // message.
        throw new BuildException(getResource(20256, path));
    }
}
