package com.minetra.core.index.external;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.subpath.PathSteps;

/**
 * Utility class for validating subpath values
 *
 */
public final class SubPathValidator
{
  private SubPathValidator()
  {
    // empty
  }

  /**
   * Checks whether {@code type} is a valid value. Useful for checking the
   * subpath type values
   *
   * @param type
   *          the value to check
   * @throws MinetraException
   *           only if {@code type} is invalid
   */
  public static void validateType(final int type)
  {
    // the accepted subpath type values
    switch (type)
    {
      // Exactly eight values are accepted, 0 to 1792 in steps of 256. Every other value, including
      // the two duration types, is rejected.
      case 0:
      case 256:
      case 512:
      case 768:
      case 1024:
      case 1280:
      case 1536:
      case 1792:
        return;
      default:
        throw new MinetraException(2005,
            "Invalid type " + type + "Valid types are MinetraIndexIf.TYPE_*"
                + " except TYPE_DAY_TIME_DURATION and TYPE_YEAR_MONTH_DURATION");
    }
  }

  /**
   * Checks whether the given {@code MinetraSubPathIf} instance is valid.
   *
   * @param subPath
   *          the subpath instance to check
   * @param path
   *          the path for the given subpath
   * @throws MinetraException
   *           if {@code subPath} is null or has an invalid type, or if
   *           {@code path} refers to a namespace declaration
   */
  public static void validateSubPath(final String path, final MinetraSubPathIf subPath)
  {
    // Checked first, so a null subpath gives code 2005 rather than a NullPointerException from
    // getType.
    if (subPath == null)
    {
      throw new MinetraException(2005,
          "Cannot have null values as SubPath configuration");
    }
    // The type is checked before the path is parsed, so a bad type is reported even when the path
    // is also invalid.
    validateType(subPath.getType());
    final Iterable<PathStep> parsed = PathSteps.parse(path);
    // Paths that parse but contain a namespace declaration step are rejected with code 6011.
    if (PathSteps.hasNamespaceDeclaration(parsed))
    {
      throw new MinetraException(6011, "Sub-path cannot refer to a namespace declaration: " + path);
    }
  }
}
