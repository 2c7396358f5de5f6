/*
 * Implements "import", which copies local files into a library of the database. The target
 * argument is resolved against the current library. Each file argument is split into path steps
 * and walked by FileLister over the local filesystem. Each file reached is stored as an XML
 * document when its extension is in the configured set, and as a blob otherwise. Unless flattening
 * is requested, the file's directory relative to the matched root is recreated as libraries under
 * the target.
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
import com.minetra.util.PathIterator;
import com.minetra.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.ls.LSParser;

public class ImportCommand extends SessionTool {

    public ImportCommand() {
        // Takes a write transaction, since libraries, documents and blobs are created.
        super("import documents into the database", true, null);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addFlagOption(OptionDeclaration.VALIDATE_OPTION, "validate documents (off by default)");
        addFlagOption(OptionDeclaration.NO_NAMESPACES_OPTION, "ignore namespaces while parsing");
        addFlagOption(OptionDeclaration.FLATTEN_OPTION, "flatten directories");
        addFlagOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite documents in the DB");
        addTypedOptionWithClass(OptionDeclaration.XML_EXTENSIONS_OPTION, "file extensions to treat as XML (comma separated, default 'xml')", String.class);
        addVariableArgument(ArgumentDeclaration.FILES_ARGUMENT, "file(s) to import");
        addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "target library");
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        MinetraLibraryIf contextLib = (context.getLibrary(session));
        String path = context.getArgument(ArgumentDeclaration.TARGET_ARGUMENT);
        // A target path that names nothing or a non-library stops the command before any file is
        // read.
        if (path != null) {
            MinetraLibraryChildIf child = contextLib.getByPath(path);
            if (child == null) {
                throw new FileNotFoundException("target library '" + path + "' for import not found");
            } else if (child.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
                throw new MinetraToolException("Import target " + child.getFullPath() + " is not a library.");
            }
            contextLib = (MinetraLibraryIf) child;
        }

        List<String> fileNames = context.getRequiredArgumentValues(ArgumentDeclaration.FILES_ARGUMENT);

        final boolean flatten = context.getBooleanOption(OptionDeclaration.FLATTEN_OPTION);
        // The option is a negative flag, so namespaces are on unless NO_NAMESPACES is given.
        final boolean useNamespaces = !context.getBooleanOption(OptionDeclaration.NO_NAMESPACES_OPTION);
        final boolean validate = context.getBooleanOption(OptionDeclaration.VALIDATE_OPTION);
        final boolean overwrite = context.getBooleanOption(OptionDeclaration.OVERWRITE_OPTION);

        final String extensions = context.getOptionValue(OptionDeclaration.XML_EXTENSIONS_OPTION);
        final HashSet<String> xmlExtensions = new HashSet<String>();
        // The option value is split by Strings.splitTrim; without the option, only the "xml"
        // extension counts as XML.
        if (extensions != null) {
            xmlExtensions.addAll(Arrays.asList(Strings.splitTrim(extensions)));
        } else {
            xmlExtensions.add("xml");
        }

        int storedCount = 0;

        File currentDirectory = new File(".");
        for (String fileName : fileNames) {
            File root;
            // Names starting with either separator are walked from the filesystem root, and all
            // others from the working directory.
            if (fileName.startsWith(File.separator) || fileName.startsWith("/")) {
                root = new File("/");
            } else {
                root = currentDirectory;
            }
            String[] steps;
            // When the platform separator is a backslash, both backslash and slash split steps,
            // and a leading drive step becomes the root: "C:\data\x.xml" splits into "C:", "data",
            // "x.xml", then the root is "C:" and the steps are "data", "x.xml".
            if (File.separatorChar == '\\') {
                steps = fileName.split("\\\\|/");
                if (steps.length > 0) {
                    final String first = steps[0];
                    if ((first.length() == 2) && Character.isLetter(first.charAt(0)) && (first.charAt(1) == ':')) {
                        root = new File(first);
                        // remove matched step
                        String[] newSteps = new String[steps.length - 1];
                        System.arraycopy(steps, 1, newSteps, 0, steps.length - 1);
                        steps = newSteps;
                    }
                }
            } else {
                steps = fileName.split("/");
            }
            final FileLister lister = new FileLister(root, steps, false);
            for (File file : lister) {
                storedCount++;
                // Canonical paths on both sides keep the prefix arithmetic consistent when names
                // contain "." or ".." or pass through symbolic links.
                String currentCanonicalPath = file.getCanonicalPath();
                String pathname = "";
                File relativeRoot = lister.getCurrent();
                if (relativeRoot != null) {
                    String canonicalRootPath = relativeRoot.getCanonicalPath();
                    // Keeps the path from the root's own name onward: root "/home/u/docs" and file
                    // "/home/u/docs/sub/a.xml" give "docs/sub/a.xml" (relative to the target).
                    pathname = currentCanonicalPath.substring(canonicalRootPath.lastIndexOf(File.separatorChar) + 1);
                }
                if (pathname.length() == 0) {
                    pathname = null;
                } else {
                    // Reduced to its directory part, "docs/sub/"; with no separator at all, the
                    // file goes straight into the target.
                    final int slashIndex = pathname.lastIndexOf(File.separatorChar);
                    if (slashIndex != -1) {
                        pathname = pathname.substring(0, slashIndex + 1);
                    } else {
                        pathname = null;
                    }
                }
                MinetraLibraryIf targetLib;
                // Flattening puts every file into the target library wherever it was found, so
                // same-named files from different directories meet there.
                if (flatten || (pathname == null)) {
                    targetLib = contextLib;
                } else {
                    // Backslashes become slashes because library paths use "/": "docs\sub\" turns
                    // into "docs/sub/" before LibraryChildUtils.createLibraries is called, and the
                    // library it returns receives the file.
                    pathname = pathname.replaceAll("\\\\", "/");
                    targetLib = LibraryChildUtils.createLibraries(FilenameUtils.getFullPath(pathname), contextLib);
                }
                MinetraLibraryChildIf newLibChild;
                if (isXmlFile(file, xmlExtensions)) {
                    logStorage("XML document", context, file, targetLib);
                    LSParser builder = targetLib.createLSParser();
                    // Namespace and validation settings go on the parser's DOM configuration
                    // before parsing; the file is read through its file: URL, and the result is
                    // cast to a document.
                    builder.getDomConfig().setParameter("namespaces", useNamespaces);
                    builder.getDomConfig().setParameter("validate", validate);
                    newLibChild = (MinetraDocumentIf) builder.parseURI(file.toURI().toURL().toString());
                } else {
                    logStorage("blob node", context, file, targetLib);
                    MinetraBlobNodeIf blob = targetLib.createBlob();
                    blob.setContents(new FileInputStream(file));
                    newLibChild = blob;
                }
                // Both kinds are named after the local file, and that name is what the overwrite
                // check looks up.
                newLibChild.setName(file.getName());
                // With overwrite, an existing child of the same name is removed before the new one
                // is appended; without it, the append is attempted as is.
                if (overwrite) {
                    final MinetraLibraryChildIf oldChild = targetLib.get(file.getName());
                    if (oldChild != null) {
                        targetLib.removeChild(oldChild);
                    }
                }
                targetLib.appendChild(newLibChild);
            }
        }
        context.log("Stored " + storedCount + " file(s).");
    }

    /**
     * Shows the destination as the library path joined to the file name; the slash check avoids
     * doubling it at the root, so "a.xml" shows as "/a.xml" rather than "//a.xml".
     */
    private void logStorage(String type, CommandContext context, File file, MinetraLibraryIf targetLib) {
        String fullPath = targetLib.getFullPath();
        if (!fullPath.endsWith("/")) {
            fullPath = fullPath + "/";
        }
        context.log("Storing " + type + " " + file.getPath() + " as " + fullPath + file.getName());
    }

    /**
     * Adapts PathIterator to the local filesystem: children are looked up by name with File,
     * listed with listFiles and named by their last path component.
     */
    static class FileLister extends PathIterator<File> {
        FileLister(File root, String[] steps, boolean returnDirectories) {
            super(root, steps, returnDirectories);
        }

        @Override
        protected File getChild(File parent, String name) {
            File child = new File(parent, name);
            // A step that names a file that does not exist yields null rather than a File.
            if (!child.exists()) {
                return null;
            } else {
                return child;
            }
        }

        @Override
        protected Iterable<? extends File> getChildren(File parent) {
            return Arrays.asList(parent.listFiles());
        }

        @Override
        protected String getName(File item) {
            return item.getName();
        }

        @Override
        protected boolean isDirectory(File item) {
            return item.isDirectory();
        }
    }

    /**
     * The extension from FilenameUtils must exactly equal an entry of the set, so matching follows
     * the set's spelling and case.
     */
    private static boolean isXmlFile(final File file, final Set<String> xmlExtensions) {
        final String ext = FilenameUtils.getExtension(file.getName());
        return xmlExtensions.contains(ext);
    }

    @Override
    String getCommandName() {
        return "import";
    }

}
