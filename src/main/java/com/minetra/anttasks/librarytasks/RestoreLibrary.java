package com.minetra.anttasks.librarytasks;

import com.google.common.collect.Lists;
import com.minetra.anttasks.MinetraBaseTask;
import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.anttasks.types.Library;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.LogPathMapper;

import java.util.Collection;
import java.util.Vector;

/**
* This task restores a whole or part of a library for the given XML Database.
*
* @ant.task category="librarytasks"
*/
public final class RestoreLibrary extends MinetraBaseTask {
   private String file;
   private String bootstrap;
   private boolean relativepath;
   private boolean overwrite;
   private Vector<Library> libraries = new Vector<Library>();

   public RestoreLibrary() {
   }

   /**
    * @ant.not-required Defaults to false. When set to true a path mapper is used for the restore
    */
   public void setRelativepath(boolean relativepath) {
       this.relativepath = relativepath;
   }

   public boolean getRelativepath() {
       return relativepath;
   }

   /**
    * @param file
    * @ant.required
    */
   public void setFile(String file) {
       this.file = file;
   }

   /**
    * @param bootstrap
    * @ant.required
    */
   public void setBootstrap(String bootstrap) {
       this.bootstrap = bootstrap;
   }

   /**
    * @param overwrite
    * @ant.not-required Defaults to false. Whether existing data may be overwritten by the restore.
    */
   public void setOverwrite(boolean overwrite) {
       this.overwrite = overwrite;
   }

   public boolean getOverwrite() {
       return overwrite;
   }

   public void addLibrary(Library library) {
       libraries.add(library);
   }

   public Vector<Library> getLibraries() {
       return libraries;
   }

   /**
    * This task derives from MinetraBaseTask, not MinetraTask, so it overrides execute directly and
    * opens no database session of its own.
    */
   public void execute() {
       require(file, "file");
       require(bootstrap, "bootstrap");
       // convert library list from Vector<Library> to Collection<String>
       Collection<String> librariesToRestore = Lists.newArrayListWithExpectedSize(libraries.size());
       for (Library library : libraries) {
           librariesToRestore.add(library.getPath());
       }
       final MinetraFederationFactoryIf.PathMapper pathmapper;
       // A LogPathMapper is used only when relativepath is true; otherwise the restore gets null
       // as its path mapper.
       if (getRelativepath()) {
           pathmapper = new LogPathMapper();
       } else {
           pathmapper = null;
       }
       new MinetraCommonUserActions(1).restoreLibrary(file, bootstrap, overwrite, librariesToRestore, pathmapper);
   }
}
