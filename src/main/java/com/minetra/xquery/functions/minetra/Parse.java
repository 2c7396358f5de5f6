package com.minetra.xquery.functions.minetra;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.StringReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Implements minetra:parse(string,schemalocation). Parse the argument string and
 * return the resulting document.
 */
public class Parse extends SimpleFunction {

	/**
	 * Both arguments have the same type. The same array serves either arity, because checkNargs
	 * already limits the count to one or two.
	 */
	private static final SequenceType[] SIGNATURE = new SequenceType[] {
		SequenceType.atomicSingleType((short) 318),
		SequenceType.atomicSingleType((short) 318)

	};

	/**
	 * Calls this expression without a context item but with arguments.
	 *
	 * @param info
	 *            the partial static context of this expression
	 * @param context
	 *            the context of this expression
	 * @param args
	 *            the evaluated arguments
	 * @return the result of calling this expression
	 */
	public XQueryValueIf call(final ExprInfo info, final XQueryContext context, final XQueryValueIf[] args) {
		final String inputText = args[0].asString();

		final DOMImplementationLS impl = context.getSession().getTemporaryDOMImplementation();
		// The schema type URI selects XML Schema as the validation language for this parser.
		LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, "http://www.w3.org/2001/XMLSchema");
		LSInput input = impl.createLSInput();
		DOMConfiguration config = parser.getDomConfig();
	    // Resources requested with the XML type get an empty input, so they resolve to nothing
	    // instead of being fetched. Any other type returns null and falls back to the parser's
	    // default resolution.
	    config.setParameter("resource-resolver", new LSResourceResolver() {
	    	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
	    			String baseURI) {
	    		if ("http://www.w3.org/TR/REC-xml".equals(type)) {
	    			LSInput empty = impl.createLSInput();
	    			empty.setCharacterStream(new StringReader(""));
	    			return empty;
	    		}
	    		return null;
	    	}
	    });
	    // With one argument, validation happens only when the parsed document itself refers to a
	    // schema.
	    config.setParameter("validate-if-schema", true);
	    if (args.length == 2) {
	    // With a second argument, validation is forced against the given schema location.
	    config.setParameter("validate", true);
	    config.setParameter("schema-location", args[1].asString());
	    }
	    input.setCharacterStream(new StringReader(inputText));
		try

		{
			// OK Parse
			DomDocument res = (DomDocument) parser.parse(input);
			return res;
		}
		catch (final LSException lse) {
			// Only LSException is wrapped as an XQuery error. Other runtime exceptions propagate
			// unchanged.
			throw new MinetraXQueryErrorException(info, null, lse, "error trying to parse an XML document");

		}

	}

	/**
	 * Performs sanity check on the number of arguments.
	 * @param nargs The number of arguments to be supplied.
	 * @return true if the number of arguments is allowed
	 */
	public boolean checkNargs(final int nargs) {
		return nargs==1 || nargs==2;
	}

	/**
	 * Returns the type of the value returned by this expression.
	 *
	 * @return the type of the value returned by this expression.
	 */
	public SequenceType getResultType() {
		return SequenceType.nodeType((short) 9, (short) 0);
	}

	/**
	 * Returns an array of <code>SequenceTypes</code> containing the types of
	 * the as many arguments of this function as can be castable to these types.
	 *
	 * @param nargs
	 *            the number of arguments to the function call
	 *
	 * @return the <code>SequenceTypes</code> of the next n arguments
	 */
	public SequenceType[] getTypes(final int nargs) {
		return SIGNATURE;

	}
}
