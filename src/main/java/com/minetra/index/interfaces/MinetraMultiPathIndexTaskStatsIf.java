package com.minetra.index.interfaces;

import java.io.Serializable;

/**
 * Interface to allow getting statistics from the last run of final merge and deletion task.
 */
public interface MinetraMultiPathIndexTaskStatsIf extends Serializable, Cloneable {

    /**
     * Get the statistic value for the specified {@code stat}
     *
     * @param stat The statistic to retrieve
     * @return the statistic value for the specified {@code stat}
     */
    String getStat(TaskStat stat);

    /**
     * Get all statistic attributes
     *
     * @return all statistic attributes
     */
    Iterable<TaskStat> getStats();

    /**
     * Supported task statistics
     */
    public enum TaskStat {
        // descriptive
        /**
         * The initiation type of this final merge or deletion task
         */
        INITIATION_TYPE(false),
        /**
         * The execution status of this task
         */
        EXECUTION_STATUS(false),

        // general merge stats
        /**
         * The total number of entries
         */
        MERGE_TOTAL_ENTRIES_NUMBER(true),
        /**
         * The number of merged entries
         */
        MERGE_MERGED_ENTRIES_NUMBER(true),
        /**
         * The storage size of the merged entries
         */
        MERGE_MERGED_ENTRIES_STORAGE_SIZE(true),
        /**
         * The segment id of the new subindex
         */
        MERGE_NEW_SUBINDEX_SEGMENT_ID(false),
        /**
         * The temporary directory of the merge
         */
        MERGE_TEMP_DIR(false),

        // deletion stats
        /**
         * Number of deleted entries in a multi path index
         */
        CLEAN_INDEX_DELETED_ENTRIES_NUMBER(true),
        /**
         * Number of black lists cleaned in a deletion task
         */
        CLEAN_BLACK_LISTS_NUMBER(true);

        /**
         * getStat returns strings, so both kinds of statistic share one value type. Descriptive
         * ones default to "N/A" and counters default to "0".
         */
        private static final String NON_NUMERIC_DEFAULT = "N/A";
        private static final String NUMERIC_DEFAULT = "0";

        private final boolean numeric;

        /**
         * The numeric flag, fixed per constant, decides both isNumeric and which default value
         * applies.
         */
        TaskStat(final boolean numeric) {
            this.numeric = numeric;
        }

        /**
         * Checks if current statistic has a numeric value
         *
         * @return {@code true} if the value is numeric, {@code false} otherwise
         */
        public boolean isNumeric() {
            return this.numeric;
        }

        /**
         * Get the default value of this statistic
         *
         * @return the default value of this statistic
         */
        public String defaultValue() {
            // For example, MERGE_TOTAL_ENTRIES_NUMBER.defaultValue() gives "0" and
            // MERGE_TEMP_DIR.defaultValue() gives "N/A".
            return this.numeric ? NUMERIC_DEFAULT : NON_NUMERIC_DEFAULT;
        }
    }

    /**
     * Initiation types of final merge or deletion tasks
     */
    public enum InitiationType {
        /**
         * Initiated regularly
         */
        REGULAR,
        /**
         * Initiated manually
         */
        MANUAL
    }

    /**
     * Execution status of final merge or deletion tasks
     */
    public enum ExecutionStatus {
        /**
         * Task is running
         */
        RUNNING,
        /**
         * Task is merging
         */
        MERGING,
        /**
         * Task was interrupted
         */
        INTERRUPTED,
        /**
         * Task is waiting
         */
        WAITING,
        /**
         * Task finished
         */
        FINISHED;
    }
}
