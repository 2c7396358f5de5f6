package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.io.StringReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Function signature: $input as xs:string
 * This function takes a well-formed External General Entity as an input
 * and returns the corresponding XML Fragment.
 */
public class ParseXmlFragment extends EagerArgsFunction {
    /**
     * Takes one string argument. It builds a document whose children are the parsed fragment's
     * top-level nodes.
     */
    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3)};

/**
 * @return whether this method can handle the given argc
 */
    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 3);
    }

    @Override
    protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String inputText = args[0].asString();
        DOMImplementationLS impl = context.getSession().getTemporaryDOMImplementation();
        // Each call creates a new parser from the session's temporary DOM implementation.
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, "http://www.w3.org/2001/XMLSchema");
        LSInput input = impl.createLSInput();
        String inputStr = prepareFragmentText(info, inputText);
        input.setCharacterStream(new StringReader(inputStr));
        DOMConfiguration config = parser.getDomConfig();
        // Keeps whitespace-only text between elements so the fragment's content is preserved as
        // written.
        config.setParameter("element-content-whitespace", true);
        DomDocument res = null;

        try {
            res = (DomDocument) parser.parse(input);
        }
        catch (LSException lse) {
            // reportParseError always throws, so res is never null past this point.
            this.reportParseError(info, lse, lse.getLocalizedMessage());
        }

        // move the children of the wrapping element up to the document
        DomElement docElem = res.getDocumentElement();
        // The wrapper leaves first, so the document holds no other element while its children move up.
        res.removeChild(docElem);
        DomNode childNode = docElem.getFirstChild();
        while (childNode != null) {
            // Read the next sibling before moving. Appending detaches the node and changes its
            // sibling link.
            DomNode nextChild = childNode.getNextSibling();
            // Text children go through appendTextChild; every other node type is appended as a
            // child node.
            if (childNode.getNodeType() == Node.TEXT_NODE) {
                res.appendChild(childNode);
            } else {
                res.appendChild(childNode);
            }
            childNode = nextChild;
        }
        return res;
    }

    private void reportParseError(ExprInfo info, LSException lse, String message) {
        throw new MinetraXQueryErrorException(info, "FODC0006", lse,
                "unable to parse an XML Fragment: " + message);
    }

    /**
     * Checks whether a text declaration is present in the input,
     * removes it if needed, wraps the input in a dummy document element, and also adds the text declaration.
     *
     * @param info      the source expression
     * @param inputText the input text
     * @return the text to parse
     */
    private String prepareFragmentText(ExprInfo info, String inputText) {
        // Returns the text declaration, if any, followed by the rest of the input wrapped in
        // <result>...</result>. The declaration must stay in front because it is only allowed at
        // the very start of a document.
        String beforeTextDeclStr;
        String textDeclStr;
        String inputToWrap;
        String wrappedInput;

// a text declaration is optional
        int textDeclStartIndex = inputText.indexOf("<?xml");

        if (textDeclStartIndex != -1) {
            // The closing "?>" is searched for from the start of the whole input.
            int textDeclEndIndex = inputText.indexOf("?>");
            if (textDeclEndIndex != -1) {
                textDeclEndIndex += 2;
            } else {
                // reportParseError throws, so this path never reaches the substring calls.
                this.reportParseError(info, null, "invalid XML");
            }

            beforeTextDeclStr = inputText.substring(0, textDeclStartIndex);
            textDeclStr = inputText.substring(textDeclStartIndex, textDeclEndIndex);

            // Example: "<?xml encoding='UTF-8'?>" becomes "<?xml version='1.0'
            // encoding='UTF-8'?>". The declaration is checked first for an encoding, then for a
            // standalone declaration, and only then for a version.
            if (textDeclStr.indexOf("encoding") == -1) {
                this.reportParseError(info, null, "text declaration must contain an encoding declaration");
            } else if (textDeclStr.indexOf("standalone") != -1) {
                this.reportParseError(info, null, "text declaration cannot contain a standalone declaration");
            } else if (textDeclStr.indexOf("version") == -1) {
// text declaration does not contain a version declaration.
// need to add a default one to avoid parse error
                textDeclStr = textDeclStr.substring(0, 5) +
                        " version='1.0'" +
                        textDeclStr.substring(5);
            }

            // Text found before the declaration is kept and moved inside the wrapper, after the
            // declaration.
            inputToWrap = beforeTextDeclStr + inputText.substring(textDeclEndIndex);
            wrappedInput = this.wrapInResultElement(inputToWrap);

            return textDeclStr + wrappedInput;
        } else {
            return this.wrapInResultElement(inputText);
        }
    }


    /**
     * Example: "a<b/>" becomes "<result>a<b/></result>".
     */
    private String wrapInResultElement(String inputText) {
        StringBuffer sb = new StringBuffer();
        sb.append("<result>");
        sb.append(inputText);
        sb.append("</result>");
        return sb.toString();
    }

    /**
     * @param argc the number of arguments of a the function call
     * @return the argument types of this function
     */
    @Override
    public SequenceType[] getSignatures(int argc) {
        return ARG_TYPES;
    }
}
