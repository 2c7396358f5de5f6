package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * DOM error handler that will only pass warnings, and will cause an exception to
 * be thrown for all other types of errors.
 */
public class ThrowingErrorHandler implements DOMErrorHandler {

   /**
    * Called by the DOM when it encounters a problem. Warnings are passed,
    * errors ({@link DOMError#SEVERITY_ERROR}) and fatal errors
    * ({@link DOMError#SEVERITY_FATAL_ERROR}) cause an exception to be thrown.
    *
    * @param error The error message, where the error occured and
    *      the error level in a DOMError object
    * @return true for warnings, so that processing continues
    */
	@Override
	public boolean handleError(DOMError error) {
		if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
			Object relatedException = error.getRelatedException();
			if (relatedException != null) {
				// A runtime exception is rethrown unchanged so the caller sees its own type. Other
				// throwables are wrapped in MinetraException 3020, and with none the formatted
				// message is used.
				if (relatedException instanceof RuntimeException) {
					throw (RuntimeException) relatedException;
				} else {
					throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, (Throwable)error.getRelatedException());
				}
			} else {
				throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, formatError(error));
			}
		}
		// Warnings never throw.
		return true;
	}

	/**
	 * Format an error message.
	 * 
	 * @param error The error to format.
	 * @return The formatted error message string.
	 */
	private String formatError(DOMError error) {
		int severity = error.getSeverity();
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		if (severity == DOMError.SEVERITY_WARNING) {
			sb.append("Warning");
		} else if (severity == DOMError.SEVERITY_ERROR) {
			sb.append("Error");
		} else {
			sb.append("FatalError");
		}
		sb.append("] ");

		// For example, "[Error] 12:5:340[item]: order.xsd:msg". Without a locator the result is
		// "[Error] :msg".
		DOMLocator locator = error.getLocation();
		if (locator != null) {
			sb.append(locator.getLineNumber());
			sb.append(":");
			sb.append(locator.getColumnNumber());
			sb.append(":");
			sb.append(locator.getUtf16Offset());

			Node relatedNode = locator.getRelatedNode();
			if (relatedNode != null) {
				sb.append("[");
				sb.append(relatedNode.getNodeName());
				sb.append("]");
			}
			String uri = locator.getUri();
			if (uri != null) {
				// Only the last path segment is kept, so "file:/a/b/order.xsd" becomes
				// "order.xsd". A uri without '/' is kept whole.
				int lhs = uri.lastIndexOf('/');
				if (lhs != -1) {
					uri = uri.substring(lhs + 1);
				}
				sb.append(": ");
				sb.append(uri);
			}
		}
		sb.append(":");
		sb.append(error.getMessage());

		return sb.toString();
	}

} // class ThrowingErrorHandler
