/*
 * Finds one version of a stored document for the version functions. The constructor evaluates the
 * document and version-id expressions at once, and an empty version-id sequence is an XPTY0004
 * error. getVersion then reads document items until one has a version space that knows that id,
 * first as a label and then as an id. getVersion consumes documentSequence through nextItem, so
 * items it has read are gone for getDocumentSequence callers, and a second call resumes where the
 * first stopped.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Abstract implementation for the minetra:version-(...)functions.
 *
 */
public abstract class AbstractVersionFunction extends ResultSequence {

	private XQueryExpr documentExpr;

	private XQueryExpr versionIdExpr;

	private ResultSequence documentSequence;

	private ResultSequence versionIdSequence;

	private String versionId;

	protected final XQueryStackTraceElement info;

	protected AbstractVersionFunction(QueryContext2 context, XQueryExpr documentExpr,
			XQueryExpr versionIdExpr, ExprInfo info)
	{
		super(info, context);
		this.documentExpr = documentExpr;
		this.versionIdExpr = versionIdExpr;
		this.info = info;
		documentSequence = this.documentExpr.evaluate(context, true);
		versionIdSequence = this.versionIdExpr.evaluate(context, true);
		XQueryValue versionIdItem = versionIdSequence.getSingleItem();
		if (versionIdItem == null)
			throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
		versionId = versionIdItem.asString();
	}

	/**
	 * Return the desired version object.
	 */
	protected MinetraVersionIf getVersion() {
		do {
			XQueryValue item = documentSequence.nextItem();
			if (item == null)
				break;
			if (item.isNode() && (item.getDomNode() instanceof MinetraLibraryChildIf)) {
				MinetraLibraryChildIf doc = (MinetraLibraryChildIf) item.getDomNode();
				if (null != doc.getMinetraVersion()) {
					MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
					// The label lookup runs first, so if one version's label equals another
					// version's id, the labelled version is returned.
					MinetraVersionIf foundVersion = versionSpace.getVersionByLabel(versionId);
					if (foundVersion == null)
						foundVersion = versionSpace.getVersionById(versionId);
					if (foundVersion != null) {
						return foundVersion;
					}
				}
			}
		}
		while (true);
		// Reached when no item matched, including when the document sequence is empty or holds no
		// versioned library nodes.
		return null;
	}

	/**
	 * Get the evaluated document result sequence.
	 */
	protected ResultSequence getDocumentSequence() {
		return documentSequence;
	}
}
