/*
 * Manages the version history of a library child through a version list and a branch list, each
 * reached through an editor wrapper built fresh on every call. create sets up the first version
 * "1.1" and its branch. Lookups scan the lists by id or label, and new version ids are computed by
 * string arithmetic on dotted identifiers. Removal and destroy tear down branches and versions,
 * clearing each version's session metadata cache before deleting it. copyTo duplicates the
 * branches into another library, and serialize and deserialize write and read a library child's
 * part of the version chain in a matching, null-terminated format.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.PagedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * The VersionSpace provides version management of a library child.
 * It keeps a list of {@link PiNameUtil versions} and a list of {@link Branch branches}.
 */
public class VersionSpace extends NamedNode implements MinetraVersionSpaceIf {

    VersionSpace(Page head, int i) {
        super(head, i);
    }

    // Creates the VersionSpace for a library child
    public static VersionSpace create(DomBasicLibraryChild libraryChild, boolean useContentChangeDeltas, Date firstVersionDate) {
        // Uses the child's name as the node name, or "id:" plus its id when the child has no name.
        String name = nameOf(libraryChild);
        VersionSpace vs = NamedNode.create(libraryChild, name, useContentChangeDeltas);

        // create the first version 1.1
        PiNameUtil firstNameVersion = PiNameUtil.createVersion(libraryChild, "1.1",
                (firstVersionDate != null) ? firstVersionDate : new Date(), libraryChild.getAuthorityOwnerId(), vs, useContentChangeDeltas);
        vs.versionList().insertVersion(firstNameVersion);
        libraryChild.attachVersion(firstNameVersion);

        // create the first branch and attach it to 1.1
        Branch branch = Branch.create(libraryChild, firstNameVersion, vs);
        // The version and the branch refer to each other, so the branch is created only after the
        // version exists and is then set on it.
        firstNameVersion.setBranch(branch);
        vs.branchList().addBranch(branch);

        return vs;
    }

    private static String nameOf(DomBasicLibraryChild libraryChild) {
        String name = libraryChild.getName();
        if (name == null) {
            name = "id:" + libraryChild.getId();
        }
        return name;
    }

    /**
     * A new VersionTreeEditor over this node is built on every call.
     */
    private VersionTreeEditor versionList() {
        return new VersionTreeEditor(this);
    }

    BranchList branchList() {
        return new BranchList(this);
    }

    // finds all versions whose predecessor is the given version
    ArrayList<PiNameUtil> findSuccessors(PiNameUtil version, boolean headShouldBeCheckedIn) {
        // With headShouldBeCheckedIn, only checked-in versions are candidates, and each is matched
        // against its nearest checked-in predecessor, skipping versions in between that are not
        // checked in. Otherwise the direct predecessor is compared. Results keep version-list
        // order.
        ArrayList<PiNameUtil> nextVersions = new ArrayList<PiNameUtil>();
        for (Iterator iterator = versionList().iterator(); iterator.hasNext();) {
            PiNameUtil currentVersion = (PiNameUtil) iterator.next();
            if (headShouldBeCheckedIn && !currentVersion.isCheckedIn()) {
                continue;
            }
            PiNameUtil previousCandidate = headShouldBeCheckedIn ? currentVersion.findPreviousCheckedIn() : currentVersion.getPreviousVersion();
            if (version.equals(previousCandidate)) {
                nextVersions.add(currentVersion);
            }
        }
        return nextVersions;
    }

    // give the next version identifier
    String nextVersionId(PiNameUtil currentVersion) {
        return incrementVersion(currentVersion.getId(), 1);
    }

    // compute identifier for creating a branch
    String newBranchVersionId(PiNameUtil currentVersion) {
        PiNameUtil lastVersion = findBranchSuccessor(currentVersion);
        if (lastVersion == null) {
            return currentVersion.getId() + ".2.1";
        }

        return nextBranchId(lastVersion.getId());
    }

    /**
     * Returns the first successor of the given version if it lies on another branch;
     * otherwise the second successor, or null if there is none.
     * 
     * @param currentVersion
     *            the version whose successor is to be retrieved.
     * @return the successor of the given version or null
     */
    private PiNameUtil findBranchSuccessor(PiNameUtil currentVersion) {
        ArrayList<PiNameUtil> nextVersions = findSuccessors(currentVersion, false);
        if (nextVersions.isEmpty()) {
            return null;
        }

        // If the first successor continues currentVersion's own branch, the second successor, when
        // there is one, is returned instead.
        PiNameUtil lastVersion = nextVersions.get(0);
        if (!lastVersion.getOwnBranch().equals(currentVersion.getOwnBranch())) {
            return lastVersion;
        }

        if (nextVersions.size() == 1) {
            return null;
        }

        return nextVersions.get(1);
    }

    private String incrementVersion(String versionId, int inc) {
        // With no dot, lastIndexOf gives -1, so the whole id is parsed; a non-numeric last
        // component makes parseInt throw NumberFormatException.
        int lastindex = versionId.lastIndexOf(".") + 1;
        int digit = Integer.parseInt(versionId.substring(lastindex)) + inc;
        String newversion = versionId.substring(0, lastindex) + digit;
        return newversion;
    }

    private String nextBranchId(String lastversion) {
        return incrementVersion(parentVersion(lastversion), 2) + ".1";
    }

    static String parentVersion(String lastversion) {
        // An id without a dot makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int lastdot = lastversion.lastIndexOf(".");
        return lastversion.substring(0, lastdot);
    }

    // add a new version to the version list
    void addVersion(PiNameUtil version) {
        versionList().insertVersion(version);
    }

    boolean hasVersionLabel(String label) {
        Iterator<? extends BranchLike> iterator = versionList().iterator();
        return hasLabel(iterator, label);
    }

    boolean hasBranchLabel(String label) {
        Iterator<? extends BranchLike> iterator = branchList().iterator();
        return hasLabel(iterator, label);
    }

    /**
     * Compares labels exactly with equals and returns at the first match.
     */
    private boolean hasLabel(Iterator<? extends BranchLike> iterator, String label) {
        while (iterator.hasNext()) {
            BranchLike version = iterator.next();
            Iterator<String> itr = version.getLabelIterator();
            while (itr.hasNext()) {
                String labelString = itr.next();
                if (labelString.equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    // remove a version from the version list
    void removeVersion(PiNameUtil version) {
        // Metadata is discarded before deleteVersion because discard still reads the version's
        // predecessor.
        versionList().removeVersion(version);
        VersionMetadata.discardVersion(version);
        version.deleteVersion();
    }

    public void remove() {
        DomLibrary lib = getLibrary();
        // For a library that is not concurrent, the space is taken out through the library's own
        // iterator, and MinetraException 2 reports that it was no longer listed. In every other
        // case, including when there is no library, the space destroys itself.
        if (lib != null && !lib.isConcurrent()) {
            Iterator<VersionSpace> iterator = lib.getVersionSpaces();
            while (iterator.hasNext()) {
                VersionSpace vs = iterator.next();
                if (vs.equals(this)) {
                	iterator.remove();
                	return;
                }
            }
            throw new MinetraException(2, "Version space already removed");
        } else {
            destroy();
        }
    }

    /**
     * Returns the library child to which this version space is bound.
     */
    public DomBasicLibraryChild getLibraryChild() {
        return getOwnerLibraryChild();
    }

    private DomLibrary getLibrary() {
        DomBasicLibraryChild root = getLibraryChild();
        return root.getOwnerLibrary();
    }

    /**
     * Destroys this version space.
     */
    public void destroy() {
        // Branches go first, then versions, then this node itself.
        deleteBranches();
        deleteVersions();
        deletePersistentObject();
    }

    private void deleteBranches() {
        DomBasicLibraryChild owner = getLibraryChild();
        BranchNode branchNode = getFirstBranchNode();
        while (branchNode != null) {
            // The successor is read before the node is deleted.
            BranchNode next = branchNode.getNext();
            Branch branch = branchNode.getBranch();
            DomBasicLibraryChild nameDocument = branch.getLibraryChild();
            // A branch whose library child is this space's owner is the head branch, and
            // deleteBranchData is told so.
            boolean isHeadBranch = owner.equals(nameDocument);
            branch.deleteBranchData(isHeadBranch);
            branchNode.deletePersistentObject();
            branchNode = next;
        }
    }

    private void deleteVersions() {
        // Runs in two passes. The first discards the cached metadata of every version while the
        // whole chain still exists, since discard follows each version's predecessor; only then
        // are the versions and their nodes deleted.
        VersionNode versionNode = getFirstVersionNode();
        while (versionNode != null) {
            PiNameUtil version = versionNode.getVersion();
            VersionMetadata.discardVersion(version);
            versionNode = versionNode.getNext();
        }
        versionNode = getFirstVersionNode();
        while (versionNode != null) {
            // next is saved before the node is deleted.
            VersionNode next = versionNode.getNext();
            PiNameUtil version = versionNode.getVersion();
            version.deleteVersion();
            versionNode.deletePersistentObject();
            versionNode = next;
        }
    }

    /**
     * Returns the branch with the specified ID, or {@code null} if not found.
     */
    public MinetraBranchIf getBranchById(String id) {
        // Linear scan in which the first branch whose id equals id is returned.
        for (Iterator iterator = branchList().iterator(); iterator.hasNext();) {
            Branch branch = (Branch) iterator.next();
            if (branch.getId().equals(id)) {
                return branch;
            }
        }
        return null;
    }

    /**
     * Finds a checked-in version by its identifier.
     */
    public PiNameUtil findVersionById(String id) {
        return findVersion(id, true);
    }

    /**
     * checkInOnly skips versions that are not checked in; without it any version matches, which is
     * how deserialize looks up older versions.
     */
    PiNameUtil findVersion(String id, boolean checkInOnly) {
        Iterator<PiNameUtil> iterator = versionList().iterator();
        while (iterator.hasNext()) {
            PiNameUtil version = iterator.next();
            if (checkInOnly && !version.isCheckedIn()) {
                continue;
            }
            if (version.getId().equals(id)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Finds a version by a label.
     * 
     * @param label
     *            the label of the version.
     * @return the version with the specified label, or 
     * {@code null} if the label does not exist.
     */
    public PiNameUtil findVersionByLabel(String label) {
        Iterator<PiNameUtil> iterator = versionList().iterator();
        return findByLabel(iterator, label);
    }

    /**
     * Finds a branch by a label.
     * 
     * @param label
     *            the label of the branch.
     * @return the branch with the specified label, or
     * {@code null} if the label does not exist.
     */
    public Branch findBranchByLabel(String label) {
        Iterator<Branch> iterator = branchList().iterator();
        return findByLabel(iterator, label);
    }

    /**
     * Returns the first item in iteration order that carries the label.
     */
    private <T extends BranchLike> T findByLabel(Iterator<T> iterator, String label) {
        while (iterator.hasNext()) {
            T version = iterator.next();
            Iterator<String> itr = version.getLabelIterator();
            while (itr.hasNext()) {
                String labelString = itr.next();
                if (labelString.equals(label)) {
                    return version;
                }
            }
        }
        return null;
    }

    /**
     * Returns an iterator over the checked-in versions in this version space.
     */
    public IterableIterator<PiNameUtil> getVersions() {
        return new BaseIterator() {

            private final Iterator<PiNameUtil> versionIterator = versionList().iterator();
            // retrieved but not yet returned
            private PiNameUtil pendingVersion;
            private PiNameUtil lastReturned;

            // Advances the underlying iterator past versions that are not checked in and parks the
            // next checked-in one in pendingVersion, so repeated hasNext calls do not skip
            // elements.
            public boolean hasNext() {
                if (pendingVersion == null) {
                    do {
                        if (!versionIterator.hasNext()) {
                            return false;
                        }
                        PiNameUtil potentialNext = versionIterator.next();
                        if (potentialNext.isCheckedIn()) {
                            //only return checked in versions
                            pendingVersion = potentialNext;
                        }
                    } while (pendingVersion == null);
                }
                return true;
            }

            public PiNameUtil nextVisible() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Moves the parked version into lastReturned so that remove can act on it.
                lastReturned = pendingVersion;
                pendingVersion = null;
                return lastReturned;
            }

            public void remove() {
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                // Removal goes through the version itself, and lastReturned is cleared so each
                // next allows only one remove.
                lastReturned.remove();
                lastReturned = null;
            }

            public Object next() {
                return nextVisible();
            }
        };
    }

    /**
     * Returns an iterator over all branches in this version space.
     */
    public IterableIterator<Branch> getBranches() {
        return branchList().iterator();
    }

    /**
     * Copies the branches of this version space to the target library and returns
     * the new version space.
     */
    public VersionSpace copyTo(DomLibrary targetLibrary) {
        // Branches are pushed onto a stack and popped, so they are copied in reverse getBranches
        // order. The first branch copied is given a null space and produces the new version space;
        // every later copy receives that space.
        beginCriticalSection();
        VersionSpace vs = null;
        Stack<Branch> stack = new Stack<Branch>();
        Iterator<Branch> itr = getBranches();
        while (itr.hasNext()) {
            stack.push(itr.next());
        }

        while (!stack.empty()) {
            Branch oldBranch = stack.pop();
            Branch newBranch = oldBranch.copyToLibrary(targetLibrary, vs);
            if (vs == null) {
                vs = newBranch.getVersionSpace();
            }

            vs.branchList().addBranch(newBranch);
        }
        // A concurrent target stores the space on its library child; otherwise the library
        // registers it.
        if (targetLibrary.isConcurrent()) {
            vs.getLibraryChild().storeVersionSpace();
        } else {
            targetLibrary.addVersionSpace(vs);
        }
        endCriticalSection();
        return vs;
    }

    /**
     * Serializes the version space of the specified library child.
     */
    public static void serialize(DataStreamWriter serializer, DomBasicLibraryChild libraryChild) throws IOException {
        // Writes a versioned flag, then an is-head flag, the version space (head only), the
        // branch, and this child's versions from the current one backwards. A null terminator
        // follows, then the id of the first older version outside this child, or null. The head
        // child finally writes the library children of the other branches and ends with null.
        PiNameUtil version = libraryChild.getVersion();
        boolean versioned = version != null;
        // is this library child versioned ?
        serializer.writeBoolean(versioned);

        if (versioned) {
            VersionSpace vspace = version.getVersionSpaceNode();
            boolean isHead = libraryChild.equals(vspace.getLibraryChild());
            serializer.writeBoolean(isHead);
            if (isHead) {
                serializer.writeObject(vspace);
            }

            Branch branch = version.getBranch();
            serializer.writeObject(branch);
            // Stops at the first version owned by another library child, or at the start of the
            // chain.
            while (version != null && libraryChild.equals(version.getOwnerChild())) {
                serializer.writeObject(version);
                version = version.getPreviousVersion();
            }
            // ends versions in this library child
            serializer.writeObject(null);
            // id of the version preceding the versions of this library child, or null
            String prevId = (version == null) ? null : version.getId();
            serializer.writeString(prevId);

            if (isHead) {
                // The stack reverses the branch order, and the child being serialized is skipped.
                Stack<DomBasicLibraryChild> docs = new Stack<DomBasicLibraryChild>();
                Iterator<Branch> itr = vspace.getBranches();
                while (itr.hasNext()) {
                    Branch nextBranch = itr.next();
                    DomBasicLibraryChild doc = nextBranch.getLibraryChild();
                    docs.push(doc);
                }

                while (!docs.empty()) {
                    DomBasicLibraryChild doc = docs.pop();
                    if (!libraryChild.equals(doc)) {
                        serializer.writeObject(doc);
                    }
                }

                serializer.writeObject(null);
            }
        }
    }

    /**
     * Deserialize a version space for the specified library child from the specified stream.
     */
    public static void deserialize(Deserializer deserializer, DomBasicLibraryChild lc) throws IOException {
        // Reads exactly what serialize writes, in the same order. A type byte of -128 stands where
        // serialize wrote null: it ends the version and library-child lists, and it is rejected
        // where a version space or branch is required.
        boolean versioned = deserializer.readBoolean();

        if (versioned) {
            boolean isHead = deserializer.readBoolean();
            VersionSpace vspace;
            if (isHead) {
                int type = deserializer.readByte();
                if (type == -128) {
                    throw new MinetraException(200, "Version space is null");
                }

                // The head's version space becomes the deserializer's current one, so non-head
                // children read later from the same stream attach to it.
                vspace = VersionSpace.fromPageSlotType(null, 0, type);
                deserializer.readObject(vspace);
                deserializer.setCurrentVersionSpace(vspace);
            } else {
                vspace = deserializer.currentVersionSpace();
            }
            int type = deserializer.readByte();
            if (type == -128) {
                throw new MinetraException(200, "Branch is null");
            }

            Branch branch = Branch.loadBranchOfType(null, 0, type);
            deserializer.readObject(branch);
            branch.setVersionSpace(vspace);
            vspace.branchList().addBranch(branch);

            type = deserializer.readByte();
            // The first version read is this child's current version and the head version of the
            // branch.
            PiNameUtil version = readVersion(deserializer, vspace, branch, type);
            PiNameUtil previous = version;
            branch.setHeadVersion(previous);
            lc.setVersion(version);
            linkVersion(version, lc);

            while ((type = deserializer.readByte()) != -128) {
                version = readVersion(deserializer, vspace, branch, type);
                linkVersion(version, lc);
                // Versions arrive newest first, and each is linked from the one read before it.
                previous.setNextVersion(version);
                previous = version;
            }

            String prevId = deserializer.readString();
            if (prevId != null) {
                // The older version belongs to another library child and is looked up by id,
                // checked in or not, among versions already added to the space; if it is absent,
                // the link is set to null.
                version = vspace.findVersion(prevId, false);
                previous.setNextVersion(version);
            }

            if (isHead) {
                while ((type = deserializer.readByte()) != -128) {
                    // Each other branch's library child is created from its type byte and filled
                    // from the stream.
                    DomBasicLibraryChild branchHeadLC = DomBasicLibraryChild.loadLibraryChildOfType(null, 0, type);
                    deserializer.readObject(branchHeadLC);
                }
            }
        }
    }

    private static void linkVersion(PiNameUtil version, DomBasicLibraryChild lc) {
        // Only SlotRef versions are tied to a node: the node at their index in lc's node store
        // gets the version as its document.
        if (version instanceof SlotRef) {
            SlotRef slotRef = (SlotRef) version;
            PagedNode pn = (PagedNode) lc.getNodeStore().getNode(slotRef.getNodeIndex());
            pn.setDocument(version);
        }
    }

    private static PiNameUtil readVersion(Deserializer deserializer, VersionSpace vspace, Branch branch, int type) throws IOException {
        // Creates the version object from its type byte, fills it from the stream, binds it to the
        // space and the branch, and appends it to the space's version list.
        PiNameUtil version = PiNameUtil.loadVersionOfType(null, 0, type);
        deserializer.deserializeObject(version);
        version.setVersionSpaceOf(vspace);
        version.setBranchOf(branch);
        vspace.addVersion(version);
        return version;
    }

    @Override
    public MinetraVersionIf getVersionByLabel(String label) {
        return findVersionByLabel(label);
    }

    @Override
    public MinetraVersionIf getVersionById(String id) {
        return findVersionById(id);
    }

    @Override
    public MinetraBranchIf getBranchByLabel(String label) {
        return findBranchByLabel(label);
    }
}
