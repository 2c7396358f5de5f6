/*
 * Implements an updating function that stores a copy of a document node under a path. call reads
 * the path string and the document and queues a PutDocumentUpdate relative to the context library.
 * When applied, the update rejects a second put of the same path string in the same application
 * (XUDY0031) and creates any missing libraries for the directory part through
 * CreateLibraryFn.resolveLibrary. It then imports the document into that library under the last
 * path segment, replacing a child of that name or else appending it.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.AbstractSimpleFunction;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class PutDocumentFn extends AbstractSimpleFunction
{
	private static final SequenceType[] signature = new SequenceType[]
	                                             {SequenceType.ATOMIC_318, SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0)};

	@Override
	public ResultSequence call(ExprInfo info, XQueryContext context, boolean reverse, ResultSequence[] args)
	{
        String uri = args[0].next().asString();
        final Item content = args[1].next();
		// The cast relies on the signature, which requires the second argument to be a document
		// node.
		DomDocument docContent = (DomDocument) content.getNode();

		DomLibrary from = context.getContextLibrary();
		context.addModification(new PutDocumentUpdate(info, from, uri, docContent), info);
		return new EmptySequenceExpr2(info, context);
	}

	static class PutDocumentUpdate extends PendingUpdate
	{
		/**
		 * Not final because apply replaces it with the resolved directory library.
		 */
		private DomLibrary parentLibrary;
		private final String path;
		private final DomDocument doc;
		private final XQueryStackTraceElement info;

		PutDocumentUpdate(XQueryStackTraceElement info, DomLibrary parent, String path, DomDocument doc)
		{
            this.info = info;
			this.parentLibrary = parent;
			this.path = path;
			this.doc = doc;
		}

		@Override
        public Collection<? extends DomNode> targetNodes()
		{
			return Collections.singleton(parentLibrary);
		}

        @Override
        public void apply(PendingUpdateList.ModificationState modState)
		{
			// Duplicates are found by the raw string, so "a/b" and "./a/b" count as different
			// puts.
			if (modState.addPath(path))
				throw new MinetraXQueryErrorException(info, "XUDY0031", "Duplicate put of document at " + path);

            // Example: "x/y/doc.xml" resolves or creates x/y and stores "doc.xml" there; a path
            // with no slash stores the document directly in the context library.
            int slashIndex = path.lastIndexOf("/");
			String filename = path;
			if (slashIndex != -1)
			{
				parentLibrary = CreateLibraryFn.resolveLibrary(parentLibrary, path.substring(0, slashIndex), true, info);
				filename = path.substring(slashIndex + 1);
			}

            DomBasicLibraryChild child = parentLibrary.get(filename);
            // An imported copy is stored, so the caller's document node is not moved into the
            // library.
            DomDocument importedDocument = (DomDocument) parentLibrary.importNode(doc, true);
            importedDocument.setName(filename);

			// An existing child with the same name is replaced whatever its kind.
			if (child != null)
				parentLibrary.replaceChildNode(importedDocument, child);
			else
				parentLibrary.appendChild(importedDocument);
		}

		@Override
		int priority()
		{
			// Same priority as library creation, so puts run after all insertions.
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

	@Override
	public boolean acceptsArity(int numberOfArgs)
	{
		return numberOfArgs == 2;
	}

	@Override
	public SequenceType getResultType()
	{
		return SequenceType.EMPTY_SEQUENCE;
	}
}
