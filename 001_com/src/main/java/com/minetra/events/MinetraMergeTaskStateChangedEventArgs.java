/*
 * Event args for a state change of a merge task on one index of a library. They carry the task
 * state, the library path, the index name and whether the merge is final. Every field except
 * message is fixed at construction.
 */
package com.minetra.events;

public class MinetraMergeTaskStateChangedEventArgs extends MinetraEventArgs {

	public enum MergeTaskState {
		STARTED, INTERRUPTED, FINISHED, PROGRESSING
	};

	private final String libraryPath;

	private final String indexName;

	private final boolean finalMerge;

	/**
	 * Not final because only the five-argument constructor assigns it; an object built with the
	 * four-argument constructor returns null from getMessage.
	 */
	private String message;

	private final MergeTaskState taskState;

	public MinetraMergeTaskStateChangedEventArgs(MergeTaskState taskState, String libraryPath, String indexName, boolean isFinalMerge) {
		this.taskState = taskState;
		this.libraryPath = libraryPath;
		this.indexName = indexName;
		this.finalMerge = isFinalMerge;
	}

	public MinetraMergeTaskStateChangedEventArgs(MergeTaskState taskState, String libraryPath, String indexName, boolean isFinalMerge, String message) {
		this.taskState = taskState;
		this.libraryPath = libraryPath;
		this.indexName = indexName;
		this.finalMerge = isFinalMerge;
		this.message = message;
	}

	public MergeTaskState getTaskState() {
		return taskState;
	}

	public boolean isFinalMerge() {
		return finalMerge;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getMessage() {
		return message;
	}

}
