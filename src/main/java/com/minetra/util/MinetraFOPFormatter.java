package com.minetra.util;

import com.minetra.core.MinetraVersion;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFormatterIf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The MinetraFOPFormatter can transform a W3C FO (Formatting Objects) document
 * into a PDF document.
 * <p/>
 * <pre>
 * <code>
 *  Document doc ..; // some FO
 *
 *  long start = System.currentTimeMillis();
 *  MinetraFOPFormatter formatter = new MinetraFOPFormatter();
 *  File f = File.createTempFile("MinetraFOPFormatter", ".pdf");
 *  OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
 *  formatter.formatAsPDFToStream(doc, out);
 *  out.close();
 *  System.out.println("pdf   : " + f);
 *  System.out.println("Saved : " + (System.currentTimeMillis() - start)  + " ms");
 *  System.out.println("Size  : " + f.length() + " bytes");
 *  System.out.println(f);
 * </code>
 * </pre>
 *
 * Note: After transforming a document using this formatter, you should close
 * the output stream yourself (out.close() in the example above).
 */
public class MinetraFOPFormatter implements MinetraFormatterIf {
    /**
     * One factory is built per formatter and shared by every format call; each call still gets its
     * own user agent and Fop instance.
     */
    private final FopFactory fopFactory;

    public MinetraFOPFormatter() {
        fopFactory = createFopFactory();
    }

    private static FopFactory createFopFactory() {
        FopFactory fopFactory = FopFactory.newInstance();
        // Strict validation is off, so FOP tolerates FO that breaks its content-model checks
        // instead of failing the whole render.
        fopFactory.setStrictValidation(false);
        return fopFactory;
    }

    public void formatAsPDFToStream(Node foSource, OutputStream os) {
        // No stylesheet is passed, so the node given here must already be FO.
        formatAsPDFToStream(foSource, null, os);
    }

    @Deprecated
    public String formatAsPDF(Document foSource) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      formatAsPDFToStream(foSource, result);
      return result.toString(StandardCharsets.ISO_8859_1);
    }

    @Deprecated
    public String formatAsPDF(DOMImplementation docCreator,
                              Document xmlSource,
                              Document xslSource) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      formatAsPDFToStream(docCreator, xmlSource, xslSource, result);
      return result.toString(StandardCharsets.ISO_8859_1);
    }

    @Deprecated
    public void formatAsPDFToStream(DOMImplementation docCreator,
                                    Node xmlSource,
                                    Document xslSource,
                                    OutputStream os) {
      // The DOM implementation argument is not used; only the source, stylesheet and stream are
      // passed on.
      formatAsPDFToStream(xmlSource, xslSource, os);
    }

    public void formatAsPDFToStream(Node xmlSource,
                                    Document xslSource,
                                    OutputStream outputStream) {
        try {
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            // Every PDF written records the product version number as its producer.
            userAgent.setProducer(MinetraVersion.getMinetraVersionNumber());
            Fop fop = fopFactory.newFop("application/pdf", userAgent, outputStream);
            // The transformer writes SAX events straight into FOP's handler, so the FO result is
            // never built as a tree or as text in between.
            Result result = new SAXResult(fop.getDefaultHandler());
            MinetraXalanTransformer.transform(xmlSource, xslSource, result);
        } catch (SAXException ex) {
            // Only SAX errors are wrapped here, and closing the output stream is left to the
            // caller either way.
            throw new MinetraException(MinetraException.FORMAT_EXCEPTION, ex);
        }
    }
}
