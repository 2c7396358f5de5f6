/*
 * Accumulates four system-wide log totals (bytes read, bytes written, read time and write time),
 * each a long value in context "System". initialize must run before any other method: it
 * subscribes to the service, creates the four values and registers those whose flag is on, and
 * until then the fields are null. The record methods add to a value only while its flag is on.
 * Enablement changes go through setLongValueEnabled, which resets a value to 0 when it is switched
 * off.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsConstants.Permission;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;

@StatisticsRegistration(values = { Info.SYSTEM_LOG_BYTES_READ, Info.SYSTEM_LOG_BYTES_WRITTEN,
               Info.SYSTEM_LOG_READ_TIME, Info.SYSTEM_LOG_WRITE_TIME })
public class LogStatisticsMonitor extends AbstractStatisticsMonitor {

   private MutableLongStatisticValue bytesReadStat;

   private MutableLongStatisticValue bytesWrittenStat;

   private MutableLongStatisticValue readTimeStat;

   private MutableLongStatisticValue writeTimeStat;

   public LogStatisticsMonitor(StatisticsService service) {
      super(service);
   }

   @Override
   public void initialize() {
      super.initialize();

      createStats();

      // initially register any enabled values
      if(getEnabledFlags().get(bytesReadStat.getName()).get())
         getService().register(bytesReadStat);

      if(getEnabledFlags().get(bytesWrittenStat.getName()).get())
         getService().register(bytesWrittenStat);

      if(getEnabledFlags().get(readTimeStat.getName()).get())
         getService().register(readTimeStat);

      if(getEnabledFlags().get(writeTimeStat.getName()).get())
         getService().register(writeTimeStat);
   }

   @Override
   public void close() {
      super.close();

      // All four values are unregistered whether or not they were registered; nothing is done when
      // the service is not initialized.
      if(getService().isInitialized()) {
         getService().unregister(bytesReadStat);
         getService().unregister(bytesWrittenStat);
         getService().unregister(readTimeStat);
         getService().unregister(writeTimeStat);
      }
   }

   // Amounts are summed: two reads of 4096 bytes take the value from 0 to 8192 if it stays enabled
   // throughout. Calls made while disabled are lost, not buffered.
   public void recordBytesRead(long bytesRead) {
      if(getEnabledFlags().get(bytesReadStat.getName()).get())
         bytesReadStat.add(bytesRead);
   }

   public void recordBytesWritten(long bytesWritten) {
      if(getEnabledFlags().get(bytesWrittenStat.getName()).get())
         bytesWrittenStat.add(bytesWritten);
   }

   public void recordReadTime(long readTime) {
      if(getEnabledFlags().get(readTimeStat.getName()).get())
         readTimeStat.add(readTime);
   }

   public void recordWriteTime(long writeTime) {
      if(getEnabledFlags().get(writeTimeStat.getName()).get())
         writeTimeStat.add(writeTime);
   }

   private void createStats() {
      // The fixed context "System" means there is one instance of each value per monitor, not one
      // per session context.
      bytesReadStat = new MutableLongStatisticValue(Info.SYSTEM_LOG_BYTES_READ.getName(), "System");
      bytesWrittenStat = new MutableLongStatisticValue(Info.SYSTEM_LOG_BYTES_WRITTEN.getName(), "System");
      readTimeStat = new MutableLongStatisticValue(Info.SYSTEM_LOG_READ_TIME.getName(), "System");
      writeTimeStat = new MutableLongStatisticValue(Info.SYSTEM_LOG_WRITE_TIME.getName(), "System");
   }

   @Override
   protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enabled, Permission permission) {
      if(updatedValues.contains(bytesReadStat.getName()))
         setLongValueEnabled(bytesReadStat, enabled);

      if(updatedValues.contains(bytesWrittenStat.getName()))
         setLongValueEnabled(bytesWrittenStat, enabled);

      if(updatedValues.contains(readTimeStat.getName()))
         setLongValueEnabled(readTimeStat, enabled);

      if(updatedValues.contains(writeTimeStat.getName()))
         setLongValueEnabled(writeTimeStat, enabled);
   }
}
