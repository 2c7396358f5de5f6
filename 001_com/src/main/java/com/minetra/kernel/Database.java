/*
 * Represents one database as a node stored on a page. It keeps the user store document and a
 * reference to the root library, and passes segment, naming, locking and listing work to the
 * owning session. Callers with the right privileges can create and look up segments, export and
 * import the root library or the user store, and run consistency checks that walk the user
 * document and the root library. Libraries can be switched between usable and unusable by changing
 * the temporary flag on every segment of their detachable root.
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
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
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
import org.w3c.dom.Node;

public final class Database extends TemporaryDataNode implements MinetraDatabaseIf {

	Database(Page page, int startpos) {
		super(page, startpos);
	}

	/**
	 * Builds a new database in the given segment. It allocates the node and a segment object, then
	 * creates a "User store" document with value indexes on the name and id of user and group
	 * elements. It gives the document a "root" element whose userid and groupid attributes start
	 * at "0" and stores it as this database's document. deserializeUsers later requires an element
	 * with this same local name.
	 */
	static Database createDatabase(SegmentBase segment) {

		Database db = allocate(segment, false);
		SegmentObject.createSegmentObject(segment, false);

		DomDocument userdoc = DomDocument.createDocument(segment, null, 0, 0);
		userdoc.setName("User store");

		MinetraIndexListIf indexlist = userdoc.getIndexList();
		indexlist.addValueIndex("username", null, "user", null, "name");
		indexlist.addValueIndex("userid", null, "user", null, "id", 256);
		indexlist.addValueIndex("groupname", null, "group", null, "name");
		indexlist.addValueIndex("groupid", null, "group", null, "id", 256);
		Element elem = (Element) userdoc.createElementNS(null, "root");
		userdoc.attachDocumentElement(elem);
		elem.setAttributeNS(null, "userid", "0");
		elem.setAttributeNS(null, "groupid", "0");

		db.storeDocument(userdoc);

		return db;

	}

	public long getDatabasePage() {
		return getPageid();
	}

	/**
	 * The id "ram_segment" is answered with a new RamSegment on every call and never reaches the
	 * session lookup. Every other id goes to the session, with isDefault passed through unchanged.
	 */
	public SegmentBase getSegmentByIdOrDefault(String id, boolean isDefault) {
		if ("ram_segment".equals(id)) {
			return new RamSegment(this, getSession());
		}
		return getSession().getSegmentRef(this, id, isDefault);
	}

	
	/**
	 * When no temporary data segment id is set, the segment holding this database is used.
	 * Otherwise the id is resolved through getSegmentByIdOrDefault, so "ram_segment" yields a
	 * RamSegment here too.
	 */
	public SegmentBase getTemporaryOrRootSegment() {
		String id = getTemporaryDataSegment();
		if (id == null) {
			return getSegmentRef();
		}
		return getSegmentByIdOrDefault(id, false);
	}

	public com.minetra.kernel.authority.UserList getUserListImpl() {
		return new com.minetra.kernel.authority.UserList(this);
	}

	public com.minetra.kernel.authority.GroupList getGroupListImpl() {
		return new com.minetra.kernel.authority.GroupList(this);
	}

	public DomDocument getUserDocument() {
		return readDocumentUnchecked();
	}

	/**
	 * These three helpers delegate the privilege rule to the session, so the public methods below
	 * only choose which rule applies.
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

	// Minetra interface **********************************************************
	public String getName() {
		return getSession().getDatabaseName(this);
	}

	public void renameDatabase(String newDatabaseName) {
		// The privilege check runs before the name is validated, so an unprivileged caller gets
		// the privilege result even for a null or empty name.
		checkSuperUserOrAdministrator();
		Assert.paramNotNull(newDatabaseName, "newDatabaseName");
		Assert.paramNotEmpty(newDatabaseName, "newDatabaseName");
		getSession().renameDatabase(this, newDatabaseName);
	}

	public void lock(int lockType) {
		lockOwner(lockType);
	}

	public long getLockingContextId() {
		return getPageid();
	}

	public DomLibrary getRoot() {
		checkNotSuperUser();
		return getReference();
	}

	public MinetraUserListIf getUserList() {
		checkNotSuperUser();
		return getUserListImpl();
	}

	public MinetraGroupListIf getGroupList() {
		checkNotSuperUser();
		return getGroupListImpl();
	}

	/**
	 * Each createSegment overload funnels into createSegmentWithType with segmType 1. This one
	 * also fixes the segment type to "primary", and both overloads pass false for
	 * forceCreateOnPrimary and isLuceneIndexSegment.
	 */
	public MinetraSegmentIf createSegment(String segid, String abstractFilename,
			long maxfilesize) {
		return createSegmentWithType("primary", segid, abstractFilename,
				maxfilesize, 1, false, false);
	}
	
	public MinetraSegmentIf createSegment(String segmentType, String segid,
			String abstractFilename, long maxfileSize) {
		return createSegmentWithType(segmentType, segid, abstractFilename,
				maxfileSize, 1, false, false);
	}

	public MinetraSegmentIf createSegmentOnNode(String segmentType, String segid,
			String abstractFilename, long maxfileSize, boolean forceCreateOnPrimary,
			boolean isLuceneIndexSegment) {
		return createSegmentWithType(segmentType, segid, abstractFilename,
				maxfileSize, 1, forceCreateOnPrimary, isLuceneIndexSegment);
	}
	
	/**
	 * The session creates the segment itself. Internal structures are added afterwards only for
	 * non-temporary segments, and isLuceneIndexSegment is used only in that step, so it has no
	 * effect for temporary segments.
	 */
	public MinetraSegmentIf createSegmentWithType(String segmentType,
			String segid, String abstractFilename, long maxfileSize, int segmType, boolean forceCreateOnPrimary, 
			boolean isLuceneIndexSegment) {
		checkSuperUserOrAdministrator();
		SegmentBase segment = getSession().createSegment(segmentType, this,
				segid, abstractFilename, maxfileSize, segmType, forceCreateOnPrimary);
		
		if (!segment.isTemporary()) {
			getSession().createSegmentInternalStructures(segment, isLuceneIndexSegment);
		}
		
		return segment;
	}

	public MinetraSegmentIf createTemporaryDataSegment(String name, String path,
			long firstFileSize) {
		checkSuperUserOrAdministrator();
		return getSession().createTemporaryDataSegment(this, name, path,
				firstFileSize);
	}

	public SegmentBase getDefaultSegment() {
		return getSegmentByIdOrDefault("default", true);
	}

	/**
	 * Existence is tested by calling getSegment and reading its failure. Error code 7007 becomes
	 * false, and any other MinetraException is rethrown, so callers can still see real failures.
	 */
	public boolean hasSegment(String segid) {
		try {
			getSegment(segid);
			return true;
		} catch (MinetraException xe) {
			if (xe.getErrorCode() == 7007) {
				return false; // segment not found, so we don't have it ;-)
			} else {
				throw xe;
			}
		}
	}

	public SegmentBase getSegment(String segid) {
		// isDefault is false here, unlike getDefaultSegment, which asks for "default" with
		// isDefault true.
		SegmentBase segref = getSegmentByIdOrDefault(segid, false);
		// next line is called for its side effect of throwing an exception when
		// the segment is not found.
		segref.getDefaultFile();
		return segref;
	}

	public IterableIterator<? extends SegmentBase> getSegments() {
		return getSession().getSegments(this);
	}

	public Collection<String> getAllLibraries(String libname) {
		return getSession().getAllLibraries(this, libname);
	}

	public MinetraDeserializeOptionsIf createDeserializerOptions() {
		return new DeserializeOptions();
	}

	public void deserializeRootLibrary(InputStream inputStream)
			throws IOException {
		deserializeRootLibrary(inputStream, null);
	}

	/**
	 * The stream must deserialize to a node of type 201, or MinetraException 200 is thrown. The
	 * old root library is deleted before the new one is initialised as root and set as the
	 * reference. A local catalog is then added if the imported root has none.
	 */
	public void deserializeRootLibrary(InputStream inputStream,
			MinetraDeserializeOptionsIf properties) throws IOException {
		checkAdministrator();
		beginCriticalSection();
		DomBasicLibraryChild libroot2 = DomLibrary.deserialize(inputStream, this, null, properties);
		if (libroot2.getNodeType() != 201) {
			throw new MinetraException(200);
		}
		DomLibrary oldroot = getReference();
		oldroot.deleteNode();
		DomLibrary newroot = (DomLibrary) libroot2;
		newroot.initializeAsRoot();
		setReference(newroot);
		if (!newroot.hasLocalCatalog()) {
			newroot.addLocalCatalog();
		}
		endCriticalSection();
	}

	public void serializeUsers(OutputStream outputStream) throws IOException {
		checkAdministrator();
		getDocument().serialize(outputStream);
	}

	public void deserializeUsers(InputStream inputStream) throws IOException {
		deserializeUsers(inputStream, null);
	}

	/**
	 * The imported node must be a DOM document whose document element has the local name "root",
	 * matching the layout made by createDatabase. Only after both checks pass is the old user
	 * document deleted and replaced.
	 */
	public void deserializeUsers(InputStream inputStream,
			MinetraDeserializeOptionsIf properties) throws IOException {
		checkAdministrator();
		beginCriticalSection();
		DomBasicLibraryChild doc2 = DomLibrary.deserialize(inputStream, this, null, properties);
		if (doc2.getNodeType() != Node.DOCUMENT_NODE) {
			throw new MinetraException(200);
		}
		DomDocument doc = (DomDocument) doc2;
		if (!"root".equals(doc.getDocumentElement().getLocalName())) {
			throw new MinetraException(200);
		}
		DomDocument olddoc = getDocument();
		olddoc.deleteNode();
		setDocument(doc);
		endCriticalSection();
	}

	/**
	 * Returns a fresh empty DOM document from the platform's default builder, or null if the
	 * builder cannot be configured.
	 */
	private static Document newEmptyDocument() {
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			return doc;
		} catch (ParserConfigurationException e) {
			return null;
		}
	}
	
	
	/**
	 * Describes the segment layout as an XML document. A comment naming the database goes before
	 * the "minetra-clustering" root, and there is one "segment" element per segment with its id
	 * and temporary flag. The default file's max-size and path go directly on the segment element,
	 * and every other file becomes a child "file" element. For example, a segment with default
	 * file A and extra file B gives segment[max-size=A's, path=A's] containing file[max-size=B's,
	 * path=B's]. A path attribute is written only when the path name is non-null.
	 */
	public Document getConfigurationFile() {
		checkSuperUserOrAdministrator();
		
		Document doc = newEmptyDocument(); 
		Element root = doc.createElement("minetra-clustering");
		doc.appendChild(root);
		
		Comment comment = doc.createComment("Configuration file of database " + getName() + ".");
		doc.insertBefore(comment, root);

		for (SegmentBase segment: this.getSegments()) {
			Element segElement = doc.createElement("segment");
			segElement.setAttribute("id", segment.getId());
			segElement.setAttribute("temporary", String.valueOf(segment.isTemporary()));
			MinetraFileIf defaultFile = segment.getDefaultFile();
			for (MinetraFileIf segFile: segment.getFiles()) {
				Element fileElement;
				// Files are matched to the default file by file name, not by object identity.
				if (defaultFile.getFileName().equals(segFile.getFileName())) {
					fileElement = segElement;
				} else {
					fileElement = doc.createElement("file");
					segElement.appendChild(fileElement);
				}
				fileElement.setAttribute("max-size", String.valueOf(segFile.getMaxFileSize()));
				if (segFile.getPathName() != null) {
					fileElement.setAttribute("path", segFile.getPathName());
				} 			
			}
			root.appendChild(segElement);
		}
		
		return doc;
	}
	
	public CorruptionReporter getConsistencyChecker() {
		checkAdministrator();
		return getSession().getConsistencyChecker(this);
	}

	public boolean checkPagesConsistency(com.minetra.util.ReportPrinter writer) {

		writer.printBanner("Database id=" + getName()
				+ " administrative, free and data pages consistency report.");

		// One DbPagesList covers all pages of this database and is shared by all four marking
		// steps. Each step records which structures it is marking so that conflicts can be
		// reported against them.
		DbPagesList allpages = new DbPagesList(this);

		// The marking steps run in a fixed order on one shared page list. Any MinetraException from
		// any step fails the whole report and returns false, while other exceptions propagate.
		try {
			markFreePages(allpages, "");
			markAdministrationPages(allpages, "");
			markRootDataPages(allpages, "administration pages");
			markDataPages(allpages);
		} catch (MinetraException xe) {
			writer.println("corrupted database, name=" + getName());
			writer.println(xe.toString());
			writer.printFailed();
			return false;
		}

		writer.printConsistent("free, data and administrative pages");

		return true;
	}

	/**
	 * For each segment, it labels the pages being marked as "segments administration pages", with
	 * markedStructures as the earlier context, and lets the segment add its pages to the list.
	 */
	private void markAdministrationPages(DbPagesList allpages, String markedStructures) {
		IterableIterator<? extends SegmentBase> segments = getSegments();
		while (segments.hasNext()) {
			SegmentBase segref = segments.next();
			allpages.setMarkedStructures(markedStructures);
			allpages.setCurrentStructures("segments administration pages");
			segref.addPages(allpages);
		}
	}

	/**
	 * Runs first, with empty context. Each segment removes its free pages from the shared list
	 * under the label "segments free pages".
	 */
	private void markFreePages(DbPagesList allpages, String markedStructures) {
		IterableIterator<? extends SegmentBase> segments = getSegments();
		while (segments.hasNext()) {
			SegmentBase segref = segments.next();
			allpages.setMarkedStructures(markedStructures);
			allpages.setCurrentStructures("segments free pages");
			segref.removePages(allpages);
		}
	}

	/**
	 * Unlike the other steps, this one sets no labels. It asks each segment to replace its pages
	 * in the list, so the labels left by markRootDataPages stay in place.
	 */
	private void markDataPages(DbPagesList allpages) {
		IterableIterator<? extends SegmentBase> segments = getSegments();
		while (segments.hasNext()) {
			SegmentBase segref = segments.next();
			segref.replacePages(allpages);
		}
	}

	/**
	 * Marks the pages reachable from the user document and then from the root library. It then
	 * marks the pages owned by this database object itself, with a label built from the database
	 * name.
	 */
	private void markRootDataPages(DbPagesList allpages, String markedStructures) {
		allpages.setMarkedStructures(markedStructures);
		allpages.setCurrentStructures("data pages starting from root library");
		DomDocument userdoc = readDocumentUnchecked();
		userdoc.markPages(allpages);
		DomLibrary libroot = getReference();
		libroot.markPages(allpages);
		markOwnerObjectDataPages(allpages, getDatabaseName());
	}

	private String getDatabaseName() {
		return "database name='" + getName() + "'";
	}
	
	/**
	 * Scans segments in iteration order and stops at the first one that reports the page, so the
	 * result is false only after every segment has been asked.
	 */
	public boolean containsPage(long request) {
		IterableIterator<? extends SegmentBase> sit = getSegments();
		while (sit.hasNext()) {
			SegmentBase segref = sit.next();
			if (segref.hasPage(request)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single check applied by runConsistencyCheck to both the user document and the root
	 * library, so that each check method only supplies what to test.
	 */
	private interface PageCheckAction {

		boolean check(DomBasicLibraryChild node, com.minetra.util.ReportPrinter writer);

	}

	/**
	 * Checks the user document and then the root library. The second check runs even if the first
	 * fails, so both report their problems. The combined result is printed once, as consistent
	 * with okmsg or as failed.
	 */
	private boolean runConsistencyCheck(com.minetra.util.ReportPrinter writer, PageCheckAction action, String okmsg) {
		boolean rc = true;
		DomDocument userdoc = readDocumentUnchecked();
		rc = action.check(userdoc, writer);
		DomLibrary root = getReference();
		if (!action.check(root, writer)) {
			rc = false;
		}
		if (rc) {
			writer.printConsistent(okmsg);
		} else {
			writer.printFailed();
		}
		return rc;
	}

	public boolean checkPageOwnersConsistency(com.minetra.util.ReportPrinter writer) {
		writer.printBanner("Database id=" + this.getName() + " pages owner consistency report.");
		try {
			return runConsistencyCheck(writer, new PageCheckAction() {
				// Both the node's own page owners and the pages owned by this database object are
				// checked. A failure in either gives false without skipping the other.
				public boolean check(DomBasicLibraryChild node, ReportPrinter writer) {
					boolean rc = true;
					if (!node.checkPagesOwner(writer)) {
						rc = false;
					}
					if (!checkOwnerPagesOwner(getPageid(), writer, Database.this.getName())) {
						rc = false;
					}
					return rc;
				}
			}, "pages owner");
		} catch (Throwable ex) {
			writer.println("exception happened during page owner consistency check " + ex);
			writer.printFailed();
			return false;
		}
	}

	public boolean checkIndexesConsistency(final com.minetra.util.ReportPrinter writer, final boolean basicCheck) {
		try {
			writer.printBanner("Database id=" + getName()
					+ " indexes consistency report.");
			return runConsistencyCheck(writer, new PageCheckAction() {
				public boolean check(DomBasicLibraryChild node, ReportPrinter writer) {
					return node.checkIndexes(writer, basicCheck);
				}
			}, "indexes");
		} catch (MinetraException xe) {
			// MinetraException 9120 is the only exception let through to the caller. Every other
			// MinetraException and every other Throwable is printed and reported as a failure.
			if (xe.getErrorCode() == 9120) {
				throw xe;
			}
			writer.println("exception happened during indexes consistency check " + xe);
			writer.printFailed();
			return false;
		}
		catch (Throwable ex) {
			writer.println("exception happened during indexes consistency check " + ex);
			writer.printFailed();
			return false;
		}
	}

	public boolean checkDomNodesConsistency(com.minetra.util.ReportPrinter writer) {
		writer.printBanner("Database id=" + this.getName() + " dom nodes consistency report.");
		try {
			return runConsistencyCheck(writer, new PageCheckAction() {
				public boolean check(DomBasicLibraryChild node, ReportPrinter writer) {
					// The check starts with a null parent argument, once for the user document and
					// once for the root library.
					return node.checkDomNodes(null, writer);
				}
			}, "dom nodes");
		} catch (Throwable ex) {
			writer.println("exception happened during dom nodes consistency check " + ex);
			writer.printStackTrace(ex);
			writer.printFailed();
			return false;
		}
	}

	
	/**
	 * Every root must be detachable, or MinetraException 9001 is thrown, and must be in READ_ONLY
	 * state, or 9002 is thrown; both carry the database name. The backup is then run by the
	 * session of the first root. The emptiness assert is checked only when assertions are enabled;
	 * otherwise an empty collection reaches iterator().next(), which throws
	 * NoSuchElementException.
	 */
	public void backupLibrary(Collection<MinetraLibraryIf> roots, WritableByteChannel 
		destination) {
		assert !roots.isEmpty();
		for (MinetraLibraryIf root : roots) {
				if (!root.isDetachable()) {
					throw new MinetraException(9001, getName());
				}
				if (root.getState() != MinetraLibraryIf.LibraryState.READ_ONLY) {
					throw new MinetraException(9002, getName());
				}			
		}
		Session session = (Session) roots.iterator().next().getSession();
		session.backupLibrary(roots, destination);
	}
	
	public void setLibraryUsableByPath(String fullPath, boolean enable) {

		// A null path returns quietly, before the administrator check.
		if (fullPath == null)
			return;
		
		checkAdministrator();

		IterableIterator<? extends SegmentBase> it = getSegments();
		
		SegmentBase ancestorSeg = null;
		int ancestorPathLength = 0;
		
		// Only DETACHABLE_ROOT segments are considered. An exact library path match is used at
		// once. Otherwise the longest library path that is a whole-component prefix of fullPath is
		// kept.
		while (it.hasNext()) {
			SegmentBase seg = it.next();
			
			if (seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)
				continue;
	
			String libraryPath = seg.getLibraryPath();
	
			if (libraryPath != null && libraryPath.equals(fullPath)) {
				setLibraryUsableBySegmentId(seg.getId(), enable);
				return;
			}
			
			//found an ancestor, perhaps direct parent, but maybe an 
			//ancestor above that
			if (libraryPath != null && fullPath.startsWith(libraryPath)
					&& fullPath.charAt(libraryPath.length()) == '/') {	
				
				//make sure the library path does not coincide (in length) with another one
				assert libraryPath.length() != ancestorPathLength; 
				
				// For example, with fullPath "/a/b/c" and detachable roots at "/a" and "/a/b", the
				// scan keeps "/a/b" (length 4) over "/a" (length 2) in either order.
				if (libraryPath.length() > ancestorPathLength) {
					ancestorPathLength = libraryPath.length();
					ancestorSeg = seg;
				}
			}
		}
		
		//no exact owner of fullPath was found -> use the closest detachable
		//ancestor, if there is one
		if (ancestorSeg != null) {
			setLibraryUsableBySegmentId(ancestorSeg.getId(), enable);
			return;
		}

		throw new MinetraException(9117,
				"Cannot mark a nonexistent library or a non-detachable library which doesn't belong to any detachable ancestor as unusable/usable");
	}
	
	/**
	 * The page is mapped to its data file, then to that file's segment, and the segment id is
	 * handled as in setLibraryUsableBySegmentId.
	 */
	public void setLibraryUsableByPageId(long objectPage, boolean enable) {
		checkAdministrator();
		String segid = getSession().getDatafileRef(objectPage).getSegment().getId();
		setLibraryUsableBySegmentId(segid, enable);
	}

	/**
	 * Marking unusable (enable false) accepts either a detachable root id or a segment id that the
	 * session can map to its root. Marking usable requires the id of a DETACHABLE_ROOT segment,
	 * and otherwise MinetraException 9117 is thrown. Every segment the session lists for that root
	 * then has its temporary flag set to the value of enable.
	 */
	public void setLibraryUsableBySegmentId(String segid, boolean enable) {
		
		checkAdministrator();
		
		String detachableRoot = null;

		//when marking unusable, segid is either a detachable root itself or
		//belongs to one that has to be looked up;
		//when marking usable, segid must be a detachable root
		if (!enable) {
			if (getSession().keyExistsInSegmentIdsMap(segid)) {
				detachableRoot = segid;
			} else {
				detachableRoot = getSession().findKeyInSegmentIdsMap(segid);
			}
		} else {
			
			if (getSegment(segid).getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)
				//make sure that one is invoked with a root detachable segment
				throw new MinetraException(9117,
						"Should provide a detachable root segment while setting from unusable to usable");

			detachableRoot = segid;
		}

		// Reached only on the unusable path, when segid is neither a key in the segment ids map
		// nor found by findKeyInSegmentIdsMap.
		if (detachableRoot == null)
			throw new MinetraException(9117,
					"Cannot mark a non-detachable segment as unusable/usable");
			

		// The second argument is the negation of enable, so the session is told which direction
		// the change goes.
		Collection<String> segsToOperateOn = getSession().getAllSegmentIdsForOwnerLibrary(detachableRoot, !enable);

		for (String seg: segsToOperateOn) {
			getSegment(seg).setTemporary(enable);
		}
	}
	
	public Collection<String> getAllUnusableLibraries() {
		return getSession().getAllUnusableLibraries(this);
	}
	
	public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexes() {
		return getSession().getAllUnusableExternalIndexesWithFullInfo();
	}
	
	public IterableIterator<? extends SegmentBase> getReservedSegments() {
		return getSession().getReservedSegments(this);
	}
	
	public Collection<String> removeReservedSegments() {
		return getSession().removeReservedSegments(this, null);
	}
	
	public Collection<String> removeReservedSegments(String libraryPath) {
		// The path must be one or more parts, each a '/' followed by at least one character other
		// than '/' or '#'. "/lib/sub" passes, while "lib", "/lib/" and "/a#b" fail with
		// MinetraException 1015. A null path goes to Pattern.matches instead of this check.
		if (!(Pattern.matches("(/[^/#]+)+", libraryPath))) {
			throw new MinetraException(1015,"Library path not in correct format: " + libraryPath);
		}
		return getSession().removeReservedSegments(this, libraryPath);
	}

	/**
	 * Starts from the ids already cleaned through the root library. It then schedules deletion for
	 * every non-reserved, detachable segment whose id contains "luceneblobs" and is not already
	 * listed, and appends those ids. The hash set holds only the ids from the root cleanup, so
	 * each of those is skipped in the segment scan.
	 */
	public Collection<String> cleanLuceneIndexesSegments() {
		Collection<String> result = getRoot().cleanLuceneIndexesSegments(); 
		Set<String> ids = Sets.newHashSet(result);
		for (SegmentBase segmRef : getSegments()) {
			//also schedule deletion of detachable lucene blob segments that were
			//not already cleaned through the root library
			String id = segmRef.getId();
			if (!segmRef.isReserved()
				&& id.contains("luceneblobs") && segmRef.isDetachable()
				&& !ids.contains(id)) {
				((Session) getSession()).addLuceneSegmentDelete(id);
				result.add(id);
			}
		}
		return result; 
	}

}
