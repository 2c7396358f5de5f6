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
 * Field access with a fixed propOrder: elements are written in the listed order, and every field
 * must appear in propOrder or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multi-path-configuration-document", propOrder = {
    "analyzerClassName",
    "scoreCustomization",
    "finalMergeSchedule",
    "finalMergeLoggingOption",
    "storeVersionInfo",
    "concurrent",
    "path",
    "storagePath",
    "tmpFilesPath",
    "segmentIds",
    "analyzerOptions",
    "subPathConfig"
})
public class MultiPathConfigurationDocument {

    protected String analyzerClassName;
    protected String scoreCustomization;
    protected String finalMergeSchedule;
    protected String finalMergeLoggingOption;
    // Boolean wrappers rather than primitives, so null records that the element was absent, as
    // distinct from an explicit false.
    protected Boolean storeVersionInfo;
    protected Boolean concurrent;
    // Declared required in the schema; without schema validation the field can still be null after
    // unmarshalling a document that lacks the element.
    @XmlElement(required = true)
    protected String path;
    protected String storagePath;
    protected String tmpFilesPath;
    // Left null until unmarshalling fills it or getSegmentIds is first called.
    protected List<MultiPathConfigurationDocument.SegmentIds> segmentIds;
    // Each option string has leading and trailing whitespace removed and inner whitespace runs
    // collapsed to one space when read.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> analyzerOptions;
    protected List<SubPathConfigType> subPathConfig;

    public String getAnalyzerClassName() {
        return analyzerClassName;
    }

    public void setAnalyzerClassName(String value) {
        this.analyzerClassName = value;
    }
    
    public String getScoreCustomization() {
        return scoreCustomization;
    }
    
    public void setScoreCustomization(String value) {
        this.scoreCustomization = value;
    }
    
    public String getFinalMergeSchedule() {
        return finalMergeSchedule;
    }
    
    public void setFinalMergeSchedule(String value) {
        this.finalMergeSchedule = value;
    }
    
    public String getFinalMergeLoggingOption() {
        return finalMergeLoggingOption;
    }
    
    public void setFinalMergeLoggingOption(String value) {
        this.finalMergeLoggingOption = value;
    }
    
    public Boolean isStoreVersionInfo() {
        return storeVersionInfo;
    }
    
    public void setStoreVersionInfo(Boolean value) {
        this.storeVersionInfo = value;
    }
    
    public Boolean isConcurrent() {
        return concurrent;
    }
    
    public void setConcurrent(Boolean value) {
        this.concurrent = value;
    }
    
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
        // Created on first access, so callers always get a list and never null; an absent element
        // yields an empty list, and edits go straight into this object.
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
        // Same lazy creation as getSegmentIds: never null, and the returned list is the live one.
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
        // Same lazy creation as getSegmentIds: never null, and the returned list is the live one.
        if (subPathConfig == null) {
            subPathConfig = new ArrayList<SubPathConfigType>();
        }
        return this.subPathConfig;
    }
    
    // Anonymous nested type: each segmentIds element wraps exactly one required segmentId.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "segmentId"
    })
    public static class SegmentIds {

        @XmlElement(required = true)
        protected String segmentId;
        
        public String getSegmentId() {
            return segmentId;
        }
        
        public void setSegmentId(String value) {
            this.segmentId = value;
        }
    }
}
