/*
 * Rebuilds versioned documents under a library by replaying their versions into fresh documents.
 * repairVersions picks the start library, and repairLibrary then runs three phases in order: a
 * breadth-first scan that checks each versioned document with repairDocument and records an
 * old-to-new replacement, a pass that swaps every recorded document into its owner library, and a
 * pass that rebuilds the indexes of each touched library and its ancestors. Because swapping
 * starts only after the scan ends, an abort during the scan replaces no original document.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * repair-deserialized-versions: rebuilds the version history of versioned
 * documents that have been created through deserialization and replaces the
 * original documents with the rebuilt ones.
 */
public class RepairDeserializedVersionsCommand extends SessionTool {

	public RepairDeserializedVersionsCommand() {
		super("Repair versioned documents that have been created through deserialization", true, "Administrator");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addOptionalArgument(ArgumentDeclaration.TARGET_ARGUMENT, "target library");
		addFlagOption(OptionDeclaration.FORCE_OPTION,
				"force repair, skipping any resources that cannot be repaired");
	}

	@Override
	protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
		// Adapts the context log to RepairLogger, so the public repairVersions needs only a logger
		// and a session, not a CommandContext.
		RepairLogger logger = new RepairLogger() {
			@Override
			public void log(String event) {
				context.log(event);
			}
		};
		
		repairVersions(context.getArgument(ArgumentDeclaration.TARGET_ARGUMENT),
					   context.getBooleanOption(OptionDeclaration.FORCE_OPTION),
					   context.getLibrary(session),
					   logger,
					   session);
	}

	public void repairVersions(String targetPath, boolean force, MinetraLibraryIf current, RepairLogger logger
			,MinetraSessionIf session) {
		MinetraLibraryIf root = session.getDatabase().getRoot();
		MinetraLibraryIf target = root;
		// With no target the whole database is repaired from its root; a given path is resolved
		// relative to the current library and must name a library.
		if (targetPath != null) {
			MinetraLibraryChildIf newTarget = current.getByPath(targetPath);
			if (newTarget == null || newTarget.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, targetPath + " is not a library");
			}
			target = (MinetraLibraryIf) newTarget;
		}
		Queue<MinetraLibraryChildIf> queue = new LinkedList<MinetraLibraryChildIf>();
		queue.add(target);
		repairLibrary(queue, force, logger);
	}

	@Override
	protected boolean isRepairMode() {
		return false;
	}

	@Override
	String getCommandName() {
		return "repair-deserialized-versions";
	}

	private void repairLibrary(Queue<MinetraLibraryChildIf> queue, boolean force, RepairLogger logger) {
		
		logger.log("rebuilding documents");
		
		Map<MinetraLibraryChildIf, MinetraLibraryChildIf> replacements = new HashMap<MinetraLibraryChildIf, MinetraLibraryChildIf>();
		// Breadth-first walk: child libraries go to the back of the queue, while the documents of
		// the current library are checked at once.
		while (!queue.isEmpty()) {
			MinetraLibraryChildIf entry = queue.poll();
			if (isLibrary(entry)) {
				MinetraLibraryIf library = (MinetraLibraryIf) entry;
				for (MinetraLibraryChildIf child : library.getChildren()) {
					if (isLibrary(child)) {
						queue.add(child);
					}
					if (isRepairableDocument(child)) {
						// A false result is fatal only without force, and the exception is thrown
						// before any original document has been replaced.
						boolean fixed = repairDocument((MinetraDocumentIf) child, replacements, logger);
						if (!fixed) {
							logger.log(child.getFullPath() + " was not eligible for repair");
							if (!force) {
								throw new IllegalStateException(
										"found resource that could not be repaired, aborting. Use --force to skip any resources that cannot be repaired");
							}
						}
					}
				}
			}
		}

		Set<MinetraLibraryIf> librariesThatNeedIndexRebuild = new HashSet<MinetraLibraryIf>();
		
		logger.log("replacing documents");
		// replace all documents
		for (Map.Entry<MinetraLibraryChildIf, MinetraLibraryChildIf> replacement : replacements.entrySet()) {
			final MinetraLibraryChildIf oldChild = replacement.getKey();
			final MinetraLibraryChildIf newChild = replacement.getValue();
			final MinetraLibraryIf library = oldChild.getOwnerLibrary();

			// remove the old one
			markForIndexRebuild(library, librariesThatNeedIndexRebuild);
			// The new child comes first and the old one second, as in DOM; the old document is
			// then told it left the library, which needs the concrete DomDocument and DomLibrary
			// types.
			library.replaceChild(newChild, oldChild);
			// clean up the replaced document
			((DomDocument) oldChild).removedFromLibrary((DomLibrary) library);
		}
		
		logger.log("rebuilding indexes");
		// rebuild all indexes
		for (MinetraLibraryIf library : librariesThatNeedIndexRebuild) {
			// Every index of a marked library is passed to the adder through rebuildIndex, and
			// doAddIndexes runs once per library after all of them.
			final MinetraIndexAdderIf adder = library.getIndexAdder();

			for (MinetraIndexIf index : library.getIndexList().iterator()) {
				adder.rebuildIndex(index);
			}
			adder.doAddIndexes();
			
			logger.log("rebuilt indexes for library: " + library.getFullPath());
		}
	}
	
	/**
	 * Marks for index rebuild including any ancestors
	 */
	private void markForIndexRebuild(MinetraLibraryIf library, Set<MinetraLibraryIf> librariesThatNeedIndexRebuild) {
		// Walks up the owner chain and stops at the root, whose owner is null, or at the first
		// library already in the set, whose ancestors an earlier call has already added. Example
		// with documents in /a/b and /a/c: the first call adds b, a and the root; the second adds
		// c, finds a present and stops.
		MinetraLibraryIf current = library;
		boolean added;
		do {
			added = librariesThatNeedIndexRebuild.add(current);
			current = current.getOwnerLibrary();
		} while (added && current != null);
	}

	/**
	 * Records a rebuilt copy of the document if it is eligible for repair.
	 */
	private boolean repairDocument(MinetraDocumentIf child, Map<MinetraLibraryChildIf, MinetraLibraryChildIf> replacements,
			RepairLogger logger) {
		assert child.getMinetraVersion() != null;
		if (child.getOwnerLibrary() == null) {
			logger.log("document needs to be appened to a libary to be eligible for repair (" + child.getFullPath() + ")");
			return false;
		}
		MinetraVersionIf version = child.getMinetraVersion();
		MinetraVersionSpaceIf versionSpace = version.getVersionSpace();
		IterableIterator<? extends MinetraBranchIf> branches = versionSpace.getBranches();
		int numBranches = 0;
		// A document is rejected if the head of any branch shows a deleted predecessor; this runs
		// before the branch count, so a branched document with such a gap is reported as a
		// deletion.
		for (MinetraBranchIf branch : branches) {
			numBranches++;
			boolean noDeletions = hasNoDeletions(branch.getHeadLibraryChild().getMinetraVersion(), logger);
			if (!noDeletions) {
				return false;
			}
		}
		if (numBranches != 1) {
			logger.log("branched documents are not eligible for repair (" + child.getFullPath() + ")");
			return false;
		}
		if (child.getIndexList().iterator().hasNext()) {
			logger.log("document with document-level indexes are not eligible for repair (" + child.getFullPath() + ")");
			return false;
		}
		logger.log("going to fix: " + child.getFullPath());
		// Keyed by the original document, the map holds the head child of the rebuilt version,
		// which repairLibrary swaps in later.
		MinetraVersionIf reconstructed = reconstructVersion(child.getMinetraVersion());
		replacements.put(child, reconstructed.getHeadLibraryChild());
		return true;
	}

	private boolean hasNoDeletions(MinetraVersionIf version, RepairLogger logger) {
		MinetraVersionIf previous = version.getPreviousVersion();
		if (previous != null) {
			// Versions at the same depth (same number of dots) must have consecutive last numbers:
			// 1.3 after 1.2 passes, while 1.4 after 1.2 counts as a deletion. When the depths
			// differ, as with 1.2.1 after 1.2, no check is made.
			if (countDots(version) == countDots(previous)	&& parseVersionNumber(version) -1 != parseVersionNumber(previous)) {
				logger.log("previous version of " + version.getId() + " has been deleted. Versioned documents with deletions are not eligible for repair ("+version.getHeadLibraryChild().getFullPath() + ")");
				return false;
			}
		}
		return true;
	}

	private int countDots(MinetraVersionIf version) {
		String id = version.getId();
		int count = 0;
		// Counts '.' characters, which gives the depth of an id: 1.2.3 has 2.
		for (int i = 0 ; i < id.length() ; i++) {
			if (id.charAt(i) == '.') {
				count ++;
			}
		}
		return count;
	}

	private int parseVersionNumber(MinetraVersionIf version) {
		// Parses the text after the last dot: 1.12 gives 12, and an id with no dot gives
		// lastIndexOf -1, so the whole id is parsed.
		return Integer.parseInt(version.getId().substring(version.getId().lastIndexOf('.')+1));
	}

	private boolean isRepairableDocument(MinetraLibraryChildIf entry) {
		if (entry.getNodeType() == Node.DOCUMENT_NODE) {
			MinetraDocumentIf document = (MinetraDocumentIf) entry;
			// Documents whose version is missing or not queryable are skipped and do not count as
			// unrepairable.
			return document.getMinetraVersion() != null && document.getMinetraVersion().isQueryable();
		}
		return false;
	}

	private boolean isLibrary(MinetraLibraryChildIf entry) {
		return entry.getNodeType() == MinetraNodeIf.LIBRARY_NODE;
	}

	/**
	 * Iterates recursively over all versions of the document.
	 */
	private MinetraVersionIf reconstructVersion(MinetraVersionIf version) {
		// Recurses to the oldest version first, so the history is rebuilt from its root forward,
		// with one stack frame per version. Example with 1.1, 1.2, 1.3: 1.1 becomes a new
		// document, then 1.2 and 1.3 are each checked in on top of the rebuilt predecessor with
		// their original dates, and the rebuilt 1.3 is returned.
		MinetraVersionIf previousVersion = version.getPreviousVersion();
		if (previousVersion != null) {
			MinetraVersionIf newPrev = reconstructVersion(previousVersion);
			newPrev.checkOut();
			return newPrev.checkIn(version.getAsDocument(), version.getDate());
		}
		MinetraLibraryIf library = version.getHeadLibraryChild().getOwnerLibrary();
		// The oldest version becomes a new child of the head's owner library, takes the head's
		// name and is made versionable with its own date.
		MinetraLibraryChildIf newDoc = version.getAsLibraryChild(library);
		newDoc.setName(version.getHeadLibraryChild().getName());
		return newDoc.makeVersionable(true, version.getDate());
	}

	public interface RepairLogger {
		void log(String event);
	}

}
