package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Federation;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

/**
 * An ANT task that creates a new xDB MineTra federation.  A Federation can contain multiple databases.
 */
public class CreateFederation extends MinetraBaseTask {
  private File bootstrap;
  private String logdir = "log";
  private int pagesize = 4096;
  private String password;
  private String licensekey;
  private static final String LOG_PATH_SEPARATOR = ",";

  /* if federation is null, the attributes set directly on the task are used */
  private Federation federation;

  public void setFederationRef(
    final Reference federationRef
  ) {
    // Resolved without a project, unlike setDatabaseRef in AntSession.
    this.federation = (Federation) federationRef.getReferencedObject();
  }

  /**
   * @return the bootstrap file of the created federation
   */
  public File getBootstrap() {
    return this.bootstrap;
  }

  /**
   * @param bootstrap file to create
   */
  public void setBootstrap(
    final File bootstrap
  ) {
    this.bootstrap = bootstrap;
  }

  /**
   * @return directory where the log files of the federation will be stored (log is the default)
   */
  public String getLogdir() {
    return this.logdir;
  }

  /**
   * @param logdir where log files are stored (default = "log")
   */
  public void setLogdir(
    final String logdir
  ) {
    this.logdir = logdir;
  }

  /**
   * Returns the page size of the federation
   *
   * @return the page size of the federation
   */
  public int getPagesize() {
    return this.pagesize;
  }

  /**
   * Sets the page size of the federation
   *
   * @param pagesize the new page size of the federation
   */
  public void setPagesize(
    final int pagesize
  ) {
    this.pagesize = pagesize;
  }

  /**
   * @return the password for the superuser account of the federation
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * @param password for the superuser account of the federation
   */
  public void setPassword(
    final String password
  ) {
    this.password = password;
  }

  /**
   * @return the license key for the federation to be added
   */
  public String getLicensekey() {
    return this.licensekey;
  }

  /**
   * @param licensekey for the federation to be added
   */
  public void setLicensekey(
    final String licensekey
  ) {
    this.licensekey = licensekey;
  }

  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute()
    throws BuildException {
    try {
      this.minetraExecute();
    }
    catch (final org.apache.tools.ant.BuildException e) {
      throw new org.apache.tools.ant.BuildException(e.getMessage(), e);
    }
  }

  public void minetraExecute() {
    // A referenced federation overrides bootstrap, password and license key set directly on the
    // task. Pagesize and logdir still come from the task.
    if (this.federation != null) {
      this.setBootstrap(new File(this.federation.getBootstrap()));
      this.setPassword(this.federation.getPassword());
      this.setLicensekey(this.federation.getLicenseKey());
    }

    this.require(this.getBootstrap(), "bootstrap");
    this.require(this.getPassword(), "password");
    this.require(this.getLicensekey(), "licensekey");

    final MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();

    String bootstrapLocation;

    try {
      bootstrapLocation = this.bootstrap.getCanonicalPath();
    }
    catch (IOException e) {
      throw new org.apache.tools.ant.BuildException("Something wrong with bootstrap file " + this.bootstrap, e);
    }

    // An existing file must open as a bootstrap, otherwise the build fails; a valid one is only
    // logged.
    if (this.bootstrap.exists()) {
      this.validateBootstrap(bootstrapLocation);

      // log that federation was already created
      this.log(20007, new String[]{this.getResource("FEDERATION"), bootstrapLocation});
    }
    else {
      try {
        // Comma-separated: the first path is the primary log directory and the rest are extra
        // paths. "log,log2,log3" gives "log" plus [log2, log3]. The default "log" gives "log" and
        // an empty list.
        String[] logPathsArray = this.getLogdir() == null ? null : this.getLogdir().split(LOG_PATH_SEPARATOR);
        MinetraLogConfigurationIf logConfig =
          logPathsArray == null
            ? null
            : factory.createLogConfiguration(
                logPathsArray[0],
                Arrays.asList(logPathsArray).subList(1, logPathsArray.length));
        factory.createFederationWithLogConfig(bootstrapLocation, logConfig, this.getPagesize(), this.getPassword());

        // The new federation is opened as superuser just to store the license key, and the driver
        // is closed again.
        MinetraDriverIf driver = FederationSupport.getInstance().getDriver(bootstrapLocation, 1024);

        final MinetraSessionIf session = driver.createSession();

        session.connect("superuser", this.getPassword(), null);

        session.getFederation().setLicenseKey(this.getLicensekey());

        session.disconnect();
        driver.close();

        this.log(100);
        this.log(101, new String[]{this.bootstrap.toString()});
        this.log(102, new String[]{String.valueOf(this.pagesize)});
        // With a null logdir, the argument array is null.
        this.log(103, logPathsArray);
      }
      catch (final MinetraException e) {
        throw new org.apache.tools.ant.BuildException(e.getMessage(), e);
      }
    }
  }

  /**
   * @param bootstrapLocation the existing file that must be a bootstrap file
   */
  private void validateBootstrap(
      String bootstrapLocation
  ) {
    MinetraDriverIf driver;
    // Opening and closing a driver is the only test that the existing file is a bootstrap; any
    // exception counts as failure.
    try {
      driver = FederationSupport.getInstance().getDriver(bootstrapLocation, 1024);
      driver.close();
    }
    catch (Exception e) {
      // most probably xdb is not able to open this file as bootstrap file.
      throw new org.apache.tools.ant.BuildException(
          "Existing file is not a bootstrap file " + bootstrapLocation, e);

    }
  }

}
