package com.minetra.xquery.serialization;

/**
 * Serializes XML 1.0 and namespace prefixes
 * 
 */
public final class XmlNamespacePipeline extends Xml10SerializationPipeline {

	public XmlNamespacePipeline(final SerializationOptions options, final Encoder encoder) {
		super(options, encoder);
	}

	// 	finish document output.
	@Override
	protected void finishDocument() {
		// The parent finishes first, so by the time the check below throws, the document output
		// has already been written.
		super.finishDocument();

		if(omitXmlDeclaration && doctypePublic != null) {
			// the XML declaration must not be omitted when a doctype is present
			throw new SerializationException(SerializationException.OMIT_DECLARATION_WITH_DOCTYPE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.
	 * BaseXML10SerializationPipeline#writeXmlDeclaration()
	 */
	@Override
	protected void writeXmlDeclaration() {
		// nop.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.Xml10SerializationPipeline#shouldSerializeAttribute
	 * (java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean shouldSerializeAttribute(String uri, String localName, String name, String value) {
		// The parent is consulted for every attribute. A namespace declaration is then kept
		// whenever undeclarePrefixes is true, even if the parent would drop it.
		final boolean xml10Result = super.shouldSerializeAttribute(uri, localName, name, value);
		if("http://www.w3.org/2000/xmlns/".equals(uri)) {
			// namespace declarations are also kept when prefixes may be undeclared
			return undeclarePrefixes || xml10Result;
		}
		return xml10Result;
	}
}
