/*
 * Creates a federation and database in a temporary directory, makes a compression mapping in the
 * database's default segment and checks how field paths and values are encoded and decoded through
 * it. Each test starts inside an open superuser transaction. The first test commits, closes the
 * driver and reopens it, so decoding has to read the mapping back from storage. close() rolls back
 * any transaction still open and closes the driver. STYLE is the id the mapping is created with,
 * and it also becomes the id of the default entry.
 */
package com.minetra.lucene.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.tools.Cmd;

/**
 * The dictionaries of an external index's returnable fields: paths and values are stored as small
 * integer codes, most significant byte first, and decoded through the mapping kept in the segment.
 */
class CompressionMappingTest {

    /**
     * The stylesheet id the mapping is created with; getDefaultEntry() reports it back.
     */
    private static final UUID STYLE = new UUID(12, 34);

    @TempDir
    Path dir;

    private String bootstrap;
    private TransactionSession session;
    /**
     * Returned by createMapping and passed to CompressionMapping.open to find the same mapping
     * again, also after the federation is reopened.
     */
    private long mappingId;

    @BeforeEach
    void createMapping() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        session = superuserSession();
        DatabaseImpl db = (DatabaseImpl) session.getFederation().createDatabase("db", "adm");
        mappingId = CompressionMapping.createMapping(session.findSegmentRef(db, "default", true), STYLE);
    }

    @AfterEach
    void close() {
        // The reopen test replaces the session after committing, so the open check keeps a
        // rollback off a finished transaction.
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /**
     * Initializes the driver on demand, because the reopen test closes it partway through.
     */
    private TransactionSession superuserSession() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            driver.init();
        }
        MinetraSessionIf s = driver.createSession("test");
        s.connect(MinetraSessionIf.SUPERUSER_NAME, "secret", null);
        s.begin();
        return (TransactionSession) s;
    }

    @Test
    void encodedFieldsAreDecodedAfterTheFederationIsReopened() {
        // The null among the titles checks that a missing value survives encoding and decoding.
        Map<String, Collection<String>> fields = new LinkedHashMap<String, Collection<String>>();
        fields.put("/book/title", Arrays.asList("Emma", null, "Persuasion"));
        fields.put("/book/year", List.of("1815"));
        Map<String, Boolean> complex = new HashMap<String, Boolean>();
        complex.put("/book/title", true);
        // Only paths marked complex get their values turned into byte codes; the returned map is
        // keyed by the encoded path bytes.
        Map<byte[], Collection<?>> encoded = CompressionMapping.open(session, mappingId).encodeFields(fields, complex);
        session.commit();
        session.disconnect();
        // Closing the driver after the commit makes the second half read the mapping from storage.
        MinetraDriverFactory.getDriver(bootstrap).close();

        session = superuserSession();
        CompressionMapping mapping = CompressionMapping.open(session, mappingId);
        Map<String, List<String>> decoded = new HashMap<String, List<String>>();
        for (Map.Entry<byte[], Collection<?>> field : encoded.entrySet()) {
            List<String> values = new ArrayList<String>();
            for (Object value : field.getValue()) {
                // A complex field's values come back as byte[] codes and the others as their
                // original strings, so only arrays are decoded.
                values.add(value instanceof byte[] ? mapping.decodeValue((byte[]) value, STYLE) : (String) value);
            }
            decoded.put(mapping.decodePath(field.getKey(), STYLE), values);
        }
        assertEquals(Arrays.asList("Emma", null, "Persuasion"), decoded.get("/book/title"));
        // A field that is not complex keeps its values as they are.
        assertEquals(List.of("1815"), decoded.get("/book/year"));
        assertEquals(STYLE, mapping.getDefaultEntry().getId());
    }

    @Test
    void codesTakeAsManyBytesAsTheyNeedAndTheSameTextKeepsItsCode() {
        CompressionMapping mapping = CompressionMapping.open(session, mappingId);
        Map<String, Boolean> complex = new HashMap<String, Boolean>();
        complex.put("/v", true);
        List<String> values = new ArrayList<String>();
        // 300 distinct values, then a repeat of "value7" at index 300.
        for (int i = 0; i < 300; i++) {
            values.add("value" + i);
        }
        values.add("value7");
        Map<String, Collection<String>> fields = new HashMap<String, Collection<String>>();
        fields.put("/v", values);
        Collection<?> codes = mapping.encodeFields(fields, complex).values().iterator().next();
        List<byte[]> bytes = new ArrayList<byte[]>();
        for (Object code : codes) {
            bytes.add((byte[]) code);
        }
        // Codes are assigned in order starting at 0, so the first value gets the single byte 0.
        assertArrayEquals(new byte[] { 0 }, bytes.get(0));
        // Code 299 needs two bytes, most significant first: 1 × 256 + 43 = 299.
        assertArrayEquals(new byte[] { 1, 43 }, bytes.get(299));
        assertEquals(299, CompressionMapping.bytes2int(bytes.get(299)));
        // The repeated "value7" reuses the code of its first occurrence instead of taking code
        // 300.
        assertArrayEquals(bytes.get(7), bytes.get(300));
        // A null style still decodes, just as getEntry(null) returns the default entry in the last
        // test.
        assertEquals("value299", mapping.decodeValue(bytes.get(299), null));
    }

    @Test
    void anUnknownStylesheetHasNoMapping() {
        CompressionMapping mapping = CompressionMapping.open(session, mappingId);
        // Only STYLE was registered, so any other UUID has no entry and getEntry throws.
        MinetraException e = assertThrows(MinetraException.class, () -> mapping.getEntry(new UUID(1, 1)));
        // The message prints the UUID in its standard hexadecimal form.
        assertEquals("INTERNAL_ERROR: Compression mapping not found, id: 00000000-0000-0001-0000-000000000001",
                e.getMessage());
        // null yields the same default entry object, not a copy.
        assertSame(mapping.getDefaultEntry(), mapping.getEntry(null));
    }
}
