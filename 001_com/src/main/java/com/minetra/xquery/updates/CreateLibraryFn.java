/*
 * Implements an updating function that takes one atomic argument as a library path and queues a
 * pending update instead of changing the library tree during evaluation. When the update is
 * applied, resolveLibrary walks the path one segment at a time, starting from the context library
 * or from the database root for a leading slash, and creates any missing library on the way.
 * resolveLibrary is static and is also called by PutDocumentFn, with create set to true, to build
 * a document's directory part. With create false it only looks libraries up and throws FODC0002 on
 * a missing step. Its priority of 6 sorts it after insertions when the pending list is applied.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.AbstractSimpleFunction;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.Collection;
import java.util.Collections;
import java.util.StringTokenizer;

public class CreateLibraryFn extends AbstractSimpleFunction
{
	private final SequenceType[] signature = new SequenceType[] {SequenceType.ATOMIC_318};

	@Override
    public ResultSequence call(ExprInfo info, XQueryContext context, boolean reverse, ResultSequence[] args)
	{
		DomLibrary from = context.getContextLibrary();
        // Only the first item of the argument is read; it is turned into the path string.
        String pathVal = args[0].next().asString();
		// The library captured here is the starting point for relative paths when the update is
		// applied later.
		context.addModification(new CreateLibraryUpdate(info, from, pathVal), info);
		return new EmptySequenceExpr2(info, context);
	}

    public static DomLibrary resolveLibrary(DomLibrary from, String path, boolean create, XQueryStackTraceElement info) {
		StringTokenizer tok = new StringTokenizer(path, "/");
		DomLibrary parentDir = from;
		// StringTokenizer drops empty segments, so "a//b" and "a/b/" resolve exactly like "a/b";
		// only the leading slash changes the start.
		if (path.startsWith("/"))
			parentDir = from.getDatabase().getRoot();

        DomBasicLibraryChild sub = null;
        while (tok.hasMoreTokens())
		{
			String name = tok.nextToken();

			// A "." segment leaves the current library unchanged.
			if (".".equals(name))
				continue;

			if ("..".equals(name))
			{
				// Stepping above the root throws instead of stopping there, even when create is
				// true.
				parentDir = parentDir.getParentLibrary();
				if (parentDir == null) // Library does not have a parent
				    throw new MinetraXQueryErrorException(info, "FODC0002", "A URI step while creating/retrieving a library exceeded the root library!");
				sub = parentDir;
				continue;
			}

			// Example: from library L, the path "a/b" with create true finds no "a", creates it
			// under L and descends; "b" is then looked up in the new "a" and is created as well.
			sub = parentDir.get(name);
			if (sub == null)
			{
				if (!create) // Library does not exist
				    throw new MinetraXQueryErrorException(info, "FODC0002", "Library does not exist: " + path);

				// The new library is named and appended before the walk descends into it, so later
				// segments are created beneath it.
				sub = parentDir.createLibrary();
                sub.setName(name);
				parentDir.appendChild(sub);
				parentDir = (DomLibrary) sub;
			}
			else if (sub.getNodeType() == 201) // node type of a library
				parentDir = (DomLibrary) sub;
			else
			{
				throw new MinetraXQueryErrorException(info, "FODC0002",
															"A URI step while creating a library did not lead to a library: " + name);
			}
		}
		// Returns the library reached by the last step; an empty path, or one made only of "."
		// segments, returns the starting library.
		return parentDir;
	}


	@Override
	public boolean acceptsArity(int numberOfArgs)
	{
		return numberOfArgs == 1;
	}

	@Override
	public SequenceType getResultType()
	{
		return SequenceType.EMPTY_SEQUENCE;
	}

	private static class CreateLibraryUpdate extends PendingUpdate
	{
		private final DomLibrary library;
		private final String path;
		private final XQueryStackTraceElement info;

		CreateLibraryUpdate(XQueryStackTraceElement info, DomLibrary from, String path)
		{
			this.info = info;
			this.library = from;
			this.path = path;
		}

		@Override
        public Collection<? extends DomNode> targetNodes()
		{
			return Collections.singleton(library);
		}

		@Override
        public void apply(PendingUpdateList.ModificationState modState)
		{
			resolveLibrary(library, path, true, info);
		}

		@Override
        int priority()
		{
			return 6;
		}
	}

	@Override
	public SequenceType[] getSignature(int numberOfArgs)
	{
		return signature;
	}

	@Override
	public boolean isUpdating()
	{
		return true;
	}
}
