package com.minetra.core.index.external.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for multi-path-configuration-document complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="multi-path-configuration-document">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="analyzerClassName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="scoreCustomization" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="finalMergeSchedule" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="finalMergeLoggingOption" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="path" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="storagePath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="tmpFilesPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="segmentIds" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="segmentId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="analyzerOptions" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="subPathConfig" type="{}subPathConfig-type" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multi-path-configuration-document", propOrder = {
    "analyzerClassName",
    "scoreCustomization",
    "finalMergeSchedule",
    "finalMergeLoggingOption",
    "path",
    "storagePath",
    "tmpFilesPath",
    "segmentIds",
    "analyzerOptions",
    "subPathConfig"
})
public class MultiPathConfigurationDocument {

    // JAXB binds these fields directly rather than through the accessors, and propOrder sets the
    // element order on output, so a new field also has to be listed there. Fields left null are
    // written as no element at all.
    protected String analyzerClassName;
    protected String scoreCustomization;
    protected String finalMergeSchedule;
    protected String finalMergeLoggingOption;
    // Required by the schema, but nothing in this class stops it from staying null until setPath
    // is called.
    @XmlElement(required = true)
    protected String path;
    protected String storagePath;
    protected String tmpFilesPath;
    // Each entry wraps exactly one segmentId, so three ids marshal as three segmentIds elements,
    // each holding one segmentId child.
    protected List<MultiPathConfigurationDocument.SegmentIds> segmentIds;
    // The adapter applies xs:token rules to each item on unmarshal: leading and trailing
    // whitespace is trimmed and inner runs collapse to one space, so "  a   b " is read as "a b".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> analyzerOptions;
    // All three list fields stay null until their getter runs or the unmarshaller fills them.
    protected List<SubPathConfigType> subPathConfig;

    /**
     * Gets the value of the analyzerClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAnalyzerClassName() {
        // Returns null when the optional element was absent. This holds for every optional string
        // getter in this class.
        return analyzerClassName;
    }

    /**
     * Sets the value of the analyzerClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAnalyzerClassName(String value) {
        this.analyzerClassName = value;
    }

    /**
     * Gets the value of the scoreCustomization property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getScoreCustomization() {
        return scoreCustomization;
    }

    /**
     * Sets the value of the scoreCustomization property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScoreCustomization(String value) {
        this.scoreCustomization = value;
    }

    /**
     * Gets the value of the finalMergeSchedule property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFinalMergeSchedule() {
        return finalMergeSchedule;
    }

    /**
     * Sets the value of the finalMergeSchedule property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFinalMergeSchedule(String value) {
        this.finalMergeSchedule = value;
    }

    /**
     * Gets the value of the finalMergeLoggingOption property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFinalMergeLoggingOption() {
        return finalMergeLoggingOption;
    }

    /**
     * Sets the value of the finalMergeLoggingOption property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFinalMergeLoggingOption(String value) {
        this.finalMergeLoggingOption = value;
    }

    /**
     * Gets the value of the path property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the storagePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStoragePath() {
        return storagePath;
    }

    /**
     * Sets the value of the storagePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStoragePath(String value) {
        this.storagePath = value;
    }

    /**
     * Gets the value of the tmpFilesPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTmpFilesPath() {
        return tmpFilesPath;
    }

    /**
     * Sets the value of the tmpFilesPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTmpFilesPath(String value) {
        this.tmpFilesPath = value;
    }

    /**
     * Gets the value of the segmentIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the segmentIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSegmentIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MultiPathConfigurationDocument.SegmentIds }
     * 
     * 
     */
    public List<MultiPathConfigurationDocument.SegmentIds> getSegmentIds() {
        // Created lazily, so this never returns null and callers can add to it directly. An empty
        // list marshals to no elements, the same as null.
        if (segmentIds == null) {
            segmentIds = new ArrayList<MultiPathConfigurationDocument.SegmentIds>();
        }
        return this.segmentIds;
    }

    /**
     * Gets the value of the analyzerOptions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the analyzerOptions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnalyzerOptions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAnalyzerOptions() {
        // Same lazy creation as getSegmentIds. Items added here are not collapsed until they are
        // read back through the adapter.
        if (analyzerOptions == null) {
            analyzerOptions = new ArrayList<String>();
        }
        return this.analyzerOptions;
    }

    /**
     * Gets the value of the subPathConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the subPathConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSubPathConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SubPathConfigType }
     * 
     * 
     */
    public List<SubPathConfigType> getSubPathConfig() {
        // Lazy and live, like the other list getters.
        if (subPathConfig == null) {
            subPathConfig = new ArrayList<SubPathConfigType>();
        }
        return this.subPathConfig;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="segmentId" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "segmentId"
    })
    public static class SegmentIds {

        // Required, but it stays null until it is set.
        @XmlElement(required = true)
        protected String segmentId;

        /**
         * Gets the value of the segmentId property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSegmentId() {
            return segmentId;
        }

        /**
         * Sets the value of the segmentId property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSegmentId(String value) {
            this.segmentId = value;
        }

    }

}
