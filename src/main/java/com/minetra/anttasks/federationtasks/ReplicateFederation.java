package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.LogPathMapper;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;

public class ReplicateFederation extends FederationTask {

	/**
	 * Defaults to false, so paths go to replicateFully unmapped.
	 */
	private boolean relativePath;

    public void setRelativepath(boolean relativePath) {
        this.relativePath = relativePath;
    }
        
    public boolean getRelativepath () {
    	return this.relativePath;
    }
    
	private String bootstrap;

    
    /**
     * Sets the bootstrap file of the federation to replicate from.
     * @param bootstrap The bootstrap filename.
     */
    public void setBootstrap (String bootstrap) {
        this.bootstrap = bootstrap;
    }
    
    
    public String getBootstrap () {
        return this.bootstrap;
    }

    
	/* (non-Javadoc)
	 * @see com.minetra.anttasks.MinetraTask#minetraExecute(com.minetra.anttasks.types.Database)
	 */
	@Override
	public void minetraExecute(Database db) {
		// Goes straight to minetraFederationExecute for each configured database.
		this.minetraFederationExecute (db);
	}
  
	/**
	 * Fully replicates the federation of the bootstrap file.
	 */
	@Override
	protected void minetraFederationExecute(Database db) {
		
		
		final MinetraFederationIf federation;        
        final MinetraFederationFactoryIf.PathMapper pathmapper;
        
        federation = this.getSession().getFederation();
        
  
        // relativepath selects a LogPathMapper. Otherwise a null mapper is passed.
        if (this.getRelativepath ()) {
            pathmapper = new LogPathMapper();
        } else {
            pathmapper = null;
        }
        // bootstrap is not checked, so it is passed as set, possibly null.
        federation.replicateFully(this.getBootstrap(), pathmapper);
        log (20503, this.getBootstrap());
        
	}
}
