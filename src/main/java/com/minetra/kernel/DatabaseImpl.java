/*
 * Represents one database as a record held in a page slot, through which the root library and the
 * user store document are reached. Most public calls first have the session check the caller's
 * role, then either delegate to the session or work on the slot's node and document references.
 * Segments are created, opened and listed through the session, with a special case for the RAM
 * segment id. Consistency checks mark pages on one shared list and run node checks over the user
 * document and the root library, printing the outcome to a report printer. Libraries are made
 * usable or unusable by resolving their detachable root segment and flagging every segment that
 * belongs to it.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.DeserializeOptions;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.core.util.DbPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.authority.GroupList;
import com.minetra.kernel.authority.UserList;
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

/**
 * The slot's node reference holds the root library and its document reference holds the user store
 * document; the page id of the slot doubles as the database page and the locking context id.
 */
public final class DatabaseImpl extends PageSlotObject implements MinetraDatabaseIf {
	
	/**
	 * Only binds this object to an existing page slot; new databases come from createDatabase,
	 * which allocates the slot.
	 */
	DatabaseImpl(Page page, int slot) {
		super(page, slot);		
	}	

	//--- Package methods


	
	// creates a user store document & sets it as the current document
	// creates internal indexes
	static DatabaseImpl createDatabase(SegmentBase segment) {
		// allocate space for database slot
		DatabaseImpl db = allocate(segment, false);
		// The Lucene index list structures are created in the same segment right after the slot is
		// allocated and before the user document is built.
		LuceneIndexListSegment.create(segment, false);

		// create user document
		DomDocument userdoc = DomDocument.createDocument(segment, null, 0L, 0);
		userdoc.setName("User store");
		// Four value indexes: username and groupname on the name attribute of user and group
		// elements, and userid and groupid on their id attribute, the id ones with an extra
		// argument of 256.
		MinetraIndexListIf indexlist = userdoc.getIndexList();
		indexlist.addValueIndex("username", null, "user", null, "name");
		indexlist.addValueIndex("userid", null, "user", null, "id", 256);
		indexlist.addValueIndex("groupname", null, "group", null, "name");
		indexlist.addValueIndex("groupid", null, "group", null, "id", 256);

		// The document element must be named root, because deserializeUsers rejects any imported
		// user store whose document element has another local name.
		Element elem = userdoc.createElementNS(null, "root");
		userdoc.appendChild(elem);
		// The root element starts with userid and groupid attributes both set to "0".
		elem.setAttributeNS(null, "userid", "0");
		elem.setAttributeNS(null, "groupid", "0");

		// Stores the user document in the slot's document reference; getUserDocument and the page
		// and node checks read it back through readDocumentRefUnchecked.
		db.writeDocumentRefUnchecked(userdoc);

		return db;
	}

	public long getDatabasePage(){
		return getPageid();
	}

	public SegmentBase openSegment(String id, boolean useDefault){
		// The "ram_segment" id never reaches the session: each call builds a new RamSegment. Any
		// other id is looked up by the session, which is passed useDefault.
		if ("ram_segment".equals(id)){
			return new RamSegment(this, getSession());
		}else{
			return getSession().getSegmentRef(this, id, useDefault);
		}
	}

	public SegmentBase getDataSegment(){
		// A temporary data segment, when its id is set, takes the data and is opened without the
		// default fallback; otherwise the segment holding this record is used.
		String id = getTemporaryDataSegment();
		return (id == null) ? getSegmentRef() : openSegment(id, false);
	}

	public UserList createUserList() {
		return new UserList(this);
	}

	public GroupList createGroupList() {
		return new GroupList(this);
	}

	public DomDocument getUserDocument() {
		return readDocumentRefUnchecked();
	}

	/**
	 * These helpers return nothing and only forward to the session, so the role check and its
	 * failure happen there.
	 */
	private void checkAdministrator() {
		getSession().checkAdministrator();
	}
	
	private void checkNotSuperUser(){
		getSession().checkNotSuperUser();
	}
	
	private void checkSuperUserOrAdministrator(){
		getSession().checkSuperUserOrAdministrator();
	}

	//--- MinetraDatabaseIf methods
	
	public String getName() {
		// The name is not stored in this record; the session resolves it from this object on each
		// call.
		return getSession().getDatabaseName(this);					
	}
	
	public void renameDatabase(String newDatabaseName) {
		// The role check comes before the parameter checks, so an unauthorised caller gets the
		// role error even for a null or empty name.
		checkSuperUserOrAdministrator();		
		Assert.paramNotNull(newDatabaseName, "newDatabaseName");		
		Assert.paramNotEmpty(newDatabaseName, "newDatabaseName");
		getSession().renameDatabase(this, newDatabaseName);			
	}
	
	public void lock(int mode) {
		lockOwner(mode);
	}
	
	public long getLockingContextId() {
		return getPageid();
	}
	
	public com.minetra.dom.DomLibrary getRootLibrary() {
		// The root library and the user and group lists are refused to the super user; each list
		// call builds a new list object.
		checkNotSuperUser();
		return getNodeRef();
	}
	
	public MinetraUserListIf getUserList() {
		checkNotSuperUser();
		return createUserList();
	}
	
	public MinetraGroupListIf getGroupList() {
		checkNotSuperUser();
		return createGroupList();
	}
	
	public MinetraSegmentIf createSegment(String id, String path, long maxSize) {
		// These overloads fix node name "primary", segment type 1 and both flags false, so only
		// createSegmentFull and createSegmentWithOptions can change them.
		return createSegmentFull("primary", id, path, maxSize, 1, false, false);
	}

    public MinetraSegmentIf createSegmentOfType(String id, String path, long maxSize, int segmType) {
        return createSegmentFull("primary", id, path, maxSize, segmType, false, false);
    }

	public MinetraSegmentIf createSegment(String nodeName, String id, String path, long maxSize) {	
        return createSegmentFull(nodeName, id, path, maxSize, 1, false, false);	
	}	
	
	public MinetraSegmentIf createSegmentWithOptions(String nodeName, String id, String path, 
	                                               long maxSize, boolean forceCreateOnPrimary, boolean liSegment) {	
	    
	    return createSegmentFull(nodeName, id, path, maxSize, 1, forceCreateOnPrimary, liSegment);									
	}
	
	public MinetraSegmentIf createSegmentFull(String nodeName, String id, String path, 
            long maxSize, int segmType, boolean forceCreateOnPrimary, boolean liSegment) {
	    // The role check is skipped for li segments; internal structures are then built only when
	    // the new segment is not temporary, so a temporary li segment comes back without them.
	    if(!liSegment)
	        checkSuperUserOrAdministrator();

	    SegmentBase segmentRef = getSession().createSegment(nodeName, 
                this, 
                id, 
                path, 
                maxSize,
                segmType,
                forceCreateOnPrimary);
	    
	    if(!segmentRef.isTemporary() && liSegment)
	        getSession().createSegmentInternalStructures(segmentRef, liSegment, true);	        
	    
	    return segmentRef;
	}
	
	public MinetraSegmentIf createTemporaryDataSegment(String id, String path, long maxSize) { 
		checkSuperUserOrAdministrator();

		return getSession().createTemporaryDataSegment(this, id, path, maxSize);
	}
	
	public SegmentBase getDefaultDataSegment(){
		// Passes useDefault as true, unlike getExistingSegment, which passes false.
		return openSegment("default", true);
	}
	
	public boolean hasSegment(String id) {
		// Existence is tested by opening the segment: only the SEGMENT_ID_UNKNOWN error means
		// false, and any other error is rethrown to the caller.
		try {			
			getExistingSegment(id);
			return true;
		} catch(MinetraException xe) {
			if (xe.getErrorCode() == MinetraException.SEGMENT_ID_UNKNOWN) {
				return false;
			} else {
				throw xe;	
			}
		}
	}
	
	public SegmentBase getExistingSegment(String id) {
		// The default file is fetched only as a probe and its value is dropped.
		SegmentBase segment = openSegment(id, false);
		// throws if the segment cannot be opened
		segment.getDefaultFile();
		return segment;
	}
	
	public IterableIterator<? extends SegmentBase> getSegments() {
		return getSession().getSegments(this);
	}

	/**
	 * Only attached and usable segments, as the session reports them; the page checks and
	 * containsPage use this set, while getSegments returns every segment the session lists for
	 * this database.
	 */
	IterableIterator<? extends SegmentBase> getUsableSegments() {
		return getSession().getAttachedAndUsableSegments(this);
	}

	public Collection<String> getAllLibraries(String nodeName) {
		return getSession().getAllLibraries(this, nodeName);
	}
	
	public MinetraDeserializeOptionsIf createDeserializerOptions() {
		return new DeserializeOptions();
	}
	
	public void deserializeRootLibrary(InputStream input) throws IOException {
		deserializeRootLibrary(input, null);
	}
	
	/**
	 * Only an administrator may replace the root library, inside a critical section. The stream
	 * must hold a library node, otherwise a format error is thrown; the old root is registered as
	 * external before the reference is switched.
	 */
	public void deserializeRootLibrary(InputStream input, MinetraDeserializeOptionsIf options) throws IOException {
		checkAdministrator();

		beginCriticalSection();
		com.minetra.dom.DomBasicLibraryChild lc = com.minetra.dom.DomLibrary.deserializeLibraryChild(input, this, null, options);
		if (lc.getNodeType() != MinetraNodeIf.LIBRARY_NODE){
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
		com.minetra.dom.DomLibrary oldroot = getNodeRef();
		oldroot.registerAsExternal();
		com.minetra.dom.DomLibrary newroot = (com.minetra.dom.DomLibrary) lc;
		// The new root's lock with its parent is cleared and, after the switch, a local catalog is
		// added when it has none.
		newroot.clearLockWithParent();
		setNodeRef(newroot);
		if (!newroot.hasLocalCatalog()){
			newroot.addLocalCatalog();
		}
		endCriticalSection();
	}
	
	public void serializeUsers(OutputStream out) throws IOException {
		checkAdministrator();
		// Writes the user store through getDocumentRef, the checked read, rather than the
		// unchecked one used elsewhere.
		getDocumentRef().serialize(out);
	}
	
	public void deserializeUsers(InputStream input) throws IOException {
		deserializeUsers(input, null);
	}
	
	public void deserializeUsers(InputStream input, MinetraDeserializeOptionsIf options) throws IOException {
		checkAdministrator();
		
		beginCriticalSection();
		
		com.minetra.dom.DomBasicLibraryChild lc = com.minetra.dom.DomLibrary.deserializeLibraryChild(input, this, null, options);
		// Two shape checks: the stream must hold a document node, and its document element must be
		// named root, matching what createDatabase builds; the old store is then registered as
		// external and replaced.
		if (lc.getNodeType() != Node.DOCUMENT_NODE) {
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
		DomDocument doc = (DomDocument) lc;		
		if (!("root".equals(doc.getDocumentElement().getLocalName()))) {
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
		DomDocument olddoc = getDocumentRef();
		olddoc.registerAsExternal();
		setDocumentRef(doc);
		endCriticalSection();
	}

	/**
	 * Builds an empty DOM document from the default JAXP factory and returns null when the parser
	 * cannot be configured.
	 */
	private static Document createConfigDocument(){
		try {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
		} catch (ParserConfigurationException e) {
			return null;
		}
	}
	
	/**
	 * Builds a minetra-clustering document with a comment naming the database, then one segment
	 * element for each segment. The default file's max-size and path go on the segment element
	 * itself and every other file becomes a child file element; for example a segment with default
	 * file a and extra file b yields a segment element with a's attributes holding one file
	 * element for b.
	 */
	public org.w3c.dom.Document getConfigurationFile(){
		checkSuperUserOrAdministrator();
		Document doc = createConfigDocument(); 
	    Element root = doc.createElement("minetra-clustering");
	    doc.appendChild(root);
	    
	    // add comment before the root element
	    Comment comment = doc.createComment("Configuration file of database " + this.getName() + ".");
	    doc.insertBefore(comment, root);
	    
	    for(SegmentBase segment : getSegments()){    	    	
	    	Element segElement = doc.createElement("segment");
	    	segElement.setAttribute("id", segment.getId());
	    	segElement.setAttribute("temporary", String.valueOf(segment.isTemporary()));
	    	MinetraFileIf defaultFile = segment.getDefaultFile();
	    	for(MinetraFileIf segFile : segment.getFiles()){
	    		Element fileElement;
	    		// Files are matched to the default file by equal file name, not by object
	    		// identity.
	    		if(defaultFile.getFileName().equals(segFile.getFileName())){
		    		fileElement = segElement;
	    		}else{
	    			fileElement = doc.createElement("file");
	    			segElement.appendChild(fileElement);
	    		}	    		
	    		fileElement.setAttribute("max-size", String.valueOf(segFile.getMaxFileSize()));
	    		// The path attribute is left out when the file has no path name.
	    		if(segFile.getPathName() != null){
	    			fileElement.setAttribute("path", segFile.getPathName());
	    		}
	    	}
	    	root.appendChild(segElement);
	    }

		return doc;
	}
	
	/**
	 * Only an administrator gets a checker, which the session supplies for this database.
	 */
	public com.minetra.kernel.KernelConsistencyChecker createConsistencyChecker(){
        checkAdministrator();
		return getSession().getConsistencyChecker(this);
	}
	
	public boolean checkPagesConsistency(com.minetra.util.ReportPrinter ccpw){
		ccpw.printBanner("Database id=" + getName() + 
				" administrative, free and data pages consistency report.");		

		// One page list is shared by all four passes, in a fixed order: free pages, administration
		// pages, pages reachable from the root library, then the segment data pages checked
		// against what was marked. Any throwable from a pass prints a corruption report and
		// returns false.
		DbPagesList dbPagesList = new DbPagesList(this);
		try{
		    markFreePages(dbPagesList, "");
			markAdministrationPages(dbPagesList, "");	
			markRootLibraryPages(dbPagesList, "administration pages");
			markSegmentDataPages(dbPagesList);
		}catch(Throwable e){
			ccpw.println("corrupted database, name=" + getName());
			ccpw.println(e.toString());
			ccpw.printFailed();
			return false;
		}

		ccpw.printConsistent("free, data and administrative pages");
		return true;
	}

	private void markAdministrationPages(DbPagesList dbPagesList, String markedStructures) {
		IterableIterator<? extends SegmentBase> segments = getUsableSegments();
		while(segments.hasNext()){
		    SegmentBase segment = segments.next();
		    // The marked and checking labels are set again before each segment, so every report
		    // line names the pass it came from.
		    dbPagesList.setMarkedStructure(markedStructures);
			dbPagesList.setCheckingStructure("segments administration pages");		    
		    segment.markAdministrationPagesList(dbPagesList);
		}
    }
	
	private void markFreePages(DbPagesList dbPagesList, String markedStructures){
	    IterableIterator<? extends SegmentBase> segments = getUsableSegments();
	    while (segments.hasNext()) {
	        SegmentBase segment = segments.next();
	        dbPagesList.setMarkedStructure(markedStructures);
	        dbPagesList.setCheckingStructure("segments free pages");
	        segment.markFreePagesList(dbPagesList);
	    }
	}
	
	/**
	 * Of the four passes, only this one skips reserved segments.
	 */
	private void markSegmentDataPages(DbPagesList dbPagesList){
		IterableIterator<? extends SegmentBase> segments = getUsableSegments();
		while(segments.hasNext()){
	    	SegmentBase segment = segments.next();
	    	if(segment.isReserved())
	    	    continue;
	    	segment.checkPagesByList(dbPagesList);
		}
	}
	
	/**
	 * Marks pages reachable from the user document, then from the root library, then the pages
	 * owned by this record itself, labelled with getDatabaseName.
	 */
	private void markRootLibraryPages(DbPagesList dbPagesList, String markedStructures) {
		dbPagesList.setMarkedStructure(markedStructures);
		dbPagesList.setCheckingStructure("data pages starting from root library");
		DomDocument userDoc = readDocumentRefUnchecked();
		userDoc.markBasicLibraryChildPagesList(dbPagesList);
		DomLibrary root = getNodeRef();
		root.markBasicLibraryChildPagesList(dbPagesList);
		markOwnerObjectDataPages(dbPagesList, getDatabaseName());
	}
	
	/**
	 * For a database named db1 this gives database name='db1'.
	 */
	private String getDatabaseName() {
		return "database name='" + getName() + "'";
	}
	
	/**
	 * Scans only the free-page lists of usable segments, so it is true just when the page is free
	 * in one of them, and false for a page in use.
	 */
	public boolean containsPage(long pageid) {
        IterableIterator<? extends SegmentBase> segments = getUsableSegments();
		while (segments.hasNext()) {
        	SegmentBase segment = segments.next();
        	if(segment.isPageInFreePagesList(pageid))
        		return true;
		}
        return false;
	}

    /**
     * Runs the action on the user document, then on the root library. Both always run, and the
     * result is true only when both pass, after which the consistent or failed line is printed;
     * exceptions are left to the caller.
     */
    private boolean runNodeCheck(com.minetra.util.ReportPrinter pw, NodeCheckAction action, String okMessage) {
        DomDocument userDoc = readDocumentRefUnchecked();
        boolean result = action.checkNode(userDoc, pw);
        DomLibrary root = getNodeRef();
        // Once either node has failed, the result stays false.
        result = !action.checkNode(root, pw) ? false : result;
        if (result)
            pw.printConsistent(okMessage);
        else
            pw.printFailed();
        return result;
    }

    public boolean checkPagesOwnerConsistency(com.minetra.util.ReportPrinter pw) {
        pw.printBanner("Database id=" + getName() +
                " pages owner consistency report.");
        try {
            return runNodeCheck(pw, new NodeCheckAction() {
                @Override
                public boolean checkNode(DomBasicLibraryChild node, com.minetra.util.ReportPrinter printer) {
                    // Per node, the node's own owner pages are checked and then this record's
                    // owner pages, so the latter check runs once for each of the two nodes.
                    boolean result = node.checkBasicLibraryChildOwnerPagesOwner(printer);
                    return !checkOwnerPagesOwner(getPageid(), printer, getName()) ? false : result;
                }
            }, "pages owner");
        } catch (Throwable t) {
            pw.println("exception happened during page owner consistency check " + t);
            pw.printFailed();
            return false;
        }
    }
	
	
	
    /**
     * basicCheck is handed to each node's index check. A NOT_SUPPORTED error is rethrown to the
     * caller, while any other exception is printed and reported as failed.
     */
    public boolean checkIndexesConsistency(com.minetra.util.ReportPrinter pw, final boolean basicCheck) {
        try {
            pw.printBanner("Database id=" + getName() + " indexes consistency report.");
            return runNodeCheck(pw, new NodeCheckAction() {
                @Override
                public boolean checkNode(DomBasicLibraryChild node, com.minetra.util.ReportPrinter printer) {
                    return node.checkIndexesConsistency(printer, basicCheck);
                }
            }, "indexes");                        
        } catch (MinetraException e) {
            if (e.getErrorCode() == MinetraException.NOT_SUPPORTED) {
                // this error is passed on to the caller instead of being reported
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
	
	public boolean checkDomNodesConsistency(com.minetra.util.ReportPrinter pw){
		pw.printBanner("Database id=" + getName() + " dom nodes consistency report.");
		try{
			return runNodeCheck(pw, new NodeCheckAction() {
            public boolean checkNode(DomBasicLibraryChild node, com.minetra.util.ReportPrinter printer) {
                // Null is passed as the first argument to each tree check; on an exception this
                // report also prints the stack trace, unlike the other checks.
                return node.checkDomNodesTreeConsistency(null, printer);
            }
        }, "dom nodes");
		}catch(Throwable t){
			pw.println("exception happened during dom nodes consistency check " + t);
			pw.printStackTrace(t);
			pw.printFailed();
			return false;
		}
	}

	@Override
	public void backupLibrary(Collection<MinetraLibraryIf> libraries, WritableByteChannel out) {
		// Every library must be detachable and read-only, and the first that is not throws with
		// the database name. The collection must not be empty, since the session comes from its
		// first element.
		assert (!libraries.isEmpty());
		for(MinetraLibraryIf library : libraries){
			if(!library.isDetachable()){
				throw new MinetraException(MinetraException.BACKUP_NON_DETACHABLE, getName());
			}
			if(library.getState() != MinetraLibraryIf.LibraryState.READ_ONLY){
				throw new MinetraException(MinetraException.BACKUP_NON_READONLY, getName());
			}
		}
		Session session = (Session)libraries.iterator().next().getSession();
		session.backupLibrary(libraries, out);
	}


    /**
     * A null path is ignored without the administrator check. Among detachable root segments, an
     * exact library path match is used at once; otherwise the longest library path that is a
     * proper ancestor wins. For /a/b/c with roots /a and /a/b, /a/b is chosen, while /ab never
     * matches because the character after /a is b.
     */
    public void setLibraryUsableByPath(String fullPath, boolean usable) {
        if(fullPath == null)
            return;
        checkAdministrator();
        SegmentBase seg   = null;
        SegmentBase ancestorSeg = null;
        int ancestorPathLength = 0;

        IterableIterator<? extends SegmentBase> it = getSegments();
        while (it.hasNext()) {
            seg = it.next();
            if(seg.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT){
                String libraryPath = seg.getLibraryPath();
                if(libraryPath != null && libraryPath.equals(fullPath)){
                    setLibraryUsableBySegmentId(seg.getId(), usable);
                    return;
                }else if(libraryPath != null && fullPath.startsWith(libraryPath) && fullPath.charAt(libraryPath.length()) == '/'){
                    // Two ancestors of one path with equal length would be the same path; the
                    // strict comparison keeps the first one seen.
                    assert libraryPath.length() != ancestorPathLength;
                    if(libraryPath.length() > ancestorPathLength){
                        ancestorPathLength = libraryPath.length();
                        ancestorSeg = seg;
                    }                    
                }
            }
        }
        // With no exact or ancestor match the call fails with CANNOT_MARK_USABLE.
        if(ancestorSeg != null)
            setLibraryUsableBySegmentId(ancestorSeg.getId(), usable);
        else
            throw new MinetraException(MinetraException.CANNOT_MARK_USABLE, "Cannot mark a nonexistent library or a non-detachable library which " +
                                                                                        "doesn't belong to any detachable ancestor as unusable/usable");
    }

    public void setLibraryUsableByPageId(long pageId, boolean usable) {
        checkAdministrator();
        // Maps the page to its data file and then to the segment, and carries on by segment id.
        String segmentId = getSession().getDatafileRef(pageId).getSegment().getId();
        setLibraryUsableBySegmentId(segmentId, usable);
    }

    public void setLibraryUsableBySegmentId(String segId, boolean usable) {
        checkAdministrator();
        String detachableRoot;

        // To make segments unusable, the id is used when it is itself a key of the session's
        // segment id map, otherwise the key the session finds for it. To make them usable, the
        // segment must exist and be a detachable root.
        if(!usable) {
            if(getSession().keyExistsInSegmentIdsMap(segId))
                detachableRoot = segId;
            else
                detachableRoot = getSession().findKeyInSegmentIdsMap(segId);
        }else{
            SegmentBase seg = getExistingSegment(segId);
            if(seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT)
                throw new MinetraException(MinetraException.CANNOT_MARK_USABLE, "Should provide a detachable root segment while setting from unusable to usable");
            detachableRoot = segId;
        }

        // No detachable root always ends in an error: a non-detachable segment gets its own
        // message, and a detachable one, expected to be a detach point or detached, gets the
        // detached message.
        if(detachableRoot == null){
            SegmentBase seg = getExistingSegment(segId);
            MinetraSegmentIf.SegmentUsage segUsage = seg.getUsage();
            if(segUsage != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && segUsage != MinetraSegmentIf.SegmentUsage.DETACHABLE)
                throw new MinetraException(MinetraException.CANNOT_MARK_USABLE, "Cannot mark a non-detachable segment as unusable/usable");
            assert seg.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT || seg.getState() == MinetraSegmentIf.SegmentState.DETACHED;
            throw new MinetraException(MinetraException.CANNOT_MARK_USABLE, "Cannot mark a detached segment as unusable/usable");
        }

        // Every segment the session ties to the root is opened, throwing if it cannot be, and
        // flagged; the second argument is true only when making them unusable.
        for(String seg : getSession().getAllSegmentIdsForOwnerLibrary(detachableRoot, !usable)){
            getExistingSegment(seg).setUsable(usable);
        }
    }

    /* (non-Javadoc)
     * @see com.minetra.core.interfaces.MinetraDatabaseIf#getAllUnusableLibraries()
     */
    @Override
    public Collection<String> getAllUnusableLibraries() {
        return getSession().getAllUnusableLibraries(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexes() {
        // The session call takes no database argument here, unlike the other lookups.
        return getSession().getAllUnusableExternalIndexesWithFullInfo();
    }


    @Override
    public IterableIterator<? extends SegmentBase> getReservedSegments() {
        return getSession().getReservedSegments(this);
    }
    
    @Override
    public Collection<String> removeReservedSegments() {
        // Passes a null library path to the session, so no path validation happens on this
        // overload.
        return getSession().removeReservedSegments(this, null);
    }

    @Override
    public Collection<String> removeReservedSegments(String libraryPath) {
        // The path needs one or more parts, each a slash and at least one character other than
        // slash or hash: /lib/sub passes, while lib, /lib/ and /a#b are rejected.
        if(!Pattern.matches("(/[^/#]+)+", libraryPath))
            throw new MinetraException(MinetraException.INVALID_PATH, 
                    "Library path not in correct format: " + libraryPath);
        return getSession().removeReservedSegments(this, libraryPath);
    }

	@Override
	public Collection<String> cleanLuceneIndexesSegments() {
		// Starts from the root library's list, which is added to in place; getRootLibrary refuses
		// the super user, and the id set is a copy taken before the loop.
		Collection<String> result = getRootLibrary().cleanLuceneIndexesSegments();
		Set<String> ids = Sets.newHashSet(result);
		for (SegmentBase segmRef : getSegments()) {
			String id = segmRef.getId();
			// Ids already returned by the root library are skipped, so each segment is scheduled
			// for deletion and listed only once. Reserved segments, and those that are not both
			// empty and without their Lucene index, are never touched.
			if (!segmRef.isReserved() && id.contains("luceneblobs") && segmRef.isEmptyAndLuceneIndexDeleted() && !ids.contains(id)) {
				getSession().addLuceneSegmentDelete(id);
				result.add(id);
			}
		}
		return result;
	}

	/**
     * inheritDoc
     */
    @Override
    public MinetraSegmentIf getDefaultSegment()  {
        return getDefaultDataSegment();
    }

    /**
     * inheritDoc
     */
    @Override
    public SegmentBase getSegment(String id) {
        return getExistingSegment(id);
    }

    /**
     * inheritDoc
     */
    @Override
    public MinetraConsistencyCheckerIf getConsistencyChecker() {
        // Goes through createConsistencyChecker, so the administrator check applies.
        return createConsistencyChecker();
    }

	@Override
	public com.minetra.dom.DomLibrary getRoot() {
		// Goes through getRootLibrary, so the super user is refused here too.
		return getRootLibrary();
	}

	/**
	 * A check that runNodeCheck applies to the user document and then to the root library,
	 * returning false on failure.
	 */
	private interface NodeCheckAction {
        boolean checkNode(DomBasicLibraryChild node, com.minetra.util.ReportPrinter printer);
    }
}
