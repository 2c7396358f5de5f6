/*
 * Turns the element entries gathered for one node into a Lucene Document. convertEntry adds a
 * stored node-id field, has addToDocument add fields for each entry, then stores the collected
 * returnable contents and, when sorting is active, a "payload" field holding the marshalled sort
 * values. addToDocument asks the SubpathFieldManagerImpl for each path's field configuration. Its
 * options decide whether to add a score payload, returnable text, typed value fields and full-text
 * token fields. The index version string changes how leading-wildcard paths are indexed: "1.0"
 * adds a separate reversed token field, while other versions use a single rotated or reversible
 * stream.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.MinetraValueIndex;
import com.minetra.core.index.fts.TokenStreamWithStartAndEndMarker;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.ReverseTokenStream;
import com.minetra.lucene.RotatedTokenStream;
import com.minetra.lucene.TokenStreamWithStartEndFlagsInPayload;
import com.minetra.lucene.MinetraTokenStream;
import com.minetra.lucene.custom.payload.PayloadTokenStream;
import com.minetra.lucene.executor.FulltextQueryHelper;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.ReturnableField;
import com.minetra.lucene.store.LICompressionMapping;
import com.minetra.lucene.subpath.sort.SortPayloadField;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;

public class ImplicitKeyEntryToDocument {

    private final static Logger LOGGER = Loggers.getIndexingLogger();
    /**
     * Tolerance that isBoostSet uses to treat a boost as equal to 1.
     */
    private final static float FLOAT_EPSILON = 0.0000001f;
    /**
     * Supplies the field configuration for each path, or null when a path has none, and reports
     * whether sort payloads are collected.
     */
    private final SubpathFieldManagerImpl pathFieldMgr;
    private final LuceneExternalIndex externalIndex;

    public ImplicitKeyEntryToDocument(SubpathFieldManagerImpl pathFieldManager, LuceneExternalIndex externalIndex) {
        this.pathFieldMgr = pathFieldManager;
        this.externalIndex = externalIndex;
    }

    public Document convertEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, long id,
            LICompressionMapping compressMap) {
        
        Document doc = new Document();
        // Collects returnable texts during addToDocument; it is marshalled only after all entries
        // have been added.
        final ReturnableField returnableField = new ReturnableField(compressMap);
        SortPayloadField sortPayloadField = null;
        boolean isSortActivated = pathFieldMgr.isSortActivated();
        if (isSortActivated) {
            sortPayloadField = new SortPayloadField();
        }
        
        // Stored and not analyzed, so the id can be matched and read back exactly as its decimal
        // string, for example 42 as "42".
        Field nodeId = new Field("_minetra_node_id_name_", String.valueOf(id), Field.Store.YES, Field.Index.NOT_ANALYZED);
        doc.add(nodeId);
        // Must run before the two marshall calls below, because it fills returnableField and
        // sortPayloadField.
        addToDocument(node, doc, returnableField, sortPayloadField);
        
        // Stored as a binary field holding whatever addToDocument collected, which may be nothing.
        Field storedReturnableField = new Field("_minetra_stored_returnable_field_", returnableField.marshall());
        
        doc.add(storedReturnableField);

        if (isSortActivated) {
            // A single token, "payload", carries the marshalled sort values as its payload.
            Iterator<String> fieldValues = Iterators.singletonIterator("payload");
            PayloadTokenStream tokenStream = new PayloadTokenStream(fieldValues, sortPayloadField.marshall());
            doc.add(new Field("payload", tokenStream));
        }

        return doc;

    }

    private void addToDocument(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, Document doc, final ReturnableField returnableField, SortPayloadField sortPayloadField) {

        // A null or empty collection adds no entry fields, but convertEntry still adds the id and
        // the returnable field.
        if ((null == node) || (0 == node.size())) {
            return;
        }
        LuceneProperties props = externalIndex.getServer().getLuceneProperties();
        
        // Read once per document; the full-text branch below compares it with "1.0".
        String indexVersion = externalIndex.getVersion(); 
        
        //Loop through and get fields first.
        for (MinetraIndexWithPathsAnalyzer.ElementEntry elementEntry : node) {
            Iterable<PathStep> path = elementEntry.getPath();

            // Namespace declarations are never indexed.
            if (PathUtil.isNamespaceDeclaration(path)) {
                continue;
            }

            FieldNameConfigIf fieldConfig = pathFieldMgr.addField(path);
            
            // Paths without a configured field are skipped entirely, including score payloads and
            // returnable content.
            if (fieldConfig == null) {
                continue;
            }

            MinetraSubPathIf pathConfig = fieldConfig.getPathConfig();
            MinetraScoreCustomizerIf xhScoreCustom = externalIndex.getScoreCustomizer();
            if (xhScoreCustom != null) {
                // Each entry that gets non-null bytes from the customizer adds one more field
                // named "_minetra_stored_payload_" holding them.
                byte[] payload = xhScoreCustom.getScoreBytes(fieldConfig.getXPath(), elementEntry.getText());
                if (payload != null) {
                    Iterator<String> fieldValues = Iterators.singletonIterator("_minetra_stored_payload_");
                    PayloadTokenStream tokenStream = new PayloadTokenStream(fieldValues, payload);
                    doc.add(new Field("_minetra_stored_payload_", tokenStream));
                }
            }

            if (isSet(pathConfig, MinetraSubPathIf.SubPathOptions.RETURNING_CONTENTS)) {
                // With facet pattern matching, the key is the entry's own path as XPath. Otherwise
                // it is the configured XPath with slashes made sure at both ends, so "a/b" becomes
                // "/a/b/" and "/a/b/" stays unchanged.
                if (props.getFacetPatternMatch()) {
                    returnableField.addField(PathUtil.convertToXPath(elementEntry.getPath(), false, false), elementEntry.getText(), isSet(pathConfig, MinetraSubPathIf.SubPathOptions.COMPRESS));
                } else {
                    String fieldConfigPath = fieldConfig.getXPath();
                    StringBuilder fieldPath = new StringBuilder();
                    if (!fieldConfigPath.startsWith("/")) {
                        fieldPath.append('/');
                    }
                    fieldPath.append(fieldConfigPath);
                    if (!fieldConfigPath.endsWith("/")) {
                        fieldPath.append('/');
                    }
                    returnableField.addField(fieldPath.toString(), elementEntry.getText(), isSet(pathConfig, MinetraSubPathIf.SubPathOptions.COMPRESS));
                }
            }

            LOGGER.trace("value {}", elementEntry.getText());

            // The same boost applies to the value fields and the token fields of this entry.
            float scoreBoost = pathConfig.getScoreBoost();

            if (isSet(pathConfig, MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON)) {
                String text = elementEntry.getText();
                int type = pathConfig.getType();
                // The text is converted to a typed value that is used both for the sortable string
                // and for the sort bytes. A null sortable string skips only the value field; the
                // sort bytes are still added when sorting is on.
                Object value = MinetraValueIndex.convertValue(text, type, externalIndex);
                String storedText = FulltextQueryHelper.convert2SortableStr(value, type, false);
                if (storedText != null) {
                    addValueField(doc, fieldConfig.getValueFieldName(), storedText, scoreBoost, type);
                }
                if (sortPayloadField != null && isSet(pathConfig, MinetraSubPathIf.SubPathOptions.SORTABLE)) {
                    sortPayloadField.addField(fieldConfig.getValueFieldName(), FulltextQueryHelper.convertToBytes(value, type));
                }
            }
            if (isFullText(pathConfig)) {
                boolean includeStartEndFlags = isSet(pathConfig, MinetraSubPathIf.SubPathOptions.START_END_MARKERS);
                List<MinetraIndexWithPathsAnalyzer.ElementEntry> tokenCollection = Lists.newArrayList();
                boolean tokensExist = false;
                
                //multi-entry option and there are entries to concatenate
                TokenStream ts;
                // Attributes never collect descendants, and attributes found among the descendants
                // are left out as well.
                boolean attr = PathUtil.isAttribute(path); // we do not gather attributes from child nodes
                if (!attr && isSet(pathConfig, MinetraSubPathIf.SubPathOptions.INCLUDE_DESCENDANTS)) {
                    // Every non-attribute entry in the node whose XPath string starts with this
                    // entry's XPath, the entry itself included, is joined into one token stream.
                    String xpath = PathUtil.convertToXPath(path, false, true);

                    for (MinetraIndexWithPathsAnalyzer.ElementEntry iaEE : node) {
                        if (!PathUtil.isAttribute(iaEE.getPath()) && PathUtil.convertToXPath(iaEE.getPath(), false, true).startsWith(xpath)) {
                            tokenCollection.add(iaEE);
                            // Only one collected entry with tokens is needed for the stream to be
                            // indexed.
                            tokensExist = tokensExist || !iaEE.getTokens().isEmpty();
                        }
                    }

                    if ("1.0".equals(indexVersion)) {
                        // For version "1.0", leading-wildcard paths first get a reversed stream
                        // added under the token field name; the forward stream built next is added
                        // at the end. Other versions pass the reversal flag into a single stream.
                        if (isReversable(pathConfig)) {
                            TokenStream ts1 = getTokenStream(new MultiElementEntryTokenStream(tokenCollection, true, indexVersion), includeStartEndFlags);
                            addContent(doc, fieldConfig, ts1, scoreBoost, tokensExist);
                        }
                        ts = getTokenStream(new MultiElementEntryTokenStream(tokenCollection, false, indexVersion), includeStartEndFlags);
                    } else {
                        ts = getTokenStream(new MultiElementEntryTokenStream(tokenCollection, isReversable(pathConfig), indexVersion), includeStartEndFlags);
                    }

                } else {
                    tokensExist = tokensExist || !elementEntry.getTokens().isEmpty();

                    //single entry option
                    if (isReversable(pathConfig)) {
                        // For version "1.0", the reversed stream is added now and the forward
                        // stream is added at the end, both under the same token field name. Other
                        // versions use one rotated stream.
                        if ("1.0".equals(indexVersion)) {
                            ts = getTokenStream(new ReverseTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                            addContent(doc, fieldConfig, ts, scoreBoost, tokensExist);
                            ts = getTokenStream(new MinetraTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                        } else {
                            ts = getTokenStream(new RotatedTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                        }
                    } else {
                        ts = getTokenStream(new MinetraTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                    }
                }

                // Adds the forward or combined stream. For version "1.0" leading-wildcard paths
                // this is the second token field with the same name.
                addContent(doc, fieldConfig, ts, scoreBoost, tokensExist);
            }
        }
    }   
    
    /**
     * When no tokens exist, an empty non-analyzed value is indexed so the token field still
     * appears in the document. A boost that differs from 1 is applied; otherwise norms are
     * omitted, since at 1 they carry no boost information.
     */
    protected void addContent(Document doc, FieldNameConfigIf fieldConfig, TokenStream ts, float scoreBoost, boolean tokensExist) {

        Field content;
        if (tokensExist) {
            content = new Field(fieldConfig.getTokenFieldName(), ts);
        } else {
            content = new Field(fieldConfig.getTokenFieldName(), "", Field.Store.NO, Field.Index.NOT_ANALYZED);
        }
        if (isBoostSet(scoreBoost)) {
            content.setBoost(scoreBoost);
        } else {
            content.setOmitNorms(true); // Don't waste bytes
        }
        doc.add(content);
    }

    private boolean isFullText(MinetraSubPathIf config) {
        return config.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
    }

    private boolean isReversable(MinetraSubPathIf config) {
        return config.getOptions().contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD);
    }

    private boolean isSet(MinetraSubPathIf config, MinetraSubPathIf.SubPathOptions opt) {
        return config.getOptions().contains(opt);
    }

    /**
     * With flags enabled, the start and end marker wrapper goes around the raw stream, and the
     * payload-flag wrapper goes around that. Without flags the stream is returned unchanged.
     */
    public static TokenStream getTokenStream(TokenStream ts, boolean includeStartEndFlags) {
        TokenStream resultTs = ts;
        if (includeStartEndFlags) {
            resultTs = new TokenStreamWithStartEndFlagsInPayload(new TokenStreamWithStartAndEndMarker(ts));
        }
        return resultTs;
    }

    private void addValueField(Document doc, String fieldName, String storedText, float boost, int type) {

        boolean setBoost = isBoostSet(boost);
        // In Lucene, index-time boosts are kept in norms, so norms are dropped only when no boost
        // needs to be stored.
        Field.Index indexField = setBoost ? Field.Index.NOT_ANALYZED : Field.Index.NOT_ANALYZED_NO_NORMS ;
		
		/*
		 * If type is DATE_TIME in YYYY-MM-DDTHH:MM:SS or YYYY-MM-DDTHH:MM:SS+00:00 format
		 * we need extra fields:
		 * YYYY-MM-DDTHH
		 * YYYY-MM-DD
		 * YYYY-MM
		 * YYYY
		 **/
        if (type == 1280 && !storedText.isEmpty()) {
            // The four extra fields take the first 13, 10, 7 and 4 characters of the sortable text
            // and get the suffixes _h, _d, _m and _y. Non-empty text shorter than 13 characters
            // makes substring throw StringIndexOutOfBoundsException.
            Field content = new Field(fieldName + "_h", storedText.substring(0, 13), Field.Store.NO, indexField);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);

            content = new Field(fieldName + "_d", storedText.substring(0, 10), Field.Store.NO, indexField);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);

            content = new Field(fieldName + "_m", storedText.substring(0, 7), Field.Store.NO, indexField);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);

            content = new Field(fieldName + "_y", storedText.substring(0, 4), Field.Store.NO, indexField);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);
        }

        // The field with the full sortable text is added for every type, after any prefix fields.
        Field content = new Field(fieldName, storedText, Field.Store.NO, indexField);
        if (setBoost) {
            content.setBoost(boost);
        }
        doc.add(content);
    }

    private boolean isBoostSet(float boost) {
        // A boost of 1.5 counts as set and 1.0 does not; differences of up to FLOAT_EPSILON still
        // count as 1.
        return Math.abs(boost - 1f) > FLOAT_EPSILON;        
    }
    
}
