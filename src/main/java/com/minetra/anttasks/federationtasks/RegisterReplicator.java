/*
 * Registers a replicator under the getName() value with the session's federation and logs message
 * 20154 with that name.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraSessionIf;

public class RegisterReplicator extends FederationTask {

	
	@Override
	protected void minetraFederationExecute(Database db) {
		
		final MinetraSessionIf session = this.getSession();
    	session.getFederation().registerReplicator (this.getName());
    	log (20154, this.getName());
	}
	
}
