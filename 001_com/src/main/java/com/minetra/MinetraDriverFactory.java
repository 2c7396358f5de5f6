/*
 * Hands out driver handles and a federation factory through static methods only. Every getDriver
 * variant settles on a bootstrap file name, taken from the argument or else from
 * getBootstrapFileName, and passes it with a node name to MinetraDriverImpl.getDriverChecked. Only
 * the no-argument form first reuses an existing primary driver. getBootstrapFileName tries three
 * sources in order: the minetra.bootstrap system property, the first line of a minetra.bootstrap
 * file in the working directory, and the MINETRA_BOOTSTRAP environment variable.
 */
package com.minetra;

import com.minetra.core.FederationFactory;
import com.minetra.core.MinetraDriverImpl;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class MinetraDriverFactory {

	private MinetraDriverFactory() {
		// private constructor, no one instantiates this class
	}

	/**
	 * Returns the version number of the Minetra driver
	 * 
	 * @return Returns the versionNumber of the driver
	 */
	public static String getMinetraVersion() {
		return MinetraVersion.getMinetraVersionNumber();
	}

	/**
	 * Returns the bootstrap file name taken from the system property <code>minetra.bootstrap</code>, or else from the first line of the file
	 * <code>minetra.bootstrap</code> in the current directory.
	 */
	public static String getBootstrapFileName() {

		// The system property wins outright; the file and the environment are only consulted when
		// it is unset.
		String bootstrapFileName = System.getProperty("minetra.bootstrap");
		if (bootstrapFileName == null) {
			// check if there is the file 'minetra.bootstrap' in the current dir
			// if that returns something we'll take the first line
			String bootstrapReferenceFileName = System.getProperty("user.dir") + File.separator + "minetra.bootstrap";
			try {
				try {
					// If the file exists but is empty, readLine returns null. That null is then
					// returned as the name, with no error and without trying the environment
					// variable.
					BufferedReader din = new BufferedReader(new FileReader(bootstrapReferenceFileName));
					try {
						bootstrapFileName = din.readLine();
					} finally {
						// Closing in finally releases the file handle even when readLine throws.
						din.close();
					}
				} catch (IOException e) {
					// If reading the file fails, try the environment
					// variable MINETRA_BOOTSTRAP; if that is null too,
					// the error is passed on
					bootstrapFileName = System.getenv("MINETRA_BOOTSTRAP");
					if (bootstrapFileName == null) {
						// Rethrowing the original IOException lets the outer catch wrap it. A
						// caller therefore sees MinetraException 2300 only when both the file and
						// the environment variable fail.
						throw e;
					}
				}
			} catch (Exception e) {
				throw new MinetraException(2300, e);
			}
		}
		return bootstrapFileName;
	}

	/**
	 * Returns an interface to the primary driver. If the primary driver doesn't exist yet, a driver is created for the node
	 * <code>primary</code> of the default bootstrap file (see <code>getBootstrapFileName()</code>).
	 * 
	 * @return Returns an interface to the primary driver
	 */
	public static MinetraDriverIf getDriver() {
		// first see if we can find the default driver
		MinetraDriverIf current = MinetraDriverImpl.getPrimaryDriver();
		// A null primary means none exists yet, so a new driver is built for the node named
		// primary.
		if (current == null) {
			// create a driver on the fly using the default bootstrap
			return MinetraDriverImpl.getDriverChecked(getBootstrapFileName(), "primary");
		} else {
			return current;
		}
	}

	/**
	 * Returns an interface to a dedicated driver for the node <code>primary</code>
	 * 
	 * <p>
	 * If the <code>bootstrapFileName</code> is null, the default bootstrap file (see <code>getBootstrapFileName()</code>) is used.
	 * 
	 * @param bootstrapFileName
	 * @return Returns an object implementing the MinetraDriverIf
	 */
	public static MinetraDriverIf getDriver(String bootstrapFileName) {
		if (bootstrapFileName == null) {
			bootstrapFileName = getBootstrapFileName();
		}
		// Unlike the no-argument form, this never reuses the primary driver; each call goes
		// through getDriverChecked.
		return MinetraDriverImpl.getDriverChecked(bootstrapFileName, "primary");
	}

	/**
	 * Returns an interface to a dedicated driver
	 * 
	 * <p>
	 * If the <code>bootstrapFileName</code> is null, the default bootstrap file (see <code>getBootstrapFileName()</code>) is used.
	 * 
	 * @param bootstrapFileName
	 * @param nodeName
	 *            the node in the bootstrap that will be taken as primary node
	 */
	public static MinetraDriverIf getDriver(String bootstrapFileName, String nodeName) {
		if (bootstrapFileName == null) {
			bootstrapFileName = getBootstrapFileName();
		}
		return MinetraDriverImpl.getDriverChecked(bootstrapFileName, nodeName);
	}

	/**
	 * For the functionality of creating and restoring federations.
	 * 
	 * <p>
	 * You can create, delete and restore federations, check the backup metadata from a backup and
	 * reset the log directory to the state expected from a specific backup.
	 * 
	 * <p>
	 * To use this functionality, get an Interface to it by invoking this method
	 */
	public static MinetraFederationFactoryIf getFederationFactory() {
		// Each call returns a fresh factory instance.
		return FederationFactory.newInstance();
	}

}
