/*
 * Extends the merge task state event with progress counters: the number of the current task and
 * the overall number of tasks, both fixed at construction.
 */
package com.minetra.events;

public class MergeTaskProgressEventArgs extends MinetraMergeTaskStateChangedEventArgs {
	
	private final int currentTask;
	private final int overallNumberOfTasks;
	
	public MergeTaskProgressEventArgs(MergeTaskState taskState, String libraryPath, String indexName,
			boolean isFinalMerge, int currentTask, int overallNumberOfTasks) {
		super(taskState, libraryPath, indexName, isFinalMerge);
		this.currentTask = currentTask;
		this.overallNumberOfTasks = overallNumberOfTasks;
	}
	
	public int getCurrentTask() {
		return this.currentTask;
	}
	
	public int getOverallNumberOfTasks() {
		return this.overallNumberOfTasks;
	}
}
