package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A remote request over loopback through the client side of the line protocol: the request code
 * as a short, the arguments, then a status byte (0 = success) and the reply from the server.
 */
class SocketConnectionTest {

    private ServerSocket listener;
    private ExecutorService serverThread;

    @BeforeEach
    void open() throws Exception {
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serverThread = Executors.newSingleThreadExecutor();
    }

    @AfterEach
    void close() throws Exception {
        serverThread.shutdownNow();
        listener.close();
    }

    private SocketConnection connect() throws Exception {
        return new SocketConnection(new Socket(listener.getInetAddress(), listener.getLocalPort()), "primary");
    }

    @Test
    void requestRoundTrip() throws Exception {
        // server: reads the peer's opening byte, one request (code, name, page set), answers with
        // status 0, the name upper-cased and the page set with one more page marked
        Future<Integer> served = serverThread.submit(() -> {
            try (Socket s = listener.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                assertEquals(1, in.readByte());
                int code = in.readShort();
                String name = in.readUTF();
                BitSet pages = SocketConnection.readObject(in);
                pages.set(7);
                out.writeByte(0);
                out.writeUTF(name.toUpperCase());
                SocketConnection.writeBitSet(out, pages);
                out.flush();
                return code;
            }
        });

        SocketConnection conn = connect();
        BitSet sent = new BitSet();
        sent.set(3);
        List<Object> reply = new ArrayList<>();
        conn.execute(io -> {
            io.writeShort(164);
            io.writeUTF("node1");
            io.writeObject(sent);
            io.flush();
            reply.add(io.readUnsignedByte());
            reply.add(io.readUTF());
            reply.add(io.readBitSet());
        });

        assertEquals(164, served.get(10, TimeUnit.SECONDS).intValue());
        assertEquals(0, reply.get(0));
        assertEquals("NODE1", reply.get(1));
        BitSet expected = new BitSet();
        expected.set(3);
        expected.set(7);
        assertEquals(expected, reply.get(2));
        assertTrue(conn.getLastActivity() > 0);
        conn.close();
        assertTrue(conn.isClosed());
    }

    @Test
    void tryExecuteSkipsWhileAnotherCallerHoldsTheConnection() throws Exception {
        serverThread.submit(() -> {
            try (Socket s = listener.accept()) {
                s.getInputStream().read();
            }
            return null;
        });
        SocketConnection conn = connect();
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            try {
                conn.execute(io -> {
                    inside.countDown();
                    try {
                        release.await();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        holder.start();
        assertTrue(inside.await(10, TimeUnit.SECONDS));

        boolean[] ran = new boolean[1];
        assertFalse(conn.tryExecute(io -> ran[0] = true));
        assertFalse(ran[0]);

        release.countDown();
        holder.join(10000);
        assertTrue(conn.tryExecute(io -> ran[0] = true));
        assertTrue(ran[0]);
        conn.close();
    }

    @Test
    void readObjectRefusesAClassThePeersDoNotSendAndANegativeLength() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SocketConnection.writeObject(new DataOutputStream(bytes), new IntArrayList(new int[] {1, 2}));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertThrows(InvalidClassException.class, () -> SocketConnection.readObject(in));
        DataInputStream negative = new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1}));
        assertThrows(IOException.class, () -> SocketConnection.readObject(negative));
    }
}
