package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Arrays;

/**
 * Representation of the decimal-format function's properties.
 */
public class DecimalFormatProperties {
    /**
     * Signs are held as int code points, so characters outside the Basic Multilingual Plane can be
     * used.
     */
    private static final int DEFAULT_DECIMAL_SEPARATOR    = '.';
    private static final int DEFAULT_GROUPING_SEPARATOR   = ',';
    private static final int DEFAULT_DIGIT                = '#';
    private static final int DEFAULT_PATTERN_SEPARATOR    = ';';
    private static final int DEFAULT_ZERO_DIGIT           = '0';
    private static final int DEFAULT_MINUS_SIGN           = '-';
    private static final int DEFAULT_PERCENT              = '%';
    private static final int DEFAULT_PER_MILLE            = 0x2030;
    private static final String  DEFAULT_NAN                  = "NaN";
    private static final String  DEFAULT_INFINITY             = "Infinity";
    // the accepted zero-digit characters, sorted for binary search
    private static final int[] ZERO_DIGITS = {
        0x0030,
        0x0660,
        0x06F0,
        0x0966,
        0x09E6,
        0x0A66,
        0x0AE6,
        0x0B66,
        0x0BE6,
        0x0C66,
        0x0CE6,
        0x0D66,
        0x0E50,
        0x0ED0,
        0x0F20,
        0x1040,
        0x17E0,
        0x1810,
        0x1946,
        0x19D0,
        0xFF10,
        0x104A0,
        0x1D7CE,
        0x1D7D8,
        0x1D7E2,
        0x1D7EC,
        0x1D7F6
    };

    /**
     * Each property starts at its default and is changed one at a time by setProperty.
     * Distinctness is checked only when checkDistinctCharacters is called.
     */
    private int decimalSeparatorSign    = DEFAULT_DECIMAL_SEPARATOR;
    private int groupingSeparatorSign   = DEFAULT_GROUPING_SEPARATOR;
    private int digitSign               = DEFAULT_DIGIT;
    private int patternSeparatorSign    = DEFAULT_PATTERN_SEPARATOR;
    private int zeroDigitSign           = DEFAULT_ZERO_DIGIT;
    private int minusSign               = DEFAULT_MINUS_SIGN;
    private int percentSign             = DEFAULT_PERCENT;
    private int perMilleSign            = DEFAULT_PER_MILLE;
    private String nanSymbol            = DEFAULT_NAN;
    private String infinitySymbol       = DEFAULT_INFINITY;

    /**
     * Gets the decimal separator sign.
     *
     * @return The decimal separator sign
     */
    public int getDecimalSeparatorSign() {
        return decimalSeparatorSign;
    }

    /**
     * Sets the decimal separator sign.
     *
     * @param decimalSeparatorSign The sign to be set as the decimal separator sign.
     */
    private void setDecimalSeparatorSign(int decimalSeparatorSign) {
        this.decimalSeparatorSign = decimalSeparatorSign;
    }

    /**
     * Gets the grouping separator sign.
     *
     * @return The grouping separator sign
     */
    public int getGroupingSeparatorSign() {
        return groupingSeparatorSign;
    }

    /**
     * Sets the grouping separator sign.
     *
     * @param groupingSeparatorSign The sign to be set as the grouping separator sign.
     */
    private void setGroupingSeparatorSign(int groupingSeparatorSign) {
        this.groupingSeparatorSign = groupingSeparatorSign;
    }

    /**
     * Gets the pattern separator sign.
     *
     * @return The pattern separator sign
     */
    public int getPatternSeparatorSign() {
        return patternSeparatorSign;
    }

    /**
     * Sets the pattern separator sign.
     *
     * @param patternSeparatorSign The sign to be set as the pattern separator sign.
     */
    private void setPatternSeparatorSign(int patternSeparatorSign) {
        this.patternSeparatorSign = patternSeparatorSign;
    }

    /**
     * Gets the digit sign.
     *
     * @return The digit sign
     */
    public int getDigitSign() {
        return digitSign;
    }

    /**
     * Sets the digit sign.
     *
     * @param digitSign The sign to be set as the digit sign.
     */
    private void setDigitSign(int digitSign) {
        this.digitSign = digitSign;
    }

    /**
     * Gets the zero digit sign.
     *
     * @return The zero digit sign
     */
    public int getZeroDigitSign() {
        return zeroDigitSign;
    }

    /**
     * Sets the zero digit sign.
     *
     * @param zeroDigitSign The sign to be set as the zero digit sign.
     */
    private void setZeroDigitSign(int zeroDigitSign) {
        this.zeroDigitSign = zeroDigitSign;
    }

    /**
     * Gets the minus sign.
     *
     * @return The minus sign
     */
    public int getMinusSign() {
        return minusSign;
    }

    /**
     * Sets the minus sign.
     *
     * @param minusSign The sign to be set as the minus sign.
     */
    private void setMinusSign(int minusSign) {
        this.minusSign = minusSign;
    }

    /**
     * Gets the percent sign.
     *
     * @return The percent sign
     */
    public int getPercentSign() {
        return percentSign;
    }

    /**
     * Sets the percent sign.
     *
     * @param percentSign The sign to be set as the percent sign.
     */
    private void setPercentSign(int percentSign) {
        this.percentSign = percentSign;
    }

    /**
     * Gets the per mille sign.
     *
     * @return The per mille sign
     */
    public int getPerMilleSign() {
        return perMilleSign;
    }

    /**
     * Sets the per mille sign.
     *
     * @param perMilleSign The sign to be set as the per mille sign.
     */
    private void setPerMilleSign(int perMilleSign) {
        this.perMilleSign = perMilleSign;
    }

    /**
     * Gets the NaN symbol.
     *
     * @return The NaN symbol
     */
    public String getNanSymbol() {
        return nanSymbol;
    }

    /**
     * Sets the NaN symbol.
     *
     * @param nAn The symbol to be set as the NaN symbol.
     */
    private void setNaN(String nAn) {
        nanSymbol = nAn;
    }

    /**
     * Gets the infinity symbol.
     *
     * @return The infinity symbol.
     */
    public String getInfinity() {
        return infinitySymbol;
    }

    /**
     * Sets the infinity symbol.
     *
     * @param infinity The symbol to be set as the infinity symbol.
     */
    private void setInfinity(String infinity) {
        infinitySymbol = infinity;
    }

    /**
     * Checks all decimal formatting signs of this decimal format. The different properties must have distinct values.
     * A XQST0098 exception is thrown when two or more properties have equal values.
     *
     * @param info The stack trace element if available.
     */
    public void checkDistinctCharacters(XQueryStackTraceElement info) {
        // This checks the eight single-character properties; the NaN and infinity strings are not
        // included. For example, setting the decimal separator to "," while the grouping separator
        // is left at its default "," fails at slot 2, because it matches chars[0].
        final int[] chars = new int[8];

        checkUnique(info, chars, getDecimalSeparatorSign(), 0);
        checkUnique(info, chars, getDigitSign(), 1);
        checkUnique(info, chars, getGroupingSeparatorSign(), 2);
        checkUnique(info, chars, getMinusSign(), 3);
        checkUnique(info, chars, getPatternSeparatorSign(), 4);
        checkUnique(info, chars, getPercentSign(), 5);
        checkUnique(info, chars, getPerMilleSign(), 6);
        checkUnique(info, chars, getZeroDigitSign(), 7);
    }

    /**
     * Checks whether the given sign is not one of the first <i>index</i> values. If ch is in chars a XQST0098 exception
     * is thrown. If not ch is added the chars[index].
     *
     * @param info      The stack trace element if available.
     * @param chars     The array of characters.
     * @param ch        The character which has to be checked.
     * @param index     The index of the character to be checked in the array.
     */
    private void checkUnique(XQueryStackTraceElement info, int[] chars, int ch, int index) {
        // Each value is compared only with the ones already stored in earlier slots.
        for (int k = 0; k < index; ++k) {
            if (chars[k] == ch) {
                // The value is appended as an int, so a clash on "," reports 44.
                throw new MinetraXQueryErrorException(info, "XQST0098", "Multiple decimal format characters have the same value: \"" + ch + "");
            }
        }
        chars[index] = ch;
    }

    /**
     * Parses a string of 0 or 1 character long to a single character.
     *
     * @param info      The stack trace element if available.
     * @param name      The name of the decimal property, used for error messages.
     * @param value     The String representation of the value.
     * @return The single value as integer.
     */
    private int parseSingleChar(XQueryStackTraceElement info, String name, String value) {
        final int ch;
        final int len;
        // A null value gives a length of 0 and is rejected below.
        if (value == null) {
            ch = 0;
            len = 0;
        } 
        else {
            // A single-char value is used as is, even whitespace. Longer values are trimmed first,
            // so " , " becomes ",". Length is counted in code points, so a supplementary character
            // stored as two chars passes as one.
            if (value.length() == 1) {
                ch = value.codePointAt(0);
                len = 1;
            }
            else {
                final String trimmedValue = value.trim();
                ch = trimmedValue.isEmpty() ? 0 : trimmedValue.codePointAt(0);
                len = trimmedValue.codePointCount(0, trimmedValue.length());
            }
        }
        // Both an empty value and a value of more than one code point fail with XQST0097.
        if (len == 0 || len > 1) {
            throw new MinetraXQueryErrorException(info, "XQST0097", "Value \"" + value + "\" is not a valid value for property \"" + name + "\"");
        }
        return ch;
    }

    /**
     * Sets a decimal property. If name is not a valid property name an exception is thrown.
     *
     * @param info  The stack trace element if available.
     * @param name  The name of the property which has to be set.
     * @param value The value of the property to be set.
     */
    public void setProperty(XQueryStackTraceElement info, String name, String value) {
        // A switch on a null name throws NullPointerException.
        switch (name) {
            case "decimal-separator":
                setDecimalSeparatorSign(parseSingleChar(info, name, value));
                break;
            case "grouping-separator":
                setGroupingSeparatorSign(parseSingleChar(info, name, value));
                break;
            case "infinity":
                // The infinity and NaN strings are stored as given, without a length check.
                setInfinity(value);
                break;
            case "minus-sign":
                setMinusSign(parseSingleChar(info, name, value));
                break;
            case "NaN":
                setNaN(value);
                break;
            case "zero-digit":
                // The zero digit is validated before it is stored, so an invalid value leaves the
                // previous one in place.
                final int character = parseSingleChar(info, name, value);
                checkZeroDigit(info, value, character);
                setZeroDigitSign(character);
                break;
            case "digit":
                setDigitSign(parseSingleChar(info, name, value));
                break;
            case "percent":
                setPercentSign(parseSingleChar(info, name, value));
                break;
            case "per-mille":
                setPerMilleSign(parseSingleChar(info, name, value));
                break;
            case "pattern-separator":
                setPatternSeparatorSign(parseSingleChar(info, name, value));
                break;
            default:
                // Unlike the other errors, this one carries no stack trace element and no error
                // code.
                throw new MinetraXQueryErrorException("Decimal property unknown: " + name);
        }
    }
    
    /**
     * Checks whether the given int is a valid value for zero-digit. Throws a XQST0097 exception when the given int is
     * not a valid value, otherwise doesn't do anything.
     */
    private void checkZeroDigit(XQueryStackTraceElement info, String value, int character) {
        // ZERO_DIGITS must stay sorted in ascending order for binarySearch to find an entry.
        if (Arrays.binarySearch(ZERO_DIGITS, character) < 0) {
            throw new MinetraXQueryErrorException(info, "XQST0097", "Invalid zero-digit: " + value);
        }
    }
}
