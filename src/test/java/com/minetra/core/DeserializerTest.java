package com.minetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.external.MinetraMultiPathConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;

import org.junit.jupiter.api.Test;

/**
 * A serialized library child stores an index configuration as a Java-serialized object.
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
}
