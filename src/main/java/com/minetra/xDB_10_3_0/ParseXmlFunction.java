/*
 * Parses a string into a document with a DOM Load and Save parser from the session, and validates
 * it against a schema location when one is given as a second argument. The parser's configuration
 * is set up before the input is attached. Requests for external DTDs receive empty input,
 * validation is enabled whenever a document declares a schema, and parse failures become query
 * errors.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.io.StringReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

public class ParseXmlFunction extends EagerBuiltinFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.atomicSingleType((short) 318), SequenceType.atomicSingleType((short) 318)};

    @Override
    public Item evaluateWithItems(ExprInfo info, XQueryContext context, Item[] args) {
        String inputText = args[0].asString();
        
        final DOMImplementationLS impl = context.getSession().getTemporaryDOMImplementation();
        // Synchronous mode makes parse return the finished document, and the schema-language
        // argument selects W3C XML Schema for validation.
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, "http://www.w3.org/2001/XMLSchema");
        LSInput input = impl.createLSInput();
        
        final DOMConfiguration config = parser.getDomConfig();
        config.setParameter("validate-if-schema",true);
        // Requests of the XML DTD resource type receive an empty input, so external DTDs are never
        // read. Any other type returns null, which leaves resolution to the parser's default.
        config.setParameter("resource-resolver", new LSResourceResolver() {
            @Override
            public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
                if ("http://www.w3.org/TR/REC-xml".equals(type)) {
                    LSInput empty = impl.createLSInput();
                    empty.setStringData("");
                    return empty;
                }
                return null;
            }
        });
        // With a second argument, validation is required rather than schema-dependent, and that
        // string is used as the schema location.
        if (args.length == 2) {
            config.setParameter("validate", true);            
            config.setParameter("schema-location", args[1].asString());            
        }
        input.setCharacterStream(new StringReader(inputText ));
        try {
            // The parsed result is cast to the engine's document class and returned as the single
            // item.
            DomDocument res = (DomDocument)parser.parse(input);
            return res;
        } catch (LSException lse) {
            throw new MinetraXQueryErrorException(info, null, lse, "error trying to parse an XML document");
        }

    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1 || argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType((short) 9, (short) 0);
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }

}
