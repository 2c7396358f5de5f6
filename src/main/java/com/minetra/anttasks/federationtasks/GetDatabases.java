/*
 * Stores the federation's database names, joined with ", ", in the Ant property named by the
 * property attribute.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.util.Strings;

/**
 * Extends MinetraTask directly, so it runs once per configured database and sets the property each
 * time.
 */
public class GetDatabases extends MinetraTask {
    
    private String property;

    public void setProperty(String property) {
        this.property = property;
    }
	/* (non-Javadoc)
	 * @see com.minetra.anttasks.MinetraTask#minetraExecute(com.minetra.anttasks.types.Database)
	 */
	@Override
	public void minetraExecute (Database db) {        	
    	String dbs = Strings.join (this.getSession ().getFederation ().getDatabaseNames (), ", ");
        getProject().setProperty(this.property, dbs.toString());
	}
}
