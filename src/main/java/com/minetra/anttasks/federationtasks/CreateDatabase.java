package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;

/**
 * Creates the database named by the task through userAction.
 */
public class CreateDatabase extends FederationTask {
	
	
    /**
	 * The admin password of the new database.
	 */
	private String dbaPassword;
    /**
     * Name of the configuration file that is used to create the database.
     */
    private String configuration;
    
	
	
	/**
	 * Get the admin password.
	 * 
	 * @return The admin password.
	 */
	public String getDbaPassword() {
		return dbaPassword;
	}

	/**
	 * Set the admin password.
	 * 
	 * @param dbaPassword the admin password
	 */
	public void setDbaPassword(String dbaPassword) {
		this.dbaPassword = dbaPassword;
	}

    /**
     * @return file name of the configuration file.
     */
    public String getConfiguration () {
        return this.configuration;
    }
    
    /**
     * @param configuration file name of the configuration file
     */
    public void setConfiguration (String configuration) {
        this.configuration = configuration;
    }

    
	
	/**
	 * Overrides MinetraTask's fixed true, so a build can continue after errors when this is false.
	 */
	private boolean failonerror = true; 
	
	@Override
	protected boolean isFailonError () {
		return failonerror;
	}
	
	public void setFailonerror (boolean fail) {
		failonerror = fail;
	}
		
    @Override
    protected void minetraFederationExecute(Database db) {
    	
    	// dbapassword is required. configuration is passed as set and may be null.
    	require (this.getDbaPassword(), "dbapassword");
    	// failonerror is passed explicitly, in addition to the setting userAction received in
    	// execute.
    	this.userAction.createDatabase (this.getSession(), 
    							   this.getName(),
    							   this.getDbaPassword(),
    							   this.getConfiguration(),
    							   isFailonError ());
    	
	}
}
