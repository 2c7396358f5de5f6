package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Session;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

/**
 * A Multi Path Modifier class for IndexInConstruction;
 * it passes posted changes on to the IndexInConstruction.
 */
public class InConstructionMultiPathModifier implements MultiPathIndexInternal{

    /**
     * Supported modifications to an index in construction
     */
    public enum ConstructionChange{
        /**
         * Add a docs entry to the index in construction
         */
        ADD_DOC_TO_INDEX(3),
        /**
         * The int values 3, 2 and 1 must stay in step with fromIntValue, which maps them back;
         * changing one without the other breaks the round trip.
         */
        REMOVE_DOC_TO_INDEX(2),
        /**
         * Remove an entry from the index in construction
         */
        REMOVE_FROM_INDEX(1);
        private final int value;
        private ConstructionChange(int val){
            value = val;
        }
        /**
         * Get the int value of the enum
         * @return the value of the enum
         */
        public int intValue(){
            return value;
        }
        /**
         * Get a ConstructionChange type with int value matching input
         * @param value 1, 2 or 3
         * @return the matching enum
         */
        public static ConstructionChange fromIntValue(int value){
            switch(value){
                case 1:
                    return REMOVE_FROM_INDEX;
                case 2:
                    return REMOVE_DOC_TO_INDEX;
                case 3:
                    return ADD_DOC_TO_INDEX;
                default:
                    throw new MinetraException(2, "Unsupported change type value: " + value);
            }
        }
    }

    /**
     * Wraps one index in construction and forwards only applyPosting to it. The query and metadata
     * methods throw UnsupportedOperationException, while the task and warmup methods throw an
     * MinetraException.
     */
    private final IndexInConstruction construction;
    private final MultiPathIndex index;
    private final Session session;

    /**
     * Creates a new InConstructionMultiPathModifier
     * @param inConstruction the InConstruction associated with the underlying index
     */
    public InConstructionMultiPathModifier(IndexInConstruction inConstruction){
        
        this.construction = inConstruction;
        // Only multi path indexes are accepted; any other index type fails here with a
        // ClassCastException.
        this.index = (MultiPathIndex) inConstruction.getIndex();
        // The session is captured once and used for every later applyPosting lookup.
        this.session = index.getSession();
    }

    /**
     * Only the change type and value are forwarded. The keys and text length are not passed on, so
     * the construction works at document level.
     */
    @Override
    public void applyPosting(CompositePostingInternal keys, long value,
            int textLength, MinetraIndex.ChangeType c) {
        
        long insertedValue;
        // For an add, value is a node address; it is turned into the page-and-slot of the owning
        // document so the document is recorded, not the node.
        if(c == MinetraIndex.ChangeType.ADD){
            DomNode node = DomNode.createNodeByCPS(session, value);
            DomDocument doc = node.getDocument();
            insertedValue = doc.getPageAndSlot();
        }
        else{
            // Removes pass the value through unchanged, so the caller must already supply the
            // value the construction expects.
            insertedValue = value;
        }
        ConstructionChange cc = toConstructionChange(c);
        construction.applyChange(insertedValue, cc);
        
    }

    /**
     * Produces only ADD_DOC_TO_INDEX and REMOVE_FROM_INDEX; REMOVE_DOC_TO_INDEX never comes from
     * this path.
     */
    private ConstructionChange toConstructionChange(MinetraIndex.ChangeType c){
        switch(c){
        case ADD:
            return ConstructionChange.ADD_DOC_TO_INDEX;
        case REMOVE:
            return ConstructionChange.REMOVE_FROM_INDEX;
        default:
            // Any change type other than ADD or REMOVE ends here with an MinetraException.
            throw new MinetraException(2, "should never be reached");
        }
    }

    @Override
    public boolean isExternallyOptimized() {
        return true;
    }

    @Override
    public boolean isUnique() {
        return false;
    }

    @Override
    public int getType() {
        // Fixed at 11 whatever the wrapped index reports.
        return 11;
    }

    @Override
    public <T extends IndexSpec<T>> T buildSpec(SpecFactory<T> factory) {
        // Delegates so the spec matches the wrapped index and not this modifier.
        return index.buildSpec(factory);
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public String getName() {
        // The prefix keeps this name distinct from the wrapped index's name.
        return "modifier of: " + index.getName();
    }
    
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraIndexKeyIteratorIf getKeys() {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraIndexKeyIteratorIf getKeysDescending() {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraNodeIteratorIf getNodesByKey(Object key) {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraNodeIf getNodeByKey(Object key) {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public int getOptions() {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public boolean isKeySorted() {
        throw new UnsupportedOperationException("unimplemented");
    }
   /**
    * Unimplemented
    * @return throws UnsupportedOperationException
    */
    @Override
    public String getElementURI() {
        throw new UnsupportedOperationException("unimplemented");
    }
    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getElementName() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getAttributeURI() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getAttributeName() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String[] getSelectedElementIndexNames() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getMetadataKeyName() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getAnalyzerClassName() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getPathIndexPath() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void rebuildIndex() {
        throw new UnsupportedOperationException("unimplemented");

    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void updateStatistics() {
        throw new UnsupportedOperationException("unimplemented");

    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public long getStoragePages() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public boolean isCorrupt() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraAuthorityIf getAuthority() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public Date getCreated() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public String getDescription() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public Date getLastModified() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraUserIf getOwner() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setDescription(String description) {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void lock(int mode) {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public long getLockingContextId() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public MinetraSegmentIf getSegment() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void removePosting(CompositePostingInternal posting, long indexValue) {
        throw new UnsupportedOperationException("unimplemented");

    }

    /**
     * Unimplemented
     * @throws UnsupportedOperationException always
     */
    @Override
    public void addIndex(AbstractIndex indexBase) {
        throw new UnsupportedOperationException("unimplemented");

    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public ElementProvider getElementProvider() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unimplemented
     * @return throws UnsupportedOperationException
     */
    @Override
    public long getOwnerId() {
        throw new UnsupportedOperationException("unimplemented");
    }

    /**
     * Unsupported
     * @throws MinetraException
     */
    @Override
    public void warmup(Collection<String> extensions, PrintWriter pw) {
        throw new MinetraException(9120, "warmup utility is not supported for index in construction");
    }

    /**
     * Unsupported
     * @throws MinetraException
     */
    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Operation not supported for indexes in construction");
    }

    /**
     * Unsupported
     * @throws MinetraException
     */
    @Override
    public MinetraMultiPathIndexIf.TaskOpCode triggerTask(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Cannot start tasks for indexes in construction");
    }

    /**
     * Unsupported
     * @throws MinetraException
     */
    @Override
    public MinetraMultiPathIndexIf.TaskOpCode killTask(MinetraMultiPathIndexIf.TaskType type) {
        throw new MinetraException(9120, "Cannot stop tasks for indexes in construction");
    }

}
