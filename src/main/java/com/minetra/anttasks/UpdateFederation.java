package com.minetra.anttasks;

import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Update a federation.
 */
public class UpdateFederation extends MinetraBaseTask {
  private String licensekey;
  private String password;
  private String bootstrap;

  /**
   * The license key for the federation.
   */
  public String getLicensekey() {
    return this.licensekey;
  }

  /**
   * The license key for the federation.
   */
  public void setLicensekey(
    final String licensekey
  ) {
    this.licensekey = licensekey;
  }

  /**
   * Password for the superuser account.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Password for the superuser account.
   */
  public void setPassword(
    final String password
  ) {
    this.password = password;
  }

  /**
   * Bootstrap file to update.
   */
  public String getBootstrap() {
    return this.bootstrap;
  }

  /**
   * Bootstrap file to update.
   */
  public void setBootstrap(
    final String bootstrap
  ) {
    this.bootstrap = bootstrap;
  }

  @Override
  public void execute() {
    this.require(this.password, "password");
    this.require(this.licensekey, "licensekey");
    this.require(this.bootstrap, "bootstrap");

    // The driver is closed after the update, and the session is only disconnected.
    final MinetraDriverIf driver = FederationSupport.getInstance().getDriver(this.bootstrap, 1024);

    final MinetraSessionIf session = driver.createSession();

    session.connect("superuser", this.getPassword(), null);

    session.getFederation().setLicenseKey(this.getLicensekey());

    session.disconnect();
    driver.close();

    this.log(20152, this.bootstrap);
  }
}
