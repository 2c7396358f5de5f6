/*
 * Shell command "mkdir" that creates a library at the given path under the current library. It
 * reads boolean options for detachable, locked-with-parent, concurrent and non-searchable
 * libraries, plus an optional segment id. It passes all of them, with the path and the current
 * library, to LibraryChildUtils.createLibraries. The command description states that missing
 * parents are created as well.
 */
package com.minetra.tools;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

public class Mkdir extends MinetraDBTool {
   protected Mkdir() {
      // True is passed in the slot LibraryChildTool names needWriteTransaction, and null for the
      // user name, as LibraryChildTool's shorter constructor does.
      super("create directories (always creates missing parents)", true, null);
   }

   protected void initArgumentDeclarations() {
      super.initArgumentDeclarations();
      this.addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to create");
      this.addBooleanOption(OptionDeclaration.DETACHABLE_OPTION, "If specified, create a detachable library.");
      this.addBooleanOption(OptionDeclaration.LOCKWITHPARENT_OPTION, "If specified, create a library whose locking behaviour is \'locked with its parent\'.");
      this.addBooleanOption(OptionDeclaration.CONCURRENTLIBRARY_OPTION, "If specified, create a concurrent library.");
      this.addBooleanOption(OptionDeclaration.NONSEARCHABLE_OPTION, "If specified, create the library with non-searchable. By default the new library is searchable");
      this.addValueOption(OptionDeclaration.SEGMENT_OPTION, "The id of the segment on which the new library is to be created. If not specified then the library is created on default segment.", String.class);
   }

   String getCommandName() {
      return "mkdir";
   }

   protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
      boolean detachableOption = context.isEnabled(OptionDeclaration.DETACHABLE_OPTION);
      boolean lockwithparentOption = context.isEnabled(OptionDeclaration.LOCKWITHPARENT_OPTION);
      boolean concurrentlibraryOption = context.isEnabled(OptionDeclaration.CONCURRENTLIBRARY_OPTION);
      boolean nonsearchableOption = context.isEnabled(OptionDeclaration.NONSEARCHABLE_OPTION);
      // Import treats a null from get as an absent option; here the value is forwarded unchanged
      // either way.
      String segmentidOption = context.get(OptionDeclaration.SEGMENT_OPTION);
      // The path is resolved by createLibraries relative to the current library fetched on the
      // next line.
      String path = context.getRequired(ArgumentDeclaration.PATH_ARGUMENT);
      MinetraLibraryIf library = context.getCurrentLibrary(session);
      LibraryChildUtils.createLibraries(path, detachableOption, lockwithparentOption, concurrentlibraryOption, nonsearchableOption, segmentidOption, library);
   }
}
