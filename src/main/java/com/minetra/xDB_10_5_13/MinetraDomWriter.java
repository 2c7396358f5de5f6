package com.minetra.xDB_10_5_13;

import com.minetra.dom.ASModelSerializer;
import com.minetra.dom.MinetraDOMConfiguration;
import com.minetra.error.MinetraException;
import com.minetra.util.MinetraNodeSerializer;
import com.minetra.util.interfaces.BufferedWriter;
import com.minetra.util.interfaces.StringWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * DOM Writer implementation
 *
 * @see org.w3c.dom.ls.LSSerializer
 */
public class MinetraDomWriter implements DOMASWriter {
    private static final String NEW_LINE = "\n";

    /**
     * Defaults to a bare "\n"; setNewLine(null) restores this value, so the serializer never
     * receives a null line separator.
     */
    private String newLine = NEW_LINE;
    private String encoding;

    private LSSerializerFilter filter;
    /*
     *  Associated config object for this DOM Writer
     */
    private final MinetraDOMConfiguration config = new MinetraDOMConfiguration();
    /*
     *  Connection for writing to HTTP urls
     */
    private HttpURLConnection connection;
    /*
     * Writer which is used when writing to an URL or file
     */
    private Writer writer;

    /**
     * @return the DOM Write configuration
     */
    public MinetraDOMConfiguration getConfig() {
        return config;
    }

    /**
     * Get the LSSerializerFilter of this writer. If there is no
     * LSSerializerFilter specified, null is returned.
     * 
     * @return LSSerializerFilter
     * @see org.w3c.dom.ls.LSSerializerFilter
     */
    @Override
    public LSSerializerFilter getFilter() {
        return filter;
    }

    /**
     * Set the LSSerializerFilter. If there is already a LSSerializerFilter
     * set it will be replaced. 
     * 
     * @param filter
     * @see org.w3c.dom.ls.LSSerializerFilter
     */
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
        // A null argument resets to the default rather than being stored.
        if (newLine == null)
            newLine = NEW_LINE;
        this.newLine = newLine;
    }

    /**
     * Open a stream to write to, depending on the given 
     * LSOutput. The method will set <code>connection</code> to the HTTP connection
     * if required, to flush the write when writer is closed.
     * 
     * @param destination to write to
     * @param outputEncoding encoding to be used for writing
     * @return Writer which serialized data will be written to
     * @throws IOException when io problem ocurrs 
     */
    private Writer openOutput(LSOutput destination, String outputEncoding)
            throws IOException {
        Writer writer;

        // The first non-null target wins: character stream, then byte stream, then system id. A
        // character stream ignores outputEncoding entirely.
        if (destination.getCharacterStream() != null)
            writer = destination.getCharacterStream();
        else if (destination.getByteStream() != null)
            if (outputEncoding == null) {
                try {
                    // A byte stream with no encoding given is written as UTF-8.
                    writer = new OutputStreamWriter(destination.getByteStream(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //shouldn't happen when using UTF-8
                    throw new MinetraException(2, e);
                }
            } else {
                try {
                    writer = new OutputStreamWriter(destination.getByteStream(), outputEncoding);
                } catch (UnsupportedEncodingException e) {
                    throw new LSException(LSException.SERIALIZE_ERR,
                            "This encoding is not supported by Java: " + outputEncoding);
                }
            }
        else if (destination.getSystemId() != null)
            writer = openUri(destination.getSystemId(), outputEncoding);
        else {
            // With no target at all, a handler gets a fatal error and null is returned, which
            // makes write() return false. Without a handler an LSException is thrown instead.
            DOMErrorHandler errorHandler = config.getErrorHandler();
            if (errorHandler != null) {
                DOMError error = new MinetraDomError(
                        DOMError.SEVERITY_FATAL_ERROR,
                        "no-output-specified",
                        null,
                        null,
                        null,
                        null);
                errorHandler.handleError(error);
                return null;
            } else {
                throw new LSException(LSException.SERIALIZE_ERR,
                        "no-output-specified on LSOutput");
            }
        }
        return writer;
    }

    /**
     * Open a stream to write to an uri.
     * 
     * @param uri URI to be opened for writing
     * @param encoding the encoding of the output stream
     * @return Writer which serialized data will be written to
     * @throws IOException in io problem occurs 
     */
    private Writer openUri(String uri, String encoding) throws IOException {
        OutputStream os;

        // URI targets default to UTF-8 as well.
        if (encoding == null)
            encoding = "UTF-8";

        // check if the uri contains a ':'
        if (uri.indexOf(":") != -1) {
            // The protocol is the text before the first colon. It is lowercased with a fixed
            // locale so "FILE:" or "HTTP:" match regardless of the default locale.
            String protocol = uri.substring(0, uri.indexOf(":")).toLowerCase(Locale.ENGLISH);
            URL url;
            try {
                // Parsed before any branch, so an unknown scheme fails here with the parser's
                // message. A drive-letter path such as C:\out.xml contains a colon and also ends
                // up here.
                url = new URL(uri);
            } catch (MalformedURLException e) {
                throw new LSException(LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: " + uri
                                + " (" + e.getMessage() + ")");
            }
            if (protocol.equals("file")) {
                String filePath = url.getPath();
                try {
                    String decodedPath = url.toURI().getPath();
                    if (decodedPath != null) {
                        filePath = decodedPath;
                    }
                } catch (URISyntaxException e) {
                    // not a valid URI, so the path is used as given
                }
                // on windows, strip the leading slashes of the path
                if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
                    while (filePath.startsWith("/"))
                        filePath = filePath.substring(1);
                }
                os = new FileOutputStream(filePath);
            } else if (protocol.equals("http")) {
                // open connection to the url for writing 
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("PUT");
                httpConnection.setDoOutput(true);
                // Input is enabled so closeOutput() can read the response after the PUT body is
                // written.
                httpConnection.setDoInput(true);
                httpConnection.connect();
                os = httpConnection.getOutputStream();
                // Kept so closeOutput() can drain the response and disconnect.
                connection = httpConnection;
            } else {
                throw new LSException(LSException.SERIALIZE_ERR,
                        "The protocol used in the URL is not supported: " + uri);
            }
        } else {
            // Text without a colon is always treated as a plain file path.
            os = new FileOutputStream(uri);
        }
        try {
            // Only streams opened here are stored in the field, so closeOutput() closes them.
            // Caller-supplied streams from LSOutput are never closed by this class.
            return writer = new OutputStreamWriter(os, encoding);
        } catch (UnsupportedEncodingException e) {
            // Closes the opened file or connection stream so the handle is not leaked when the
            // encoding is rejected.
            os.close();
            throw new LSException(LSException.SERIALIZE_ERR,
                    "This encoding is not supported by Java: " + encoding);
        }
    }

    /**
     * Closes the writer when serializing to a file or URL.
     * 
     * @throws IOException in case io error occurrs 
     */
    private void closeOutput() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        if (connection != null) {
            // close connection to flush data
            InputStream in = connection.getInputStream();
            byte[] buf = new byte[2048];
            while (in.read(buf) != -1) {
            }
            in.close();
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Write a node to the given URI.
     * 
     * @param nodeArg Node to be serialized
     * @param uri URI to be written to 
     * @return true if serialization is successful, otherwise false
     */
    @Override
    public boolean writeToURI(Node nodeArg, String uri) {
        MinetraLSOutput destination = new MinetraLSOutput();
        destination.setSystemId(uri);
        return write(nodeArg, destination);
    }

    /**
     * Writes a node to a location using a given LSOutput.
     * 
     * @param node Node to be serialized  
     * @param destination destination LSOutput to be used by this serializer
     * @return true if serialization is successful, otherwise returns false
     */
    @Override
    public boolean write(Node node, LSOutput destination) {
        // keep a reference to the errorHandler locally
        DOMErrorHandler errorHandler = config.getErrorHandler();
        Writer writer;
        boolean closed = true;

        try {
            String outputEncoding = destination.getEncoding();
            // An encoding set on the destination wins; otherwise the node's own encoding is used
            // for both the stream and the serializer.
            String encoding = (outputEncoding == null) ? MinetraNodeSerializer.getNodeEncoding(node) : outputEncoding;

            writer = openOutput(destination, encoding);
            if (writer == null)
                return false;
            writer = new BufferedWriter(writer);
            serialize(writer, node, encoding);
            // The flush is required because a caller-supplied stream is not closed afterwards, so
            // buffered output would otherwise stay in the BufferedWriter.
            writer.flush();
        } catch (Exception e) {
            // Any failure, including an LSException from openOutput, is reported as SEVERITY_ERROR
            // when a handler exists; otherwise write() just returns false.
            if (errorHandler != null) {
                // error handler is set, call handleError in that case
                DOMError error = new MinetraDomError(
                        DOMError.SEVERITY_ERROR,
                        e.getMessage(),
                        "no-output-specified", //type
                        e, //relatedException
                        null,
                        new DomErrorLocator(node));
                errorHandler.handleError(error);
            }
            return false;
        } finally {
            try {
                // Runs on every path, including the early return when openOutput gave null.
                closeOutput();
            } catch (IOException e) {
                // if the writer could not be closed, we are unable to write output
                this.writer = null;
                connection = null;
                closed = false;
                if (errorHandler != null) {
                    // error handler is set, call handleError
                    DOMError error = new MinetraDomError(
                            DOMError.SEVERITY_ERROR, e.getMessage(), null, e, null, null);
                    errorHandler.handleError(error);
                }
            }
        }

        return closed;
    }

    /**
     * Serialize a node to a string.
     * 
     * @param node Node to be serialized to string  
     * @return String with serialized node
     */
    @Override
    public String writeToString(Node node) {
        try {
            StringWriter writer = new StringWriter();
            // "UTF-16" is passed as the output encoding because the result is a Java String rather
            // than bytes.
            serialize(writer, node, "UTF-16");
            return writer.toString();
        } catch (IOException e) {
            throw new MinetraException(2, e);
        }
    }

    /**
     * Serialize the node with the given configuration to the given writer.
     *
     * @param writer to be used by serializer
     * @param node Node to be serialized
     * @param outputEncoding the encoding of the output
     * @throws IOException in case of io problem
     */
    private void serialize(Writer writer, Node node, String outputEncoding) throws IOException {
        MinetraNodeSerializer serializer = new MinetraNodeSerializer(writer, getConfig(), getNewLine(), getFilter(), outputEncoding);
        serializer.serializeNode(node);
    }

    @Override
    public void writeASModel(OutputStream destination, ASModel model) throws Exception {
        ASModelSerializer.serialize(destination, model, encoding);
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return getConfig();
    }
}
