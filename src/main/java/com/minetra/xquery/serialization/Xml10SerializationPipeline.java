/*
 * Builds the chains of pipeline stages that the XML 1.0 serializer uses for text, element content,
 * attributes, CDATA sections and URI values, each chain ending in a CharEncodeStage on the shared
 * encoder. Characters enter a chain through write(char) and move on through emitChar/emitString. A
 * NormalizationStage with a real form buffers its input until flush, so such a chain produces
 * output only once it is flushed. PercentEncodingStage turns characters outside printable ASCII
 * into %XX UTF-8 escapes.
 */
package com.minetra.xquery.serialization;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Serializes XML version 1.0.
 * 
 */
public class Xml10SerializationPipeline
		extends BaseXML10SerializationPipeline {

	public Xml10SerializationPipeline(final SerializationOptions options, final Encoder encoder) {
		super(options, encoder);
	}

	@Override
	protected PipelineStage createTextStage() {
		return new CharEncodeStage(getEncoder(), null, false);
	}

	@Override
	protected PipelineStage createContentStage() {
		return createEscapingStage(false);
	}

	@Override
	protected PipelineStage createAttributeStage() {
		return createEscapingStage(true);
	}

	@Override
	protected PipelineStage createEscapingStage(final boolean attr) {
		// Data flows character mapping → normalize → escape → encode, and the mapping stage also holds
		// encode directly.
		final CharEncodeStage encode = new CharEncodeStage(getEncoder(), null, true);
		final TextEscapeStage escape = new TextEscapeStage(encode, attr);
		final NormalizationStage normalize = new NormalizationStage(normalizationForm, escape);
		return new CharMappingStage(encode, normalize);
	}

	@Override
	protected PipelineStage createNormalizationStage() {
		final CharEncodeStage encode = new CharEncodeStage(getEncoder(), null, false);
		return new NormalizationStage(normalizationForm, encode);
	}

	@Override
	protected PipelineStage createCdataStage() {
		final CharEncodeStage encode = new CharEncodeStage(getEncoder(), null, true);
		final CdataStage createCDATA = new CdataStage(getEncoder(), encode);
		return new NormalizationStage(normalizationForm, createCDATA);
	}

	@Override
	protected PipelineStage createPercentEncodingStage() {
		final CharEncodeStage encode = new CharEncodeStage(getEncoder(), null, true);
		final PercentEncodingStage percentEncode = new PercentEncodingStage(encode);
		// The normalization-form option is ignored here: URI text is always normalized with NFC
		// before it is percent-encoded.
		return new NormalizationStage("NFC", percentEncode);
	}

	protected static final class NormalizationStage
			extends PipelineStage {

		private final Normalizer.Form form;
		/** the text written since the last flush, normalized as a whole when the text ends */
		private final StringBuilder pending = new StringBuilder();

		public NormalizationStage(final String normalizationFormString, final PipelineStage next) {
			super(next);

			// Only the four Unicode forms map to a Normalizer.Form. "none", "fully-normalized" and
			// any other string leave form null, which makes the stage a pass-through.
			if(SerializationOptionsFactory.NORMALIZATION_NFC.equals(normalizationFormString)) {
				form = Normalizer.Form.NFC;
			} else if(SerializationOptionsFactory.NORMALIZATION_NFD.equals(normalizationFormString)) {
				form = Normalizer.Form.NFD;
			} else if(SerializationOptionsFactory.NORMALIZATION_NFKC.equals(normalizationFormString)) {
				form = Normalizer.Form.NFKC;
			} else if(SerializationOptionsFactory.NORMALIZATION_NFKD.equals(normalizationFormString)) {
				form = Normalizer.Form.NFKD;
			} else {
				form = null; // none
			}
		}

		@Override
		public void write(final char ch) {
			if(form == null) {
				// just forward
				emitChar(ch);
			} else {
				pending.append(ch);
			}
		}

		@Override
		public void flush() {
			// Buffered text goes downstream only here. It is normalized as one string, so a
			// combining sequence split across several write calls still composes. super.flush()
			// runs after the normalized text has been emitted.
			if(pending.length() > 0) {
				String normalized;
				try {
					// The whole text is normalized at once: with NFC, 'e' followed by U+0301 is
					// emitted as 'é' (U+00E9).
					normalized = Normalizer.normalize(pending, form);
				} catch(Exception e) {
					//!!!tbd proper error, i18n.
					throw new SerializationException(SerializationException.NORMALIZATION_FAILED, e, new Object[] { "Unicode normalization failed" });
				}
				// The buffer is cleared so the next flush starts from empty text.
				pending.setLength(0);

				emitString(normalized);
			}
			super.flush();
		}

	}

	protected static final class PercentEncodingStage
			extends PipelineStage {

		/**
		 * Holds a high surrogate that is waiting for its low half; 0 means none is held.
		 */
		private char highSurrogate;

		public PercentEncodingStage(final PipelineStage next) {
			super(next);
		}

		@Override
		public void write(final char ch) {
			writePercentEncoded(ch);
		}

		private void writePercentEncoded(final char ch) {
			// Printable ASCII from space to '~' is emitted unchanged, and any held high surrogate
			// is discarded.
			if(ch >= ' ' && ch <= '~') {
				// non-escaped character in IRIs
				highSurrogate = 0;
				emitChar(ch);
			} else if(Character.isHighSurrogate(ch)) {
				// held until the low surrogate of the pair arrives
				highSurrogate = ch;
			} else {
				final byte[] utf8bytes;
				// A low surrogate that follows a held high one forms a full code point. For
				// example, U+1F600 becomes the four UTF-8 bytes F0 9F 98 80.
				final String text = (highSurrogate != 0 && Character.isLowSurrogate(ch))
						? new String(new char[] { highSurrogate, ch }) : new String(Character.toChars(ch));
				highSurrogate = 0;
				try {
					utf8bytes = text.getBytes("UTF-8"); //$NON-NLS-1$ 
				} catch(UnsupportedEncodingException e) {
					// can't happen
					throw new SerializationException(SerializationException.NORMALIZATION_FAILED, e, new Object[0]);
				}
				for (final byte b1 : utf8bytes) {
					emitChar('%');
					// The & 255 turns the signed byte into the range 0..255. 'é' (U+00E9) gives
					// the bytes -61 and -87, that is c3 and a9, which are emitted as %C3%A9. A
					// newline gives "a", which is padded to %0A.
					String hex = Integer.toHexString(b1 & 255);
					// each percent-encoded byte needs two hex digits
					if(hex.length() == 1) {
						hex = "0" + hex;
					}
					// Locale.ENGLISH keeps the upper-casing independent of the default locale.
					emitString(hex.toUpperCase(Locale.ENGLISH));
				}
			}
		}

	}

}
