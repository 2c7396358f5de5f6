/*
 * Resolves slash-separated paths through a tree of libraries and children and evaluates XPointer
 * fragments against the result. evaluate splits its input into a path and a query at the first "#"
 * that comes after any "##" version marker. resolvePath picks a starting node with resolveRoot,
 * walks each step with resolveStep, and goes through findVersion wherever a step carries a version
 * id. The resolved child then either runs the query or is returned as the only location.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

public final class XPointers
{

  private static final String ID_PREFIX = "id:";

  private static final String CURRENT_STEP = ".";

  private static final String PARENT_STEP = "..";

  private static final String PATH_SEPARATOR = "/";

  private static final String FRAGMENT_SEPARATOR = "#";

  public static final String VERSION_SEPARATOR = "##";

  private static final String XPOINTER_PREFIX = "xpointer(";

  private XPointers()
  {
    // UTILITY
  }

  /**
   * "." keeps the context and ".." goes to its parent entry. On a library, a step beginning with
   * "id:" in any case looks up a numeric child id, and every other step is a child name. A
   * non-numeric id, or a name step on a node that is not a library, yields null.
   */
  private static DomBasicLibraryChild resolveStep(final DomBasicLibraryChild context, final String step)
  {
    DomBasicLibraryChild result = null;
    if (step.equals(CURRENT_STEP))
    {
      result = context;
    }
    else if (step.equals(PARENT_STEP))
    {
      result = context.getParentEntry();
    }
    else if (context instanceof DomLibrary)
    {
      if (step.toLowerCase(Locale.ENGLISH).startsWith(ID_PREFIX))
      {
        try
        {
          result = ((DomLibrary)context).getChildById(Long.parseLong(step.substring(ID_PREFIX
                  .length())));
        }
        catch (final NumberFormatException e)
        {
          result = null;
        }
      }
      else
      {
        result = ((DomLibrary)context).getChildByName(step);
      }
    }
    return result;
  }

  /**
   * A leading "/" climbs owner libraries up to the topmost one. A document given a non-empty
   * relative path starts from its owning library, so steps resolve among its siblings. In every
   * other case the context itself is the start.
   */
  private static DomBasicLibraryChild resolveRoot(final DomBasicLibraryChild context, final String path)
  {
    DomBasicLibraryChild result = context;
    if (path.startsWith(PATH_SEPARATOR))
    {
      while (result.getOwnerLibrary() != null)
      {
        result = result.getOwnerLibrary();
      }
    }
    else if ((result instanceof MinetraDocumentIf) && (path.length() != 0)
            && (result.getOwnerLibrary() != null))
    {
      result = result.getOwnerLibrary();
    }
    return result;
  }

  /**
   * StringTokenizer drops empty tokens, so "a//b" walks like "a/b" and "/" alone returns the top
   * library. For the step "doc##v2", "doc" is resolved first and then version "v2" of it. Any step
   * that resolves to null throws error 1015 with the full path and the step as written.
   */
  public static DomBasicLibraryChild resolvePath(final DomBasicLibraryChild context, final String path)
  {
    if (context == null)
    {
      throw new MinetraException(1003);
    }
    final StringTokenizer pathSteps = new StringTokenizer(path, PATH_SEPARATOR);
    DomBasicLibraryChild targetLibraryChild = resolveRoot(context, path);
    while (pathSteps.hasMoreTokens())
    {
      String step = pathSteps.nextToken();
      final String originalStep = step;
      String versionId = null;
      final int versionIdPos = step.indexOf(VERSION_SEPARATOR);
      if (versionIdPos != -1)
      {
        versionId = step
                .substring(versionIdPos + VERSION_SEPARATOR.length(), step.length());
        step = step.substring(0, versionIdPos);
      }
      targetLibraryChild = resolveStep(targetLibraryChild, step);
      if (targetLibraryChild == null)
      {
        throw new MinetraException(1015, path,
                originalStep);
      }
      if (versionId != null)
      {
        targetLibraryChild = findVersion(targetLibraryChild, versionId, path,
                originalStep);
      }
    }
    return targetLibraryChild;
  }

  public static DomBasicLibraryChild resolveVersion(final DomBasicLibraryChild targetLibraryChild,
          final String versionId)
  {
    return findVersion(targetLibraryChild, versionId, null, null);
  }

  /**
   * A version label is tried first and a version id second, so a label that matches some other
   * version's id takes precedence.
   */
  private static DomBasicLibraryChild findVersion(final DomBasicLibraryChild targetLibraryChild,
          final String versionId, final String path, final String step)
  {
    if (targetLibraryChild.getVersionable() == null)
    {
      throw new MinetraException(1015, path,
              step + " which points to a version of a library child that is not versioned");
    }
    final VersionSpace versionSpace = targetLibraryChild.getVersionable().getVersionSpaceNode();
    Version2 foundVersion = versionSpace.findVersionByLabel(versionId);
    if (foundVersion == null)
    {
      foundVersion = versionSpace.findVersionById(versionId);
    }
    if (foundVersion == null)
    {
      throw new MinetraException(1015, path, step +
              " which points to a non existing version of the library child");
    }
    return foundVersion.getLibraryChildNode();
  }

  /**
   * Adapts the location iterator by forwarding only hasNext and next.
   */
  private static IterableIterator<MinetraLocationIf> wrapIterator(
          final MinetraLocationIteratorIf locationIterator)
  {
    return new BaseIterator<MinetraLocationIf>()
    {
      @Override
      public boolean hasNext()
      {
        return locationIterator.hasNext();
      }

      @Override
      public MinetraLocationIf next()
      {
        return locationIterator.next();
      }
    };
  }

  private static IterableIterator<MinetraLocationIf> singleIterator(final MinetraLocationIf node)
  {
    return IteratorView.wrap(Collections.singletonList(node).iterator());
  }

  public static IterableIterator<MinetraLocationIf> evaluate(DomBasicLibraryChild contextNode,
          final String queryAndPathExpression)
  {
    String path = null;
    String queryExpression = null;
    int startLookingForXPointerPart = 0;
    // The "#" search starts after "##" so that a version marker is not taken as the fragment
    // start. For "lib/doc##v1#xpointer(/a)", "##" is at 7 and the search starts at 9 and finds "#"
    // at 11, which gives the path "lib/doc##v1" and the query "xpointer(/a)".
    final int versionIdStart = queryAndPathExpression.indexOf(VERSION_SEPARATOR);
    if (versionIdStart != -1)
    {
      startLookingForXPointerPart = (versionIdStart + VERSION_SEPARATOR.length());
    }
    final int xpointerQueryStart = queryAndPathExpression.indexOf(FRAGMENT_SEPARATOR,
            startLookingForXPointerPart);
    if (xpointerQueryStart != -1)
    {
      path = queryAndPathExpression.substring(0, xpointerQueryStart);
      queryExpression = queryAndPathExpression.substring(xpointerQueryStart + 1,
              queryAndPathExpression.length());
    }
    else if (queryAndPathExpression.indexOf(XPOINTER_PREFIX) != -1)
    {
      queryExpression = queryAndPathExpression;
    }
    else
    {
      path = queryAndPathExpression;
    }
    IterableIterator<MinetraLocationIf> result = null;
    // An empty path, as in "#xpointer(/a)", resolves to the context node itself, because
    // resolveRoot leaves it unchanged and there are no tokens to walk.
    if (path != null)
    {
      contextNode = resolvePath(contextNode, path);
    }
    if (queryExpression != null)
    {
      result = wrapIterator(contextNode.executeXPointerQuery(queryExpression)
              .getLocationSetValue());
    }
    else if (path != null)
    {
      // A path without a query yields the resolved child as a one-element iterator.
      return singleIterator(contextNode);
    }
    return result;
  }
}
