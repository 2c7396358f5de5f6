/*
 * Indexes fourteen date-time strings with their day, month and year prefixes in f_d, f_m and f_y.
 * Every query rangeQuery builds is compared with a brute-force filter of the same values. Bounds
 * are drawn from the values themselves plus an open end, in every ordered pair and with all four
 * inclusion settings. That way each year, month and day boundary present in the data serves as an
 * endpoint.
 */
package com.minetra.lucene.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

/**
 * A date-time range of a multi-path index is split into whole years, months and days (on the
 * "_y", "_m" and "_d" fields the document builder adds) and partial ranges at both ends: together
 * they must find exactly the values of the plain range, at every calendar boundary.
 */
class FulltextQueryHelperTest {

    /**
     * The values sit on boundaries a split must handle: last and first seconds of days, months and
     * years, a leap day, and dates years apart; they are in ascending order.
     */
    private static final String[] VALUES = {
        "2009-02-28T00:00:00", "2010-03-05T10:00:00", "2010-03-05T23:59:59", "2010-03-06T00:00:00",
        "2010-03-09T08:00:00", "2010-03-10T08:00:00", "2010-03-31T12:00:00", "2010-04-01T00:00:00",
        "2010-09-30T10:00:00", "2010-10-01T00:00:00", "2010-12-31T23:59:59", "2011-01-01T00:00:00",
        "2011-06-15T12:00:00", "2012-02-29T12:00:00",
    };

    @Test
    void aDateTimeRangeSplitByYearMonthAndDayFindsExactlyTheValuesInRange() throws Exception {
        RAMDirectory directory = new RAMDirectory();
        try (IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer()))) {
            for (String value : VALUES) {
                Document doc = new Document();
                doc.add(new StringField("f", value, Field.Store.YES));
                // Prefixes of 10, 7 and 4 characters give yyyy-MM-dd, yyyy-MM and yyyy, the terms
                // that whole days, months and years must match.
                doc.add(new StringField("f_d", value.substring(0, 10), Field.Store.NO));
                doc.add(new StringField("f_m", value.substring(0, 7), Field.Store.NO));
                doc.add(new StringField("f_y", value.substring(0, 4), Field.Store.NO));
                writer.addDocument(doc);
            }
        }
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            List<String> bounds = new ArrayList<String>(List.of(VALUES));
            // null stands for an open end, so ranges unbounded on one or both sides are tried as
            // well.
            bounds.add(null);
            for (String low : bounds) {
                for (String high : bounds) {
                    // Pairs with low above high are skipped; low equal to high is kept and matches
                    // only when both ends are included.
                    if (low != null && high != null && low.compareTo(high) > 0) {
                        continue;
                    }
                    // Bit 0 of flags includes the low end and bit 1 the high end, so 0 to 3 cover
                    // all four combinations.
                    for (int flags = 0; flags < 4; flags++) {
                        boolean lowIncluded = (flags & 1) != 0;
                        boolean highIncluded = (flags & 2) != 0;
                        List<String> found = new ArrayList<String>();
                        // 100 exceeds the fourteen documents, so no match is cut off.
                        for (ScoreDoc hit : searcher.search(
                                FulltextQueryHelper.rangeQuery("f", low, high, lowIncluded, highIncluded), 100).scoreDocs) {
                            found.add(searcher.doc(hit.doc).get("f"));
                        }
                        // Hits arrive in score order; inRange lists values in the ascending order
                        // of VALUES, so found is sorted to match.
                        found.sort(null);
                        assertEquals(inRange(low, high, lowIncluded, highIncluded), found,
                                low + " .. " + high + " " + lowIncluded + "/" + highIncluded);
                    }
                }
            }
        }
    }

    private static List<String> inRange(String low, String high, boolean lowIncluded, boolean highIncluded) {
        List<String> result = new ArrayList<String>();
        for (String value : VALUES) {
            // String order equals time order here because every value has the same fixed-width
            // format; a null bound always counts as passed.
            int fromLow = low == null ? 1 : value.compareTo(low);
            int toHigh = high == null ? -1 : value.compareTo(high);
            // For low 2010-03-06T00:00:00 excluded and high 2010-04-01T00:00:00 included, this
            // keeps 03-09, 03-10, 03-31 and 04-01.
            if ((fromLow > 0 || lowIncluded && fromLow == 0) && (toHigh < 0 || highIncluded && toHigh == 0)) {
                result.add(value);
            }
        }
        return result;
    }
}
