/*
 * Serves as the Xerces error handler for a parse. It counts warnings, errors and fatal errors and
 * appends a formatted block for each to separate texts. When a user handler exists, each report is
 * also queued as a DOMErrorImpl with its location. deliverErrors later passes the queued errors to
 * the user handler, together with the node they belong to. When a pending info names an attribute
 * of that node, the attribute is used instead.
 */
package com.minetra.core.parser;

import com.minetra.xDB_10_5_11.DOMErrorImpl;
import com.minetra.xDB_10_5_11.DomLocatorImpl;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects all parse errors encountered when parsing an XML document, outputs
 * them as a string and passes them on to the user's error handler.
 */
public class XmlErrorCollector implements XMLErrorHandler {

    /**
     * The three texts are joined in getAllMessages as errors, then fatal errors, then warnings.
     */
    private String parseErrorText = "";
    private String fatalErrorText = "";
    private String warningText = "";

    private int fatalErrorCount = 0;
    private int errorCount = 0;
    private int warningCount = 0;

    /**
     * Shared cap for all three texts: entries 1 to 99 are written, the 100th adds a "too many"
     * note, and later entries only raise the count.
     */
    private static final int MAX_REPORTED = 100;

    /** The user's error handler, may be null. */
    private DOMErrorHandler userHandler;

    /**
     * Errors held back until they can be delivered together with a node.
     */
    private ArrayList<DOMErrorImpl> pendingErrors;

    /**
     * Names used to find the attribute node an error belongs to.
     */
    private ArrayList<XmlNodeName> pendingInfos;

    /**
     * Set when an error was matched to an attribute; the infos are cleared at the start of the
     * next delivery, so every error in the current delivery can still match.
     */
    private boolean needsInfoReset;

    public XmlErrorCollector(final DOMErrorHandler userErrorHandler) {
        this.userHandler = userErrorHandler;
        pendingInfos = new ArrayList<XmlNodeName>();
    }

    // -----------------------------------------------------------------------------------------
    //Methods for XMLErrorHandler interface
    // -----------------------------------------------------------------------------------------

    /**
     * Records a warning.
     */
    public void warning(final String domain, final String key, 
            final XMLParseException exception) {

        warningCount++;
        // Example: the 99th warning is still written, the 100th adds only the note, and the 101st
        // adds nothing, while warningCount keeps rising.
        if (warningCount < MAX_REPORTED) {
            warningText += '\n' + "-----------------------------------------------" + 
                    "Warning: " + warningCount + '\n';
            warningText += formatException(domain, exception);
        }
        if (warningCount == MAX_REPORTED) {
            warningText += '\n' + "Too many warnings...";
        }
        // Queued regardless of the cap, so the user handler receives every report.
        recordError(DOMError.SEVERITY_WARNING, domain, exception);
    }

    /**
     * Records an error.
     */
    public void error(final String domain, final String key, final XMLParseException exception) {

        errorCount++;
        if (errorCount < MAX_REPORTED) {
            parseErrorText += '\n' + "-----------------------------------------------" + 
                    "Parse Error: " + errorCount + '\n';
            parseErrorText += formatException(domain, exception);
        }
        if (errorCount == MAX_REPORTED) {
            parseErrorText += '\n' + "Too many errors...";
        }
        recordError(DOMError.SEVERITY_ERROR, domain, exception);
    }

    /**
     * Records a fatal error.
     */
    public void fatalError(final String domain, final String key, 
            final XMLParseException exception) {

        fatalErrorCount++;
        if (fatalErrorCount < MAX_REPORTED) {
            fatalErrorText += '\n' + "-----------------------------------------------" + 
                    "Fatal Parse Error: " + fatalErrorCount + '\n';
            fatalErrorText += formatException(domain, exception);
        }
        if (fatalErrorCount == MAX_REPORTED) {
            fatalErrorText += '\n' + "Too many fatal errors...";
        }
        recordError(DOMError.SEVERITY_FATAL_ERROR, domain, exception);
    }

    // -----------------------------------------------------------------------------------------
    //utility methods
    // -----------------------------------------------------------------------------------------

    public String getAllMessages() {
        // Counts are not included; callers read them through the getters.
        return parseErrorText + fatalErrorText + warningText;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getFatalErrorCount() {
        return fatalErrorCount;
    }

    private String formatException(final String domain, final XMLParseException exception) {
        return "Domain:      " + domain + '\n' + "Line:        " + 
                exception.getLineNumber() + '\n' + "Column:      " +
                exception.getColumnNumber() + '\n' + "Public Id:   " + 
                exception.getPublicId() + '\n' + "System Id:   " +
                exception.getExpandedSystemId() + '\n' + "Message:     " + 
                exception.getMessage() + '\n';
    }

    // --------------------- methods to deliver errors to the error handler -------------

    public void deliverErrors(final Node node, final boolean postponedDelivery) {
        // Infos are dropped only after a delivery matched one of them, so unmatched infos carry
        // over to the next node.
        if (needsInfoReset) {
            pendingInfos.clear();
            needsInfoReset = false;
        }

        if (pendingErrors != null) {
            final Iterator<DOMErrorImpl> it = pendingErrors.iterator();
            while (it.hasNext()) {
                final DOMErrorImpl error = it.next();
                // pendingErrors is only filled when userHandler is set, so the handler call below
                // cannot be reached without one.
                if (node != null) {
                    //ordinary error
                    if (!postponedDelivery || error.isAborted()) {
                        error.setLocationNode(findPostponedNode(node));
                        userHandler.handleError(error);
                        it.remove();
                    }
                } else {
                    // With no node the error stays queued but is marked aborted, so the next call
                    // with a node delivers it even when that call is postponed.
                    error.markAborted();
                }
            }
            // Reset to null so the next recordError starts a fresh list.
            if (pendingErrors.size() == 0) {
                pendingErrors = null;
            }
        }
    }

    public void addInfo(final XmlNodeName info) {
        pendingInfos.add(info);
    }

    private Node findPostponedNode(final Node baseNode) {
        //find the corresponding node to the info. May return the baseNode
        //if no corresponding node can be found
        final Iterator<XmlNodeName> it = pendingInfos.iterator();
        while (it.hasNext()) {
            final XmlNodeName info = it.next();
            // Only infos of kind 2 are matched, and only against element nodes. The qualified name
            // is used when it is present, otherwise the namespace URI and local name.
            if (info.getKind() == 2 &&
                    baseNode.getNodeType() == Node.ELEMENT_NODE) {
                final Element elt = (Element) baseNode;
                if (info.getQualifiedName() != null) {
                    if (elt.hasAttribute(info.getQualifiedName())) {
                        // The first matching attribute wins, and the flag makes the next
                        // deliverErrors clear the infos.
                        needsInfoReset = true;
                        return elt.getAttributeNode(info.getQualifiedName());
                    }
                } else {
                    if (elt.hasAttributeNS(info.getNamespaceUri(), info.getLocalName())) {
                        needsInfoReset = true;
                        return elt.getAttributeNodeNS(info.getNamespaceUri(), info.getLocalName());
                    }
                }
            }
        }
        // No info matched, so the error is located at the node passed in.
        return baseNode;
    }

    private void recordError(final short severity, final String domain,
            final XMLParseException exception) {
        // Without a user handler the report exists only in the texts and counts.
        if (userHandler != null) {
            final String message = formatException(domain, exception);
            final int lineNumber = exception.getLineNumber();
            final int columnNumber = exception.getColumnNumber();
            final String uri = exception.getExpandedSystemId();
            // The locator takes the line, column and expanded system id from the exception; the
            // message is the same block as in the collected text.
            final DomLocatorImpl location = new DomLocatorImpl(uri, lineNumber, columnNumber);
            final DOMErrorImpl error = new DOMErrorImpl(severity, message, null,
                    exception, null, location);
            if (pendingErrors == null) {
                pendingErrors = new ArrayList<DOMErrorImpl>();
            }
            pendingErrors.add(error);
        }
    }
}
