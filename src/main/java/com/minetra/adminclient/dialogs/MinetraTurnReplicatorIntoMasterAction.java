package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.MinetraFederationAction;
import com.minetra.core.interfaces.MinetraFederationIf;

/**
 * This class represents a turn replicator into master action.
 */
public final class MinetraTurnReplicatorIntoMasterAction {

	/**
	 * Holds only a static method and is never instantiated.
	 */
	private MinetraTurnReplicatorIntoMasterAction() {
	}

	public static void turnReplicatorIntoMaster() throws Exception {
		// This only constructs the action and calls nothing on it here. Any run of performAction
		// comes from MinetraFederationAction itself.
		new MinetraFederationAction() {
			@Override
			public void performAction(final MinetraFederationIf federation)
					throws Exception {
				federation.turnReplicatorIntoMaster();
			}
		};
	}
}
