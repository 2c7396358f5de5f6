/*
 * Holds the four LSOutput settings as plain fields for a serializer to read. Setters store the
 * values as given, getters return them, and every setting is null until it is set.
 */
package com.minetra.dom.loadsave;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.ls.LSOutput;

/**
 * Destination of a serialization: a character stream, a byte stream or a system id, with an
 * optional encoding.
 */
public class MinetraDOMOutputSource implements LSOutput
{
    /**
     * Several destinations may be set at once; this class neither checks them nor picks among
     * them.
     */
    private Writer       characterStream;
    private OutputStream byteStream;
    private String       systemId;
    private String       encoding;

    public Writer getCharacterStream() {
        return characterStream;
    }

    public void setCharacterStream(Writer characterStream) {
        this.characterStream = characterStream;
    }

    public OutputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(OutputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
