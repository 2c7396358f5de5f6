package com.minetra.index.interfaces;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * <p>
 * The definition of the multi-path-index, which has all functionalities
 * of the MinetraIndexIf, with multiple paths.
 * </p>
 */
public interface MinetraMultiPathIndexIf extends MinetraIndexIf {

    /**
     * The outcome codes of triggerTask and killTask. Apart from TRIGGERED and NO_TASK_RUNNING,
     * they tell whether a regular task, a manual task or both were running, waiting or killed.
     */
    enum TaskOpCode {
        TRIGGERED,
        REGULAR_TASK_ALREADY_RUNNING,
        MANUAL_TASK_ALREADY_RUNNING,
        MANUAL_TASK_WAITING_TO_RUN,
        REGULAR_AND_MANUAL_TASKS_ALREADY_RUNNING,
        REGULAR_TASK_ALREADY_RUNNING_MANUAL_TASK_WAITING_TO_RUN,
        FORBIDDEN,
        MANUAL_TASK_KILLED,
        REGULAR_TASK_KILLED,
        REGULAR_AND_MANUAL_TASKS_KILLED,
        NO_TASK_RUNNING

    }

    /**
     * Selects the task for triggerTask, killTask and getTaskStats.
     */
    enum TaskType {
        CLEAN_INDEX,
        CLEAN_BLACK_LIST,
        CLEAN_MERGE,
        FINAL_MERGE
    }

    /**
     * Warmup an index.
     *
     * @param tmpMergeFilesPaths paths to warm up.
     * @param logWriter log messages are written to.
     *
     */
    void warmup(Collection<String> tmpMergeFilesPaths, PrintWriter logWriter);

    TaskOpCode triggerTask(TaskType taskType);

    TaskOpCode killTask(TaskType taskType);

    Iterable<MinetraMultiPathIndexTaskStatsIf> getTaskStats(TaskType taskType);

}
