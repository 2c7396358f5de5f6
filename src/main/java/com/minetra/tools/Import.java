/*
 * Shell command "import" that copies local files into the database under a target library. Each
 * file argument is split into path steps and expanded by a recursive file-system lister. For each
 * matched file, the directory part relative to the lister's current root is mapped to nested
 * libraries unless flattening is on. Files whose extension is in the XML set are parsed into
 * documents with the namespace and validation settings, and all others are stored as blobs. With
 * overwrite on, an existing child of the same name is removed before the new child is appended,
 * and the number of stored files is logged at the end.
 */
package com.minetra.tools;

import com.minetra.anttasks.util.FilenameUtils;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.RecursiveDirectoryLister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.ls.LSParser;

public class Import extends MinetraDBTool {
   public Import() {
      // True is passed in the slot LibraryChildTool names needWriteTransaction, since children are
      // appended and removed.
      super("import documents into the database", true, null);
   }

   protected void initArgumentDeclarations() {
      super.initArgumentDeclarations();
      this.addBooleanOption(OptionDeclaration.VALIDATE_OPTION, "validate documents (off by default)");
      this.addBooleanOption(OptionDeclaration.NO_NAMESPACES_OPTION, "ignore namespaces while parsing");
      this.addBooleanOption(OptionDeclaration.FLATTEN_OPTION, "flatten directories");
      this.addBooleanOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite documents in the DB");
      this.addValueOption(OptionDeclaration.XML_EXTENSIONS_OPTION, "file extensions to treat as XML (comma separated, default \'xml\')", String.class);
      this.addRequiredListArgument(ArgumentDeclaration.FILES_ARGUMENT, "file(s) to import");
      this.addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "target library");
   }

   protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
      MinetraLibraryIf contextLib = context.getCurrentLibrary(session);
      String path = context.get(ArgumentDeclaration.TARGET_ARGUMENT);
      // When no target is given, files go into the current library.
      if(path != null) {
         MinetraLibraryChildIf child = contextLib.getByPath(path);
         if(child == null) {
            // A missing target is reported as FileNotFoundException. A target that exists but is
            // not a library gets MinetraToolException.
            throw new FileNotFoundException("target library \'" + path + "\' for import not found");
         }

         if(child.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            throw new MinetraToolException("Import target " + child.getFullPath() + " is not a library.");
         }

         contextLib = (MinetraLibraryIf)child;
      }

      List<String> fileNames = context.getRequiredStringListArgument(ArgumentDeclaration.FILES_ARGUMENT);
      boolean flatten = context.isEnabled(OptionDeclaration.FLATTEN_OPTION);
      boolean useNamespaces = !context.isEnabled(OptionDeclaration.NO_NAMESPACES_OPTION);
      boolean validate = context.isEnabled(OptionDeclaration.VALIDATE_OPTION);
      boolean overwrite = context.isEnabled(OptionDeclaration.OVERWRITE_OPTION);
      String extensions = context.get(OptionDeclaration.XML_EXTENSIONS_OPTION);
      HashSet<String> xmlExtensions = new HashSet<String>();
      if(extensions != null) {
         // Entries are not trimmed, so "xml, xsd" keeps the space in " xsd".
         xmlExtensions.addAll(Arrays.asList(extensions.split(",")));
      } else {
         xmlExtensions.add("xml");
      }

      int count = 0;
      // Relative file names are resolved against the process working directory.
      File currentDirectory = new File(".");

      for(String fileName : fileNames) {
         File root = currentDirectory;
         // Names starting with the platform separator or a slash are listed from the file-system
         // root.
         if(fileName.startsWith(File.separator) || fileName.startsWith("/")) {
            root = new File("/");
         }

         String[] steps;
         if(File.separatorChar == '\\') {
            // Both backslash and slash separate steps here, e.g. "C:\data/a.xml" gives ["C:",
            // "data", "a.xml"].
            steps = fileName.split("\\\\|/");
            if(steps.length > 0) {
               String first = steps[0];
               // a leading drive letter such as "C:" becomes the root
               if(first.length() == 2 && Character.isLetter(first.charAt(0)) && first.charAt(1) == ':') {
                  // For that example the root becomes "C:" and the steps shrink to ["data",
                  // "a.xml"].
                  root = new File(first);
                  String[] newSteps = new String[steps.length - 1];
                  System.arraycopy(steps, 1, newSteps, 0, steps.length - 1);
                  steps = newSteps;
               }
            }
         } else {
            steps = fileName.split("/");
         }

         FileSystemLister lister = new FileSystemLister(root, steps, false);

         for(File f : lister) {
            ++count;
            String currentCanonicalPath = f.getCanonicalPath();
            // directory part of the file relative to the parent of the current root
            String locationPath = "";
            File currentRoot = lister.getCurrentRoot();
            if(currentRoot != null) {
               String canonicalRootPath = currentRoot.getCanonicalPath();
               // The substring starts at the last separator of the root's canonical path, so it
               // keeps the root's own name: root /home/u/in and file /home/u/in/sub/a.xml give
               // /in/sub/a.xml.
               locationPath = currentCanonicalPath.substring(canonicalRootPath.lastIndexOf(File.separatorChar));
            }

            if(locationPath.length() == 0) {
               locationPath = null;
            } else {
               // Cuts to the directory part ending in a separator, e.g. /in/sub/a.xml becomes
               // /in/sub/; a path without a separator gives null.
               int lastSeparatorIndex = locationPath.lastIndexOf(File.separatorChar);
               if(lastSeparatorIndex != -1) {
                  locationPath = locationPath.substring(0, lastSeparatorIndex + 1);
               } else {
                  locationPath = null;
               }
            }

            MinetraLibraryIf targetLib;
            if(!flatten && locationPath != null) {
               // Backslashes become slashes to form a library path; the library that
               // createLibraries returns for its directory part, under the context library,
               // becomes the target.
               locationPath = locationPath.replaceAll("\\\\", "/");
               targetLib = LibraryChildUtils.createLibraries(FilenameUtils.getFullPath(locationPath), contextLib);
            } else {
               targetLib = contextLib;
            }

            MinetraLibraryChildIf newLibChild;
            if(storeAsXML(f, xmlExtensions)) {
               this.emitStoringMsg("XML document", context, f, targetLib);
               LSParser builder = targetLib.createLSParser();
               // Namespaces are on unless the no-namespaces option is set; validation is on only
               // when requested.
               builder.getDomConfig().setParameter("namespaces", useNamespaces);
               builder.getDomConfig().setParameter("validate", validate);
               // The file is handed to the parser as a URL string built from its location.
               newLibChild = (MinetraDocumentIf)builder.parseURI(f.toURI().toURL().toString());
            } else {
               this.emitStoringMsg("blob node", context, f, targetLib);
               MinetraBlobNodeIf blob = targetLib.createBlob();
               blob.setContents(new FileInputStream(f));
               newLibChild = blob;
            }

            // The stored child is named after the file alone, without its directory.
            newLibChild.setName(f.getName());
            if(overwrite) {
               // Without the overwrite option nothing is removed before appending.
               MinetraLibraryChildIf oldChild = targetLib.get(f.getName());
               if(oldChild != null) {
                  targetLib.removeChild(oldChild);
               }
            }

            targetLib.appendChild(newLibChild);
         }
      }

      // The count covers every file the listers returned, XML and blob alike.
      context.log("Stored " + count + " file(s).");
   }

   private void emitStoringMsg(String type, CommandContext context, File file, MinetraLibraryIf targetLib) {
      String fullPath = targetLib.getFullPath();
      // Adds a slash only when missing, so the root "/" is not printed as "//".
      if(!fullPath.endsWith("/")) {
         fullPath = fullPath + "/";
      }

      context.log("Storing " + type + " " + file.getPath() + " as " + fullPath + file.getName());
   }

   private static boolean storeAsXML(File file, Set<String> xmlExtensions) {
      String ext = FilenameUtils.getExtension(file.getName());
      // HashSet lookup is case-sensitive, so the extension must equal an entry exactly.
      return xmlExtensions.contains(ext);
   }

   String getCommandName() {
      return "import";
   }

   /**
    * Adapts the recursive lister to java.io.File: a named step is looked up as a child file, and a
    * missing child gives null.
    */
   static class FileSystemLister extends RecursiveDirectoryLister<File> {
      FileSystemLister(File root, String[] steps, boolean returnDirectories) {
         super(root, steps, returnDirectories);
      }

      protected File getChild(File parent, String name) {
         File child = new File(parent, name);
         return !child.exists()?null:child;
      }

      protected Iterable<? extends File> getChildren(File parent) {
         return Arrays.asList(parent.listFiles());
      }

      protected String getName(File item) {
         return item.getName();
      }

      protected boolean isDirectory(File item) {
         return item.isDirectory();
      }
   }
}
