/*
 * Records the optimizer's debug output for one query and renders it as indented XML. Each
 * getPathExpressionDebug call creates and keeps a PathExpressionDebugImpl in call order. emitText
 * later builds an optimizertrace document holding timing attributes, the trimmed query text and
 * one fragment per kept debug, then serializes it to the writer. The start timestamp is taken in
 * the constructor, and the end timestamp only when the document is built.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Session;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.types.XQueryValue;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.ls.LSSerializer;

public class OptimizerDebugImpl implements OptimizerDebug {
	private final String queryText;
	/**
	 * Grows by one with each getPathExpressionDebug call and is never cleared, so every emitText
	 * renders all expressions seen so far.
	 */
	private final List<PathExpressionDebugImpl> pathExpressionDebugs = new ArrayList<PathExpressionDebugImpl>();
	private final Date startTime;

	public OptimizerDebugImpl(String queryText) {
		this.queryText = queryText;
		this.startTime = XMLDebugHelper.getTimestamp();
	}

	public boolean isNonempty() {
		return pathExpressionDebugs.size() > 0;
	}

	public void emitText(PrintWriter out, Session sess, XQueryContext xqc) {
		boolean sawIndexableItem = false;
		DomDocument document = null;

		for (PathExpressionDebugImpl peDebug : pathExpressionDebugs) {
			// An entry counts as indexable if it is a library node or began with at least one
			// index; if no entry qualifies, nothing at all is printed.
			if (peDebug.isLibraryNode() || peDebug.getInitalIndexListSize() > 0) {
				sawIndexableItem = true;
			}
		}
		
		if (!sawIndexableItem) {
			return;
		}

		document = createAndPopulateDocument(sess, xqc);
		String out2 = null;
		LSSerializer serializer = sess.getTemporaryDOMImplementation().createLSSerializer();
		try {
			// Pretty printing is switched on and the XML declaration off, so the text starts
			// directly at optimizertrace; any serializer failure is rethrown before anything
			// reaches out.
			serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
			serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
			out2 = serializer.writeToString(document);
		} catch (Exception e) {
			throw new MinetraXQueryInternalException(null, e, "Unexpected exception serializing debug document");
		}
		out.print(out2);
	}

	private DomDocument createAndPopulateDocument(Session sess, XQueryContext xqc) {
		Date endTime = XMLDebugHelper.getTimestamp();
		DomDocument document = sess.createTemporaryDocument();
		Element optimizertrace = document.createElement("optimizertrace");
		document.appendChild(optimizertrace);
		optimizertrace.setAttribute("starttime", XQueryValue.toValue(startTime, xqc).asString());
		optimizertrace.setAttribute("endtime", XQueryValue.toValue(endTime, xqc).asString());
		// Duration is the difference in milliseconds: a start of 1000 and an end of 1250 gives
		// "250". Because endTime is taken in this method, the span runs up to this emit.
		optimizertrace.setAttribute("duration", Long.toString(endTime.getTime() - startTime.getTime()));
		optimizertrace.setAttribute("querycontext", Integer.toString(xqc.hashCode()));
		emitXMLForQueryText(document, optimizertrace);

		for (PathExpressionDebugImpl peDebug : pathExpressionDebugs) {
			Element peDebugXML = peDebug.emitXMLFragment(document, xqc);
			optimizertrace.appendChild(peDebugXML);
		}
		return document;
	}

	public PathExpressionDebug getPathExpressionDebug(PathExpr pe, IndexPlanDescription indexPlanDescription) {
		PathExpressionDebugImpl peDebug = new PathExpressionDebugImpl(pe, indexPlanDescription);
		pathExpressionDebugs.add(peDebug);
		return peDebug;
	}

	private void emitXMLForQueryText(DomDocument document, Element optimizertrace) {
		if (queryText != null) {
			Element trimmedquerytext = document.createElement("trimmedquerytext");
			optimizertrace.appendChild(trimmedquerytext);
			// Trimming first means leading or trailing whitespace changes neither the stored text
			// nor its hashcode attribute; a null query text adds no element.
			String trimmedQueryText = queryText.trim();
			trimmedquerytext.setTextContent(trimmedQueryText);
			trimmedquerytext.setAttribute("hashcode", Integer.toString(trimmedQueryText.hashCode()));
		}
	}
}
