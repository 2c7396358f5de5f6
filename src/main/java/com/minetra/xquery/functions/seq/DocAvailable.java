/*
 * Implements fn:doc-available by running fn:doc on the given string through a Doc instance and
 * inspecting the first item it returns. The RETURN_BLOBS setting decides whether a blob node also
 * counts as available. Errors from the lookup become false, except error code FODC0005, which is
 * rethrown to the caller.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.BooleanValue;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.parser.Settings;

import org.w3c.dom.Node;

/**
 * fn:doc-available
 */
public class DocAvailable extends EagerArgsFunction {

    private static final SequenceType[] ARG_TYPES = {
        SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)
    };

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }


    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }

// ACTION

    @Override
    public XQueryValue evaluate(final ExprInfo info, final QueryContext2 qc, final XQueryValue[] args) {
        final String path = args[0].asString();
        final boolean result;
        try {
            String retBlobs = info.getSettings().getString(null, Settings.Type.RETURN_BLOBS);

            // A missing setting means blobs are not returned; otherwise the setting string is
            // parsed with TypeConverter.parseBoolean.
            boolean returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean(retBlobs);

            Doc func = new Doc(Doc.FunctionType.DOC, returnBlobs);

            // The path is wrapped as a constant expression so that Doc, which takes argument
            // expressions, can evaluate it.
            XQueryExpr uriExpr = new SingleValueExpr(info, new StringValue(path));

            ResultSequence docRes = func.evaluate(info, qc, true, new XQueryExpr[]{uriExpr});

            com.minetra.dom.DomBasicLibraryChild node = (com.minetra.dom.DomBasicLibraryChild) docRes.nextItem();
            // No item means no document, and a document node means available. Any other node
            // counts only if blobs are enabled and it is a blob node.
            if (node == null) {
                result = false;
            } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
                result = true;
            }
            // if we are not returning blobs, the type must be an DOCUMENT_NODE
            // if we are returning blobs, the type possibly is a DOCUMENT_BLOB and we definitely want to test on that
            // that way we avoid using specific subset types to make that test
            else {
                result = returnBlobs && node.getNodeType() == MinetraNodeIf.BLOB_NODE;
            }

        } catch (MinetraXQueryErrorException xhe) {
            // FODC0005 propagates. Any other query error, and any security exception caught below,
            // is reported as an unavailable document.
            if ("FODC0005".equals(xhe.getW3CCode())) {
                throw xhe;
            }
            // not available; no error
            return BooleanValue.valueOf(false);
        } catch (MinetraXQuerySecurityException e) {
            return BooleanValue.valueOf(false);
        }
        return BooleanValue.valueOf(result);
    }
}
