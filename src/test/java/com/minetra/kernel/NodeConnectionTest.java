package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.junit.jupiter.api.Test;

/**
 * An object on a node connection is its length followed by its serialized bytes.
 */
class NodeConnectionTest {

    @Test
    void negativeLengthIsAnIOException() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1}));
        assertThrows(IOException.class, () -> NodeConnection.readObjectFrom(in));
    }

    @Test
    void refusesAClassThePeersDoNotSend() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NodeConnection.writeObjectTo(new DataOutputStream(bytes), new IntArrayList(new int[] {1, 2}));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertThrows(InvalidClassException.class, () -> NodeConnection.readObjectFrom(in));
    }
}
