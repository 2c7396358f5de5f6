/*
 * Builds an ANTLR character stream from a string while normalizing line breaks. A CR or a CR LF
 * pair becomes one LF, and under XML 1.1 NEL (0x85), LS (0x2028) and a CR NEL pair also become one
 * LF. The data array and length n are filled directly, so the stream can be shorter than the
 * input.
 */
package com.minetra.xquery.parser;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.ANTLRStringStream;

public class LinebreakNormalizingStream extends ANTLRStringStream {

    public LinebreakNormalizingStream(String in, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        boolean xml11 = xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11;
        data = new char[in.length()];
        int count = 0;
        for (int i=0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
                case 0x85:
                case 0x2028:
                    //normalize to #xA if XML 1.1
                    if (xml11) {
                        c = '\n';
                    }
                    break;
                case '\r':
                    //always normalize CR followed by LF and (XML 1.1) #x85 to just #xA
                    char next = i + 1 < in.length() ? in.charAt(i+1) : 0;
                    if (next != '\n') {
                        if (!xml11 || next != 0x85) {
                            c = '\n';
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
            }
            data[count++] = c;
        }
        n = count;
    }
}
