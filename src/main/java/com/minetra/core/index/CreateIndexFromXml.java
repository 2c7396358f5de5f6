/*
 * Reads an XML document whose root must be 'indexes' and turns each element child into an index
 * definition handed to an index adder, picking the adder method by tag name and building an
 * options bit mask from boolean attributes. createIndexes drives the walk, while the private
 * helpers read single attributes as text, booleans or flag bits. determineType maps a type name to
 * its type constant for both value indexes and multipath subpaths. Before anything is created,
 * each name is looked up in the index list, and the chosen 'exists' action decides whether to skip
 * the child, remove the old index or carry on. Any invalid input throws and ends the walk at that
 * child.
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
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Creates indexes from an 'indexes' document, one per child element, choosing the index type by
 * tag name.
 */
public final class CreateIndexFromXml {
    /**
     * Only static members are used, and no instance is ever created.
     */
    private CreateIndexFromXml() {
    }

    /**
     * Chosen per child from its 'exists' attribute, or from the caller's default when that
     * attribute is absent or empty.
     */
    public enum IfExists {SKIP, OVERWRITE, FAIL}

    /**
     * Keys are matched exactly, so only these lowercase spellings are accepted for 'exists'.
     */
    public final static Map<String, IfExists> ifExistsByName = ImmutableMap.of("skip", IfExists.SKIP, "overwrite",IfExists.OVERWRITE, "fail", IfExists.FAIL);

    /**
     * Children are handled one at a time in document order, so when a later child throws, the
     * adder has already received every earlier one.
     */
    public static void createIndexes(MinetraDocumentIf doc, MinetraIndexAdderIf adder, MinetraIndexListIf ilist, IfExists existsDefaultAction) {
        MinetraElementIf docElt = doc.getDocumentElement();

        // The root name is compared exactly, so a root with a prefix or different case is rejected
        // before any child is read.
        if (!"indexes".equals(docElt.getNodeName()))
            throw new MinetraException(MinetraException.IO_ERROR, "Document element 'indexes' expected, got: '" + docElt.getNodeName() + "'");

        for (MinetraNodeIf child : docElt.getChildren()) {
            // element nodes only
            if (child.getNodeType() == Node.ELEMENT_NODE)  {

                String tag = child.getNodeName();
                MinetraNamedNodeMapIf attrMap = child.getAttributes();

                // shared attributes:
                String name = getAttributeValue(attrMap, "name");
                // Every index type needs a name, because the name is the key for the existence
                // check and is passed to the adder.
                if (name == null)
                    throw new MinetraException(MinetraException.IO_ERROR, "Missing required attribute 'name'");
                IfExists ifExists = existsDefaultAction;
                String existsFlag = getAttributeValue(attrMap, "exists");
                // An absent or empty 'exists' falls back to the caller's default action.
                if (existsFlag != null && !existsFlag.isEmpty()) {
                    // An unknown spelling such as "Skip" throws, and the message lists the
                    // accepted keys.
                    if (!ifExistsByName.containsKey(existsFlag))
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, "value of 'exists' parameter must be " + ifExistsByName.keySet() + ". Node: " + child);
                    ifExists = ifExistsByName.get(existsFlag);
                }

                // FAIL neither skips nor removes, so the add below is attempted under a name that
                // is already taken.
                if (ilist.getIndex(name) != null) {
                    // even with OVERWRITE we won't overwrite (or remove) system indexes
                    if (("Library Id Index".equals(name) && "libraryidindex".equals(tag)) ||
                        ("Library Name Index".equals(name) && "librarynameindex".equals(tag)))
                        continue;
                    // SKIP moves on to the next child without creating anything, and OVERWRITE
                    // removes the index found under this name before the add below.
                    if (ifExists == IfExists.SKIP)
                        continue;
                    else if (ifExists == IfExists.OVERWRITE)
                        ilist.removeIndex(ilist.getIndex(name));
                }


                // options shared among several index types:
                int options = 0;
                // Absent attributes contribute no bits; only text that Boolean.parseBoolean reads
                // as true sets a flag.
                options |= getFlagOption(attrMap, 16, "concurrent");
                // Flags combine by OR, so concurrent="true" and unique="true" give 16 | 4 = 20,
                // while compressed="yes" contributes nothing because only "true", in any case,
                // parses as true.
                options |= getFlagOption(attrMap, 32, "compressed");
                options |= getFlagOption(attrMap, 4, "unique");
                options |= getFlagOption(attrMap, 128, "version-info"); // optional


                // create the right index, based on the type:
                if ("elementindex".equals(tag)) {
                    String elementsValue = getAttributeValue(attrMap, "elements");
                    String[] elementNames = null;
                    // 'elements' is split on commas and each part is trimmed, so "a, b" gives
                    // ["a","b"]. StringTokenizer drops empty parts, so "a,,b" gives two names. An
                    // absent or empty value passes null names.
                    if (elementsValue != null && !elementsValue.isEmpty()) {
                        StringTokenizer tokenizer = new StringTokenizer(elementsValue, ",");
                        // The array is sized from countTokens before reading, so index never
                        // passes its end. Trimming happens after tokenizing, so a whitespace-only
                        // part, such as the middle of "a, ,b", becomes an empty name.
                        elementNames = new String[tokenizer.countTokens()];
                        int index = 0;
                        while (tokenizer.hasMoreTokens()) {
                            elementNames[index] = tokenizer.nextToken().trim();
                            index++;
                        }
                    }
                    adder.addElementNameIndex(name, elementNames, options);

                } else if ("libraryidindex".equals(tag)) {
                    // we assume options are consistent:
                    if ((options & MinetraIndexIf.CONCURRENT) != 0)
                        options |= 2;
                    // By this point options also carries bit 2 whenever the concurrent flag was
                    // set.
                    adder.addLibraryIdIndex(name, options);

                } else if ("librarynameindex".equals(tag)) {
                    adder.addLibraryNameIndex(name, options);

                } else if ("idattributeindex".equals(tag)) {
                    adder.addIdAttributeIndex(name, options);

                } else if ("pathvalueindex".equals(tag)) {
                    String path = attrMap.getNamedItem("path").getTextContent();
                    adder.addPathValueIndex(name, path, options);

                } else if ("metadatavalueindex".equals(tag)) {
                    String keyName = attrMap.getNamedItem("key").getTextContent();
                    // 'valuetype' is required here: when it is missing or unknown, determineType
                    // returns -1 and getValueTypeOption throws.
                    options |= getValueTypeOption(child, attrMap);
                    // Type bits from 'valuetype' are OR-ed onto the shared flags, and "string"
                    // adds none, so in that case the shared flags pass through unchanged.
                    adder.addMetadataValueIndex(name, keyName, options);

                } else if ("metadatafulltextindex".equals(tag)) {
                    // Full-text flags join the shared ones in the same mask.
                    options |= getFullTextOptions(attrMap);
                    String keyName = attrMap.getNamedItem("key").getTextContent();
                    // A missing 'analyzer' attribute passes null to the adder.
                    adder.addMetadataFullTextIndex(name, keyName, getAttributeValue(attrMap, "analyzer"), options);

                } else if ("fulltextindex".equals(tag) || "valueindex".equals(tag)) {
                    // Each of these four name parts is null when its attribute is absent and is
                    // passed on as null.
                    String elementURI = getAttributeValue(attrMap, "elementURI");
                    String elementName = getAttributeValue(attrMap, "elementName");
                    String attributeURI = getAttributeValue(attrMap, "attributeURI");
                    String attributeName = getAttributeValue(attrMap, "attributeName");

                    if ("fulltextindex".equals(tag)) {
                        options |= getFullTextOptions(attrMap);
                        adder.addFullTextIndex(name, elementURI, elementName, attributeURI, attributeName, getAttributeValue(attrMap, "analyzer"), options);

                    } else {
                        // Value index
                        int typeInt = getValueTypeOption(child, attrMap);
                        // For example, unique="true" with valuetype="string" gives 4 | 0 = 4.
                        adder.addValueIndex(name, elementURI, elementName, attributeURI, attributeName, options | typeInt);

                    }

                } else if ("multipathindex".equals(tag)) {
                    // Checked explicitly so that a missing path throws with a clear message before
                    // any configuration is built.
                    String path = getAttributeValue(attrMap, "path");
                    if (path == null) {
                        throw new MinetraException(MinetraException.IO_ERROR, "Missing required attribute 'path'");
                    } else {
                        // A new configuration is created for each multipath element, so settings
                        // never carry over between elements.
                        MinetraExternalIndexConfigurationIf conf = adder.createExternalIndexConfiguration();
                        // Each analyzer option is explicitly added or removed, so whatever the
                        // fresh configuration starts with is overridden. Absent attributes count
                        // as false.
                        if (getBooleanAttribute(attrMap, "stopwords")) {
                            conf.getAnalyzerOptions().add(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS);
                        } else {
                            conf.getAnalyzerOptions().remove(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS);
                        }

                        if (getBooleanAttribute(attrMap, "lowercase")) {
                            conf.getAnalyzerOptions().add(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE);
                        } else {
                            conf.getAnalyzerOptions().remove(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.SA_ADJUST_TO_LOWERCASE);
                        }

                        // Boolean settings default to false when their attribute is absent, while
                        // the string settings below receive null.
                        conf.setStoreVersionInfo(getBooleanAttribute(attrMap, "storeversioninfo"));
                        conf.setStoragePath(getAttributeValue(attrMap, "storagepath"));
                        conf.setAnalyzer(getAttributeValue(attrMap, "analyzer"));
                        conf.setScoreCustomizer(getAttributeValue(attrMap, "scorecustomizer"));
                        conf.setFinalMergeSchedule(getAttributeValue(attrMap, "finalmergeschedule"));
                        conf.setConcurrent(getBooleanAttribute(attrMap, "concurrent"));
                        Map<String, MinetraSubPathIf> spMap = conf.getSubPaths();
                        // Subpaths are keyed by xpath, so a repeated xpath replaces the earlier
                        // subpath.
                        for (MinetraNodeIf spChild : child.getChildElementsNS(null, "subpath")) {
                            // Each subpath element gets its own new subpath object, which is
                            // filled in before it is put in the map.
                            MinetraSubPathIf sp = conf.createSubPathIfInstance();
                            MinetraNamedNodeMapIf spAttr = spChild.getAttributes();
                            String xpath = getAttributeValue(spAttr, "xpath");

                            String boostS = getAttributeValue(spAttr, "scoreboost");

                            // Without 'scoreboost', the subpath keeps whatever boost it was
                            // created with.
                            if (boostS != null) {
                                // Float.valueOf throws NumberFormatException on text that is not a
                                // number.
                                sp.setScoreBoost(Float.valueOf(boostS));
                            }

                            // Options are added into the set returned by the subpath. An attribute
                            // that is absent or not "true" leaves the set as it was.
                            Set<MinetraSubPathIf.SubPathOptions> spo = sp.getOptions();
                            setSubPathOption(spAttr, spo, "valuecomparison", MinetraSubPathIf.SubPathOptions.VALUE_COMPARISON);
                            setSubPathOption(spAttr, spo, "fulltextsearch", MinetraSubPathIf.SubPathOptions.FULL_TEXT_SEARCH);
                            setSubPathOption(spAttr, spo, "leadingwildcard", MinetraSubPathIf.SubPathOptions.LEADING_WILDCARD);
                            setSubPathOption(spAttr, spo, "includedescendants", MinetraSubPathIf.SubPathOptions.INCLUDE_DESCENDANTS);
                            setSubPathOption(spAttr, spo, "compress", MinetraSubPathIf.SubPathOptions.COMPRESS);
                            setSubPathOption(spAttr, spo, "enumerateelements", MinetraSubPathIf.SubPathOptions.ENUMERATE_REPEATING_ELEMENTS);
                            setSubPathOption(spAttr, spo, "returningcontents", MinetraSubPathIf.SubPathOptions.RETURNING_CONTENTS);
                            setSubPathOption(spAttr, spo, "startendmarkers", MinetraSubPathIf.SubPathOptions.START_END_MARKERS);
                            setSubPathOption(spAttr, spo, "sortable", MinetraSubPathIf.SubPathOptions.SORTABLE);
                            String type = getAttributeValue(spAttr, "type");
                            // Without 'type', setType is not called for this subpath.
                            if (type != null) {
                                sp.setType(determineType(type));
                            }
                            spMap.put(xpath,sp);

                        }
                        // The index is added only after all subpath children have been processed.
                        adder.addMultiPathIndex(name, path, conf);
                    }
                } else {
                    // An unknown tag throws and stops processing of the remaining children.
                    throw new UnsupportedOperationException(tag);
                }
            }
        }
    }


    /**
     * This only adds options. A false or absent attribute never removes an option that is already
     * in the set.
     */
    private static void setSubPathOption(MinetraNamedNodeMapIf spAttr, Set<MinetraSubPathIf.SubPathOptions> spo, String name, MinetraSubPathIf.SubPathOptions option) {
        if (getBooleanAttribute(spAttr, name))
            spo.add(option);
    }

    /**
     * Absent attributes are false. Otherwise only a case-insensitive "true" gives true.
     */
    private static boolean getBooleanAttribute(MinetraNamedNodeMapIf attrMap, String attribute) {
        String value = getAttributeValue(attrMap, attribute);
        if (value == null)
            return false;
        return Boolean.parseBoolean(value);
    }

    /**
     * Each attribute set to true contributes its own bit. For example, lowercase and stopwords
     * give 536870912 | 1073741824 = 1610612736. With every flag set, the total of 1936719872 still
     * fits in a positive int.
     */
    private static int getFullTextOptions(MinetraNamedNodeMapIf attrMap) {
        int options = 0;
        options |= getFlagOption(attrMap, 1048576, "alltext");
        options |= getFlagOption(attrMap, 2097152, "includeattributes");
        options |= getFlagOption(attrMap, 268435456, "includestartendtokens");
        options |= getFlagOption(attrMap, 16777216, "supportprefixwildcard");
        options |= getFlagOption(attrMap, 536870912, "lowercase");
        options |= getFlagOption(attrMap, 1073741824, "stopwords");
        options |= getFlagOption(attrMap, 4194304, "supportphrases");
        options |= getFlagOption(attrMap, 33554432, "supportscoring");
        return options;
    }

    /**
     * A missing 'valuetype' reaches determineType as null and so throws just like an unknown name.
     * The message includes the whole child node.
     */
    private static int getValueTypeOption(MinetraNodeIf child, MinetraNamedNodeMapIf attrMap) {
        String type = getAttributeValue(attrMap, "valuetype");

        int typeInt = determineType(type);

        if (typeInt == -1)
            throw new MinetraException(MinetraException.INVALID_INPUT_ERROR, "type value is invalid: " + child);
        return typeInt;
    }

    /**
     * Returns -1 for a null or unrecognised name. "string" maps to 0, so it adds no type bits.
     */
    public static int determineType(String name) {
        // Matching is exact and case-sensitive, so "Double" or " int" fall through to -1.
        if ("double".equals(name))
            return MinetraIndexIf.TYPE_DOUBLE;
        if ("float".equals(name))
            return MinetraIndexIf.TYPE_FLOAT;
        if ("int".equals(name))
            return MinetraIndexIf.TYPE_INT;
        if ("date".equals(name))
            return MinetraIndexIf.TYPE_DATE;
        if ("date_time".equals(name))
            return MinetraIndexIf.TYPE_DATE_TIME;
        if ("time".equals(name))
            return MinetraIndexIf.TYPE_TIME;
        if ("long".equals(name))
            return MinetraIndexIf.TYPE_LONG;
        if ("day_time_duration".equals(name))
            return MinetraIndexIf.TYPE_DAY_TIME_DURATION;
        if ("year_month_duration".equals(name))
            return MinetraIndexIf.TYPE_YEAR_MONTH_DURATION;
        if ("string".equals(name))
            return MinetraIndexIf.TYPE_STRING;
        return -1;
    }

    /**
     * Null means the attribute is absent, and callers rely on this to tell an absent attribute
     * from a present one.
     */
    private static String getAttributeValue(MinetraNamedNodeMapIf attrMap, String name) {
        MinetraNodeIf node = attrMap.getNamedItem(name);
        if (node == null)
            return null;
        return node.getTextContent();
    }

    /**
     * Reads the attribute the same way as getBooleanAttribute but yields the given bit instead of
     * a boolean, so the result can be OR-ed straight into a mask. For example, version-info="TRUE"
     * yields 128.
     */
    private static int getFlagOption(MinetraNamedNodeMapIf attrMap, int opt, String attr) {
        MinetraNodeIf node = attrMap.getNamedItem(attr);
        if (node == null)
            return 0;

        if (Boolean.parseBoolean(node.getTextContent()))
            return opt;
        return 0;
    }
}
