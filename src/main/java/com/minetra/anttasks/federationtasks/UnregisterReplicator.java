/*
 * Unregisters the replicator named by getName() from the session's federation, then logs message
 * 20155 with that name and the database's bootstrap file.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraFederationIf;

public class UnregisterReplicator extends FederationTask {
	

	@Override
	protected void minetraFederationExecute(Database db) {
		
		final MinetraFederationIf federation = this.getSession().getFederation();
        federation.unregisterReplicator (this.getName());
        log (20155, new String[] {this.getName(), db.getBootstrap()});
	}

    
}
