/*
 * Turns one node's element entries into a single Lucene document for the external index.
 * buildDocument sets up a ReturnableFieldSet and, when the sub paths are sortable, a PayloadFields
 * holder, then adds the versioning date fields. It then hands the document and both holders to
 * addNodeFields. For each entry, addNodeFields resolves a FieldConfig through SubPathManager and
 * adds, depending on that sub path's options, a score payload, returnable content, typed value
 * fields, sort values and token fields. Only after that loop does buildDocument serialize the two
 * holders and the node id, in a field layout chosen by the index version string.
 */
package com.minetra.lucene.subpath;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.ValueIndex;
import com.minetra.core.index.fts.PositionGroupFilter;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.ElementEntry;
import com.minetra.index.interfaces.MinetraScoreCustomizerIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.executor.FulltextQueryHelper;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.ReturnableFieldSet;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.subpath.sort.PayloadFields;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.ReversedTokenStream;
import com.minetra.xDB_10_5_11.ExpandedTokenStream;
import com.minetra.xDB_10_5_11.PayloadFlagFilter;
import com.minetra.xDB_10_5_11.PostingTokenStream;
import com.minetra.xDB_10_5_11.PayloadTokenStream;
import com.minetra.xDB_10_5_11.SortableCodec;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;

/**
 * This class creates lucene documents from the node's entries.
 */
public class PathDocumentBuilder {
    
    private static final Logger LOGGER = Loggers.getIndexingLogger();
    /**
     * Tolerance used by isBoosted: a boost within 1e-7 of 1.0 counts as no boost, so float noise
     * never switches a field to the norms-keeping field types.
     */
    private static final float EPSILON = 1e-07f;
    private final SubPathManager subPaths;
    private final LuceneExternalIndex externalIndex;
    /**
     * Read once from the external index; "4.0" selects the doc-values layout in buildDocument, and
     * "1.0" selects the two-field leading wildcard indexing in addNodeFields.
     */
    private final String version;

    public PathDocumentBuilder(SubPathManager subPaths, LuceneExternalIndex externalIndex) {
        this.subPaths = subPaths;
        this.externalIndex = externalIndex;
        version = externalIndex.getVersion();
    }

    /**
     * Adds the node entries to a lucene document. The entries get processed by the lucene analyser(s) depending on the set sub paths.
     * 
     * @param node
     *            the node with it's entries that gets stored in the document
     * @param value
     *            the document value used to associate the document with a node
     * @param dateRange
     *            indicates the validity interval of the document
     * @param compressMap
     *            the compression mapping used for the returnable field
     * @return the lucene document
     */
    public Document buildDocument(Collection<? extends ElementEntry> node, long value, ComparableRange<Date> dateRange, CompressionMapping compressMap) {
        Document doc = new Document();
        ReturnableFieldSet returnableField = new ReturnableFieldSet(compressMap);
        // Stays null when the sub paths are not sortable; addNodeFields checks for null before
        // writing sort values, and the "payload" field is added only when sorting is active.
        PayloadFields sortPayloadField = null;
        boolean isSortActivated = subPaths.getSubPaths().isSortable();
        if (isSortActivated) {
            sortPayloadField = new PayloadFields();
        }
        
        ExternalIndexDescriptor liCtx = externalIndex.getIndexContext();
        // Both begin and end of the range are read, so a non-null range must carry both dates;
        // without version info or a range, no date fields are written.
        if (liCtx.isStoreVersionInfo() && dateRange != null) {
            Field dateStart = new Field("_minetra_versioning_date_start_", SortableCodec.longToString(dateRange.getBegin().getTime()),
                    IndexFieldTypes.KEYWORD_DOCS_NO_NORMS);
            doc.add(dateStart);
            Field dateEnd = new Field("_minetra_versioning_date_end_", SortableCodec.longToString(dateRange.getEnd().getTime()), IndexFieldTypes.KEYWORD_DOCS_NO_NORMS);
            doc.add(dateEnd);
        }
        
        // Must run before the serialization below, because returnableField and sortPayloadField
        // are only filled while the entries are processed.
        addNodeFields(node, doc, returnableField, sortPayloadField);
        // Version "4.0" keeps the node id as an unstored indexed term plus a numeric doc value,
        // and puts returnable bytes and sort payload into binary doc values. Every other version
        // stores the id and returnable bytes as stored fields and carries the sort payload on a
        // one-token "payload" text field.
        if ("4.0".equals(version)) {
            doc.add(new StringField("_minetra_node_id_name_", String.valueOf(value), Field.Store.NO));
            doc.add(new NumericDocValuesField("_minetra_node_id_doc_value", value));
            doc.add(new BinaryDocValuesField("_minetra_stored_returnable_field_", new BytesRef(returnableField.toBytes())));
            if (isSortActivated) {
                doc.add(new BinaryDocValuesField("payload", new BytesRef(sortPayloadField.marshal())));
            }
        }
        else {
            doc.add(new StringField("_minetra_node_id_name_", String.valueOf(value), Field.Store.YES));
            doc.add(new StoredField("_minetra_stored_returnable_field_", returnableField.toBytes()));
            if (isSortActivated) {
                Iterator<String> fieldValues = Iterators.singletonIterator("payload");
                PayloadTokenStream tokenStream = new PayloadTokenStream(fieldValues, sortPayloadField.marshal());
                doc.add(new TextField("payload", tokenStream));
            }
            
        }
        return doc;
    }

    private void addNodeFields(Collection<? extends ElementEntry> node, Document doc, ReturnableFieldSet returnableField, PayloadFields sortPayloadField) {
        // A null or empty node still yields a document, holding only the date, node id and
        // returnable fields added by buildDocument.
        if ((node == null) || (node.size() == 0)) {
            return;
        }
        
        LuceneSettings props = externalIndex.getServer().getLuceneSettings();
        for (ElementEntry elementEntry : node) {
            Iterable<PathStep> path = elementEntry.getPath();
            // Namespace declaration entries are never indexed, whatever sub paths are defined.
            if (SubPathUtils.isNamespaceDeclarationPath(path)) {
                continue;
            }
            
            FieldConfig fieldConfig = subPaths.resolveFieldConfig(path);
            if (fieldConfig == null) {
                continue; // no sub path defined for path
            }
            MinetraSubPathIf pathConfig = fieldConfig.getSubPath();
            
            // Queried per entry, so each entry whose customizer returns bytes adds its own
            // "_minetra_stored_payload_" field carrying those bytes on a single token.
            MinetraScoreCustomizerIf xhScoreCustom = externalIndex.getScoreCustomizer();
            if (xhScoreCustom != null) {
                byte[] payload = xhScoreCustom.getScoreBytes(fieldConfig.getXPath(), elementEntry.getText());
                if (payload != null) {
                    Iterator<String> fieldValues = Iterators.singletonIterator("_minetra_stored_payload_");
                    PayloadTokenStream tokenStream = new PayloadTokenStream(fieldValues, payload);
                    doc.add(new TextField("_minetra_stored_payload_", tokenStream));
                }
            }
            
            if (hasOption(pathConfig, MinetraSubPathIf.SubPathOptions.RETURNING_CONTENTS)) {
                if (props.isFacetPathPatternMatch()) {
                    // The actual path expression might be different (by the pattern match) from the defined subpath.
                    // the field-path in the stored fields must be the actual path expression, to apply positional predicates correctly on search.
                    returnableField.addField(SubPathUtils.toXPath(elementEntry.getPath(), false, false), elementEntry.getText(), hasOption(pathConfig,
                            MinetraSubPathIf.SubPathOptions.COMPRESS));
                }
                else {
                    // Default behavior
                    String fieldConfigPath = fieldConfig.getXPath();
                    // The configured path is normalized to begin and end with a slash, e.g. "a/b"
                    // becomes "/a/b/", while "/a/b/" is kept as is.
                    final StringBuilder fieldPath = new StringBuilder();
                    if (!(fieldConfigPath.startsWith("/"))) {
                        fieldPath.append('/');
                    }
                    fieldPath.append(fieldConfigPath);
                    
                    if (!fieldConfigPath.endsWith("/")) {
                        fieldPath.append('/');
                    }
                    returnableField.addField(fieldPath.toString(), elementEntry.getText(), hasOption(pathConfig,
                            MinetraSubPathIf.SubPathOptions.COMPRESS));
                }
            }

            LOGGER.trace("value {}", elementEntry.getText());
            
            float scoreBoost = pathConfig.getScoreBoost();
            // The text is parsed into a typed value and formatted back into canonical text; a null
            // result skips the typed fields, but the sort value is still encoded from the same
            // parsed value.
            if (hasOption(pathConfig, MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON)) {
                String text = elementEntry.getText();
                final int type = pathConfig.getType();
                Object value = ValueIndex.parseValue(text, type, externalIndex);
                String storedText = FulltextQueryHelper.formatValue(value, type, true);
                if (storedText != null)
                    addTypedFields(doc, fieldConfig.getValueFieldName(), storedText, scoreBoost, type);
                
                // A sort value is written only when sorting is active for the index and this sub
                // path is SORTABLE; it is keyed by the value field name.
                if (sortPayloadField != null && hasOption(pathConfig, MinetraSubPathIf.SubPathOptions.SORTABLE)) {
                    sortPayloadField.setField(fieldConfig.getValueFieldName(), FulltextQueryHelper.encodeValue(value, type));
                }
            }
            
            if (hasFullTextSearch(pathConfig)) {
                // With START_END_MARKERS every stream built below is wrapped by withStartEndFlags.
                boolean includeStartEndFlags = hasOption(pathConfig, MinetraSubPathIf.SubPathOptions.START_END_MARKERS);
                List<ElementEntry> tokenCollection = Lists.newArrayList();
                boolean tokensExist = false;
                TokenStream ts;
                boolean attr = SubPathUtils.hasAttributeStep(path);
                // Attribute paths, and sub paths without INCLUDE_DESCENDANTS, index only this
                // entry's own tokens. Otherwise the tokens of all non-attribute entries under this
                // path are merged into one stream.
                if (attr || !hasOption(pathConfig, MinetraSubPathIf.SubPathOptions.INCLUDE_DESCENDANTS)) {
                    tokensExist = !elementEntry.getTokens().isEmpty();
                    // Under version "1.0" a leading wildcard yields two fields with the same token
                    // field name: a reversed stream added here and the normal posting stream added
                    // after the branch. Other versions use a single ExpandedTokenStream instead.
                    if (hasLeadingWildcard(pathConfig)) {
                        if ("1.0".equals(version)) {
                            ts = withStartEndFlags(new ReversedTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                            addTokenField(doc, fieldConfig, ts, scoreBoost, tokensExist);
                            ts = withStartEndFlags(new PostingTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                        }
                        else {
                            ts = withStartEndFlags(new ExpandedTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                        }
                    }
                    else {
                        ts = withStartEndFlags(new PostingTokenStream(elementEntry.getTokens().iterator()), includeStartEndFlags);
                    }
                }
                else {
                    // merge the descendant tokens
                    for (ElementEntry iaEE : node) {
                        // Scans the whole node for every descendant-including entry, matching by
                        // path prefix with positional comparison; tokensExist becomes true if any
                        // matched entry has tokens.
                        if (!SubPathUtils.hasAttributeStep(iaEE.getPath()) && SubPathUtils.isPrefixOf(path, iaEE.getPath(), SubPathMatcher.positionalComparator)) {
                            tokenCollection.add(iaEE);
                            tokensExist = tokensExist || !iaEE.getTokens().isEmpty();
                        }
                    }
                    // As in the single-entry case, "1.0" adds a reversed merged field first when
                    // there is a leading wildcard, then the normal merged stream; other versions
                    // pass the wildcard flag to one merged stream.
                    if ("1.0".equals(version)) {
                        if (hasLeadingWildcard(pathConfig)) {
                            TokenStream ts1 = withStartEndFlags(new MergedTokenStream(tokenCollection, true, version), includeStartEndFlags);
                            addTokenField(doc, fieldConfig, ts1, scoreBoost, tokensExist);
                        }
                        ts = withStartEndFlags(new MergedTokenStream(tokenCollection, false, version), includeStartEndFlags);
                    }
                    else {
                        ts = withStartEndFlags(new MergedTokenStream(tokenCollection, hasLeadingWildcard(pathConfig), version), includeStartEndFlags);
                    }
                }
                // Every full-text sub path ends here with exactly one field, plus the extra
                // reversed field for "1.0" leading wildcards.
                addTokenField(doc, fieldConfig, ts, scoreBoost, tokensExist);
            }
            
        }
    }

    /**
     * Adds the token field for one sub path. When no tokens exist, an empty-string keyword field
     * is added in place of the stream, so the field name is still present in the document. Norms
     * are kept only for a boosted field, since Lucene stores the index-time boost in the norms and
     * rejects a boost on a field that omits them.
     */
    protected void addTokenField(Document doc, FieldConfig fieldConfig, TokenStream ts, float scoreBoost, boolean tokensExist) {
        final boolean boostSet = isBoosted(scoreBoost);
        Field content;
        if (tokensExist) {
            FieldType fieldType;
            if (boostSet) {
                fieldType = IndexFieldTypes.TEXT_POSITIONS;
            }
            else {
                fieldType = IndexFieldTypes.TEXT_POSITIONS_NO_NORMS;
            }
            content = new Field(fieldConfig.getTokenFieldName(), ts, fieldType);
        }
        else {
            FieldType fieldType;
            if (boostSet) {
                fieldType = IndexFieldTypes.KEYWORD_POSITIONS;
            }
            else {
                fieldType = IndexFieldTypes.KEYWORD_POSITIONS_NO_NORMS;
            }
            content = new Field(fieldConfig.getTokenFieldName(), "", fieldType);
        }
        if (boostSet) {
            content.setBoost(scoreBoost);
        }
        doc.add(content);
    }
    
    private boolean hasFullTextSearch(MinetraSubPathIf config) {
        return config.getOptions().contains(MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
    }
    
    private boolean hasLeadingWildcard(MinetraSubPathIf config) {
        return config.getOptions().contains(MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD);
    }
    
    private boolean hasOption(MinetraSubPathIf config, MinetraSubPathIf.SubPathOptions opt) {
        return config.getOptions().contains(opt);
    }

    /**
     * Wraps the stream in a PositionGroupFilter and then a PayloadFlagFilter when markers are
     * wanted; otherwise it returns the stream unchanged. The method is static and public so
     * callers outside the builder can apply the same wrapping.
     */
    public static TokenStream withStartEndFlags(TokenStream ts, boolean includeStartEndFlags) {
        TokenStream resultTs = ts;
        if (includeStartEndFlags) {
            resultTs = new PayloadFlagFilter(new PositionGroupFilter(ts));
        }
        return resultTs;
    }

    /**
     * Adds the canonical value text as keyword fields under the value field name. Boosted fields
     * use the norms-keeping keyword type, like addTokenField.
     */
    private void addTypedFields(Document doc, String fieldName, String storedText, float boost, int type) {
        final boolean setBoost = isBoosted(boost);
        FieldType fieldType;
        if (setBoost) {
            fieldType = IndexFieldTypes.KEYWORD_DOCS;
        }
        else {
            fieldType = IndexFieldTypes.KEYWORD_DOCS_NO_NORMS;
        }
        // date-time values additionally get hour, day, month and year prefix fields
        if (type == MinetraIndexIf.TYPE_DATE_TIME && !storedText.isEmpty()) {
            Field content = new Field(fieldName + "_h", storedText.substring(0, 13), fieldType);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);
            
            content = new Field(fieldName + "_d", storedText.substring(0, 10), fieldType);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);
            
            content = new Field(fieldName + "_m", storedText.substring(0, 7), fieldType);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);

            content = new Field(fieldName + "_y", storedText.substring(0, 4), fieldType);
            if (setBoost) {
                content.setBoost(boost);
            }
            doc.add(content);
        }
        // The full value field is added for every type, after any date-time prefix fields.
        Field content = new Field(fieldName, storedText, fieldType);
        if (setBoost) {
            content.setBoost(boost);
        }
        doc.add(content);
    }
    
    /**
     * True only when the boost differs from 1.0 by more than EPSILON: 1.5 gives true, 1.0 and
     * 1.00000005 give false.
     */
    private boolean isBoosted(float boost) {
        return Math.abs(boost - 1.0f) > EPSILON;
    }
}
