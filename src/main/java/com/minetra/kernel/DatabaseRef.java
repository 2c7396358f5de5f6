/*
 * Acts as the handle for one database, checking the session's role before most administrative
 * operations and handing segment work to the session. The user document and root library are kept
 * in the inherited store. Deserialization replaces either one inside a critical section, and the
 * consistency checks walk both. Page checking first marks pages across all segments, then the user
 * document, the root library and the database's own pages, and only then asks each segment to
 * verify its pages against the marks. Libraries placed in detachable segments can be marked usable
 * or unusable by path, page id or segment id; each form resolves to a detachable root segment, and
 * the usable flag is then set on that root's segments.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.DeserializeOptions;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.core.util.DbPagesList;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.authority.GroupList;
import com.minetra.kernel.authority.UserList;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DatabaseRef extends DatabaseRefStore implements MinetraDatabaseIf  {

	/**
	 * Passes the page and slot to DatabaseRefStore unchanged; the page id later serves as the
	 * database page and as the locking context.
	 */
	DatabaseRef(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a new database in the segment in three steps: the base reference, a segment object,
	 * then the user store document, which is installed through the unprotected setter.
	 */
	static DatabaseRef createDatabaseRef(SegmentRef segment) {
		DatabaseRef db = createDatabaseRef(segment, false);
		SegmentObjectRef.createSegmentObjectRefAndInit(segment, false);
		DomDocument userdoc = DomDocument.createDocument(segment, null, 0L, 0);
		userdoc.setName("User store");
		MinetraIndexListIf indexlist = userdoc.getIndexList();
		// The four value indexes are keyed on user/name, user/id, group/name and group/id; only
		// the two id indexes pass the extra argument 256.
		indexlist.addValueIndex("username", null, "user", null, "name");
		indexlist.addValueIndex("userid", null, "user", null, "id", 256);
		indexlist.addValueIndex("groupname", null, "group", null, "name");
		indexlist.addValueIndex("groupid", null, "group", null, "id", 256);
		// The root element is named "root", which is the name deserializeUsers requires when a
		// replacement user document is imported.
		Element elem = userdoc.createElementNS(null, "root");
		userdoc.appendChild(elem);
		elem.setAttributeNS(null, "userid", "0");
		elem.setAttributeNS(null, "groupid", "0");
		db.setUserDocUnprotected(userdoc);
		return db;
	}

	public long getDatabasePage() {
		return getPageid();
	}

	/**
	 * The id "ram_segment" never reaches the session; each call builds a new RamSegmentRef. Every
	 * other id is resolved by the session, with useDefault passed through.
	 */
	public SegmentRef getSegmentRef(String id, boolean useDefault) {
		if ("ram_segment".equals(id)) {
			return new RamSegmentRef(this, this.getSession());
		}
		return getSession().getSegmentRef(this, id, useDefault);
	}

	public SegmentRef getTemporaryDataSegmentRef() {
		String id = getTemporaryDataSegment();
		// When no temporary data segment is configured, this falls back to the inherited
		// no-argument getSegmentRef; otherwise it looks up the configured id strictly, with
		// useDefault false.
		if (id == null)
			return getSegmentRef();
		return getSegmentRef(id, false);
	}

	/**
	 * Builds a new list on every call, with no role check; getUserList adds the not-superuser
	 * check on top of this.
	 */
	public UserList getUserListInternal() {
		return new UserList(this);
	}
	
	public GroupList getGroupListInternal() {
		return new GroupList(this);
	}
	/**
	 * Returns the user document through the unprotected accessor, unlike serializeUsers, which
	 * uses getUserDoc.
	 */
	public DomDocument getUserGroupDocument() {
		return getUserDocUnprotected();
	}

	/**
	 * The three role checks only delegate to the session, which decides whether the current
	 * session passes.
	 */
	private void checkAdministrator() {
		getSession().checkAdministrator();
	}

	private void checkNotSuperUser() {
		getSession().checkNotSuperUser();
	}
	
	private void checkSuperUserOrAdministrator() {
		getSession().checkSuperUserOrAdministrator();
	}
	
	@Override
	public String getName() {
		return getSession().getDatabaseName(this);
	}
	
	@Override
	public void renameDatabase(String newDatabaseName) {
		checkSuperUserOrAdministrator();
		// A null name fails the not-null assertion before the emptiness check runs.
		Assert.paramNotNull(newDatabaseName, "newDatabaseName");
		Assert.paramNotEmpty(newDatabaseName, "newDatabaseName");
		getSession().renameDatabase(this, newDatabaseName);
	}


	@Override
	public void lock(int type) {
		// Locking goes through the owner lock of the store, and the locking context is this
		// database's page id.
		lockOwner(type);
	}

	@Override
	public long getLockingContextId() {
		return getPageid();
	}

	@Override
	public DomLibrary getRoot() {
		// Superuser sessions are refused here; internal code such as the consistency checks reads
		// the root library directly, without this check.
		checkNotSuperUser();
		return getRootLibrary();
	}
	
	@Override
	public MinetraUserListIf getUserList() {
		checkNotSuperUser();
		return getUserListInternal();
	}
	
	@Override
	public MinetraGroupListIf getGroupList() {
		checkNotSuperUser();
		return getGroupListInternal();
	}

	@Override
	public MinetraSegmentIf createSegment(String id, String path, long maxSize) {
		// The short overloads fill in node "primary", segment type 1, no forced creation on the
		// primary, and a segment that is not an li segment.
		return createSegment("primary", id, path, maxSize, 1, false, false);
	}

	public MinetraSegmentIf createSegment(String id, String path, long maxSize, int segmentType) {
		return createSegment("primary", id, path, maxSize, segmentType, false, false);
	}

	@Override
	public MinetraSegmentIf createSegment(String node, String id, String path, long maxSize) {
		return createSegment(node, id, path, maxSize, 1, false, false);
	}


	public MinetraSegmentIf createSegment(String node, String id, String path, long maxSize,
			boolean forceCreateOnPrimary, boolean liSegment) {
		return createSegment(node, id, path, maxSize, 1, forceCreateOnPrimary, liSegment);
	}

	public MinetraSegmentIf createSegment(String node, String id, String path, long maxSize, int segmentType,
			boolean forceCreateOnPrimary, boolean liSegment) {
		// Only superusers or administrators may create segments. The session allocates the segment
		// first, and internal structures are built only for segments that are not temporary, with
		// the liSegment flag passed on.
		checkSuperUserOrAdministrator();
		SegmentRef segmentRef = getSession().createSegment(node, this, id, path, maxSize, segmentType,
				forceCreateOnPrimary);
		if (!segmentRef.isTemporary()) {
			getSession().createSegmentInternalStructures(segmentRef, liSegment);
		}
		return segmentRef;
	}

	@Override
	public MinetraSegmentIf createTemporaryDataSegment(String id, String path, long maxSize) {
		checkSuperUserOrAdministrator();
		// Temporary data segments use a separate session call and skip the internal-structures
		// step entirely.
		return getSession().createTemporaryDataSegment(this, id, path, maxSize);
	}

	@Override
	public SegmentRef getDefaultSegment() {
		// Unlike getSegment, this lookup sets useDefault to true.
		return getSegmentRef("default", true);
	}

	/**
	 * Error 7007 from getSegment makes this return false; any other MinetraException is rethrown.
	 */
	@Override
	public boolean hasSegment(String id) {
		try {
			// Only an exception from this call decides the answer, and the returned reference is
			// discarded.
			getSegment(id);
		}
		catch (MinetraException xe) {
			if (xe.getErrorCode() == 7007) {
				return false;
			}
			throw xe;
		}
		return true;
	}

	@Override
	public SegmentRef getSegment(String id) {
		SegmentRef segment = getSegmentRef(id, false);
		// Besides the lookup itself, resolving the default file is the only other step that can
		// raise the 7007 code hasSegment turns into false.
		segment.getDefaultFile();
		return segment;
	}

	@Override
	public IterableIterator<? extends SegmentRef> getSegments() {
		return getSession().getSegments(this);
	}

	@Override
	public Collection<String> getAllLibraries(String nodeName) {
		return getSession().getAllLibraries(this, nodeName);
	}

	@Override
	public MinetraDeserializeOptionsIf createDeserializerOptions() {
		return new DeserializeOptions();
	}

	@Override
	public void deserializeRootLibrary(InputStream data) throws IOException {
		deserializeRootLibrary(data, null);
	}

	@Override
	public void deserializeRootLibrary(InputStream data, MinetraDeserializeOptionsIf options) throws IOException {
		// Only administrators may import a root library. The import takes place inside a critical
		// section so that the root swap and the catalog creation happen together.
		checkAdministrator();
		beginCriticalSection();
		DomBasicLibraryChild lc = DomLibrary.deserializeLibraryChild(data, this, null, options);
		// 201 is the library node type
		if (lc.getNodeType() != 201) {
			throw new MinetraException(200);
		}
		// The old root is registered as external before the new root replaces it.
		DomLibrary oldroot = getRootLibrary();
		oldroot.registerAsExternal();
		DomLibrary newroot = (DomLibrary) lc;
		newroot.clearLockWithParent();
		// The deserialized library was read with a null parent, and its lock tie to a parent is
		// cleared before it becomes the root.
		setRootLibrary(newroot);
		// Make sure the imported root library has a catalog.
		if (!newroot.hasLocalCatalog()) {
			newroot.addLocalCatalog();
		}
		endCriticalSection();
	}

	@Override
	public void serializeUsers(OutputStream out) throws IOException {
		checkAdministrator();
		// Serializes through the protected getUserDoc, unlike the unprotected reads used when
		// checking.
		getUserDoc().serialize(out);
	}

	@Override
	public void deserializeUsers(InputStream data) throws IOException {
		deserializeUsers(data, null);
	}

	@Override
	public void deserializeUsers(InputStream data, MinetraDeserializeOptionsIf options) throws IOException {
		checkAdministrator();
		beginCriticalSection();
		// Two checks must pass before any swap: the node must be a document, and its document
		// element must be named "root", the layout createDatabaseRef builds. Either failure throws
		// code 200.
		DomBasicLibraryChild lc = DomLibrary.deserializeLibraryChild(data, this, null, options);
		// 9 is the document node type
		if (lc.getNodeType() != 9) {
			throw new MinetraException(200);
		}
		DomDocument doc = (DomDocument) lc;
		if (!"root".equals(doc.getDocumentElement().getLocalName())) {
			throw new MinetraException(200);
		}
		DomDocument olddoc = getUserDoc();
		olddoc.registerAsExternal();
		setUserDoc(doc);
		endCriticalSection();
	}

	/*---------------------------------------------------------------------*/
	/* XML Configuration file api                                          */
	/*---------------------------------------------------------------------*/

	private static Document createDomDocument() {
		try {
			// Uses the default JAXP factory and builder; a ParserConfigurationException yields
			// null instead of a document.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.newDocument();
			return doc;
		} catch (ParserConfigurationException e) {
			/*
			 * the exception is thrown by the java API; swallow it and return null
			 */
			return null;
		}		
	}
	
	@Override
	public Document getConfigurationFile() {
		// Builds a minetra-clustering element preceded by a comment that names the database. One
		// segment element is written per segment, carrying its id and temporary flag. For example,
		// a segment "data" whose default file has max size 100 and whose second file has max size
		// 200 and path /x gives a segment element with max-size="100" and one child file element
		// with max-size="200" path="/x".
		checkSuperUserOrAdministrator();
		Document doc = createDomDocument();
		Element root = doc.createElement("minetra-clustering");
		doc.appendChild(root);
		Comment comment = doc.createComment("Configuration file of database " + getName() + ".");
		doc.insertBefore(comment, root);
		for (SegmentRef segment : getSegments()) {
			Element segElement = doc.createElement("segment");
			segElement.setAttribute("id", segment.getId());
			segElement.setAttribute("temporary", String.valueOf(segment.isTemporary()));
			MinetraFileIf defaultFile = segment.getDefaultFile();
			for (MinetraFileIf segFile : segment.getFiles()) {
				Element fileElement;
				// The default file is recognized by comparing file names, not object identity.
				if (defaultFile.getFileName().equals(segFile.getFileName())) {
					fileElement = segElement; // The default file is specified directly under the segment element.
				} else {
					fileElement = doc.createElement("file");
					segElement.appendChild(fileElement);
				}
				fileElement.setAttribute("max-size", String.valueOf(segFile.getMaxFileSize()));
				// A file without a path name simply gets no path attribute, so only max-size is
				// always present.
				if (segFile.getPathName() != null) {
					fileElement.setAttribute("path", segFile.getPathName());
				}
			}
			root.appendChild(segElement);
		}
		return doc;
	}

	/*---------------------------------------------------------------------*/
	/* consistency check                                                   */
	/*---------------------------------------------------------------------*/

	@Override
	public DatabaseConsistencyChekerWithCorruption getConsistencyChecker() {
		// Only administrators may obtain the checker; the session builds it for this database.
		checkAdministrator();
		return getSession().getConsistencyChecker(this);
	}

	/**
	 * Pages are marked in a fixed order: free pages, segment administration pages, then the user
	 * document, the root library and the database's own pages. Only after that does every segment
	 * check that each of its pages was marked. An MinetraException from any step is reported and
	 * gives false; other exceptions propagate.
	 */
	public boolean checkAdministrativeAndDataPagesConsistency(ReportPrinter ccpw) {
		ccpw.printBanner("Database id=" + getName() + " administrative, free and data pages consistency report.");
		boolean result = false;
		// The page list is shared by every marking step and by the final verification, so the
		// order of the calls below decides what each step can detect.
		DbPagesList dbPagesList = new DbPagesList(this);
		try {
			// Free pages are marked first, with an empty label for what was already marked. The
			// administration structures follow with the same empty label, and the database pages
			// are labelled "administration pages".
			markSegmentsFreePagesList(dbPagesList, "");
			markSegmentsAdministrationStructuresPagesList(dbPagesList, "");
			markDatabaseRefPagesList(dbPagesList, "administration pages");
			checksAllPagesAreSet(dbPagesList);
		} catch (MinetraException e) {
			ccpw.println("corrupted database, name=" + getName());
			ccpw.println(e.toString());
			ccpw.printFailed();
			return result;
		}
		ccpw.printConsistent("free, data and administrative pages");
		result = true;
		return result;
	}

	private void markSegmentsAdministrationStructuresPagesList(DbPagesList dbPagesList, String markedStructures) {
		IterableIterator<? extends SegmentRef> it = getSegments();
		while(it.hasNext()) {
			SegmentRef segment = it.next();
			// The labels are set again before each segment, recording which structures were
			// already marked and which one is being checked now.
			dbPagesList.setAlreadyMarkedPagesStructure(markedStructures);
			dbPagesList.setCheckingPagesStructure("segments administration pages");
			segment.markAdministrationPagesList(dbPagesList);
		}
	}

	private void markSegmentsFreePagesList(DbPagesList dbPagesList, String markedStructures) {
		IterableIterator<? extends SegmentRef> it = getSegments();
		while(it.hasNext()) {
			SegmentRef segment = it.next();
			dbPagesList.setAlreadyMarkedPagesStructure(markedStructures);
			dbPagesList.setCheckingPagesStructure("segments free pages");
			segment.markFreePagesList(dbPagesList);
		}
	}

	/**
	 * No marking happens here; each segment compares its own pages with the marks collected so
	 * far.
	 */
	private void checksAllPagesAreSet(DbPagesList dbPagesList) {
		IterableIterator<? extends SegmentRef> it = getSegments();
		while(it.hasNext()) {
			SegmentRef segment = it.next();
			segment.checkPagesByList(dbPagesList);
		}
	}

	private void markDatabaseRefPagesList(DbPagesList dbPagesList, String markedStructures) {
		dbPagesList.setAlreadyMarkedPagesStructure(markedStructures);
		dbPagesList.setCheckingPagesStructure("data pages starting from root library");
		// The user document is marked before the root library, and the database's owner data pages
		// come last, labelled with its quoted name.
		DomDocument userDoc = getUserDocUnprotected();
		userDoc.markBasicLibraryChildPagesList(dbPagesList);
		DomLibrary root = getRootLibrary();
		root.markBasicLibraryChildPagesList(dbPagesList);
		markOwnerObjectDataPages(dbPagesList, getDatabaseName());
	}

	private String getDatabaseName() {
		return "database name='" + getName() + "'";
	}

	/**
	 * Returns true at the first segment whose free list holds the page; with no segments, or no
	 * match, the result is false.
	 */
	public boolean isPageInFreePagesList(long pageid) {
		IterableIterator<? extends SegmentRef> it = getSegments();
		while(it.hasNext()) {
			SegmentRef segment = it.next();
			if (segment.isPageInFreePagesList(pageid)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkDatabaseDataStructure(ReportPrinter pw, DatabaseCheckAction action, String okMessage) {
		boolean result = true;
		// The action runs on both the user document and the root library even when the first run
		// fails. For example, false for the user document and true for the root gives false and
		// one printFailed.
		DomDocument userDoc = getUserDocUnprotected();
		result = (action.doAction(userDoc, pw));
		DomLibrary root = getRootLibrary();
		result = (!action.doAction(root, pw) ? false : result);
		if (result)
			pw.printConsistent(okMessage);
		else
			pw.printFailed();
		return result;
	}

	/**
	 * One check that is applied in turn to each top-level library child.
	 */
	private interface DatabaseCheckAction {

		boolean doAction(DomBasicLibraryChild child, ReportPrinter pw);

	}

	public boolean checkOwnerPagesBelongsToOwner(ReportPrinter pw) {
		pw.printBanner("Database id=" + getName() + " pages owner consistency report.");
		try {
			return checkDatabaseDataStructure(pw, new DatabaseCheckAction() {
				@Override
				public boolean doAction(DomBasicLibraryChild child, ReportPrinter pw) {
					boolean result = true;
					result = (!child.checkBasicLibraryChildOwnerPagesOwner(pw) ? false : result);
					// Because doAction runs once per child, the database's own owner-page check
					// runs twice, once alongside the user document and once alongside the root.
					result = (!checkOwnerPagesOwner(getPageid(), pw, getName()) ? false : result);
					return result;
				}
			}, "pages owner");
		} catch (Throwable t) {
			pw.println("exception happened during page owner consistency check " + t);
			pw.printFailed();
			return false;
		}
	}

	public boolean checkIndexesContentConsistency(ReportPrinter pw, boolean basicCheck) {
		try{
			pw.printBanner("Database id=" + getName() + " indexes consistency report.");
			return checkDatabaseDataStructure(pw, new DatabaseCheckAction() {
				@Override
				public boolean doAction(DomBasicLibraryChild child, ReportPrinter pw) {
					// basicCheck is passed unchanged to each child's index check.
					return child.checkIndexesConsistency(pw, basicCheck);
				}
			}, "indexes");
		} catch (MinetraException e) {
			// Code 9120 escapes to the caller, while every other failure is printed and reported
			// as false.
			if (e.getErrorCode() == 9120) {
				throw e;
			}
			pw.println("exception happened during indexes consistency check " + e);
			pw.printFailed();
			return false;
		} catch (Throwable t) {
			pw.println("exception happened during indexes consistency check " + t);
			pw.printFailed();
			return false;
		}
	}

	public boolean checkDatabaseNodesConsistency(ReportPrinter pw) {
		pw.printBanner("Database id=" + getName() + " dom nodes consistency report.");
		try {
			return checkDatabaseDataStructure(pw, new DatabaseCheckAction() {
				@Override
				public boolean doAction(DomBasicLibraryChild child, ReportPrinter pw) {
					// The child is passed null as the first argument; failures here also print a
					// stack trace.
					return child.checkDomNodesTreeConsistency(null, pw);
				}
			}, "dom nodes");
		} catch (Throwable t) {
			pw.println("exception happened during dom nodes consistency check " + t);
			pw.printStackTrace(t);
			pw.printFailed();
			return false;
		}
	}

	@Override
	public void backupLibrary(Collection<MinetraLibraryIf> libraries, WritableByteChannel channel) {
		assert (!libraries.isEmpty());
		// Every library is validated before any backup starts: each must be detachable (code 9001)
		// and in the READ_ONLY state (code 9002).
		for (MinetraLibraryIf libraryIf: libraries) {
			if (!libraryIf.isDetachable())
				throw new MinetraException(9001, getName());
			// Only libraries in the read-only state can be backed up.
			if (libraryIf.getState() != MinetraLibraryIf.LibraryState.READ_ONLY)
				throw new MinetraException(9002, getName());
		}

		// The session is taken from the first library and cast to the concrete Session type, which
		// performs the backup.
		Session session = (Session) libraries.iterator().next().getSession();
		session.backupLibrary(libraries, channel);
	}

	@Override
	public void setLibraryUsableByPath(String libraryPath, boolean usable) {
		// A null path returns silently, before the administrator check.
		if (libraryPath == null) {
			return;
		}
		checkAdministrator();
		IterableIterator<? extends SegmentRef> it = getSegments();
		SegmentRef ancestorSeg = null;
		// Among DETACHABLE_ROOT segments, an exact path match wins at once; otherwise the longest
		// proper ancestor wins. For /a/b/c with segments at /a and /a/b, /a/b is chosen, while
		// /a/bc never counts for /a/b because the next character must be '/'.
		int ancestorPathLength = 0;
		while(it.hasNext()) {
			SegmentRef seg = it.next();
			if (seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
				String path = seg.getLibraryPath();
				if (path != null && path.equals(libraryPath)) {
					setLibraryUsableBySegmentId(seg.getId(), usable);
					return;
				} else if (path != null && libraryPath.startsWith(path) && libraryPath.charAt(path.length()) == '/') {
					assert (path.length() != ancestorPathLength);
					if (path.length() > ancestorPathLength) {
						ancestorPathLength = path.length();
						ancestorSeg = seg;
					}
				}
			}
		}
		if (ancestorSeg != null) {
			setLibraryUsableBySegmentId(ancestorSeg.getId(), usable);
			return;
		} else {
			throw new MinetraException(9117,
				"Cannot mark a nonexistent library or a non-detachable library which doesn't belong to any detachable ancestor as unusable/usable");
		}		
	}

	@Override
	public void setLibraryUsableByPageId(long pageId, boolean usable) {
		checkAdministrator();
		// Maps the page to its data file, then to the segment that holds it, and uses that
		// segment's id.
		String segmentId = getSession().getDatafileRef(pageId).getSegment().getId();
		setLibraryUsableBySegmentId(segmentId, usable);
	}

	@Override
	public void setLibraryUsableBySegmentId(String segmentId, boolean usable) {
		checkAdministrator();
		String detachableRoot = null;
		// Going unusable, the id is either a key in the session's segment-ids map or is resolved
		// to the key whose entry holds it. Going usable, the segment itself must be a
		// DETACHABLE_ROOT, otherwise code 9117 is thrown.
		if (!usable) {
			if (getSession().keyExistsInSegmentIdsMap(segmentId)) {
				detachableRoot = segmentId;
			} else {
				detachableRoot = getSession().findKeyInSegmentIdsMap(segmentId);
			}
		} else { // usable=true
			if (getSegment(segmentId).getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
				detachableRoot = segmentId;
			} else {
				throw new MinetraException(9117,
					"Should provide a detachable root segment while setting from unusable to usable");
			}
		}

		if (detachableRoot != null) {
			// The second argument is true exactly when marking unusable. Each returned segment id
			// is then looked up and flipped.
			for (String seg: getSession().getAllSegmentIdsForOwnerLibrary(detachableRoot, !usable)) {
				getSegment(seg).setUsable(usable);
			}
		} else {
			throw new MinetraException(9117,
				"Cannot mark a non-detachable segment as unusable/usable");
		}
	}

	@Override
	public Collection<String> getAllUnusableLibraries() {
		return getSession().getAllUnusableLibraries(this);
	}

	@Override
	public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexes() {
		return getSession().getAllUnusableExternalIndexesWithFullInfo();
	}

	@Override
	public IterableIterator<? extends SegmentRef> getReservedSegments() {
		return getSession().getReservedSegments(this);
	}

	@Override
	public Collection<String> removeReservedSegments() {
		// Passes null as the library path, a value the path overload never sends, since its path
		// must match the pattern.
		return getSession().removeReservedSegments(this, null);
	}
	
	@Override
	public Collection<String> removeReservedSegments(String libraryPath) {
		// The path must be one or more "/name" parts whose names hold neither '/' nor '#'. For
		// example, /lib/sub passes, while lib and /lib/ throw code 1015.
		if (!Pattern.matches("(/[^/#]+)+", libraryPath))
			throw new MinetraException(1015, "Library path not in correct format: " + libraryPath);
		return getSession().removeReservedSegments(this, libraryPath);
	}

	@Override
	public Collection<String> cleanLuceneIndexesSegments(){
		//cleanup blobs for all Lucene indexes
		Collection<String> result = getRoot().cleanLuceneIndexesSegments();
		//cleanup unused Lucene Blobs segments
		Set<String> ids = Sets.newHashSet(result);
		for(SegmentRef segmRef :  this.getSegments()){
			String id = segmRef.getId();
			// A segment is scheduled for deletion only when all of these hold: it is not reserved,
			// its id contains "luceneblobs", it is empty with its Lucene index deleted, and the
			// library cleanup did not already return it.
			if(!segmRef.isReserved() && id.contains("luceneblobs") && segmRef.isEmptyAndLuceneIndexDeleted() && !ids.contains(id)){
				getSession().addLuceneSegmentDelete(id);
				result.add(id);
			}
		}
		return result;
	}

}
