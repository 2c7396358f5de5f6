package com.minetra.util;

import com.minetra.core.MinetraVersion;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFormatterIf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FopFormatter implements MinetraFormatterIf {
    /**
     * One factory per formatter, shared by every call on that formatter.
     */
    private final FopFactory fopFactory = createFopFactory();

    private static FopFactory createFopFactory() {
        FopFactory factory = FopFactory.newInstance();
        // With strict validation off, FOP accepts formatting-object input that breaks its
        // validation rules instead of failing.
        factory.setStrictValidation(false);
        return factory;
    }

    @Override
    public void formatAsPDFToStream(org.w3c.dom.Node foSource, OutputStream os) {
        // Passes no stylesheet; how a null xslSource is handled is left to XslTransformer.
        formatAsPDFToStream(foSource, null, os);
    }

    /**
     * Tranforms <code>xmlSource</code> using <code>xslSource</code> and places
     * the result in the provided output stream.
     *
     * @param xmlSource xml document to be formatted
     * @param xslSource xml document to be transformed
     * @param outputStream output stream where formatting output is placed
     * @exception MinetraException if an error occurs
     */
    @Override
    public void formatAsPDFToStream(org.w3c.dom.Node xmlSource, org.w3c.dom.Document xslSource, OutputStream outputStream) {

        try {
            // A fresh user agent per call. The producer recorded in the PDF is the Minetra version
            // number.
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            userAgent.setProducer(MinetraVersion.getMinetraVersionNumber());
            Fop fop = fopFactory.newFop("application/pdf", userAgent, outputStream);
            Result result = new SAXResult(fop.getDefaultHandler());
            // The transformation output goes as SAX events straight into FOP, which writes the PDF
            // bytes to outputStream. The stream is not closed here; the caller owns it.
            XslTransformer.transform(xmlSource, xslSource, result);
        } catch (SAXException e) {
            // Only SAXException is wrapped; runtime failures propagate unchanged.
            throw new MinetraException(MinetraException.FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Formats <code>foSource</code> and returns the result in a string as a
     * binary representation of a PDF document.
     *
     * @param foSource document to be formatted
     * @return the binary representation of a PDF document
     */
    @Override
    @Deprecated
    public String formatAsPDF(Document foSource) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        formatAsPDFToStream(foSource, result);
        try {
            // ISO-8859-1 is always supported by the platform, so this catch only satisfies the checked
            // exception.
            return result.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, uee);
        }
    }

    /**
     * Transforms <code>xmlSource</code> using <code>xslSource</code> and returns
     * the result in a string as a binary representation of a PDF document.
     *
     * @param dom the dom document factory
     * @param xmlSource xml document to be formatted
     * @param xslSource xml document to be transformed
     * @return the binary representation of a PDF document
     */
    @Override
    @Deprecated
    public String formatAsPDF(DOMImplementation dom, Document xmlSource, Document xslSource) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        formatAsPDFToStream(dom, xmlSource, xslSource, result);
        try {
            return result.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, uee);
        }
    }

    /**
     * Transforms <code>xmlSource</code> using <code>xslSource</code> and places the result in the
     * <code>OutputStream</code> that is passed as a parameter. If you want to convert a
     * binary stream to a string the recommended encoding is UTF-8.
     *
     * @param dom the DOMImplementation object that is used to create new XML documents
     * @param xmlSource xml document to be formatted
     * @param xslSource xml document to be transformed
     * @param outputStream output stream
     * @exception MinetraException if an error occurs
     */
    @Override
    @Deprecated
    public void formatAsPDFToStream(DOMImplementation dom, Node xmlSource, Document xslSource, OutputStream outputStream) {
        // dom is not used.
        formatAsPDFToStream(xmlSource, xslSource, outputStream);
    }

}
