/*
 * Base for shell commands that act on library children named by path arguments. performAction
 * reads the path list, required or optional depending on the constructor flag. It turns that list
 * into a lazy iterator over matched children and hands it to the subclass's performLibChild. With
 * a null list the iterator yields only the current library; otherwise each path is expanded in
 * turn by a library-child lister, starting at the database root for absolute paths.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.SingletonIterator;
import com.minetra.util.MinetraLibraryChildLister;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class LibraryChildTool extends MinetraDBTool {
   private final boolean pathOptional;

   protected LibraryChildTool(String description, boolean needWriteTransaction, boolean pathOptional) {
      this(description, needWriteTransaction, pathOptional, null);
   }

   protected LibraryChildTool(String description, boolean needWriteTransaction, boolean pathOptional, String username) {
      super(description, needWriteTransaction, username);
      this.pathOptional = pathOptional;
   }

   protected void initArgumentDeclarations() {
      super.initArgumentDeclarations();
      if(this.pathOptional) {
         this.addOptionalListArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to perform the operation on");
      } else {
         this.addRequiredListArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to perform the operation on");
      }

   }

   /**
    * Final, so subclasses only supply performLibChild and argument handling stays the same for all
    * of them.
    */
   protected final void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
      List<String> paths;
      if(this.pathOptional) {
         paths = context.getOptionalStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);
      } else {
         paths = context.getRequiredStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);
      }

      IterableIterator<MinetraLibraryChildIf> iterator = createLibraryChildIterator(context, session, paths);
      this.performLibChild(context, iterator);
   }

   public static final IterableIterator<MinetraLibraryChildIf> createLibraryChildIterator(CommandContext context, MinetraSessionIf session, List<String> paths) throws MinetraToolException {
      final MinetraLibraryIf contextLibrary = context.getCurrentLibrary(session);
      // A null path list yields just the current library.
      return paths == null?new SingletonIterator<MinetraLibraryChildIf>(contextLibrary):new AbstractIterableIterator<MinetraLibraryChildIf>() {
         final Iterator<String> pathIt;
         MinetraLibraryChildLister lister;

         {
            this.pathIt = paths.iterator();
         }

         public boolean hasNext() {
            // True while paths remain or the current lister still has matches, so a path is
            // expanded only after the previous one is used up.
            return this.pathIt.hasNext() || this.lister != null && this.lister.hasNext();
         }

         public MinetraLibraryChildIf next() {
            if(this.lister != null && this.lister.hasNext()) {
               return this.lister.next();
            } else if(this.pathIt.hasNext()) {
               String pathStep = this.pathIt.next();
               // Split drops trailing empty strings, so "/" gives an empty array; it is replaced
               // by [""] to keep the absolute-path marker.
               String[] pathSteps = pathStep.split("/", 0);
               if(pathSteps.length == 0 && pathStep.startsWith("/")) {
                  pathSteps = new String[]{""};
               }
               MinetraLibraryIf actualContext = contextLibrary;
               // an absolute path starts at the database root
               if(pathSteps.length > 0 && "".equals(pathSteps[0])) {
                  // E.g. "/a/b" splits to ["", "a", "b"], so the search starts at the root with
                  // steps ["a", "b"].
                  actualContext = actualContext.getDatabase().getRoot();
                  String[] adjustedSteps = new String[pathSteps.length - 1];
                  System.arraycopy(pathSteps, 1, adjustedSteps, 0, adjustedSteps.length);
                  pathSteps = adjustedSteps;
               }

               this.lister = new MinetraLibraryChildLister(actualContext, pathSteps);
               // Each path must match at least one child; one with no matches stops iteration with
               // a file-not-found error naming that path.
               if(!this.lister.hasNext()) {
                  throw new MinetraException(MinetraException.FILE_NOT_FOUND, pathStep);
               } else {
                  return this.lister.next();
               }
            } else {
               throw new NoSuchElementException();
            }
         }
      };
   }

   protected abstract void performLibChild(CommandContext context, IterableIterator<MinetraLibraryChildIf> iterator) throws Exception;

   /**
    * Prints an empty first part, foo, bar, an empty part and baz, showing how split treats leading
    * and doubled slashes.
    */
   public static void main(String[] args) {
      String test = "/foo/bar//baz";
      String[] split = test.split("/");

      for(String part : split) {
         System.out.println("Part: " + part);
      }

   }
}
