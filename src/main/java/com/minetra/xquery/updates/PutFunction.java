/*
 * Provides a two-argument updating function that stores a node as a document under a URI. The
 * first argument must be an element or a document node. An element is deep-copied into a new
 * document created in the context library, while a document is used as it is; any other kind
 * raises FOUP0001. The second argument is read as a string URI. The store is queued as an
 * InsertDocumentModification relative to the context library, so nothing is written until that
 * modification is applied.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

import org.w3c.dom.Node;

public class PutFunction extends com.minetra.xquery.functions.ArgumentCheckedFunction {
    private static final SequenceType[] signature = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.ATOMIC_318};


    @Override
    protected ResultSequence invoke(ExprInfo exprInfo, QueryContext2 queryContext, boolean reverseAxis, ResultSequence[] argResults) {
        DomNode content = argResults[0].nextItem().getDomNode();
        DomDocument contentDocument;
        if (content.getNodeType() == Node.ELEMENT_NODE) {
            // wrap an element in a new document
            contentDocument = queryContext.getContextLibrary().createDocument();
            // importNode returns the copy owned by the new document, and reassigning content
            // ensures that this copy, not the original node, is appended.
            content = contentDocument.importNode(content, true, true);
            contentDocument.appendDocumentChild(content);
        } else if (content.getNodeType() == Node.DOCUMENT_NODE) {
            contentDocument = (DomDocument) content;
        } else {
            throw new MinetraXQueryTypeException(exprInfo, "FOUP0001", "Unexpected node in fn:put, must be either DOCUMENT_NODE or ELEMENT_NODE, was " + content.getXQueryTypeName());
        }
        String uri = argResults[1].nextItem().asString();
        DomLibrary from = queryContext.getContextLibrary();
        queryContext.addModification(new InsertDocumentFunction.InsertDocumentModification(exprInfo, from, uri, contentDocument), exprInfo);
        return new EmptyResult(exprInfo, queryContext);
    }

    @Override
    public SequenceType[] getSignatures(int length) {
        return signature;
    }

    @Override
    public boolean acceptsArgCount(int length) {
        return length == 2;
    }

    @Override
    public SequenceType getResultType() {
        // Unlike the other update functions here, which report ITEM_STAR, this one builds an
        // atomic result type from ANY_TYPE.
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_TYPE, (short) 4);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
