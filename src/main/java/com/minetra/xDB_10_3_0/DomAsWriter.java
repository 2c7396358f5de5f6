/*
 * Serializes DOM nodes to a destination, a URI or a string, and writes abstract schema models to a
 * byte stream. write picks an encoding, gets a Writer from openDestination, wraps it in a buffer,
 * hands it to a MinetraNodeSerializer built from the current configuration, newline and filter,
 * and always ends in closeOutput. The outputWriter and connection fields hold only what
 * openUriWriter opened, so closeOutput must run after each write before the next one opens a
 * destination. Failures go to the configuration's error handler when one is set, and write then
 * returns false instead of throwing.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.util.MinetraNodeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializerFilter;

public class DomAsWriter implements DOMASWriter {

    /**
     * Supplies the error handler that write and openDestination report to, and is passed to every
     * serializer.
     */
    private final com.minetra.dom.DomConfigurationImpl domConfig = new com.minetra.dom.DomConfigurationImpl();
    /**
     * Set only by openUriWriter and cleared by closeOutput, so writers the caller supplied through
     * an LSOutput are never closed here.
     */
    private Writer outputWriter;
    /**
     * Kept after an HTTP PUT so that closeOutput can read the server's response and disconnect.
     */
    private HttpURLConnection connection;

    private LSSerializerFilter filter;
    /**
     * Never null, because setNewLine turns null back into "\n".
     */
    private String newLine = "\n";
    /**
     * Read only by writeASModel; write takes its encoding from the LSOutput or the node instead.
     */
    private String encoding;


    @Override
    public com.minetra.dom.DomConfigurationImpl getDomConfig() {
        return domConfig;
    }

    @Override
    public LSSerializerFilter getFilter() {
        return filter;
    }


    @Override
    public void setFilter(LSSerializerFilter filter) {
        this.filter = filter;
    }


    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getNewLine() {
        return newLine;
    }

    @Override
    public void setNewLine(String newLine) {
        if (newLine == null)
            newLine = "\n";
        this.newLine = newLine;
    }

    /**
     * Tries the character stream first, then the byte stream, then the system id. It returns null
     * only when all three are missing and an error handler exists, after that handler has been
     * given a fatal error; without a handler it throws instead.
     */
    private Writer openDestination(LSOutput destination, String encoding) throws IOException {
        Writer writer;
        if (destination.getCharacterStream() != null) {
            writer = destination.getCharacterStream();
        } else if (destination.getByteStream() != null) {
            // With no encoding, byte output defaults to UTF-8.
            if (encoding == null) {
                try {
                    writer = new OutputStreamWriter(destination.getByteStream(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported by Java, if not we are in trouble
                    throw new com.minetra.error.MinetraException(2, e);
                }
            } else {
                try {
                    writer = new OutputStreamWriter(destination.getByteStream(), encoding);
                } catch (UnsupportedEncodingException e) {
                    // An unknown encoding name fails here, before anything is written.
                    throw new LSException(LSException.SERIALIZE_ERR, "This encoding is not supported by Java: " + encoding);
                }
            }
        } else {
            if (destination.getSystemId() == null) {
                DOMErrorHandler errorHandler = domConfig.getErrorHandler();
                if (errorHandler != null) {
                    DOMError error = new DomErrorImpl(DOMError.SEVERITY_FATAL_ERROR, "no-output-specified", null, null, null, null);
                    errorHandler.handleError(error);
                    // The null return tells write to stop and return false without reporting a
                    // second error.
                    return null;
                } else
                    throw new LSException(LSException.SERIALIZE_ERR, "no-output-specified on LSOutput");
            }
            // Unlike the stream branches, this path records the writer in outputWriter, so
            // closeOutput will close it.
            writer = openUriWriter(destination.getSystemId(), encoding);
        }
        return writer;
    }

    /**
     * A URI with a colon is parsed as a URL, and the text before the first colon, lowercased,
     * picks the protocol: "file" writes a local file, "http" sends a PUT, and anything else
     * throws. A URI without a colon is opened as a plain file path. A null encoding becomes UTF-8.
     */
    private Writer openUriWriter(String uri, String encoding) throws IOException {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        java.io.OutputStream stream;
        if (uri.indexOf(":") != -1) {
            String protocol = uri.substring(0, uri.indexOf(":")).toLowerCase(Locale.ENGLISH);
            // Try to use this URL
            URL url;
            try {
                // Parsing first makes a malformed URL fail with an LSException before any file or
                // connection is opened.
                url = new URL(uri);
            } catch (MalformedURLException e) {
                throw new LSException(LSException.SERIALIZE_ERR, "The protocol used in the URL is not supported: " + uri + " " + "(" + e.getMessage() + ")");
            }
            if (protocol.equals("file")) {
                URL fileUrl = new URL(uri);
                String file = fileUrl.getPath();
                try {
                    // The URI path is percent-decoded, so "file:/tmp/my%20doc.xml" becomes
                    // "/tmp/my doc.xml", whereas URL.getPath would keep "%20".
                    String decodedFile = fileUrl.toURI().getPath();
                    if (decodedFile != null) {
                        file = decodedFile;
                    }
                } catch (URISyntaxException e) {
                    // not a valid URI, so the path is used as given
                }
                if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
                    // The file URL wrongly starts with a slash
                    while (file.startsWith("/")) {
                        file = file.substring(1);
                    }
                }
                stream = new java.io.FileOutputStream(file);
            } else if (protocol.equals("http")) {
                // Output must be enabled and the connection opened before getOutputStream is
                // called; input is enabled so that closeOutput can read the response.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();
                stream = connection.getOutputStream();
                // Stored in the field, not the local, so closeOutput can finish the request.
                this.connection = connection;
            } else {
                throw new LSException(LSException.SERIALIZE_ERR, "The protocol used in the URL is not supported: " + uri);
            }
        } else {
            stream = new java.io.FileOutputStream(uri);
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(stream, encoding);
            outputWriter = writer;
            return writer;
        } catch (UnsupportedEncodingException e) {
            // Closes the file or connection stream opened above, because no writer exists yet that
            // would close it.
            stream.close();
            throw new LSException(LSException.SERIALIZE_ERR, "This encoding is not supported by Java: " + encoding);
        }
    }

    /**
     * Closes the writer first, so all bytes reach the file or HTTP body. For HTTP, the response is
     * then read to its end; getInputStream completes the request and throws an IOException on an
     * HTTP error status, which write reports as a failure. The response is read only if a writer
     * was open. Both fields end as null.
     */
    private void closeOutput() throws IOException {
        boolean writerWasOpen = false;
        if (outputWriter != null) {
            writerWasOpen = true;
            outputWriter.close();
            outputWriter = null;
        }
        if (connection != null) {
            if (writerWasOpen) {
                // Read the bytes from the server
                InputStream in = connection.getInputStream();
                byte[] buf = new byte[2048];
                while (in.read(buf) != -1) {
                    // Do nothing
                }
                in.close();
            }
            connection.disconnect();
            connection = null;
        }
    }



    /**
     * The output carries only a system id, so openDestination always takes the openUriWriter path.
     */
    @Override
    public boolean writeToURI(Node nodeArg, String uri) {
        LSOutputImpl destination = new LSOutputImpl();
        destination.setSystemId(uri);
        return write(nodeArg, destination);
    }

    /**
     * Returns true only when serialization, flush and closeOutput all succeed. Every exception is
     * caught, so without an error handler the false result is the only sign of failure.
     */
    @Override
    public boolean write(Node node, LSOutput destination) {
        DOMErrorHandler errorHandler = domConfig.getErrorHandler();
        boolean success = false;
        try {
            String outputEncoding;
            outputEncoding = destination.getEncoding();
            // Encoding comes from the LSOutput, else from the node via MinetraNodeSerializer; it may
            // still be null, and openDestination then picks UTF-8.
            String encoding = (outputEncoding == null) ? MinetraNodeSerializer.getNodeEncoding(node) : outputEncoding;

            Writer writer = openDestination(destination, encoding);
            // Null means openDestination has already reported the missing destination.
            if (writer == null)
                return false;

            writer = new com.minetra.util.interfaces.BufferedWriter(writer);
            serializeTo(writer, node, encoding);
            // Flushing pushes the buffered text into the underlying writer before closeOutput
            // closes it.
            writer.flush();
            success = true;
        } catch (Exception e) {
            if (errorHandler != null) {
                DomErrorImpl error = new DomErrorImpl(DOMError.SEVERITY_ERROR, e.getMessage(), "no-output-specified", e, null, new NodeHolder(node));
                errorHandler.handleError(error);
            }
        } finally {
            // Runs in finally, so a file or HTTP connection is released even after a serialization
            // error.
            try {
                closeOutput();
            } catch (IOException e) {
                // The fields are cleared even when closing fails, so the next write does not try
                // to reuse a broken writer or connection.
                outputWriter = null;
                connection = null;
                success = false;
                if (errorHandler != null) {
                    DomErrorImpl error = new DomErrorImpl(DOMError.SEVERITY_ERROR, e.getMessage(), null, e, null, null);
                    errorHandler.handleError(error);
                }
            }
        }
        return success;
    }

    @Override
    public String writeToString(Node node) {
        try {
            com.minetra.util.interfaces.StringWriter writer = new com.minetra.util.interfaces.StringWriter();
            // Uses UTF-16 as the output encoding whatever the node's own encoding is, while the
            // filter and newline settings still apply.
            serializeTo(writer, node, "UTF-16");
            return writer.toString();
        } catch (IOException e) {
            // Rethrown as MinetraException with code 2, the same code used when UTF-8 is
            // unavailable.
            throw new com.minetra.error.MinetraException(2, e);
        }
    }

    /**
     * A new serializer is built on each call, so changes to the newline, filter or configuration
     * affect the next write only.
     */
    private void serializeTo(Writer writer, Node node, String outputEncoding) throws IOException {
        MinetraNodeSerializer serializer = new MinetraNodeSerializer(writer, getDomConfig(), getNewLine(), getFilter(), outputEncoding);
        serializer.serializeNode(node);
    }

    @Override
    public void writeASModel(java.io.OutputStream out, ASModel model) throws Exception {
        // Uses the encoding field, which stays null until setEncoding is called.
        com.minetra.dom.ASModelSerializer.serialize(out, model, encoding);
    }

}
