package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:format-number. exprInfo and formatSymbols are instance fields set during evaluate and read by
 * SubPicture, so they must be set before the picture is split or parsed.
 */
public class FormatNumberFunction extends EagerArgsFunction {
	/**
	 * The ASCII '0' and '.' used while formatting; they are mapped to the chosen decimal format's
	 * symbols afterwards.
	 */
	private static final char zeroDigit = 0x30;
	private static final char decimalPoint = 0x2E;

	private static final SequenceType[] twoArgumentTypes = { SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING) };

	private static final SequenceType[] threeArgumentTypes = { SequenceType.atomicType(XQueryValueIf.NUMERIC, (short) 3), SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING),
			SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3) };

	private ExprInfo exprInfo;

	private DecimalFormatProperties formatSymbols;

	@Override
	public boolean acceptsArgCount(int argc) {
		return argc == 2 || argc == 3;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING);
	}

	@Override
	protected XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
		this.exprInfo = exprInfo;
		int nArgs = args.length;

		// step 1. Obtain $value, an absent value is NaN.
		AtomicValue numberValue;
		// A null argument (empty sequence) becomes NaN, which is formatted as the NaN symbol
		// alone.
		if (args[0] == null) {
			numberValue = new DoubleValue("NaN");
		} else {
			numberValue = args[0].toNumericValue();
		}

		// step 2. Obtain $object, the picture string, which is a string
		String picture = (args[1] == null) ? null : args[1].asString();
		if ((picture == null) || picture.isEmpty()) {
			throw new MinetraXQueryErrorException(exprInfo, "FODF1310", "Picture must have a value");
		}

		// step 3. identify the format name, the formatName itself will be used, to distinguish between
		// no name and empty string name.
		String decimalFormatName = null;
		// The name is looked up only when a third argument is present. Surrounding whitespace is
		// trimmed.
		if ((nArgs == 3) && (args[2] != null)) {
			decimalFormatName = args[2].asString().trim();
		}

		if (decimalFormatName != null) {
			QName qname;
			try {
				// Accepts Q{uri}local, prefix:local resolved against the static namespaces, or a
				// bare local name. The "local" prefix falls back to the local-functions namespace
				// when it is not declared.
				if (decimalFormatName.indexOf("Q{") == 0) {
					qname = QNameValue.parseUriQualifiedName(decimalFormatName).asQName();
				} else if (decimalFormatName.indexOf(':') != -1) {
					int colonIndex = decimalFormatName.indexOf(':');
					String prefix = decimalFormatName.substring(0, colonIndex);
					String localName = decimalFormatName.substring(colonIndex + 1);

					String namespace = context.getStaticContext().getNamespaces().get(prefix);
					if ((namespace == null) && "local".equals(prefix)) {
						namespace = "http://www.w3.org/2005/xquery-local-functions";
					}
					qname = new QName(namespace, localName, prefix);
				} else {
					qname = QNameValue.ofLocalName(decimalFormatName).asQName();
				}
			} catch (MinetraException e) {
				// Any parse failure of the name is reported as FODF1280.
				throw new MinetraXQueryErrorException(exprInfo, "FODF1280", "Invalid format name \"" + decimalFormatName + '"');
			}
			formatSymbols = context.getStaticContext().getDecimalFormats().get(qname);

			if (formatSymbols == null) {
				throw new MinetraXQueryErrorException(exprInfo, "FODF1280", "Invalid or unknown format name \"" + decimalFormatName + '"');
			}

		} else {
			// The unnamed default format is stored under the empty QName. Built-in defaults apply
			// when none is declared.
			QName qname = new QName("");
			formatSymbols = context.getStaticContext().getDecimalFormats().get(qname);

			if (formatSymbols == null) {
				formatSymbols = new DecimalFormatProperties();
			}

		}
		// Checked before parsing, because parsing classifies each picture character by comparing
		// it with these symbols.
		formatSymbols.checkDistinctCharacters(exprInfo);

		boolean minus = (numberValue.compareValues(IntegerValue.create(0), null) == -1);

		// step 5, select the subpicture. Either the first or the second will be selected.
		SubPicture subPicture = selectSubPicture(picture, minus);

		// The sign is removed after the subpicture is chosen, so formatting works on the
		// magnitude. formatNumber adds the sign back.
		if (minus) {
			numberValue = new NumericNegation().evaluate(exprInfo, context, new XQueryValue[] { numberValue }).toNumericValue();
		}

		// Parse delayed until after selectSubPicture, since we don't know which subpicture we have until now and it may be invalid
		subPicture.parse();
		String result = subPicture.formatNumber(numberValue, minus);
		return new StringValue(result);
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return argc == 2 ? twoArgumentTypes : threeArgumentTypes;
	}

	@Override
	public boolean shortCircuitsOnEmpty() {
		return false;
	}

	/**
	 * Select the subPicture to use. If there are not 2 subpicture specifiers available, the value of the second one is an
	 * empty list, referred to as an absent argument. The following rules apply<br/>
	 * • If the number is positive, the first subpicture specifier is used to format it.<br/>
	 * • If the number is negative and the second subpicture specifier is an absent argument, the first subpicture
	 * specifier is used, with a prefix of the localized minus sign. <br/>
	 * • If the number is negative and the second subpicture specifier is present, the second subpicture specifier is used.
	 * 
	 * @param picture
	 *            The picture to apply to the number
	 * @param minus
	 *            A flag to indicate if the value is negative .
	 * @return The subPicture to use for formatting.
	 */
	private SubPicture selectSubPicture(String picture, boolean minus) {
		// The second subpicture is used only for a negative number, and only when the picture has
		// one.
		SubPicture subPictures[] = splitSubPictures(picture);
		SubPicture subPicture;

		if (minus) {
			subPicture = ((subPictures[1] != null) ? subPictures[1] : subPictures[0]);
		} else {
			subPicture = subPictures[0];
		}

		return subPicture;
	}

	/**
	 * Split the subPictures at the pattern-separator-sign.
	 * 
	 * @param pictureString
	 *            The picture parameter that contains the picture specification to split.
	 * @return An array of 2 subPicture specifiers, the second one is null if absent
	 */
	private SubPicture[] splitSubPictures(String pictureString) {
		// The separator may be a supplementary code point, so it is built with toChars. The second
		// part starts after its full char length.
		String sepSign = new String(Character.toChars(formatSymbols.getPatternSeparatorSign()));
		SubPicture subPictures[] = new SubPicture[2]; // 2 element will now always exist, even if no specifier is available

		String sp1;
		String sp2;

		int patternSeparatorIndex = pictureString.indexOf(sepSign);
		if (patternSeparatorIndex != -1) {
			// A separator at index 0 or at the last index leaves an empty subpicture, which raises
			// FODF1280.
			if (patternSeparatorIndex == 0) {
				throw new MinetraXQueryErrorException(exprInfo, "FODF1280", "First sub picture is empty String \"" + pictureString + '"');
			}
			if (patternSeparatorIndex == (pictureString.length() - 1)) {
				throw new MinetraXQueryErrorException(exprInfo, "FODF1280", "Second sub picture is empty String \"" + pictureString + '"');
			}
			sp1 = pictureString.substring(0, patternSeparatorIndex);
			sp2 = pictureString.substring(patternSeparatorIndex + sepSign.length());
		} else {
			sp1 = pictureString;
			sp2 = null;
		}

		// check if there is another separator sign to prevent pictures with more than 2 sub pictures
		if (pictureString.indexOf(sepSign, patternSeparatorIndex + 1) != -1) {
			throw new MinetraXQueryErrorException(exprInfo, "FODF1310", "Picture string can only contain 2 sub pictures \"" + pictureString + '"');
		}

		subPictures[0] = new SubPicture(sp1, false);
		subPictures[1] = (sp2 == null) ? null : new SubPicture(sp2, true);

		return subPictures;
	}

	/**
	 * SubPicture is a nested class that represents a sub picture of the format.
	 * 
	 * 
	 */
	private class SubPicture {
		/**
		 * States only move forward: prefix, optional integer digits, mandatory integer digits,
		 * decimal separator, fraction, suffix.
		 */
		private static final int STATE_PREFIX = 0;
		private static final int STATE_INTEGER_OPTIONAL = 1;
		private static final int STATE_INTEGER = 2;
		private static final int STATE_DECIMAL = 3;
		private static final int STATE_FRACTION = 4;
		private static final int STATE_SUFFIX = 5;

		private final String pictureText;
		/**
		 * minIntegerDigits and minFractionDigits count mandatory digits. The DigitCount fields
		 * count all placeholders, optional ones included.
		 */
		private int minIntegerDigits;
		private int integerDigitCount;
		private int minFractionDigits;
		private int fractionDigitCount;
		private String prefix = "";
		private String suffix = "";

		// The position of the grouping separators as each entry containing the number of digits after the separator (from the
		// decimal point)
		private int[] integerGroupSizes;
		/**
		 * The fraction placeholders seen before each fraction separator, in order from left to
		 * right.
		 */
		private int[] fractionGroupPositions;

		// Flags for percent or permille signs
		private boolean hasPercent;
		private boolean hasPermille;

		// Indicator if this is the second picture
		private final boolean isSecondPicture;

		/**
		 * Constructor for a subPicture specifier, the specifier is only parsed and checked by parse().
		 * 
		 * @param subPicture
		 *            The picture specifier.
		 * @param secondPicture
		 *            A flag to indicate this is the second picture.
		 */
		public SubPicture(String subPicture, boolean secondPicture) {
			this.pictureText = subPicture;
			this.isSecondPicture = secondPicture;
		}

		/**
		 * A single pass over the code points. Every error is raised through fail as FODF1310.
		 */
		void parse() {
			List<Integer> integerPartPositions = null;
			List<Integer> fractionalPartPositions = null;

			int groupingSeparator = -1;

			// Create a few flags
			boolean hasDecimalSeparator = false;
			boolean hasOptionalDigit = false;
			boolean hasDigitOfDigitFamily = false;

			// The picture, can be in 6 states.
			int state = STATE_PREFIX;
			int index = 0;
			// k counts code points, while index is the char offset; index advances by 2 for a
			// surrogate pair.
			for (int k = 0; k < pictureText.codePointCount(0, pictureText.length()); ++k) {

				int ch = pictureText.codePointAt(index);

				// A subpicture may hold at most one percent or permille sign. Outside the prefix
				// the sign moves the state to suffix.
				if ((ch == formatSymbols.getPerMilleSign()) || (ch == formatSymbols.getPercentSign())) {

					if (hasPermille) {
						fail("Subpicture " + pictureText + " already has a permille sign");
					} else if (hasPercent) {
						fail("Subpicture " + pictureText + " already has a percent sign");
					}

					hasPermille = (ch == formatSymbols.getPerMilleSign());
					hasPercent = (ch == formatSymbols.getPercentSign());

					if (state == STATE_PREFIX) {
						prefix += new String(Character.toChars(ch));
					} else {
						// SUFFIX
						state = STATE_SUFFIX;
						suffix += new String(Character.toChars(ch));
					}
				} else if (ch == formatSymbols.getDecimalSeparatorSign()) {
					if (hasDecimalSeparator) {
						// Can only have one decimal separator.
						fail("A sub picture can only contain one single decimal separator");
					}
					hasDecimalSeparator = true;

					// Cannot have a grouping separator directly preceding the decimal separator.
					if ((index != 0) && (groupingSeparator == index - 1)) {
						fail("A grouping sign cannot be adjacent to a decimal separator");
					}

					// move to next state
					if ((STATE_PREFIX <= state) && (state <= STATE_INTEGER)) {
						state = STATE_DECIMAL;
					}

				} else if (ch == formatSymbols.getGroupingSeparatorSign()) {
					groupingSeparator = index;

					switch (state) {

					case STATE_PREFIX: // still in the prefix
					case STATE_INTEGER_OPTIONAL:
					case STATE_INTEGER:

						if (integerPartPositions == null) {
							integerPartPositions = Lists.newArrayListWithExpectedSize(3);
						}

						// Store the number of integer digits seen before the separator.
						// Note that leading or trailing zeros are NOT removed.
						integerPartPositions.add(integerDigitCount);
						break;

					case STATE_FRACTION:
					case STATE_DECIMAL:
						// Cannot have a grouping separator directly following the decimal separator.
						if (fractionDigitCount == 0) {
							fail("A grouping sign cannot be adjacent to a decimal separator");
						}

						if (fractionalPartPositions == null) {
							fractionalPartPositions = Lists.newArrayListWithCapacity(3);
						}

						// Store the number of fractional digits seen before the separator.
						// Note that leading or trailing zeros are NOT removed.
						fractionalPartPositions.add(fractionDigitCount);
						break;

					case STATE_SUFFIX:
						// it is around the wrong way to have a grouping separator in the suffix.
						fail("Grouping separator found in suffix of sub-picture");
						break; // statement already handled in function
					default:
						break;

					}
				} else if (ch == formatSymbols.getDigitSign()) {
					hasOptionalDigit = true;

					switch (state) {
					case STATE_PREFIX:
					case STATE_INTEGER_OPTIONAL:
						// Still in the integer part with optional digits,
						// which do not change the state of any of the
						// actually mandatory digits in minIntegerDigits
						// and minFractionDigits.

						// Keep the state in STATE_INTEGER_OPTIONAL
						// and increase the count of the integer digit
						state = STATE_INTEGER_OPTIONAL;
						integerDigitCount++;
						break;

					case STATE_INTEGER:
						// In the integer part, an optional digit cannot follow
						// a "regular" digit.
						fail("The integer part of a sub-picture must not contain a member of the decimal-digit-family that is followed by an optional-digit-sign");
						break;

					case STATE_DECIMAL:
					case STATE_FRACTION:
						// Move to STATE_FRACTION, to indicate that optional
						// digits of the fraction part are being parsed.
						state = STATE_FRACTION;
						fractionDigitCount++;
						break;

					case STATE_SUFFIX:
						// This must be an unescaped suffix, because as soon as
						// the first optional-digit-sign or the first
						// decimal-digit-family is found, the state jumps to
						// STATE_INTEGER_OPTIONAL/STATE_INTEGER before the
						// decimal-separator is found or to STATE_FRACTION
						// after the decimal-separator. Therefore an active
						// optional-digit-sign can never follow a suffix.
						fail("A sub-picture must not contain a passive character that is preceded by an active character and that is followed by another active character");
						break;

					default:
						break;

					}
				} else if (isDecimalDigit(ch)) {
					hasDigitOfDigitFamily = true;

					switch (state) {
					case STATE_PREFIX:
					case STATE_INTEGER_OPTIONAL:
					case STATE_INTEGER:
						// Switch to state 2, allows both prefix and
						// integerOptional to reach this statement and set
						// the new state.
						state = STATE_INTEGER;
						minIntegerDigits++;
						integerDigitCount++;
						break;

					case STATE_DECIMAL:
						// Get the number of mandatory digits after the decimal
						// place.
						minFractionDigits++;
						fractionDigitCount++;
						break;

					case STATE_FRACTION:
						// A mandatory digit cannot follow an optional digit
						// placeholder in the fraction part.
						fail("The fractional part of a sub-picture must not contain an optional-digit-sign that is followed by a member of the decimal-digit-family");
						break;

					case STATE_SUFFIX:
						// This must be an unescaped suffix, because as soon as
						// the first optional-digit-sign or the first
						// decimal-digit-family is found, the state jumps to
						// STATE_INTEGER_OPTIONAL/STATE_INTEGER before the
						// decimal-separator is found or to STATE_FRACTION
						// after the decimal-separator. Therefore an active
						// optional-digit-sign can never follow a suffix.
						fail("A sub-picture must not contain a passive character that is preceded by an active character and that is followed by another active character");
						break;
					default:
						break;

					}
				} else {
					// Characters which are not percent, permille, decimal
					// separator, grouping separator, digit signs, or
					// characters in a decimal digit family must occur before
					// or after any other kinds of characters.
					// -> these are the prefix and suffix
					if (state == STATE_PREFIX) {
						prefix += new String(Character.toChars(ch));
					} else {
						state = STATE_SUFFIX;
						suffix += new String(Character.toChars(ch));
					}
				}

				index += (ch < Character.MIN_SUPPLEMENTARY_CODE_POINT ? 1 : 2);
			}

			// if there was no optional digit sign in the picture, search for
			// characters of the decimal digit family
			if (!(hasOptionalDigit || hasDigitOfDigitFamily)) {
				fail("Subpicture " + pictureText + " must contain at least one character that is an optional-digit-sign or a member of the decimal-digit-family");
			}
			// If the integer part only contains optional digits, but
			// no decimal separator, then a 0 prefix must be added.
			if ((minIntegerDigits == 0) && !hasDecimalSeparator) {
				minIntegerDigits = 1;
			}

			// Runs after the pass, because the group sizes are measured from the final
			// integerDigitCount.
			computeGroupingPositions(integerPartPositions, fractionalPartPositions);
		}

		private void computeGroupingPositions(List<Integer> integerPartPositions, List<Integer> fractionalPartPositions) {

			// Store the integer positions from the number of digits before the grouping separator to the number of digits after
			// the separator.
			if (integerPartPositions != null) {
				int numPositions = integerPartPositions.size();

				// Construct the array so that the least of digits after the separator is first.
				integerGroupSizes = new int[numPositions];
				for (int k = 0; k < numPositions; ++k) {
					// The list is reversed so the separator nearest the decimal point comes first.
					// E.g. positions [1, 4] with 7 digits give [3, 6].
					integerGroupSizes[k] = integerDigitCount- integerPartPositions.get(numPositions - k - 1);
				}

				// we need to test if this separation always holds
				// i.e. 2,4,6,8 will resolve into 2
				// 3,4 will not resolve

				if (numPositions > 1) {
					boolean regular = true;
					int first = integerGroupSizes[0];

					for (int k = 1; k < numPositions; ++k) {
						// The pattern is regular when the size at index k equals (k + 1) times the
						// first size; [3, 6] qualifies.
						if (integerGroupSizes[k] != (k + 1) * first) {
							regular = false;
							break;
						}
					}

					// in case of a regular pattern, only one value will be stored
					if (regular) {
						integerGroupSizes = new int[1];
						integerGroupSizes[0] = first;
					}
				}
			}

			if (fractionalPartPositions != null) {
				int numPositions = fractionalPartPositions.size();
				fractionGroupPositions = new int[numPositions];
				for (int k = 0; k < numPositions; ++k) {
					fractionGroupPositions[k] = fractionalPartPositions.get(k);
				}
			}

		}

		private String formatNumber(AtomicValue numberValue, boolean minus) {

			// minus sign is added based on negative or not except in case of second picture.
			String minusSign = ((minus && !isSecondPicture) ? new String(Character.toChars(formatSymbols.getMinusSign())) : "");
			AtomicValue value = numberValue;

			// NaN returns only the NaN symbol, without the minus sign, prefix or suffix.
			if (value.isNaN()) {
				return formatSymbols.getNanSymbol();
			}

			if (value.isPositiveInfinity() || value.isNegativeInfinity()) {
				return minusSign + prefix + formatSymbols.getInfinity() + suffix;
			}

			// Multiply the value for percent or permille
			int factor = 1;

			if (hasPercent) {
				factor = 100;
			} else if (hasPermille) {
				factor = 1000;
			}

			// Scaling happens before digits are produced, e.g. 0.25 with "#%" formats as "25%".
			if (factor > 1) {
				value = value.multiply(exprInfo, IntegerValue.create(factor)).toNumericValue();
			}

			// append the correct prefix to the result
			StringBuffer result = new StringBuffer();
			result.append(minusSign);
			result.append(prefix);
			result.append(formatMagnitude(value));
			result.append(suffix);

			return result.toString();
		}

		/**
		 * Pads an integer to minIntegerDigits and adds the mandatory fraction zeros, e.g. 7 with
		 * "000.00" gives "007.00".
		 */
		private void appendIntegerPart(String value, StringBuffer sb) {
			int additionalZeros = minIntegerDigits - value.length();
			for (int k = 0; k < additionalZeros; ++k) {
				sb.append('0');
			}

			sb.append(value);

			if (minFractionDigits > 0) {
				sb.append(decimalPoint);
				for (int k = 0; k < minFractionDigits; ++k) {
					sb.append('0');
				}
			}
		}

		private void appendDecimalPart(BigDecimal decimalValue, StringBuffer sb) {

			StringBuffer value = new StringBuffer();
			// Rounds half-even to the total number of fraction placeholders, e.g. 0.125 with
			// "0.00" gives "0.12".
			BigDecimal roundedDecimalValue = decimalValue.setScale(fractionDigitCount, BigDecimal.ROUND_HALF_EVEN);

			String stringValue = new DecimalValue(roundedDecimalValue).toString();

			int numIntegerDigits;
			value.append(stringValue);
			int valueLength = value.length();

			// check if the decimal places were preserved or if the decimal was rounded to an integer
			int decimalChar = value.indexOf(".");
			if (decimalChar != -1) { // most cases
				// the decimal value was not rounded, remove unwanted 0's
				int decimalLength = fractionDigitCount - minFractionDigits;

				while ((decimalLength > 0) && (value.charAt(valueLength - 1) == '0')) {
					value.setLength(--valueLength);
					--decimalLength;
				}

				// next a trailing decimal point is removed to assist adding additional
				// zeros
				int fractionalPartSize = valueLength - decimalChar - 1;
				numIntegerDigits = decimalChar;

				// A point left with no digits after it is removed, and it is added back only if
				// mandatory zeros follow.
				if (decimalChar == valueLength - 1) {
					value.setLength(valueLength - 1);
				}

				// add remaining decimal places.
				while (fractionalPartSize < minFractionDigits) {
					value.append('0');
					++fractionalPartSize;
				}

			} else { // decimal value was rounded to an integer.
				numIntegerDigits = valueLength;
				if (minFractionDigits > 0) { // only add a trailing point if
											// fractionals are required.
					value.append(decimalPoint);
					for (int k = 0; k < minFractionDigits; k++) {
						value.append('0');
					}
				}
			}

			// make the integer part of the value to required length by adding
			// zeros, unless the value is zero and none are required
			if (minIntegerDigits == 0 && numIntegerDigits == 1 && value.charAt(0) == '0') {
				value.deleteCharAt(0);
			} else {
				for (int k = 0; k < minIntegerDigits - numIntegerDigits; k++) {
					sb.append('0');
				}
			}

			sb.append(value); // should now contain only digits-decimal-separator
		}

		private String formatMagnitude(AtomicValue numberValue) {

			// Formats the value without a sign.

			StringBuffer sb = new StringBuffer();

			switch (numberValue.getNodeType()) {
			case MinetraXQueryValueIf.FLOAT:
			case MinetraXQueryValueIf.DOUBLE:
			case MinetraXQueryValueIf.DECIMAL:
				appendDecimalPart(numberValue.asDecimal(), sb);
				break;
			case MinetraXQueryValueIf.INTEGER:
				appendIntegerPart(numberValue.asInteger().toString(), sb);
				break;
			default:
				break;
			}

			// Digits are produced as ASCII and then localized, so the length checks above work on
			// plain '0'-'9' and '.'.
			return localizeDigits(sb.toString());
		}

		private String localizeDigits(String value) {

			int[] transformed = toCodePoints(value);
			// The separator index is taken before grouping inserts characters. Without a point,
			// the string length marks the end of the integer part.
			int decimalSeparatorIndex = replaceDecimalSeparator(transformed, value);

			mapZeroDigit(transformed);

			// Grouping runs last, because each inserted separator shifts the later indexes.
			transformed = insertGroupingSeparators(transformed, decimalSeparatorIndex);

			return joinCodePoints(transformed);
		}

		private int[] toCodePoints(String value) {

			// The input comes from formatMagnitude as ASCII, so each char is one code point.
			int characters[] = new int[value.length()];

			for (int k = 0; k < value.length(); ++k) {
				characters[k] = value.charAt(k);
			}

			return characters;
		}

		private int replaceDecimalSeparator(int[] characters, String value) {

			int decimalSeparatorIndex = value.indexOf(decimalPoint);

			if (decimalSeparatorIndex == -1) {
				decimalSeparatorIndex = value.length(); // Needed later for the grouping locations
			} else if (formatSymbols.getDecimalSeparatorSign() != decimalPoint) {
				characters[decimalSeparatorIndex] = formatSymbols.getDecimalSeparatorSign();
			}

			return decimalSeparatorIndex;
		}

		private void mapZeroDigit(int[] characters) {

			if (formatSymbols.getZeroDigitSign() != zeroDigit) {
				int zeroSign = formatSymbols.getZeroDigitSign();

				for (int k = 0; k < characters.length; k++) {
					int ch = characters[k];
					if (ch >= '0' && ch <= '9') {
						// Shifts each ASCII digit by the offset of the zero digit, e.g. with zero
						// U+0660 the digit '5' becomes U+0665.
						characters[k] = ch - zeroDigit + zeroSign;
					}
				}
			}
		}

		private int[] insertGroupingSeparators(int[] characters, int decimalSeparatorIndex) {
			int[] transformed = characters;
			if (integerGroupSizes != null) {

				// Inserting grouping separators specified in the integer part, based on the set of regular group sizes or based on
				// the list of positions.
				if (integerGroupSizes.length != 1) {
					// Sizes run nearest-first, so each insertion lands left of the earlier ones,
					// and those do not move the decimal index.
					for (int numDigits : integerGroupSizes) {

						// The characters before the decimal separator are stored from
						// most significant to the least significant
						int insertionPoint = decimalSeparatorIndex - numDigits;
						if (insertionPoint > 0) {
							transformed = insertCharacter(transformed, insertionPoint, formatSymbols.getGroupingSeparatorSign());
						} else {
							break;
						}
					}
				} else {
					int numDigits = integerGroupSizes[0];
					int insertionPoint = decimalSeparatorIndex - numDigits;
					// Repeats the one size leftwards. E.g. 1234567 with size 3 inserts at 4 and
					// then at 1, giving "1,234,567".
					while (insertionPoint > 0) {
						transformed = insertCharacter(transformed, insertionPoint, formatSymbols.getGroupingSeparatorSign());
						insertionPoint -= numDigits;
					}
				}

			}

			if (fractionGroupPositions != null) {

				// As the positions are 0 based and refer to the previous position, we need to know how many have been added.
				// Separators already inserted in the integer part shift the decimal separator right.
				int integerSeparators = transformed.length - characters.length;
				for (int k = 0; k < fractionGroupPositions.length; ++k) {

					// Each earlier fraction separator shifts the later positions right by one,
					// hence the added k.
					int insertionPoint = decimalSeparatorIndex + integerSeparators + 1 + fractionGroupPositions[k] + k; // plus k for the
																									// previous
																									// added separators

					if (insertionPoint >= transformed.length) {
						break;
					}

					transformed = insertCharacter(transformed, insertionPoint, formatSymbols.getGroupingSeparatorSign());
				}
			}

			return transformed;
		}

		// Inserts a code point at the given index (not using StringBuffer due to code points)
		private int[] insertCharacter(int[] characters, int insertionPoint, int character) {

			int numChars = characters.length;
			int[] result = new int[numChars + 1];

			for (int k = 0; k < numChars; ++k) {
				if (k < insertionPoint) {
					result[k] = characters[k];
				} else if (k == insertionPoint) {
					result[k] = character;
				} else {
					result[k] = characters[k - 1];
				}
			}

			// The loop fills only the first numChars slots, so the last input element is copied to
			// the new final slot. The input must not be empty.
			result[numChars] = characters[numChars - 1];
			return result;
		}

		private String joinCodePoints(int[] characters) {

			StringBuffer sb = new StringBuffer();
			for (int k = 0; k < characters.length; ++k) {
				sb.append(Character.toChars(characters[k]));
			}

			return sb.toString();
		}

		/**
		 * The digit family is the ten consecutive code points starting at the zero digit sign.
		 */
		private boolean isDecimalDigit(int ch) {
			int zeroDigit = formatSymbols.getZeroDigitSign();
			return ch >= zeroDigit && ch <= zeroDigit + 9;
		}

		/**
		 * Always throws FODF1310, so the break statements after fail calls are never reached.
		 */
		private void fail(String message) {
			throw new MinetraXQueryErrorException(exprInfo, "FODF1310", message);
		}

	}

}
