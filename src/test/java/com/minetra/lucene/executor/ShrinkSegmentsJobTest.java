/*
 * Builds a library with the multi-path index mp1 through the CleanTaskJobTest helpers. It runs a
 * final merge, adds one more document and runs the clean-index task. With the driver closed, it
 * measures the blob files of segments 1 and 2. It then sets repair mode, runs
 * repair-shrinksegments through BehindLicenceCommand and closes the driver again before measuring
 * a second time.
 */
package com.minetra.lucene.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskType;
import com.minetra.lucene.merge.CleanTaskJobTest;
import com.minetra.tools.BehindLicenceCommand;

/**
 * repair-shrinksegments on a multi-path index whose first blob segment no sub-index references any
 * more (a final merge moved them to the second one and the clean-index task removed the merged
 * ones): the unreferenced segment's file gets shorter, the referenced one keeps its length.
 */
class ShrinkSegmentsJobTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    private long blobsFileLength(int segment) throws IOException {
        // The first file matching the segment's name pattern is measured; if none matches, next
        // throws NoSuchElementException.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*-luceneblobs-" + segment + "-0.*")) {
            return Files.size(files.iterator().next());
        }
    }

    @Test
    void shrinksOnlyTheUnreferencedSegment() throws Exception {
        bootstrap = dir.resolve("fed.bootstrap").toString();
        MinetraSessionIf session = CleanTaskJobTest.indexedLibrary(bootstrap, 4);
        session.begin();
        CleanTaskJobTest.mp1(session).runTask(TaskType.FINAL_MERGE, true);
        session.commit();
        CleanTaskJobTest.addDocument(session, "/", "after-merge.xml");
        session.begin();
        CleanTaskJobTest.mp1(session).runTask(TaskType.CLEAN_INDEX, true);
        session.commit();
        // Lengths are read with the driver closed, the same state as after the repair, so the two
        // readings are comparable.
        MinetraDriverFactory.getDriver(bootstrap).close();
        long unreferenced = blobsFileLength(1);
        long referenced = blobsFileLength(2);

        ((FederationDriver) MinetraDriverFactory.getDriver(bootstrap)).setRepairMode(true);
        // Repair mode is set on the driver for the same bootstrap path before the command runs.
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "repair-shrinksegments", "/lib1", "mp1");
        MinetraDriverFactory.getDriver(bootstrap).close();
        // The failure message shows the new and the old length of segment 1.
        assertTrue(blobsFileLength(1) < unreferenced, blobsFileLength(1) + " of " + unreferenced);
        // Segment 2 is still referenced, so its length must stay exactly as before.
        assertEquals(referenced, blobsFileLength(2));
    }
}
