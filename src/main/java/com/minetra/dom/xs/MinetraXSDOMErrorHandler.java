/*
 * Turns every error or fatal error into an exception and lets warnings continue by returning true.
 * A related RuntimeException is rethrown as is, another related exception is wrapped in
 * MinetraException, and without one the exception carries a message built by getMessage.
 */
package com.minetra.dom.xs;

import com.minetra.error.MinetraException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class MinetraXSDOMErrorHandler implements DOMErrorHandler {
	
	public boolean handleError( DOMError error ) {
		if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
			Object o = error.getRelatedException();
			if (o != null) {
				if (o instanceof RuntimeException) {
					throw (RuntimeException)o;
				}
				else {
					throw new MinetraException( MinetraException.NORMALIZE_DOCUMENT_ERROR, (Throwable)error.getRelatedException());
				}
			}
			else {
				throw new MinetraException( MinetraException.NORMALIZE_DOCUMENT_ERROR, getMessage(error));
			}
		}
		return(true);
	}

	/**
	 * Builds text like "[Error] 12:5:340[item]: a.xsd:message". The location part appears only
	 * when a locator is present, and any severity other than warning or error is labelled
	 * FatalError.
	 */
	private String getMessage(DOMError e2) {
		int severity = e2.getSeverity();
		StringBuilder sb = new StringBuilder();
        sb.append("[");
		if ( severity == DOMError.SEVERITY_WARNING ){
			sb.append( "Warning" );
		}
		else if( severity == DOMError.SEVERITY_ERROR ){
			sb.append( "Error" );
		}
		else{
			sb.append( "FatalError" );
		}
        sb.append("] ");

		DOMLocator loc = e2.getLocation();
		if( loc != null ){
			sb.append( loc.getLineNumber() );
			sb.append( ":" );
			sb.append( loc.getColumnNumber() );
			sb.append( ":" );
			sb.append( loc.getUtf16Offset() );
			Node node = loc.getRelatedNode();
			if( node != null ){
				sb.append( "[" );
				sb.append( node.getNodeName() );
				sb.append( "]" );
			}

			String systemId = loc.getUri();
			if( systemId != null ){
				int index = systemId.lastIndexOf( '/' );
				if( index != -1 ){
					systemId = systemId.substring( index+1 );
				}
				sb.append( ": " );
				sb.append( systemId );
			}

		}
		sb.append( ":" );
		sb.append( e2.getMessage() );
		return sb.toString();
	}
}
