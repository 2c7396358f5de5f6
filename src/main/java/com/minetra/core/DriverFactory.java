package com.minetra.core;

import com.minetra.core.interfaces.MinetraDriverFactoryIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.SeekableByteChannel;

/**
	The <code>DriverFactory</code> is used to create an instance of {@link com.minetra.core.interfaces.MinetraDriverIf}.
 */
public final class DriverFactory implements MinetraDriverFactoryIf {

	/**
	 * Return a new instance of <code>DriverFactory</code>.
	 * @return DriverFactory usable for this xDB library
	 */
    public static DriverFactory getInstance() {
        // Each call returns a new factory; no instance is shared between calls.
        return new DriverFactory();
    }

    /**
     * Return the version number of Minetra, represented as a string.
     * @return version number of Minetra
     */
    @Override
    public String getMinetraVersion() {
        return MinetraVersion.getMinetraVersionNumber();
    }

    /**
     * Returns the name/path of the file which will be used the next time a default <code>Driver</code>
     * is requested, without actually creating that Driver.
     * <p>
     * The system property <code>minetra.bootstrap</code> is used if it is set. Otherwise the first line
     * of the file named "minetra.bootstrap" in the current working directory is read. If that file
     * cannot be read, the environment variable <code>MINETRA_BOOTSTRAP</code> is used.
     * </p>
     */
    @Override
    public String getBootstrapFileName() {
    	String fileName = System.getProperty("minetra.bootstrap");
    	if (fileName == null) {
    		// Resolved against the working directory at call time. If the file can be read, this
    		// path is replaced by the file's first line.
    		fileName = System.getProperty("user.dir") + File.separator + "minetra.bootstrap";
    		try {
    			try {
    				// The file is decoded as UTF-8 and only its first line is used. An empty file
    				// makes readLine return null, so null is returned and the environment variable
    				// is not consulted.
    				try(InputStreamReader fr = new InputStreamReader(new FileInputStream(fileName), "UTF-8");) {
    					try(BufferedReader din = new BufferedReader(fr)) {
    						// read first line from the file
    						fileName = din.readLine();
    					}
    				}
    			}
    			catch(IOException e) {
    				// The environment variable is used only when the file cannot be opened or
    				// read. If it is also unset, the original IOException is rethrown.
    				fileName = System.getenv("MINETRA_BOOTSTRAP");
    				if (fileName == null) {
    					throw e;
    				}
    			}
    		}
            catch(Exception e) {
                // Any failure here, including the rethrown IOException, reaches the caller as
                // MinetraException code 2300 with the cause attached.
                throw new MinetraException(MinetraException.NO_BOOTSTRAP_DEFINED, e);
            }
    	}
    	return fileName;
    }

    /**
     * Create a driver using the bootstrap filename obtained from the environment
     * @return a xDB driver instance
     */
    @Override
    public MinetraDriverIf getDriver() {
        // An existing primary driver is reused, so the bootstrap file name is looked up only when
        // none exists yet.
        MinetraDriverIf current = FederationDriver.getPrimaryDriver();
        if (current == null) {
            return FederationDriver.getDriver(getBootstrapFileName(), "primary");
        }
        return current;
    }

    /**
     * Creates a xDB driver. If no file is specified, the default bootstrap filename obtained from the
     * environment is used.
     * @param bootstrapFileName The name of the bootstrap file
     * @return a xDB driver instance
     */
    @Override
    public MinetraDriverIf getDriver(String bootstrapFileName) {
    	if (bootstrapFileName == null) {
    		bootstrapFileName = getBootstrapFileName();
    	}
        // Always opens the node "primary". A null file name falls back to the default lookup
        // first.
        return FederationDriver.getDriver(bootstrapFileName, "primary");
    }

    /**
     * Creates a xDB driver. If no file is specified, the default filename obtained from the
     * environment is used.
     * @param bootstrapFileName The name of the bootstrap file
     * @param nodeName Node name
     * @return a xDB driver instance
     */
    @Override
    public MinetraDriverIf getDriver(String bootstrapFileName, String nodeName) {
        if (bootstrapFileName == null) {
            bootstrapFileName = getBootstrapFileName();
        }
        // nodeName is passed on unchanged. Only the file name gets a default.
        return FederationDriver.getDriver(bootstrapFileName, nodeName);
    }
    
    /**
     * Creates a backup driver.
     *
     * @param workDir Directory where temporary work files are created
     * @param backups Seekable byte channels for writing backup data
     * @return a Backup driver instance
     */
    @Override
    public MinetraDriverIf getBackupDriver(File workDir, SeekableByteChannel... backups) {
        return FederationDriver.createDriver(workDir, backups);
    }

    /**
     * Creates a backup driver for the given node name.
     *
     * @param nodeName Node name for the backup node
     * @param workDir Directory where temporary work files are created
     * @param backups Seekable byte channels for writing backup data
     * @return a Backup driver instance
     */
    @Override
    public MinetraDriverIf getBackupDriver(String nodeName, File workDir, SeekableByteChannel... backups) {
        return FederationDriver.createDriver(nodeName, workDir, backups);
    }

    /**
     * Returns a <code>FederationFactory</code>.
     * @return a FederationFactory instance
     */
	@Override
	public MinetraFederationFactoryIf getFederationFactory() {
		return FederationFactory.create();
	}

}
