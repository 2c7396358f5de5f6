/*
 * Reads an XML document whose root is "indexes" and creates one index for each child element,
 * chosen by the element's name. Attributes give the index name, a per-element "exists" action and
 * boolean flags. The flags are ORed into an int option mask that goes to the matching
 * MinetraIndexAdderIf method. Before that, an index of the same name in the MinetraIndexListIf is
 * skipped, removed or left alone. Multipath indexes also build a configuration with analyzer
 * options and a sub-path map taken from "subpath" children. The static helpers only read
 * attributes and turn them into flags or type codes.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableMap;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.AnalyzerOptions;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class CreateIndexFromXml {

    /**
     * Only static members, so no instances.
     */
    private CreateIndexFromXml() {
    }

    /**
     * What createIndexes does when an index with the element's name already exists.
     */
    public static enum IfExists {
        SKIP, OVERWRITE, FAIL;
    }

    /**
     * Keys match exactly, so "Skip" is rejected as an invalid value.
     */
    public static final Map<String, IfExists> existsActions = ImmutableMap.of("skip",
            IfExists.SKIP, "overwrite", IfExists.OVERWRITE, "fail", IfExists.FAIL);

    /**
     * Works through the elements in document order and calls the adder as each one is read. An
     * exception raised by a later element leaves the earlier additions and removals in place.
     */
    public static void createIndexes(MinetraDocumentIf doc, MinetraIndexAdderIf adder,
            MinetraIndexListIf ilist, IfExists existsDefaultAction) {
        MinetraElementIf docElt = doc.getDocumentElement();
        // A root with any other name fails with code 2006.
        if (!"indexes".equals(docElt.getNodeName())) {
            throw new MinetraException(2006, "Document element 'indexes' expected, got: '"
                    + docElt.getNodeName() + "'");
        }
        for (MinetraNodeIf child : docElt.getChildren()) {
            // Text, comment and other non-element children are ignored.
            if (child.getNodeType() == MinetraNodeIf.ELEMENT_NODE) {
                String t = child.getNodeName();
                MinetraNamedNodeMapIf attrMap = child.getAttributes();
                String name = getAttributeValue(attrMap, "name");
                if (name == null) {
                    throw new MinetraException(2006, "Missing required attribute 'name'");
                }
                IfExists ifExists = existsDefaultAction;
                String existsFlag = getAttributeValue(attrMap, "exists");
                // An absent or empty "exists" attribute keeps the caller's default. Unknown values
                // fail with code 100.
                if (existsFlag != null && !existsFlag.isEmpty()) {
                    if (!existsActions.containsKey(existsFlag)) {
                        throw new MinetraException(100, "value of 'exists' parameter must be "
                                + existsActions.keySet() + ". Node: " + child);
                    }
                    ifExists = existsActions.get(existsFlag);
                }
                // Handle an index that already exists
                if (ilist.getIndex(name) != null) {
                    // The library id and name indexes with their default names are kept as they
                    // are, whatever the action: neither removed nor handed to the adder.
                    if (("Library Id Index".equals(name) && "libraryidindex".equals(t))
                            || ("Library Name Index".equals(name) && "librarynameindex".equals(t))) {
                        continue;
                    }
                    if (ifExists == IfExists.SKIP) {
                        continue;
                    } else if (ifExists == IfExists.OVERWRITE) {
                        // The old index is removed before the adder is called, so the new one does
                        // not meet it.
                        ilist.removeIndex(ilist.getIndex(name));
                    }
                }

                // Each flag attribute contributes its bit only when its text parses as true,
                // ignoring case. For example, concurrent="true" and unique="TRUE" give 16 | 4 =
                // 20, while "yes" contributes 0.
                int options = 0;
                options |= getFlagOption(attrMap, 16, "concurrent");
                options |= getFlagOption(attrMap, 32, "compressed");
                options |= getFlagOption(attrMap, 4, "unique");
                if ("elementindex".equals(t)) {
                    String elementsValue = getAttributeValue(attrMap, "elements");
                    String[] elementNames = null;
                    // Splits on commas and trims each name; StringTokenizer skips empty tokens, so
                    // "a, ,b" gives ["a", "", "b"] and "a,,b" gives ["a", "b"]. An absent or empty
                    // attribute passes null.
                    if (elementsValue != null && !elementsValue.isEmpty()) {
                        StringTokenizer tokenizer = new StringTokenizer(elementsValue, ",");
                        elementNames = new String[tokenizer.countTokens()];
                        int i = 0;
                        while (tokenizer.hasMoreTokens()) {
                            elementNames[i] = tokenizer.nextToken().trim();
                            i++;
                        }
                    }
                    adder.addElementNameIndex(name, elementNames, options);
                } else if ("libraryidindex".equals(t)) {
                    // For a library id index, the concurrent bit 0x10 also adds bit 2, so an
                    // options value of 16 becomes 18.
                    if ((options & 0x10) != 0) {
                        options |= 2;
                    }
                    adder.addLibraryIdIndex(name, options);
                } else if ("librarynameindex".equals(t)) {
                    adder.addLibraryNameIndex(name, options);
                } else if ("idattributeindex".equals(t)) {
                    adder.addIdAttributeIndex(name, options);
                } else if ("pathvalueindex".equals(t)) {
                    // Read without getAttributeValue's null check, so a missing attribute makes
                    // this dereference throw.
                    String path = attrMap.getNamedItem("path").getTextContent();
                    adder.addPathValueIndex(name, path, options);
                } else if ("metadatavalueindex".equals(t)){
                    String keyName = attrMap.getNamedItem("key").getTextContent();
                    // The value type code is ORed into the mask. A missing or unknown "valuetype"
                    // fails with code 2005.
                    options |= getValueType(child, attrMap);
                    adder.addMetadataValueIndex(name, keyName, options);
                } else if ("metadatafulltextindex".equals(t)) {
                    // Adds the full-text flag bits to the common flags before the adder call.
                    options |= getFullTextOptions(attrMap);
                    String keyName = attrMap.getNamedItem("key").getTextContent();
                    adder.addMetadataFullTextIndex(name, keyName, getAttributeValue(attrMap, "analyzer"), options);
                } else if ("fulltextindex".equals(t) || "valueindex".equals(t)) {
                    // Any of these four may be null when the attribute is absent; they are passed
                    // on unchanged.
                    String elementURI = getAttributeValue(attrMap, "elementURI");
                    String elementName = getAttributeValue(attrMap, "elementName");
                    String attributeURI = getAttributeValue(attrMap, "attributeURI");
                    String attributeName = getAttributeValue(attrMap, "attributeName");
                    if ("fulltextindex".equals(t)) {
                        options |= getFullTextOptions(attrMap);
                        adder.addFullTextIndex(name, elementURI, elementName, attributeURI,
                                attributeName, getAttributeValue(attrMap, "analyzer"), options);
                    } else {
                        int typeInt = getValueType(child, attrMap);
                        adder.addValueIndex(name, elementURI, elementName, attributeURI,
                                attributeName, options | typeInt);
                    }
                } else if ("multipathindex".equals(t)) {
                    // A missing path fails with code 2006. An empty path is accepted.
                    String path = getAttributeValue(attrMap, "path");
                    if (path == null) {
                        throw new MinetraException(2006, "Missing required attribute 'path'");
                    }
                    MinetraExternalIndexConfigurationIf conf = adder.createExternalIndexConfiguration();
                    // Each analyzer option is added or removed explicitly, so an absent or false
                    // attribute clears an option the fresh configuration may already hold.
                    if (getBooleanAttribute(attrMap, "stopwords")) {
                        conf.getAnalyzerOptions().add(
                                AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS);
                    } else {
                        conf.getAnalyzerOptions().remove(
                                AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS);
                    }
                    if (getBooleanAttribute(attrMap, "lowercase")) {
                        conf.getAnalyzerOptions().add(AnalyzerOptions.SA_ADJUST_TO_LOWERCASE);
                    } else {
                        conf.getAnalyzerOptions().remove(AnalyzerOptions.SA_ADJUST_TO_LOWERCASE);
                    }
                    // Absent attributes set null on the configuration.
                    conf.setStoragePath(getAttributeValue(attrMap, "storagepath"));
                    conf.setAnalyzer(getAttributeValue(attrMap, "analyzer"));
                    conf.setScoreCustomizer(getAttributeValue(attrMap, "scorecustomizer"));
                    conf.setFinalMergeSchedule(getAttributeValue(attrMap, "finalmergeschedule"));
                    final Map<String, MinetraSubPathIf> spMap = conf.getSubPaths();
                    // Only "subpath" children with no namespace are read; other children are
                    // ignored.
                    Iterator<MinetraElementIf> subPathIterator = child.<MinetraElementIf> getChildElementsNS(
                            null, "subpath").iterator();
                    while (subPathIterator.hasNext()) {
                        final MinetraNodeIf spChild = subPathIterator.next();
                        final MinetraSubPathIf sp = conf.createSubPathIfInstance();
                        final MinetraNamedNodeMapIf spAttr = spChild.getAttributes();
                        String xpath = getAttributeValue(spAttr, "xpath");
                        String boostS = getAttributeValue(spAttr, "scoreboost");
                        if (boostS != null) {
                            // Float.valueOf throws NumberFormatException on non-numeric text.
                            sp.setScoreBoost(Float.valueOf(boostS));
                        }
                        // Options are only added when true, never removed, so any the new sub-path
                        // already has are kept.
                        final Set<SubPathOptions> spo = sp.getOptions();
                        applySubPathOption(spAttr, spo, "valuecomparison",
                                SubPathOptions.VALUE_COMPARISON);
                        applySubPathOption(spAttr, spo, "fulltextsearch",
                                SubPathOptions.FULL_TEXT_SEARCH);
                        applySubPathOption(spAttr, spo, "leadingwildcard",
                                SubPathOptions.LEADING_WILDCARD);
                        applySubPathOption(spAttr, spo, "includedescendants",
                                SubPathOptions.INCLUDE_DESCENDANTS);
                        applySubPathOption(spAttr, spo, "compress", SubPathOptions.COMPRESS);
                        applySubPathOption(spAttr, spo, "enumerateelements",
                                SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
                        applySubPathOption(spAttr, spo, "returningcontents",
                                SubPathOptions.RETURNING_CONTENTS);
                        applySubPathOption(spAttr, spo, "startendmarkers",
                                SubPathOptions.START_END_MARKERS);
                        applySubPathOption(spAttr, spo, "sortable", SubPathOptions.SORTABLE);
                        String type = getAttributeValue(spAttr, "type");
                        if (type != null) {
                            // Unlike getValueType, an unknown type is not rejected here: -1 is
                            // passed to setType.
                            sp.setType(determineType(type));
                        }
                        // Keyed by xpath, so a repeated xpath replaces the earlier sub-path, and a
                        // missing one is stored under null.
                        spMap.put(xpath, sp);
                    }
                    adder.addMultiPathIndex(name, path, conf);
                } else {
                    // Any other element name stops processing with its name as the message.
                    throw new UnsupportedOperationException(t);
                }
            }
        }
    }

    private static void applySubPathOption(MinetraNamedNodeMapIf spAttr,
            Set<SubPathOptions> spo, String name, SubPathOptions option) {
        if (getBooleanAttribute(spAttr, name)) {
            spo.add(option);
        }
    }

    /**
     * Missing attributes count as false; only "true" in any case parses as true.
     */
    private static boolean getBooleanAttribute(MinetraNamedNodeMapIf attrMap, String string) {
        final String value = getAttributeValue(attrMap, string);
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Get the appropriate flags for fulltext indexes
     */
    private static int getFullTextOptions(MinetraNamedNodeMapIf attrMap) {
        // Each attribute contributes its bit when true. For example, alltext and lowercase both
        // true give 1048576 | 536870912 = 537919488.
        int options = 0;
        options |= getFlagOption(attrMap, 1048576, "alltext");
        options |= getFlagOption(attrMap, 2097152,
                "includeattributes");
        options |= getFlagOption(attrMap, 268435456,
                "includestartendtokens");
        options |= getFlagOption(attrMap, 16777216,
                "supportprefixwildcard");
        options |= getFlagOption(attrMap, 536870912, "lowercase");
        options |= getFlagOption(attrMap, 1073741824, "stopwords");
        options |= getFlagOption(attrMap, 4194304, "supportphrases");
        options |= getFlagOption(attrMap, 33554432,
                "supportscoring");
        return options;
    }

    private static int getValueType(MinetraNodeIf child, MinetraNamedNodeMapIf attrMap) {
        String type = getAttributeValue(attrMap, "valuetype");
        int typeInt = determineType(type);
        if (typeInt == -1) {
            throw new MinetraException(2005, "type value is invalid: " + child);
        }
        return typeInt;
    }

    /**
     * Exact, case-sensitive names map to fixed codes. "string" gives 0, so it adds no bits when
     * ORed. Null or any other name gives -1.
     */
    public static int determineType(String name) {
        if ("double".equals(name)) {
            return 1024;
        } else if ("float".equals(name)) {
            return 768;
        } else if ("int".equals(name)) {
            return 256;
        } else if ("date".equals(name)) {
            return 1536;
        } else if ("date_time".equals(name)) {
            return 1280;
        } else if ("time".equals(name)) {
            return 1792;
        } else if ("long".equals(name)) {
            return 512;
        } else if ("day_time_duration".equals(name)) {
            return 3584;
        } else if ("year_month_duration".equals(name)) {
            return 3328;
        } else if ("string".equals(name)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Returns null for an absent attribute, otherwise its text.
     */
    private static String getAttributeValue(MinetraNamedNodeMapIf attrMap, String name) {
        MinetraNodeIf node = attrMap.getNamedItem(name);
        if (node == null) {
            return null;
        } else {
            return node.getTextContent();
        }
    }

    /**
     * Returns opt when the attribute parses as true, else 0; so callers can OR the result in
     * unconditionally.
     */
    private static int getFlagOption(MinetraNamedNodeMapIf attrMap, int opt, String attr) {
        MinetraNodeIf node = attrMap.getNamedItem(attr);
        if (node == null) {
            return 0;
        } else {
            if (Boolean.parseBoolean(node.getTextContent())) {
                return opt;
            } else {
                return 0;
            }
        }
    }

}
