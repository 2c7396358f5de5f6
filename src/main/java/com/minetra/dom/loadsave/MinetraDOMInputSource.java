/*
 * Plain LSInput holder plus static helpers that read any LSInput into one string, turn it into a
 * Xerces XMLInputSource, and join a base URI with a system id. Setting a byte stream, character
 * stream or string data clears the other two, so an instance of this class carries at most one
 * data source at a time.
 */
package com.minetra.dom.loadsave;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

public class MinetraDOMInputSource implements LSInput
{
    private boolean       certifiedText;
    private InputStream   byteStream;
    private Reader        characterStream;
    private String        stringData;
    private String        encoding;
    private String        publicId;
    private String        systemId;
    private String        baseURI;

    private void clearData() {
        this.byteStream = null;
        this.characterStream = null;
        this.stringData = null;
    }

    public boolean getCertifiedText() {
        return certifiedText;
    }

    public void setCertifiedText(boolean certifiedText) {
        this.certifiedText = certifiedText;
    }

    public InputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(InputStream byteStream) {
        clearData();
        this.byteStream = byteStream;
    }

    public Reader getCharacterStream() {
        return characterStream;
    }

    public void setCharacterStream(Reader characterStream) {
        clearData();
        this.characterStream = characterStream;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String stringData) {
        clearData();
        this.stringData = stringData;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Reads the whole input, taking string data first, then the character stream, then the byte
     * stream, and only if none is set opens a URL made from the base URI and system id.
     */
    public static String getInputData(LSInput dis) throws IOException {
        if(dis.getStringData() != null) {
            return dis.getStringData();
        }
        Reader reader = null;
        InputStream opened = null;
        if(dis.getCharacterStream() != null) {
            reader = dis.getCharacterStream();
        } else if(dis.getByteStream() != null) {
            reader = makeInputStreamReader(dis.getByteStream(), dis.getEncoding());
        } else {
            // createDummy is false, so a null result means no system id was given, which leaves no
            // source at all.
            String systemId = MinetraDOMInputSource.generateSystemId(dis.getBaseURI(), dis.getSystemId(), false);
            if(systemId == null)
                throw new DOMException(DOMException.SYNTAX_ERR, "This inputsource contains no data-source");
            // A malformed id throws MalformedURLException, an IOException, to the caller.
            URL url = new URL(systemId);
            opened = url.openStream();
        }
        StringBuilder result = new StringBuilder();
        char[] buf = new char[1024];
        try {
            if(opened != null) {
                // The reader over the opened stream is made inside the try, so an unsupported
                // encoding still lets the finally block close the stream.
                reader = makeInputStreamReader(opened, dis.getEncoding());
            }
            int charsRead = reader.read(buf);
            while(charsRead != -1) {
                result.append(buf, 0, charsRead);
                charsRead = reader.read(buf);
            }
        } finally {
            // Only the stream opened here is closed; a caller-supplied reader or byte stream is
            // left open after being read to its end.
            if(opened != null) {
                opened.close();
            }
        }
        return result.toString();
    }

    private static Reader makeInputStreamReader(InputStream is, String encoding) throws IOException {
        // No encoding given means the bytes are decoded as UTF-8.
        if(encoding == null) {
            return new InputStreamReader(is, "UTF-8");
        } else {
            return new InputStreamReader(is, encoding);
        }
    }

    public static XMLInputSource domInputSourceToXMLInputSource(LSInput dis) {
        if(dis == null) {
            return null;
        }
        // Each later check overwrites the character stream and encoding, so string data wins over
        // a character stream, and either one sets the encoding to UTF-16 even when a byte stream
        // was also copied.
        XMLInputSource is = new XMLInputSource(dis.getPublicId(), dis.getSystemId(), dis.getBaseURI());
        //resolve correct stream
        if(dis.getByteStream() != null) {
            is.setByteStream(dis.getByteStream());
            is.setEncoding(dis.getEncoding());
        }
        if(dis.getCharacterStream() != null) {
            is.setCharacterStream(dis.getCharacterStream());
            is.setEncoding("UTF-16");
        }
        if(dis.getStringData() != null) {
            is.setCharacterStream(new StringReader(dis.getStringData()));
            is.setEncoding("UTF-16");
        }
        return is;
    }

    /**
     * combine a base URI and a system id into a single system id
     * @param baseURI
     * @param systemId
     * @param createDummy whether to point to a dummy file under baseURI when systemId is null
     * @return the resulting system id, or null
     */
    public static String generateSystemId(String baseURI, String systemId, boolean createDummy) {
        String dummyFileName = "dummy.xml";
        String result;
        if(baseURI == null) {
            result = systemId;
        } else {
            if(!baseURI.endsWith("/")) {
                baseURI += "/";
            }
            if(systemId != null) {
                if(absoluteURI(systemId)) {
                    result = systemId;
                } else {
                    if(systemId.startsWith("/")) {
                        systemId = systemId.substring(1);
                    }
                    result = baseURI + systemId;
                }
            } else if(createDummy) {
                result = baseURI + dummyFileName;
            } else {
                result = null;
            }
        }
        return result;
    }

    //a very crude way to determine of a URI is absolute of relative
    //it does not handle URI's with queries or fragments correctly, only works on urls
    private static boolean absoluteURI(String url) {
        // Absolute means ":/" occurs before the first "/": in "file:/x" ":/" is at 4 and the first
        // "/" at 5, so true; in "a/b:/c" ":/" is at 3 but the first "/" is at 1, so false.
        url = url.replace('\\', '/');
        if(url.indexOf(":/") != -1) {
            return url.indexOf(":/") < url.indexOf("/");
        } else {
            return false;
        }
    }
}
