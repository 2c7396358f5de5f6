/*
 * Validates the sub-path configuration of an index. A sub-path must be non-null, must have one of
 * the eight accepted value types, and must have a path that does not refer to a namespace
 * declaration; each failed check throws MinetraException.
 */
package com.minetra.core.index.external;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.subpath.PathUtil;

public final class SubPathUtils {

	private SubPathUtils() {

	}

	/**
	 * Accepts only the string, numeric and date/time type constants listed here; any other value,
	 * including the two duration types, gets INVALID_INPUT_ERROR.
	 */
	public static void verifySubPathType(final int type) {
		switch (type) {
		case MinetraIndexIf.TYPE_STRING:
		case MinetraIndexIf.TYPE_INT:
		case MinetraIndexIf.TYPE_LONG:
		case MinetraIndexIf.TYPE_FLOAT:
		case MinetraIndexIf.TYPE_DOUBLE:
		case MinetraIndexIf.TYPE_DATE_TIME:
		case MinetraIndexIf.TYPE_DATE:
		case MinetraIndexIf.TYPE_TIME:
			break;
		default:
			throw new MinetraException(MinetraException.INVALID_INPUT_ERROR, "Invalid type " + type + "Valid types are MinetraIndexIf.TYPE_*" + " except TYPE_DAY_TIME_DURATION and TYPE_YEAR_MONTH_DURATION");
		}
	}

	public static void sanityCheckOnSubPaths(final String subPathKey, final MinetraSubPathIf subPath) {
		if (subPath == null) {
			throw new MinetraException(MinetraException.INVALID_INPUT_ERROR, "Cannot have null values as SubPath configuration");
		}
		verifySubPathType(subPath.getType());

		// The type is checked before the path is parsed, so a sub-path with both a bad type and a
		// bad path is reported for its type.
		final Iterable<PathStep> steps = PathUtil.parseSubPath(subPathKey);
		if (PathUtil.isNamespaceDeclaration(steps)) {
			throw new MinetraException(MinetraException.INVALID_SUBPATH, "Sub-path cannot refer to a namespace declaration: " + subPathKey);
		}
	}
}
