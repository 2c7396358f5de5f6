/*
 * Converts multi-path index configurations between in-memory objects, JAXB objects and DOM
 * documents. toConfigDocument turns a configuration interface into a JAXB document object and
 * marshals it into a new DomDocument, and unmarshal reads that object back. fromConfigDocument and
 * getIndexConfiguration obtain configurations through the session. updateConfigDocument replaces a
 * stored document's content, and the add and remove helpers edit the subpath entries of the JAXB
 * object in place. JAXB failures surface as MinetraException code 2.
 */
package com.minetra.core.index.external;

import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MultiPathIndex;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.ObjectFactory;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.JaxbContexts;
import com.minetra.xDB_10_3_0.IndexContext;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * A utility class to work with {@link MultiPathConfigurationDocument} and
 * its subnodes. Any necessary marshalling and unmarshalling happen via this
 * class.
 */
public final class SubPathXmlConfiguration {

    /**
     * Built once from ObjectFactory and shared; JAXBContext is thread-safe, while Marshaller and
     * Unmarshaller are not, so each call creates its own.
     */
    private final static JAXBContext jaxbContext = JaxbContexts.newInstance(ObjectFactory.class);

    private SubPathXmlConfiguration() {
        // util class
    }

    /**
     * Appends a new entry without checking for an existing one with the same key, and stores the
     * options by their string form.
     */
    public static void addSubPathConfig(MultiPathConfigurationDocument plugin, MinetraSubPathIf sp, String key) {
        SubPathConfigType spConfig = new ObjectFactory().createSubPathConfigType();
        plugin.getSubPathConfig().add(spConfig);
        spConfig.setBoostValue(sp.getScoreBoost());
        spConfig.setXpath(key);
        spConfig.setType(sp.getType());
        for (MinetraSubPathIf.SubPathOptions opt : sp.getOptions()) {
            spConfig.getSubPathOption().add(opt.toString());
        }
    }

    /**
     * @param doc a DOM document holding an index configuration.
     * @return an {@link MinetraExternalIndexConfigurationIf} configuration read from the file and represented by the
     *         parameter document.
     */
    public static MinetraExternalIndexConfigurationIf fromConfigDocument(DomDocument doc, IndexContext liCtx) {
        Session session = doc.getSession();
        MultiPathConfigurationDocument configDoc = session.externalIndexGetConfigurationDocument(liCtx, doc);
        // The session supplies the JAXB document for this index context, and it is wrapped in the
        // restricted configuration together with the session and context.
        return new MinetraMultiPathRestrictedConfig(configDoc, doc.getSession(), liCtx);
    }

    public static void removeSubPathConfig(MultiPathConfigurationDocument config, String key) {
        // Only the first entry whose xpath equals the key is removed; if none matches, the list is
        // unchanged.
        for (int i = 0; i < config.getSubPathConfig().size(); i++) {
            if (config.getSubPathConfig().get(i).getXpath().equals(key)) {
                config.getSubPathConfig().remove(i);
                break;
            }
        }
    }
    /**
     * The document's root must unmarshal to a JAXBElement wrapping a
     * MultiPathConfigurationDocument. JAXB errors are rethrown as MinetraException code 2.
     */
    public static MultiPathConfigurationDocument unmarshal(DomDocument doc) {
        try {
            final Unmarshaller u = jaxbContext.createUnmarshaller();
            // A root that does not map to this element type fails the casts with a
            // ClassCastException, not with code 2.
            JAXBElement<?> mpcd = (JAXBElement<?>)u.unmarshal(doc);
            return (MultiPathConfigurationDocument)mpcd.getValue();
        } catch (JAXBException e) {
            throw new MinetraException(2,e, "error while reading index configuration");
        }
    }


    /**
     * Get the index configuration.
     *
     * @return the index configuration in {@link com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf} format. 
     */
    public static MinetraExternalIndexConfigurationIf getIndexConfiguration(MultiPathIndex index) {
        // Assumes the index's base is an ExternalIndex; its info record is the context used for
        // the session lookup.
        ExternalIndex luceneIndex = (ExternalIndex)index.getIndexBase(); 
        IndexContext liCtx = luceneIndex.getInfoRecord();
        Session session = index.getSession();
        return session.externalIndexGetConfig(liCtx);
    }

    public static DomDocument toConfigDocument(SegmentBase segment, MinetraExternalIndexConfigurationIf configuration) {
        MultiPathConfigurationDocument configObject = new ObjectFactory().createMultiPathConfigurationDocument();
        // Only optional settings that are non-null are written, so absent values leave the
        // elements unset.
        if (configuration.getAnalyzer() != null) {
            configObject.setAnalyzerClassName(configuration.getAnalyzer());
        }
        if (configuration.getStoragePath() != null) {
            configObject.setStoragePath(configuration.getStoragePath());
        }
        if (configuration.getScoreCustomizer() != null) {
            configObject.setScoreCustomization(configuration.getScoreCustomizer());
        }

        // Set the schedule and no-logging
        if (configuration.getFinalMergeSchedule() != null) {
            configObject.setFinalMergeSchedule(configuration.getFinalMergeSchedule());
        }
        MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions option = configuration.getFinalMergeLoggingOption();
        if (option != null) {
            configObject.setFinalMergeLoggingOption(option.toString());
        }

        for (MinetraMultiPathIndexConfigurationIf.AnalyzerOptions aOpt : configuration.getAnalyzerOptions()) {
            configObject.getAnalyzerOptions().add(aOpt.toString());
        }
        for (Map.Entry<String, MinetraSubPathIf> entry : configuration.getSubPaths().entrySet()) {
            String path = entry.getKey();
            MinetraSubPathIf sp = entry.getValue();
            // Each subpath is validated before it is added, and a failure aborts before any DOM
            // document is created.
            SubPathValidator.validateSubPath(path, sp);
            addSubPathConfig(configObject, sp, path);
        }
        Collection<String> segmentIds = configuration.getIndexSegmentIds();
        // At least one segment id is expected, and each id becomes its own SegmentIds element.
        assert segmentIds.size() >= 1;
        for (String id : segmentIds) {
            MultiPathConfigurationDocument.SegmentIds segmId = new MultiPathConfigurationDocument.SegmentIds();
            segmId.setSegmentId(id);
            configObject.getSegmentIds().add(segmId);
        }

        // Set the merge directory if one was specified
        if (configuration.getTmpMergeFilesPath() != null) {
            configObject.setTmpFilesPath(configuration.getTmpMergeFilesPath());
        }
        // The document is created only after all fields and subpaths are filled, and the
        // marshaller then writes the root into it.
        DomDocument confDoc = DomDocument.createDocument(segment, null, 0L, 0);
        marshal(confDoc, configObject);
        return confDoc;
    }

    /**
     * Updates document that represent a configuration of an existing index.
     *
     * @param confDoc the original document of the index configuration
     * @param configurationObject the in-memory representation of the index configuration,
     *                            that will be overwritten (not "add-ed") in the document
     * @see SubPathXmlConfiguration#toConfigDocument(com.minetra.kernel.SegmentBase, com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf)
     */
    public static void updateConfigDocument(DomDocument confDoc, MultiPathConfigurationDocument configurationObject) {
        if (confDoc.getRootNode() != null) {
            // Removing the old root first makes marshal write the only root, instead of a second
            // one beside the old one.
            confDoc.removeNode(confDoc.getRootNode()); // delete old configuration
        }
        marshal(confDoc, configurationObject);
    }

    private static void marshal(DomDocument confDoc, MultiPathConfigurationDocument configurationObject) {
        try {
            final Marshaller m = jaxbContext.createMarshaller();
            // The object is wrapped in the root JAXBElement from the factory, which is the form
            // unmarshal expects back.
            m.marshal(new ObjectFactory().createMultiPathConfiguration(configurationObject), confDoc);
        }
        catch (JAXBException e) {
            throw new MinetraException(2,e);
        }
    }

}
