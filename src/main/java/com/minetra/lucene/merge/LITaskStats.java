/*
 * Holds named task statistics as strings for the clean, blacklist and merge tasks. Factory methods
 * seed the map with default values and set a second-phase flag; tasks then set or add to values,
 * resetStats returns each key to its default and records the initiation type, and copy gives a
 * separate map.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;

import java.util.Map;

public final class LITaskStats implements MinetraMultiPathIndexTaskStatsIf {

    private boolean secondPhase;

	/**
	 * Linked map so getStats and toString list keys in the order they were first put.
	 */
	private Map<MinetraMultiPathIndexTaskStatsIf.TaskStat, String> statMap = Maps.newLinkedHashMap();

    private LITaskStats(boolean secondPhase, Map<MinetraMultiPathIndexTaskStatsIf.TaskStat, String> statMapDefaults) {
        this.secondPhase = secondPhase;
        if (null != statMapDefaults) {
            statMap.putAll(statMapDefaults);
        }
    }

	public boolean isSecondPhase() {
		return secondPhase;
	}

	void setSecondPhase(boolean second) {
		this.secondPhase = second;
	}

    @Override
    public Iterable<MinetraMultiPathIndexTaskStatsIf.TaskStat> getStats() {
        return this.statMap.keySet();
    }

    @Override
    public String getStat(MinetraMultiPathIndexTaskStatsIf.TaskStat key) {
        Object value = this.statMap.get(key);
        return (value == null ? null : value.toString());
    }

    public void setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat key, String value) {
        this.statMap.put(key, value);
    }

    public void setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat key, long value) {
        this.statMap.put(key, Long.toString(value));
    }

    /**
     * Requires the key to exist already. Numeric stats are parsed and summed, so "5" plus 3
     * becomes "8"; for other stats the delta's text replaces the old value.
     */
    public void addToStat(MinetraMultiPathIndexTaskStatsIf.TaskStat key, long delta) {
        assert this.statMap.containsKey(key);
        String old = this.statMap.get(key);
        assert old != null;
        if (key.isNumeric()) {
            this.statMap.put(key, Long.toString(Long.parseLong(old) + delta));
        } else {
            this.statMap.put(key, String.valueOf(delta));
        }
    }

    /**
     * Overwriting values of existing keys while iterating keySet is not a structural change, so
     * the loop is allowed; INITIATION_TYPE is appended last if it was not yet a key.
     */
    void resetStats(InitiationType type) {
        for (TaskStat stat: this.statMap.keySet()) {
            this.statMap.put(stat, stat.defaultValue());
        }
        this.statMap.put(MinetraMultiPathIndexTaskStatsIf.TaskStat.INITIATION_TYPE, type.toString());
    }

    /**
     * Make a shallow copy.
     */
    public LITaskStats copy() {
        LITaskStats clone = null;
        try {
            // Object.clone copies the flag, then a new map is made so updates to either copy do
            // not show in the other.
            clone = (LITaskStats) super.clone();
            clone.statMap = Maps.newLinkedHashMap(this.statMap);
        } catch (CloneNotSupportedException e) {}
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Map.Entry<MinetraMultiPathIndexTaskStatsIf.TaskStat, String> e: this.statMap.entrySet()) {
            sb.append(" " + e.getKey() + ": " + e.getValue() + ",");
        }
        assert sb.length() >= 2;
        // Removes the trailing comma; two stats give "[ A: 1, B: 2 ]".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" ]");
        return sb.toString();
    }
    
    /**
     * Blacklist cleaning starts with no stats; the flag is set here and for clean-index stats but
     * not for merge stats.
     */
    static LITaskStats createSecondPhase() {

        return new LITaskStats(true, null);
    }
    
    static LITaskStats createCleanIndexStats() {
        return new LITaskStats(true,
                ImmutableMap.of(
                        MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_INDEX_DELETED_ENTRIES_NUMBER, MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_INDEX_DELETED_ENTRIES_NUMBER.defaultValue()
        ));
    }
    
    static LITaskStats createMergeStats() {
        return new LITaskStats(false, ImmutableMap.of(
                MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER, MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TOTAL_ENTRIES_NUMBER.defaultValue(),
                MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE, MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE.defaultValue(),
                MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_NUMBER, MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_NUMBER.defaultValue(),
                MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TEMP_DIR, MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TEMP_DIR.defaultValue(),
                MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID, MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_NEW_SUBINDEX_SEGMENT_ID.defaultValue()
        ));
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
