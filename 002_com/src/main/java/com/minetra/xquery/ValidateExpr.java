/*
 * Implements the XQuery validate expression. It evaluates the operand, requires exactly one
 * document, document-fragment or element node, and deep-copies it into a temporary document taken
 * from the session. It then validates that copy through its DOM configuration and returns the copy
 * as a constant result. A nested DOM error handler collects the messages used in the error that is
 * thrown on failure.
 */
package com.minetra.xquery;

import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

/**
 * Expression of the form: <b>validate strict|lax {Expr}</b><br>
 * Tests the contents for validity and returns a validated copy of it.
 */
public class ValidateExpr extends UnaryExpr 
{
	private final boolean strict;

	/**
	 * Constructs expr: "validate STRICT|LAX { expr1 }"
	 */
	public ValidateExpr(ExprInfo info, boolean strict, XQueryExpr e1)
	{
		super(info, e1);
		this.strict = strict;
	}

	@Override
	public XQueryResult createResult(XQueryContext context, boolean ordered)
	{
		// The operand is evaluated once and at most two items are pulled, which is enough to tell
		// an empty sequence, a single item and a longer sequence apart.
		final XQueryResult result = expr.createResult(context, ordered);
		XQueryValueIf val = result.getNext();
		if (val == null) {
			throw new MinetraXQueryErrorException(info, "XQTY0030",
																			 "Contents of validate expression must be exactly one document or element node, but found the empy sequence");
		} else {
			// Validation runs on a copy held in this temporary document, so the node the operand
			// produced is never validated in place.
			DomDocument doc = context.getSession().createTemporaryDocument();
			// A second item means the sequence is longer than one, which is rejected before any
			// copying happens.
			if (result.getNext() != null) {
				throw new MinetraXQueryErrorException(info, "XQTY0030",
																								"Contents of validate expression must be exactly one document or element node, but found another item");

			} else if (val.getNodeType() == Node.DOCUMENT_NODE || val.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
				DomNode node = val.asNode();
				// Counts element children so that a second one is rejected; comments and
				// processing instructions may appear any number of times.
				boolean hadElementNode = false;
				// Children are walked in order and each accepted one is copied as soon as it is
				// checked. For comment, element, processing instruction all three are copied in
				// that order; for element, element the error is thrown at the second one, after
				// the first has already been appended.
				for(DomNode n=node.getXQueryFirstChild(); n!=null; n=n.getXQueryNextSibling()){
					switch (n.getNodeType()){
						case Node.ELEMENT_NODE:
						if (hadElementNode) {
							throw new MinetraXQueryErrorException(info, "XQDY0061",
																									"Content of a validate expression contained a document node with more than one element child");
						}
						// There is no break here, so an element continues into the accepted cases
						// and is copied like them.
						hadElementNode = true;
						// fall through to the following ones
						case Node.PROCESSING_INSTRUCTION_NODE:
						case Node.COMMENT_NODE:
							// valid node
							break;
						default:
							throw new MinetraXQueryErrorException(info, "XQDY0061",
																									"Content of a validate expression contained a document node with illegal content, found a node of type: " + n.getXQueryTypeName());
					}
					DomNode newNode = doc.importNode(n, true, true);
					doc.appendChild(newNode);
				}
			} else if (val.getNodeType() == Node.ELEMENT_NODE) {
				DomNode node = val.asNode();
				// A lone element becomes the document element of the temporary document.
				node = doc.importNode(node, true, true);
				doc.appendChild(node);
			} else {
				throw new MinetraXQueryErrorException(info, "XQTY0030",
																								"Contents of validate expression must be exactly one document or element node, but found a " + val.getXQueryTypeName());
			}
			// The temporary document's configuration and error handler are changed by validation,
			// and its document element's validity is read afterwards.
			String errorMessage = validateDocument(doc, strict);

			if (errorMessage != null) {
				throw new MinetraXQueryErrorException(info, "XQDY0027", errorMessage);
			}
			// The validated copy is returned, not the operand's original node.
			return ConstantResult.createResult(info, context, doc);
		}
	}

	/**
	 * Verify document against its schema
	 *
	 * @param doc the document to validate
	 * @param strict whether we're validating in strict mode
	 * @return null if the document is valid, an error message string if it's invalid 
	 */
	public static String validateDocument(DomDocument doc, boolean strict)
	{
		// Parameters are set on the document's own configuration and stay set on that document.
		DomConfiguration dconfig=doc.getDomConfig();
		dconfig.setParameter("validate", true);
		ErrorHandler errorHandler = new ErrorHandler(strict);

		dconfig.setParameter("minetra-psvi", true);
		// The schema location is read from the document being validated.
		dconfig.setParameter("schema-location", doc.getSchemaLocation());
 
		// The handler must be installed before normalizeDocument, because that call is where
		// validation runs and reports its errors.
		doc.setErrorHandler(errorHandler);
		doc.normalizeDocument();
		DomElement de = doc.getDocumentElement();
		// validity 2 means valid; in lax mode validity 0 is accepted as well
		if (de != null && de.getValidity() != 2 && (strict || de.getValidity() != 0)) {
			// The failure message lists every collected error on its own line, or gives a generic
			// text when the handler recorded none.
			return (errorHandler.res.length() != 0 ? "Validation failed: " + errorHandler.res.toString() : "Validation failed");
		} else {
			return null;
		}
	}

	@Override
	public SequenceType getType()
	{
		return SequenceType.NODE_ONE;
	}

	/**
	 * Records the message of each error and fatal error. Its return value tells the DOM
	 * implementation whether to continue processing after the error.
	 */
	private static final class ErrorHandler implements DOMErrorHandler 
	{
		private final boolean strict;
		private final StringBuilder res = new StringBuilder();

		private ErrorHandler(boolean strict) {
			this.strict = strict;
		}

		@Override
		public boolean handleError(DOMError error) {
	    	// Warnings reach the default branch, are not recorded, and let processing continue.
	    	switch (error.getSeverity()) {
				case DOMError.SEVERITY_ERROR: {
					res.append(error.getMessage()).append('\n');
					// In lax mode errors do not stop the validation
					if (strict) {
						return false;
					}
				} break;
				case DOMError.SEVERITY_FATAL_ERROR: {
					res.append(error.getMessage()).append('\n');
					return false;
				}
				default:
					break;
			}
			return true;
		}
	}

	@Override
	public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addAttributes(visitor);
		// Exposes the strict or lax mode in the exported query plan.
		visitor.addAttribute("strict", strict);
	}

	@Override
	public String getElementName() {
		return "validate";
	}

}
