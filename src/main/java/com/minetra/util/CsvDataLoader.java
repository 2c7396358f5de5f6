package com.minetra.util;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A CSV to XML converter.
 * The CSV input stream is converted to an XML document, using a minimal format:
 * <p>
 * Option 1.
 * <pre><code>
 *    <rowElement>
 *       <column>value-of-column-1</column>
 *       <column>value-of-column-2</column>
 *       <!-- etc.-->
 *    </rowElement>
 * </code></pre>
 * This example with column names <code>String[]&nbsp;{Number,&nbsp;Name,&nbsp;Date}</code> will be converted to:
 * <pre><code>
 *    <rowElement>
 *       <Number>value-of-column-1</Number>
 *       <Name>value-of-column-2</Name>
 *       <Date>value-of-column-3</Date>
 *    </rowElement>
 * </code></pre>
 * If there are no column names available, the tag <code>column</code> will be concatenated with the columns number.
 * This results in:
 * <pre><code>
 *    <rowElement>
 *       <column1>value-of-column-1</column1>
 *       <column2>value-of-column-2</column2>
 *       <column3>value-of-column-3</column3>
 *    </rowElement>
 * </code></pre>
 * <p/>
 * <p>
 * Option 2.
 * <pre><code>
 *    <rowElement column1="value-of-column1" column2="value-of-column2"/>
 * </code></pre>
 * This example with column names <code>String[]&nbsp;{Number,&nbsp;Name,&nbsp;Date}</code> will be converted to:
 * <pre><code>
 *    <rowElement Number="value-of-column-1" Name="value-of-column-2" Date="value-of-column-3"/>
 * </code></pre>
 * <p/>
 * If there are no column names available, the tag <code>column</code> will be concatenated with the columns number.
 * This results in:
 * <pre><code>
 *    <rowElement column1="value-of-column-1" column2="value-of-column-2" column3="value-of-column-3"/>
 * </code></pre>
 * </p>
 */


public class CsvDataLoader extends ExternalDataLoaderBase implements MinetraCSVFileLoaderIf {

	/**
	 * Closing the reader at the end of loading also closes this stream.
	 */
	private final InputStream input;
	private char separator = ',';  // This is the repetitive char that separates each column
	/**
	 * escape and enclose both default to char zero, so unless one of them is set they are equal
	 * and loadCsvStream uses the escape-only parser.
	 */
	private char escape;
	private char enclose; // May frame values in columns as in " ". Which are, as a result, excluded from the column value
	private boolean headersIncl = true; // If true, assume that the column names are in the first row.


	/**
	 * Constructor using Data-Input
	 * @param aInputStream the inputstream to read
	 */
	public CsvDataLoader(InputStream aInputStream) {
		input = aInputStream;
	}

	/**
	 * Load the CSV data into the target document as XML
	 */
	@Override
	public void loadCSVData() {
		// setTargetDocument must have run first. Each line of the stream becomes a new row child
		// of rowElement.
		if (document == null || rowElement == null) {
			throw new IllegalArgumentException("Target document or element is null");
		} else {
			loadCsvStream(input, separator, escape, enclose, headersIncl);
		}
	}


	/**
	 * Setter for separator of the csv-file
	 * @param aSeparator the separator of fields inside the CSV-file
	 */
	@Override
	public void setSeparator(char aSeparator) {
		separator = aSeparator;
	}

	/**
	 * Setter for escape character of the csv-file
	 * @param aEscape the character used to escape 'enclose' character(s)
	 */
	@Override
	public void setEscape(char aEscape) {
		escape = aEscape;
	}

	/**
	 * Setter for enclose character of the csv-file
	 * @param aEnclose the texts here are between.
	 */
	@Override
	public void setEnclose(char aEnclose) {
		enclose = aEnclose;
	}

	/**
	 * Setter for reading column names in 1st row.
	 * @param headerIncl if true, take columnNames from 1st row, otherwise existing names have to be provided
	 * @see #setColumnNames(String[])
	 */
	@Override
	public void setHeadersIncl(boolean headerIncl) {
		headersIncl = headerIncl;
	}

	/**
	 * Add a column name to the array of columnNames.
	 * @param columnValue the name to add
	 * @return true, if the name was added
	 */
	private boolean addColumnName(String columnValue) {
		// Each header cell grows the array by one, so header names go after any names set through
		// setColumnNames. With preset names {A, B} and header X,Y the array becomes {A, B, X, Y},
		// and column 1 is still named A.
		String[] existingNames = getColumnNames();
		int length = (existingNames == null) ? 0 : existingNames.length;

		// extend array
		String[] newNames = new String[length + 1];
		for (int t = 0; t < length; t++) newNames[t] = existingNames[t];
		newNames[length] = columnValue;

		// A new array replaces the field, so an array passed to setColumnNames is left unchanged.
		columnNames = newNames;
		return true;
	}

	/**
	 * Add a column to the current row-element.
	 * @param columnValue value that should be written/added
	 * @param index index of column
	 * @param headers if the column value is for the headers
	 * @param elem row-element to which the column must be added
	 * @return true if column was added, false if not (ignored).
	 */
	private boolean writeColumn(String columnValue, int index, boolean headers, Element elem) {
		// Header cells become names without checking the ignore or attribute flags. With
		// ignoreHeader set they are written as ordinary data instead, and loadCsvStream removes
		// that row afterwards.
		if (headers && !ignoreHeader) return addColumnName(columnValue);
		if (isIgnoredColumn(index)) return false;

		// Attribute columns with the same name overwrite each other on the row, while element
		// columns each add a child.
		if (isColumnAsAttribute(index)) {
			elem.setAttribute(getColumnName(index), columnValue);
		} else {
			Element col = appendChildElement(elem, getColumnName(index));
			appendTextNode(col, columnValue);
		}

		return true;
	}

	/**
	 * Add the found amount of escape characters to the current column value.
	 * @param columnValue value of column to be extended
	 * @param numEsc number of subsequent escape characters read
	 * @param escapeChar char to insert
	 * @param closed if the column value is closed by an (sub-) escape character sequence
	 * @return extended current column value
	 */
	private String appendEscapes(String columnValue, int numEsc, char escapeChar, boolean closed) {
		// Each pair of escape chars yields one literal escape char, so a run of 3 or 4 gives one
		// or two. A closed empty value with an even run, like the two quotes of an empty quoted
		// column, loses one more pair, so 2 gives nothing.
		if (closed && columnValue.length() == 0 && numEsc % 2 == 0) numEsc -= 2;  // ignore closing char for empty columns
		if (numEsc % 2 != 0) numEsc--;  // ignore final escape character (for when column is closed will be added later)
		if (numEsc > 0) {
			int num = (numEsc / 2);
			if (num > 0) {
				StringBuilder buf = new StringBuilder(columnValue);
				for (int k = 0; k < num; k++) buf.append(escapeChar);
				columnValue = buf.toString();
			}
		}
		return columnValue;
	}

	/**
	 * Interpret a CSV newline, using an enclose-and-escape strategy, to parse the tokens.
	 * @param newline string with complete row of data
	 * @param separatorChar char that separates the columns
	 * @param escapeChar char that is used to insert another char
	 * @param encloseChar char that is used to disable the separator. Things between them are in single column
	 * @param processHeaders if headers (column names) have to be processed
	 */
	private void parseEnclosedLine(String newline, char separatorChar, char escapeChar, char encloseChar, boolean processHeaders) {

		StringBuilder tokenBuf = new StringBuilder();
		tokenBuf.append(escapeChar);
		tokenBuf.append(encloseChar);
		tokenBuf.append(separatorChar);
		String useTokens = tokenBuf.toString();
		// With returnDelims true, every escape, enclose and separator char comes back as its own
		// one-char token and other text as one token. So the first char is enough to classify a
		// token.
		StringTokenizer tokenizer = new StringTokenizer(newline, useTokens, true);

		// The row is appended before parsing, so an empty line still gives a row holding one empty
		// column.
		Element row = appendChildElement(rowElement, getRowName());
		int t = FIRST_INDEX;
		boolean enclOpen = false; //is an enclosure open?
		boolean enclClose = false; //has an enclosure just been closed?
		boolean escaped = false; //is next character escaped?
		boolean enclosed = false; //is a string enclosed by enclose character?

		String columnValue = ""; //the column value being constructed character-by-character
		while (tokenizer.hasMoreTokens()) {
			String stringRead = tokenizer.nextToken();
			char firstChar = stringRead.charAt(0);
			if (firstChar != encloseChar && firstChar != escapeChar) escaped = false;

			// An escape char makes only a following enclose or escape char literal; the first
			// escape char itself is never kept.
			if (escaped && (firstChar == encloseChar || firstChar == escapeChar)) {
				columnValue += stringRead;
				escaped = false;
				continue;
			} else if (firstChar == escapeChar) {
				escaped = true;
				continue;
			} else if (firstChar == encloseChar) {
				if (!enclosed) enclosed = true;
				if (enclOpen) {
					enclOpen = false;
					enclClose = true;
				} else enclOpen = true;
				continue;
			} else if (firstChar == separatorChar) {
				if (enclOpen) {
					columnValue += stringRead;
					continue;
				} else if (enclClose || !enclosed) {
					enclClose = false;
					enclosed = false;

					writeColumn(columnValue, t, processHeaders, row);
					columnValue = "";
					t++;
					continue;
				}
				continue;
			}
			columnValue += stringRead;
		}

		// A value whose opening enclose char is never closed is not written.
		if (enclClose || !enclosed) writeColumn(columnValue, t, processHeaders, row);
	}

	/**
	 * Interpret a CSV newline, using the escape and separator char to parse the tokens.
	 * @param newline string with complete row of data
	 * @param separatorChar char that separates the columns
	 * @param escapeChar char that is used to insert another char
	 * @param processHeaders if headers (column names) have to be processed
	 */
	private void parseEscapedLine(String newline, char separatorChar, char escapeChar, boolean processHeaders) {

		// Used when escape and enclose are the same char, as in "a""b", where the quote both
		// encloses and escapes itself.
		StringBuilder tokenBuf = new StringBuilder();
		tokenBuf.append(escapeChar);
		tokenBuf.append(separatorChar);
		String useTokens = tokenBuf.toString();
		StringTokenizer tokenizer = new StringTokenizer(newline, useTokens, true);

		Element row = appendChildElement(rowElement, getRowName());
		int t = FIRST_INDEX;
		int numEsc = 0;  //keeps track of the escape characters we've seen since the last column value
		// totEsc counts over the whole line. A separator splits only while that count is even. In
		// "a,b",c the first comma follows one quote and is kept; the second follows two and
		// splits, giving a,b and c.
		int totEsc = 0; //start out with 0
		String columnValue = ""; //the column value being constructed character-by-character
		while (tokenizer.hasMoreTokens()) {
			String stringRead = tokenizer.nextToken();
			char firstChar = stringRead.charAt(0);
			if (firstChar == escapeChar) {
				numEsc++;
				continue;
			} else if (firstChar == separatorChar) {
				if (numEsc > 0) {
					columnValue = appendEscapes(columnValue, numEsc, escapeChar, true);
					totEsc += numEsc;
				}
				if (totEsc % 2 == 0) {
					writeColumn(columnValue, t, processHeaders, row);
					columnValue = "";
					t++;
				} else columnValue += stringRead;
				numEsc = 0;
				continue;
			}//non escape, non separatorChar character: simply append it to currentValue

			if (numEsc > 0) {
				// For "a""b" the two quotes before b add one literal quote, giving a"b.
				columnValue = appendEscapes(columnValue, numEsc, escapeChar, false);
				totEsc += numEsc;
				numEsc = 0;
			}

			columnValue += stringRead;
		}

		if (numEsc > 0) columnValue = appendEscapes(columnValue, numEsc, escapeChar, true);
		// Unlike the enclosed parser, the last column is always written, even with unbalanced
		// quotes.
		writeColumn(columnValue, t, processHeaders, row);
	}

	/**
	 * Load the data from the specified CSV-stream, parse it and put it in the specified document
	 *
	 * @param stream the CSV stream to load
	 * @param separatorChar char that separates the columns in the data, default char is ','
	 * @param escapeChar char that is used to insert another char
	 * @param encloseChar char that is used to disable the separator. Texts between them are in a single column
	 * @param headersIncl if true, take column-names from first row. If false, use default columnNames.
	 *
	 */
	private void loadCsvStream(InputStream stream,
							   char separatorChar,
							   char escapeChar,
							   char encloseChar,
							   boolean headersIncl) {
		// if the first row is headers, this is interpreted
		// for the default third option: if false, one wants to ignore header information, not needed if not headersIncl.
		if (!headersIncl && ignoreHeader) {
			// Ignoring a header only has meaning when the first row is a header, so this
			// combination is rejected.
			throw new MinetraException(MinetraException.INVALID_INPUT_ERROR);
		}

		try {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))){

				String newline;
				boolean processHeaders = headersIncl;
				//Parse each line/row from the file
				while ((newline = reader.readLine()) != null) {
					// readLine splits at every line break, so an enclosed value cannot span lines.
					// Equal escape and enclose chars select the escape-only parser.
					if (escapeChar == encloseChar) parseEscapedLine(newline, separatorChar, escapeChar, processHeaders);
					else  parseEnclosedLine(newline, separatorChar, escapeChar, encloseChar, processHeaders);
					// The first row's element is removed here. This relies on it being the first
					// child, so rowElement must be empty before loading.
					if (processHeaders) {
						//Remove headers element from XML document
						rowElement.removeChild(rowElement.getFirstChild());
						processHeaders = false;
					}
				}
			}
		} catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}
}
