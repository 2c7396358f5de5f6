/*
 * Deletes the database named by getName() through the shared user action.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;

public final class DeleteDatabase extends FederationTask {
    
	
	//
	// Atribute declaration
	//
	private boolean failonerror = true;
	/**
	 * failonerror defaults to true; MinetraTask.execute hands isFailonError to userAction before
	 * this runs.
	 */
	@Override
	public boolean isFailonError() {
		return failonerror;
	}

	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

 
	@Override
	protected void minetraFederationExecute(Database db) {
		String dbName = this.getName ();
		this.userAction.deleteDatabase (getSession(), dbName);
	}
}
