package com.minetra.core.index.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.merge.CleanTaskJobTest;

/**
 * Subpaths added through the map of an existing multi-path index's configuration reach the index,
 * however they are added, and its entries can't be changed behind the index's back.
 */
class SubPathMapJobTest {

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

    @Test
    void bulkAndConditionalPutsReachTheIndex() {
        bootstrap = dir.resolve("fed.bootstrap").toString();
        MinetraSessionIf session = CleanTaskJobTest.indexedLibrary(bootstrap, 1);
        session.begin();
        MinetraMultiPathIndexConfigurationIf conf = CleanTaskJobTest.mp1(session).getMultiPathIndexConfiguration();
        conf.getSubPaths().putAll(Map.of("/doc/title", conf.createSubPathIfInstance()));
        conf.getSubPaths().putIfAbsent("/doc/note", conf.createSubPathIfInstance());
        session.commit();
        session.begin();
        Map<String, MinetraSubPathIf> stored = CleanTaskJobTest.mp1(session).getMultiPathIndexConfiguration().getSubPaths();
        assertEquals(true, stored.containsKey("/doc/title") && stored.containsKey("/doc/note"), stored.toString());
        assertThrows(UnsupportedOperationException.class,
                () -> stored.entrySet().iterator().next().setValue(conf.createSubPathIfInstance()));
        session.commit();
    }
}
