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
 * Loads CSV data as rows below a target element.
 */
public class CsvLoader extends Database implements MinetraCSVFileLoaderIf
{
    private InputStream input;
    /**
     * Escape and enclose default to the zero char. Unless one of them is set they are equal, and
     * lines go through parseEscapedLine.
     */
    private char separator = ',';
    private char escape ;
    private char enclose;
    private boolean headersIncluded = true;

    public CsvLoader(InputStream inputStream) {
        input = inputStream;
    }

    @Override
    public void loadCSVData() {
        // Checked before the stream is read, so a failed call leaves the stream untouched.
        if (document == null || targetElement == null)
            throw new IllegalArgumentException("Target document or element is null");

        parseStream(input, separator, escape, enclose, headersIncluded);
    }

    @Override
    public void setSeparator(char separator) {
        this.separator = separator;
    }

    @Override
    public void setEscape(char escape) {
        this.escape = escape;
    }

    @Override
    public void setEnclose(char enclose) {
        this.enclose = enclose;
    }

    @Override
    public void setHeadersIncl(boolean headersIncl) {
        headersIncluded = headersIncl;
    }

    // Appends a column name to the column names of the document.
    private boolean addColumnName(String columnValue)
    {
        // Grows the names array by one for every header field, so column order follows the header
        // line.
        String[] cNames = getColumnNames();
        int length = (cNames == null) ? 0 : cNames.length;
        String[] newNames = new String[length+1];
        int i = 0;

        for (; i < length; i++)
            newNames[i] = cNames[i];

        newNames[i] = columnValue;
        columnNames = newNames;

        return true;
    }

    private boolean addColumnValue(String columnValue, int columnCount, boolean isHeadersIncl, Element currentRowElement)
    {
        // While the header line is parsed, every field becomes a column name and nothing is
        // written into the row element.
        if (isHeadersIncl && !columnNamesPredefined) {
            return addColumnName(columnValue);
        }

        // Fields past the known columns are dropped; neither parser checks the false result.
        if (!isColumnOutOfRange(columnCount)) {
            if (isAttributeColumn(columnCount)) {
                currentRowElement.setAttribute(getColumnName(columnCount), columnValue);
            }
            else {
                Element fieldElement = createChildElement(currentRowElement, getColumnName(columnCount));
                appendText(fieldElement, columnValue);
            }
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Appends one escape per pair of consecutive escapes; an unpaired escape is a field boundary
     * and is dropped. With stop false, 3 escapes give 1 and 4 give 2.
     */
    private String restoreEscapes(String str, int amount, char escape, boolean stop)
    {
        String fieldValue = str;
        int nrOfEscapes = amount;

        if (stop) {
            // At a separator or line end, an even run after an empty field is taken as an empty
            // enclosed field: 2 escapes give "", 4 give one escape.
            if (fieldValue.length() == 0) {
                if (nrOfEscapes % 2 == 0) {
                    nrOfEscapes -= 2;
                }
            }
        }

        if (nrOfEscapes % 2 != 0) {
            nrOfEscapes -= 1;
        }

        if (nrOfEscapes > 0) {
            final int nrOfRealEscapes = nrOfEscapes/2;
            if (nrOfRealEscapes > 0) {
               // Append one escape for every escaped pair
               StringBuilder buf = new StringBuilder(fieldValue);
               for (int k = 0; k < nrOfRealEscapes; ++k) {
                   buf.append(escape);
               }
               fieldValue = buf.toString();
            }
        }

        return fieldValue;
    }

    private void parseEnclosedLine(String newline, char separator, char escape, char enclose, boolean isHeadersIncl)
    {
        // Splits one line into fields, honouring the enclosing and escape characters.
        StringBuilder tokenSeparatorsBuf = new StringBuilder();
        // Each delimiter comes back as a one-character token, so the first character tells which
        // kind it is. Any other token is a run of plain text.
        tokenSeparatorsBuf.append(escape);
        tokenSeparatorsBuf.append(enclose);
        tokenSeparatorsBuf.append(separator);
        String useTokenSeparators = new String(tokenSeparatorsBuf);

        StringTokenizer tokenizer = new StringTokenizer(newline, useTokenSeparators, true);
        // Every line gets a row element, including the header line and an empty line.
        Element currentRowElement = createChildElement(targetElement, getRowElementName());
        int columnCount = 1;

        boolean enclOpen = false;
        boolean enclClose = false;
        boolean escaped = false;
        boolean enclosed = false;

        String currentFieldValue = "";
        String stringRead;
        char firstChar;

        while(tokenizer.hasMoreTokens())
        {
            stringRead = tokenizer.nextToken();
            firstChar = stringRead.charAt(0);
            if (firstChar != enclose && firstChar != escape) escaped = false;

            // Scenario 1: escape or enclosing character directly follows an escape.
            if (escaped && (firstChar == enclose || firstChar == escape)) {
                currentFieldValue += stringRead;
                escaped = false;
            }
            else
            if (firstChar == escape) {
                // Scenario 1.1: the next enclosing or escape character is taken literally.
                escaped = true;
            }
            else
            if (firstChar == enclose) {
                // Scenario 3: the enclosing string is read, possibly inside a field is has been quoted apparently.
                if (!enclosed) {
                    enclosed = true;
                }

                // Enclose characters toggle open and closed. Text after a closing one stays in the
                // same field until a separator.
                if (enclOpen) {
                    enclOpen = false;
                    enclClose = true;
                }
                else {
                    enclOpen = true;
                }
            }
            else
            if (firstChar == separator) {
                // ok; let's see what kind of separator this was first!

                // if the enclosing string was first opened, the separators are swallowed and just appended.
                if (enclOpen) {
                    // A separator inside an open enclosure is field text.
                    currentFieldValue += stringRead;
                }
                else
                if (enclClose || !enclosed) {
                    // it's ok, we can accept this separator, the enclosing string is now gone.
                    enclClose = false;
                    enclosed = false;
                    // Columns are numbered from 1.
                    addColumnValue(currentFieldValue, columnCount++, isHeadersIncl, currentRowElement);
                    currentFieldValue = "";
                }
            }
            else {
                // should be normal characters at this point.
                currentFieldValue += stringRead;
            }
        }

        // Edge case if we get the input "".
        // We'll accept this case if it was not enclosed!
        if (enclClose || !enclosed) {
            // the enclosing string is gone, so the last field is complete.
            addColumnValue(currentFieldValue, columnCount, isHeadersIncl, currentRowElement);
        }
    }

    /**
     * Used when escape and enclose are the same character. With '"' for both and ',' as separator,
     * "a,b",c gives a,b and c. A doubled quote inside, as in "a""b", gives a"b.
     */
    private void parseEscapedLine(String newline, char separator, char escape, boolean isHeadersIncl)
    {
        // Splits one line into fields when the escape character also encloses fields;
        // a separator ends a field only after an even number of escape characters.
        StringBuilder tokenSeparatorsBuf = new StringBuilder();
        tokenSeparatorsBuf.append(escape);
        tokenSeparatorsBuf.append(separator);
        String useTokenSeparators = new String(tokenSeparatorsBuf);

        StringTokenizer tokenizer = new StringTokenizer(newline, useTokenSeparators, true);
        Element currentRowElement = createChildElement(targetElement, getRowElementName());

        int columnCount = 1;  // counter to keep track of the order we read the columns
        // escapeFromSeparator counts the current run of escapes, and totalEscapeCount counts them
        // across fields. Only the parity of the total matters, and it is even whenever a field is
        // completed, so it is not reset.
        int escapeFromSeparator = 0;
        int totalEscapeCount = 0;

        String currentFieldValue = "";
        String stringRead = "";
        char firstChar = 0;

        while(tokenizer.hasMoreTokens())
        {
            stringRead = tokenizer.nextToken();
            firstChar = stringRead.charAt(0);

            // count consecutive escape characters
            if (firstChar == escape) {
                escapeFromSeparator++;
            }
            else
            if (firstChar == separator) {
                // all escapes before the separator: pairs of them are restored as single escapes.
                if (escapeFromSeparator > 0) {
                    currentFieldValue = restoreEscapes(currentFieldValue, escapeFromSeparator, escape, true);

                    totalEscapeCount += escapeFromSeparator;
                }

                // determine if there's an even amount of escape characters, if there are, the field may be completed.
                if (totalEscapeCount % 2 == 0)
                {
                    // at the moment of insertion, we may not have uneven numbers of escapes.
                    addColumnValue(currentFieldValue, columnCount++, isHeadersIncl, currentRowElement);
                    currentFieldValue = "";
                }
                else {
                    // The separator lies inside an open enclosure and is kept as text.
                    currentFieldValue += stringRead;
                }

                escapeFromSeparator = 0;
            }
            else
            {
                if (escapeFromSeparator > 0) {
                    currentFieldValue = restoreEscapes(currentFieldValue, escapeFromSeparator, escape, false);

                    totalEscapeCount += escapeFromSeparator;
                    escapeFromSeparator = 0;
                }
                // should be normal characters at this point.
                currentFieldValue += stringRead;
            }
        }

        if (escapeFromSeparator > 0) {
            currentFieldValue = restoreEscapes(currentFieldValue, escapeFromSeparator, escape, true);
        }

        // The last field is always added, so an empty line yields one empty field.
        addColumnValue(currentFieldValue, columnCount, isHeadersIncl, currentRowElement);
    }

    private void parseStream(InputStream inputStream,
            char separator,
            char escape,
            char enclose,
            boolean headersIncl)
    {
        if (headersIncl == false && columnNamesPredefined) {
            throw new MinetraException(2005);
        }

        try {
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String newline;
            try {
                boolean isHeadersIncl = headersIncl;
                while((newline = reader.readLine()) != null)
                {
                    // Chooses the parser per line; the settings do not change during the stream.
                    if (escape == enclose) {
                        parseEscapedLine(newline, separator, escape, isHeadersIncl);
                    }
                    else {
                        parseEnclosedLine(newline, separator, escape, enclose, isHeadersIncl);
                    }

                    // The header line still produced an empty row element. Removing the first
                    // child assumes that row is the target element's first child, so the target
                    // must start without children.
                    if (isHeadersIncl) {
                        targetElement.removeChild(targetElement.getFirstChild());
                        isHeadersIncl = false;
                    }
                } // end of while

            } finally {
                // Closing the reader also closes the input stream, so a loader reads its stream
                // only once.
                reader.close();
            }

        } catch (IOException exception) {
            // IOException is rethrown unchecked as error 2006.
            throw new MinetraException(2006, exception);
        }
    }
}
