/*
 * Checks the formatted output of the pretty printer in two modes. plain asks the public
 * XQueryPrettyPrinter for text without markup, while htmlTagsByDefault calls PrettyPrinter.format
 * with no options and gets HTML.
 */
package com.minetra.xquery.parser.pretty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.XQueryPrettyPrinter;
import com.minetra.query.interfaces.XQueryPrettyPrinter.FormatterOption;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Formats queries through the public XQueryPrettyPrinter, which parses them with the debug parser
 * generated into this package.
 */
public class PrettyPrinterTest {

    private static String plain(String query) {
        Map<FormatterOption, Object> options = new EnumMap<FormatterOption, Object>(FormatterOption.class);
        // Only HTML_TAGS is set; switching it off gives bare text that can be compared as a
        // string.
        options.put(FormatterOption.HTML_TAGS, false);
        return XQueryPrettyPrinter.formatQuery(query, options);
    }

    @Test
    public void flworClausesStartNewLines() {
        // Each clause starts its own line and a newline ends the text; the comma list gains
        // spaces, while $x * 2 inside the enclosed expression comes out as $x*2.
        assertEquals("for $x in (1, 2, 3)\n"
                + "where $x > 1\n"
                + "order by $x descending\n"
                + "return <a b=\"{$x}\">{$x*2}</a>\n",
                plain("for $x in (1,2,3) where $x > 1 order by $x descending return <a b=\"{$x}\">{$x * 2}</a>"));
    }

    @Test
    public void htmlTagsByDefault() {
        String html = PrettyPrinter.format("if (1 < 2) then \"a\" else \"b\"");
        assertTrue(html.contains("<span class=\"xq-keyword\">if</span>"), html);
        // The < of the comparison must come out escaped as &lt; because the output is HTML.
        assertTrue(html.contains("&lt;"), html);
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() {
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class,
                () -> plain("let $a := 1\nreturn\n$a + )"));
        // Only the line is checked, as ":3:", because the stray ) sits on the third line.
        assertTrue(e.getMessage().contains(":3:"), e.getMessage());
    }
}
