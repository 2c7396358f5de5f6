/*
 * Checks how CSV text becomes DOM elements. loader builds a fresh document with a table root and
 * ties a CsvDataLoader to it. Setters then choose the separator, enclosure, escape, header and
 * column handling. loadCSVData appends one element per data row under table, with one child
 * element or attribute per column. Without usable header names, columns are named column1, column2
 * and so on, and rows default to row.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.minetra.error.MinetraException;

class CsvDataLoaderTest {

    /**
     * Replaced on every call of loader, so each test reads the document and table of its own
     * loader.
     */
    private Document document;
    private Element table;

    private CsvDataLoader loader(String csv) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        table = document.createElement("table");
        document.appendChild(table);
        CsvDataLoader loader = new CsvDataLoader(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        loader.setTargetDocument(document, table);
        return loader;
    }

    /**
     * Requires exactly one element of that name in the row before returning its text, so a
     * duplicated column fails here rather than passing on its first copy.
     */
    private static String text(Element row, String column) {
        NodeList list = row.getElementsByTagName(column);
        assertEquals(1, list.getLength(), column);
        return list.item(0).getTextContent();
    }

    /**
     * Reads rows by child index, which relies on table holding nothing but row elements.
     */
    private Element row(int i) {
        return (Element) table.getChildNodes().item(i);
    }

    @Test
    void aCsvFileWithHeadersBecomesOneElementARow() throws Exception {
        // Three header names and two data rows. The header line itself must not become a row.
        CsvDataLoader loader = loader("Number,Name,Year\n1,Alice,2020\n2,Bob,2021\n");
        loader.setRowName("person");
        loader.loadCSVData();

        assertEquals(2, table.getChildNodes().getLength(), "the header row is not kept");
        assertEquals("person", row(0).getTagName());
        assertEquals("1", text(row(0), "Number"));
        assertEquals("Alice", text(row(0), "Name"));
        assertEquals("2021", text(row(1), "Year"));
    }

    @Test
    void quotedValuesKeepSeparatorsAndDoubledQuotes() throws Exception {
        // Enclosure and escape are both the double quote. A doubled quote inside an enclosed value
        // therefore reads as one quote, and the comma in "Smith, John" stays in the value.
        CsvDataLoader loader = loader("1,\"Smith, John\",\"say \"\"hi\"\"\"\n");
        loader.setHeadersIncl(false);
        loader.setEscape('"');
        loader.setEnclose('"');
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("row", row.getTagName());
        assertEquals("1", text(row, "column1"));
        assertEquals("Smith, John", text(row, "column2"));
        assertEquals("say \"hi\"", text(row, "column3"));
    }

    @Test
    void anEnclosedValueWithItsOwnEscapeCharacter() throws Exception {
        // Three fields: a; then b;c, enclosed so its separator is kept; then it's, with its quote
        // escaped by a backslash.
        CsvDataLoader loader = loader("a;'b;c';'it\\'s'\n");
        loader.setHeadersIncl(false);
        loader.setSeparator(';');
        loader.setEnclose('\'');
        loader.setEscape('\\');
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("a", text(row, "column1"));
        assertEquals("b;c", text(row, "column2"));
        assertEquals("it's", text(row, "column3"));
    }

    @Test
    void anEscapeBeforePlainTextStillLetsTheEnclosureClose() throws Exception {
        // The backslash before b yields a plain b, and the enclosure still closes after it, giving
        // ab followed by c as its own column.
        CsvDataLoader loader = loader("'a\\b';c\n");
        loader.setHeadersIncl(false);
        loader.setSeparator(';');
        loader.setEnclose('\'');
        loader.setEscape('\\');
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("ab", text(row, "column1"));
        assertEquals("c", text(row, "column2"));
    }

    @Test
    void anEscapeBeforeASeparatorStillLetsALaterEnclosureOpen() throws Exception {
        // The expected result still splits at the escaped separator into a, and the quote after it
        // opens an enclosure that keeps b;c whole.
        CsvDataLoader loader = loader("a\\;'b;c'\n");
        loader.setHeadersIncl(false);
        loader.setSeparator(';');
        loader.setEnclose('\'');
        loader.setEscape('\\');
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("a", text(row, "column1"));
        assertEquals("b;c", text(row, "column2"));
    }

    @Test
    void columnsCanBecomeAttributesOrBeLeftOut() throws Exception {
        CsvDataLoader loader = loader("id,name,secret\n7,Carol,xyz\n");
        // The attribute flags are shorter than the row: only column one is flagged and becomes an
        // attribute. The ignore flags drop the third column.
        loader.setColumn2Attribute(new boolean[] { true });
        loader.setIgnoreColumns(new boolean[] { false, false, true });
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("7", row.getAttribute("id"));
        assertEquals(0, row.getElementsByTagName("id").getLength());
        assertEquals("Carol", text(row, "name"));
        assertEquals(0, row.getElementsByTagName("secret").getLength());
    }

    @Test
    void namesThatAreNoXmlNamesFallBackToTheDefaults() throws Exception {
        // "first name" holds a space, "2nd" starts with a digit and "bad row" holds a space, so
        // none is an XML name. The defaults column1, column2 and row are used instead.
        CsvDataLoader loader = loader("first name,2nd\nAnn,B\n");
        loader.setRowName("bad row");
        loader.loadCSVData();

        Element row = row(0);
        assertEquals("row", row.getTagName());
        assertEquals("Ann", text(row, "column1"));
        assertEquals("B", text(row, "column2"));
    }

    @Test
    void ignoringAHeaderNeedsAHeaderRow() throws Exception {
        CsvDataLoader loader = loader("1,2\n");
        loader.setHeadersIncl(false);
        loader.setIgnoreHeader(true);
        // Skipping a header while saying none is included is refused with code 2005 when loading.
        MinetraException e = assertThrows(MinetraException.class, loader::loadCSVData);
        assertEquals(2005, e.getErrorCode());
    }

    @Test
    void loadingNeedsATargetDocument() {
        // No target document was set, so loading throws. A null document is also refused at once
        // by the setter.
        CsvDataLoader loader = new CsvDataLoader(new ByteArrayInputStream(new byte[0]));
        assertThrows(IllegalArgumentException.class, loader::loadCSVData);
        assertThrows(IllegalArgumentException.class, () -> loader.setTargetDocument(null, null));
    }
}
