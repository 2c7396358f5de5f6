package com.minetra.core.parser;

import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the implementation of the XMLErrorHandler interface
 */
public class MinetraErrorHandler implements XMLErrorHandler
{

    /** Accumulated errorreports */
    private String                       errors                = "";

    /** Accumulated fatal errorreports */
    private String                       fatals                = "";

    /** Accumulated warningreports */
    private String                       warnings              = "";

    /** Number of fatal errors */
    private int                          nrFatalErrors         = 0;

    /** Number of errors */
    private int                          nrErrors              = 0;

    /** Number of warnings */
    private int                          nrWarnings            = 0;

    /** The maximum number of reports accumulated */
    private static final int             MAX_REPORTED_ERRORS   = 100;

    /** The user errorhandler */
    private DOMErrorHandler              userErrorHandler;

    /** Outstanding errors */
    private ArrayList<MinetraDOMErrorImpl> outStandingUserErrors;

    /** Additional error information for validationerrors */
    private ArrayList<ValidationErrorInfo> validationErrorInfo;

    /** If any of the validationerrors has been used */
    private boolean                      usedValidationErrorInfo;

    /**
     * Construct a new <code>MinetraErrorHandler</code> object
     * @param userErrorHandler The DOMErrorHandler to notify
     */
    public MinetraErrorHandler(DOMErrorHandler userErrorHandler)
    {
        // userErrorHandler may be null. Then no DOMError is queued, and only the text reports and
        // the counters are kept.
        this.userErrorHandler = userErrorHandler;
        validationErrorInfo = new ArrayList<ValidationErrorInfo>();
    }

    /**
     * Every warning is counted and passed on, but only the text of the first 99 is kept. With
     * MAX_REPORTED_ERRORS at 100, the 100th adds the marker instead of its text, and later
     * warnings add no text.
     */
    public void warning(String domain, String key, XMLParseException exception)
    {
        nrWarnings++;
        if (nrWarnings < MAX_REPORTED_ERRORS)
        {
            warnings += "\n-----------------------------------------------Warning: " + nrWarnings
                    + "\n" + createMessage(domain, exception);
        }
        if (nrWarnings == MAX_REPORTED_ERRORS)
        {
            warnings += "\nToo many warnings...";
        }
        // The DOMError is queued rather than delivered. It goes out from notifyOfNewNode once the
        // node it concerns exists.
        notifyUserErrorHandler(DOMError.SEVERITY_WARNING, domain, exception);
    }

    /**
     * This caps the same way as warning: the counter always rises, and the text stops after 99
     * entries plus one marker.
     */
    public void error(String domain, String key, XMLParseException exception)
    {
        nrErrors++;
        if (nrErrors < MAX_REPORTED_ERRORS)
        {
            errors += "\n-----------------------------------------------Parse Error: " + nrErrors
                    + "\n" + createMessage(domain, exception);
        }
        if (nrErrors == MAX_REPORTED_ERRORS)
        {
            errors += "\nToo many errors...";
        }
        notifyUserErrorHandler(DOMError.SEVERITY_ERROR, domain, exception);
    }

    public void fatalError(String domain, String key, XMLParseException exception)
    {
        nrFatalErrors++;
        if (nrFatalErrors < MAX_REPORTED_ERRORS)
        {
            fatals += "\n-----------------------------------------------Fatal Parse Error: " + nrFatalErrors
                    + "\n" + createMessage(domain, exception);
        }
        if (nrFatalErrors == MAX_REPORTED_ERRORS)
        {
            fatals += "\nToo many fatal errors...";
        }
        notifyUserErrorHandler(DOMError.SEVERITY_FATAL_ERROR, domain, exception);
    }

    /**
     * Report the entire error information accumulated sofar
     * @return a String containing the entire errorstack
     */
    public String getErrors()
    {
        // Reports are grouped by severity, so the arrival order between different kinds is not
        // kept.
        return errors + fatals + warnings;
    }

    /**
     * Report the number of warnings
     * @return the number of warnings
     */
    public int getNrWarnings()
    {
        return nrWarnings;
    }

    /**
     * Report the number of errors
     * @return the number of errors
     */
    public int getNrErrors()
    {
        return nrErrors;
    }

    
    /**
     * Report the number of fatalerrors
     * @return the number of fatalerrors
     */
    public int getNrFatalErrors()
    {
        return nrFatalErrors;
    }

    /**
     * Create a single error message
     * @param domain the error domain
     * @param exception the original exception
     * @return String a concatennated string of error information
     */
    private String createMessage(String domain, XMLParseException exception)
    {
        return "Domain:      " + domain + "\n" + "Line:        "
                + exception.getLineNumber() + "\n" + "Column:      " + exception.getColumnNumber()
                + "\n" + "Public Id:   " + exception.getPublicId() + "\n" + "System Id:   "
                + exception.getExpandedSystemId() + "\n" + "Message:     " + exception.getMessage()
                + "\n";
    }

    /**
     * Notify error handler that a new node has been created and its associated
     * with the last unused errornotification The assumption is made that an
     * error is fired and then the node it pertains to is created. This method
     * should be called each time a node is created so that the node can be
     * associated with an outstanding error
     * @param node The new node
     * @param postponedDelivery If only postponed errors should be delivered
     */
    public void notifyOfNewNode(Node node, boolean postponedDelivery)
    {
        // Attribute info used by the previous node is dropped here, before the next node's errors
        // are matched. Info that was never used carries over to later nodes.
        if (usedValidationErrorInfo)
        { // Clear old validationerrorinfo
            validationErrorInfo.clear();
            usedValidationErrorInfo = false;
        }
        if (outStandingUserErrors != null)
        {
            Iterator<MinetraDOMErrorImpl> it = outStandingUserErrors.iterator();
            while (it.hasNext())
            {
                MinetraDOMErrorImpl error = it.next();
                if (node != null)
                {
                    // With postponedDelivery set, only errors marked postponed by an earlier call
                    // with a null node are delivered. The rest stay queued.
                    if (!postponedDelivery || error.isPostponed()) {                    
                        error.setLocationNode(determineContext(node));
                        userErrorHandler.handleError(error);
                        it.remove();
                    }
                }
                else
                {  // node == null
                    // There is no node to attach yet. Marking the error lets a later call with
                    // postponedDelivery deliver it.
                    error.setPostponed();
                }
            }
            // The queue is reset to null so the null check above skips it and
            // notifyUserErrorHandler starts a fresh list.
            if (outStandingUserErrors.size() == 0)
            {
                outStandingUserErrors = null;
            }
        }
    }

    /**
     * Add more information to an error
     * @param errorInfo Specific locationinformation
     */
    public void addValidationErrorInfo(ValidationErrorInfo errorInfo)
    {
        validationErrorInfo.add(errorInfo);
    }

    /**
     * Determine the node relative to which a validation error occured
     * @param baseNode The node from the ErrorStorage
     * @return Node The location relative to which the error occured
     */
    private Node determineContext(Node baseNode)
    {
        // The first info entry whose attribute exists on the element wins. Other info, or a base
        // node that is not an element, leaves the base node as the location.
        Iterator<ValidationErrorInfo> it = validationErrorInfo.iterator();
        while (it.hasNext())
        {
            ValidationErrorInfo info = it.next();
            // error type 2: the error concerns an attribute
            if (info.getErrorType() == 2 &&
                baseNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elt = (Element)baseNode;
                // A qualified name, when present, takes precedence over the namespace and local
                // name pair.
                if (info.getErrorQualifiedName() != null)
                {
                    if (elt.hasAttribute(info.getErrorQualifiedName()))
                    {
                        // This marks the info list for clearing at the next notifyOfNewNode.
                        usedValidationErrorInfo = true;
                        return elt.getAttributeNode(info.getErrorQualifiedName());
                    }
                }
                else
                {
                    if (elt.hasAttributeNS(info.getErrorNameSpace(), info.getErrorLocalName()))
                    {
                        usedValidationErrorInfo = true;
                        return elt.getAttributeNodeNS(info.getErrorNameSpace(), info.getErrorLocalName());
                    }
                }
            }
        }
        return baseNode;
    }

    /**
     * Notify the user defined errorhandler of a warning/error/fatal error
     * @param severity DOMError severity
     * @param domain error domain
     * @param exception Xerces exception
     */
    private void notifyUserErrorHandler(short severity, String domain, XMLParseException exception)
    {
        // With no user handler nothing is queued, so notifyOfNewNode never calls handleError.
        if (userErrorHandler != null)
        {
            String message = createMessage(domain, exception);
            int lineNr = exception.getLineNumber();
            int columnNr = exception.getColumnNumber();
            String sourceName = exception.getExpandedSystemId();
            MinetraDOMLocator loc = new MinetraDOMLocator(sourceName, lineNr, columnNr);
            // The location node is left null here. notifyOfNewNode fills it in before delivery.
            MinetraDOMErrorImpl userError = new MinetraDOMErrorImpl(severity, message, 
                                                                null, exception, null, loc);
            
            if (outStandingUserErrors == null)
            {
                outStandingUserErrors = new ArrayList<MinetraDOMErrorImpl>();
            }
            outStandingUserErrors.add(userError);
        }
    }

}
