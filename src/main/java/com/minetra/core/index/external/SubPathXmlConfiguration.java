package com.minetra.core.index.external;

import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraMultiPathIndex;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.ObjectFactory;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomText;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.subpath.SubPathUtils;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.JaxbContexts;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * class describing the structure of xml configuration document. It is used during creation
 * of MultiPath index configuration and for unmarshalling the configuration.
 *
 */
@SuppressWarnings("nls")
public final class SubPathXmlConfiguration {
	static final String ROOT_ELEMENT = "indexConf";
    public static enum MultiPathConfiguration{
		Path,
		Analyzer,
		SubPaths
	}
	
	@SuppressWarnings("unused")
    public static enum SubPathElements{
	    BoostValue,
	    XPath,
	    Type,
	    Options
	}
	
	public static final String SUB_PATH_ELEMENT="subpath";
	public static final String CLEAN_MERGE_INTERVAL = "cleanMergeInterval";

     public static final String CLEANING_INTERVAL = "cleaningInterval";

     public static final String  FINAL_MERGING_INTERVAL = "finalMergingInterval";

	public static final String DIRTY_MERGE_INTERVAL = "dirtyMergeInterval";

	public static final String NON_FINAL_MERGE_SIZE = "nonFinalMergeSize";

	private SubPathXmlConfiguration(){}
	
	/**
	 * queries for configuration element by the given name
	 * @return value of the configuration element or null if such value does not exist
	 */
	public static String queryConfigValue(DomDocument doc, String entryIndexPath){
		// The path is taken relative to the root element, e.g. "indexConf/Analyzer". Only the
		// first match is used, and it must be an element node.
		IterableIterator<? extends MinetraXQueryValueIf> res = doc.executeXQuery(ROOT_ELEMENT + "/" + entryIndexPath);
		if (res != null && res.hasNext()){
			return ((MinetraElementIf)res.next().asNode()).getTextContent();
		}else{ 
			return null;
		}
	}
	
	/**
	 * executes xquery and returns result for all defined subpaths
	 * @return result of query
	 */
	public static IterableIterator<MinetraXQueryValueIf> querySubPaths(DomDocument doc){
		// Resolves to "indexConf/SubPaths/subpath".
		return doc.executeXQuery(ROOT_ELEMENT+"/" + MultiPathConfiguration.SubPaths.toString() + "/" +  SUB_PATH_ELEMENT);
	}

	/**
	 * adds subpath configuration to existing configuration document
	 * @param plugin document to modify
	 * @param sp subpath settings to add
	 * @param xpr string representation of xpath
	 */
	public static void addSubPathConfig(MultiPathConfigurationDocument plugin, MinetraSubPathIf sp, String xpr) {
	    SubPathConfigType spConfig = new ObjectFactory().createSubPathConfigType();
	    
		// The entry is added before it is filled in. This works because the list holds the same
		// object the setters below modify.
		plugin.getSubPathConfig().add(spConfig);
		
		spConfig.setBoostValue(sp.getScoreBoost());
		spConfig.setXpath(xpr);
		spConfig.setType(sp.getType());
		
		for (MinetraSubPathIf.SubPathOptions opt : sp.getOptions() ){
			spConfig.getSubPathOption().add(opt.toString());
		}
	}
	
	public static MinetraExternalIndexConfigurationIf getExternalIndexConfig(DomDocument doc, ExternalIndexDescriptor liCtx){
		Session session = doc.getSession();
		MultiPathConfigurationDocument configDoc = session.externalIndexGetConfigurationDocument(liCtx, doc);
		return new MinetraMultiPathRestrictedConfig(configDoc, doc.getSession(), liCtx);
	}
	
	/**
	 * removes the given xpath query from the xml configuration document
	 */
	public static void removeSubPathConfig(MultiPathConfigurationDocument config, String storedValue){
		for (int i=0; i < config.getSubPathConfig().size(); i++){
			// Only the first matching entry is removed. Breaking right after the removal also
			// avoids walking a list whose indexes have shifted.
			if (config.getSubPathConfig().get(i).getXpath().equals(storedValue)){
				config.getSubPathConfig().remove(i);
				break;
			}
		}
	}
	
	/**
	 * A single shared context. Marshallers and unmarshallers are created per call because JAXB
	 * does not allow them to be shared between threads.
	 */
	private static final JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);
	
	/**
	 * unmarshalls configuration document
	 */
	public static MultiPathConfigurationDocument readConfiguration(DomDocument doc){
		try{
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			@SuppressWarnings("unchecked")
            JAXBElement<MultiPathConfigurationDocument> element = (JAXBElement<MultiPathConfigurationDocument>)unmarshaller.unmarshal(doc);
			return element.getValue();
		}catch (JAXBException e){
		    // JAXB failures surface as MinetraException code 2.
		    throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "error while reading index configuration");
		}
	}
	
	/**
	 * returns the configuration of the given index to external index
	 */
	public static MinetraExternalIndexConfigurationIf getIndexConfiguration(MinetraMultiPathIndex lucene){
		// Assumes the index base of a multi-path index is an ExternalIndex.
		ExternalIndex luceneIndex = (ExternalIndex)lucene.getIndexBase();
		ExternalIndexDescriptor liCtx = luceneIndex.getIndexContext();
		Session session = lucene.getSession();
		return session.externalIndexGetConfig(liCtx);
	}
	
	/**
	 * marshals the given configuration bean to a new DOM document
	 * @param segment segment in which the document is created
	 * @param configuration
	 */
	public static DomDocument buildConfigDocument(SegmentBase segment, MinetraExternalIndexConfigurationIf configuration ){
		MultiPathConfigurationDocument configObject = new ObjectFactory().createMultiPathConfigurationDocument();
		
		// Optional settings are written only when present, so absent values leave their elements
		// out of the document.
		if (configuration.getAnalyzer() != null){
			configObject.setAnalyzerClassName(configuration.getAnalyzer());
		}

		if (configuration.getStoragePath() != null){
		    configObject.setStoragePath(configuration.getStoragePath());
		}
        
        if (configuration.getScoreCustomizer() != null){
            configObject.setScoreCustomization(configuration.getScoreCustomizer());
        }
        
        if(configuration.getFinalMergeSchedule() != null){
            configObject.setFinalMergeSchedule(configuration.getFinalMergeSchedule());
        }
		
        MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions option = configuration.getFinalMergeLoggingOption();
        if(option != null){
            // Stored by name. The configuration reader turns it back with valueOf, so toString
            // must match the constant name.
            configObject.setFinalMergeLoggingOption(option.toString());
        }
		for ( MinetraMultiPathIndexConfigurationIf.AnalyzerOptions aOpt : configuration.getAnalyzerOptions()){
			// Read back with valueOf, so each stored string must equal an enum constant name.
			configObject.getAnalyzerOptions().add(aOpt.toString());
		}
        
	    // Written only when true. A reader treats the missing element as false.
	    if (configuration.isStoreVersionInfo()){
            configObject.setStoreVersionInfo(true);
        }
	    
	    // Always written, because a missing element would be read back as true.
	    configObject.setConcurrent(configuration.isConcurrent());
		
		for (Map.Entry<String, MinetraSubPathIf> entry : configuration.getSubPaths().entrySet()){
			String path = entry.getKey();
			MinetraSubPathIf sp = entry.getValue();
			// An invalid sub path throws here, before any document has been created.
			SubPathUtils.validateSubPath(path, sp);
			addSubPathConfig(configObject, sp, path);
		}
		
		Collection<String> segmentIds = configuration.getIndexSegmentIds();
		// At least one segment id is required.
		assert segmentIds.size() >= 1;
		for (String id : segmentIds){
    		MultiPathConfigurationDocument.SegmentIds segmId = new MultiPathConfigurationDocument.SegmentIds();
    		segmId.setSegmentId(id);
    		configObject.getSegmentIds().add(segmId );
		}
    	
    	if (configuration.getTmpMergeFilesPath() != null){
    		configObject.setTmpFilesPath(configuration.getTmpMergeFilesPath());
    	}
		// The document is created only after every value above has been validated.
		DomDocument confDoc = DomDocument.createDocument(segment, null, 0L, 0);
		marshalConfiguration(confDoc, configObject);
		return confDoc;
	}

	public static void replaceConfiguration(DomDocument confDoc, MultiPathConfigurationDocument configurationObject) {
	    // The old content root is removed first. Otherwise marshalling would add a second root
	    // element.
	    if (confDoc.getDocumentElement() != null){
	        confDoc.removeChild(confDoc.getDocumentElement());
	    }
	    marshalConfiguration(confDoc, configurationObject);
	}
	
	private static void marshalConfiguration(DomDocument confDoc, MultiPathConfigurationDocument configurationObject) {
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.marshal(new ObjectFactory().createMultiPathConfiguration(configurationObject), confDoc);
        } catch (JAXBException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    /**
	 * appends elements with the given name and value to configuration document
	 * @param doc
	 * @param name name of the element to append to configuration document
	 * @param value string value to set as content of the element
	 */
	public static void setConfigElementValue(DomDocument doc, String name, String value){
		DomNode elem = appendConfigElement(doc, name);
		// A null value leaves the appended element empty.
		if (value != null){
			DomText text = doc.createTextNode(value);
			elem.appendChild(text);
		}
	}
	
	/**
	 * appends an element with the given name to the configuration document,
	 * creating the root element if it is missing
	 */
	public static DomNode appendConfigElement(DomDocument doc, String name){
		DomElement root = doc.getDocumentElement();
		// The root element is created lazily on the first append, so callers need not create it.
		if (root == null){
			root = doc.createElement(ROOT_ELEMENT);
			doc.appendChild(root);
		}
		DomElement elem = doc.createElement(name);
		root.appendChild(elem);	
		
		return elem ;
	}

}
