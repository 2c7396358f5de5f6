/*
 * Lists library children for the "ls" and "ll" commands. processTargets reads the options, prints
 * a header row when details are requested, then visits each target in one of three ways: its whole
 * subtree, the target itself, or its direct children. Every visited child passes through
 * printEntry, which drops entries that fail the type filter and then prints either a tab-separated
 * detail row through printDetails or a short or long single line. The column order written by
 * printDetails must match COLUMN_NAMES.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.UnitsUtil;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Lists the contents of the target libraries, or the targets themselves.
 */
public class Ls extends PathCommand {

	/** Creates a new instance. */
	Ls(boolean longFormat) {
		// The flag decides both the help text and, through getCommandName, which of the two
		// registered names this instance answers to.
		super("lists database objects, " + (longFormat ? "some attributes" : "item names only") + " by default", false, true);
		this.longFormat = longFormat;
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addValueOption(OptionDeclaration.TYPE_OPTION,
				"only list contents of the given type. Must be one of document, library, or detachable (only list detachable library children)");
		addFlagOption(OptionDeclaration.RECURSIVE_OPTION, "list contents recursively, printing full paths for each document/library");
		addFlagOption(OptionDeclaration.DETAILS_OPTION, "print detailed properties in columns separated by tabs.");
		addFlagOption(OptionDeclaration.LIBRARY_OPTION, "show individual directories, not their contents.");
	}

	@Override
	String getCommandName() {
		return this.longFormat ? "ll" : "ls";
	}

	@Override
	protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws MinetraToolException {
		// VERBOSE_OPTION also turns on the long layout, so "ls" with that option prints the same
		// lines as "ll".
		boolean longFormat = this.longFormat || context.getBooleanOption(OptionDeclaration.VERBOSE_OPTION);
		final boolean printDetails = context.getBooleanOption(OptionDeclaration.DETAILS_OPTION);
		final boolean recursive = context.getBooleanOption(OptionDeclaration.RECURSIVE_OPTION);
		boolean showLibraries = context.getBooleanOption(OptionDeclaration.LIBRARY_OPTION);
		String typeName = context.getOptionValue(OptionDeclaration.TYPE_OPTION);
		Type type = Type.ANY;
		if (typeName != null) {
			try {
				// Upper-casing maps user input such as "document" to DOCUMENT; "any" is accepted
				// too, because ANY is a constant, even though the error message does not list it.
				type = Type.valueOf(typeName.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new MinetraToolException("Unknown type, must be one of document, library, or detachable");
			}
		}
		// The header is written once, before any target is visited, so it appears even when no
		// entry passes the filter.
		if (printDetails) {
			LibraryChildFormatter.TableRow fielder = new LibraryChildFormatter.TableRow();
			for (String column : COLUMN_NAMES) {
				fielder.appendColumn(column);
			}
			context.log(fielder.toString());
		}
		for (MinetraLibraryChildIf target : targets) {
			if (recursive) {
				// FILTER_REJECT makes the walker skip a node together with its subtree, so nodes
				// that are not library children, and everything below them, are never visited.
				TreeWalker walker = target.createTreeWalker(target, NodeFilter.SHOW_ALL, new NodeFilter() {
					@Override
					public short acceptNode(Node n) {
						return (n instanceof MinetraLibraryChildIf) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
					}
				}, false);

				MinetraLibraryChildIf next;
				// nextNode starts after the root, so the target itself is not printed, only its
				// descendants, each with its full path.
				while ((next = (MinetraLibraryChildIf) walker.nextNode()) != null) {
					printEntry(context, next, longFormat, printDetails, type, recursive);
				}
			} else if (showLibraries || target.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
				printEntry(context, target, longFormat, printDetails, type, recursive);
			} else {
				// 201 is the library node type: list its children
				for (MinetraLibraryChildIf child : ((MinetraLibraryIf) target).getChildren()) {
					printEntry(context, child, longFormat, printDetails, type, recursive);
				}
			}
		}
	}

	private void printEntry(CommandContext context, MinetraLibraryChildIf child, boolean longFormat, boolean printDetails, Type filterType,
			boolean printFullPath) {
		// The type filter only hides entries and does not limit traversal, so in recursive mode a
		// rejected library's descendants are still visited and may still print.
		switch (filterType) {
		case DOCUMENT:
			// BLOB_NODE is the external (non-XML) document node type
			if (child.getNodeType() != Node.DOCUMENT_NODE && child.getNodeType() != MinetraNodeIf.BLOB_NODE) {
				return;
			}
			break;
		case LIBRARY:
			if (child.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
				return;
			}
			break;
		case DETACHABLE:
			// The node type is checked before the cast; because || short-circuits, isDetachable is
			// only called on libraries.
			if (child.getNodeType() != MinetraNodeIf.LIBRARY_NODE || !((MinetraLibraryIf) child).isDetachable()) {
				return;
			}
			break;
		default:
			break;
		}

		StringBuilder desc = new StringBuilder();
		if (printDetails) {
			printDetails(context, child);
		} else {
			// The long line has a 'd' or '-' type marker, the owner, group and other access
			// strings, the owner and group names, the size and the modification date, followed by
			// the name or full path.
			if (longFormat) {
				if (child.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
					desc.append("d");
				} else {
					desc.append("-");
				}
				MinetraAuthorityIf authority = child.getAuthority();

				desc.append(LibraryChildFormatter.getAccessString(authority.getOwnerAuthority()));
				desc.append(LibraryChildFormatter.getAccessString(authority.getGroupAuthority()));
				desc.append(LibraryChildFormatter.getAccessString(authority.getOtherAuthority()));
				desc.append(" ");

				MinetraUserIf owner = authority.getOwner();
				// "%-13s" pads short names on the right to 13 characters and leaves longer names
				// whole, so later columns shift for long names.
				desc.append(String.format("%-13s", owner != null ? owner.getName() : ""));
				desc.append(" ");

				MinetraGroupIf group = authority.getGroup();
				desc.append(String.format("%-13s", group != null ? group.getName() : ""));
				desc.append(" ");

				desc.append(getHumanSize(child));
				desc.append(" ");

				desc.append(LibraryChildFormatter.DATE_FORMAT.format(child.getLastModified()));
				desc.append(" ");
			}

			if (printFullPath) {
				desc.append(child.getFullPath());
			} else {
				desc.append(getEntryName(child));
			}
		}
		context.log(desc.toString());
	}

	/**
	 * Logs a tab separated line with detailed information on the library or document.
	 *
	 * @param libraryChild the document or library child to print the details for
	 */
	private void printDetails(CommandContext context, MinetraLibraryChildIf libraryChild) {
		// Exactly 17 columns are appended here, in the same order as COLUMN_NAMES, so each value
		// lines up with the header printed by processTargets.
		LibraryChildFormatter.TableRow fd = new LibraryChildFormatter.TableRow();

		fd.appendColumn(LibraryChildFormatter.nameOrId(libraryChild));
		fd.appendColumn(libraryChild.getDescription());
		MinetraAuthorityIf authority = libraryChild.getAuthority();
		MinetraUserIf owner = authority.getOwner();
		fd.appendColumn(owner != null ? owner.getName() : null);
		fd.appendColumn(LibraryChildFormatter.getAccessString(authority.getOwnerAuthority()));
		MinetraGroupIf group = authority.getGroup();
		fd.appendColumn(group != null ? group.getName() : null);
		fd.appendAccess(authority.getGroupAuthority());
		fd.appendAccess(authority.getOtherAuthority());
		fd.appendDate(libraryChild.getCreated());
		fd.appendDate(libraryChild.getLastModified());
		fd.appendColumn(libraryChild.getFullPath());
		fd.appendColumn(LibraryChildFormatter.describeOptions(libraryChild));
		// The byte count is storage pages times page size; for example, 10 pages of 4096 bytes
		// give 40960 bytes before formatting.
		String size = UnitsUtil.bytesToHumanReadableString(libraryChild.getStoragePages() * libraryChild.getSession().getDriver().getPageSize());
		fd.appendColumn(size);
		if (libraryChild.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
			MinetraLibraryIf library = (MinetraLibraryIf) libraryChild;
			// A detachable library lists all of its segment IDs in array form, and any other
			// library shows only its own segment's ID.
			fd.appendColumn(library.isDetachable() ? Arrays.toString(library.getAllSegmentIds().toArray()) : libraryChild.getSegment()
					.getId());
			fd.appendColumn(library.getChildSegmentId());
			fd.appendColumn(library.getState().toString().toLowerCase());
			// The column is headed "Searchable", so the stored non-searchable flag is negated.
			fd.appendColumn(String.valueOf(!library.getNonSearchable()));
			fd.appendColumn(library.getBindingNodes(false).toString());
		} else {
			// Documents get five empty columns so the row keeps the same width as the header.
			fd.appendColumn(null);
			fd.appendColumn(null);
			fd.appendColumn(null);
			fd.appendColumn(null);
			fd.appendColumn(null);
		}

		context.log(fd.toString());
	}

	private String getEntryName(MinetraLibraryChildIf child) {
		String name = child.getName();
		if (name == null) {
			// Unnamed children are shown by ID, for example "id:42".
			return "id:" + child.getId();
		} else {
			return name;
		}
	}

	private String getHumanSize(MinetraLibraryChildIf child) {
		long bytes = child.getStoragePages() * child.getSession().getDriver().getPageSize();
		return UnitsUtil.bytesToHumanReadableString(bytes);
	}

	/** The type of child to list. */
	private enum Type {
		/**
		 * ANY is the default when TYPE_OPTION is absent and lets every entry through printEntry's
		 * filter.
		 */
		ANY, LIBRARY, DOCUMENT, DETACHABLE

	}

	/**
	 * Whether items print (some) properties by default.
	 */
	private final boolean longFormat;

	/**
	 * The names of the output columns (if printDetails is true).
	 */
	private static final String[] COLUMN_NAMES = { "Name", "Description", "Owner", "OwnerAccess", "Group", "GroupAccess", "OtherAccess", "Created",
			"LastModified", "FullPath", "Options", "Size", "SegmentIds", "ChildSegmentId", "State", "Searchable", "Bindings" };
}
