/*
 * Evaluates minetra:metadata by turning each item of the first operand's sequence into metadata
 * strings: either every non-null value in its metadata map, or only the value stored under the key
 * given by the second operand. The key is evaluated once, when the lazy result is created, and
 * getNext then pulls source items one at a time. Each item is resolved to its own node if that
 * node is a library child, and otherwise to its owner document, whose metadata map is read. Items
 * whose node type is 203 are skipped unless the RETURN_BLOBS setting parses as true.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.types.XQueryUntypedAtomicValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;

/**
 * A function to get metadata
 */
public class MetadataExpr extends BinaryExpr {
    /**
     * Creates a new minetra:metadata expression
     */
    public MetadataExpr(ExprInfo info, XQueryExpr e1, XQueryExpr e2) {
        super(info, e1, e2);
    }

    @Override
    public String getElementName() {
        return "minetra-metadata";
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new MetadataResult(context);
    }

    private class MetadataResult extends XQueryResult {
        private final XQueryResult sourceResult;
        private final XQueryResult keyResult;
        private final String key;
        /**
         * Iterator over the metadata values of the most recent source item, used only when no key
         * is given; it stays null until the first item is read.
         */
        private Iterator<String> current;
        private final boolean returnBlobs; 

        public MetadataResult(XQueryContext context) {
            super(MetadataExpr.this.info, context);
            sourceResult = expr1.createResult(context, true);
            keyResult = expr2.createResult(context, false);
            XQueryValueIf keyvalue = keyResult.getValue();
            // An empty second operand leaves the key null, which makes getNext return every
            // metadata value instead of a single one.
            key = keyvalue == null ? null : keyvalue.asString();
            current = null;
            // The setting is looked up with a null first argument, and a missing setting means the
            // skipped items stay skipped.
            String retBlobs = MetadataExpr.this.getSettings().lookup(null, Settings.Type.RETURN_BLOBS);
            returnBlobs = retBlobs == null ? false :
                        	XQueryUtil.parseBoolean(retBlobs);
        }

        @Override
        public XQueryValueIf getNext() {
        	
        	// Just get ALL metadata item
            if (key == null) {
            	// Keeps looping until a non-null value is found or the source runs out. For
            	// example, items with maps {a=x}, {} and {b=null, c=y} yield x and then y: the
            	// empty map is passed over by the inner loop, and the null value is skipped here.
            	while (true) {
            	
            		// Move through the keys
            		while (current == null || !current.hasNext()) {
            		
            			// Next source value
            			XQueryValueIf v = null;
                    	do {
                    		v = sourceResult.getNext();
                        	if (v == null) {
                            	return null;
                        	}
                    	} while (v.getNodeType()==203 && !returnBlobs);
                    
                    	// Get values
                    	MinetraLibraryChildIf lc;
                    	// A library child supplies its own metadata, while any other node falls
                    	// back to its owner document's metadata.
                    	if( v.asNode() instanceof MinetraLibraryChildIf ) {
                    		 lc = (MinetraLibraryChildIf) v.asNode();
                    	} else {
                    		 lc = v.asNode().getOwnerDocument();
                    	}
                    	current = lc.getMetadata().values().iterator();
            		};
            	
            		// Return a value, skipping missing ones
            		String metadataValue = current.next();
            		if (metadataValue != null) {
            			return new XQueryUntypedAtomicValue(metadataValue);
            		}
            	}
            }
            
            // Get only one metadata item
            String value = null;
            // Items that lack the key are skipped rather than ending the sequence, so only items
            // that actually hold the key contribute a value.
            do {
            	
            	// Get source value
            	XQueryValueIf v = null;
                do {
                	v = sourceResult.getNext();
                    if (v == null) {
                        return null;
                    }
                    
                    // Handle blobs if configured
                } while (v.getNodeType()==203 && !returnBlobs);

                // Resolve the library child
                MinetraLibraryChildIf lc;
                if( v.asNode() instanceof MinetraLibraryChildIf ) {
                	 lc = (MinetraLibraryChildIf) v.asNode();
                } else {
                	 lc = v.asNode().getOwnerDocument();
                }

                // Look up the requested key
                value = lc.getMetadata().get(key);
            } while (value==null);
            return new XQueryUntypedAtomicValue(value);
        }

        @Override
        public int getProperties() {
            // No property flags are reported for this result.
            return 0;
        }
    }

    @Override
    public SequenceType getType() {
        return SequenceType.atomicType((short) 347, (short) 1);
    }
}
