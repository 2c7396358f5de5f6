/*
 * Command-line tool that prints session information for a federation. It uses the default driver
 * when no bootstrap option is given and the driver for that bootstrap file otherwise.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.PrintWriter;

public class MinetraSessionInfo extends MinetraCommandLineTool {
  public MinetraSessionInfo() {
    super("print session information");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption(OptionDeclaration.FEDERATION_OPTION, "Bootstrap file path");
  }

  @Override
  protected void run(final CommandContext context) throws Exception {
    String bsFile = context.get(OptionDeclaration.FEDERATION_OPTION);
    
    MinetraDriverIf driver;
    
    if (bsFile == null) {
      driver = MinetraDriverFactory.getDriver();
    } else {
      driver =  MinetraDriverFactory.getDriver(bsFile);     
    }
    
    // A driver that is not yet initialised is started with init(8) before printing; an already
    // initialised driver is used as it is.
    if (!driver.isInitialized()) {
      driver.init(8);
    }
    
    // Output is flushed but the writer is not closed, because closing it would also close
    // System.out.
    PrintWriter pw = new PrintWriter(System.out);
    driver.printSessionInformation(pw);
    pw.flush();
  }

  @Override
  String getCommandName() {
    return "info";
  }
}
