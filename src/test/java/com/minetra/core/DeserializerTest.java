package com.minetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A serialized library child stores an index configuration as a Java-serialized object; one read
 * from its configuration document keeps the stored merge path and segment ids.
 */
class DeserializerTest {

    @Test
    void readsAStoredIndexConfigurationButRefusesOtherClasses() throws Exception {
        MinetraMultiPathConfiguration config = new MinetraMultiPathConfiguration();
        config.addSubPath("/a/b", config.createSubPathIfInstance(), false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStreamWriter writer = new DataStreamWriter(bytes);
        writer.writeSerialized(config);
        writer.writeSerialized(new File("a"));
        Deserializer deserializer = new Deserializer(new ByteArrayInputStream(bytes.toByteArray()), null, null);
        assertTrue(deserializer.readBoolean());
        MinetraMultiPathConfiguration read = deserializer.readObjectSerialization();
        assertEquals(config.getSubPaths().keySet(), read.getSubPaths().keySet());
        assertTrue(deserializer.readBoolean());
        assertThrows(InvalidClassException.class, deserializer::readObjectSerialization);
    }

    @Test
    void anIndexConfigurationReadFromItsDocumentKeepsTheMergePathAndSegmentIds() {
        MultiPathConfigurationDocument doc = new MultiPathConfigurationDocument();
        doc.setTmpFilesPath("merge-tmp");
        MultiPathConfigurationDocument.SegmentIds id = new MultiPathConfigurationDocument.SegmentIds();
        id.setSegmentId("seg1");
        doc.getSegmentIds().add(id);
        MinetraMultiPathConfiguration conf = new MinetraMultiPathConfiguration(doc);
        assertEquals("merge-tmp", conf.getTmpMergeFilesPath());
        assertEquals(List.of("seg1"), List.copyOf(conf.getIndexSegmentIds()));
    }
}
