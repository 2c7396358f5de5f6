package com.minetra.federationset;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A federation set server request carries strings, boxed numbers and flags as its arguments.
 */
class RequestHandlerTest {

    @Test
    void refusesAnArgumentOfAnotherClass() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort())) {
            new RequestHandler(null, listener.accept()).start();
            assertThrows(InvalidClassException.class, () -> RemoteFederationFactory.sendRequest(client, true,
                    ProtocolConstants.REQUEST_GET_MAP, new File("a")));
        }
    }
}
