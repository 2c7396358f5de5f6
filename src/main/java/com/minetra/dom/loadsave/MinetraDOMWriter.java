package com.minetra.dom.loadsave;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomWriterConfiguration;
import com.minetra.error.MinetraException;
import com.minetra.util.MinetraNodeSerializer;
import com.minetra.util.interfaces.StringWriter;

import java.io.BufferedWriter;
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

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * MinetraDOMWriter can write a DOM node, DOM document or an abstract schema model to a
 * character stream, byte stream, file or URL.
 */
public class MinetraDOMWriter implements DOMASWriter {

  private static final String DEFAULT_NEWLINE = "\n";

  private String newLine = DEFAULT_NEWLINE;

  private String asModelEncoding;

  private LSSerializerFilter filter;

  private final DomWriterConfiguration config = new DomWriterConfiguration();

  private HttpURLConnection connectionToClose;

  private Writer writerToClose;

  @Override
  public DomWriterConfiguration getDomConfig() {
    return this.config;
  }

  @Override
  public LSSerializerFilter getFilter() {
    return this.filter;
  }

  @Override
  public void setFilter(LSSerializerFilter filter) {
    this.filter = filter;
  }

  @Override
  public String getEncoding() {
    return this.asModelEncoding;
  }

  @Override
  public void setEncoding(String encoding) {
    this.asModelEncoding = encoding;
  }

  @Override
  public String getNewLine() {
    return this.newLine;
  }

  @Override
  public void setNewLine(String newLine) {
    if (newLine == null) {
      newLine = DEFAULT_NEWLINE;
    }
    this.newLine = newLine;
  }

  /**
   * Picks the target in a fixed order: character stream, then byte stream, then systemId. Returns
   * null only when nothing is set and an error handler is present, in which case write returns
   * false without serializing.
   */
  private Writer getWriter(LSOutput destination, String encodingName) throws IOException {
    Writer writer;

    if (destination.getCharacterStream() != null) {
      writer = destination.getCharacterStream();
    } else {
      if (destination.getByteStream() != null) {
        // A byte stream with no known encoding is written as UTF-8.
        if (encodingName == null) {
          try {
            writer = new OutputStreamWriter(destination.getByteStream(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
          }
        } else {
          try {
            writer = new OutputStreamWriter(destination.getByteStream(), encodingName);
          } catch (UnsupportedEncodingException e) {
            throw new LSException(LSException.SERIALIZE_ERR, "This encoding is not supported by Java: " + encodingName);
          }
        }
      } else {
        if (destination.getSystemId() == null) {
          DOMErrorHandler errorHandler = this.config.getErrorHandler();
          if (errorHandler != null) {
            DOMError error = new MinetraDOMErrorImpl(DOMError.SEVERITY_FATAL_ERROR, "no-output-specified", null, null, null, null);
            errorHandler.handleError(error);
            writer = null;
          } else {
            // Thrown only when no error handler is configured; write catches it and returns false.
            throw new LSException(LSException.SERIALIZE_ERR, "no-output-specified on LSOutput");
          }
        } else {
          writer = getURLWriter(destination.getSystemId(), encodingName);
        }
      }
    }
    return writer;
  }

  /**
   * Opens a writer for a systemId and records what it opened so closeWriters can release it. Any
   * string containing a colon is parsed as a URL, and only "file" and "http" schemes (compared in
   * lower case) are accepted. A string without a colon is opened as a local file path.
   */
  private Writer getURLWriter(String uri, String encoding) throws IOException {
    OutputStream os;
    if (encoding == null) {
      encoding = "UTF-8";
    }
    if (uri.indexOf(":") != -1) {
      String protocol = uri.substring(0, uri.indexOf(":")).toLowerCase(Locale.ENGLISH);
      URL url;
      try {
        url = new URL(uri);
      } catch (MalformedURLException e) {
        throw new LSException(LSException.SERIALIZE_ERR, "The protocol used in the URL is not supported: " + uri + " (" + e.getMessage() + ")");
      }
      if (protocol.equals("file")) {
        // For example, "file:/C:/out.xml" gives the path "/C:/out.xml", and the loop below turns
        // it into "C:/out.xml".
        String filePath = new URL(uri).getPath();
        try {
          String decodedPath = url.toURI().getPath();
          if (decodedPath != null) {
            filePath = decodedPath;
          }
        } catch (URISyntaxException e) {
          // not a valid URI, so the path is used as given
        }
        if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
          // fix leading / on windows
          while (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
          }
        }
        os = new FileOutputStream(filePath);
      } else {
        if (protocol.equals("http")) {
          HttpURLConnection connection = (HttpURLConnection)url.openConnection();
          connection.setRequestMethod("PUT");
          connection.setDoOutput(true);
          // Input is enabled so closeWriters can read the response after the request body is sent.
          connection.setDoInput(true);
          connection.connect();
          os = connection.getOutputStream();
          // Kept so closeWriters can read the response and disconnect.
          this.connectionToClose = connection;
        } else {
          throw new LSException(LSException.SERIALIZE_ERR, "The protocol used in the URL is not supported: " + uri);
        }
      }
    } else {
      os = new FileOutputStream(uri);
    }
    Writer resultWriter = null;
    try {
      resultWriter = new OutputStreamWriter(os, encoding);
      // Recorded only when the writer was created; on failure the stream is closed below, because
      // no writer owns it.
      this.writerToClose = resultWriter;
      return resultWriter;
    } catch (UnsupportedEncodingException e) {
      os.close();
      throw new LSException(LSException.SERIALIZE_ERR, "This encoding is not supported by Java: " + encoding);
    }
  }

  /**
   * Releases only resources opened by getURLWriter; caller-supplied streams are never closed here.
   * The writer is closed first so the request body is complete before the response is requested.
   * Both fields end up null so the next call starts clean.
   */
  private void closeWriters() throws IOException {
    boolean writerWasOpen = false;
    if (this.writerToClose != null) {
      writerWasOpen = true;
      this.writerToClose.close();
      this.writerToClose = null;
    }
    if (this.connectionToClose != null) {
      // the request output is closed first, then the response is read before disconnecting
      if (writerWasOpen) {
        // For an HTTP error status this call throws an IOException, which write reports through
        // the error handler.
        InputStream in = this.connectionToClose.getInputStream(); // read possible response
        byte[] buf = new byte[2048];
        while (in.read(buf) != -1) {
          // do nothing with this data
        }
        in.close();
      }
      this.connectionToClose.disconnect();
      this.connectionToClose = null;
    }
  }

  /**
   * Write the node to the specified uri.
   * Encoding is determined by the document's xml declaration or if this is not present by the default (UTF-8).
   * @param nodeArg The node that's being writen
   * @param uri The uri where to write to
   * @return Whether writing was succesful or not.
   */
  @Override
  public boolean writeToURI(Node nodeArg, String uri) {
    MinetraDOMOutputSource destination = new MinetraDOMOutputSource();

    destination.setSystemId(uri);
    return write(nodeArg, destination);
  }

  /**
   * Write to the specified destination.
   * If neither characterStream nor byteStream are set, systemId is used.
   * If the destination has an encoding, encoding from the XML declaration is ignored.
   * @param destination The output where to write to.
   * @return Whether writing was succesful or not.
   */
  @Override
  public boolean write(Node node, LSOutput destination) {
    DOMErrorHandler errorHandler = this.config.getErrorHandler();
    // default
    boolean result = false;
    try {
      String outputEncoding = destination.getEncoding();
      // An encoding set on the destination overrides the one found in the document.
      String encoding = outputEncoding == null ? MinetraNodeSerializer.getDocumentXmlEncoding(node) : outputEncoding;
      Writer writer = getWriter(destination, encoding);
      if (writer != null) {
        writer = new BufferedWriter(writer);
        writeNode(writer, node, encoding);
        // Must run before closeWriters, which closes only the underlying writer and not this
        // buffer.
        writer.flush();
        result = true;
      }
    } catch (Exception e) {
      if (errorHandler != null) {
        MinetraDOMErrorImpl error = new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, e.getMessage(),
            "no-output-specified",
            e, null, new MinetraDOMLocator(node));
        errorHandler.handleError(error);

      }
    } finally {
      try {
        // Runs on success and failure alike, so a file or HTTP connection opened for this call is
        // always released. Because the state is kept in fields, calls on one instance must not
        // overlap.
        closeWriters();
      } catch (IOException e) {
        // Cleared so a failed close does not leave stale handles for the next call.
        this.writerToClose = null;
        this.connectionToClose = null;
        result = false;
        if (errorHandler != null) {
          MinetraDOMErrorImpl error = new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, e.getMessage(), null, e, null, null);
          errorHandler.handleError(error);
        }
      }
    }
    return result;
  }

  /**
   * Serialize the node.
   * @param node The node to serialize
   * @return The String with the serialized node. The encoding will be UTF-16
   */
  @Override
  public String writeToString(Node node) {
    StringWriter writer;
    try {
      writer = new StringWriter();
      // The encoding name is only passed to the serializer; the result is a Java String, so no
      // bytes are encoded here.
      writeNode(writer, node, "UTF-16");
      return writer.toString();
    } catch (IOException e) {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
    }
  }

  private void writeNode(Writer writer, Node node, String outputEncoding) throws IOException {
    MinetraNodeSerializer serializer = new MinetraNodeSerializer(writer, getDomConfig(), getNewLine(), getFilter(), outputEncoding);
    serializer.serializeNode(node);
  }

  /**
   * The writeASModel method writes the Abstract Schema into the specified output stream,
   * using the output encoding set on this writer.
   * @param destination The output stream
   * @param model The as model object that is going to be written out.
   * @throws Exception
   */
  @Override
  public void writeASModel(OutputStream destination, ASModel model) throws Exception {
    // Uses the encoding from setEncoding, which stays null until it is set.
    DomCatalog.writeASModel(destination, model, this.asModelEncoding);
  }
}
