/*
 * Shared lazy result for version functions. The constructor evaluates the version argument once,
 * and getNextVersion then walks the document list, looking up that string in the version space of
 * each versioned library child. Subclasses call getNextVersion from getNext, and each call
 * consumes documents from the same list.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

public abstract class MinetraVersionBase extends XQueryResult {
    private XQueryExpr docListArg, versionIdArg;
    private XQueryResult docListResult, versionIdResult;
    private String versionId;
    protected final XQueryStackTraceElement info;

    protected MinetraVersionBase(XQueryContext context, XQueryExpr dl, XQueryExpr vid, ExprInfo info) {
        super(info, context);
        docListArg = dl;
        versionIdArg = vid;
        this.info = info;
        docListResult = docListArg.createResult(context, true);
        versionIdResult = versionIdArg.createResult(context, true);
        XQueryValueIf versionIdValue = versionIdResult.getValue();
        // An empty version argument raises XPTY0004 at construction, before any document is read.
        if (versionIdValue == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
        }
        versionId = versionIdValue.asString();
    }

    protected MinetraVersionIf getNextVersion() {
        MinetraVersionIf foundVersion = null;
        while (true) {
            XQueryValueIf value = docListResult.getNext();
            if (value == null) {
                return null;
            }
            // Items that are not nodes, or whose node is not a library child, are skipped without
            // raising an error.
            if (!value.isNode() || !(value.asNode() instanceof MinetraLibraryChildIf)) {
                continue;
            }
            MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.asNode();
            if (doc.getMinetraVersion() == null) {
                continue;
            }
            MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
            // The string is tried as a label first and only then as a version id, so a string that
            // is both a label and an id resolves to the labelled version.
            foundVersion = versionSpace.getVersionByLabel(versionId);
            if (foundVersion == null) {
                foundVersion = versionSpace.getVersionById(versionId);
            }
            // A document with no match is skipped, so each call returns at most one version for
            // each matching document.
            if (foundVersion != null) {
                return foundVersion;
            }
        }
    }

    /**
     * Returns the same instance that getNextVersion reads from, so advancing it here would skip
     * documents for the version lookup.
     */
    protected XQueryResult getDocumentResult() {
        return docListResult;
    }
}
