/*
 * Serializable, cloneable statistics of one multi-path index task, read as strings keyed by
 * TaskStat. getStats lists the stats an instance reports, and getStat returns the value of one of
 * them.
 */
package com.minetra.index.interfaces;

import java.io.Serializable;

public interface MinetraMultiPathIndexTaskStatsIf extends Serializable, Cloneable {
    Iterable<TaskStat> getStats();
    String getStat(TaskStat stat);

    /**
     * Statistics reported for an index task; numeric stats default to "0", others to "N/A".
     */

    enum TaskStat {
        INITIATION_TYPE(false),
        EXECUTION_STATUS(false),
        MERGE_TOTAL_ENTRIES_NUMBER(true),
        MERGE_MERGED_ENTRIES_NUMBER(true),
        MERGE_MERGED_ENTRIES_STORAGE_SIZE(true),
        MERGE_NEW_SUBINDEX_SEGMENT_ID(false),
        MERGE_TEMP_DIR(false),
        CLEAN_INDEX_DELETED_ENTRIES_NUMBER(true),
        CLEAN_BLACK_LISTS_NUMBER(true);

        /**
         * Fixed per constant by its constructor argument: true for the entry counts, storage size
         * and black list count, false for initiation type, execution status, segment id and temp
         * dir.
         */
        private final boolean numeric;

        TaskStat(boolean numeric) {
            this.numeric = numeric;
        }

        public boolean isNumeric() {
            return this.numeric;
        }

        public String defaultValue() {
            return numeric ? "0" : "N/A";
        }
    }

    enum InitiationType {
        REGULAR,
        MANUAL
    }

    enum ExecutionStatus {
        RUNNING,
        MERGING,
        INTERRUPTED,
        WAITING,
        FINISHED
    }
}
