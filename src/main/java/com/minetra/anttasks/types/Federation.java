/*
 * Database variant for a federation: the name is always null, the user is fixed, and a license key
 * is added. Its setRefid copies bootstrap, name, password and license key; super.setRefid then
 * runs Database's copy as well, where setUser has no effect.
 */
package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

/**
 * Settings need to connect to an X-Hive/DB federation.
 */
public final class Federation extends Database
{
    private String licenseKey;

    /**
     * Always returns null.
     */
    @Override
    public String getName()
    {
	return null;
    }

    /**
     * Always returns "superuser".
     */
    @Override
    public String getUser()
    {
	return "superuser";
    }

    /**
     * Ignores the argument.
     */
    @Override
    public void setUser(final String user)
    {
	// do nothing
    }

    @Override
    public void setRefid(final Reference reference)
    {
	// The referee must itself be a Federation, or the cast throws ClassCastException.
	copyFromFederation((Federation) reference.getReferencedObject(getProject()));
	super.setRefid(reference);
    }
	
    public void setLicenseKey(final String licenseKey)
    {
	this.licenseKey = licenseKey;
    }

    public String getLicenseKey()
    {
	return licenseKey;
    }

    private void copyFromFederation(final Federation federation)
    {
	setBootstrap(federation.getBootstrap());
	setName(federation.getName());
	setPassword(federation.getPassword());
	setLicenseKey(federation.getLicenseKey());
    }
}
