/*
 * Base for Ant tasks that act on a federation; subclasses implement minetraFederationExecute. The
 * task's name attribute names a database, read through getName.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;

/**
 * Base class of the tasks that work on a federation (connected as superuser) and on the database
 * named by the task's name attribute.
 */
public abstract class FederationTask extends MinetraTask {

	private String name;

	/**
	 * @return the name of the database the task works on
	 */
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void minetraExecute(final Database db) {
		// Hands the database straight to the subclass's federation work.
		minetraFederationExecute(db);
	}

	/**
	 * Called once per federation inside an open transaction of its superuser session.
	 */
	protected abstract void minetraFederationExecute(Database db);
}
