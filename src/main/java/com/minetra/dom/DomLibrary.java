/*
 * Models a library node of the store: it holds library children (documents, blobs, nested
 * libraries and an optional local catalog), keeps them in a name index and an id index, and
 * creates, imports, adopts, serializes and deserializes them. Each library runs in one of two
 * modes. A concurrent library lists its children only through its id index, in id order. A
 * non-concurrent library keeps first/last child links plus a library tree in document order, and
 * keeps its version spaces in a separate list. Detachable libraries also manage segments: they
 * attach and detach them, switch them between read-only and read-write, change node bindings and
 * keep persistent and session-cached segment id lists. Shared traversal helpers visit every
 * descendant, expanding versioned children into all branches of their version space, to delete,
 * mark or check pages and indexes.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.DeserializeOptions;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.index.IndexAdder;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.core.index.MinetraIndexInConstructionList;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.index.LibraryIdIndex;
import com.minetra.core.index.LibraryNameIndex;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.parser.MinetraDtdHandler;
import com.minetra.core.parser.MinetraGrammarPool;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.core.parser.MinetraParser;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.LibraryPagesList;
import com.minetra.dom.as.ASModelImpl;
import com.minetra.dom.as.CachedDTDPool;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.loadsave.MinetraDOMBuilder;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.loadsave.MinetraDOMOutputSource;
import com.minetra.dom.loadsave.MinetraDOMWriter;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.kernel.AttachedSegmentList;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.DetachedSegmentList;
import com.minetra.kernel.ForceDetachedSegmentList;
import com.minetra.kernel.LibraryIdChangeList;
import com.minetra.kernel.LibraryPathChangeList;
import com.minetra.kernel.Page;
import com.minetra.kernel.RemoteSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;
import com.minetra.util.CastingIterator;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.Pair;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.Branch;
import com.minetra.versioning.Version;
import com.minetra.versioning.VersionSpace;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomLibrary extends DomLibraryStore implements MinetraLibraryIf, MinetraDomImplementation {

		/**
		 * Node name returned by both getNodeName and getLocalName, so every library reports the
		 * same name whatever it is called in its parent.
		 */
		private static final String LIBRARY_NODENAME = "#library";
	
		/**
		 * Name given to the id index created by createDefaultLibraryIndexes for concurrent
		 * libraries; concurrent child listing depends on this index existing.
		 */
		public static final String LIBRARY_ID_INDEX_NAME = "Library Id Index";
		
		/**
		 * Name given to the name index that createDefaultLibraryIndexes creates for every new
		 * library and catalog.
		 */
		public static final String LIBRARY_NAME_INDEX_NAME = "Library Name Index";
		
		public DomLibrary(Page page, int slot) {
			super(page, slot);
		}
	
		/**
		 * Casts the node loaded from the given page and slot; the caller must know that slot holds
		 * a library, or the cast throws ClassCastException.
		 */
		public static DomLibrary newDomLibrary(Page page, int slot) {
			return (DomLibrary) newDomNode(page, slot);
		}
		
		/**
		 * Builds a library on the given segment through the lower-level overload, then sets the
		 * database reference and owner before init, which receives the same owner library.
		 */
		public static DomLibrary createDomLibrary(SegmentBase segment, DatabaseImpl ownerDatabase, DomLibrary ownerLibrary, long id, int options) {
			DomLibrary lib = createDomLibrary(segment, false, 2, 9, id, options, true);
			lib.setDatabaseRef(ownerDatabase);
			lib.setOwnerDomLibraryUnprotected(ownerLibrary);
			lib.init(ownerLibrary, false);
			return lib;
		}
		
		/**
		 * The mode flag is fixed in the options when the library is created; it decides whether
		 * children live in the id index or in linked child links throughout this class.
		 */
		public boolean isConcurrent() {
			return (getOptions() & MinetraLibraryIf.CONCURRENT_LIBRARY) != 0;
		}
		
		/**
		 * A concurrent library finds its children, first and last child, child count and next ids
		 * only through its id index, so removing that index is refused; any other index, or any
		 * index of a non-concurrent library, passes.
		 */
		@Override
		public void checkIndexRemovalAllowed(MinetraIndexIf index) {
			if (index.getType() == MinetraIndexIf.LIBRARY_ID_INDEX && isConcurrent()) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot remove id index from concurrent library");
			}	
		}
		
		@Override
		public SegmentBase getChildSegment() {
			// A null child segment id means new children go on this library's own segment;
			// otherwise the named segment is opened through the database.
			String id = getChildSegmentId();
			if (id == null) {
				return getSegmentRef();
			}
			DatabaseImpl dbRef = getDatabaseRef();
			return dbRef.openSegment(id, false);
		}
			
		@Override
		public void markBasicLibraryChildPagesList(BasicPagesList dbPagesList) {
			// Marks the catalog first, then descendants in the mode-specific way, and finally this
			// library's own pages through the superclass.
			markCatalogPagesList(dbPagesList);
			if (isConcurrent()) {
				markDescendantsConcurrentPagesList(dbPagesList);
			}
			else {
				markDescendantsNonConcurrentPagesList(dbPagesList);
			}
			super.markBasicLibraryChildPagesList(dbPagesList);
		}
		
		@Override
		public boolean checkBasicLibraryChildOwnerPagesOwner(ReportPrinter pw) {
			// Uses the non-short-circuit & so every check still runs and reports to the printer
			// after an earlier one has failed; the result is true only if all checks pass.
			boolean result = checkCatalogPagesOwner(pw);
			if (isConcurrent()) {
				result &= checkDescendantsConcurrentPagesOwner(pw);
			}
			else {
				result &= checkDescendantsNonConcurrentPagesOwner(pw);
			}
			return result & super.checkBasicLibraryChildOwnerPagesOwner(pw);
		}
		
		@Override
		public void deleteBasicLibraryChild() {
			// Deletes the catalog, any indexes still under construction and all descendants before
			// the superclass frees this library's own storage.
			deleteCatalog();
			MinetraIndexInConstructionList icl = getIndexInConstructionListInternal();
			if (icl != null) {
				icl.deleteList();
			}
			if (isConcurrent()) {
				deleteDescendantsConcurrent();
			}
			else {
				deleteDescendantsNonConcurrent();
			}
			super.deleteBasicLibraryChild();
		}
		
		private void deleteDescendantsConcurrent() {
			// Non-head children of version spaces are first dropped from the children so that each
			// version space is deleted once, through its head, by deleteWithSubBranches.
			removeNonHeadBranchLibraryChildren();
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			if (children.hasNext()) {
				// One-ahead loop: the next child is fetched before the current one is deleted, so
				// the iterator has already moved past a child when it is removed; the last child
				// is handled after the loop.
				DomBasicLibraryChild child = children.next();
				while (children.hasNext()) {
					DomBasicLibraryChild next = children.next();
					deleteWithSubBranches(child);
					child = next;
				}
				deleteWithSubBranches(child);
			}
		}
									
		private void markDescendantsConcurrentPagesList(BasicPagesList dbPagesList) {
			// Only unversioned children and version-space heads are visited, so every version
			// space has its branch pages marked once rather than once per version child.
			HeadBranchLibraryChildren children = new HeadBranchLibraryChildren(getChildren());
			if (children.hasNext()) {
				DomBasicLibraryChild child = children.next();
				while (children.hasNext()) {
					DomBasicLibraryChild next = children.next();
					markWithSubBranchesPagesList(child, dbPagesList);
					child = next;
				}
				markWithSubBranchesPagesList(child, dbPagesList);
			}
		}
			
		private boolean checkDescendantsConcurrentPagesOwner(ReportPrinter pw) {
			// Every child is visited here, without the head filter used by the mark pass; a
			// versioned child is checked through all branches of its version space.
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			boolean result = true;
			if (children.hasNext()) {
				DomBasicLibraryChild child = children.next();
				while (children.hasNext()) {
					DomBasicLibraryChild next = children.next();
					result &= checkWithSubBranchesPagesOwner(child, pw);
					child = next;
				}
				result &= checkWithSubBranchesPagesOwner(child, pw);
			}
			return result;
		}
	
		/**
		 * Filtering iterator that yields unversioned children and children that are the head of
		 * their version space. hasNext advances the wrapped iterator and caches the match, while
		 * next only returns the cached child. Each hasNext must therefore be followed by exactly
		 * one next: a second hasNext without next silently drops the cached child.
		 */
		private static class HeadBranchLibraryChildren {
			private final Iterator<? extends DomBasicLibraryChild> children;
		
			private DomBasicLibraryChild nextChild;
	
			HeadBranchLibraryChildren(Iterator<? extends DomBasicLibraryChild> children) {
				this.children = children;
			}
		
			boolean hasNext() {
				while (children.hasNext()) {
					DomBasicLibraryChild child = (DomBasicLibraryChild) children.next();
					Version version = child.getMinetraVersion();
					if (version == null) {
						nextChild = child;
						return true;
					}
					else {
						VersionSpace vspace = version.getVersionSpace();
						// A versioned child is kept only if it is the head library child of its
						// version space; other versions are skipped and hasNext keeps scanning.
						if (child.equals(vspace.getHeadLibraryChild())) {
							nextChild = child;
							return true;
						}
					}
				}
				return false;
			}
	
			DomBasicLibraryChild next() {
				return nextChild;
			}
	
		}
	
		/**
		 * Removal goes through the iterator; for a concurrent library that iterator comes from
		 * getChildrenOutOfIndex, whose remove calls removeChild and so also updates the indexes.
		 */
		private void removeNonHeadBranchLibraryChildren() {
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			while (children.hasNext()) {
				DomBasicLibraryChild child = children.next();
				Version version = child.getMinetraVersion();
				if (version != null) {
					VersionSpace vspace = version.getVersionSpace();
					if (!child.equals(vspace.getHeadLibraryChild())) {
						children.remove();
					}
				}
			}
		}

		/**
		 * Strategy for traverseWithSubBranches: one callback for a plain child, one for the whole
		 * version space of a versioned child; input is passed through unchanged.
		 */
		private abstract interface TraverseWithSubBranchesAction {
			public abstract boolean doActionOnChild(DomBasicLibraryChild lc, Object input);
	
			public abstract boolean doActionOnAllBranches(VersionSpace vspace, Object input);
		}
	
		private boolean traverseWithSubBranches(DomBasicLibraryChild child, Object inputParam, TraverseWithSubBranchesAction action) {
			// An unversioned child is handled by itself; a versioned child is replaced by its
			// entire version space, so all branches are processed, not just the version seen.
			Version version = child.getMinetraVersion();
			if (version == null) {
				return action.doActionOnChild(child, inputParam);
			}
			
			VersionSpace vspace = version.getVersionSpace();
			return action.doActionOnAllBranches(vspace, inputParam);
		}
	
		/**
		 * Deletes an unversioned child directly, or the head library child of every branch of a
		 * versioned child's version space.
		 */
		private void deleteWithSubBranches(DomBasicLibraryChild child) {
			traverseWithSubBranches(child, null, new TraverseWithSubBranchesAction() {
				@Override
				public boolean doActionOnChild(DomBasicLibraryChild lc, Object input) {
					lc.deleteBasicLibraryChild();
					return true;
				}
	
				@Override
				public boolean doActionOnAllBranches(VersionSpace vspace, Object input) {
					deleteAllBranchesOf(vspace);
					return true;
				}
			});
		}
			
		/**
		 * Marks pages of a plain child, or of every branch head of a versioned child's version
		 * space, in the given pages list.
		 */
		private void markWithSubBranchesPagesList(DomBasicLibraryChild child, BasicPagesList dbPagesList) {
			traverseWithSubBranches(child, dbPagesList, new TraverseWithSubBranchesAction() {
				@Override
				public boolean doActionOnAllBranches(VersionSpace vspace, Object input) {
					markAllBranchesOfPagesList(vspace, (BasicPagesList) input);
					return true;
				}
				
				@Override
				public boolean doActionOnChild(DomBasicLibraryChild lc, Object input) {
					lc.markBasicLibraryChildPagesList((BasicPagesList) input);
					return true;
				}
			});
		}
			
		/**
		 * Checks page ownership of a plain child, or of every branch head of the version space,
		 * returning false if any check fails.
		 */
		private boolean checkWithSubBranchesPagesOwner(DomBasicLibraryChild child, ReportPrinter pw) {
			return traverseWithSubBranches(child, pw, new TraverseWithSubBranchesAction() {
				@Override
				public boolean doActionOnAllBranches(VersionSpace vspace, Object input) {
					return checkAllBranchesOfPagesOwner(vspace, (ReportPrinter) input);
				}
				
				@Override
				public boolean doActionOnChild(DomBasicLibraryChild lc, Object input) {
					return lc.checkBasicLibraryChildOwnerPagesOwner((ReportPrinter) input);
				}
			});
		}
	
		/**
		 * Runs index consistency checks on a plain child or on each branch head; basicCheck is
		 * captured as final for the anonymous class.
		 */
		private boolean checkWithSubBranchesIndexesConsistency(DomBasicLibraryChild child, ReportPrinter pw, final boolean basicCheck) {
			return traverseWithSubBranches(child, pw, new TraverseWithSubBranchesAction() {
				@Override
				public boolean doActionOnAllBranches(VersionSpace vspace, Object input) {
					return checkAllBranchesOfIndexesConsistency(vspace, (ReportPrinter) input, basicCheck);
				}
				
				@Override
				public boolean doActionOnChild(DomBasicLibraryChild lc, Object input) {
					return lc.checkIndexesConsistency((ReportPrinter) input, basicCheck);
				}
			});
		}
	
		/**
		 * Strategy for traverseDescendantsNonConcurrent: one callback for each unversioned child
		 * in the link chain and one for each entry of the version space list.
		 */
		private abstract interface NoneConcurrentDescendantsTraverseAction {
			public abstract boolean doVspaceAction(VersionSpace vspace, Object userData);
	
			public abstract boolean doChildAction(DomBasicLibraryChild child, Object userData);
		}
	
		private boolean traverseDescendantsNonConcurrent(Object userData, NoneConcurrentDescendantsTraverseAction action) {
			// Unversioned children are reached through the sibling links; versioned children are
			// skipped here because they are reached through the version space list below, which
			// also covers branch heads not appended to the library.
			DomBasicLibraryChild child = getFirstChild();
			boolean result = true;
			while (child != null) {
				// The next sibling is read before the action runs, because a delete action may
				// unlink the current child and lose its sibling link.
				DomBasicLibraryChild next = child.getNextSibling();
				if (child.getMinetraVersion() == null) {
					result &= action.doChildAction(child, userData);
				}
				child = next;
			}
			// Every version space of the library is visited after the child chain; results are
			// combined with the non-short-circuit & so all actions run.
			Iterator<VersionSpace> versionspaces = getVersionSpaces();
			while (versionspaces.hasNext()) {
				VersionSpace vspace = versionspaces.next();
				result &= action.doVspaceAction(vspace, userData);
			}
			return result;
		}
		
		/**
		 * Deletes unversioned children one by one and every branch of each version space of a
		 * non-concurrent library.
		 */
		private void deleteDescendantsNonConcurrent() {
			traverseDescendantsNonConcurrent(null, new NoneConcurrentDescendantsTraverseAction() {
				@Override
				public boolean doChildAction(DomBasicLibraryChild child, Object userData) {
					child.deleteBasicLibraryChild();
					return true;
				}
	
				@Override
				public boolean doVspaceAction(VersionSpace vspace, Object userData) {
					deleteAllBranchesOf(vspace);
					return true;
				}
			});
		}
			
		/**
		 * Marks pages of unversioned children and of all branches of every version space in the
		 * given list.
		 */
		private void markDescendantsNonConcurrentPagesList(BasicPagesList dbPagesList) {
			traverseDescendantsNonConcurrent(dbPagesList, new NoneConcurrentDescendantsTraverseAction() {
				@Override
				public boolean doChildAction(DomBasicLibraryChild child, Object userData) {
					child.markBasicLibraryChildPagesList((BasicPagesList) userData);
					return true;
				}
	
				@Override
				public boolean doVspaceAction(VersionSpace vspace, Object userData) {
					markAllBranchesOfPagesList(vspace, (BasicPagesList) userData);
					return true;
				}
			});
		}
				
		/**
		 * Checks page ownership of unversioned children and of each version-space branch,
		 * reporting all failures rather than stopping at the first.
		 */
		private boolean checkDescendantsNonConcurrentPagesOwner(ReportPrinter pw) {
			return traverseDescendantsNonConcurrent(pw, new NoneConcurrentDescendantsTraverseAction() {
				@Override
				public boolean doChildAction(DomBasicLibraryChild child, Object userData) {
					return child.checkBasicLibraryChildOwnerPagesOwner((ReportPrinter) userData);
				}
	
				@Override
				public boolean doVspaceAction(VersionSpace vspace, Object userData) {
					return checkAllBranchesOfPagesOwner(vspace, (ReportPrinter) userData);
				}
	
			});
		}
			
		/**
		 * Per-branch callback used by traverseAllBranchesOf; userData is passed through untouched.
		 */
		private static interface TraverseAction {
			public boolean doAction(Branch branch, Object userData);
		}
	
		private boolean traverseAllBranchesOf(VersionSpace vspace, Object userData, TraverseAction action) {
			// Same one-ahead loop as for children: the next branch is fetched before the action
			// runs on the current one, so a deleting action does not break the branch iterator.
			Iterator<Branch> branches = vspace.getBranches();
			boolean result = true;
			if (branches.hasNext()) {
				Branch branch = branches.next();
				while (branches.hasNext()) {
					Branch next = branches.next();
					result &= action.doAction(branch, userData);
					branch = next;
				}
				result &= action.doAction(branch, userData);
			}
			return result;
		}
	
		/**
		 * Deletes the head library child of each branch of the version space.
		 */
		private void deleteAllBranchesOf(VersionSpace vspace) {
			traverseAllBranchesOf(vspace, null, new TraverseAction() {
				@Override
				public boolean doAction(Branch branch, Object userData) {
					deleteLibraryChildOfBranch(branch);
					return true;
				}
			});
		}
			
		/**
		 * Marks the pages of the head library child of each branch.
		 */
		private void markAllBranchesOfPagesList(VersionSpace vspace, BasicPagesList dbPagesList) {
			traverseAllBranchesOf(vspace, dbPagesList, new TraverseAction() {
				@Override
				public boolean doAction(Branch branch, Object userData) {
					markLibraryChildOfBranchPagesList(branch, (BasicPagesList) userData);
					return true;
				}
			});
		}
				
		/**
		 * Checks page ownership of each branch head; false if any branch head fails.
		 */
		private boolean checkAllBranchesOfPagesOwner(VersionSpace vspace, ReportPrinter pw) {
			return traverseAllBranchesOf(vspace, pw, new TraverseAction() {
				@Override
				public boolean doAction(Branch branch, Object userData) {
					return checkLibraryChildOfBranchPagesOwner(branch, (ReportPrinter) userData);
				}
			});
		}
			
		/**
		 * Checks index consistency of each branch head with the given basicCheck flag.
		 */
		private boolean checkAllBranchesOfIndexesConsistency(VersionSpace vspace, ReportPrinter pw, final boolean basicCheck) {
			return traverseAllBranchesOf(vspace, pw, new TraverseAction() {
				@Override
				public boolean doAction(Branch branch, Object userData) {
					return checkLibraryChildOfBranchIndexesConsistency(branch, (ReportPrinter) userData, basicCheck);
				}
			});
		}
			
		/**
		 * A branch is deleted through its head library child.
		 */
		private void deleteLibraryChildOfBranch(Branch branch) {
			DomBasicLibraryChild head = branch.getHeadLibraryChild();
			head.deleteBasicLibraryChild();
		}
			
		private void markLibraryChildOfBranchPagesList(Branch branch, BasicPagesList dbPagesList) {
			DomBasicLibraryChild head = branch.getHeadLibraryChild();
			head.markBasicLibraryChildPagesList(dbPagesList);
		}
			
		private boolean checkLibraryChildOfBranchPagesOwner(Branch branch, ReportPrinter pw) {
			DomBasicLibraryChild head = branch.getHeadLibraryChild();
			return head.checkBasicLibraryChildOwnerPagesOwner(pw);
		}
			
		private boolean checkLibraryChildOfBranchIndexesConsistency(Branch branch, ReportPrinter pw, boolean basicCheck) {
			DomBasicLibraryChild head = branch.getHeadLibraryChild();
			return head.checkIndexesConsistency(pw, basicCheck);
		}
			
		/**
		 * Uses iterator removal for every version space: for concurrent libraries remove calls
		 * deleteVersionSpace on each space, for non-concurrent ones the version space list
		 * iterator handles it.
		 */
		public void deleteVersionSpaces() {
			Iterator<VersionSpace> itr = getVersionSpaces();
			while (itr.hasNext()) {
				itr.next();
				itr.remove();
			}
		}
		
		@Override
		public long getStoragePages() {
			// Object pages are always counted; namebase pages are added only when the library does
			// not lock with its parent.
			long total = getNumberOfObjectPages();
			if (!locksWithParent()) {
				Namebase namebase = getNameBase();
				total += namebase.getStoragePages();
			}
			return total;
		}
		
		@Override
		public DomDocument createDocument() {
			// The document is created on the child segment with a fresh id from this library and
			// then registered as external, since it is not yet appended anywhere.
			int options = 1;
			DomDocument document = DomDocument.createDocument(getChildSegment(), this, generateNewId(), options);
			initDocument(document);
			return document;
		}
		
		public DomDocument createDocumentPSVI() {
			DomDocument document = createDocument();
			DomDocumentConfiguration r = document.getDomConfig();
			// Turns on the minetra-psvi parameter on the new document's configuration, so the rest
			// of creation is identical to createDocument.
			r.setParameter("minetra-psvi", true);
			return document;
		}

		public void initDocument(DomDocument document) {
			// New documents go on the external node list until they are appended; versioned
			// non-head nodes are filtered out by registerNodeAsExternal.
			registerNodeAsExternal(document);
		}
		
		private DomBasicLibraryChild checkTypeOfChild(Node newChild) {
			// Only library children can be inserted; any other DOM node gets HIERARCHY_REQUEST_ERR
			// before anything is changed.
			if (!(newChild instanceof DomBasicLibraryChild)) {
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Libraries can only contain children implementing MinetraLibraryChildIf.");
			}
	
			return (DomBasicLibraryChild) newChild;
		}
	
		/**
		 * Called before the new node is inserted into the DOM. If the node can't be inserted into the library
		 * an exception must be thrown.
		 */
		private void addNewChildBefore(DomBasicLibraryChild newLibraryChild) {
			// check for name clashes
			String name = newLibraryChild.getName();
			// A child that already carries a name must not clash with a different child of this
			// library; finding the same node by that name is allowed, so re-inserting a child does
			// not fail.
			if (name != null) {
				Node node = get(name);
				if (node != null && !node.equals(newLibraryChild)) {
					throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
				}
			}
			
			// Rejects children whose segment placement would break the rules of detachable
			// libraries; see checkNotBreakDetachability.
			checkNotBreakDetachability(newLibraryChild);
				
			// check if we might have an id clash
			if (newLibraryChild instanceof DomLibrary && AttachedSegmentList.isSegmentRegistered(newLibraryChild.getSegment().getId(), getSession())) {
				newLibraryChild.setIdInternal(generateNewId());
			}
	
			// The critical section opened here is closed in addNewChildAfter, so these two calls
			// must bracket the superclass link update.
			beginCriticalSection();
		}
	
		/**
		 * Called after the new node is inserted into the DOM. If the node can't be inserted into an index
		 * an exception must be thrown.
		 */
		private Collection<String> addNewChildAfter(DomBasicLibraryChild newLibraryChild) {
			// update the index if necessary
			String name = newLibraryChild.getName();
			// The name index gains an entry only for named children; the old-name argument is null
			// because the child had no entry here before.
			if (name != null) {
				updateNameIndex(null, name, newLibraryChild);
			}
	
			// The id index is updated for every child; for a concurrent library this entry is what
			// makes the child visible to getChildren.
			updateIdIndex(newLibraryChild, true);
			Collection<String> descendantSegmentIds = null;
			// Only library children carry segment ids; the returned set is null when there is no
			// detachable ancestor and is passed to setLibraryPathAndIdForNewChild.
			if (newLibraryChild instanceof DomLibrary) {
				descendantSegmentIds = updateSegmentIds(this, (DomLibrary) newLibraryChild, true);
			}
	
			endCriticalSection();
			return descendantSegmentIds;
		}
	
		/**
		 * Lower-case feature names accepted by hasFeatureStatic; any other name, including
		 * validation, is reported as unsupported.
		 */
		private static final Set<String> SUPPORTED_FEATURES = ImmutableSet.of("core", "xml", "traversal", "ls");
		
		/**
		 * See {@link org.w3c.dom.DOMImplementation#hasFeature}
		 */
		@Override
		public boolean hasFeature(String feature, String version) {
			return hasFeatureStatic(feature, version, false);
		}

		/**
		 * See {@link org.w3c.dom.DOMImplementation#hasFeature}
		 */
		static boolean hasFeatureStatic(String feature, String version, boolean forCastingImpl) {
			// Normalizes the feature name: lower-cased in the English locale and stripped of one
			// leading plus sign, so "+Core" becomes "core".
			if (feature == null) return false;
	
			feature = feature.toLowerCase(Locale.ENGLISH);
			if (feature.startsWith("+")) feature = feature.substring(1);
	
			// A null or empty version matches any version. Otherwise it must parse as a number no
			// greater than 3.0: "2.0" passes, "3.1" and "abc" return false.
			if (version != null && version.length() != 0) {
				double versionValue = 0;
				try {
					versionValue = Double.valueOf(version).doubleValue();
				}
				catch (NumberFormatException e) {
					return false;
				}
				if (versionValue > 3.0) return false;
			}
			
			if (forCastingImpl && feature.equals("validation")) {
				return false;
			}
	
			return (SUPPORTED_FEATURES.contains(feature));
		}
	
		public DomDocument createDocument(String namespaceURI, String qualifiedName, DocumentType documentType, boolean psvi) {
			// Name syntax and namespace consistency are checked only when a root element is
			// requested; a null qualified name creates an empty document.
			if (qualifiedName != null) {
				checkQualifiedName(qualifiedName, true);
				checkNamespacing(namespaceURI, qualifiedName, false);
			}
	
			// A document type already owned by another document cannot be reused and fails with
			// WRONG_DOCUMENT_ERR before any document is created.
			if (documentType != null && documentType.getOwnerDocument() != null) {
				throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "document type already used");
			}
	
			DomDocument document = psvi ? createDocumentPSVI() : createDocument();
	
			if (qualifiedName != null) {
				// The root element is created inside the new document and appended before the
				// document type is set; setDocType is called even when the type is null.
				Element element = document.createElementNS(namespaceURI, qualifiedName);
				document.appendChild(element);
			}
	
			document.setDocType(documentType);
	
			return document;
		}

		@Override
		public DomDocument createDocument(String namespaceURI, String qualifiedName, DocumentType documentType) {
			return createDocument(namespaceURI, qualifiedName, documentType, false);
		}
		
		@Override
		public DomDocument createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType documentType) {
			return createDocument(namespaceURI, qualifiedName, documentType, true);
		}
		
		/**
		 * See {@link org.w3c.dom.Node#appendChild}
		 */
		@Override
		public DomBasicLibraryChild appendChild(Node newChild) {
			// Non-library nodes fail here before any session flags are changed.
			DomBasicLibraryChild newLibraryChild = checkTypeOfChild(newChild);
			
			// A node that is already a child of this library is only moved to the end, without
			// name or id index updates; schema documents are excluded and take the full insertion
			// path.
			if (canUseReorder(newLibraryChild)) {
				return reorderLibraryChildren(newLibraryChild, null);
			}
			
			// Update checks and deadlock detection are disabled only for the insertion; the
			// finally block re-enables them in reverse order, also when an exception is thrown.
			try {
				getSession().disableCheckUpdate();
				getSession().disableDeadLockDetection();
			
				addNewChildBefore(newLibraryChild);
					
				super.appendChild(newLibraryChild);
					
				// The descendant segment ids computed in addNewChildAfter are reused for path
				// registration, avoiding a second walk of the new library.
				setLibraryPathAndIdForNewChild(newLibraryChild, addNewChildAfter(newLibraryChild));
			
				return newLibraryChild;
			}
			finally {
				getSession().enableDeadLockDetection();
				getSession().enableCheckUpdate();
			}
		}
	
		private void setLibraryPathAndIdForNewChild(DomBasicLibraryChild newChild, Collection<String> descendantSegmentIds) {
			// Only library children need path registration; documents and blobs return without any
			// change.
			if (newChild instanceof DomLibrary) {
				DomLibrary newLibrary = (DomLibrary) newChild;
				// A detachable library registers a change for its own root segment keyed by its
				// id, so the path of that segment can be resolved by id.
				if (newLibrary.isDetachable()) {
					final SegmentBase segment = newLibrary.getSegmentRef();
					assert segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT;
					LibraryIdChangeList.registerLibraryPathChange(segment.getId(), newLibrary.getId(), getSession());
				}
				Collection<String> segs = descendantSegmentIds;
				// Without a detachable ancestor no ids were collected in addNewChildAfter, so the
				// new library's detachable descendants are gathered here instead.
				if (segs == null) {
					segs = Sets.newLinkedHashSet();
					newLibrary.addDescendantSegmentIds(segs);
				}
				for (String seg : segs) {
					final long pageid = getSession().getDatabase().getSegment(seg).getLibraryPageId();
					// A segment with a library page holds a detachable root whose paths must be
					// refreshed recursively; a segment without one must be an external index
					// segment, or checkLuceneSegment throws.
					if (pageid != 0) {
						setLibraryPathForDetachableRoot(newDomLibrary(getSession().getPage(pageid), 0));
					}
					else {
						checkLuceneSegment(seg);
					}
				}
			}
		}
		
		private void setLibraryPathForDetachableRoot(DomLibrary lib) {
			// Registers this library's current full path for each of its own segments, then
			// recurses into descendant detachable roots in the same way as
			// setLibraryPathAndIdForNewChild.
			assert lib.isDetachable();
			String path = lib.getFullPathInternal();
			for (String seg : lib.getSegmentIds()) {
				LibraryPathChangeList.registerLibraryPathChange(seg, path, getSession());
			}
			for (String seg : lib.getDescendantSegmentIds()) {
				final long pageid = getSession().getDatabase().getSegment(seg).getLibraryPageId();
				if (pageid != 0) {
					setLibraryPathForDetachableRoot(newDomLibrary(getSession().getPage(pageid), 0));
				}
				else {
					checkLuceneSegment(seg);
				}
			}
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getFirstChild}
		 */
		@Override
		public DomBasicLibraryChild getFirstChild() {
			// In a concurrent library the first child is the one with the smallest id in the id
			// index; a library without an id index has no children to return.
			if (isConcurrent()) {
				final LibraryIdIndex idIndex = getLibraryIdIndex();
				if (idIndex == null) return null;
				MinetraIndexKeyIteratorIf keys = idIndex.getKeys();
				return (DomBasicLibraryChild) getFirstNodeInKeyIterator(keys);
			}
			else {
				return (DomBasicLibraryChild) getFirstChildRef();
			}
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getLastChild}
		 */
		@Override
		public DomBasicLibraryChild getLastChild() {
			DomNode child;
			// The concurrent branch reads the id index keys in descending order, so the last child
			// is the one with the highest id.
			if (isConcurrent()) {
				final LibraryIdIndex idIndex = getLibraryIdIndex();
				MinetraIndexKeyIteratorIf keys = idIndex.getKeysDescending();
				child = getFirstNodeInKeyIterator(keys);
			}
			else {
				child = getLastChildRef();
			}
			// When no last child is found the first-child lookup is used as a fallback, so both
			// ends of the library resolve the same way.
			return child == null ? getFirstChild() : (DomBasicLibraryChild) child;
		}
	
		final DomBasicLibraryChild getNextSiblingChild(long id, boolean descending) {
			// Looks up the neighbouring child in id order by scanning the id index from the given
			// id in the requested direction and taking the first node found.
			final LibraryIdIndex idIndex = getLibraryIdIndex();
			MinetraIndexKeyIteratorIf keys = idIndex.scan(id, null, false, false, true, false, descending);
			return (DomBasicLibraryChild) getFirstNodeInKeyIterator(keys);
		}
	
		private LibraryIdIndex getLibraryIdIndex() {
			// Returns null when the library has no index list or the list holds no library id
			// index; callers treat null as non-concurrent or empty.
			final MinetraIndexList indexList = getIndexListInternal();
			return indexList == null ? null : indexList.getLibraryIdIndex();
		}
	
		private DomNode getFirstNodeInKeyIterator(MinetraIndexKeyIteratorIf keys) {
			// Keys whose node lists are empty are skipped, so the first key that still has a node
			// wins; null when the scan runs out.
			while (keys.hasNext()) {
				keys.next();
				MinetraNodeIteratorIf nodes = keys.getNodes();
				if (nodes.hasNext()) {
					return (DomNode) nodes.next();
				}
			}
			return null;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getLocalName}
		 */
		@Override
		public String getLocalName() {
			return LIBRARY_NODENAME;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getNamespaceURI}
		 */
		@Override
		public String getNamespaceURI() {
			return null;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getNodeName}
		 */
		@Override
		public String getNodeName() {
			return LIBRARY_NODENAME;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getNodeValue}
		 */
		@Override
		public String getNodeValue() {
			return getName();
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getNodeType}
		 */
		@Override
		public short getNodeType() {
			return MinetraNodeIf.LIBRARY_NODE;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#getPrefix}
		 */
		@Override
		public String getPrefix() {
			return null;
		}
	
		@Override
		public IterableIterator<? extends DomBasicLibraryChild> getChildren() {
			// Concurrent children come from the id index in id order; otherwise the superclass
			// child links give document order.
			if (isConcurrent()) return getChildrenOfConcurrentLibrary();

			return CastingIterator.create(super.getChildren(), DomBasicLibraryChild.class);
		}
	
		public IterableIterator<? extends DomBasicLibraryChild> getChildrenUnordered() {
			// Prefers the id index whenever one exists, even for a non-concurrent library, so the
			// order is by id and not document order; callers use it where order does not matter.
			final LibraryIdIndex idIndex = getLibraryIdIndex();
			if (idIndex != null) return getChildrenOutOfIndex(idIndex);

			return CastingIterator.create(super.getChildren(), DomBasicLibraryChild.class);
		}
	
		IterableIterator<? extends DomBasicLibraryChild> getChildrenOfConcurrentLibrary() {
			// The id index is expected to exist for concurrent libraries; if it is missing the
			// result is an empty iterator.
			return getChildrenOutOfIndex(getLibraryIdIndex());
		}
	
		private IterableIterator<? extends DomBasicLibraryChild> getChildrenOutOfIndex(final LibraryIdIndex idIndex) {
			// With no index or no keys an empty iterator is returned. Otherwise the key iterator
			// is positioned on the first key before the anonymous iterator reads its nodes.
			if (idIndex == null) return IteratorWrapper.empty();

			final MinetraIndexKeyIteratorIf keys = idIndex.getKeys();
			if (!keys.hasNext()) return IteratorWrapper.empty();
			keys.next();

			return new AbstractIterableIterator<DomBasicLibraryChild>() {
				
				private MinetraNodeIteratorIf nodes = keys.getNodes();

				private DomBasicLibraryChild last;
		
				@Override
				public boolean hasNext() {
					// Moves to the next key whenever the current key's node list has no usable
					// node left, so nodes that cannot be used are never returned.
					while (!nodes.hasNextSkipUnusable()) {
						if (!keys.hasNext()) return false;
						keys.next();
						nodes = keys.getNodes();
					}
					return true;
				}
		
				@Override
				public DomBasicLibraryChild next() {
					if (!hasNext()) throw new NoSuchElementException();
					last = (DomBasicLibraryChild) nodes.nextSkipUnusable();
					return last;
				}
		
				@Override
				public void remove() {
					// remove is valid once per next; the field is cleared after removal so a
					// second remove throws IllegalStateException.
					if (last == null) {
						throw new IllegalStateException();
					}
					// hasNext is called first so the iterator is already positioned past the node
					// before removeChild changes the id index underneath it.
					hasNext();
					removeChild(last);
					last = null;
				}
			};
		}
	
		/**
		 * See {@link org.w3c.dom.Node#insertBefore}
		 */
		@Override
		public DomBasicLibraryChild insertBefore(Node newChild, Node refChild) {
			// Same flow as appendChild, with the link update placing the child before refChild; a
			// null refChild appends.
			DomBasicLibraryChild newLibraryChild = checkTypeOfChild(newChild);
	
			if (canUseReorder(newLibraryChild)) {
				return reorderLibraryChildren(newLibraryChild, refChild);
			}
				
			try {
				getSession().disableCheckUpdate();
				getSession().disableDeadLockDetection();
				
				addNewChildBefore(newLibraryChild); 
			
				super.insertBefore(newLibraryChild, refChild);
			
				setLibraryPathAndIdForNewChild(newLibraryChild, addNewChildAfter(newLibraryChild));
			
				return newLibraryChild;
			}
			finally {
				getSession().enableDeadLockDetection();
				getSession().enableCheckUpdate();
			}
		}
	
		/**
		 * Whether child is at present a child of this library (its parent link points here; a
		 * child that was created but never appended, or was removed, has none).
		 */
		boolean hasChildNode(DomBasicLibraryChild child) {
			return equals(child.getParentNodeInternal());
		}
	
		private boolean canUseReorder(DomBasicLibraryChild newLibraryChild) {
			// Schema documents always go through full insertion even when already children, so
			// reordering applies only to other existing children.
			return equals(newLibraryChild.getParentNodeInternal()) && !(newLibraryChild instanceof DomSchemaDocument);
		}
	
		/**
		 * Reorders an already existing child.
		 * 
		 * @param newChild
		 *		The child to reorder.
		 * @param refChild
		 *		The child before which to insert the new child.
		 * @return
		 *		The reordered child.
		 */
		private DomBasicLibraryChild reorderLibraryChildren(DomBasicLibraryChild newChild, Node refChild) {
			DomNode refDomChild = (DomNode) refChild;
	
			// The reference child must belong to this library; the moved child keeps its name and
			// id, so no index is touched.
			checkIsChild(refDomChild);
			beginCriticalSection();

			// Unlinks and relinks inside a critical section; for a concurrent library both steps
			// only check write authority, since order there is by id and cannot change.
			removeChildUpdateChildLinks(newChild);
			insertBetweenUpdateChildLinks(newChild, refDomChild);
			// Child node lists built on this library are notified because their cached order is
			// now stale.
			DomChildNodesList.notifyChildNodesLists(this);
			endCriticalSection();
	
			return newChild;
		}
			
		/**
		 * See {@link org.w3c.dom.Node#replaceChild}
		 */
		@Override
		public DomNode replaceChild(Node newChild, Node oldChild) {
			// A concurrent library has no positions, so replacement is a removal followed by an
			// append; the removed child is returned and the new child lands in id order.
			if (isConcurrent()) {
				DomNode result = removeChild(oldChild);
				appendChild(newChild);
				return result;
			}
			else {
				return super.replaceChild(newChild, oldChild);
			}
		}

		@Override
		public void forceDetachChild(String segmentId) {
			// Only an administrator may force-detach, and only a detachable-root segment that is
			// not already detached or a detach point.
			getSession().checkAdministrator();
			final SegmentBase seg = getDatabase().getSegment(segmentId);
			if (seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
				throw new MinetraException(MinetraException.CANNOT_FORCE_DETACH, "Cannot detach a library which is not on a detachable-root segment");
			}
			else if (seg.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT || seg.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
				throw new MinetraException(MinetraException.CANNOT_FORCE_DETACH, "Cannot detach an already detached library");
			}
			
			// The child entries are removed from the id index below, which only a concurrent
			// parent has, so non-concurrent parents are refused.
			if (!isConcurrent()) {
				throw new MinetraException(MinetraException.CANNOT_FORCE_DETACH, "The parent library must be concurrent");
			}
			
			String parentPath;
			
			checkWritable();
			
			checkCoveringIndex();

			beginCriticalSection();
			
			checkReadOnly();
			
			// Normalizes the parent path to end with a slash so the child path can be tested as
			// one extra path component.
			if (getFullPath().endsWith("/")) {
				parentPath = getFullPath();
			}
			else {
				parentPath = getFullPath() + "/";
			}
			final String childPath = seg.getLibraryPath();
			String childName;
			// The child path must be the parent path plus exactly one component. Example: parent
			// "/a", segment path "/a/b" gives name "b"; "/a/b/c" is rejected. A component starting
			// with "id:" means the child had no name, so no name-index entry is removed.
			if (childPath.length() > parentPath.length() && childPath.startsWith(parentPath) && (childName = childPath.substring(parentPath.length())).indexOf('/') == -1) {
				if (childName.startsWith("id:")) {
					childName = null;
				}
			}
			else {
				throw new MinetraException(MinetraException.CANNOT_FORCE_DETACH, "The segment doesn't belong to a direct child of this library");
			}
			// With a null child this only checks write authority, since the concurrent parent has
			// no child links to update.
			removeChildUpdateChildLinks(null);
			if (childName != null) {
				final MinetraIndexList list = getIndexListInternal();
				if (list != null) {
					final LibraryNameIndex index = list.getLibraryNameIndex();
					// Entries are removed by segment rather than by node, dropping every index
					// entry stored on the detached segment.
					if (index != null) {
						index.removeSegmentEntries(seg);
					}					
				}
			}
			final LibraryIdIndex index = getLibraryIdIndex();
			if (index != null) {
				index.removeSegmentEntries(seg);
			}
			
			DomLibrary detachableAncestor = this;
			// Finds the nearest detachable library starting with this one, so its persisted
			// descendant segment list no longer names the detached segment.
			while (detachableAncestor != null && !detachableAncestor.isDetachable()) {
				detachableAncestor = detachableAncestor.getParentLibraryRefUnprotected();
			}
			if (detachableAncestor != null) {
				detachableAncestor.removeFromDescendantSegmentIds(segmentId, true);
			}
			
			// The root segment is registered as the forced-detach root and its other segments as
			// non-root; it is then re-added so external indexes are closed on every segment, root
			// included.
			final Collection<String> segments = getSession().getAllSegmentIdsForOwnerLibrary(segmentId, true);
			ForceDetachedSegmentList.registerSegment(true, segmentId, getSession());
			segments.remove(segmentId);
			ForceDetachedSegmentList.registerSegments(false, segments, getSession());
			segments.add(segmentId);
			for (String detachableRoot : segments) {
				getSession().externalIndexCloseAllOnSegment(getDatabase().getSegment(detachableRoot));
			}
			
			endCriticalSection();
		}
					
		@Override
		public DomNode removeChild(Node oldChild, boolean isDetach, boolean isAdopt) {
			try {
				// Session flags are restored in the finally block; the superclass unlinks the node
				// before the indexes are updated.
				getSession().disableCheckUpdate();
				getSession().disableDeadLockDetection();
				
				beginCriticalSection();
			
				super.removeChild(oldChild, isDetach, isAdopt);
				
				// The child is cast only after the superclass removal succeeded; its name entry,
				// id entry and, for libraries, the ancestor's descendant segment ids are then
				// dropped.
				DomBasicLibraryChild oldLibraryChild = (DomBasicLibraryChild) oldChild;
				String name = oldLibraryChild.getName();
				if (name != null) {
					updateNameIndex(name, null, oldLibraryChild);
				}
				updateIdIndex(oldLibraryChild, false);
				if (oldLibraryChild instanceof DomLibrary) {
					updateSegmentIds(this, (DomLibrary) oldLibraryChild, false);
				}
						
				endCriticalSection();
					
				return oldLibraryChild;
			}
			finally {
				getSession().enableDeadLockDetection();
				getSession().enableCheckUpdate();
			}
		}
	
		private void removeFromLibraryTree(DomNode oldChild) {
			// Non-concurrent libraries keep children in a library tree for ordering; the removed
			// node's tree node is taken out so compareLibraryChildOrder stays correct.
			final LibraryTreeNode ltnode = oldChild.getLibraryTreeNode();
			ltnode.removeFromTree();
		}
	
		private void insertIntoLibraryTree(DomNode newChild, DomNode previousChild, DomNode nextChild) {
			final LibraryTreeNode ltnode = newChild.getLibraryTreeNode();
			// The new node is placed right after its previous sibling, or before the next one when
			// it becomes first; if both are null the list was empty and nothing is inserted.
			if (previousChild == null) {
				if (nextChild != null) ltnode.insert(null, nextChild.getLibraryTreeNode());
			}
			else {
				ltnode.insert(previousChild.getLibraryTreeNode(), null);
			}
		}
		
		/**
		 * Compares the document order for two library children within the context of a library. If either node has a parent then that
		 * parent must be 'this'.
		 * 
		 * For concurrent libraries the sort order is based on id. In non-concurrent document order
		 * takes precedence over id order.
		 */
		public int compareLibraryChildOrder(DomNode a, DomNode b) {
			if (a.equals(b)) return 0;
	
			if (isConcurrent()) return compareLibraryChildOrderById(a, b);
	
			// Nodes not yet appended are compared only with each other, by id; appended nodes
			// always sort before detached ones, and appended pairs are ordered by their library
			// tree positions.
			if (a.getParentNodeInternal() == null) {
				if (b.getParentNodeInternal() == null) return compareLibraryChildOrderById(a, b); // neither parent
	
				return 1; // a without parent sorts AFTER b with parent
			}
	
			if (b.getParentNodeInternal() == null) return -1; // b without parent sorts AFTER a with parent
	
			final LibraryTreeNode na = a.getLibraryTreeNode();
			final LibraryTreeNode nb = b.getLibraryTreeNode();
			return LibraryTreeNode.compare(na, nb);
		}
	
		private int compareLibraryChildOrderById(DomNode a, DomNode b) {
			// Never returns 0: distinct ids give -1 or 1, and equal nodes were already answered by
			// compareLibraryChildOrder. Example: ids 4 and 9 give -1.
			final long ida = ((MinetraLibraryChildIf) a).getId();
			final long idb = ((MinetraLibraryChildIf) b).getId();
			return ida < idb ? -1 : 1;
		}
	
		/**
		 * See {@link org.w3c.dom.Node#cloneNode}
		 */
		@Override
		public DomNode createCopy(DomDocument document) {
			// Libraries cannot be cloned; imports go through importNode instead.
			throw new UnsupportedOperationException("Cloning of libraries is not supported");
		}
	
		@Override
		void setLastChild(DomNode child) {
			// Child links exist only in non-concurrent mode; the assertion guards against writing
			// them for a concurrent library.
			assert !isConcurrent(); setLastChildRef(child);
		}
	
		@Override
		void setFirstChild(DomNode child) {
			assert !isConcurrent();
			setFirstChildRef(child);
		}
	
		@Override
		void removeChildUpdateChildLinks(DomNode oldDomChild) {
			// A concurrent library has no child links to change, so only write authority is
			// checked; otherwise the links and the library tree are both updated.
			if (isConcurrent()) {
				checkWriteAuthority();
			}
			else {
				super.removeChildUpdateChildLinks(oldDomChild);
				removeFromLibraryTree(oldDomChild);
			}
		}
	
		@Override
		void insertBetweenUpdateChildLinks(DomNode newChild, DomNode nextChild) {
			if (isConcurrent()) {
				checkWriteAuthority();
			}
			else {
				// Appending (next child null) uses the current last child as the previous sibling;
				// otherwise the next child's previous sibling is used.
				DomNode previousChild = nextChild == null ? getLastChild() : nextChild.getPreviousSibling();
				insertBetweenUpdateChildLinks(newChild, previousChild, nextChild);
				insertIntoLibraryTree(newChild, previousChild, nextChild);
			}
		}
	
		@Override
		void checkSameOwner(DomNode node) {
			// A child owned by another library cannot be linked here; null passes because it
			// stands for "no node".
			if (node != null && !equals(((MinetraLibraryChildIf) node).getOwnerLibrary())) throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "LibraryChild owner mismatch child and parent");
		}
	
		long generateNewId() {
			long id;
			// Concurrent libraries take ids from the id index; others post-increment a stored
			// counter. Example: last id 5 returns 5 and stores 6.
			if (isConcurrent()) {
				final LibraryIdIndex libraryIdIndex = getLibraryIdIndex();
				id = libraryIdIndex.getNextId();
			}
			else {
				id = getLastId();
				setLastIdUnprotected(id + 1);
			}
			return id;
		}
	
		@Override
		public DomLibrary createLibrary() {
			return createLibrary(0);
		}

		@Override
		public DomLibrary createLibrary(int options) {
			// A detachable library needs an explicit segment, so this overload refuses that flag
			// instead of using the child segment.
			if ((options & MinetraLibraryIf.DETACHABLE_LIBRARY) != 0) {
				throw new MinetraException(MinetraException.NOT_SUPPORTED, "Cannot create detachable library without specifying the segment");
			}
			return createLibrary(options, getChildSegment().getId());
		}

		@Override
		public DomLibrary createLibrary(int options, String segmentId) {
			// An empty or null segment id is rejected before any state is read.
			if (segmentId == null || segmentId.equals("")) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Creation segment id must be provided");
			}
			
			DomLibrary library;
			final boolean detachable = (options & MinetraLibraryIf.DETACHABLE_LIBRARY) != 0;
			final boolean onDetachableSegment = this.isOnDetachableSegment();
			
			DomLibrary detachableAncestor = null;
			String parentSegId = null;
			// On a detachable segment, a non-detachable child may use another segment only if some
			// ancestor is detachable; with no such ancestor the segment must be this library's
			// own.
			if (onDetachableSegment) {
				detachableAncestor = this;
				while (detachableAncestor != null && !detachableAncestor.isDetachable()) {
					detachableAncestor = detachableAncestor.getParentNode();
				}
				if (!detachable && detachableAncestor == null && !(parentSegId = getSegment().getId()).equals(segmentId)) {
					throw new MinetraException(MinetraException.SEGMENT_INVALID_USE, "Cannot specify the segment when creating a non-detachable library from a non-detachable parent library that is on detachable-segments but not a descendant of a detachable library.");
				}
			}
			
			final SegmentBase segmentRef = this.getDatabase().getSegment(segmentId);
			
			// True when the segment is new to the detachable ancestor's list; passed to the
			// segment so it can validate and set its usage.
			final boolean notInAncestor = detachableAncestor != null && !detachableAncestor.existsInSegmentIds(segmentId);
			
			segmentRef.checkAndSetUsageForLibraryCreation(detachable, this.isDetachable(), onDetachableSegment, this.existsInSegmentIds(segmentId), notInAncestor, parentSegId == null ? this.getSegment().getId() : parentSegId);
			
			library = createDomLibrary(segmentRef, getDatabaseRef(), this, generateNewId(), options);
			
			// A detachable library records its page on the segment and lists the segment as its
			// own; a non-detachable one adds the segment to its detachable ancestor's list if
			// missing.
			if (detachable) {
				segmentRef.setDetachableLibraryPageId(library.getPageid(), false);
				library.addToSegmentIds(segmentId, true);
			}
			else {
				if (onDetachableSegment && detachableAncestor != null && !detachableAncestor.existsInSegmentIds(segmentId)) {
					detachableAncestor.addToSegmentIds(segmentId, true);
				}
			}
			
			// The new library starts on the external node list until it is appended, and then gets
			// its default indexes.
			registerNodeAsExternal(library);
	
	
			createDefaultLibraryIndexes(library, options);
			return library;
		}
		
		private void createDefaultLibraryIndexes(DomLibrary library, int options) {
			// Non-concurrent libraries get only a name index; concurrent ones also get the id
			// index their child listing depends on.
			if ((options & MinetraLibraryIf.CONCURRENT_LIBRARY) == 0) {
				library.getIndexList().addLibraryNameIndex(LIBRARY_NAME_INDEX_NAME);
			}
			else {
				final MinetraIndexList indexList = library.getIndexList();
				indexList.addLibraryNameIndex(LIBRARY_NAME_INDEX_NAME, 16);
				indexList.addLibraryIdIndex(LIBRARY_ID_INDEX_NAME, 18);
			}
		}
	
		@Override
		public int getNumChildren() {
			final LibraryIdIndex idIndex = getLibraryIdIndex();
			// Without an id index the stored child count is returned; with one the key count is
			// used and capped at Integer.MAX_VALUE.
			if (idIndex == null) return getNumberOfChildren();

			final long numberOfKeys = idIndex.countNumberOfKeys();
			
			return numberOfKeys > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) numberOfKeys;
		}
		
		@Override
		public DomBasicLibraryChild get(long id, int lockType) {
			final LibraryIdIndex idIndex = getLibraryIdIndex();
			// An id index gives a direct lookup honouring lockType; otherwise children are scanned
			// linearly and the lock type is not used.
			if (idIndex != null) {
				return (DomBasicLibraryChild) idIndex.getNodeByKey(Long.valueOf(id), lockType);
			}
			
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			while (children.hasNext()) {
				DomBasicLibraryChild lc = children.next();
				if (lc.getId() == id) return lc;
			}
			return null;
		}
		
		@Override
		public DomBasicLibraryChild get(long id) {
			return get(id, 0);
		}
		
		@Override
		public DomBasicLibraryChild get(String name, int lockType) {
			// A null name never matches; lookup uses the name index when present, else a linear
			// scan of children in order.
			if (name == null) return null;
	
			final MinetraIndexList indexList = getIndexListInternal();
			final LibraryNameIndex namesIndex;
			if (indexList != null && (namesIndex = indexList.getLibraryNameIndex()) != null) {
					return  (DomBasicLibraryChild) namesIndex.getNodeByKey(name, lockType);
			}
	
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			while (children.hasNext()) {
				DomBasicLibraryChild lc = children.next();
				if (name.equals(lc.getName())) return lc;
			}
			return null;
		}
	
		@Override
		public DomBasicLibraryChild get(String name) {
			return get(name, 0);
		}

		@Override
		public DatabaseImpl getDatabase() {
			return getDatabaseRef();
		}
	
		@Override
		public DomCatalog getCatalog() {
			// A library without a local catalog uses its owner's catalog, walking up the owner
			// chain.
			DomCatalog catalog = getCatalogRef();
			if (catalog != null) return catalog;

			return getOwnerLibrary().getCatalog();
		}
	
		@Override
		public boolean hasLocalCatalog() {
			return getCatalogRef() != null;
		}
	
		@Override
		public void addLocalCatalog() {
			// Delegates with a fixed default option value.
			addLocalCatalog(1);
		}
	
		@Override
		public void addLocalCatalog(int options) {
			// Only one local catalog may exist; it is created on the child segment, owned by this
			// library and given default library indexes per options.
			if (!hasLocalCatalog()) {
				final DomCatalog catalog = DomCatalog.createCatalog(getChildSegment(), this, options);
				setCatalogRef(catalog);
				catalog.setOwnerDomLibraryUnprotected(this);
				createDefaultLibraryIndexes(catalog, options);
			}
			else {
				throw new MinetraException(MinetraException.CATALOG_ALREADY_PRESENT);
			}
		}
	
		@Override
		public void removeLocalCatalog() {
			if (hasLocalCatalog()) {
				// A library without an owner cannot drop its catalog, since getCatalog would have
				// no owner to fall back on.
				if (getOwnerLibrary() != null) {
					deleteCatalog();
				}
				else {
					throw new MinetraException(MinetraException.CATALOG_CANNOT_REMOVE);
				}
			}
			else {
				throw new MinetraException(MinetraException.CATALOG_NOT_PRESENT);
			}
		}
	
		private void deleteCatalog() {
			// Does nothing when no local catalog exists; otherwise deletes it and clears the
			// reference.
			final DomCatalog catalog = getCatalogRef();
			if (catalog != null) {
				catalog.deleteBasicLibraryChild();
				setCatalogRef(null);
			}
		}
	
		private void markCatalogPagesList(BasicPagesList dbPagesList) {
			final DomCatalog catalog = getCatalogRef();
			if (catalog != null) {
				catalog.markBasicLibraryChildPagesList(dbPagesList);
			}
		}
			
		private boolean checkCatalogPagesOwner(ReportPrinter pw) {
			final DomCatalog catalog = getCatalogRef();
			if (catalog != null) return catalog.checkBasicLibraryChildOwnerPagesOwner(pw);
			return true;
		}
	
		/**
		 * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean)
		 */
		@Override
		public MinetraNodeIf importNode(Node importedNode, boolean deep) {
			return importNode(importedNode, deep, null);
		}

		/**
		 * See {@link org.w3c.dom.Document#importNode}
		 */
		@Override
		public DomNode importNode(Node importedNode, boolean deep, MinetraNodeCallbackIf callback) {
			DomDocumentType documentType;
			DocumentType importedDocumentType = null;
			short nodeType = importedNode.getNodeType();
			// Only documents, document types, libraries and blobs can be imported; any other node
			// type throws HIERARCHY_REQUEST_ERR.
			switch (nodeType) {
				case Node.DOCUMENT_NODE : {
					DomDocument copiedDocument;
					if (deep) {
						// A document of this implementation is copied child by child, and its
						// name, encoding and metadata are carried over; foreign documents are
						// copied through the generic DOM path.
						if (importedNode instanceof DomDocument) {
							final DomDocument importedDocument = (DomDocument) importedNode;
							copiedDocument = createDocument();
							for (DomNode pointer = importedDocument.getFirstChild(); pointer != null; pointer = pointer.getNextSibling()) {
								copiedDocument.appendChild(copiedDocument.copyNode(pointer, callback));
							}
							doImportName(copiedDocument, importedDocument.getName());
							copiedDocument.setXmlEncoding(importedDocument.getXmlEncoding());
							importMetadata(importedDocument, copiedDocument);
						}
						else {
							copiedDocument = doImportDocumentOtherImplementation(importedNode, callback);
						}
					}
					else {
						copiedDocument = createDocument();
						// A shallow import copies only the document element, itself shallowly,
						// into a fresh document.
						Element importedDocElement = ((Document) importedNode).getDocumentElement();
						copiedDocument.appendChild(copiedDocument.importNode(importedDocElement, false));
					}
					copiedDocument.setNodesNotInDocOrder(false);
					return copiedDocument;
				}
	
				case Node.DOCUMENT_TYPE_NODE : {
					importedDocumentType = (DocumentType) importedNode;
					documentType = createDocumentType(importedDocumentType.getName(), importedDocumentType.getPublicId(), importedDocumentType.getSystemId());
					return documentType;
				}
	
				case MinetraNodeIf.LIBRARY_NODE : {
					final DomLibrary importedLibrary = (DomLibrary) importedNode;
					
					int options = importedLibrary.getOptions();
					// The detachable flag is cleared because createLibrary(options) refuses it;
					// the copy is always a non-detachable library on the child segment.
					if ((options & MinetraLibraryIf.DETACHABLE_LIBRARY) != 0) {
						options ^= MinetraLibraryIf.DETACHABLE_LIBRARY;
					}
					
					final DomLibrary library = createLibrary(options);
	
					if (deep) {
						final Iterator<? extends DomBasicLibraryChild> children = importedLibrary.getChildren();
						while (children.hasNext()) {
							MinetraLibraryChildIf pointer = children.next();
							// Each child is imported into the new library recursively and
							// appended; its name is set again after appending.
							MinetraLibraryChildIf newLibChild = (MinetraLibraryChildIf) library.importNode(pointer, deep);
	
							library.appendChild(newLibChild);
							
							newLibChild.setName(pointer.getName());
						}
					}
	
					doImportName(library, importedLibrary.getName());
					importMetadata(importedLibrary, library);
					return library;
				}
	
				case MinetraNodeIf.BLOB_NODE : {
					final DomBlobNode importedBlob = (DomBlobNode) importedNode;
					final DomBlobNode copiedBlob = createBlob();
					// Blob contents are copied through the stream API; an I/O failure is wrapped
					// as a MinetraException.
					try {
						copiedBlob.setContents(importedBlob.getContents());
					}
					catch (IOException e) {
						throw new MinetraException(MinetraException.IO_ERROR, e);
					}
					doImportName(copiedBlob, importedBlob.getName());
					importMetadata(importedBlob, copiedBlob);
	
					return copiedBlob;
				}
	
				default :
					throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Libraries can only import documents, blobs, other libraries or documenttypes");
			}
		}
	
		private void importMetadata(DomBasicLibraryChild importedNode, DomBasicLibraryChild copiedNode) {
			// Only versionable metadata entries are copied to the new node.
			copiedNode.getMetadata().putAllVersionable(importedNode.getMetadata());
		}
			
		private void doImportName(MinetraLibraryChildIf newNode, String name) {
			// The name is skipped when already used in this library, so the copy stays unnamed
			// rather than clashing.
			if (name != null && !nameExists(name)) newNode.setName(name);
		}
	
		private DomDocument doImportDocumentOtherImplementation(Node importedNode, MinetraNodeCallbackIf callback) {
			final DomDocument copiedDocument = createDocument();
	
			for (Node pointer = importedNode.getFirstChild(); pointer != null; pointer = pointer.getNextSibling()) {
				final Node copy;
				// Document types are rebuilt through this library's importNode; all other children
				// are imported into the new document deeply.
				if (pointer.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
					copy = importNode(pointer, false, callback);
				}
				else {
					copy = copiedDocument.importNode(copiedDocument, pointer, true, true, callback);
				}
				copiedDocument.appendChild(copy);
			}
			return copiedDocument;
		}
	
		private void adoptionNameChange(DomBasicLibraryChild child) {
			// Re-codes names after a child changes owner library; blobs and children with their
			// own namebase are left untouched.
			final short type = child.getNodeType();
			// blob nodes are skipped
			if (type == MinetraNodeIf.BLOB_NODE) return;
			if (!child.locksWithParent()) return;
	
			final DomLibraryChild lc = (DomLibraryChild) child;
			DomLibrary owner = lc.getOwnerDomLibraryUnprotected();
			// Climbs past owners that lock with their parent to find the library whose namebase
			// actually serves this child.
			while (owner.locksWithParent()) {
				owner = owner.getOwnerDomLibrary();
			}
			final Namebase oldNamebase = lc.getNameBase();
			final Namebase newNamebase = owner.getNameBase();
			// Only when the namebase changes are codes rewritten: for documents the content,
			// external nodes, every version back along the branch and the internal subset schema.
			if (!newNamebase.equals(oldNamebase)) {
				lc.setNameBaseInternal(newNamebase);
				switch (type) {
					case Node.DOCUMENT_NODE : {
						final DomDocument doc = (DomDocument) lc;
						doc.changeNamebaseCodes(oldNamebase);
						adoptionNameChangeExternals(doc, oldNamebase, 0);
						adoptionNameChangeExternals(doc, oldNamebase, 1);
						for (Version version = doc.getMinetraVersion(); version != null; version = version.getPrevVersionInBranch()) {
							version.changeNamebaseCodes(oldNamebase);
						}
						final DomDocumentType doctype = doc.getDoctype();
						if (doctype != null) {
							final DomSchemaDocument schema = doctype.getInternalSubsetDoc();
							if (schema != null) {
								adoptionNameChange(schema);
							}
						}
						break;
					}
					case MinetraNodeIf.LIBRARY_NODE : {
						final DomLibrary lib = (DomLibrary) lc;
						// A library recurses into its children, branch heads not appended to the
						// library, external nodes it owns and its local catalog.
						for (final DomBasicLibraryChild c: lib.getChildren()) {
							adoptionNameChange(c);
						}
						for (final Iterator<VersionSpace> vspaces = lib.getVersionSpaces(); vspaces.hasNext();) {
							final VersionSpace vspace = vspaces.next();
							for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
								final Branch branch = branches.next();
								final DomBasicLibraryChild doc = branch.getHeadLibraryChild();
								if (doc.getParentNodeInternal() == null) {
									adoptionNameChange(doc);
								}
							}
						}
						for (final Iterator<DomNode> externals = ExternalNodeList.getExternalNodeList(getSession(), 2); externals.hasNext();) {
							final DomBasicLibraryChild external = (DomBasicLibraryChild) externals.next();
							if (lib.equals(external.getOwnerDomLibraryUnprotected())) {
								adoptionNameChange(external);
							}
						}
						final DomCatalog localCatalog = lib.getCatalogRef();
						if (localCatalog != null) {
							adoptionNameChange(localCatalog);
						}
						break;
					}
				}
			}
		}
		
		private void adoptionNameChangeExternals(DomDocument doc, Namebase oldNamebase, int type) {
			// Re-codes every external node of the given list type whose owner document is this
			// document.
			for (final Iterator<DomNode> externals = ExternalNodeList.getExternalNodeList(getSession(), type); externals.hasNext();) {
				final DomNode external = externals.next();
				if (doc.equals(external.getOwnerDomDocument())) {
					external.changeNamebaseCodes(oldNamebase);
				}
			}
		}
		
		private void adoptLibraryChild(DomBasicLibraryChild child) {
			// The child leaves its old parent first, with the adopt flag set on removal.
			final DomLibrary originalParent = child.getParentNodeInternal();
			if (originalParent != null) {
				originalParent.removeChild(child, false, true);
			}
			final DomLibrary originalLibrary = child.getOwnerDomLibraryUnprotected();
			// A new owner gets a fresh id from this library, since ids are unique only per
			// library, and then has its namebase fixed; adoption within the same library keeps the
			// id.
			if (!equals(originalLibrary)) {
				child.setId(generateNewId());
				child.setOwnerDomLibrary(this);
				adoptionNameChange(child);
			}
		}
	
		/**
		 * See {@link org.w3c.dom.Document#adoptNode}
		 */
		@Override
		public DomBasicLibraryChild adoptNode(Node source) {
			// Only library children of the same session can be adopted; schemas and catalogs are
			// refused.
			if (!(source instanceof DomBasicLibraryChild)) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can only adopt library children");
			}
			DomBasicLibraryChild child = (DomBasicLibraryChild) source;
			if (getSession() != child.getSession()) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can only adopt within same session");
			}
	
			if (child instanceof DomSchemaDocument || child instanceof DomCatalog) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt schemas or catalogs");
			}
	
			checkNotBreakDetachability(child);
			
			final short type = child.getNodeType();
			switch (type) {
				case Node.DOCUMENT_NODE :
				case MinetraNodeIf.BLOB_NODE :
					if ((child.getOptions() & 8) != 0) { // adopting a temporary document
						throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt temporary documents");
					}
					break;
				case MinetraNodeIf.LIBRARY_NODE :
					DomLibrary ancestor = this;
					// Walks from this library up the owner chain; finding the child there means
					// adopting it would create a cycle.
					do {
						if (ancestor.equals(child)) {
							throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Cyclic hierarchy request error");
						}
						ancestor = ancestor.getOwnerDomLibrary();
					} while (ancestor != null);
					final DomLibrary childLibrary = (DomLibrary) child;
					if (childLibrary.isDetachable()) {
						// Under a covering index every read-write detachable-root segment of the
						// adopted library must be bound to the node of this library's segment.
						boolean needToCheckSameBinding = getCoveringIndexType() != -1;
						String parentBinding = needToCheckSameBinding ? getSegment().getBindingNode() : null;
						if (needToCheckSameBinding) {
							for (final String segmentId : childLibrary.getAllSegmentIds()) {
								final SegmentBase seg = getDatabase().getSegment(segmentId);
								if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
									final String actualBinding = seg.getBindingNodes().iterator().next();
									if (!actualBinding.equals(parentBinding)) {
										throw new MinetraException(MinetraException.LIBRARY_HAS_COVERING_INDEX, segmentId + " is bound to " + actualBinding + " and cannot be adopted unless its binding is changed to " + parentBinding + " because the library to be adopted will be (if adopted) covered by an index defined on its ancestor which is bound to " + parentBinding);
									}
								}
							}
						}
					}
					break;
			}
			beginCriticalSection();
			final Version version;
			// A versioned child moves its whole version space: the space is taken from the old
			// owner's list, added here, and each branch head is adopted.
			if ((version = child.getMinetraVersion()) != null) {
				final VersionSpace vspace = version.getVersionSpace();
				child.getOwnerDomLibraryUnprotected().removeVersionSpace(vspace);
				addVersionSpace(vspace);
				for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
					final Branch branch = branches.next();
					adoptLibraryChild(branch.getHeadLibraryChild());
				}
			}
			else {
				adoptLibraryChild(child);
			}
			endCriticalSection();
			return child;
		}
	
		@Override
		protected void setNamebaseOnSelfAndDescendants(Namebase namebase) {
			// Only descendants that lock with their parent share this namebase; external owned
			// children and the catalog are included under the same rule.
			setNameBaseInternal(namebase);
			for(final DomBasicLibraryChild lc: getChildren()) {
				if (lc.locksWithParent()) {
					lc.setNamebaseOnSelfAndDescendants(namebase);
				}
			}
			for (final Iterator<DomNode> externals = ExternalNodeList.getExternalNodeList(getSession(), 2); externals.hasNext();) {
				final DomBasicLibraryChild external = (DomBasicLibraryChild) externals.next();
				if (equals(external.getOwnerLibrary()) && external.locksWithParent()) {
					external.setNamebaseOnSelfAndDescendants(namebase);
				}
			}
			final DomCatalog catalog = getCatalogRef();
			if (catalog != null && catalog.locksWithParent()) {
				catalog.setNamebaseOnSelfAndDescendants(namebase);
			}
		}
	
		@Override
		public boolean nameExists(String name) {
			return get(name) != null;
		}
	
		@Override
		public DomDocument parseDocument(URL url) throws SAXException {
			return parseDocument(url, null, 0);
		}
		
		@Override
		public DomDocument parseDocument(URL url, int options) throws SAXException {
			return parseDocument(url, null, options);
		}

		@Override
		public DomDocument parseDocument(InputSource source) throws SAXException {
			return parseDocument(null, source, 0);
		}
		
		@Override
		public DomDocument parseDocument(InputSource source, int options) throws SAXException {
			return parseDocument(null, source, options);
		}
	
		public DomDocument parseDocument(URL url, InputSource source, int options) throws SAXException {
	        // Copies the SAX input source into a Xerces input source; either URL or source may be
	        // null, and parsing happens in MinetraParser with this library as target.
	        XMLInputSource is = null;

	        if (source != null) {
	            // copy the input source	            
	            is = new XMLInputSource(source.getPublicId(), source.getSystemId(), null);
	            is.setCharacterStream(source.getCharacterStream());
	            is.setByteStream(source.getByteStream());
	            is.setEncoding(source.getEncoding());	           
	        }
			
			return new MinetraParser(this).parseDocument(url, is, options);

		}
		
		@Override
		public DomBlobNode createBlob() {
			int options = 0;
			// Blobs are created on the child segment with a fresh id and start on the external
			// node list until appended.
			final DomBlobNode blobNode = DomBlobNode.createBlobNode(getChildSegment(), this, generateNewId(), options);
			registerNodeAsExternal(blobNode);
			return blobNode;
		}
		
		@Override
		public boolean isContainer() {
			// There is no meaningful answer for a library, so the call always throws
			// NOT_SUPPORTED_ERR.
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "There is nothing to return here");
		}
	
		@Override
		public String getSchemaType() {
			return "DTD";
		}
	
		@Override
		public void setSchemaType(String schemaType) {
			// Only DTD is accepted, case-insensitively; null is also accepted.
			if (schemaType != null && !schemaType.equalsIgnoreCase("DTD")) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "You can only create DTD's right now");
			}
		}
		
		@Override
		public ASModel createAS(boolean namespaceAware, String schemaType) {
			// Only non-namespace DTD models are built; the schema document is created in the
			// effective catalog and initialised as a DTD.
			setSchemaType(schemaType);
			if (namespaceAware) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "You can only create DTD's right now, so no namespace aware models");
			}
			DomCatalog catalog = getCatalog();
			DomSchemaDocument newDtdDoc = catalog.createNewSchemaDocument(1, true);
			MinetraDtdHandler.initSchemaDoc(newDtdDoc);
			
			return new ASModelImpl(newDtdDoc.getDocumentElement(), newDtdDoc, false);
		}
			
		/**
		 * Get a list of all the version spaces in the library.
		 * 
		 * @return
		 *		The list with all the version spaces in the library.
		 */
		private VersionSpacesList getVersionSpacesList() {
	        // Builds a new list view over this library's stored version space links each time it
	        // is called.
	        return new VersionSpacesList(this);
		}
	
		public void addVersionSpace(VersionSpace versionSpace) {
			// Concurrent libraries keep no version space list; their version spaces are found from
			// head children instead.
			if (!isConcurrent()) {
				getVersionSpacesList().addVersionSpace(versionSpace);
			}
		}
	
		void removeVersionSpace(VersionSpace versionSpace) {
			if (!isConcurrent()) {
				getVersionSpacesList().removeVersionSpaceFromList(versionSpace);
			}
		}
	
		@Override
		public IterableIterator<VersionSpace> getVersionSpaces() {
			if (isConcurrent()) {
				// Concurrent version spaces are found by scanning children for heads of their
				// version space; each space is yielded once.
				return new AbstractIterableIterator<VersionSpace>() {
					
					private final Iterator<? extends DomBasicLibraryChild> children = getChildren();
					private VersionSpace next;
					private VersionSpace last;
	
					@Override
					public boolean hasNext() {
						if (next != null) return true;
						while (children.hasNext()) {
							DomBasicLibraryChild lc = (DomBasicLibraryChild) children.next();
							Version version = lc.getMinetraVersion();
							if (version != null) {
								VersionSpace vspace = version.getVersionSpace();
								if (lc.equals(vspace.getHeadLibraryChild())) {
									next = vspace;
									return true;
								}
							}
						}
						return false;
					}
	
					@Override
					public VersionSpace next() {
						if (!hasNext()) throw new NoSuchElementException();
						last = next;
						next = null;
						return last;
					}
	
					@Override
					public void remove() {
						// hasNext runs before deletion so the children iterator has moved past the
						// deleted head before the version space is deleted.
						if (last == null) throw new IllegalStateException();
						hasNext();
						last.deleteVersionSpace();
						last = null;
					}
				};
			}
			else {
				return getVersionSpacesList().iterator();
			}
		}
		
		@Override
		public MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf versionSpace) {
			// Deep-copies the version space into this library.
			return ((VersionSpace) versionSpace).copyDeep(this);
		}
		
		@Override
		public MinetraDOMBuilder createLSParser() {
			return new MinetraDOMBuilder(this, null);
		}
		
		static void checkLSParserArgs(short mode, String schemaType) {
			// Only the XML Schema and XML namespace URIs or null are accepted as schema types, and
			// only mode 1, the synchronous mode of DOM LS.
			if (schemaType != null && !schemaType.equals("http://www.w3.org/2001/XMLSchema") && !schemaType.equals("http://www.w3.org/TR/REC-xml")) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only dtds and XML Schema's are supported");
			}
			if (mode != 1) {
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Asynchronous mode not supported");
			}
		}

		@Override
		public MinetraDOMBuilder createLSParser(short mode, final String schemaType) {
			checkLSParserArgs(mode, schemaType);
			return new MinetraDOMBuilder(this, schemaType);
		}

		@Override
		public MinetraDOMWriter createLSSerializer() {
			return new MinetraDOMWriter();
		}
		
		@Override
		public LSInput createLSInput() {
			return new MinetraDOMInputSource();
		}
		
		@Override
		public LSOutput createLSOutput() {
			return new MinetraDOMOutputSource();
		}
		
		static void registerNodeAsExternal(DomBasicLibraryChild node) {
			// Versioned nodes are registered only in concurrent owners and only as their version
			// space head; non-concurrent owners track them through the version space list.
			final Version version = node.getMinetraVersion();
			if (version != null) {
				final DomLibrary owner = node.getOwnerLibrary();
				if (owner != null && !owner.isConcurrent()) return;
				final VersionSpace versionSpace = version.getVersionSpace();
				final DomBasicLibraryChild head = versionSpace.getHeadLibraryChild();
				if (!node.equals(head)) return;
			}
			ExternalNodeList.registerNodeAsExternal(node, 2);
		}
		
		static void unregisterNodeAsExternal(final DomBasicLibraryChild node) {
			ExternalNodeList.unregisterNodeAsExternal(node, 2);
		}
			
		@Override
		public DomRange getCoveringRange() {
			return null;
		}
		
		@Override
		public MinetraGrammarPoolInternal getGrammarPoolInternal() {
			return getCatalog().getGrammarPoolInternal();
		}
		
		private CachedDTDPool getDTDPoolPrivate() {
			return DomCatalog.getDTDPool(getCatalog());
		}
		
		public MinetraGrammarPoolIf getGrammarPool() {
			return new MinetraGrammarPool(getGrammarPoolInternal(), getDTDPoolPrivate());
		}
		
		/**
		 * Updates the library name index, if this library has one.
		 */
		void updateNameIndex(String oldname, String newname, DomBasicLibraryChild child) {
			final MinetraIndexList list = getIndexListInternal();
			if (list != null) {
				final LibraryNameIndex index = list.getLibraryNameIndex();
				if (index != null) {
					// A rename is a removal under the old name plus an addition under the new one;
					// null for either side skips that half.
					if (oldname != null) index.removeNodeForKey(oldname, child);
					if (newname != null) index.addNodeForKey(newname, child);
				}
			}
		}
		
		private void updateIdIndex(DomBasicLibraryChild child, boolean add) {
			// Without an id index nothing is done; the child's current id is the key.
			final LibraryIdIndex index = getLibraryIdIndex();
			if (index != null) {
				long id = child.getId();
				if (add) index.addNodeForKey(id, child);
				else index.removeNodeForKey(id, child);
			}
		}
		
		@Override
		public void serializePostProcess(DataStreamWriter serializer) throws IOException {
			final DomCatalog catalog = getCatalogRef();
			// The catalog, possibly null, is written first; deserializePostProcess reads it back
			// in the same order.
			serializer.writeObject(catalog);
			if (isConcurrent()) {
				serializeChildrenConcurrent(serializer);
			}
			else {
				serializeChildrenNonConcurrent(serializer);
			}
		}
		
		private void serializeChildrenConcurrent(DataStreamWriter serializer) throws IOException {
			for (final DomBasicLibraryChild child: getChildren()) {
				final Version version = child.getMinetraVersion();
				// Format: for each unversioned child or version-space head, true and the object; a
				// head is followed by one flag per branch telling whether that branch head is
				// appended. A false marks the end, and the next id follows.
				if (version == null) {
					serializer.writeBoolean(true);
					serializer.writeObject(child);
				}
				else {
					final VersionSpace vspace = version.getVersionSpace();
					if (child.equals(vspace.getHeadLibraryChild())) {
						serializer.writeBoolean(true);
						serializer.writeObject(child);
						for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
							final Branch branch = branches.next();
							final DomNode parentNode = branch.getHeadLibraryChild().getParentNodeInternal();
							final boolean appended = parentNode != null;
							serializer.writeBoolean(appended);
						}
					}
				}
			}
			serializer.writeBoolean(false);
			LibraryIdIndex idIndex = getLibraryIdIndex();
			// The id counter is saved so ids issued after deserialization do not reuse ones
			// already given out.
			long nextId = idIndex.peekNextId();
			serializer.writeLong(nextId);
		}
	
		private void serializeChildrenNonConcurrent(DataStreamWriter serializer) throws IOException {
			// Format: for each version space its head object plus the page id of each branch head;
			// then the child count and, per child, a versioned flag and either its page id or the
			// object itself.
			for (final Iterator<VersionSpace> vspaces = getVersionSpaces(); vspaces.hasNext();) {
				final VersionSpace vspace = vspaces.next();
				final DomBasicLibraryChild head = vspace.getHeadLibraryChild();
				serializer.writeObject(head);
				for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
					final Branch branch = branches.next();
					final DomBasicLibraryChild doc = branch.getHeadLibraryChild();
					final long id = doc.getPageid();
					serializer.writeLong(id);
				}
			}
			
			
			final int n = getNumberOfChildren();
			serializer.writeInt(n);
			
			final Iterator<? extends DomBasicLibraryChild> children = getChildren();
			for (int i = 0; i < n; i++) {
				final DomBasicLibraryChild child = children.next();
				final boolean versioned = child.getMinetraVersion() != null;
				serializer.writeBoolean(versioned);
				if (versioned) {
					final long id = child.getPageid();
					serializer.writeLong(id);
				}
				else {
					serializer.writeObject(child);
				}
			}
		}
	
		@Override
		public void deserializePostProcess(Deserializer deserializer) throws IOException {
			DomLibrary parent = deserializer.currentLibrary();
			// Owner, init and database are restored before this library is made the current
			// library, so nested children deserialize against it.
			setOwnerDomLibraryUnprotected(parent);
			init(parent, false);
			setDatabaseRefUnprotected(deserializer.getDatabase());
	
			deserializer.beginCurrentLibrary(this);

			final int type = deserializer.readByte();
			final DomCatalog catalog;
			// A type byte of -128 means no catalog was written; otherwise a catalog of that type
			// is built and read.
			if (type == -128) {
				catalog = null;
			}
			else {
				catalog = DomCatalog.newDomCatalog((Page)null, 0, type);
				deserializer.readObject(catalog);
			}
			setCatalogRefUnprotected(catalog);

			if (isConcurrent()) {
				deserializeChildrenConcurrent(deserializer);
			}
			else {
				deserializeChildrenNonConcurrent(deserializer);
			}
			
			final MinetraDeserializeOptionsIf options = deserializer.getOptions();
			// Indexes are rebuilt after all children exist, using the byte limit from options, or
			// 0 when no options were given.
			final long maxBytesUsed = options == null ? 0 : options.getIndexAdderMaxBytesUsed();
			IndexAdder.restoreIndexes(this, maxBytesUsed);
	
			deserializer.endCurrentLibrary();
	
		}
		
		private void deserializeChildrenConcurrent(Deserializer deserializer) throws IOException {
			// Reads entries until a false flag; a missing child is a format error because the
			// writer never emits a null here.
			while (deserializer.readBoolean()) {
				final int type = deserializer.readByte();
				if (type == -128) {
					throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR, "Found null for library child");
				}
				final DomBasicLibraryChild child = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
				deserializer.readObject(child);
				deserializeAppendChildConcurrent(child);
				final Version version = child.getMinetraVersion();
				if (version != null) {
					final VersionSpace vspace = version.getVersionSpace();
					for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
						final Branch branch = branches.next();
						// One flag per branch, in the writer's order: only appended branch heads
						// are attached to this library.
						final boolean appended = deserializer.readBoolean();
						if (appended) {
							final DomBasicLibraryChild headLibraryChild = branch.getHeadLibraryChild();
							deserializeAppendChildConcurrent(headLibraryChild);
						}
					}
				}
			}
			LibraryIdIndex idIndex = getLibraryIdIndex();
			long nextId = deserializer.readLong();
			idIndex.pokeNextId(nextId);
		}
	
		private void deserializeAppendChildConcurrent(DomBasicLibraryChild child) {
			// Attaching is just setting the parent and adding an id-index entry, since concurrent
			// libraries have no child links.
			child.setParentNode(this);
			updateIdIndex(child, true);
		}
		
		private void deserializeChildrenNonConcurrent(Deserializer deserializer) throws IOException {
			final HashMap<Long, DomBasicLibraryChild> versionedDocs = new HashMap<Long, DomBasicLibraryChild>();
	
			// The version space list nodes already exist; each is filled with its space, and
			// branch heads are mapped by the page ids the writer stored.
			for (VersionSpacesListNode node = getVersionSpacesListHead(); node != null; node = node.getNext()) {
				final int type = deserializer.readByte();
				if (type == -128) throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
				final DomBasicLibraryChild head = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
				deserializer.readObject(head);
				final VersionSpace vspace = head.getMinetraVersion().getVersionSpace();
				node.setVersionSpaceUnprotected(vspace);
				for (final Iterator<Branch> branches = (Iterator<Branch>) vspace.getBranches(); branches.hasNext();) {
					final Branch branch = branches.next();
					final DomBasicLibraryChild doc = branch.getHeadLibraryChild();
					final long id = deserializer.readLong();
					versionedDocs.put(Long.valueOf(id), doc);
				}
			}
	
			final int n = deserializer.readInt();
	
			for (int i = 0; i < n; i++) {
				final boolean versioned = deserializer.readBoolean();
				final DomBasicLibraryChild child;
				if (versioned) {
					final long id = deserializer.readLong();
					// Versioned children are resolved by page id through the map built above;
					// unversioned ones are read in place, and a type byte of -128 yields null.
					child = versionedDocs.get(Long.valueOf(id));
				}
				else {
					final int type = deserializer.readByte();
					if (type == -128) {
						child = null;
					}
					else {
						child = newDomBasicLibraryChild(null, 0, type);
						deserializer.readObject(child);
					}
				}
				appendChildParse(child, false);
			}
		}
		
		/**
		 * Deserializes a single library child from the stream.
		 */
		public static DomBasicLibraryChild deserializeLibraryChild(InputStream in, DatabaseImpl database, DomLibrary library, MinetraDeserializeOptionsIf options) throws IOException {
				Deserializer deserializer = new Deserializer(in, database, options);
				// Only serialization versions 0 and 1 are accepted; anything else is a format
				// error.
				int version = deserializer.readInt();
				if (version < 0 || version > 1) throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
				deserializer.setSerializationVersion(version);
				deserializer.beginCurrentLibrary(library);
				final int type = deserializer.readByte();
				final DomBasicLibraryChild lc;
				if (type == -128) {
					lc = null;
				}
				else {
					lc = newDomBasicLibraryChild(null, 0, type);
					deserializer.readObject(lc);
				}
				deserializer.close();
				return lc;
		}
	
		public void clearLockWithParent() {
			// Clears the lowest option bit and leaves all other option bits unchanged.
			setOptionsUnprotected(getOptionsUnprotected() & ~1);
		}
	
		@Override
		public MinetraDeserializeOptionsIf createDeserializerOptions() {
			return new DeserializeOptions();
		}
		
		@Override
		public MinetraLibraryChildIf deserialize(InputStream in) throws IOException {
			return deserialize(in, null);
		}
		
		@Override
		public MinetraLibraryChildIf deserialize(InputStream in, MinetraDeserializeOptionsIf options) throws IOException {
			beginCriticalSection();
			final DomBasicLibraryChild lc = deserializeLibraryChild(in, getDatabaseRef(), this, options);
			// A deserialized child always gets a new id from this library; non-concurrent
			// versioned children join the version space list, all others go on the external list.
			lc.setIdUnprotected(generateNewId());
			final Version documentVersion;
			if (!isConcurrent() && (documentVersion = lc.getMinetraVersion()) != null) {
				final VersionSpace vspace = documentVersion.getVersionSpace();
				addVersionSpace(vspace);
			}
			else {
				lc.registerAsExternal();
			}
			endCriticalSection();
			return lc;
		}
		
		@Override
		public final Version getVersionInternal() {
			// Libraries are never versioned, so the version is always null and every setter or
			// versionable call throws.
			return null;
		}
		
		@Override
		protected final void setVersionInternal(Version version) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set minetra version on library");
		}
	
		@Override
		public final void setVersionInternalUnprotected(Version version) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set minetra version on library");
		}
		
		@Override
		public final MinetraVersionIf makeVersionable() {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "Libraries cannot be made versionable");
		}
		
		@Override
		public DomBasicLibraryChild copyDeep(DomLibrary targetLibrary) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot copy library");
		}
		
		@Override
		public BlockingQueue<MinetraLibraryChildIf> asBlockingQueue() {
			// Only concurrent libraries can act as a blocking queue, since the queue takes
			// children out of the id index.
			if (!isConcurrent()) throw new UnsupportedOperationException("Can only use concurrent library as blocking queue");
			return new LibraryQueue(this);
		}
	
		DomBasicLibraryChild takeFirstChild(long timeout) {
			final LibraryIdIndex index = getLibraryIdIndex();
			// Waits up to the timeout for a first node in the id index; null means none appeared,
			// otherwise the child is removed before returning.
			DomNode child = index.getFirstNode(2, timeout);
			if (child == null) return null;
			DomBasicLibraryChild lc = (DomBasicLibraryChild) child;
			removeChild(lc);
			return lc;
		}
		
		@Override
		protected void addNonXodObjectReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
			// Concurrent children are not reachable through child links, so each is added
			// explicitly, along with every index still under construction.
			if (isConcurrent()) {
				for (DomBasicLibraryChild child : getChildren()) {
					addReference(seen, objectsToProcess, child);
				}
			}
			for (MinetraIndexInConstruction index : getIndexInConstructionListInternal()) {
				addReference(seen, objectsToProcess, index.getIndex());
			}
		}

		@Override
		public MinetraLibraryIf attach(String segmentId) {
			return attachInternal(segmentId, false);
		}
		
		@Override
		public MinetraLibraryIf attach(String segmentMapping, String pathPrefix, String extractedSegmentId, com.minetra.core.interfaces.MinetraFederationFactoryIf.SegmentIdMapper segmentIdMapper) {
			// The mapper turns the given segment mapping into the id of the segment to attach.
			String segmentId = segmentIdMapper == null ? segmentMapping : segmentIdMapper.getSegmentId(segmentMapping);
			return attachInternal(segmentId, false);
		}
		
		@Override
		public MinetraLibraryIf forceAttach(String segmentId) {
			return attachInternal(segmentId, true);
		}
		
		public MinetraLibraryIf attachInternal(String segmentId, boolean forced) {
			// Requires an administrator and a writable library; under a covering index every
			// attached segment must be bound to this library's segment node.
			getSession().checkAdministrator();
			// First check that the library is writable (not in readonly state)
			checkWritable();
			final boolean needToCheckSameBinding = getCoveringIndexType() != -1;
			final String binding = needToCheckSameBinding ? getSegment().getBindingNode() : null;
			DomLibrary library = null;
			boolean upgraded = false;
			Collection<String> roots = Sets.newLinkedHashSet();
			Set<String> all = Sets.newLinkedHashSet();
			try {
				getSession().disableDeadLockDetection();
				// Retrieve the root segment
				final SegmentBase segment = getDatabase().getSegment(segmentId);
				// Register the modified segment
				getSession().registerModifiedSegment(segmentId, segment.getState());
				// Attach the root segment
				segment.attach(true, forced, binding);
				// Retrieve the page id of the root library
				final long pageid = segment.getLibraryPageId();
				// Retrieve the DomLibrary corresponding to the root segment
				library = newDomLibrary(getSession().getPage(pageid), 0);
				// Upgraded libraries expand their segment tree recursively; older ones take the
				// flat descendant list. The root is removed from the set either way.
				upgraded = library.alreadyUpgraded();
				try {
					if (upgraded) {
						library.getAllSegmentsDuringAttach(roots, all, forced, binding);
					}
					else {
						all.addAll(library.getDescendantSegmentIds());
					} 
					all.remove(segmentId);
					for (final String s: all) {
						if (!roots.contains(s)) {
							getDatabase().getSegment(s).attach(false, forced, binding);
						}
					}
				}
				catch (MinetraException e) {
					all.remove(segmentId);
					all.addAll(roots);
					if (segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
						segment.detach(true);
					}
					else if (DetachedSegmentList.isSegmentRegisteredAsDetachPoint(segment.getId(), getSession())) {
						segment.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
					}
					for (final String s: all) {
						final SegmentBase seg = getDatabase().getSegment(s);
						if (seg.getState() != MinetraSegmentIf.SegmentState.DETACHED) {
							seg.detach(false);
						}
						else if (DetachedSegmentList.isSegmentRegisteredAsDetached(seg.getId(), getSession())) {
							seg.setState(MinetraSegmentIf.SegmentState.READ_ONLY);
						}
					}
					throw e;
				}
				
				// An older library is converted in place: descendant detachable libraries get the
				// detachable-root usage and library id, then all lists are rewritten together.
				if (!upgraded) {
					final Collection<DomLibrary> libs = Sets.newLinkedHashSet();
					libs.add(library);
					all.removeAll(library.getSegmentIds());
					for (final String segId : all) {
						final SegmentBase seg = getDatabase().getSegment(segId);
						final Page p = getSession().getPage(seg.getLibraryPageId());
						if (Page.isDomLibraryPage(p.getDataReadOnly())) {
							final DomLibrary lib = newDomLibrary(p, 0);
							if (lib.isDetachable()) {
								seg.setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
								seg.setLibraryId(lib.getId());
								libs.add(lib);
							}
						}
					}
					
					library.getSegmentRef().setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
					upgradeSegmentList(libs, false, true);
				}
				
				// The attached library becomes owned here but unlinked, registered as external,
				// and moved from the detached to the attached segment lists.
				library.setOwnerDomLibrary(this);
				library.setLibraryChildContext(null);
				library.setParentLibraryRef(null);
				registerNodeAsExternal(library);
				DetachedSegmentList.unregisterSegment(true, segmentId, getSession());
				DetachedSegmentList.unregisterSegments(false, all, getSession());
				AttachedSegmentList.registerSegment(true, segmentId, getSession());
				AttachedSegmentList.registerSegments(false, all, getSession());
				final List<String> allBindingNodes = Lists.newArrayList(library.getBindingNodes(true));
				for (String node : allBindingNodes) {
					// Read-only transactions are suspended per binding node while the log is
					// switched, and resumed in finally even on failure.
					try {
						getSession().suspendNewReadOnlyTransactions(node);
						getSession().getServer().switchLogOnNode(node);
					} finally {
						getSession().resumeNewReadOnlyTransactions(node, null);
					}
				}
				all.add(segmentId);
				upgradeSegmentsRef(all);
				final Collection<String> allHeadBindingNodes = library.getBindingNodes(false);
				assert allHeadBindingNodes.size() == 1;
				String headBindingNode = allHeadBindingNodes.iterator().next();
				// Other binding nodes are upgraded only if the head binding node reported external
				// index updates.
				if (upgradeExternalIndexesDuringAttach(headBindingNode, all)) {
					assert allBindingNodes.contains(headBindingNode);
					allBindingNodes.remove(headBindingNode);
					for (String node : allBindingNodes) {
						upgradeExternalIndexesDuringAttach(node, all);
					}
				}
			}
			finally {
				getSession().enableDeadLockDetection();
			}

			return library;
		}
		
		private boolean upgradeExternalIndexesDuringAttach(String node, Set<String> segments) {
			final DatabaseImpl dbRef = getDatabase();
			// The session returns the new external-index segments per owner key; on a remote
			// session each is announced and accessed before being added to the owner's segment
			// ids.
			final Multimap<String, Pair<String, String>> updates = getSession().upgradeExternalIndexesDuringAttach(node, dbRef.getName(), segments);
			if (updates != null) {
				assert updates.size() > 0;
				RemoteSession remoteSession = null;
				if (getSession().isRemoteSession()) {
					remoteSession = (RemoteSession) getSession();
					for (Pair<String, String> segInfo : updates.values()) {
						remoteSession.notifySegmentCreated(node, dbRef, segInfo.first, segInfo.second, 0);
						remoteSession.getServer().accessSegment(dbRef.getSegment(segInfo.first), null);
					}
				}
				final Collection<String> newSegments = Sets.newLinkedHashSet();
				for (final String key : updates.keySet()) {
					newSegments.clear();
					for (final Pair<String, String> segInfo : updates.get(key)) {
						newSegments.add(segInfo.first);
					}
					getSession().addAllToSegmentIds(key, newSegments);
				}
				return true;
			}
			return false;
		}
		
		private void upgradeSegmentsRef(Collection<String> segmentIds) {
			for (String segId: segmentIds) {
				DatabaseImpl db = getSession().getDatabase();
				SegmentBase segmRef = getSession().getSegmentRef(db, segId, false);
				segmRef.upgradeSegmentRefIfNecessary(true);
			}
		}
		
		private void getAllSegmentsDuringAttach(Collection<String> roots, Collection<String> all, boolean forced, String binding) {
			// Collects own segments into all, then recurses into each descendant detachable root,
			// attaching it on the way; session maps for this segment are refreshed and it is
			// removed from the released set.
			final String libSegment = getSegment().getId();
			Collection<String> segments = Sets.newLinkedHashSet();
			for (SegmentId id = getSegmentIdListHead(); id != null; id = id.getNext()) {
				final String segId = id.getId();
				all.add(segId);
				segments.add(segId);
			}
			getSession().addAllToSegmentIds(libSegment, segments);
			segments = Sets.newLinkedHashSet();
			for (SegmentId firstId = getDescendantSegmentIdListHead(); firstId != null; firstId = firstId.getNext()) {
				final String segId = firstId.getId();
				roots.add(segId);
				segments.add(segId);
				final SegmentBase segment = getDatabase().getSegment(segId);
				segment.attach(false, forced, binding);
				final long pageid = segment.getLibraryPageId();
				// A zero library page id marks an external index segment, which is added to all
				// instead of being expanded.
				if (pageid != 0) { // this must be detachable root child
					DomLibrary lib = newDomLibrary(getSession().getPage(pageid), 0);
					lib.getAllSegmentsDuringAttach(roots, all, forced, binding);
				}
				else {
					// Can be either lucene library segment or incomplete segment
					String segmId = segment.getId();
					checkLuceneSegment(segmId);
					all.add(segmId);
				}
			}
			getSession().replaceValuesInDescendantSegmentIds(libSegment, segments);
			getSession().getReleasedSegments().remove(libSegment);
		}

		@Override
		public Collection<String> detach() {
			// Detach requires writability, admin rights, a detachable read-only library with one
			// binding, descendants each bound to one node, and an existing parent link.
			getSession().checkWritable();

			getSession().checkAdministrator();
			
			checkDetachable();
			
			if (!isInReadOnlyState()) {
				throw new MinetraException(MinetraException.LIBRARY_NOT_READONLY, "Cannot detach a library that is not read-only");
			}
			
			if (getBindingNodes(false).size() > 1) {
				throw new MinetraException(MinetraException.HAS_MORE_THAN_ONE_BINDINGS, "Cannot detach a library that has more than one bindings");
			}
			
			for (String seg : getAllSegmentIds()) {
				if (!getSegmentIds().contains(seg)) {
					if (getDatabase().getSegment(seg).getBindingNodes().size() > 1) {
						throw new MinetraException(MinetraException.HAS_MORE_THAN_ONE_BINDINGS, "Cannot detach a library with descendant(s) bound to more than one nodes");
					}
				}
			}
			
			final DomLibrary parentLibrary = getOwnerDomLibrary();
			
			if (!parentLibrary.hasChildNode(this)) {
				throw new MinetraException(MinetraException.LIBRARY_NOT_APPENDED, "Cannot detach a library that is not yet appended to a parent");
			}
	
			parentLibrary.checkWritable();
			
			try {
				// The library is read-only, so the writable check is skipped just for this lock
				// and restored in finally.
				getSession().setSkipWritableCheck(true, getPageid());
				lock(1);
			}
			finally {
				getSession().setSkipWritableCheck(false, getPageid());
			}
			
			boolean done = false;

			String firstSegment = null;
			try {
				getSession().suspendNewReadOnlyTransactions(getSegment().getBindingNode());

				getParentNode().checkCoveringIndex();
				final Collection<String> allSegments = getAllSegmentIds();
				// The first id of the ordered set is this library's root segment; it is registered
				// separately from the rest.
				firstSegment = allSegments.iterator().next();
				final Set<String> detachedSegments = new LinkedHashSet<String>(allSegments);
				detachedSegments.remove(firstSegment);
				
				getSession().registerModifiedSegment(firstSegment, getDatabase().getSegment(firstSegment).getState());
				for (String detachedSegment : detachedSegments) {
					getSession().registerModifiedSegment(detachedSegment, getDatabase().getSegment(detachedSegment).getState());
				}
				
				// Unlinking runs in detach mode; done is set only after the lists are registered,
				// so a failure resumes transactions without a segment id.
				parentLibrary.removeChild(this, true, false);
				DetachedSegmentList.registerSegment(true, firstSegment, getSession());
				DetachedSegmentList.registerSegments(false, detachedSegments, getSession());
				done = true;
				
				return allSegments;
			}
			finally {
				getSession().resumeNewReadOnlyTransactions(getSegment().getBindingNode(), done ? firstSegment : null);
			}
		}
		
		@Override
		public boolean isDetachable() {
			return (getOptions() & MinetraLibraryIf.DETACHABLE_LIBRARY) != 0;
		}
		
		public void addToSegmentIds(String segmentId, boolean updateCache) {
			// Appends at the tail so segment order is kept, and ignores ids already present.
			if (!existsInSegmentIds(segmentId)) {
				final SegmentId newId = SegmentId.createSegmentId(this, segmentId);
				SegmentId id = getSegmentIdListHead();
				if (id == null) {
					setSegmentIdListHead(newId);
				}
				else {
					SegmentId next;
					while ((next = id.getNext()) != null) {
						id = next;
					}
					id.setNext(newId);
				}
				// The session cache is updated only when asked; a missing key is created with this
				// segment and an empty descendant list.
				if (updateCache) {
					final String key = getSegment().getId();
					if (getSession().keyExistsInSegmentIdsMap(key)) {
						getSession().addToSegmentIds(key, segmentId);
					}
					else {
						Collection<String> segments = Sets.newLinkedHashSet();
						segments.add(segmentId);
						getSession().addAllToSegmentIds(key, segments);
						segments = Sets.newLinkedHashSet();
						getSession().addAllToDescendantSegmentIds(key, segments);
					}
				}
				String rootSegment = getSegment().getId();
				// Every non-root segment records a path change mapped to the root segment id.
				if (!rootSegment.equals(segmentId)) {
					registerPathChange(segmentId, rootSegment);
				}
			}
		}
		
		public void removeFromSegmentIds(final String segmentId, boolean updateCache) {
			if (existsInSegmentIds(segmentId)) {
				SegmentId id = getSegmentIdListHead();
				// Removes the first match only; the head case moves the list head forward.
				if (!id.getId().equals(segmentId)) {
					SegmentId prev = id;
					while ((id = id.getNext()) != null) {
						if (id.getId().equals(segmentId)) {
							prev.setNext(id.getNext());
							break;
						}
						prev = id;
					}
				}
				else {
					final SegmentId next = id.getNext();
					setSegmentIdListHead(next);
				}
				if (updateCache) {
					final String key = getSegment().getId();
					if (getSession().keyExistsInSegmentIdsMap(key)) {
						getSession().removeFromSegmentIds(key, segmentId);
					}
				}
			}
		}
		
		private boolean existsInSegmentIds(String segmentId) {
			
			for (SegmentId id = getSegmentIdListHead(); id != null; id = id.getNext()) {
				if (id.getId().equals(segmentId)) {
					return true;
				}
			}
			return false;
		}
			
		public void addToDescendantSegmentIds(String segmentId, boolean updateSegmentMaps) {
			// Appends at the tail and ignores duplicates; the session map is updated only when
			// asked.
			if (!existsInDescendantSegmentIds(segmentId)) {
				final SegmentId newId = SegmentId.createSegmentId(this, segmentId);
				SegmentId id = getDescendantSegmentIdListHead();
				if (id == null) {
					setDescendantSegmentIdListHead(newId);
				}
				else {
					SegmentId next;
					while ((next = id.getNext()) != null) {
						id = next;
					}
					id.setNext(newId);
				}
				if (updateSegmentMaps) {
					final String key = getSegment().getId();
					getSession().addToDescendantSegmentIds(key, segmentId);
				}
			}
		}
		
		public void removeFromDescendantSegmentIds(final String segmentId, boolean updateSegmentMaps) {
			SegmentId prev = null;
			// Removes every matching entry; the session map is updated even if nothing matched.
			for (SegmentId head = getDescendantSegmentIdListHead(); head != null;) {
				SegmentId next = head.getNext();
				if (head.getId().equals(segmentId)) {
					if (prev == null) {
						setDescendantSegmentIdListHead(next);
					}
					else {
						prev.setNext(next);
					}
				}
				prev = head;
				head = next;
			}
			if (updateSegmentMaps) {
				final String key = getSegment().getId();
				getSession().removeFromDescendantSegmentIds(key, segmentId);
			}
		}
		
		private boolean existsInDescendantSegmentIds(String segmentId) {
			
			for (SegmentId id = getDescendantSegmentIdListHead(); id != null; id = id.getNext()) {
				if (id.getId().equals(segmentId)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * @see com.minetra.dom.interfaces.MinetraLibraryIf#getChildSegmentId()
		 */
		@Override
		public String getChildSegmentId() {
			return getChildSegmentIdInternal();
		}
	
		/**
		 * @see com.minetra.dom.interfaces.MinetraLibraryIf#setChildSegmentId(java.lang.String)
		 */
		@Override
		public void setChildSegmentId(String value) {
			// Only a real change to another segment is validated; equal, own, empty and
			// ram_segment values are simply stored.
			if (value != null && !value.equals(getChildSegmentId()) && !value.equals(getSegment().getId()) && !value.equals("") && !value.equals("ram_segment")) {
				final SegmentBase segment = getDatabase().getSegment(value);
				final boolean inSelf = isDetachable() && existsInSegmentIds(value);
				boolean inAncestor = false;
				DomLibrary detachableAncestor = getParentNode();
				while (detachableAncestor != null) {
					if (detachableAncestor.isDetachable()) {
						if (detachableAncestor.existsInSegmentIds(value)) {
							inAncestor = true;
						}
						break;
					}
					detachableAncestor = detachableAncestor.getParentNode();
				}
				
				// The segment validates its usage against this library's and its detachable
				// ancestor's state before the id is added to the right segment list.
				segment.checkAndSetUsageForChildSegmentSetting(isDetachable(), isOnDetachableSegment(), inSelf, detachableAncestor != null, inAncestor, getSegment().getId());
				if (!isDetachable()) {
					if (isOnDetachableSegment() && !inAncestor) {
						detachableAncestor.addToSegmentIds(value, true);
					}
				}
				else if (!inSelf) {
					addToSegmentIds(value, true);
				}
			}
			setChildSegmentIdInternal(value);
		}
		
		@Override
		public Collection<String> getAllSegmentIds() {
			checkDetachable();
			// Reads the session's cached list for this library's root segment rather than walking
			// pages.
			return getSession().getAllSegmentIdsForOwnerLibrary(getSegment().getId(), true);
		}
		
		public Collection<String> getAllSegmentIdsInternal(boolean setUsable) {
			checkDetachable();
			final Collection<String> ids = Sets.newLinkedHashSet();
			// Walks persisted lists: own segments, then each descendant detachable root
			// recursively; setUsable also marks each descendant segment usable.
			for (SegmentId id = getSegmentIdListHead(); id != null; id = id.getNext()) {
				ids.add(id.getId());
			}
			for (SegmentId id = getDescendantSegmentIdListHead(); id != null; id = id.getNext()) {
				final SegmentBase segment = getDatabase().getSegment(id.getId());
				if (setUsable && !segment.isUsable()) {
					segment.setUsable(true);
				}
				final long pageid = segment.getLibraryPageId();
				if (pageid != 0) { // this must be detachable root child
					DomLibrary descendantLib = newDomLibrary(getSession().getPage(pageid), 0);
					ids.addAll(descendantLib.getAllSegmentIdsInternal(setUsable));
				}
				else {
					// Can be either lucene library segment or incomplete segment
					String segmId = segment.getId();
					checkLuceneSegment(segmId);
					ids.add(segmId);
				}
			}
			return ids;
		}
		
		public static void checkLuceneSegment(String segmId) {
			// Segment ids without the "EI-" prefix are rejected as internal errors.
			if (!segmId.startsWith("EI-")) { // this is an incomplete segment
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "segment: " + segmId + " does not belong to lucene index");
			}
		}
	
		public Collection<String> getSegmentIds() {
			final Collection<String> ids = Sets.newLinkedHashSet();
			for (SegmentId id = getSegmentIdListHead(); id != null; id = id.getNext()) {
				ids.add(id.getId());
			}
			return ids;
		}
	
		public Collection<String> getDescendantSegmentIds() {
			final Collection<String> ids = Sets.newLinkedHashSet();
			for (SegmentId id = getDescendantSegmentIdListHead(); id != null; id = id.getNext()) {
				ids.add(id.getId());
			}
			return ids;
		}
	
		public void addDescendantSegmentIds(Collection<String> ids) {
			// A detachable library contributes only its own segment and stops; a non-detachable
			// one recurses into its library children.
			if (isDetachable()) {
				ids.add(getSegment().getId());
			}
			else {
				for (final DomBasicLibraryChild child : getChildrenUnordered()) {
					if ((child).getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
						((DomLibrary) child).addDescendantSegmentIds(ids);
					}
				}
			}
		}
		
		private long getLargestLSNFromBindingNodes(String nodeName) {
			// Takes the highest next LSN among binding nodes other than the given one; 0 if none.
			// Example: nodes n1 at 40 and n2 at 55, excluding n1, gives 55.
			long lsn = 0L;
			final Collection<String> bindingNodes = getBindingNodes(true);
			bindingNodes.remove(nodeName);
			for (final String bindingNode : bindingNodes) {
				final long nextLSN = getSession().getNextLSN(bindingNode);
				if (lsn < nextLSN) {
					lsn = nextLSN;
				}
			}
			return lsn;
		}
		
		private boolean allSegmentsBoundToNode(Collection<String> segmentIds, String nodeName) {
			boolean result = true;
			for (String segmentId : segmentIds) {
				SegmentBase segmentRef = getDatabase().getSegment(segmentId);
				// Bound means the node is among the bindings, not necessarily the only one;
				// compare allSegmentsBoundTo, which demands exactly one binding.
				if (!segmentRef.getBindingNodes().contains(nodeName)) {
					result = false;
					break;
				}
			}
			return result;
		}
		
		private Collection<String> updateSegmentIds(DomLibrary parent, DomLibrary child, boolean add) {
			// Starts at the parent and finds the nearest detachable library; the child's
			// detachable descendant segments are added to or removed from its list.
			DomLibrary detachableAncestor = parent;
			while (detachableAncestor != null && !detachableAncestor.isDetachable()) {
				detachableAncestor = detachableAncestor.getParentLibraryRefUnprotected();
			}
			if (detachableAncestor != null) {
				Set<String> ids = Sets.newLinkedHashSet();
				child.addDescendantSegmentIds(ids);
				for (String segmentId : ids) {
					if (add) {
						detachableAncestor.addToDescendantSegmentIds(segmentId, true);
					}
					else {
						detachableAncestor.removeFromDescendantSegmentIds(segmentId, true);
					}
				}
				return ids;
			}
			return null;
		}
		
		public void addToAllReleasedDetachableRoots(Collection<String> allSegments, String segment) {
			// Recursively adds all descendant segments cached in the session; the assertion
			// requires every visited segment to have a cache entry.
			final Collection<String> segs = getSession().getDescendantSegmentIds(segment);
			assert segs != null;
			allSegments.addAll(segs);
			for (String seg : segs) {
				addToAllReleasedDetachableRoots(allSegments, seg);
			}
		}
		
		private void checkCoveringIndex() {
			int indexType = getCoveringIndexType();
			// Any covering index on this library or an ancestor blocks the operation.
			if (indexType != -1) {
				throw new MinetraException(MinetraException.LIBRARY_HAS_COVERING_INDEX, "The library has a covering index of type: " + indexType);
			}
		}
		
		/**
		 * Called before an index other than a library index is attached to this library. The index
		 * covers the whole library, so, as when adopting under a covering index, every read-write
		 * detachable root segment must be bound to the same node as this library's segment.
		 */
		public void prepareForIndexing() {
			if (!isDetachable()) return;
			// The binding of this library's segment is the one every read-write detachable-root
			// segment must share.
			final String binding = getSegment().getBindingNode();
			for (final String segmentId : getAllSegmentIds()) {
				final SegmentBase seg = getDatabase().getSegment(segmentId);
				if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
					final String actualBinding = seg.getBindingNodes().iterator().next();
					if (!actualBinding.equals(binding)) {
						throw new MinetraException(MinetraException.LIBRARY_HAS_COVERING_INDEX, segmentId + " is bound to " + actualBinding + " and cannot be covered by an index defined on this library, which is bound to " + binding);
					}
				}
			}
		}
		
		private int getCoveringIndexType() {
			DomLibrary parent = this;
			// Checks this library and its ancestors; the first index whose type is neither 1 nor 2
			// decides, and -1 means none.
			while(parent != null) {
				MinetraIndexList indexList = parent.getIndexListInternal();
				if (indexList != null) {
					IterableIterator<BaseIndex2> it = indexList.iterator();
					while (it.hasNext()) {
						int indexType = it.next().getType();
						if (indexType != 1 && indexType != 2) {
							return indexType;
						}
					}
				}
				parent = parent.getParentNode();
			}
			return -1;
		}
		
		private boolean isInReadOnlyState() {
			MinetraSegmentIf segment = getSegment();
			// Read-only means the segment is in READ_ONLY state and not registered as detached in
			// this session.
			return segment.getState() == MinetraSegmentIf.SegmentState.READ_ONLY && !DetachedSegmentList.isSegmentRegistered(segment.getId(), getSession());
		}
		
		private boolean isInReadWriteState(boolean deep) {
			assert isDetachable();
			if (getSegment().getState() != MinetraSegmentIf.SegmentState.READ_WRITE || DetachedSegmentList.isSegmentRegistered(getSegment().getId(), getSession())) {
				return false;
			}
			// A shallow check covers only the root segment; a deep one requires every segment to
			// be read-write and not registered as detached.
			if (!deep) {
				return true;
			}
			for (String segmentId : getAllSegmentIds()) {
				if (getDatabase().getSegment(segmentId).getState() != MinetraSegmentIf.SegmentState.READ_WRITE || DetachedSegmentList.isSegmentRegistered(segmentId, getSession())) {
					return false;
				}
			}
			return true;
		}
		
		private void setToReadOnlyState(boolean deep) {
			checkDetachable();
			checkNotInExternalNodeList();
			if (isInReadOnlyState()) {
				return;
			}
			// Locks the library page before changing state; a shallow change demands that no
			// descendant is still read-write.
			getSession().lock(getPageid(), 1);
			
			if (!deep) {
				for (String segmentId : getDescendantSegmentIds()) {
					if (getDatabase().getSegment(segmentId).getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
						throw new MinetraException(MinetraException.LIBRARY_INVALID_STATE, "A READ_ONLY library cannot have READ_WRITE descendants: " + segmentId);
					}
				}
			}

			Collection<String> segmentIds = deep ? getAllSegmentIds() : getSegmentIds();
			Map<String, MinetraSegmentIf.SegmentState> segmentOldStates = getSegmentsState(segmentIds);
			
			// External indexes switch first, a checkpoint follows, and only then do the segments
			// become read-only.
			getSession().setExternalIndexState(segmentIds, MinetraSegmentIf.SegmentState.READ_ONLY, segmentOldStates);
			
			getSession().checkpoint();
			
			for (String segmentId : segmentIds) {
				getDatabase().getSegment(segmentId).setState(MinetraSegmentIf.SegmentState.READ_ONLY);
			}
		}
		
		Map<String, MinetraSegmentIf.SegmentState> getSegmentsState(Collection<String> segmentIds) {
			Map<String, MinetraSegmentIf.SegmentState> map = Maps.newHashMap();
			for (String segmId : segmentIds) {
				// Reads each state from the session's segment cache, which must already hold the
				// segment.
				MinetraSegmentIf.SegmentState state = getSession().getSegmentRef(getDatabase(), segmId, false).getState();
				// The segment must exist in cache
				map.put(segmId, state);
			}
			return map;
		}
		
		private void setToReadWriteState(boolean deep) {
			checkDetachable();
			checkNotInExternalNodeList();
			if (isInReadWriteState(deep)) {
				return;
			}
			DomLibrary parent = getParentNode();
			// A read-write library cannot sit under a read-only parent.
			if (parent != null && parent.isInReadOnlyState()) {
				throw new MinetraException(MinetraException.LIBRARY_INVALID_STATE, "Cannot set the state of a library to READ_WRITE if it has a READ_ONLY detachable ancestor");
			}
			try {
				getSession().setSkipWritableCheck(true, getPageid());
				lock(1);
			}
			finally {
				getSession().setSkipWritableCheck(false, getPageid());
			}
			final Collection<String> segmentIds = deep ? getAllSegmentIds() : getSegmentIds();
			
			// Under a covering index each segment must be bound to the parent's node; any segment
			// with several bindings is refused.
			final boolean needToCheckSameBinding = parent != null && parent.getCoveringIndexType() != -1;
			final String parentBinding = needToCheckSameBinding ? parent.getSegment().getBindingNode() : null;
			for (final String segmentId : segmentIds) {
				final Collection<String> bindings = getDatabase().getSegment(segmentId).getBindingNodes();
				if (bindings.size() > 1) {
					throw new MinetraException(MinetraException.CANNOT_CHANGE_SEGMENT_TO_RW, segmentId + " is bound to multiple nodes");
				}
				if (needToCheckSameBinding) {
					final String actualBinding = bindings.iterator().next();
					if (!actualBinding.equals(parentBinding)) {
						throw new MinetraException(MinetraException.LIBRARY_HAS_COVERING_INDEX, segmentId + " is bound to " + actualBinding + " and cannot be set to read-write unless its binding is changed to " + parentBinding + " because this library is covered by an index defined on its ancestor which is bound to " + parentBinding);
					}
				}
			}
				
			final Map<String, MinetraSegmentIf.SegmentState> oldStates = getSegmentsState(segmentIds);
			// Segments switch first and external indexes follow, passing the states recorded
			// before the change.
			for (String segmentId : segmentIds) {
				getDatabase().getSegment(segmentId).setState(MinetraSegmentIf.SegmentState.READ_WRITE);
			}
			getSession().setExternalIndexState(segmentIds, MinetraSegmentIf.SegmentState.READ_WRITE, oldStates);
		}
		
		@Override
		public Collection<String> getBindingNodes(boolean deep) {
			return getBindingNodes(deep, true);
		}
		
		private Collection<String> getBindingNodes(boolean deep, boolean firstLevel) {
			// A shallow call returns the root segment's bindings; a deep one collects
			// detachable-root bindings or recurses, and firstLevel adds own bindings only at the
			// top.
			if (!deep) {
				return getSegment().getBindingNodes();
			}
			else {
				Set<String> bindingNodes = Sets.newLinkedHashSet();
				if (isDetachable()) {
					for (String segmentId : getAllSegmentIds()) {
						SegmentBase segmentRef = getDatabase().getSegment(segmentId);
						if (segmentRef.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
							bindingNodes.addAll(segmentRef.getBindingNodes());
						}
					}
				}
				else {
					if (firstLevel) {
						bindingNodes.addAll(getSegment().getBindingNodes());
					}
					for (final DomBasicLibraryChild child : getChildren()) {
						if ((child).getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
							bindingNodes.addAll(((DomLibrary) child).getBindingNodes(true, false));
						}
					}
				}
				return bindingNodes;
			}
		}
		
		private boolean allSegmentsBoundTo(String nodeName) {
			assert isDetachable();
			// True only if every segment has exactly the one given binding.
			for (String segmentId : getAllSegmentIds()) {
				Collection<String> bindings = getDatabase().getSegment(segmentId).getBindingNodes();
				assert bindings.size() > 0;
				if (bindings.size() != 1 || !bindings.contains(nodeName)) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public void changeBinding(String nodeName) {
			getSession().checkWritable();
			getSession().checkAdministrator();
			
			checkDetachable();

			checkNotInExternalNodeList();
			
			// A read-write library may not change binding while an ancestor has a covering index.
			if (getState() != MinetraLibraryIf.LibraryState.READ_ONLY) {
				getParentNode().checkCoveringIndex();
			}
			
			final Collection<String> segmentIds = getAllSegmentIds();
			
			// Nothing to do if the root and every segment are already bound only to the target
			// node.
			if (nodeName.equals(getSegment().getBindingNode()) && allSegmentsBoundTo(nodeName)) {
				return;
			}
			
			final boolean alreadyBound = allSegmentsBoundToNode(segmentIds, nodeName);
			if (!alreadyBound) {
				// When some segment is not yet bound there, the library is locked and the target
				// node's log is switched to at least the largest LSN of the other nodes.
				try {
					getSession().setSkipWritableCheck(true, getPageid());
					lock(1);
				}
				finally {
					getSession().setSkipWritableCheck(false, getPageid());
				}
				final long largestLSN = getLargestLSNFromBindingNodes(nodeName);
				try {
					getSession().suspendNewReadOnlyTransactions(nodeName);
					getSession().getServer().switchLogIfNecessary(nodeName, largestLSN);
				}
				finally {
					getSession().resumeNewReadOnlyTransactions(nodeName, null);
				}
			}
			// External indexes are closed for the new node before each segment is rebound.
			getSession().closeExternalIndexes(segmentIds, null, nodeName);
			for (final String segmenId : segmentIds) {
				final SegmentBase segmentRef = getDatabase().getSegment(segmenId);
				segmentRef.changeBinding(nodeName);
			}
		}
		
		@Override
		public void addBinding(String nodeName) {
			getSession().checkWritable();

			getSession().checkAdministrator();
			
			checkDetachable();
			
			// Extra bindings are allowed only on read-only libraries; a node already bound on
			// every segment is a no-op.
			if (getState() != MinetraLibraryIf.LibraryState.READ_ONLY) {
				throw new MinetraException(MinetraException.CANNOT_ADD_REMOVE_BINDINGS, "Cannot bind a read-write library to multiple nodes");
			}
			
			final Collection<String> segmentIds = getAllSegmentIds();
			
			if (allSegmentsBoundToNode(segmentIds, nodeName)) {
				return;
			}
			try {
				// Transactions on the new node are suspended while its log catches up and the
				// bindings are added, and resumed in finally.
				getSession().suspendNewReadOnlyTransactions(nodeName);
				final long largestLSN = getLargestLSNFromBindingNodes(nodeName);
				getSession().getServer().switchLogIfNecessary(nodeName, largestLSN);
				for (String segmenId : segmentIds) {
					final SegmentBase segmentRef = getDatabase().getSegment(segmenId);
					segmentRef.addBinding(nodeName);
				}
			}
			finally {
				getSession().resumeNewReadOnlyTransactions(nodeName, null);
			}
		}
		
		@Override
		public void removeBinding(String nodeName) {
			getSession().checkWritable();

			getSession().checkAdministrator();

			checkDetachable();
			
			if (getState() != MinetraLibraryIf.LibraryState.READ_ONLY) {
				throw new MinetraException(MinetraException.CANNOT_ADD_REMOVE_BINDINGS, "Cannot remove the binding of a read-write library");
			}
			final Collection<String> segmentIdSet = getAllSegmentIds();
			final Collection<SegmentBase> segmentRefSet = Sets.newLinkedHashSet();
			// Every segment is validated first so none is changed if one would lose its last
			// binding; external indexes close before bindings are removed.
			for (String segmenId : segmentIdSet) {
				final SegmentBase segmentRef = getDatabase().getSegment(segmenId);
				if (segmentRef.getBindingNodes().size() == 1 && segmentRef.getBindingNode().equals(nodeName)) {
					throw new MinetraException(MinetraException.CANNOT_REMOVE_LAST_BINDING, "Cannot remove a library's last binding");
				}
				segmentRefSet.add(segmentRef);
			}
			getSession().closeExternalIndexes(segmentIdSet, nodeName, null);
			for (SegmentBase segmentRef : segmentRefSet) {
				segmentRef.removeBinding(nodeName);
			}
		}
		
		private void checkDetachable() {
			if (!isDetachable()) {
				throw new MinetraException(MinetraException.LIBRARY_NON_DETACHABLE, "Cannot perform operations only valid for detachable libraries on a non-detachable library.");
			}
		}
		
		private void checkNotInExternalNodeList() {
			if (ExternalNodeList.hasNodeAsExternal(this)) {
				throw new MinetraException(MinetraException.EXTERNAL_NODE, "Cannot perform the operation since the library is not yet appended to a parent.");
			}
		}
		
		private void checkWritable() {
			if (isInReadOnlyState()) {
				throw new MinetraException(MinetraException.SEGMENT_READONLY, getSegment().getId());
			}
		}
		
		@Override
		public synchronized MinetraLibraryIf.LibraryState getState() {
			if (isInReadOnlyState()) {
				return MinetraLibraryIf.LibraryState.READ_ONLY;
			}
			return MinetraLibraryIf.LibraryState.READ_WRITE;
		}
	
		@Override
		public void setState(MinetraLibraryIf.LibraryState state) {
			setState(state, true);
		}
		
		@Override
		public void setState(LibraryState state, boolean deep) {
			getSession().checkAdministrator();

			
			if (state == MinetraLibraryIf.LibraryState.READ_WRITE) {
				setToReadWriteState(deep);
			}
			else if (state == MinetraLibraryIf.LibraryState.READ_ONLY) {
				setToReadOnlyState(deep);
			}
		}
		
		private void checkNotBreakDetachability(DomBasicLibraryChild child) {
			// A detachable library child is always allowed. Under a detachable ancestor the
			// child's segment must be in that ancestor's list; without one it must match this
			// library's segment.
			if ((child instanceof DomLibrary && ((DomLibrary) child).isDetachable())) {
				return;
			}
			else if (isDetachable() || isOnDetachableSegment()) {
				DomLibrary library = this;
				do {
					if (library.isDetachable()) {
						if (!library.existsInSegmentIds(child.getSegment().getId())) {
							throw new MinetraException(MinetraException.INVALID_FOR_DETACHABLE_LIBRARY, "Detachable library and its descendants cannot adopt/add nodes that are not created on its segment list");
						}
						return;
					}
					library = library.getParentNode();
				}
				while (library != null);
				if (library == null && !getSegment().getId().equals(child.getSegment().getId())) {
					throw new MinetraException(MinetraException.INVALID_FOR_DETACHABLE_LIBRARY, "A library created on detachable segment cannot adopt/add any node not on the same segment until it has a detachable ancestor");
				}
			}
			else if (child.isOnDetachableSegment()) {
				throw new MinetraException(MinetraException.INVALID_FOR_DETACHABLE_LIBRARY, "A library created on non-detachable segment cannot adopt/add nodes that are created on detachable segment (unless the node itself is a detachable library)");
			}
		}
		
		@Override
		public void backup(WritableByteChannel out) {
			getSession().checkAdministrator();
			// Only detachable libraries in read-only state can be backed up.
			if (!isDetachable()) {
				throw new MinetraException(MinetraException.BACKUP_NON_DETACHABLE, getName());
			}
			if (!isInReadOnlyState()) {
				throw new MinetraException(MinetraException.BACKUP_NON_READONLY, getName());
			}
			final Collection<MinetraLibraryIf> libraries = new HashSet<MinetraLibraryIf>();
			libraries.add(this);
			getSession().backupLibrary(libraries, out); 
		}
		
		@Override
		public boolean getNonSearchable() {
			return !getSearchable();
		}
		
		@Override
		public void setNonSearchable(boolean nonSearchable) {
			getSession().checkAdministrator();
			setSearchable(!nonSearchable);
		}
		
		@Override
		public boolean checkIndexesConsistency(ReportPrinter pw, boolean basicCheck) {
			boolean result;
			// Checks descendants by mode, then this library's own indexes; all checks run before
			// the results are combined.
			if (isConcurrent()) {
				result = checkDescendantsConcurrentIndexesConsistency(pw, basicCheck);
			}
			else {
				result = checkDescendantsNonConcurrentIndexesConsistency(pw, basicCheck);
			}
			return result & super.checkIndexesConsistency(pw, basicCheck);
		}
		
		private boolean checkDescendantsConcurrentIndexesConsistency(ReportPrinter pw, boolean basicCheck) {
			Iterator<? extends DomBasicLibraryChild> children = getChildren();
			boolean result = true;
			if (children.hasNext()) {
				DomBasicLibraryChild child = children.next();
				while (children.hasNext()) {
					DomBasicLibraryChild next = children.next();
					// NOT_SUPPORTED failures are printed and skipped so checking continues; other
					// errors are rethrown.
					try {
						result &= checkWithSubBranchesIndexesConsistency(child, pw, basicCheck);
					} 
					catch (MinetraException e) {
						if (e.getErrorCode() != MinetraException.NOT_SUPPORTED) {
							throw e;
						}
						pw.println(e.getMessage());
					}
					child = next;
				}
				try {
					result &= checkWithSubBranchesIndexesConsistency(child, pw, basicCheck);
				} 
				catch (MinetraException e) {
					if (e.getErrorCode() != MinetraException.NOT_SUPPORTED) {
						throw e;
					}
					pw.println(e.getMessage());
				}
			}
			return result;
		}
		
		private boolean checkDescendantsNonConcurrentIndexesConsistency(ReportPrinter pw, final boolean basicCheck) {
			return traverseDescendantsNonConcurrent(pw, new NoneConcurrentDescendantsTraverseAction() {
				@Override
				public boolean doChildAction(DomBasicLibraryChild child, Object userData) {
					return child.checkIndexesConsistency((ReportPrinter)userData, basicCheck);
				}
	
				@Override
				public boolean doVspaceAction(VersionSpace vspace, Object userData) {
					return checkAllBranchesOfIndexesConsistency(vspace, (ReportPrinter)userData, basicCheck);
				}
			});
		}

		public boolean isPageInFreePagesList(long pageid) {
			// True if any segment of this library reports the page as free.
			final Collection<String> segmIds = getAllSegmentIds();
			for (String id : segmIds) {
				if (getSession().getSegmentRef(getDatabase(), id, false).isPageInFreePagesList(pageid)) {
					return true;
				}
			}
			return false;
		}
		
		private void markSegmentsFreePagesList(LibraryPagesList libPagesList, String markedStructures) {
			final Collection<String> segmIds = getAllSegmentIds();
			for (String id : segmIds) {
				// Each segment marks its free pages under the given structure label.
				SegmentBase segment = getSession().getSegmentRef(getDatabase(), id, false);
				libPagesList.setMarkedStructure(markedStructures);
				libPagesList.setCheckingStructure("segments free pages");
				segment.markFreePagesList(libPagesList);
			}
		}
		
		private void markSegmentsAdministrationStructuresPagesList(LibraryPagesList libPagesList, String markedStructures) {
			final Collection<String> segmIds = getAllSegmentIds();
			for (String id : segmIds) {
				// Each segment marks its administration pages under the given label.
				SegmentBase segment = getSession().getSegmentRef(getDatabase(), id, false);
				libPagesList.setMarkedStructure(markedStructures);
				libPagesList.setCheckingStructure("segments administration pages");
				segment.markAdministrationPagesList(libPagesList);
			}			
		}
		
		private void markLibraryRefPagesList(LibraryPagesList libPagesList, String markedStructures) {
			libPagesList.setMarkedStructure(markedStructures);
			// The label names this library's full path so reports identify the source of marked
			// pages.
			libPagesList.setCheckingStructure("data pages of library with name=" + getFullPath());
			markBasicLibraryChildPagesList(libPagesList);			
		}
		
		private void checksAllPagesAreSet(LibraryPagesList libPagesList) {
			final Collection<String> segmIds = getAllSegmentIds();
			for (String id : segmIds) {
				SegmentBase segment = getSession().getSegmentRef(getDatabase(), id, false);
				segment.checkPagesByList(libPagesList);
			}			
		}
		
		public boolean checkAdministrativeAndDataPagesConsistency() {
			// Marks free pages, administration pages and library data pages, then each segment
			// checks its pages against the list; returns true whenever it completes.
			LibraryPagesList libPagesList = new LibraryPagesList(this);
			markSegmentsFreePagesList(libPagesList, "");
			markSegmentsAdministrationStructuresPagesList(libPagesList, "");
			markLibraryRefPagesList(libPagesList, "administration pages");
			checksAllPagesAreSet(libPagesList);
			return true;
		}

		public void corruptPageOwner() {
			// Writes a fixed owner id into this library's page data, replacing the real owner.
			Page.setOwnerId(getPage().getDataReadWrite(), 17777777L);
		}
		
		public void rewriteDescendantSegmentIds(Collection<String> segments, boolean updateSegmentMaps) {
			assert isDetachable();
			// Ids are copied first so the list is not modified while being walked; the new list is
			// then built from segments.
			Collection<String> delete = Sets.newLinkedHashSet();
			for (SegmentId id = getDescendantSegmentIdListHead(); id != null; id = id.getNext()) {
				delete.add(id.getId());
			}
			for (String id : delete) {
				removeFromDescendantSegmentIds(id, updateSegmentMaps);
			}
			for (String id : segments) {
				addToDescendantSegmentIds(id, updateSegmentMaps);
			}
		}
		
		public boolean alreadyUpgraded() {
			assert isDetachable();
			// A library is upgraded once its descendant list no longer contains its own segment.
			return !getDescendantSegmentIds().contains(getSegment().getId());
		}
		
		public static void upgradeSegmentList(final Collection<DomLibrary> libs, boolean updateSegmentMaps, boolean attach) {
			List<LibrarySegmentListPair> list = Lists.newLinkedList();
			for (DomLibrary lib : libs) {
				assert lib.isDetachable();
				assert !lib.alreadyUpgraded();
				list.add(new LibrarySegmentListPair(lib, lib.getDescendantSegmentIds()));
			}
			// Sorted by descendant list size so smaller trees are handled first.
			Collections.sort(list, new Comparator<LibrarySegmentListPair>() {
				@Override
				public int compare(LibrarySegmentListPair o1, LibrarySegmentListPair o2) {
					if (o1.segments.size() < o2.segments.size()) {
						return -1;
					}
					else if (o1.segments.size() == o2.segments.size()) {
						return 0;
					}
					else {
						return 1;
					}
				}
			});
			for (LibrarySegmentListPair p : list) {
				int index = list.indexOf(p);
				if (index < list.size() - 1) {
					ListIterator<LibrarySegmentListPair> it = list.listIterator(index + 1);
					while (it.hasNext()) {
						LibrarySegmentListPair p2 = it.next();
						// A later list holding all ids of an earlier one has them replaced by that
						// library's root. Example: A on segment a with {x,y}, B with {x,y,z} makes
						// B {z,a}.
						if (p2.segments.containsAll(p.segments)) {
							p2.segments.removeAll(p.segments);
							p2.segments.add(p.lib.getSegment().getId());
						}
					}
				}
			}
			for (LibrarySegmentListPair p : list) {
				Collection<String> segs = p.lib.getSegmentIds();
				// Own segment ids are removed before rewriting; when attaching, the session maps
				// are filled and the key leaves the released set.
				p.segments.removeAll(segs);
				p.lib.rewriteDescendantSegmentIds(p.segments, updateSegmentMaps);
				if (attach) {
					final String key = p.lib.getSegment().getId();
					assert !p.lib.getSession().keyExistsInSegmentIdsMap(key);
					assert !p.lib.getSession().keyExistsInDescendantSegmentIdsMap(key);
					assert !p.lib.getSession().getReleasedSegments().contains(key);
					p.lib.getSession().addAllToSegmentIds(key, segs);
					p.lib.getSession().addAllToDescendantSegmentIds(key, p.segments);
					p.lib.getSession().getReleasedSegments().remove(key);
				}
			}
		}
		
		@Override
		String getOwnerName() {
			return "library name='" + getName() + "'";
		}

		private static final class LibrarySegmentListPair {
			private final DomLibrary lib;
			
			private final Collection<String> segments;
			
			private LibrarySegmentListPair(final DomLibrary lib, Collection<String> segments) {
				this.lib = lib;
				this.segments = segments;
			}
			
		}
		
		@Override
		protected void registerPathChange(String oldPathOrSegmentId, String newPathOrRootSegmentId) {
			LibraryPathChangeList.registerLibraryPathChange(oldPathOrSegmentId, newPathOrRootSegmentId, getSession());
		}
		
		boolean hasReadOnlyDescendents() {
			// Looks for read-only detachable roots whose path lies under this library's path plus
			// a slash.
			String libPath = getFullPath();
			IterableIterator<? extends SegmentBase> segs = getDatabase().getSegments();
			String path;
			for (SegmentBase seg : segs) {
				if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg.getState() == MinetraSegmentIf.SegmentState.READ_ONLY) {
					path = seg.getLibraryPath();
					if (path != null && path.startsWith(libPath + "/")) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public DomLibrary findDetachableRoot() {
			DomLibrary owner = this;
			// Walks the owner chain from this library and returns the first detachable one, or
			// null.
			while (owner != null) {
				if (owner.isDetachable()) {
					return owner;
				}
				owner = owner.getOwnerDomLibraryUnprotected();
			}
			return null;
		}

		public long getSecondPageid() {
			long id;
			int key = 0;
			// Adds metadata entries "key0", "key1" and so on until a second page id exists, then
			// checkpoints.
			while ((id = getSecondPageidIfPresent()) == 0) {
				getMetadata().put("key" + key++, "value");
			}
			getSession().checkpoint();
			return id;
		}
		
		public void checkAllReadWriteDescendantsBoundToSameNode() {
			// Locks the library, then checks that read-write descendants share this library's
			// binding node.
			lock(1);
			checkAllReadWriteDescendantsBoundToSameNodeInternal(getSegment().getBindingNode());
		}
		
		private void checkAllReadWriteDescendantsBoundToSameNodeInternal(String node) {
			if (isDetachable()) {
				// A read-only detachable library is skipped; otherwise every read-write
				// detachable-root segment must be bound to the node.
				if (isInReadOnlyState()) {
					return;
				}
				Collection<String> segmentIds = getAllSegmentIdsInternal(false);
				for (String segmentId : segmentIds) {
					SegmentBase seg = getDatabase().getSegment(segmentId);
					if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
						assert seg.getBindingNodes().size() == 1;
						String bindingNode = seg.getBindingNode();
						if (!node.equals(bindingNode)) {
							throw new MinetraException(MinetraException.DESCENDANT_BOUND_TO_DIFFERENT_NODE, "Cannot add a new index on a library which has a descendant bound to another node. Segment " + segmentId + " is bound to " + bindingNode + ".");
						}
					}
				}
			}
			else {
				// A non-detachable library checks its own segment and recurses into its library
				// children.
				assert getState() == LibraryState.READ_WRITE;
				MinetraSegmentIf segment = getSegment();
				String segmentId = getSegment().getId();
				String bindingNode = segment.getBindingNode();
				if (!node.equals(bindingNode)) {
					throw new MinetraException(MinetraException.DESCENDANT_BOUND_TO_DIFFERENT_NODE, "Cannot add a new index on a library which has a descendant bound to another node. Segment " + segmentId + " is bound to " + bindingNode + ".");
				}
				for (DomBasicLibraryChild child : getChildren()) {
					if (child.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
						((DomLibrary) child).checkAllReadWriteDescendantsBoundToSameNodeInternal(node);
					}
				}
			}
		}
		
		@Override
		public MinetraIndexInConstructionListIf getIndexInConstructionList() {
			return getIndexInConstructionListInternal();
		}
		
		public MinetraIndexInConstructionList getIndexInConstructionListInternal() {
			// Builds a new list view over this library each time it is called.
			return new MinetraIndexInConstructionList(this);
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return getFullPath();
		}

		@Override
		public Collection<String> cleanLuceneIndexesSegments() {
			Collection<String> result = Lists.newArrayList();
			// Detachable libraries drop empty segments whose index was deleted, then recurse into
			// descendant roots; others recurse into library children.
			if (isDetachable()) {
				for (String id : getSegmentIds()) {
					if (id.contains("luceneblobs")) {
						SegmentBase segment = getSession().getSegmentRef(getSession().getDatabase(), id, false);
						if (segment.isEmptyAndLuceneIndexDeleted()) {
							removeFromSegmentIds(id, true);
							getSession().addLuceneSegmentDelete(id);
							result.add(id);
						}
					}
				}
				for (String descSegmId : getDescendantSegmentIds()) {
					SegmentBase segment = getSession().getSegmentRef(getSession().getDatabase(), descSegmId, false);
					long pageid = segment.getLibraryPageId();
					assert pageid != 0;
					DomLibrary library = newDomLibrary(getSession().getPage(pageid), 0);
					Collection<String> descendantsResult = library.cleanLuceneIndexesSegments();
					result.addAll(descendantsResult);
				}
			}
			else {
				for (DomBasicLibraryChild child : getChildrenUnordered()) {
					if ((child).getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
						Collection<String> resultChild = ((DomLibrary) child).cleanLuceneIndexesSegments();
						result.addAll(resultChild);
					}
				}
			}
			return result;
		}
	}
