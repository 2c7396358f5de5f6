/*
 * Resolves slash-separated paths through a tree of libraries and their children, and runs XPointer
 * queries against the resolved node. execute splits the input into a path part and a query part,
 * resolvePath walks the path one step at a time from a root picked by findQueryRoot, and
 * resolvePathStep maps each step to a child, the owner library or the node itself. A step may
 * carry a version suffix after the double hash, which resolveVersionStep turns into that version's
 * library child. All members are static and the class cannot be instantiated.
 */
package com.minetra.query;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.Version;
import com.minetra.versioning.VersionSpace;

import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

public final class MinetraFullPathXPointerQuery {

	private final static String ID_PREFIX = "id:";

	private final static String CURRENT_NODE = ".";

	private final static String PARENT_NODE = "..";

	private final static String PATH_SEPARATOR = "/";

	private final static String XPOINTER_SEPARATOR = "#";

	public final static String VERSION_SEPARATOR = "##";

	private final static String XPOINTER_START = "xpointer(";

	private MinetraFullPathXPointerQuery() {
	}

	private static DomBasicLibraryChild resolvePathStep(final DomBasicLibraryChild context, String step) {
		DomBasicLibraryChild result = null;

		if (step.equals(CURRENT_NODE)) {
			result = context;
		} else if (step.equals(PARENT_NODE)) {
			result = context.getOwnerLibrary();
		} else if (context instanceof DomLibrary) {
			// The prefix test ignores case, so "ID:7" works; substring(3) drops the three prefix
			// characters, and a non-numeric rest leaves the result null.
			if (step.toLowerCase(Locale.ENGLISH).startsWith(ID_PREFIX)) {
				try {
					result = ((DomLibrary) context).get(Long.parseLong(step.substring(3)));
				} catch (NumberFormatException nfe) {
				}
			} else {
				result = ((DomLibrary) context).get(step);
			}
		}

		return result;
	}

	private static DomBasicLibraryChild findQueryRoot(DomBasicLibraryChild context, String path) {
		DomBasicLibraryChild result = context;

		if (path.startsWith(PATH_SEPARATOR)) {
			// go to the root if this is an absolute query

			while (result.getParentNodeInternal() != null) {
				result = result.getParentNodeInternal();
			}
		} else {
			// a relative, non-empty path starting at a document is resolved from the library containing it
			if (result instanceof MinetraDocumentIf && path.length() != 0 && result.getParentNodeInternal() != null) {
				result = result.getParentNodeInternal();
			}
		}

		return result;
	}

	public static DomBasicLibraryChild resolvePath(DomBasicLibraryChild context, final String path) {
		if (context == null) {
			throw new MinetraException(MinetraException.INVALID_CONTEXT);
		}

		// StringTokenizer drops empty tokens, so leading, trailing or doubled slashes add no
		// steps, and a path of "/" returns the root itself.
		final StringTokenizer pathSteps = new StringTokenizer(path, PATH_SEPARATOR);
		DomBasicLibraryChild targetLibraryChild = findQueryRoot(context, path);

		while (pathSteps.hasMoreTokens()) {
			String step = pathSteps.nextToken();
			String originalStep = step;
			String versionId = null;

			// Example: step "doc##v2" resolves "doc" first and then its version "v2"; errors
			// report the whole original step.
			final int versionIdPos = step.indexOf(VERSION_SEPARATOR);
			if (versionIdPos != -1) {
				versionId = step.substring(versionIdPos + VERSION_SEPARATOR.length(), step.length());
				step = step.substring(0, versionIdPos);
			}

			targetLibraryChild = resolvePathStep(targetLibraryChild, step);

			if (targetLibraryChild == null) {
				throw new MinetraException(MinetraException.INVALID_PATH, path, originalStep);
			}

			if (versionId != null) {
				targetLibraryChild = resolveVersionStep(targetLibraryChild, versionId, path, originalStep);
			}
		}

		return targetLibraryChild;
	}

	public static DomBasicLibraryChild resolveVersionStep(DomBasicLibraryChild targetLibraryChild, final String versionId) {
		return resolveVersionStep(targetLibraryChild, versionId, null, null);
	}

	private static DomBasicLibraryChild resolveVersionStep(DomBasicLibraryChild targetLibraryChild, final String versionId,
			final String path, String step) {
		// Only versioned children can take a version suffix.
		if (targetLibraryChild.getMinetraVersion() == null) {
			throw new MinetraException(MinetraException.INVALID_PATH, path, step + " which points to a version of a library child that is not versioned");
		}

		final VersionSpace versionSpace = targetLibraryChild.getMinetraVersion().getVersionSpace();
		// Labels are tried before ids, so a label that equals another version's id wins.
		Version foundVersion = versionSpace.getVersionByLabel(versionId);
		if (foundVersion == null) {
			foundVersion = versionSpace.getVersionById(versionId);
		}

		if (foundVersion == null) {
			throw new MinetraException(MinetraException.INVALID_PATH, path, step + " which points to a non existing version of the library child");
		} else {
			targetLibraryChild = foundVersion.getAsLibraryChild();
		}

		return targetLibraryChild;
	}

	private static IterableIterator<MinetraLocationIf> createIteratorAdapter(final MinetraLocationIteratorIf locationIterator) {
		return new AbstractIterableIterator<MinetraLocationIf>() {
			@Override
			public boolean hasNext() {
				return locationIterator.hasNext();
			}

			@Override
			public MinetraLocationIf next() {
				return locationIterator.next();
			}
		};
	}

	private static IterableIterator<MinetraLocationIf> createSingleNodeIterator(final MinetraLocationIf node) {
		return IteratorWrapper.wrap(Collections.singletonList(node).iterator());
	}

	public static IterableIterator<MinetraLocationIf> execute(DomBasicLibraryChild contextNode, final String queryAndPathExpression) {
		String path = null;
		String queryExpression = null;

		int startLookingForXPointerPart = 0;
		// The hash search starts after the version separator so that its own hashes are not taken
		// as the query boundary; for "lib/doc##v2#xpointer(//a)" the hash at index 11 splits path
		// "lib/doc##v2" from query "xpointer(//a)".
		final int versionIdStart = queryAndPathExpression.indexOf(VERSION_SEPARATOR);
		if (versionIdStart != -1) {
			startLookingForXPointerPart = versionIdStart + VERSION_SEPARATOR.length();
		}
		final int xpointerQueryStart = queryAndPathExpression.indexOf(XPOINTER_SEPARATOR, startLookingForXPointerPart);
		if (xpointerQueryStart != -1) { // found this pattern: <path>#<queryExpression>
			path = queryAndPathExpression.substring(0, xpointerQueryStart);
			queryExpression = queryAndPathExpression.substring(xpointerQueryStart + 1, queryAndPathExpression.length());
		} else if (queryAndPathExpression.indexOf(XPOINTER_START) != -1) { // just expression
			queryExpression = queryAndPathExpression;
		} else { // just path expression
			path = queryAndPathExpression;
		}

		IterableIterator<MinetraLocationIf> result = null;

		if (path != null) {
			contextNode = resolvePath(contextNode, path);
		}

		if (queryExpression != null) {
			// The query's location iterator is wrapped so that hasNext and next are forwarded to
			// it on demand.
			result = createIteratorAdapter(contextNode.executeXPointerQuery(queryExpression).getLocationSetValue());
		} else if (path != null) {
			// A pure path yields a one-element iterator holding the resolved node.
			return createSingleNodeIterator(contextNode);
		}

		return result;
	}
}
