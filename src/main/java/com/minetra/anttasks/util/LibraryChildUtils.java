/*
 * Builds library paths and fills libraries with children inside a Minetra library tree. Both
 * createLibraries overloads resolve a slash-separated path against a parent library: an existing
 * node at that path is returned as is, otherwise missing ancestors are created recursively from
 * the top down and each new library is appended to its parent. insertBlob and insertDocument work
 * on a single named child, reusing it when it already has the right kind and replacing it when it
 * does not. The caller keeps ownership of every input stream; none is closed here.
 */
package com.minetra.anttasks.util;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public final class LibraryChildUtils {

    private LibraryChildUtils() {
    }

    public static MinetraLibraryIf createLibraries(String libpath, MinetraLibraryIf parentLib) {
        // A null path yields null, but a blank path yields parentLib itself, so callers can pass
        // an empty attribute to mean "the given library".
        if (libpath == null) {
            return null;
        }
        libpath = libpath.trim();
        if (libpath.equals("")) {
            return parentLib;
        }
        // Existing libraries short-circuit the creation, so calling this again with the same path
        // does not add a duplicate.
        MinetraLibraryIf ret = (MinetraLibraryIf) parentLib.getByPath(libpath);
        if (ret != null) {
            return ret;
        }

        String fpCpy = libpath;
        // A trailing slash is dropped first so that the last segment, not an empty one, becomes
        // the new library's name.
        if (fpCpy.endsWith("/")) {
            fpCpy = FilenameUtils.getFullPathNoEndSeparator(fpCpy);
        }
        String fullparent = FilenameUtils.getFullPathNoEndSeparator(fpCpy);
        // An empty parent part ends the recursion; the prefix length from FilenameUtils is cut off
        // so any leading prefix does not become part of the name.
        if (fullparent.equals("")) {
            ret = parentLib.createLibrary();
            int size = FilenameUtils.getPrefixLength(fpCpy);
            String name;
            if (size <= 0) {
                name = fpCpy;
            } else {
                name = fpCpy.substring(size);
            }
            ret.setName(name);
            parentLib.appendChild(ret);
            return ret;
        } else {
            // Creates or looks up every ancestor first, then appends the last segment under it.
            MinetraLibraryIf fatherlib = createLibraries(fullparent, parentLib);
            ret = fatherlib.createLibrary();
            ret.setName(FilenameUtils.getName(fpCpy));
            fatherlib.appendChild(ret);
            return ret;
        }
    }

    public static MinetraLibraryIf createLibraries(String libpath, boolean detachable, boolean lockwithparent, boolean concurrentlibrary, boolean nonsearchable, String segmentid, MinetraLibraryIf parentLib) {

        if (libpath == null) {
            return null;
        }
        libpath = libpath.trim();
        if (libpath.equals("")) {
            return parentLib;
        }
        // An existing library is returned unchanged, so the option flags and segment id are not
        // applied to it.
        MinetraLibraryIf ret = (MinetraLibraryIf) parentLib.getByPath(libpath);
        if (ret != null) {
            return ret;
        }

        String fpCpy = libpath;
        if (fpCpy.endsWith("/")) {
            fpCpy = FilenameUtils.getFullPathNoEndSeparator(fpCpy);
        }
        String fullparent = FilenameUtils.getFullPathNoEndSeparator(fpCpy);
        if (fullparent.equals("")) {
            int size = FilenameUtils.getPrefixLength(fpCpy);
            String name;
            if (size <= 0) {
                name = fpCpy;
            } else {
                name = fpCpy.substring(size);
            }
            ret = createLibraryWithOptions(name, detachable, lockwithparent, concurrentlibrary, nonsearchable, segmentid, parentLib);
            return ret;
        } else {
            // Ancestors are created through the plain overload and get no options; only the final
            // segment receives the flags.
            MinetraLibraryIf fatherlib = createLibraries(fullparent, parentLib);
            return createLibraryWithOptions(FilenameUtils.getName(fpCpy), detachable, lockwithparent, concurrentlibrary, nonsearchable, segmentid, fatherlib);

        }
    }

    private static MinetraLibraryIf createLibraryWithOptions(String libName, boolean detachable, boolean lockwithparent, boolean concurrentlibrary, boolean nonsearchable, String segmentid, MinetraLibraryIf parentLib) {
        MinetraLibraryIf ret;
        // Flags are combined bitwise; for example, detachable and concurrent give
        // DETACHABLE_LIBRARY | CONCURRENT_LIBRARY. The first branch assigns rather than ORs, which
        // gives the same result because options starts at zero.
        int options = 0x0;
        if (detachable) {
            options = MinetraLibraryIf.DETACHABLE_LIBRARY;
        }
        if (lockwithparent) {
            options |= MinetraLibraryIf.LOCK_WITH_PARENT;
        }
        if (concurrentlibrary) {
            options |= MinetraLibraryIf.CONCURRENT_LIBRARY;
        }
        // Without a segment id the single-argument createLibrary is used.
        if (segmentid == null) {
            ret = parentLib.createLibrary(options);
        } else {
            ret = parentLib.createLibrary(options, segmentid);
        }
        // Non-searchable is set on the created library afterwards and is not part of the option
        // bits.
        if (nonsearchable) {
            ret.setNonSearchable(true);
        }

        ret.setName(libName);
        parentLib.appendChild(ret);
        return ret;
    }

    public static MinetraDocumentIf createDocumentInLibrary(String apppath, String templateName, MinetraLibraryIf parentLib) {
        // The path is created on demand; the document is always newly created and appended, even
        // if one with the same name exists.
        MinetraLibraryIf appMetadataParentLib = createLibraries(apppath, parentLib);
        MinetraDocumentIf appDataLib = appMetadataParentLib.createDocument(null, null, null);
        appDataLib.setName(templateName);
        appMetadataParentLib.appendChild(appDataLib);
        return appDataLib;
    }

    public static long insertBlob(String entryNameParam, MinetraLibraryIf fileLib, InputStream entryIS) throws IOException {
        MinetraBlobNodeIf blobLib = null;
        MinetraLibraryChildIf libChild = fileLib.get(entryNameParam);
        // A child of another kind with the same name is removed, so the new node takes its place.
        if (libChild != null) {
            if (libChild instanceof MinetraBlobNodeIf) {
                blobLib = (MinetraBlobNodeIf) libChild;
            } else {
                fileLib.removeChild(libChild);
            }
        }
        if (blobLib == null) {// this means either it was not yet present or we removed it to insert it
            blobLib = fileLib.createBlob();
            blobLib.setName(entryNameParam);
            fileLib.appendChild(blobLib);
        }
        // Existing blobs keep their id and only get new contents, so the returned id is stable
        // across repeated inserts.
        blobLib.setContents(entryIS);
        return blobLib.getId();
    }

    public static long insertDocument(String entryNameParam, MinetraLibraryIf fileLib, InputStream entryIS, Boolean validate, Boolean useNamespaces, String baseURI, MinetraNodeCallbackIf callback) {

        MinetraLibraryChildIf libChild = fileLib.get(entryNameParam);
        MinetraDocumentIf request = null;
        if (libChild != null) {
            if (libChild instanceof MinetraDocumentIf) {
                request = (MinetraDocumentIf) libChild;
            } else {
                fileLib.removeChild(libChild);
            }
        }

        if (request == null) {// this means either it was not yet present or we removed it to insert it
            request = fileLib.createDocument(null, null, null);
            request.setName(entryNameParam);
            fileLib.appendChild(request);
        }

        // Validation and namespace handling are passed through to the parser's DOM configuration;
        // the node callback is only registered when one is given.
        LSParser parser = fileLib.createLSParser();

        parser.getDomConfig().setParameter("validate", validate);
        parser.getDomConfig().setParameter("namespaces", useNamespaces);
        if (callback != null) {
            parser.getDomConfig().setParameter("minetra-node-callback", callback);
        }
        LSInput lsInput = fileLib.createLSInput();
        if (baseURI != null) {
            lsInput.setBaseURI(baseURI);
        }
        lsInput.setByteStream(entryIS);
        lsInput.setSystemId("");
        // ACTION_REPLACE parses the stream into the reused or new document, replacing its previous
        // contents, and the id of that document is returned.
        parser.parseWithContext(lsInput, request, LSParser.ACTION_REPLACE);
        return request.getId();

    }

}
