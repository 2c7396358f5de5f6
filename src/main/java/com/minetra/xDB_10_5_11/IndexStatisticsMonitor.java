/*
 * Publishes per-index statistics: a name value and an owner value created when an index appears,
 * and a scan counter created on the first scan recorded while scan statistics are on. Each index
 * is keyed by a context string made of the owner path, a space and the index name; owner
 * "db/orders" with index "by_date" gives "db/orders by_date". Each of the two maps is guarded by
 * its own lock. Create, drop and rename update a map under its lock and call the service
 * afterwards. applyValueSettings registers or unregisters a value across every known index when
 * its flag changes, and close empties both maps.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Maps;
import com.minetra.statistics.core.ImmutableStringStatisticValue;
import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsConstants.Permission;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.util.Collection;
import java.util.Map;

@StatisticsRegistration(values = {Info.INDEX_NAME, Info.INDEX_OWNER, Info.INDEX_SCANS})
public class IndexStatisticsMonitor extends AbstractStatisticsMonitor {

   // Maps each context to the name and owner values of that index. An entry exists for every
   // created index even while both flags are off, so re-enabling can register them.
   private final Map<String,Map<String,MinetraStatisticValueIf>> indexValuesByContext = Maps.newHashMap();

   // Maps each context to its scan counter. An entry appears only after a scan is recorded with
   // INDEX_SCANS on, and it survives disabling, reset to 0.
   private final Map<String,MutableLongStatisticValue> indexScansByContext = Maps.newHashMap();

   public IndexStatisticsMonitor(StatisticsService service) {
      super(service);
   }

   public void onIndexCreated(String indexName, String ownerPath) {
      Map<String,MinetraStatisticValueIf> indexBaseValues = null;

      String indexContext = buildIndexContext(indexName, ownerPath);

      synchronized(indexValuesByContext) {
         // A repeated create for the same owner and name keeps the existing values and registers
         // nothing, since indexBaseValues stays null.
         if(!indexValuesByContext.containsKey(indexContext)) {
            indexBaseValues = Maps.newHashMap();

            indexBaseValues.put(Info.INDEX_NAME.getName(), new ImmutableStringStatisticValue(Info.INDEX_NAME.getName(), indexContext, indexName));
            indexBaseValues.put(Info.INDEX_OWNER.getName(), new ImmutableStringStatisticValue(Info.INDEX_OWNER.getName(), indexContext, ownerPath));

            indexValuesByContext.put(indexContext, indexBaseValues);
         }
      }

      if(indexBaseValues!=null) {
         // Registration happens outside the lock and only for values whose flag is on; the rest
         // wait for applyValueSettings.
         for(MinetraStatisticValueIf indexBaseValue : indexBaseValues.values()) {
            if(getEnabledFlags().get(indexBaseValue.getName()).get())
               getService().register(indexBaseValue);
         }
      }
   }

   public void onIndexDropped(String indexName, String ownerPath) {
      Map<String,MinetraStatisticValueIf> indexBaseValues = null;

      String indexContext = buildIndexContext(indexName, ownerPath);

      synchronized(indexValuesByContext) {
         if(indexValuesByContext.containsKey(indexContext))
            indexBaseValues = indexValuesByContext.remove(indexContext);
      }

      MutableLongStatisticValue indexScans = null;

      synchronized (indexScansByContext) {
         if(indexScansByContext.containsKey(indexContext))
            indexScans = indexScansByContext.remove(indexContext);
      }

      // Removed values are unregistered whatever their flags. Dropping an unknown index leaves
      // both maps unchanged and makes no service call.
      if(indexBaseValues!=null)
         getService().unregisterAll(indexBaseValues.values());

      if(indexScans!=null)
         getService().unregister(indexScans);
   }

   public void onIndexRenamed(String previousName, String newName, String ownerPath) {
      Map<String,MinetraStatisticValueIf> newValues = null;
      Map<String,MinetraStatisticValueIf> previousValues = null;

      String previousContext = buildIndexContext(previousName, ownerPath);
      String newContext = buildIndexContext(newName, ownerPath);

      synchronized(indexValuesByContext) {
         // Renaming an index that has no name and owner values skips this block. The owner is
         // copied from the old owner value rather than taken from ownerPath.
         if(indexValuesByContext.containsKey(previousContext)) {
            previousValues = indexValuesByContext.remove(previousContext);

            newValues = Maps.newHashMap();

            newValues.put(Info.INDEX_NAME.getName(), new ImmutableStringStatisticValue(Info.INDEX_NAME.getName(), newContext, newName));
            newValues.put(Info.INDEX_OWNER.getName(), new ImmutableStringStatisticValue(Info.INDEX_OWNER.getName(), newContext,
                                                                  previousValues.get(Info.INDEX_OWNER.getName()).asString()));

            indexValuesByContext.put(newContext, newValues);
         }
      }

      if(previousValues!=null)
         getService().unregisterAll(previousValues.values());

      if(newValues!=null) {
         for(MinetraStatisticValueIf newValue : newValues.values()) {
            if(getEnabledFlags().get(newValue.getName()).get())
               getService().register(newValue);
         }
      }

      MutableLongStatisticValue previousValue = null;
      MutableLongStatisticValue newValue = null;

      // The scan count is carried over: an index renamed from "old" to "new" with 42 scans under
      // "db/orders old" continues at 42 under "db/orders new". This runs even when no name and
      // owner values existed.
      synchronized (indexScansByContext) {
         if(indexScansByContext.containsKey(previousContext)) {
            previousValue = indexScansByContext.remove(previousContext);

            newValue = new MutableLongStatisticValue(Info.INDEX_SCANS.getName(), newContext);
            newValue.setValue(previousValue.asLong());

            indexScansByContext.put(newContext, newValue);
         }
      }

      if(previousValue!=null)
         getService().unregister(previousValue);

      if(newValue!=null) {
         // The moved counter is registered only if scan statistics are on; otherwise it waits in
         // the map.
         if(getEnabledFlags().get(newValue.getName()).get())
            getService().register(newValue);
      }

   }

   public void recordIndexScan(String indexName, String ownerPath) {
      // Scans recorded while INDEX_SCANS is off are dropped and create no counter.
      if(getEnabledFlags().get(Info.INDEX_SCANS.getName()).get()) {
         String indexKey = buildIndexContext(indexName, ownerPath);

         synchronized (indexScansByContext) {
            // The first scan creates and registers the counter inside the lock, so concurrent
            // scans of the same index cannot create two counters.
            if(!indexScansByContext.containsKey(indexKey)) {
               indexScansByContext.put(indexKey, new MutableLongStatisticValue(Info.INDEX_SCANS.getName(), indexKey));
               getService().register(indexScansByContext.get(indexKey));
            }

            indexScansByContext.get(indexKey).increment();
         }
      }
   }

   private String buildIndexContext(String indexName, String ownerPath) {
      return ownerPath + " " + indexName;
   }

   @Override
   public void close() {
      super.close();

      // super.close has already cleared the flags. Here every tracked value is unregistered and
      // both maps are emptied, unless the service is not initialized, in which case the maps are
      // kept.
      if(getService().isInitialized()) {
         synchronized(indexValuesByContext) {
            for(Map<String,MinetraStatisticValueIf> indexBaseValues : indexValuesByContext.values())
               getService().unregisterAll(indexBaseValues.values());

            indexValuesByContext.clear();
         }

         synchronized(indexScansByContext) {
            for(MinetraStatisticValueIf indexScans : indexScansByContext.values())
               getService().unregister(indexScans);

            indexScansByContext.clear();
         }
      }
   }

   @Override
   protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enabled, Permission permission) {
      synchronized(indexValuesByContext) {
      if(updatedValues.contains(Info.INDEX_NAME.getName())) {
         if(getEnabledFlags().get(Info.INDEX_NAME.getName()).get() && !enabled) {
            for(Map<String,MinetraStatisticValueIf> indexBaseValues : indexValuesByContext.values())
               getService().unregister(indexBaseValues.get(Info.INDEX_NAME.getName()));

         }
         else if(!getEnabledFlags().get(Info.INDEX_NAME.getName()).get() && enabled) {
            for(Map<String,MinetraStatisticValueIf> indexBaseValues : indexValuesByContext.values())
               getService().register(indexBaseValues.get(Info.INDEX_NAME.getName()));
         }

         getEnabledFlags().get(Info.INDEX_NAME.getName()).set(enabled);
      }

      if(updatedValues.contains(Info.INDEX_OWNER.getName())) {
         if(getEnabledFlags().get(Info.INDEX_OWNER.getName()).get() && !enabled) {
            for(Map<String,MinetraStatisticValueIf> indexBaseValues : indexValuesByContext.values())
               getService().unregister(indexBaseValues.get(Info.INDEX_OWNER.getName()));

         }
         else if(!getEnabledFlags().get(Info.INDEX_OWNER.getName()).get() && enabled) {
            for(Map<String,MinetraStatisticValueIf> indexBaseValues : indexValuesByContext.values())
               getService().register(indexBaseValues.get(Info.INDEX_OWNER.getName()));
         }

         getEnabledFlags().get(Info.INDEX_OWNER.getName()).set(enabled);
      }
      }

      synchronized(indexScansByContext) {
      if(updatedValues.contains(Info.INDEX_SCANS.getName())) {
         if(getEnabledFlags().get(Info.INDEX_SCANS.getName()).get() && !enabled) {
            // Disabled counters are unregistered and reset to 0 but kept in the map, so
            // re-enabling registers them again, counting from zero.
            for(MutableLongStatisticValue indexScans : indexScansByContext.values()) {
               getService().unregister(indexScans);
               indexScans.setValue(0);
            }
         }
         else if(!getEnabledFlags().get(Info.INDEX_SCANS.getName()).get() && enabled) {
            for(MutableLongStatisticValue indexScans : indexScansByContext.values())
               getService().register(indexScans);
         }

         getEnabledFlags().get(Info.INDEX_SCANS.getName()).set(enabled);
      }
      }
   }
}
