/*
 * Counts cache hits and misses per session context and keeps three system-wide counters (hits,
 * misses and cache size) in context "System", on top of ContextStatistics. createStats supplies
 * the shared system counters and createContextStats the per-context ones; activateStats and
 * releaseStats register or unregister a whole per-context map. The record methods bump a context's
 * counter when one exists and a system counter only while its flag is on. setSystemEnabled
 * registers shared counters and stores flags, while setTransactionEnabled adds or removes counters
 * in one context's map.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Maps;
import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@StatisticsRegistration(values = { Info.TRANSACTION_MISS_COUNT, Info.TRANSACTION_HIT_COUNT,
               Info.SYSTEM_HIT_COUNT, Info.SYSTEM_MISS_COUNT, Info.SYSTEM_CACHE_SIZE })
public class CacheStatisticsMonitor extends ContextStatistics {

   public CacheStatisticsMonitor(StatisticsService statistics) {
      super(statistics);
   }

   // system shared statistics values, key = value name, value = MutableLongStatisticsValue instance
   protected Map<String, MutableLongStatisticValue> getSystemStats() {
      // Builds a new map on each call, holding hits, misses and cache size, each in context
      // "System". The map is read-only, so its key set stays fixed while the counters inside
      // remain mutable.
      Map<String, MutableLongStatisticValue> bufferPoolStats = Maps.newHashMap();

      MutableLongStatisticValue hitsCount = createSystemStat(Info.SYSTEM_HIT_COUNT.getName());
      bufferPoolStats.put(hitsCount.getName(), hitsCount);

      MutableLongStatisticValue missCount = createSystemStat(Info.SYSTEM_MISS_COUNT.getName());
      bufferPoolStats.put(missCount.getName(), missCount);

      MutableLongStatisticValue cachePages = createSystemStat(Info.SYSTEM_CACHE_SIZE.getName());
      bufferPoolStats.put(cachePages.getName(), cachePages);

      return Collections.unmodifiableMap(bufferPoolStats);
   }

   @Override
   public void initialize() {
      super.initialize();

      // initially register any enabled values
      for(MutableLongStatisticValue systemStat : ((Map<String, MutableLongStatisticValue>) getSharedStats()).values()) {
         // Counters whose flag starts off stay unregistered until setSystemEnabled turns them on.
         boolean valueEnabled = getEnabledFlags().get(systemStat.getName()).get();

         if(valueEnabled)
            getService().register(systemStat);
      }
   }

   @Override
   public void close() {
      super.close();

      // Every shared counter is unregistered whether or not it was registered, then
      // releaseAllStats runs. Both steps are skipped when the service is not initialized.
      if(getService().isInitialized()) {
         for(MutableLongStatisticValue systemStat : ((Map<String, MutableLongStatisticValue>) getSharedStats()).values())
            getService().unregister(systemStat);

         releaseAllStats();
      }
   }

   public void recordTransactionHit(String sessionContext) {
      // A null map or a missing hit counter means the hit is not counted for this context;
      // createTransactionStats, for one, returns null when both transaction values are off.
      Map<String, MutableLongStatisticValue> transactionStats = (Map<String, MutableLongStatisticValue>) getStats(sessionContext);

      if(transactionStats!=null) {
         MutableLongStatisticValue statValue = transactionStats.get(Info.TRANSACTION_HIT_COUNT.getName());
         if(statValue!=null)
            statValue.increment();
      }

      // The system counter is touched only while its flag is on, whether or not the context had a
      // map.
      if(getEnabledFlags().get(Info.SYSTEM_HIT_COUNT.getName()).get())
         ((Map<String, MutableLongStatisticValue>) getSharedStats()).get(Info.SYSTEM_HIT_COUNT.getName()).increment();
   }

   public void recordTransactionMiss(String sessionContext) {
      Map<String, MutableLongStatisticValue> transactionStats = (Map<String, MutableLongStatisticValue>) getStats(sessionContext);

      if(transactionStats!=null) {
         MutableLongStatisticValue statValue = transactionStats.get(Info.TRANSACTION_MISS_COUNT.getName());
         if(statValue!=null)
            statValue.increment();
      }

      if(getEnabledFlags().get(Info.SYSTEM_MISS_COUNT.getName()).get())
         ((Map<String, MutableLongStatisticValue>) getSharedStats()).get(Info.SYSTEM_MISS_COUNT.getName()).increment();
   }

   // Cache size moves with these two calls: from 0, three increases and one decrease leave it at
   // 2. Changes made while the flag is off are not counted.
   public void recordCacheSizeDecrease() {
      if(getEnabledFlags().get(Info.SYSTEM_CACHE_SIZE.getName()).get())
         ((Map<String, MutableLongStatisticValue>) getSharedStats()).get(Info.SYSTEM_CACHE_SIZE.getName()).decrement();
   }

   public void recordCacheSizeIncrease() {
      if(getEnabledFlags().get(Info.SYSTEM_CACHE_SIZE.getName()).get())
         ((Map<String, MutableLongStatisticValue>) getSharedStats()).get(Info.SYSTEM_CACHE_SIZE.getName()).increment();
   }

   // transaction-level statistics values, key = value name, value = MutableLongStatisticsValue instance
   protected Map<String, MutableLongStatisticValue> createTransactionStats(String sessionContext) {
      // Only transaction values enabled right now get a counter, and with both off the method
      // returns null rather than an empty map. The counters are not registered here.
      Map<String, MutableLongStatisticValue> bufferPoolStats = Maps.newHashMap();

      if(getEnabledFlags().get(Info.TRANSACTION_HIT_COUNT.getName()).get()) {
         MutableLongStatisticValue hitsCount = createStat(Info.TRANSACTION_HIT_COUNT.getName(), sessionContext);
         bufferPoolStats.put(hitsCount.getName(), hitsCount);
      }

      if(getEnabledFlags().get(Info.TRANSACTION_MISS_COUNT.getName()).get()) {
         MutableLongStatisticValue missCount = createStat(Info.TRANSACTION_MISS_COUNT.getName(), sessionContext);
         bufferPoolStats.put(missCount.getName(), missCount);
      }

      return bufferPoolStats.isEmpty() ? null : bufferPoolStats;
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void setSystemEnabled(Collection updatedValues, boolean enabled) {
      // Each name's flag is compared with the request, so only a real change registers or
      // unregisters the shared counter before the flag is stored. Unlike setLongValueEnabled, a
      // counter is not reset when it is switched off.
      for(String updatedValue : (Collection<String>)updatedValues) {
         boolean statEnabled = getEnabledFlags().get(updatedValue).get();

         if(!statEnabled && enabled)
            getService().register(((Map<String, MutableLongStatisticValue>) getSharedStats()).get(updatedValue));
         else if(statEnabled && !enabled)
            getService().unregister(((Map<String, MutableLongStatisticValue>) getSharedStats()).get(updatedValue));

         getEnabledFlags().get(updatedValue).set(enabled);
      }
   }

   @Override
   protected void setTransactionEnabled(Collection updatedValues, String context, boolean enabled) {
      for(String updatedValue : (Collection<String>)updatedValues) {
         Map<String,MutableLongStatisticValue> transactionStats = (Map<String, MutableLongStatisticValue>) getStats(context);

         if(transactionStats!=null) {
            MutableLongStatisticValue transactionStat = transactionStats.get(updatedValue);
            // Enabling a missing counter creates, stores and registers it, and disabling an
            // existing one removes it from the map and unregisters it; other combinations change
            // nothing. Flags are not touched in this method.
            if(transactionStat==null && enabled) {
               transactionStat = createStat(updatedValue, context);
               transactionStats.put(updatedValue, transactionStat);
               getService().register(transactionStat);
            }
            else if(transactionStat!=null && !enabled) {
               ((Map<String, MutableLongStatisticValue>) getStats(context)).remove(updatedValue);
               getService().unregister(transactionStat);
            }
         }
         else if(enabled) {
            transactionStats = Maps.newHashMap();

            MutableLongStatisticValue transactionStat = createStat(updatedValue, context);
            transactionStats.put(updatedValue, transactionStat);
            putStats(context, transactionStats);
         }
      }
   }

   protected void detachStats(Map<String, MutableLongStatisticValue> transactionStats) {
      for(MutableLongStatisticValue transactionStat : transactionStats.values())
         getService().unregister(transactionStat);
   }

   protected void attachStats(Map<String, MutableLongStatisticValue> transactionStats) {
      for(MutableLongStatisticValue transactionStat : transactionStats.values())
         getService().register(transactionStat);
   }

   private MutableLongStatisticValue createSystemStat(String valueName) {
      return createStat(valueName, "System");
   }

   private MutableLongStatisticValue createStat(String valueName, String context) {
      return new MutableLongStatisticValue(valueName, context);
   }

   // activateStats and releaseStats cast the opaque per-context object back to the map type that
   // createContextStats returns.
   @Override
   protected void activateStats(Object stats) {
      attachStats((Map<String,MutableLongStatisticValue>)stats);
   }

   @Override
   protected void releaseStats(Object stats) {
      detachStats((Map<String,MutableLongStatisticValue>)stats);
   }

   @Override
   protected Object createContextStats(String sessionContext) {
      return createTransactionStats(sessionContext);
   }

   @Override
   protected Object createStats() {
      return getSystemStats();
   }
}
