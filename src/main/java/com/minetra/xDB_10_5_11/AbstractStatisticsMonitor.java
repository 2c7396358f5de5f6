/*
 * Base for statistics monitors that keep one on/off flag for each statistic value declared in the
 * subclass's StatisticsRegistration annotation, and that react to enablement changes published by
 * a StatisticsService. The constructor seeds every flag from the optional
 * MINETRA_STATISTICS_MONITORING_ENABLED setting. initialize subscribes to the service; close
 * unsubscribes and switches every flag off. On a notification, update narrows the descriptor's
 * value names to those this monitor declares and hands them to the subclass's applyValueSettings.
 * That method may use the set*ValueEnabled helpers to register or unregister values and store the
 * new flag. The any-enabled summary is then recomputed.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.statistics.core.MutableDateStatisticValue;
import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.MutableStringStatisticValue;
import com.minetra.statistics.core.StatisticDescriptor;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsConstants.Permission;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractStatisticsMonitor implements Observer {

   private final StatisticsService service;

   /**
    * Keyed by declared value name. Keys are filled once, in the constructor, and later code only
    * flips the AtomicBoolean contents, so looking up an undeclared name returns null.
    */
   private final Map<String,AtomicBoolean> enabledFlags = Maps.newHashMap();

   /**
    * OR of all flags, recomputed after each enablement change that update handles.
    */
   private final AtomicBoolean anyEnabled = new AtomicBoolean();

   public AbstractStatisticsMonitor(StatisticsService service) {
      super();

      this.service = service;

      // Read from the runtime class, so the concrete subclass's declared values decide which flags
      // exist; without the annotation the monitor cannot be built.
      StatisticsRegistration values = getClass().getAnnotation(StatisticsRegistration.class);

      if(values==null)
         throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics monitor doesn't declare any values");

      Info[] statisticInfos = values.values();

      String monitoringEnabledValue = ConfigProperties.getOptional("MINETRA_STATISTICS_MONITORING_ENABLED");

      boolean enabled = false;

      // Only the text "true", in any letter case, turns monitoring on; a missing setting or any
      // other text leaves every flag off.
      if(monitoringEnabledValue!=null)
         enabled = Boolean.parseBoolean(monitoringEnabledValue);

      anyEnabled.set(enabled);

      for (Info statisticInfo : statisticInfos) {
         getEnabledFlags().put(statisticInfo.getName(), new AtomicBoolean(enabled));
      }
   }

   public void initialize() {
      service.addObserver(this);
   }

   public void close() {
      service.deleteObserver(this);

      // Flags are cleared so that flag checks in subclasses treat every value as disabled after
      // close.
      for(AtomicBoolean enabledStat : getEnabledFlags().values())
         enabledStat.set(false);
   }

   @Override
   public void update(Observable o, Object arg) {
      StatisticsRegistration monitorValues = getClass().getAnnotation(StatisticsRegistration.class);

      // Notifications from other observables, or with other argument types, are ignored.
      if(o instanceof StatisticsService && arg instanceof StatisticDescriptor) {
         // update enablement
         StatisticDescriptor statEnableArg = (StatisticDescriptor) arg;
         Collection<String> enabledValues = statEnableArg.getValues();
         Collection<String> monitorEnabledValues = Lists.newArrayList();

         // Only names this monitor declares pass through, so applyValueSettings never sees another
         // monitor's values. The filtered list may be empty and is still passed on.
         for(Info monitorValue : monitorValues.values()) {
            if(enabledValues.contains(monitorValue.getName())) {
               monitorEnabledValues.add(monitorValue.getName());
            }
         }

         applyValueSettings(monitorEnabledValues, statEnableArg.getContext(), statEnableArg.isEnabled(), statEnableArg.getPermission());

         refreshAnyEnabled();
      }
   }

   protected abstract void applyValueSettings(Collection<String> updatedValues, String context, boolean enabled, Permission permission);

   protected final Map<String,AtomicBoolean> getEnabledFlags() {
      return enabledFlags;
   }

   protected final StatisticsService getService() {
      return service;
   }

   // register/unregister a long value in accordance with the current enable flag, and update flag
   protected final void setLongValueEnabled(MutableLongStatisticValue stat, boolean enable) {
      // The stat's name must be a declared value, otherwise this lookup yields null. Only a change
      // of state touches the service: disabling an enabled value resets it to 0 and unregisters
      // it, and enabling a disabled value registers it. A repeated request just rewrites the same
      // flag.
      boolean valueEnabled = getEnabledFlags().get(stat.getName()).get();

      if(valueEnabled && !enable) {
         stat.setValue(0);
         getService().unregister(stat);
      }
      else if(!valueEnabled && enable)
         getService().register(stat);

      getEnabledFlags().get(stat.getName()).set(enable);
   }

   // register/unregister a date value in accordance with the current enable flag, and update flag
   protected final void setDateValueEnabled(MutableDateStatisticValue stat, boolean enable) {
      boolean valueEnabled = getEnabledFlags().get(stat.getName()).get();

      if(valueEnabled && !enable) {
         // A disabled date is reset to 0 before it is unregistered, so re-enabling starts from a
         // cleared value.
         stat.set(0);
         getService().unregister(stat);
      }
      else if(!valueEnabled && enable)
         getService().register(stat);

      getEnabledFlags().get(stat.getName()).set(enable);
   }

   // register/unregister a String value in accordance with the current enable flag, and update flag
   protected final void setStringValueEnabled(MutableStringStatisticValue stat, boolean enable) {
      boolean valueEnabled = getEnabledFlags().get(stat.getName()).get();

      if(valueEnabled && !enable) {
         stat.set("");
         getService().unregister(stat);
      }
      else if(!valueEnabled && enable)
         getService().register(stat);

      getEnabledFlags().get(stat.getName()).set(enable);
   }

   private void refreshAnyEnabled() {
      boolean updatedValue = false;
      // Non-short-circuit OR over every flag: true if at least one value is on, and false for a
      // monitor with no declared values.
      for(AtomicBoolean enabledStat : getEnabledFlags().values())
         updatedValue |= enabledStat.get();

      anyEnabled.set(updatedValue);
   }

   protected boolean isAnyEnabled() {
      return anyEnabled.get();
   }

   abstract static class ValueCallback<T> {

      abstract void accept(T value);
   }
}
