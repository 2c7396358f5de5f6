/*
 * Implements a two-argument updating function that takes a path string and a document node and
 * queues the document for storage instead of writing it at once. invoke only records an
 * InsertDocumentModification with the query context and returns an empty result. The
 * modification's apply runs later inside a batch. It rejects a path already written in that batch,
 * creates any missing libraries along the path, imports the document under the last path segment,
 * and replaces a same-named child or appends a new one.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;

import org.w3c.dom.Node;

import java.util.Collection;
import java.util.Collections;

public class InsertDocumentFunction extends ArgumentCheckedFunction {
	/**
	 * getSignatures returns this for every argument count, and acceptsArgCount allows only two.
	 */
	private final static SequenceType[] SIGNATURE = new SequenceType[] {
			SequenceType.ATOMIC_318,
			SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0) };

	public ResultSequence invoke(ExprInfo info, QueryContext2 context,
			boolean ordered, ResultSequence[] args) {
		// Only the first item of each argument is read.
		final String uri = args[0].nextItem().asString();
		final XQueryValue content = args[1].nextItem();
		// The cast relies on the signature requiring a document node as the second argument.
		final DomDocument docContent = (DomDocument) content.getDomNode();
		// The context library at call time is captured here, and apply later resolves the path
		// relative to it.
		final DomLibrary from = context.getContextLibrary();

		context.addModification(new InsertDocumentModification(info, from, uri,
				docContent), info);

		return new EmptyResult(info, context);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	public SequenceType getResultType() {
		return SequenceType.ITEM_STAR;
	}

	static class InsertDocumentModification extends Modification {
		/**
		 * Not final: apply replaces it with the library resolved from the path's directory part.
		 */
		private DomLibrary parent;
		private final String path;
		private final DomDocument doc;
		private final XQueryStackTraceElement info;

		InsertDocumentModification(XQueryStackTraceElement info,
				DomLibrary parent, String path, DomDocument doc) {
			this.info = info;
			this.parent = parent;
			this.path = path;
			this.doc = doc;
		}

		public Collection<? extends DomNode> getAffectedNodes() {
			// The result depends on timing because apply reassigns parent. Before apply this is
			// the context library, and afterwards it is the library resolved from the path's
			// directory part.
			return Collections.singleton(parent);
		}

		void apply(ModificationTracker.ModificationState modState) {
			// Putting the same path string twice within one update raises XUDY0031.
			if (modState.putUri(path)) {
				throw new MinetraXQueryErrorException(info, "XUDY0031",
						"Duplicate put of document at " + path);
			}

			final DomBasicLibraryChild oldChild;
			final String fileName;

			// For example, "x/y/doc.xml" creates library x/y if missing and stores the document as
			// doc.xml. A path without a slash stays in the context library.
			final int slashIndex = path.lastIndexOf("/");
			if (slashIndex != -1) {
				// The directory part is everything before the last slash, so "a/b/doc.xml"
				// resolves "a/b". A trailing slash, as in "a/", leaves an empty file name.
				parent = CreateLibraryFn.getOrCreateLibrary(parent, path
						.substring(0, slashIndex), true, info);
				fileName = path.substring(slashIndex + 1);
			} else {
				fileName = path;
			}

			// The existing child is looked up before import, so a same-named child is replaced
			// instead of duplicated.
			oldChild = parent.get(fileName);

			// The deep import (true) copies the whole document tree into parent. The copy is
			// renamed and inserted, and the caller's document is left as it was.
			final DomDocument importedDocument = (DomDocument) parent
					.importNode(doc, true);
			importedDocument.setName(fileName);

			if (oldChild != null) {
				parent.replaceChild(importedDocument, oldChild);
			} else {
				parent.appendChild(importedDocument);
			}
		}

		public boolean isDeleting() {
			return false;
		}

		public boolean isUpdating() {
			return true;
		}

		int getPriority() {
			return ORDER_6;
		}

	}

	public SequenceType[] getSignatures(int argc) {
		return SIGNATURE;
	}

	public boolean isUpdating() {
		return true;
	}
}
