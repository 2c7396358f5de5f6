/*
 * Merge-task event args that add progress: the number of the current task and the overall number
 * of tasks, on top of the task state and merge details.
 */
package com.minetra.events;

public class MergeTaskProgressEventArgs extends MinetraMergeTaskStateChangedEventArgs {

	private final int currentTask;

	private final int overallNumberOfTasks;

	public MergeTaskProgressEventArgs(MergeTaskState taskState, String libraryPath, String indexName,
					boolean isFinalMerge, int currentTask, int overallNumberOfTasks) {
		super(taskState, libraryPath, indexName, isFinalMerge);
		// Both counts are stored exactly as passed, with no check on their range.
		this.currentTask = currentTask;
		this.overallNumberOfTasks = overallNumberOfTasks;
	}


	public int getCurrentTask() {
		return currentTask;
	}

	public int getOverallNumberOfTasks() {
		return overallNumberOfTasks;
	}
}
