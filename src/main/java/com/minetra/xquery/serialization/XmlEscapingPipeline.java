/*
 * Builds the same content/attribute chain as Xml10SerializationPipeline: a character-mapping stage
 * feeding normalization and then escaping, with the final encode stage shared. The difference is
 * that ApostropheEscapingWriter does the escaping in place of TextEscapeStage.
 */
package com.minetra.xquery.serialization;

/**
 * Serializes XML 1.0 and escapes content / attributes.
 * 
 */
public class XmlEscapingPipeline
		extends XhtmlPipeline {

	public XmlEscapingPipeline(final SerializationOptions options, final Encoder encoder) {
		super(options, encoder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PipelineStage createEscapingStage(final boolean attr) {
		final CharEncodeStage encode = new CharEncodeStage(getEncoder(), null, true);
		final ApostropheEscapingWriter escape = new ApostropheEscapingWriter(encode, attr);
		final Xml10SerializationPipeline.NormalizationStage normalize = new Xml10SerializationPipeline.NormalizationStage(normalizationForm, escape);
		return new CharMappingStage(encode, normalize);
	}

}
