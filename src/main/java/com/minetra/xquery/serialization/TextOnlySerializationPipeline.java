package com.minetra.xquery.serialization;

/**
 * Serializes only character data, ignores elements, attributes, comments and processing instructions.
 * 
 */
public final class TextOnlySerializationPipeline
		extends Xml10SerializationPipeline {

	public TextOnlySerializationPipeline(final SerializationOptions options, final Encoder sink) {
		super(options, sink);
	}

	@Override
	public void startDocument() {
		// Only writeDocumentStart runs; the parent's startDocument is not called.
		writeDocumentStart();
	}

	@Override
	public void startElement(final String uri, final String localName, final String name) {
		// ignore elements
	}

	@Override
	public void endElement(final String uri, final String localName, final String name) {
		// ignore elements
	}

	@Override
	public void attribute(final String uri, final String localName, final String name, final String value) {
		// ignore attributes.
	}

	@Override
	public void processingInstruction(final String target, final String data) {
		// ignore processing instructions
	}

	@Override
	public void comment(final char[] chars, final int start, final int length) {
		// ignore comments
	}

	@Override
	public void characters(final char[] chars, final int start, final int length) {
		// Text passes through writeText with the flag set to false.
		writeText(chars, start, length, false);
	}

}
