package com.minetra.xDB_10_5_11;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

/*
    implementation of class LSInput defined by the DOM load and save specification
*/
public class LSInputImpl implements LSInput {
    private boolean certifiedText;

    private InputStream byteStream;
    private Reader characterStream;
    private String stringData;

    private String encoding;
    private String publicId;
    private String systemId;
    private String baseURI;

    /**
     * The three data sources exclude each other: each setter clears them all first, so at most one
     * of byteStream, characterStream and stringData is non-null.
     */
    private void clearData() {
        byteStream = null;
        characterStream = null;
        stringData = null;
    }

    @Override
    public boolean getCertifiedText() {
        return certifiedText;
    }

    @Override
    public void setCertifiedText(boolean certifiedText) {
        this.certifiedText = certifiedText;
    }

    @Override
    public InputStream getByteStream() {
        return byteStream;
    }

    @Override
    public void setByteStream(InputStream byteStream) {
        clearData();
        this.byteStream = byteStream;
    }

    @Override
    public Reader getCharacterStream() {
        return characterStream;
    }

    @Override
    public void setCharacterStream(Reader characterStream) {
        clearData();
        this.characterStream = characterStream;
    }

    @Override
    public String getStringData() {
        return stringData;
    }

    @Override
    public void setStringData(String stringData) {
        clearData();
        this.stringData = stringData;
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
    public String getPublicId() {
        return publicId;
    }

    @Override
    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getBaseURI() {
        return baseURI;
    }

    @Override
    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }


    /*
        returns the text of the LSInput (can read text from byteStream or characterstream)
        the caller is responsible for flushing and closing the streams
    */
    public static String readText(LSInput dis) throws IOException {
        // Sources are tried in a fixed order: string data, then the character stream, then the
        // byte stream, then the systemId resolved against baseURI. The encoding is only used for
        // bytes, whether from the byte stream or the URL.
        if (dis.getStringData() != null) {
            return dis.getStringData();
        }

        Reader reader = null;
        InputStream opened = null;
        if (dis.getCharacterStream() != null) {
            reader = dis.getCharacterStream();
        } else if (dis.getByteStream() != null) {
            reader = openReader(dis.getByteStream(), dis.getEncoding());
        } else {
            // createDummy is false here, so an input with no systemId yields null and the
            // DOMException below, never an invented file name.
            String systemId = resolveSystemId(dis.getBaseURI(), dis.getSystemId(), false);
            if (systemId == null) {
                throw new DOMException(DOMException.SYNTAX_ERR, "This inputsource contains no data-source");
            }
            URL url = new URL(systemId);
            opened = url.openStream();
        }

        StringBuilder result = new StringBuilder();
        // Reads 1024 chars at a time until read returns -1. Only charsRead chars are appended
        // because a read may fill the buffer only partly.
        final char[] buf = new char[1024];
        try {
            if (opened != null) {
                reader = openReader(opened, dis.getEncoding());
            }
            int charsRead = reader.read(buf);
            while (charsRead != -1) {
                result.append(buf, 0, charsRead);
                charsRead = reader.read(buf);
            }
        } finally {
            // Only the stream opened here from the URL is closed; streams taken from dis stay
            // with the caller.
            if (opened != null) {
                opened.close();
            }
        }

        return result.toString();
    }

    /*
        returns a reader around this inputstream using the given encoding as the string's encoding (defaults to utf-8 for null)
        does not consume a byte order mark!
    */
    private static Reader openReader(InputStream is, String encoding) throws IOException {
        // A null encoding falls back to UTF-8.
        if (encoding == null) {
            return new InputStreamReader(is, "UTF-8");
        } else {
            return new InputStreamReader(is, encoding);
        }

    }

    /*
            translates an LSInput to an XMLInputSource (used by the xerces parser)
        */
    public static XMLInputSource toXmlInputSource(LSInput dis) {
        // A null input maps to null rather than to an empty source.
        if (dis == null) {
            return null;
        }

        // The checks run in order and later ones overwrite earlier ones. Non-null string data
        // therefore replaces a character stream, and both set the encoding to UTF-16.
        XMLInputSource is = new XMLInputSource(dis.getPublicId(), dis.getSystemId(), dis.getBaseURI());
        if (dis.getByteStream() != null) {
            is.setByteStream(dis.getByteStream());
            is.setEncoding(dis.getEncoding());
        }
        if (dis.getCharacterStream() != null) {
            is.setCharacterStream(dis.getCharacterStream());
            is.setEncoding("UTF-16"); //the character stream is treated as utf-16
        }
        if (dis.getStringData() != null) {
            is.setCharacterStream(new StringReader(dis.getStringData()));
            is.setEncoding("UTF-16"); //string encoding is always utf-16
        }
        return is;
    }

    /*
        resolves the systemId of the input source against the baseURI
        for a null systemId this returns a dummy file in the baseURI location if createDummy is set, else null
        without a baseURI the systemId is returned unchanged
    */
    public static String resolveSystemId(String baseURI, String systemId, boolean createDummy) {
        String result;
        if (baseURI == null) {
            result = systemId;
        } else {
            if (!baseURI.endsWith("/")) {
                // The slash is appended so the base's last segment and the systemId do not run
                // together.
                baseURI += "/";
            }
            if (systemId != null) {
                if (isAbsoluteUrl(systemId)) {
                    result = systemId;
                } else {
                    if (systemId.startsWith("/")) {
                        // A leading slash is dropped, so "/a.xml" is taken relative to baseURI
                        // rather than to the root, and no "//" appears.
                        systemId = systemId.substring(1);
                    }
                    result = baseURI + systemId;
                }
            } else {
                if (createDummy) {
                    result = baseURI + "dummy.xml";
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /*
        an url is absolute when its ":/" comes before the first slash
    */
    private static boolean isAbsoluteUrl(String url) {
        // Backslashes become slashes, so "C:\dir\x.xml" is read as "C:/dir/x.xml": ":/" is at 1
        // and the first "/" at 2, so it is absolute. In "dir/a:/b" the ":/" is at 5 but a "/"
        // comes first at 3, so it is relative.
        url = url.replace('\\', '/');
        if (url.indexOf(":/") != -1) {
            return url.indexOf(":/") < url.indexOf("/");
        } else {
            return false;
        }
    }
}
