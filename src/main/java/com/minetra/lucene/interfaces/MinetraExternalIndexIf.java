package com.minetra.lucene.interfaces;

import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.util.ComparableRange;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * The interface that needs to be implemented by an external index.
 */
public interface MinetraExternalIndexIf {
    
    /**
     * The two type flags occupy disjoint bits: 0x1000 is bit 12 alone, while 0x0F00 covers bits 8
     * to 11. They can therefore be combined with OR and tested separately with AND. Any new type
     * value must avoid these bits to keep the tests independent.
     */
    public static final int TYPE_INDEX_PATHS = 0x1000;
    public static final int TYPE_FULL_TEXT = 0x0F00;

    /**
     * Enum for the ways the results of a query can be ordered.
     */
    public enum OrderedBy {
        /**
         * Each constant carries a readable label returned by toString, so DESCENDING_SCORE prints
         * "descending score" rather than the constant name.
         */
        ASCENDING_VALUE("ascending value"),
        DESCENDING_SCORE("descending score"),
        UNORDERED("unordered");

        private final String label;
        
        /**
         * Creates a new OrderedBy instance for the given label.
         * 
         * @param label string representation for new instance
         */
        private OrderedBy(String label) {
            // The label is fixed per constant; renaming a constant leaves its printed text
            // unchanged.
            this.label = label;
        }
        
		/**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
    
    
    /**
     * Returns the name of the log index of this external index.
     * 
     * @return	name of the log index
     */
    public String getLIName();
    
    /**
     * Updates the names used by this index.
     */
    public void updateName();

    /**
     * Adds the given collection of ElementEntry objects for the given object id.
     *
     * @param elementEntries a collection of {@link MinetraIndexWithPathsAnalyzer.ElementEntry} objects
     * @param objectId the object id of the object which contained the indexed collection of ElementEntry objects
     * @param dateRange a date range
     */
    public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> elementEntries, long objectId, ComparableRange<Date> dateRange);

    /**
     * Removes the given collection of {@link MinetraIndexWithPathsAnalyzer.ElementEntry}s for the given object id.
     *
     * @param elementEntries a collection of {@link MinetraIndexWithPathsAnalyzer.ElementEntry} objects
     * @param objectId the object id of the object which contained the collection of ElementEntry objects
     * @param dateRange a date range
     */
    public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> elementEntries, long objectId, ComparableRange<Date> dateRange);

    /**
     * Tells the number of bytes that are stored on disk for this index.
     *
     * @return the number of bytes that are stored on disk for this index.
     */
    public long getStorageSize();

    /**
     * Tells the number of keys held in this index
     *
     * @return the number of keys held in this index
     */
    public long getNumberOfKeys();

    /**
     * Tells the number of values held in this index.
     *
     * @return the number of values held in this index.
     */
    public long getNumberOfValues();

    /**
     * Remove all entries from this index.
     */
    public void deleteAllEntries();

    /**
     * Adds a sub path to this external index.
     *
     * @param subConfiguration the sub path configuration
     * @param subPath the sub path
     * @param recreateIndex whether the index is recreated
     */
    public void addSubPath(String subConfiguration, MinetraSubPathIf subPath, boolean recreateIndex);

    /**
     * Sets the schedule of the final merge of the index.
     *
     * @param schedule the final merge schedule
     */
    public void setFinalMergeSchedule(String schedule);
    
    /**
     * Sets the logging options to be used during the final merge.
     * 
     * @param options the logging options to be used during the final merge
     */
    public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions options);
    
    /**
     * Sets the state of the index.
     *
     * @param oldState the previous state
     * @param newState the new state
     */
    public void setIndexState(MinetraSegmentIf.SegmentState oldState, MinetraSegmentIf.SegmentState newState);
    
    /**
     * Warmup sub indexes of the external index
     *
     * @param subPaths The list of the subpaths to be loaded
     * @param reporter output writer
     */
    public void warmupIndex(Collection<String> subPaths, PrintWriter reporter);
    
    /**
     * Executes the given query externally.
     *
     * @param query	the query to be resolved externally
     * @param debug the external optimization debugging object
     * @return		the result of the externally resolved query
     */
    public MinetraIndexQueryResultIf executeExternally(MinetraIndexQueryIf query, ExternalOptimizerDebugIf debug);

    /**
     * Adds the data of the given index to this index.
     *
     * @param index the index to add
     */
    public void addIndex(MinetraExternalIndexIf index);

    /**
     * Returns an Iterator of all values available in this index.
     *
     * @return an Iterator of all values available in this index
     */
    public Iterator<String> getAllValues();

    /**
     * Checks the consistency of this index.
     *
     * @return the result of the consistency check
     */
    public ExternalIndexConsistencyResultIf checkIndexConsistency();

    /**
     * Tells if this index is currently usable.
     *
     * @return whether the index is usable
     */
    public boolean isUsable();

    public void setUnusable();

    /**
     * Removes a sub path configuration from this external index.
     *
     * @param subConfiguration String representing the sub path.
     * @param validate whether the operation is validated
     */
    public void removeSubPath(String subConfiguration, boolean validate);
    
    /**
     * Starts the given task on this index.
     *
     * @param task the type of task
	 * @param syncOp blocking operation or not
	 * @return status of the operation
	 */
	public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType task, boolean syncOp);
	
	/**
	 * Stops the given task on this index.
	 * 
	 * @param task the type of task to be stopped
	 * @return status of the operation
	 */
	public MinetraMultiPathIndexIf.TaskOpCode stopTask(MinetraMultiPathIndexIf.TaskType task);
	
	/**
	 * Returns the statistics of the given task.
	 * 
	 * @param task the type of task
	 * @return task statistics
	 */
	public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType task);
	
	public MultiPathConfigurationDocument getConfigDoc(DomDocument doc);

	public void setConcurrent(boolean concurrent);
}
