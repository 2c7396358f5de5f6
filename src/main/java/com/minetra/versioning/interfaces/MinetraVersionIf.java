/*
 * Describes a single version within a version space. Its content can be read as a library child, a
 * DOM document or a byte stream, and it links to the version before it, the versions after it, its
 * branch and its space. Changing content follows a fixed order: check the version out, then either
 * check in the edited content, which returns the new version, or abort.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * One version of a versioned library child: its contents, date, creator, labels and metadata, its
 * place in its branch and version space, and the checkout that leads to the next version.
 */
public interface MinetraVersionIf {
    /**
     * Returns the id of this version, for example "1.2" (its number is the part after the last
     * dot).
     */
    public String getId();

    public MinetraLibraryChildIf getHeadLibraryChild();

    /**
     * Whether the contents of this version stand whole in its library child, so that queries can
     * read them there without rebuilding the version.
     */
    public boolean isQueryable();

    // checking out the version's contents, to check them in as a new version
    public MinetraLibraryChildIf checkOutLibraryChild();
    /**
     * The checkOut forms give the same content in different shapes; getCheckedOutBy and
     * getCheckoutDate report the checkout they open.
     */
    public Document checkOut();
    public MinetraLibraryChildIf checkOutLibraryChild(MinetraDOMImplementationIf library);
    public Document checkOut(DOMImplementation library);
    /**
     * Writes the checked out content to output and may fail with an IOException from the stream.
     */
    public void checkOut(OutputStream output) throws IOException;
    public MinetraUserIf getCheckedOutBy();
    public Date getCheckoutDate();
    public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild);
    /**
     * Returns the version created from the checked in content.
     */
    public MinetraVersionIf checkIn(Document document);
    /**
     * Checks in like checkIn(Document), but the new version takes the given date, which must be
     * later than the date of this version.
     */
    public MinetraVersionIf checkIn(Document document, Date date);
    public void abort();

    public MinetraBranchIf createBranch();
    public MinetraBranchIf createBranch(MinetraLibraryChildIf libraryChild);

    // reading the version's contents
    public MinetraLibraryChildIf getAsLibraryChild();
    public Document getAsDocument();
    public MinetraLibraryChildIf getAsLibraryChild(MinetraDOMImplementationIf library);
    public Document getAsDocument(DOMImplementation library);
    public void getAsStream(OutputStream os) throws IOException;
    public void writeToSerializer(LSSerializer serializer, LSOutput output);

    public Map<String, String> getMetadata();
    public Date getDate();
    public String getLabel();
    public MinetraUserIf getCreator();

    public MinetraVersionIf getPreviousVersion();
    /**
     * Returns an iterator because a version can be followed by more than one version.
     */
    public IterableIterator<? extends MinetraVersionIf> getNextVersions();
    public MinetraBranchIf getBranch();
    public MinetraVersionSpaceIf getVersionSpace();

    public IterableIterator<String> getLabels();
    public void addLabel(String label);

    public void remove();
}
