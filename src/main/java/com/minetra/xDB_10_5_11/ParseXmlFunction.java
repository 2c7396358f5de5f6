/*
 * Parses an XQuery string into a document node with a DOM LS parser taken from the session's
 * temporary DOM implementation. The parser's parameters are copied from the static context's parse
 * configuration, or from a default built by TypeConverter when none is set. An optional second
 * argument turns on validation against the schema location it names, and a parse failure is
 * reported as FODC0006.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.io.StringReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public class ParseXmlFunction extends EagerArgsFunction {

    public ParseXmlFunction() {
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        String inputText = args[0].asString();

        DOMImplementationLS impl = context.getSession().getTemporaryDOMImplementation();
        // MODE_SYNCHRONOUS makes parse return the finished document; the second argument is the
        // schema type the parser uses.
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, "http://www.w3.org/2001/XMLSchema");
        LSInput input = impl.createLSInput();
        DOMConfiguration config = parser.getDomConfig();
        DOMConfiguration settings;
        if (context.getStaticContext().getParseConfiguration() != null)
            settings = context.getStaticContext().getParseConfiguration();
        else
            settings = TypeConverter.createParserConfig();
        // Copies only parameters this parser recognises, and only when canSetParameter accepts the
        // value, so unsupported settings are skipped instead of raising a DOMException.
        DOMStringList parameterNames = config.getParameterNames();
        for (int k = 0; k < parameterNames.getLength(); k++) {
            String name = parameterNames.item(k);
            Object value = settings.getParameter(name);
            if (config.canSetParameter(name, value))
                config.setParameter(name, value);
        }

        // Set after the copy, so these two values override whatever the settings held for validate
        // and schema-location.
        if (args.length == 2) {
            config.setParameter("validate", true);
            config.setParameter("schema-location", args[1].asString());
        }

        input.setCharacterStream(new StringReader(inputText));

        try {
            // The parser's result is cast to DomDocument and returned directly as the XQuery
            // value; only an LSException is mapped to FODC0006.
            return (DomDocument) parser.parse(input);
        } catch (LSException lse) {
            throw new MinetraXQueryErrorException(info, "FODC0006", lse, "error trying to parse an XML document");
        }
    }

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1 || argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0);
    }

    @Override
    public SequenceType[] getSignatures(int argc) {
        // Both entries are single strings, and the same two-entry array is returned for the
        // one-argument form.
        return argTypes;
    }

    private static final SequenceType[] argTypes = {
            SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING)
    };

}
