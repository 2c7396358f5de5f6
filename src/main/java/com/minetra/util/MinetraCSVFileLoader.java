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
 * Implementation class for the MinetraCSVFileLoaderIf interface. It knows how to
 * load CSV data from an input stream.
 * 
 */
public class MinetraCSVFileLoader extends MinetraExternalDataLoader implements
		MinetraCSVFileLoaderIf {

	private InputStream input;

	private char separator;

	private char escape;

	private char enclose;

	private boolean areHeadersIncluded;

	/**
	 * Constructor. Initializes the default values of loader settings.
	 * 
	 * @param input
	 *            The stream to load the CSV from
	 */
	public MinetraCSVFileLoader(InputStream input) {
		// The escape and enclose characters stay at '\0'. Because they are equal, loading by
		// default uses the escape-only parser.
		super();
		separator = ',';
		areHeadersIncluded = true;
		this.input = input;
	}

	/**
	 * Loads the CSV and appends the nodes in the stored root node, under the
	 * stored document. Uses the stored loader settings and the stored input
	 * stream.
	 */
	@Override
	public void loadCSVData() {
		if (document == null || root == null)
			throw new IllegalArgumentException(
					"Target document or element is null");
		loadCSVThruFile(input, separator, escape, enclose, areHeadersIncluded);
	}

	/**
	 * Sets the file separator.
	 * 
	 * @see #loadCSVData()
	 * @param separator
	 *            The file separator to set
	 */
	@Override
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/**
	 * Sets the file escape character.
	 * 
	 * @see #loadCSVData()
	 * @param escape
	 *            The file escape to set
	 */
	@Override
	public void setEscape(char escape) {
		this.escape = escape;
	}

	/**
	 * Sets the file enclosing character.
	 * 
	 * @see #loadCSVData()
	 * @param enclose
	 *            The file enclose to set
	 */
	@Override
	public void setEnclose(char enclose) {
		this.enclose = enclose;
	}

	/**
	 * Sets whether the given file has headers (column names) included.
	 * 
	 * @see #loadCSVData()
	 * @param headersIncl
	 *            Wether the file has headers included
	 */
	@Override
	public void setHeadersIncl(boolean headersIncl) {
		this.areHeadersIncluded = headersIncl;
	}

	/**
	 * Processes the headers line. Returns true if the headers line could be
	 * successfully parsed.
	 * 
	 * @param columnValue
	 *            Column value
	 * @return True if the headers line could be successfully parsed.
	 */
	private boolean processHeaderNames(String columnValue) {
		// Each header cell adds one name to a new array one element longer, so names accumulate in
		// column order after any names set earlier.
		String[] currentNames = getColumnNames();
		int length = (currentNames == null ? 0 : currentNames.length);
		String[] newNames = new String[length + 1];
		for (int t = 0; t < length; t++) {
			newNames[t] = currentNames[t];
		}
		newNames[length] = columnValue;
		columnNames = newNames;
		return true;
	}

	/**
	 * Handle an individual column element.
	 * 
	 * @param columnValue
	 *            Column value
	 * @param index
	 *            The current column index
	 * @param headers
	 *            true if we are currently processing the headers
	 * @param elem
	 *            Element to append to
	 * @return true if the column could be successfully parsed
	 */
	private boolean processColumn(String columnValue, int index,
			boolean headers, Element elem) {

		// Parsing headers?
		if (headers && !ignoreHeaders)
			return processHeaderNames(columnValue);

		// Ignored columns add nothing to the row; index is 1-based.
		if (isColumnIgnored(index))
			return false;

		if (isColumnAttribute(index))
			elem.setAttribute(getColumnName(index), columnValue);
		else
			addText(addElement(elem, getColumnName(index)), columnValue);

		return true;
	}

	/**
	 * Processes escape sequences. Converts a set of escape tokens to a string
	 * of actual 'escape' characters.
	 * 
	 * @param columnValue
	 *            The string that could contain the escape sequence.
	 * @param numEsc
	 *            The number of escape tokens found so far.
	 * @param escape
	 *            The escape character.
	 * @param closed
	 *            true if the current escaped content has been closed.
	 * @return The processed string.
	 */
	private String processEscapes(String columnValue, int numEsc, char escape,
			boolean closed) {
		// An empty, closed value with an even number of escapes: the two
		// enclosing escapes are dropped right away
		if (closed && columnValue.length() == 0 && (numEsc % 2) == 0) {
			numEsc -= 2;
		}
		// Step one - an odd count leaves one unpaired escape, which is dropped
		if ((numEsc % 2) != 0) {
			numEsc--;
		}
		// Step two - convert escapes back into 'true' escape characters
		if (numEsc > 0) {
			// For example, numEsc 5 becomes 4 after step one, and two escape characters are
			// appended to the value.
			int num = numEsc / 2;
			if (num > 0) {
				// Each remaining pair becomes one literal escape character
				StringBuilder buf = new StringBuilder(columnValue);
				for (int k = 0; k < num; k++)
					buf.append(escape);
				columnValue = buf.toString();
			}
		}
		return columnValue;
	}

	/**
	 * Parses a data line, given the file separator, escape and enclosing
	 * characters.
	 * 
	 * @param newline
	 *            The string to parse as a data line.
	 * @param separator
	 *            CSV file separator
	 * @param escape
	 *            CSV file escape character
	 * @param enclose
	 *            CSV file enclosing character
	 * @param headers
	 *            whether to process the headers line
	 */
	private void parseLine(String newline, char separator, char escape,
			char enclose, boolean headers) {

		StringBuilder tokenBuf = new StringBuilder();
		// Escape, enclose and separator are the delimiters. With returnDelims true, each comes
		// back as its own one-character token, so the first character identifies it. The tokenizer
		// never returns an empty token, so charAt(0) is always in range.
		tokenBuf.append(escape);
		tokenBuf.append(enclose);
		tokenBuf.append(separator);
		String useTokens = new String(tokenBuf);

		StringTokenizer tokenizer = new StringTokenizer(newline, useTokens, true);

		// A row element is appended even for the header line, and the caller removes it
		// afterwards.
		Element row = addElement(root, getRowName());
		// The column index is 1-based, as the loader's column lookups expect.
		int t = 1;
		// Set the enclose flags
		boolean enclOpen = false;
		boolean enclClose = false;
		boolean escaped = false;
		boolean enclosed = false;
		String columnValue = "";
		// Go through each token in the line
		while (tokenizer.hasMoreTokens()) {
			String stringRead = tokenizer.nextToken();
			char firstChar = stringRead.charAt(0);
			if (firstChar != enclose && firstChar != escape) escaped = false;
			// Only an enclose or escape right after an escape is taken literally.
			if (escaped && (firstChar == enclose || firstChar == escape)) {
				// Escaped character is taken literally.
				columnValue = columnValue + stringRead;
				escaped = false;
			} else if (firstChar == escape) {
				escaped = true;
			} else if (firstChar == enclose) {
				// enclosed records that the current column used an enclosure. enclOpen toggles at
				// each enclose character, and a close sets enclClose.
				if (!enclosed)
					enclosed = true;
				if (enclOpen) {
					enclOpen = false;
					enclClose = true;
				} else {
					enclOpen = true;
				}
			} else if (firstChar == separator) {
				if (enclOpen) {
					// Separator inside an enclosure is part of the value.
					columnValue = columnValue + stringRead;
					continue;
				} else if (!enclClose && enclosed) {
					// This token should be ignored.
					continue;
				}
				// Reset the enclose flags for the next column
				enclClose = false;
				// enclOpen needs no reset here, because this branch is only reached when it is
				// false.
				enclosed = false;
				// New column
				processColumn(columnValue, t, headers, row);
				// Consecutive separators still emit a column each, with an empty value.
				columnValue = "";
				t++;
			} else {
				columnValue = columnValue + stringRead;
			}
		}
		// Last column, unless an enclosure was left unbalanced
		if (enclClose || !enclosed)
			processColumn(columnValue, t, headers, row);
	}

	/**
	 * Parse a data line, given the file separator and escape characters.
	 * 
	 * @param newline
	 *            The string to parse as a data line.
	 * @param separator
	 *            CSV file separator
	 * @param escape
	 *            CSV file escape character
	 * @param headers
	 *            whether to process the headers line
	 */
	private void parseLine(String newline, char separator, char escape,
			boolean headers) {

		StringBuilder tokenBuf = new StringBuilder();
		tokenBuf.append(escape);
		tokenBuf.append(separator);
		String useTokens = new String(tokenBuf);

		StringTokenizer tokenizer = new StringTokenizer(newline, useTokens, true);

		Element row = addElement(root, getRowName());

		int t = 1;
		// numEsc counts consecutive escapes since the last other token. totEsc sums them over the
		// whole line, and its parity tells whether a separator falls inside escaped content.
		int numEsc = 0;
		// For example, with escape '"' the line "a,b",c gives tokens ", a, ",", b, ", ",", c.
		// totEsc is odd at the first comma, so that comma stays in the value. The closing quote
		// makes totEsc 2, giving columns "a,b" and "c".
		int totEsc = 0;
		String columnValue = "";
		// Go through each token in the line
		while (tokenizer.hasMoreTokens()) {
			String stringRead = tokenizer.nextToken();
			char firstChar = stringRead.charAt(0);
			// This is a line with either escape and separator chars
			// Process the line accordingly
			if (firstChar == escape) {
				numEsc++; // num escape chars
			} else if (firstChar == separator) {
				if (numEsc > 0) {
					columnValue = processEscapes(columnValue, numEsc, escape,
							true);
					totEsc += numEsc;
				}
				// Step three - if the escapes are closed, the column ends here
				if ((totEsc % 2) == 0) {
					processColumn(columnValue, t, headers, row);
					columnValue = "";
					t++;
				} else {
					// Separator inside escaped content is part of the value.
					columnValue = columnValue + stringRead;
				}
				// Zero the escape count when reaching a separator, true
				// escapes are handled above
				numEsc = 0;
			} else {
				if (numEsc > 0) {
					columnValue = processEscapes(columnValue, numEsc, escape,
							false);
					totEsc += numEsc;
					numEsc = 0;
				}
				columnValue = columnValue + stringRead;
			}
		}
		// The line may end with escape characters, process those as well
		if (numEsc > 0)
			columnValue = processEscapes(columnValue, numEsc, escape, true);
		// The last column is always emitted, even when the escape count is odd or the line is
		// empty.
		processColumn(columnValue, t, headers, row);
	}

	/**
	 * Loads a CSV stream and creates a tree from the data. The XML nodes are
	 * appended below the stored root node in the stored document.
	 * 
	 * @param input
	 *            The input stream corresponding to the CSV data file
	 * @param separator
	 *            CSV file separator
	 * @param escape
	 *            CSV file escape character
	 * @param enclose
	 *            CSV file enclosing character
	 * @param areHeadersIncl
	 *            true if the first line contains column headers
	 */
	private void loadCSVThruFile(InputStream input, char separator,
			char escape, char enclose, boolean areHeadersIncl) {
		// A file without a header line is loaded only when headers are not ignored. Otherwise
		// error 2005 is thrown.
		if (areHeadersIncl || !ignoreHeaders) {
			try {
				// InputStreamReader without a charset decodes with the platform default.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(input));
				try {
					String newline;
					boolean headers = areHeadersIncl;
					while ((newline = reader.readLine()) != null) {
						// Equal escape and enclose characters, including both unset at '\0',
						// select the escape-only parser.
						if (escape == enclose) {
							parseLine(newline, separator, escape, headers);
						} else {
							parseLine(newline, separator, escape, enclose,
									headers);
						}
						// Only the first line is treated as headers.
						if (headers) {
							// the headers row was appended last
							root.removeChild(root.getLastChild());
							headers = false;
						}
					}
				} finally {
					// Closing the reader also closes the input stream, so a loader can read its
					// stream only once.
					reader.close();
				}
			} catch (IOException e) {
				// Read failures surface as MinetraException 2006.
				throw new MinetraException(MinetraException.IO_ERROR, e);
			}
		} else
			throw new MinetraException(MinetraException.INVALID_INPUT_ERROR);
	}
}
