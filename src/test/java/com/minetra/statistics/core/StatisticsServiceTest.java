package com.minetra.statistics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.minetra.error.MinetraException;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsConstants.Permission;
import com.minetra.xDB_10_5_11.LogStatisticsMonitor;

class StatisticsServiceTest {

    private static StatisticsService serviceOver(final Class<?>... classes) {
        return new StatisticsService() {
            @Override
            protected Class<?>[] getMonitoredClasses() {
                return classes;
            }
        };
    }

    @Test
    void initializeReadsTheValuesEveryMonitorDeclares() {
        StatisticsService service = new StatisticsService();
        service.initialize();
        assertTrue(service.isInitialized());
        MutableLongStatisticValue bytesRead = new MutableLongStatisticValue(Info.SYSTEM_LOG_BYTES_READ.getName(), "primary");
        service.register(bytesRead);
        bytesRead.add(7);
        assertEquals(7, service.subscribe("xdb.log").getSnapshot().getData()
                .get(Info.SYSTEM_LOG_BYTES_READ.getName()).asValues().get(0).asLong());
        service.close();
    }

    @Test
    void aMonitorWithoutDeclarationOrAValueDeclaredTwiceFails() {
        MinetraException e = assertThrows(MinetraException.class, () -> serviceOver(String.class).initialize());
        assertTrue(e.getMessage().contains("doesn't declare values"), e.getMessage());
        e = assertThrows(MinetraException.class,
                () -> serviceOver(LogStatisticsMonitor.class, LogStatisticsMonitor.class).initialize());
        assertTrue(e.getMessage().contains("publish the same value twice"), e.getMessage());
    }

    @Test
    void aUserMayNotEnableSuperuserValues() {
        StatisticsService service = serviceOver(LogStatisticsMonitor.class);
        service.initialize();
        service.register(new MutableLongStatisticValue(Info.SYSTEM_LOG_BYTES_READ.getName(), "primary"));
        assertThrows(MinetraException.class, () -> service.setEnabledForTree(Permission.USER, null, "xdb.log", true));
        service.setEnabledForTree(Permission.SUPERUSE, null, "xdb.log", true);
    }
}
