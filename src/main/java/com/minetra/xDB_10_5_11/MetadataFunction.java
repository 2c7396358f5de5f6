/*
 * Returns metadata strings of library children from a two-operand expression: the first operand
 * yields nodes and the second an optional key. MetadataIterator pulls nodes lazily from the first
 * operand. It maps each node to itself if it is a library child, or else to its owner document,
 * and reads that child's metadata map. With no key, it emits every value of each node's map in
 * turn; with a key, only the value under that key. Blob nodes are skipped unless the RETURN_BLOBS
 * setting parses as true, and values are returned as untypedAtomic.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;

import java.util.Iterator;

public class MetadataFunction extends BinaryExpr {
    public MetadataFunction(ExprInfo info, XQueryExpr e1, XQueryExpr e2) { super(info, e1, e2); }

    @Override
    public String getElementName() { return "minetra-metadata"; }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new MetadataIterator(context);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.UNTYPED_ATOMIC, (short) 1);
    }

    private class MetadataIterator extends ResultSequence {
        public MetadataIterator(QueryContext2 context) {
            super(MetadataFunction.this.exprInfo, context);
            // The key operand is read only for its single item; an empty key sequence leaves key
            // null, which selects all-values mode.
            source = MetadataFunction.this.firstOperand.evaluate(context, true);
            keyExpr = MetadataFunction.this.secondOperand.evaluate(context, false);
            XQueryValue keyvalue = keyExpr.getSingleItem();
            key = keyvalue == null ? null : keyvalue.asString();
            metadataIter = null;
            String retBlobs = MetadataFunction.this.getSettings().getString(null, Settings.Type.RETURN_BLOBS);
            // A missing RETURN_BLOBS setting means blobs are skipped; otherwise the string is
            // parsed as a boolean.
            returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean(retBlobs);
        }

        @Override
        public int getFlags() {
            return 0;
        }

        @Override
        public XQueryValue nextItem() {
            // Repeats until a non-null value is found, so null values are skipped rather than
            // ending the sequence; only running out of source nodes returns null.
            while (true) {
                String value;
                if (key == null) {
                    // Moves to the next qualifying node whenever the current metadata iterator is
                    // missing or used up, so nodes with empty metadata are passed over; for
                    // example, nodes with values {a,b}, {} and {c} yield a, b, c.
                    while ((metadataIter == null || !metadataIter.hasNext())) {
                        // Skip blob nodes unless blobs are to be returned
                        while (true) {
                            XQueryValue v = source.nextItem();
                            if (v == null)
                                return null;
                            if (v.getNodeType() != MinetraNodeIf.BLOB_NODE || returnBlobs) {
                                // A library child supplies its own metadata; any other node uses
                                // its owning document.
                                MinetraLibraryChildIf lc = v.getDomNode() instanceof MinetraLibraryChildIf ? (MinetraLibraryChildIf) v.getDomNode() : v.getDomNode().getOwnerDomDocument();
                                metadataIter = lc.getMetadata().values().iterator();
                                break;
                            }
                        }

                    }

                    value = metadataIter.next();
                } else {
                    while (true) {
                        XQueryValue v = source.nextItem();
                        if (v == null)
                            return null;
                        if (v.getNodeType() != MinetraNodeIf.BLOB_NODE || returnBlobs) {
                            MinetraLibraryChildIf lc = v.getDomNode() instanceof MinetraLibraryChildIf ? (MinetraLibraryChildIf) v.getDomNode() : v.getDomNode().getOwnerDomDocument();
                            // In key mode each qualifying node gives at most one value; a node
                            // without the key gives null, and the outer loop moves on to the next
                            // node.
                            value = lc.getMetadata().get(key);
                            break;
                        }
                    }

                }
                if (value != null)
                    return new UntypedAtomicValue(value);
            }
        }

        private final ResultSequence source;
        private final ResultSequence keyExpr;
        private final String key;
        /**
         * Values of the current node's metadata in all-values mode; it is null until the first
         * node is read and is not used in key mode.
         */
        private Iterator<String> metadataIter;
        private final boolean returnBlobs;


    }
}
