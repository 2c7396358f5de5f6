/*
 * Ant task that copies the files matched by nested filesets into a database library, storing each
 * one as either a parsed XML document or a binary blob. libraryExecute first fills the extension
 * set. Then, for every fileset, it can mirror the scanned directories as libraries. For every
 * included file it builds the child, names it, resolves any clash with an existing child according
 * to the overwrite mode, and appends it. Parser settings, the name query and the extension list
 * come from fields that Ant attributes set before execution.
 */
package com.minetra.anttasks.librarytasks;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.anttasks.util.FilenameUtils;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParser;

public class Upload extends NewLibraryTask
{
    private        final List<FileSet> fileSets = Lists.newArrayList();
    private        boolean             flatten;
    /**
     * Compared case-insensitively with "newer" and "always"; the default "newer" replaces an
     * existing child only when the local file is more recent.
     */
    private        String              overwriteMode = "newer";
    /**
     * Optional XQuery run against each new child to derive its name; when null, the name comes
     * from the file path.
     */
    private        String              nameQuery;
    private        Boolean             validate      = Boolean.FALSE;
    /**
     * Turning psvi on also switches validation on in parseDocument.
     */
    private        Boolean             psvi          = Boolean.FALSE;
    private        Boolean             usenamespaces = Boolean.TRUE;
    /**
     * Raw comma-separated list, e.g. "xml, xsd" becomes the entries "xml" and "xsd" after
     * trimming; empty entries are dropped.
     */
    private        String              xmlExtensions;
    /**
     * Filled by initXmlExtensionSet at the start of libraryExecute and consulted by shouldParse;
     * entries are only ever added.
     */
    private        final Set<String>   xmlExtensionSet = Sets.newHashSet();
    private        boolean             versionable;

    private static final String  listSeparator = ",";

    public Upload()
    {
	super();
    }

    private boolean isFlatten()
    {
	return flatten;
    }
    
    public void setFlatten(final boolean f)
    {
	flatten = f;
    }

    public void addFileset(final FileSet set)
    {
	fileSets.add(set);
    }

    public void setOverwrite(final String overwrite)
    {
	overwriteMode = overwrite;
    }

    private String getOverwriteMode()
    {
	return overwriteMode;
    }

    /**
     * True only for mode "always", ignoring case.
     */
    public boolean alwaysOverwrite()
    {
	return "always".equalsIgnoreCase(overwriteMode);
    }

    private Boolean getValidate()
    {
	return validate;
    }
    
    public void setValidate(final Boolean v)
    {
	validate = v;
    }

    public void setPsvi(final Boolean p)
    {
	psvi = p;
    }

    private Boolean getPsvi()
    {
	return psvi;
    }

    private Boolean getUsenamespaces()
    {
	return usenamespaces;
    }
	
    public void setUsenamespaces(final Boolean u)
    {
	usenamespaces = u;
    }

    private String getXmlExtensions()
    {
	return xmlExtensions;
    }

    public void setXmlextensions(final String xmlExts)
    {
	xmlExtensions = xmlExts;
    }

    private String getNameQuery()
    {
	return nameQuery;
    }

    public void setNamequery(final String namequery)
    {
	nameQuery = namequery;
    }

    public void setVersionable(final boolean v)
    {
	versionable = v;
    }

    @Override
    public void libraryExecute(final MinetraLibraryIf library)
    {
	// Database paths are built from the target's full path, so they are resolved against the
	// database root rather than the target library.
	final MinetraLibraryIf root = library.getDatabase().getRoot();

	initXmlExtensionSet();
		
	for (FileSet fset : fileSets)
	{
	    final FileScanner ds = fset.getDirectoryScanner(getProject());
	    final File        base = ds.getBasedir();

	    // Without flattening, every included directory is passed to createLibraries first, so
	    // directories that hold no included files are covered too.
	    if (!isFlatten())
	    {
		for (String dir : Arrays.asList(ds.getIncludedDirectories()))
		{
		    final String normalizedDir = normalizePath(dir);
		    final String dbPath = FilenameUtils.concat(library.getFullPath(), normalizedDir);

		    LibraryChildUtils.createLibraries(dbPath, root);
		}
	    }
	    
	    final List<String> fileList = Arrays.asList(ds.getIncludedFiles());
	    for (String filename : fileList)
	    {
		final String filenameOnDB = normalizePath(filename);
		final String dbPath  = FilenameUtils.concat(library.getFullPath(), filenameOnDB);
		final String prePath = FilenameUtils.getPathNoEndSeparator(dbPath);

		MinetraLibraryIf targetLib;

		// When flattening, every file goes straight into the target library, so same-named files
		// from different directories meet the overwrite rules below.
		if (isFlatten())
		{
		    targetLib = library; 
		}
		else
		{
		    targetLib = LibraryChildUtils.createLibraries(prePath.trim(), root);
		}

		try
		{
		    final File fileToUpload = new File(base, filename);
		    // The child is built and named before the clash check because a name query is
		    // evaluated on the child itself.
		    final MinetraLibraryChildIf child = createChild(filename, targetLib, fileToUpload);

		    final String name = setChildName(filenameOnDB, child);

		    MinetraLibraryChildIf oldDoc = targetLib.get(name);
		    if (oldDoc != null)
		    {
			// Modes are tried in order: getBoolean on the mode string, then "newer", then any
			// other value.
			if (getBoolean(getOverwriteMode()))
			{
			    targetLib.removeChild(oldDoc);
			}
			else if (isOverwriteNewer())
			{
			    // Skips the file when the stored child is at least as recent, ties included; e.g.
			    // stored 5000 ms and file 5000 ms means no upload and message 20504.
			    if (!oldDoc.getLastModified().before(new Date(fileToUpload.lastModified())))
			    {
				log(20504, new String[] { filename, targetLib.getName() });
				continue;
			    }
			    else
			    {
				targetLib.removeChild(oldDoc);
			    }
			}
			else
			{
			    // Any other mode reports error 20007 with the clashing child's full path.
			    handleError(20007, FilenameUtils.concat(targetLib.getFullPath(), name));
			}
		    }
		    targetLib.appendChild(child);
		    // Versioning is switched on only after the child has been appended to its library.
		    if (versionable)
		    {
			child.makeVersionable();
		    }
		}
		catch (IOException e)
		{
		    // An I/O failure ends the whole task, so files not yet processed are not uploaded.
		    throw new BuildException(e.getMessage(), e);
		}
	    }
	}
    }

    /**
     * Sets and returns the child's name: either what FilenameUtils.getName gives for the
     * normalized path, or the name query's result on the child.
     */
    private String setChildName(final String filename, final MinetraLibraryChildIf child)
    {
	String name;

	if (getNameQuery() == null)
	{
	    name = FilenameUtils.getName(filename);
	}
	else
	{
	    name = evaluateNameQuery(child);
	}
	
	child.setName(name);
	
	return name;
    }

    private MinetraLibraryChildIf createChild(final String filename, final MinetraLibraryIf targetLib, final File fileToUpload)
	throws IOException
    {
	
	if (shouldParse(filename))
	{
	    return parseDocument(targetLib, filename, fileToUpload);
	}
	else
	{
	    return uploadBlob(targetLib, filename, fileToUpload);
	}
    }

    /**
     * The blob is only created and filled here; libraryExecute appends it. The stream is closed in
     * finally even when setContents throws, and the IOException still propagates.
     */
    private MinetraLibraryChildIf uploadBlob(final MinetraLibraryIf library, final String filename, final File fileToUpload) throws IOException
    {
	log(20506, new String[] { filename, library.getFullPath() });

	final MinetraBlobNodeIf blob = library.createBlob();
	InputStream is = null;
	try
	{
	    is = new FileInputStream(fileToUpload); 
	    blob.setContents(is);
	}
	finally
	{
	    if (is != null)
	    {
		is.close();
	    }
	}
	return blob;
    }

    private MinetraLibraryChildIf parseDocument(final MinetraLibraryIf library, final String filename, final File fileToUpload)
	throws MalformedURLException
    {
	log(20505, new String[] { filename, library.getFullPath() });

	final LSParser builder = library.createLSParser();
	final DOMConfiguration domConfig = builder.getDomConfig();
	domConfig.setParameter("namespaces",    getUsenamespaces());
	// Validation is requested when either validate or psvi is true, so asking for PSVI alone still
	// validates.
	domConfig.setParameter("validate",      getValidate() || getPsvi());
	domConfig.setParameter("minetra-psvi",    getPsvi());

	// The file is handed to the parser as a file: URL string, and the result is cast to
	// MinetraDocumentIf.
	return (MinetraDocumentIf) builder.parseURI(fileToUpload.toURI().toURL().toString());
    }
    
    private String evaluateNameQuery(final MinetraLibraryChildIf context)
    {
	// Only the first query item is used; per the Iterator contract, an empty result throws
	// NoSuchElementException.
	final Iterator<? extends MinetraXQueryValueIf> result = context.executeXQuery(getNameQuery());
	final MinetraXQueryValueIf value = result.next();

	String name;
	// An element result yields its tag name, e.g. <title>…</title> gives "title"; any other value
	// yields its string form.
	if (value.getNodeType() == Node.ELEMENT_NODE)
	{
	    name = value.asNode().getNodeName();
	}
	else
	{
	    name = value.asString();
	}

	return name;
    }

    private boolean isOverwriteNewer()
    {
	return "newer".equalsIgnoreCase(overwriteMode);
    }

    /**
     * Example: an empty xmlextensions attribute is not null, so even the parse task then parses
     * only extensions in the set, which holds just "xml".
     */
    private boolean shouldParse(final String filename)
    {
	// if the extension list is not filled, then in case of the parse
	// task, we should parse...
	if (isParseTask() && xmlExtensions == null)
	{
	    return true;
	}

	// if the extension list is filled, then we only parse if the extension
	// is found in the list.
	final String ext = FilenameUtils.getExtension(filename);
	return xmlExtensionSet.contains(ext);
    }

    private boolean isParseTask()
    {
	// Exact, case-sensitive comparison with the Ant task name.
	return "parse".equals(getTaskName());
    }

    /**
     * An attribute such as " ,xsd, " yields just "xsd"; one made only of commas and spaces leaves
     * the set empty, so shouldParse is false for every file.
     */
    private void initXmlExtensionSet()
    {
	// without configured extensions, only .xml files are parsed
	if (getXmlExtensions() == null || getXmlExtensions().equals(""))
	{
	    xmlExtensionSet.add("xml");
	}
	else
	{
	    for (String ext : getXmlExtensions().split(listSeparator))
	    {
		if (!ext.trim().equals(""))
		{
		    xmlExtensionSet.add(ext.trim());
		}
	    }
	}
    }

    /**
     * On Windows, backslashes become slashes, and any leading slash gets a "." prefix that makes
     * the path relative, e.g. "\a\b.xml" becomes "./a/b.xml".
     */
    private String normalizePath(final String filename)
    {
	String normalized = filename;

	if (isWindows())
	{
	    normalized = filename.replace('\\', '/');
	}

	if (normalized.startsWith("/"))
	{
	    normalized = "." + normalized;
	}
	
	return normalized;
    }

    private boolean isWindows()
    {
	// Detects Windows by the file.separator system property being a backslash.
	return "\\".equals(System.getProperty("file.separator"));
    }
}
