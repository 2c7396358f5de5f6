package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Version space of a library child. The version space defines all versions and branches of that library child. The head
 * of the version space is the library child that owns it.
 */
public class VersionSpace extends VersionSpaceStore implements MinetraVersionSpaceIf {
    VersionSpace(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Create the version space belonging to a document. The new version space gets one version with id "1.1" on one
     * branch, which is the head branch of the new version space.
     */
    public static VersionSpace createVersionSpace(DomBasicLibraryChild document) {
        String name = determineInitialName(document);
        VersionSpace vs = createVersionSpace(document, name);
        // Every new version space starts at "1.1".
        Version version = Version.createVersion(document, "1.1", new Date(), document.getAuthorityOwnerId(), vs);
        vs.getVersionList().addVersion(version);
        document.setMinetraVersion(version);
        Branch branch = Branch.createBranch(document, version, vs);
        // Version and branch refer to each other, so the back link can only be set once the branch
        // exists.
        version.setBranchInternal(branch);
        vs.getBranchList().addBranch(branch);
        return vs;
    }

    private static String determineInitialName(DomBasicLibraryChild document) {
        String name = document.getName();
        if (name == null) {
            // Nameless library children are named after their id.
            name = "id:" + document.getId();
        }
        return name;
    }

    private VersionList getVersionList() {
        return new VersionList(this);
    }

    BranchList getBranchList() {
        return new BranchList(this);
    }

    /**
     * Get the versions of this version space that have the given version as the previous version. Either visible versions
     * only or all versions are taken into account, depending on the value of visibleOnly.
     */
    ArrayList<Version> getNextVersions(Version version, boolean visibleOnly) {
        ArrayList<Version> nextVersions = new ArrayList<Version>();
        for (Version current : getVersionList()) {
            if (visibleOnly && !current.getVisible()) {
                continue;
            }
            // Visible mode compares against getPreviousVersion, all mode against the raw
            // getPrevVersion link.
            Version previous = visibleOnly ? current.getPreviousVersion() : current.getPrevVersion();
            if (version.equals(previous)) {
                nextVersions.add(current);
            }
        }
        return nextVersions;
    }

    /** Generate an ID for a new version on the same branch. */
    String getNextVersionIdSameBranch(Version version) {
        return increaseLastDigit(version.getId(), 1);
    }

    /** Generate an ID for a new version on a new branch. */
    String getNextVersionIdNewBranch(Version version) {
        Version lastVersion = getLastNextVersionOnDifferentBranch(version);
        if (lastVersion == null) {
            return version.getId() + ".2.1";
        }
        return getNewBranchId(lastVersion.getId());
    }

    /** Retrieves the last created version that has the given version as previous but is on a different branch. */
    private Version getLastNextVersionOnDifferentBranch(Version version) {
        ArrayList<Version> nextVersions = getNextVersions(version, false);
        if (nextVersions.isEmpty()) {
            return null;
        }
        // Only the first two next versions are examined: at most one of them is expected to be on
        // the same branch as the given version.
        Version lastVersion = nextVersions.get(0);
        if (!lastVersion.getBranch().equals(version.getBranch())) {
            return lastVersion;
        }
        if (nextVersions.size() == 1) {
            return null;
        }
        return nextVersions.get(1);
    }

    /** Increase the last digit of `version` with `increase`. */
    private String increaseLastDigit(String version, int increase) {
        // The last part is parsed as a number, not a single digit: ("1.9", 1) gives "1.10".
        // Without a dot the whole string is parsed; a non-numeric part throws
        // NumberFormatException.
        int lastindex = version.lastIndexOf(".") + 1;
        int lastdigit = Integer.parseInt(version.substring(lastindex)) + increase;
        return version.substring(0, lastindex) + lastdigit;
    }

    /**
     * Generate the id for the next branch: the branch id of the given version id with its last digit increased by 2,
     * followed by ".1".
     */
    private String getNewBranchId(String version) {
        return increaseLastDigit(getBranchId(version), 2) + ".1";
    }

    /** Retrieves branch id from given version id: removes last part of version id. */
    static String getBranchId(String version) {
        int lastdot = version.lastIndexOf(".");
        return version.substring(0, lastdot);
    }

    /** Adds a new version to this version space. */
    void addVersion(Version version) {
        getVersionList().addVersion(version);
    }

    /**
     * Check if a version of this version space has the given label.
     */
    boolean hasVersionLabel(String label) {
        Iterator<? extends VersionLabelContainer> iterator = getVersionList().iterator();
        return hasLabel(iterator, label);
    }

    /**
     * Check if a branch of this version space has the given label.
     */
    boolean hasBranchLabel(String label) {
        Iterator<? extends VersionLabelContainer> iterator = getBranchList().iterator();
        return hasLabel(iterator, label);
    }

    private boolean hasLabel(Iterator<? extends VersionLabelContainer> iterator, String label) {
        while (iterator.hasNext()) {
            VersionLabelContainer version = iterator.next();
            Iterator<String> labels = version.getLabels();
            while (labels.hasNext()) {
                String versionLabel = labels.next();
                if (versionLabel.equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    void deleteVersion(Version version) {
        // The version is unlinked from the list before its metadata and then the version itself
        // are deleted.
        getVersionList().removeVersion(version);
        VersionMetadata.deleteVersion(version);
        version.deleteVersion();
    }

    /**
     * Remove the version space. In a non-concurrent owner library it is removed through the library's version spaces,
     * otherwise it is deleted directly. See {@link #deleteVersionSpace()}.
     */
    @Override
    public void remove() {
        DomLibrary lib = getOwnerLibrary();
        // With no owner library or a concurrent one, the space is deleted directly; otherwise it
        // is removed through the library's iterator.
        if (lib == null || lib.isConcurrent()) {
            deleteVersionSpace();
        } else {
            for (Iterator<VersionSpace> versionSpaces = lib.getVersionSpaces(); versionSpaces.hasNext();) {
                VersionSpace versionSpace = versionSpaces.next();
                if (versionSpace.equals(this)) {
                    versionSpaces.remove();
                    return;
                }
            }
            // Reached only when the library no longer lists this version space.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Version space already removed"); //$NON-NLS-1$
        }
    }

    /**
     * Get library child that defines this version space.
     */
    public DomBasicLibraryChild getHeadLibraryChild() {
        return getOwnerObject();
    }

    private DomLibrary getOwnerLibrary() {
        return getHeadLibraryChild().getOwnerLibrary();
    }

    /**
     * Delete the version space. Branches, version metadata and versions are deleted in respective order.
     */
    public void deleteVersionSpace() {
        // Branches go first, then version metadata and versions, and the persistent object last.
        deleteBranches();
        deleteVersionListNodes();
        deletePersistentObject();
    }

    private void deleteBranches() {
        DomBasicLibraryChild owner = getHeadLibraryChild();
        BranchListNode next;
        for (BranchListNode node = getBranchListHead(); node != null; node = next) {
            // The next node is read before this node's persistent object is deleted.
            next = node.getNext();
            Branch branch = node.getBranch();
            // Tells deleteBranch whether this branch is headed by the library child owning the
            // version space.
            boolean isHeadBranch = owner.equals(branch.getHeadLibraryChild());
            branch.deleteBranch(isHeadBranch);
            node.deletePersistentObject();
        }
    }

    private void deleteVersionListNodes() {
        // The first pass removes the metadata of every version before any version is deleted.
        VersionListNode node = getVersionListHead();
        while (node != null) {
            Version version = node.getVersion();
            VersionMetadata.deleteVersion(version);
            node = node.getNext();
        }
        // The second pass restarts at the head and deletes each version and node, reading next
        // first.
        node = getVersionListHead(); //start from the beginning
        VersionListNode next;
        while (node != null) {
            next = node.getNext();
            Version version = node.getVersion();
            version.deleteVersion();
            node.deletePersistentObject();
            node = next;
        }
    }

    @Override
    public MinetraBranchIf getBranchById(String id) {
        for (Branch branch : getBranchList()) {
            if (branch.getId().equals(id)) {
                return branch;
            }
        }
        return null;
    }

    @Override
    public Version getVersionById(String id) {
        // The public lookup sees visible versions only.
        return getVersionById(id, true);
    }

    /**
     * Description can be found in interface.
     *
     * @param visibleOnly indicates whether only visible versions should be taken into account when looking.
     * @return Version
     */
    Version getVersionById(String id, boolean visibleOnly) {
        Iterator<Version> iterator = getVersionList().iterator();
        while (iterator.hasNext()) {
            Version version = iterator.next();
            if (visibleOnly && !version.getVisible()) {
                continue;
            }
            if (version.getId().equals(id)) {
                return version;
            }
        }
        return null;
    }

    @Override
    public Version getVersionByLabel(String label) {
        Iterator<Version> iterator = getVersionList().iterator();
        return getContainerByLabel(iterator, label);
    }

    @Override
    public Branch getBranchByLabel(String label) {
        Iterator<Branch> iterator = getBranchList().iterator();
        return getContainerByLabel(iterator, label);
    }

    private <T extends VersionLabelContainer> T getContainerByLabel(Iterator<T> iterator, String label) {
        // Returns the first container in list order carrying the label, or null when none does.
        while (iterator.hasNext()) {
            T container = iterator.next();
            Iterator<String> labels = container.getLabels();
            while (labels.hasNext()) {
                String versionLabel = labels.next();
                if (versionLabel.equals(label)) {
                    return container;
                }
            }
        }
        return null;
    }

    @Override
    public IterableIterator<Version> getVersions() {
        return new AbstractIterableIterator<Version>() {
            private Iterator<Version> itr = getVersionList().iterator();
            private Version next;
            private Version lastReturned;

            @Override
            public boolean hasNext() {
                // One visible version is buffered ahead; invisible versions are skipped and never
                // returned.
                if (next == null) {
                    Version potentialNext;
                    while (itr.hasNext()) {
                        potentialNext = itr.next();
                        if (potentialNext.getVisible()) {
                            next = potentialNext;
                            break;
                        }
                    }
                    if (next == null) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public Version next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                lastReturned = next;
                next = null;
                return lastReturned;
            }

            @Override
            public void remove() {
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                // Removal goes through the version itself, not the underlying iterator; a second
                // remove without next throws.
                lastReturned.remove();
                lastReturned = null;
            }
        };
    }

    @Override
    public IterableIterator<Branch> getBranches() {
        return getBranchList().iterator();
    }

    public VersionSpace copyDeep(DomLibrary targetLibrary) {
        beginCriticalSection();
        VersionSpace vs = null;
        // The stack reverses branch order. The first branch popped is copied with a null version
        // space, which creates the new one; every later branch is copied into it.
        Stack<Branch> stack = new Stack<Branch>();
        for (Iterator<Branch> itr = getBranches(); itr.hasNext();) {
            stack.push(itr.next());
        }
        while (!stack.empty()) {
            Branch oldBranch = stack.pop();
            Branch newBranch = oldBranch.copyDeep(targetLibrary, vs);
            if (vs == null) {
                vs = newBranch.getVersionSpace();
            }
            vs.getBranchList().addBranch(newBranch);
        }
        if (targetLibrary.isConcurrent()) {
            vs.getHeadLibraryChild().registerAsExternal();
        } else {
            targetLibrary.addVersionSpace(vs);
        }
        endCriticalSection();
        return vs;
    }

    /**
     * Serialize the version space of the library child.
     *
     * @param serializer stream to write to
     * @param libraryChild library child to serialize with its version space (if present)
     * @throws IOException
     */
    public static void serializeVersionSpace(DataStreamWriter serializer, DomBasicLibraryChild libraryChild)
            throws IOException {
        Version version = libraryChild.getMinetraVersion();
        boolean versioned = version != null;
        serializer.writeBoolean(versioned);
        if (!versioned) {
            return; // not versioned: nothing to do
        }
        VersionSpace vspace = version.getVersionSpace();
        boolean isHead = libraryChild.equals(vspace.getHeadLibraryChild());
        serializer.writeBoolean(isHead);
        if (isHead) {
            serializer.writeObject(vspace); // version space itself
        }
        Branch branch = version.getBranchInternal();
        serializer.writeObject(branch); // the one branch to serialize
        // Versions are written newest first, walking back until one belongs to another library
        // child; those are written with their own child.
        while (version != null && libraryChild.equals(version.getHeadLibraryChild())) {
            // the versions belonging to this library child
            serializer.writeObject(version);
            version = version.getPrevVersion();
        }
        // The null terminates the version chain, and the predecessor id after it lets the reader
        // relink across library children; it is null when the chain reached the first version.
        serializer.writeObject(null);
        String prevId;
        if (version == null) {
            prevId = null;
        } else {
            prevId = version.getId();
        }
        serializer.writeString(prevId);

        if (isHead) {
            // Serialize the head library children of the other branches.
            Stack<DomBasicLibraryChild> docs = new Stack<DomBasicLibraryChild>();
            for (Iterator<Branch> itr = vspace.getBranches(); itr.hasNext();) {
                DomBasicLibraryChild doc = itr.next().getHeadLibraryChild();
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

    /**
     * Deserialize the version space of the library child. For a library child that is not the head of its version space,
     * the {@link Deserializer#currentVersionSpace() current version space} of the deserializer is used.
     *
     * @param deserializer stream to read from
     * @param libraryChild library child to deserialize with its version space (if present)
     * @throws IOException
     */
    public static void deserializeVersionSpace(Deserializer deserializer, DomBasicLibraryChild libraryChild)
            throws IOException {
        boolean versioned = deserializer.readBoolean();
        if (!versioned) { // not versioned: nothing more to do
            return;
        }

        VersionSpace vspace;
        boolean isHead = deserializer.readBoolean();
        if (isHead) {
            int type1 = deserializer.readByte();
            if (type1 == -128) {
                throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR, "Version space is null"); //$NON-NLS-1$
            }
            vspace = newVersionSpace(null, 0, type1);
            deserializer.readObject(vspace); // version space itself
            // Set before the branch, versions and other branch heads are read, so non-head library
            // children read afterwards attach to this version space.
            deserializer.setCurrentVersionSpace(vspace);
        } else {
            // A non-head library child only works if the head of its version space was read
            // earlier in the same stream.
            vspace = deserializer.currentVersionSpace();
        }

        int type2 = deserializer.readByte();
        if (type2 == -128) {
            throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR, "Branch is null"); //$NON-NLS-1$
        }
        Branch branch = Branch.newBranch(null, 0, type2);
        deserializer.readObject(branch); // the one branch to deserialize
        branch.setVersionSpaceUnprotected(vspace);
        vspace.getBranchList().addBranch(branch);

        int type3 = deserializer.readByte();
        // The first version read is the newest one the writer emitted, so it becomes both the
        // branch head and the library child's version.
        Version previous = deserializeVersion(deserializer, vspace, branch, type3);
        branch.setHeadUnprotected(previous);
        libraryChild.setVersionInternalUnprotected(previous);
        // Each later version is older than the previous one, so the chain is rebuilt by pointing
        // the newer version at it; -128 ends the chain.
        while ((type3 = deserializer.readByte()) != -128) {
            Version version = deserializeVersion(deserializer, vspace, branch, type3);
            previous.setPrevVersionUnprotected(version);
            previous = version;
        }
        String prevId = deserializer.readString();
        if (prevId != null) {
            // link the oldest deserialized version to its predecessor
            Version version = vspace.getVersionById(prevId, false);
            previous.setPrevVersionUnprotected(version);
        }

        if (isHead) {
            // Heads of the other branches are read here while the current version space is still
            // vspace.
            while ((type3 = deserializer.readByte()) != -128) {
                DomBasicLibraryChild branchHeadLC = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type3);
                deserializer.readObject(branchHeadLC); // the head library child of another branch
            }
        }
    }

    private static Version deserializeVersion(Deserializer deserializer, VersionSpace vspace, Branch branch, int type3)
            throws IOException {
        Version version = Version.newVersion(null, 0, type3);
        deserializer.readObject(version);
        version.setVSpaceUnprotected(vspace);
        version.setBranchInternalUnprotected(branch);
        vspace.addVersion(version);
        return version;
    }
}
