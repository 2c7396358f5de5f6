package com.minetra.lucene.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.tools.Cmd;

/**
 * A file entry of a Lucene directory kept in the pages of a database, and a file record of a
 * file table, written to a stream and read back under the same directory or table.
 */
class LIFileEntryTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private TransactionSession session;
    private DatabaseImpl db;
    private LIDirectoryObject directory;

    @BeforeEach
    void createDirectory() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        MinetraSessionIf s = driver.createSession("test");
        s.connect(MinetraSessionIf.SUPERUSER_NAME, "secret", null);
        s.begin();
        session = (TransactionSession) s;
        db = (DatabaseImpl) session.getFederation().createDatabase("db", "adm");
        directory = LIDirectoryObject.createLIDirectoryObject(session.findSegmentRef(db, "default", true));
    }

    @AfterEach
    void close() {
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /** Writes the object to a stream and reads it back into read, created under owner. */
    private void writeAndRead(StoredObject written, StoredObject owner, StoredObject read) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStreamWriter writer = new DataStreamWriter(bytes);
        writer.writeObject(written);
        writer.close();

        Deserializer deserializer = new Deserializer(new ByteArrayInputStream(bytes.toByteArray()), db, null);
        deserializer.readByte(); // the type byte writeObject puts first
        deserializer.pushOwner(owner);
        deserializer.readObject(read);
    }

    @Test
    void aSerializedEntryKeepsItsNameAndTime() throws Exception {
        LIFileEntry entry = LIFileEntry.createLIFileEntry(directory, 1700000000123L, "_0.cfs");
        LIFileEntry read = LIFileEntry.newLIFileEntry(null, 0);
        writeAndRead(entry, directory, read);
        assertEquals("_0.cfs", read.getName());
        assertEquals(1700000000123L, read.getLastModifiedTime());
    }

    @Test
    void aSerializedFileRecordOfAFileTableKeepsItsNameAndTime() throws Exception {
        FileTable table = FileTable.createForSegment(session.findSegmentRef(db, "default", true));
        ElementRef record = StoredFileRecord.createWithName(table, 1700000000123L, "_1.cfs");
        ElementRef read = ElementRef.atSlot(null, 0);
        writeAndRead(record, table, read);
        assertEquals("_1.cfs", read.getName());
        assertEquals(1700000000123L, read.getValue());
    }
}
