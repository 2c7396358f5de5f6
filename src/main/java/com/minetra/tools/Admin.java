package com.minetra.tools;

public class Admin extends MinetraCommandLineTool {
   protected Admin() {
      super("start the admin client graphical user interface");
   }

   String getCommandName() {
      return "admin";
   }

   /**
    * A non-empty federation option reaches the admin client through the "minetra.bootstrap" system
    * property, which is set before the client starts.
    */
   protected void run(CommandContext context) throws Exception {
      String federation = context.get(OptionDeclaration.FEDERATION_OPTION);
      if(federation != null && !"".equals(federation)) {
         System.setProperty("minetra.bootstrap", federation);
      }

      com.minetra.adminclient.Admin.main(new String[]{"dontexit"});
   }
}
