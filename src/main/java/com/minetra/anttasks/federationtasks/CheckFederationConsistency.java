/*
 * Checks the whole federation: checkConsistency ignores nodeName, minetraFederationExecute passes
 * null for it, and the log arguments carry only the bootstrap name plus, in the report cases, the
 * report text.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;

import java.util.Set;

public class CheckFederationConsistency extends BasicFederationCheckConsistency {

	@Override
	MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkConsistency(MinetraFederationConsistencyCheckerIf checker, String nodeName, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options) {
		return checker.checkFederationConsistency(options);
	}

	@Override
	String[] getArguments(String dbName, String nodeName) {
		return new String[]{dbName};
	}

	@Override
	String[] getArgumentsWithReport(String dbName, String nodeName, String stringWriter) {
		return new String[]{dbName, stringWriter};
	}

	@Override
	protected void minetraFederationExecute(Database db) {
		// Message ids for the consistent, not-applicable and inconsistent cases, in that order.
		minetraExecuteOnFederation(db, null, 30008, 300016, 30009);
	}

}
