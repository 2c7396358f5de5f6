/*
 * Runs a consistency check through the federation's consistency checker and logs the outcome with
 * message ids chosen by a subclass. The Ant attributes below feed
 * BasicCheckConsistency.getOptions, which receives this task as its ConsistencyCheckAttributes,
 * and the checker's report goes to the stream from BasicCheckConsistency.getOutputStream.
 * Subclasses choose the check (whole federation or one node) and the log argument arrays, then
 * call minetraExecuteOnFederation from minetraFederationExecute.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.BasicCheckConsistency;
import com.minetra.anttasks.ConsistencyCheckAttributes;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Set;

public abstract class BasicFederationCheckConsistency extends FederationTask implements ConsistencyCheckAttributes {

	 //
    // Our AntTask attributes    
	//
    
    private String output;
    @Override
    public String getOutput() {
		return this.output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * Every check flag defaults to true, so a task with no check attributes runs all checks.
	 */
	private boolean checkDomNodes = true;
    
    @Override
    public boolean getCheckdomnodes() {
		return this.checkDomNodes;
	}

	public void setCheckdomnodes(boolean checkdomnodes) {
		this.checkDomNodes = checkdomnodes;
	}

    private boolean checkIndexes = true;
    
    @Override
    public boolean getCheckIndexes() {
		return this.checkIndexes;
	}
	
	public void setCheckIndexes (boolean checkIndexes) {
		this.checkIndexes = checkIndexes;
	}
	
	private boolean basicCheckIndexes = true;
	
	@Override
	public boolean getBasicCheckIndexes() {
		return this.basicCheckIndexes;
	}
	
	public void setBasicCheckIndexes (boolean basicCheckingIndexes) {
		this.basicCheckIndexes = basicCheckingIndexes;
	}

    
	
	private boolean checkAdministrationPages = true;
	
	@Override
	public boolean getCheckAdministrationPages () {
		return this.checkAdministrationPages;
	}
	
	public void setCheckAdministrationPages (boolean checkAdministrationPages) {
		this.checkAdministrationPages = checkAdministrationPages;
	}
	
	
	private boolean checkPageOwner = true;
	
	@Override
	public boolean getCheckPageOwner () {
		return this.checkPageOwner;
	}
	
	public void setCheckPageOwner (boolean checkPageOwner) {
		this.checkPageOwner = checkPageOwner;
	}

	
	private boolean checkSegmentPages = true;
	
	@Override
	public boolean getCheckSegmentPages () {
		return this.checkSegmentPages;
	}
	
	public void setCheckSegmentPages (boolean checkSegmentPages) {
		this.checkSegmentPages = checkSegmentPages;
	}

	/**
	 * These abstract methods are package-private, so overriding subclasses must live in this
	 * package; nodeName may be null, as CheckFederationConsistency passes it.
	 */
	abstract MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkConsistency(MinetraFederationConsistencyCheckerIf checker, String nodeName, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options);
	
	abstract String[] getArguments (final String dbName, final String nodeName);

	/**
	 * Builds the log arguments including the report text.
	 */
	abstract String[] getArgumentsWithReport(String dbName, String nodeName, String stringWriter);
		
	
	@Override
	public void minetraExecute (Database db) {
		minetraFederationExecute (db);
    }

    
    /**
     * The three ids are log messages for, in order: consistent with applicable checks, consistent
     * with checks not applicable, and inconsistent.
     */
    protected void minetraExecuteOnFederation (Database db, String nodeName, int withoutReport, int withReportDetailedReport, int withReport) {
		try {
			MinetraFederationIf fed = getSession().getFederation();
			MinetraFederationConsistencyCheckerIf checker = fed.getConsistencyChecker();
		
			OutputStream output = BasicCheckConsistency.getOutputStream (this, this);
			// The writer encodes the report as UTF-8 and autoflushes only on println, printf or
			// format; the flush after the check pushes any remaining text into output before
			// output.toString() is read.
			PrintWriter pw = new PrintWriter (new OutputStreamWriter (output, "UTF-8"), true);
	        
			checker.setPrintWriter (pw);
	        
			Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options = BasicCheckConsistency.getOptions (this);
			log (30004, options.toString ());
		
			MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result = checkConsistency (checker, nodeName, options);
			pw.flush ();
	        
			// Consistent with applicable checks logs only the names; consistent with checks not
			// applicable adds the report text; inconsistent logs the report only when the output
			// attribute is unset.
			if (result.isConsistent ()) {
				if (result.areChecksApplicable()) {
					log (withoutReport, getArguments (db.getBootstrap (), nodeName));
				} else {
					log (withReportDetailedReport, getArgumentsWithReport (db.getBootstrap (), nodeName, output.toString ()));
				}
			} else {
				if (this.getOutput() == null) {
				   log (withReport, getArgumentsWithReport (db.getBootstrap (), nodeName, output.toString ()));
				}
			}
	    } catch (MinetraException xe) {
	    	// MinetraException and IOException (from the stream setup or the UTF-8 writer) go to
	    	// handleError, which throws a BuildException when isFailonError is true and otherwise
	    	// only logs.
	    	handleError (xe.getMessage (), xe);;
	    } catch (IOException ioe) {
	    	handleError (ioe.getMessage (), ioe);;
	    }
	}

          
}
