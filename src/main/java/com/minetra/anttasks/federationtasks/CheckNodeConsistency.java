/*
 * Checks the consistency of the single federation node named by the nodename attribute, using the
 * flow of BasicFederationCheckConsistency.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;

import java.util.Set;

public class CheckNodeConsistency extends BasicFederationCheckConsistency {

	@Override
	MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkConsistency(MinetraFederationConsistencyCheckerIf checker, String nodeName, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options) {
		return checker.checkNodeConsistency(nodeName, options);
	}

	@Override
	String[] getArguments(String dbName, String nodeName) {
		// The node name comes first and the bootstrap name second in every log argument array,
		// with the report text last when present.
		return new String[]{nodeName, dbName};
	}

	@Override
	String[] getArgumentsWithReport(String dbName, String nodeName, String stringWriter) {
		return new String[]{nodeName, dbName, stringWriter};
	}
	
	
	private String nodename;
	public String getNodename () {
		return this.nodename;
	}
	
	public void setNodename (String nodeName) {
		this.nodename = nodeName;
	}
	
	
	@Override
	protected void minetraFederationExecute(Database db) {
		// nodename is passed to require under its attribute name before the check runs.
		require (this.getNodename(), "nodename");
		minetraExecuteOnFederation(db, this.nodename, 30012, 300017, 30013);
	}


}
