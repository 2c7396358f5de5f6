/*
 * Checks how the clustering configuration is loaded. loadConfig with null yields a built-in
 * default document. parseConfig reads XML from an InputSource and throws its configuration
 * exception when the content fails validation against the schema.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ClusteringConfigLoaderTest {

    @Test
    void defaultConfigurationHasOneDefaultSegment() throws Exception {
        // A null argument gives the default: a minetra-clustering root whose first segment has id
        // default and max-size 0.
        Document doc = ClusteringConfigLoader.loadConfig(null);
        assertEquals("minetra-clustering", doc.getDocumentElement().getTagName());
        Element segment = (Element) doc.getElementsByTagName("segment").item(0);
        assertEquals("default", segment.getAttribute("id"));
        assertEquals(0L, Long.parseLong(segment.getAttribute("max-size")));
    }

    @Test
    void configurationIsValidatedAgainstTheSchema() {
        // max-size must be a number, so "big" is refused, and the message must quote the offending
        // value.
        String bad = "<minetra-clustering><segment id='default' max-size='big'/></minetra-clustering>";
        MinetraClusteringConfigurationException e = assertThrows(MinetraClusteringConfigurationException.class,
                () -> ClusteringConfigLoader.parseConfig(new InputSource(new StringReader(bad))));
        assertTrue(e.getMessage().contains("big"), e.getMessage());
    }

    @Test
    void writtenConfigurationFormIsAccepted() throws Exception {
        // The form written out for a database has a leading comment, temporary flags, a path on
        // each segment and a nested file element. Both segments must survive parsing.
        String good = "<!-- Configuration file of database db1. --><minetra-clustering>"
                + "<segment id='default' temporary='false' max-size='0'/>"
                + "<segment id='seg1' temporary='false' max-size='1000' path='/data/x.DB'>"
                + "<file max-size='2000' path='/data/y.DB'/></segment></minetra-clustering>";
        Document doc = ClusteringConfigLoader.parseConfig(new InputSource(new StringReader(good)));
        assertEquals(2, doc.getElementsByTagName("segment").getLength());
    }
}
