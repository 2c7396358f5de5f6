/*
 * Resolves slash-separated library paths to library children and runs optional XPointer queries
 * against the result. queryIterator splits its input into a path part and a query part.
 * resolvePath picks a start node with resolveRoot, then applies resolveStep once per token, and
 * swaps in a named version through resolveVersionChild when a step carries a "##" suffix. The
 * answer comes back as an IterableIterator holding either the one resolved child or the locations
 * found by the query.
 */
package com.minetra.xDB_10_3_0;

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

/**
 * Helper class for library path related util methods.
 */
public final class LibraryPaths {
  private LibraryPaths() {
  }

  /**
   * Returns null when nothing matches, when an "id:" suffix is not a number, or when the context
   * is not a DomLibrary; resolvePath turns null into error 1015.
   */
  private static DomBasicLibraryChild resolveStep(DomBasicLibraryChild context, String step) {
    // "." and ".." work from any context, but a name or id step only works from a DomLibrary. ".."
    // yields whatever getOwnerLibrary returns, so if that is null, resolvePath reports the step as
    // invalid.
    DomBasicLibraryChild result = null;
    if (step.equals(".")) {
      result = context;
    } else if (step.equals("..")) {
      result = context.getOwnerLibrary();
    } else {
      // Normal case: find child of library whose name or id is exactly
      // the given string (we do not trim anything from this step)
      if (context instanceof DomLibrary) {
        // The prefix test ignores case, so "ID:42" and "id:42" both look up id 42. The rest of the
        // text is parsed as given, so "id: 42" fails to parse and gives null.
        if (step.toLowerCase(Locale.ENGLISH).startsWith("id:")) {
          try {
            result = ((DomLibrary) context).get(Long.parseLong(
                    step.substring(3)));
          } catch (NumberFormatException e) {
            // Probably garbage: return null
          }
        } else {
          result = ((DomLibrary) context).get(step);
        }
      }
    }
    return result;
  }

  private static DomBasicLibraryChild resolveRoot(DomBasicLibraryChild context, String path) {
    DomBasicLibraryChild result = context;
    // An absolute path climbs owner links to the topmost library, and StringTokenizer later drops
    // the empty segment before the leading slash.
    if (path.startsWith("/")) {
      while (result.getOwnerLibrary() != null) {
        result = result.getOwnerLibrary();
      }
    } else if ((result instanceof MinetraDocumentIf) && path.length() != 0) {
      // If we start at a document, and we have an actual relative path
      // (as opposed to nothing but xpointers) then find the library that
      // document is mounted in.
      if (result.getOwnerLibrary() != null) {
        result = result.getOwnerLibrary();
      }
    }
    return result;
  }

  public static DomBasicLibraryChild resolvePath(DomBasicLibraryChild context, String path) {
    if (context == null) {
      throw new MinetraException(MinetraException.INVALID_CONTEXT);
    }
    // StringTokenizer skips empty tokens, so "a//b" resolves like "a/b", and a path made only of
    // slashes resolves to the root itself.
    StringTokenizer pathSteps = new StringTokenizer(path, "/");
    DomBasicLibraryChild targetLibraryChild = resolveRoot(context, path);
    while (pathSteps.hasMoreTokens()) {
      String step = pathSteps.nextToken();
      String originalStep = step;
      String versionId = null;
      // "report.xml##v2" resolves "report.xml" first and then its version "v2". Only the first
      // "##" splits the step, so anything after it, including a second "##", becomes the version
      // id.
      int versionIdPos = step.indexOf("##");
      if (versionIdPos != -1) {
        versionId = step.substring(versionIdPos + "##".length(),
                                   step.length());
        step = step.substring(0, versionIdPos);
      }
      targetLibraryChild = resolveStep(targetLibraryChild, step);
      if (targetLibraryChild == null) {
        // originalStep keeps any version suffix, so the error names the step as it was written.
        throw new MinetraException(MinetraException.INVALID_PATH, path, originalStep);
      }
      if (versionId != null) {
        targetLibraryChild = resolveVersionChild(targetLibraryChild, versionId, path, originalStep);
      }
    }

    return targetLibraryChild;
  }

  public static DomBasicLibraryChild resolveVersion(DomBasicLibraryChild targetLibraryChild, String versionId) {
    return resolveVersionChild(targetLibraryChild, versionId, null, null);
  }

  private static DomBasicLibraryChild resolveVersionChild(DomBasicLibraryChild targetLibraryChild, String versionId,
                                              String path, String step) {
    // When reached through resolveVersion, path and step are null, so the messages then contain
    // the text "null".
    if (targetLibraryChild.getMinetraVersion() == null) {
      throw new MinetraException(MinetraException.INVALID_PATH, path,
                               step + " which points to a version of a library child that is not versioned");
    }

    VersionSpace versionSpace = targetLibraryChild.getMinetraVersion().getVersionSpace();
    // Labels are tried before ids, so a label that equals another version's id selects the
    // labelled version.
    Version foundVersion = versionSpace.getVersionByLabel(versionId);
    if (foundVersion == null) {
      foundVersion = versionSpace.getVersionById(versionId);
    }
    if (foundVersion == null) {
      throw new MinetraException(MinetraException.INVALID_PATH, path,
                               step + " which points to a non existing version of the library child");
    }
    return foundVersion.getAsLibraryChild();
  }

  private static IterableIterator<MinetraLocationIf> wrapIterator(
          final MinetraLocationIteratorIf locationIterator) {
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

  private static IterableIterator<MinetraLocationIf> singleIterator(MinetraLocationIf node) {
    // Yields exactly one element: the resolved child.
    return IteratorWrapper.wrap(Collections.singletonList(node).iterator());
  }

  public static IterableIterator<MinetraLocationIf> queryIterator(
          DomBasicLibraryChild contextNode, String queryAndPathExpression) {
    String path = null;
    String queryExpression = null;
    int startLookingForXPointerPart = 0;
    // The query separator is the first "#" after any "##" version marker. For example, in
    // "docs/a.xml##v1#xpointer(//x)" the "##" is at 10, so the search starts at 12 and splits at
    // 14 into path "docs/a.xml##v1" and query "xpointer(//x)".
    int versionIdStart = queryAndPathExpression.indexOf("##");
    if (versionIdStart != -1) {
      startLookingForXPointerPart = versionIdStart + "##".length();
    }
    int xpointerQueryStart = queryAndPathExpression.indexOf("#", startLookingForXPointerPart);
    if (xpointerQueryStart != -1) {
      // A leading "#" leaves an empty path, which resolvePath turns back into the context itself,
      // so "#xpointer(//x)" queries the context node.
      path = queryAndPathExpression.substring(0, xpointerQueryStart);
      queryExpression = queryAndPathExpression.substring(xpointerQueryStart + 1,
                                                         queryAndPathExpression.length());
    } else if (queryAndPathExpression.indexOf("xpointer(") != -1) {
      // Without any "#", an input containing "xpointer(" is taken whole as a query, and the
      // context is not moved.
      queryExpression = queryAndPathExpression;
    } else {
      path = queryAndPathExpression;
    }
    IterableIterator<MinetraLocationIf> result = null;
    if (path != null) {
      contextNode = LibraryPaths.resolvePath(contextNode, path);
    }
    if (queryExpression != null) {
      // The query runs against the node the path resolved to, or against the original context when
      // there was no path.
      result = wrapIterator(contextNode.executeXPointerQuery(queryExpression).getLocationSetValue());
    } else {
      if (path != null) {
        return singleIterator(contextNode);
      } // else we'll return null
    }
    return result;
  }
}
