/*
 * A mutable holder for one external index's identity: its index name, database name, segment id,
 * object id and object path. The constructor sets all of these but the path, which keeps the text
 * "CANNOT_RETRIEVE_PATH" until setObjectPath replaces it. Each getter returns its field as it is,
 * and toString labels the object id as the library id.
 */
package com.minetra.lucene.executor;

import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;

public class MinetraExternalIndexInfoImpl implements MinetraExternalIndexInfoIf
{
    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 7512387955530092673L;

    private String name;
    private String dbName;
    private String segId;
    private long objectId;
    private String objectPath;
    
    public MinetraExternalIndexInfoImpl(String name, String dbName, String segId, long objectId) 
    {
        this.name = name;
        this.dbName = dbName;
        this.segId = segId;
        this.objectId = objectId;
        
        // Placeholder text that getObjectPath returns until a caller sets a real path.
        this.objectPath = "CANNOT_RETRIEVE_PATH";
    }
    
    @Override
    public String getDatabaseName()
    {
        return this.dbName;
    }
    
    public void setDatabaseName(String databaseName)
    {
        this.dbName = databaseName;
    }

    @Override
    public String getSegmentId()
    {
        return this.segId;
    }

    public void setSegmentId(String segmentId)
    {
        this.segId = segmentId;
    }
    
    @Override
    public long getObjectId()
    {
        return objectId;
    }
    
    public void setObjectId(long objectId)
    {
        this.objectId = objectId;
    }

    public void setIndexName(String indexName)
    {
        this.name = indexName;
    }
    
    @Override
    public String getIndexName()
    {
        return this.name;
    }

    public void setObjectPath(String objectPath)
    {
        this.objectPath = objectPath;
    }
    
    @Override
    public String getObjectPath()
    {
        return objectPath;
    }
    
    @Override
    public String toString()
    {
        return "MinetraExternalIndexInfoImpl{"
                + "index name=" + this.name 
                + ", library id=" + this.objectId
                + ", database name=" + this.dbName
                + ", library path=" + this.objectPath
                + ", segment id=" + this.segId
                + '}';
    }
}
