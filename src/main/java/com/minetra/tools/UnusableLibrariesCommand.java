/*
 * Logs the full path of each unusable library in the session's database, one per line, with no
 * header row.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Collection;

class UnusableLibrariesCommand extends SessionTool {

   UnusableLibrariesCommand() {
      super("show full paths of all unusable libraries in specified database", false, null);
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
   }

   @Override
   String getCommandName() {
      return "show-unusable-libraries";
   }

   @Override
   final protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
      // An empty collection logs nothing at all, so no output means no unusable libraries were
      // reported.
      Collection<String> libraries = session.getDatabase().getAllUnusableLibraries();
      for (String path : libraries) {
         context.log(path);
      }
   }
}
