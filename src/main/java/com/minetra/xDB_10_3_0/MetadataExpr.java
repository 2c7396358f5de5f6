/*
 * Evaluates a binary expression that yields the metadata string values of library children reached
 * from the nodes in its first operand, selected by the key in its second. MetadataIterator
 * evaluates both operands when it is built. With a key, it returns the value stored under that key
 * for each node that has one. With an empty key sequence, it returns every value of each node's
 * metadata map in turn. A node that is not itself a library child is mapped to its owning library
 * child. Nodes of type 203 are skipped unless the return-blobs setting is true.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;

import java.util.Iterator;

public class MetadataExpr extends BinaryExpr {

    public MetadataExpr(ExprInfo info, XQueryExpr first, XQueryExpr second) {
        super(info, first, second);
    }
    
    @Override
    public ResultSequence evaluateSequence(XQueryContext context, boolean ordered) {
        return new MetadataIterator(context);
    }   
    
    private class MetadataIterator extends ResultSequence {

    	private final ResultSequence nodeIter;
    	private final ResultSequence keyExpr;
    	private final String key;
    	/**
    	 * Iterator over the current node's metadata values in the all-values mode; null until the
    	 * first usable node is reached.
    	 */
    	private Iterator<String> metadataValues;
        private final boolean returnBlobs;
    	
    	public MetadataIterator(XQueryContext context) {
    		super(MetadataExpr.this.exprInfo, context);
    		nodeIter = MetadataExpr.this.first.evaluateSequence(context, true);
    		keyExpr = MetadataExpr.this.second.evaluateSequence(context, false);
    		Item keyvalue = keyExpr.getFirstItem();
    		key = keyvalue == null ? null : keyvalue.asString(); //empty-sequence returns all metadata.
    		metadataValues = null;
            // The setting is read with a null context; when it is unset, blobs are not returned.
            String retBlobs = MetadataExpr.this.getSettings().getSetting(null, Settings.Type.RETURN_BLOBS);
            returnBlobs = retBlobs == null ? false : TypeConverter.parseBoolean(retBlobs);
    	}

    	@Override
    	public Item nextItem() {
            String value = null;
    		if (key == null) {
                do {
                    // Reads nodes until one supplies a non-empty metadata iterator. A skipped node
                    // leaves the old, exhausted iterator in place, so the loop keeps reading, and
                    // the end of the input ends the sequence.
                    while (metadataValues == null || !metadataValues.hasNext()) {
                        Item item = nodeIter.nextItem();
                        if (item == null) {
                            // no more node in input sequence
                            return null;
                        }
                        if (item.getNodeType() != 203 || returnBlobs) {
                            MinetraLibraryChildIf libraryChild = item.asNode() instanceof MinetraLibraryChildIf ? (MinetraLibraryChildIf) item.asNode() : item.asNode().getOwnerLibraryChild();
                            metadataValues = libraryChild.getMetadata().values().iterator();
                        }
                    }
                    // A null value in a metadata map is skipped by repeating the outer loop.
                    value = metadataValues.next();
                }
                while (value == null);
    		} else {
                // Keyed mode scans forward to the next node whose metadata holds a non-null value
                // for the key. For nodes [n1, n2] where only n2 has the key, the first call
                // returns n2's value and the next call returns null.
                for (Item item; (item = nodeIter.nextItem()) != null;) {
                    if (item.getNodeType() != 203 || returnBlobs) {
                        MinetraLibraryChildIf libraryChild = item.asNode() instanceof MinetraLibraryChildIf ? (MinetraLibraryChildIf) item.asNode() : item.asNode().getOwnerLibraryChild();
                        if ((value = libraryChild.getMetadata().get(key)) != null) {
                            break;
                        }
                    }
                }
                if (value == null) {
                    return null;
                }
    		}
    		return new MetadataValue(value);
    	}

    	@Override
    	public int getProperties() {
    		return 0;
    	}    		
    }
    
    @Override
    public SequenceType getStaticType() {
        return SequenceType.atomicType((short) 347, (short) 1);
    }

    @Override
    public String getElementName() {
        return "minetra-metadata";
    }
}
