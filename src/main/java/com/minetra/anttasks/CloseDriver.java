/*
 * Closes the driver for a given bootstrap if it is initialised, logging message 20156 first; an
 * uninitialised driver is left alone.
 */
package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

public class CloseDriver extends MinetraBaseTask {
  private String bootstrap;

  public void setBootstrap(
    final String bootstrap
  ) {
    this.bootstrap = bootstrap;
  }

  @Override
  public void execute() {
    this.require(this.bootstrap, "bootstrap");

    final MinetraDriverIf driver = MinetraDriverFactory.getDriver(this.bootstrap);

    if (driver.isInitialized()) {
      this.log(20156);
      driver.close();
    }
  }
}
