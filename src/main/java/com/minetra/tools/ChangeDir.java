/*
 * Shell command "cd" that resolves a path relative to the current library and, when it names a
 * library, makes that library the shell's current path and prompt.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

public class ChangeDir extends MinetraDBTool {
   protected ChangeDir() {
      // False is passed in the slot LibraryChildTool names needWriteTransaction, since only the
      // shell state changes.
      super("change the current directory", false, null);
   }

   protected void initArgumentDeclarations() {
      super.initArgumentDeclarations();
      this.addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "new working directory");
   }

   String getCommandName() {
      return "cd";
   }

   protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
      MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
      String path = context.getRequired(ArgumentDeclaration.PATH_ARGUMENT);
      // A null result means nothing exists at that path.
      MinetraLibraryChildIf target = currentLibrary.getByPath(path);
      if(target == null) {
         throw new MinetraException(MinetraException.FILE_NOT_FOUND, path);
      } else if(target.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
         throw new MinetraException(MinetraException.INVALID_PARAMETER, target.getFullPath() + " is not a library");
      } else {
         Cmd.ShellSession cmdSessionContext = context.getDatabaseContext();
         // The full path is stored instead of the typed one, so later commands do not depend on
         // how the path was entered.
         cmdSessionContext.currentPath = target.getFullPath();
         cmdSessionContext.updatePrompt(target.getFullPath());
      }
   }
}
