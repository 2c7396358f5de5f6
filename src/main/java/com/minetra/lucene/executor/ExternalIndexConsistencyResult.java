/*
 * Mutable result of a consistency check: a flag and a text report, filled in through the setters
 * and read through the interface. Until set, the flag is false and the report is null.
 */
package com.minetra.lucene.executor;

import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;

public class ExternalIndexConsistencyResult implements ExternalIndexConsistencyResultIf {
	private boolean isConsistent;
	private String consistencyReport;
	
	@Override
	public String getConsistencyReport() {
		return consistencyReport;
	}

	@Override
	public boolean isConsistent() {
		return isConsistent;
	}
	
	public void setConsistencyReport(String message) {
		this.consistencyReport = message;
	}

	public void setIsConsistent(boolean isConsistent){
		this.isConsistent = isConsistent;
	}

}
