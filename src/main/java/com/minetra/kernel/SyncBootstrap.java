/*
 * Reads the primary node's host and port and the server password from a bootstrap XML file once,
 * in the constructor, and later sends bootstrap maintenance requests to the primary. Each request
 * method wraps a single session call in a PrimaryRequest and hands it to onPrimary. onPrimary
 * opens a driver for the primary address, connects as superuser with a ticket built from the
 * stored password, runs the call, and then disconnects and closes the driver. Construction fails
 * loudly on a bad file, while every later failure is swallowed.
 */
package com.minetra.kernel;

import com.minetra.core.FederationDriver;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.authority.LoginTicket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lets a writable non-primary node keep the shared bootstrap current: the primary's address and the
 * server password are read from the bootstrap file, and each request is sent to the primary as the
 * superuser. When the primary cannot be reached, the local bootstrap is used as it is.
 */
class SyncBootstrap {

    private String primaryHost;

    private String primaryPort;

    private String password;

    /**
     * Only start tags are examined, in document order. When an element matches more than once, the
     * last one wins, so a second server element replaces the password. If no node element is named
     * primary, host and port stay null and every later request does nothing.
     */
    SyncBootstrap(String bsFilename) {
        try (InputStream input = new FileInputStream(new File(bsFilename))) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // External general and parameter entities are switched off, so the parser reads only
            // what is in the file itself.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    if ("server".equals(qName)) {
                        password = attrs.getValue("passwd");
                    } else if ("node".equals(qName) && "primary".equals(attrs.getValue("name"))) {
                        primaryHost = attrs.getValue("host");
                        primaryPort = attrs.getValue("port");
                    }
                }
            });
            reader.parse(new InputSource(input));
        } catch (SAXException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
        } catch (ParserConfigurationException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Has the primary write its bootstrap, so this node reads the current one.
     */
    void syncBootstrap() {
        onPrimary(new PrimaryRequest() {
            @Override
            public void execute(Session session) {
                session.syncBootstrap();
            }
        });
    }

    /**
     * Has the primary mark the given log directories of nodeName unusable in its bootstrap.
     */
    void syncBootstrapLogDirsUnusable(final String nodeName, final Integer[] dirs) {
        onPrimary(new PrimaryRequest() {
            @Override
            public void execute(Session session) {
                session.syncBootstrapLogDirsUnusable(nodeName, dirs);
            }
        });
    }

    private interface PrimaryRequest {
        void execute(Session session);
    }

    /**
     * Runs the request in a superuser session on the primary. When the primary cannot be reached
     * or the request fails, nothing happens: the local bootstrap of this node is used as it is.
     */
    private void onPrimary(PrimaryRequest request) {
        // Both parts of the address are needed. A missing one means the file named no primary, so
        // the request is dropped without an error.
        if (primaryHost == null || primaryPort == null) {
            return;
        }
        MinetraDriverIf primaryDriver;
        try {
            // The address is the scheme prefix followed by host:port. For example, host h1 and
            // port 9000 give an address ending in h1:9000. If driver creation or init fails, the
            // request ends before any session exists, so the finally block never sees a half-built
            // driver.
            primaryDriver = FederationDriver.createForAddress("minetra://" + primaryHost + ":" + primaryPort, "primary");
            primaryDriver.init(1024);
        } catch (Throwable e) {
            return;
        }
        Session session = null;
        try {
            session = (Session) primaryDriver.createSession();
            // The ticket is built for the user superuser with no extra data and the password from
            // the bootstrap file, passed on unchanged.
            final String loginTicket = LoginTicket.createTicket("superuser", null, password);
            session.connect("superuser", loginTicket, null);
            request.execute(session);
        } catch (Throwable e) {
            // Fall back to the local bootstrap.
        } finally {
            // A disconnect is needed only if createSession returned and the connection succeeded.
            // The driver is closed on every path that got past init.
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            primaryDriver.close();
        }
    }
}
