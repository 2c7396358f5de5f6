/*
 * Carries the state of a merge task together with the library path, the index name and whether the
 * merge is part of a final merge. The two constructors differ only in whether a message is
 * supplied, and without one getMessage returns null. Every value is assigned once in a constructor
 * and only read back through getters.
 */
package com.minetra.events;

/**
 * Arguments for a MergeTaskStateChangedEvent. 
 * Event arguments inform the MergeTaskStateChangedListeners about the task state and if the 
 * merging was for a final merge or not.
 */
public class MinetraMergeTaskStateChangedEventArgs extends MinetraEventArgs {

    private final MergeTaskState taskState;
    private final String libraryPath;
    private final String indexName;
    private final boolean finalMerge;
    
    /**
     * Not final because only the second constructor assigns it; it stays null when the
     * four-argument constructor is used.
     */
    private String message;
    
    /**
     * States of a merge task.
     * 
     * @see MinetraMergeTaskStateChangedEventArgs
     */
	public static enum MergeTaskState {
    	/*
    	 * The merge task just started.
    	 */
        STARTED,
    	/*
    	 * The merge task was interrupted before the merging was finished.
    	 */
        INTERRUPTED,
    	/*
    	 * The merge task finished.
    	 */
        FINISHED,
    	/*
    	 * This merge task is still in progress.
    	 */
        PROGRESSING,
    }
    
    /**
     * Constructs an event argument for a MergeTaskStateChangedEvent, including state, library, IndexName
     * and if the merging was part of a final merge or not.
     * 
     * @param taskState The state of the task.
     * @param libraryPath The path of the library.
     * @param indexName The name of the index.
     * @param isFinalMerge True if this merging was part of a final merge, false otherwise.
     */
    public MinetraMergeTaskStateChangedEventArgs(MergeTaskState taskState, String libraryPath, 
    		String indexName, boolean isFinalMerge) {
        super();
        this.taskState = taskState;
        this.libraryPath = libraryPath;
        this.indexName = indexName;
        this.finalMerge = isFinalMerge;
    }
	
    /**
     * Constructs an event argument for a MergeTaskStateChangedEvent, including state, library, IndexName
     * and if the merging was part of a final merge or not. An additional message needs to be specified
     * to inform about the current state.
     * 
     * @param taskState The state of the task.
     * @param libraryPath The path of the library.
     * @param indexName The name of the index.
     * @param isFinalMerge True if this merging was part of a final merge, false otherwise.
     * @param message A message to enhance the state.
     */
    public MinetraMergeTaskStateChangedEventArgs(MergeTaskState taskState, String libraryPath, 
    		String indexName, boolean isFinalMerge, String message) {
        // Both constructors assign the same four fields independently, so a field added later has
        // to be set in each of them.
        super();
        this.taskState = taskState;
        this.libraryPath = libraryPath;
        this.indexName = indexName;
        this.finalMerge = isFinalMerge;
        this.message = message;
    }
    
	/**
	 * @return Current state of the task
	 */
	public MergeTaskState getTaskState() {
		return this.taskState;
	}
    
    /**
     * @return Returns true if this merging was part of a final merge, false otherwise.
     */
    public boolean isFinalMerge() {
        return this.finalMerge;
    }
    
    /**
     * @return The path of the library of this merge task.
     */
    public String getLibraryPath() {
        return this.libraryPath;
    }
    
    /**
     * @return The name of the index of this merge task.
     */
    public String getIndexName() {
        return this.indexName;
    }
    
    /**
     * @return Additional message which informs about the state of the task.
     */
    public String getMessage() {
    	return this.message;
    }
    
}
