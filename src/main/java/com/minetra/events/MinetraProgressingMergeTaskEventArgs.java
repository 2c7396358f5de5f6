/*
 * Adds a position in a run of merge tasks to the merge-task state-change event: the current task
 * count and the overall number of tasks. Both are fixed when the object is built. They are stored
 * unchecked, so nothing ensures that the current count stays within the overall number.
 */
package com.minetra.events;

/**
 * The event arguments associated with the progress of a merge task.
 *
 */
public class MinetraProgressingMergeTaskEventArgs extends MinetraMergeTaskStateChangedEventArgs
{
	private final int currentTask;
	private final int overallNumberOfTasks;

	/**
	 * Constructor
	 *
	 * @param mergeTaskState - State of the merge task
	 * @param libraryName - Path of the library that is being merged
	 * @param indexName - Name of the index that is being merged
	 * @param isFinalMerge - Flag indicating whether this is the final merge task
	 * @param currentTask - Task count
	 * @param overallNumberOfTasks - Number of tasks
	 */
	public MinetraProgressingMergeTaskEventArgs(MergeTaskState mergeTaskState, String libraryName, String indexName,
			boolean isFinalMerge, int currentTask, int overallNumberOfTasks)
	{
		// The superclass holds the state, library, index and final-merge flag; only the two
		// counters are stored here.
		super(mergeTaskState, libraryName, indexName, isFinalMerge);
		this.currentTask = currentTask;
		this.overallNumberOfTasks = overallNumberOfTasks;
	}

	/**
	 * Get the task count.
	 * @return the current task
	 */
	public int getCurrentMergeTask()
	{
		return this.currentTask;
	}

	/**
	 * Get the number of tasks
	 * @return the overall number of tasks
	 */
	public int getOverallNumberOfTasks()
	{
		return this.overallNumberOfTasks;
	}

}
