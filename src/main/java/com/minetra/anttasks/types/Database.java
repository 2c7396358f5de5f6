/*
 * Ant data type holding database connection settings plus nested segment, library and document
 * elements, kept in declaration order. The credential getters demand a value through require and
 * fail the build when it is missing. A refid copies bootstrap, name, user and password from the
 * referenced Database before Ant's own reference handling; the nested lists are not copied.
 */
package com.minetra.anttasks.types;

import java.util.Vector;

import org.apache.tools.ant.types.Reference;

/**
 * Settings needed to connect to a database, i.e. the name of the bootstrap
 * file, the user name and the corresponding password.
 */
public class Database extends NamedDataType
{
    private String                bootstrap;
    private String                user;
    private String                password;
    private Vector<Segment>       segmentList = new Vector<Segment>();
    private Vector<Library>       libraryList = new Vector<Library>();
    private Vector<Document>      documentList = new Vector<Document>();

    public Database()
    {
	super();
    }

    public String getBootstrap()
    {
	// Throws BuildException when no bootstrap was set; the user and password getters behave the
	// same way.
	require(bootstrap, "bootstrap");
	return bootstrap;
    }

    public void setBootstrap(final String bootstrap)
    {
	this.bootstrap = bootstrap;
    }

    public String getUser()
    {
	require(user, "user");
	return user;
    }

    public void setUser(final String user)
    {
	this.user = user;
    }

    public String getPassword()
    {
	require(password, "password");
	return password;
    }

    public void setPassword(final String password)
    {
	this.password = password;
    }

    public void addSegment(final Segment segment)
    {
	segmentList.add(segment);
    }

    public void addLibrary(final Library library)
    {
	libraryList.add(library);
    }

    public void addDocument(final Document document)
    {
	documentList.add(document);
    }

    /**
     * Returns the live vector, so changes made through it affect this object; the same holds for
     * the other two list getters.
     */
    public final Vector<Segment> getSegemnts()
    {
	return segmentList;
    }

    public final Vector<Library> getLibraries()
    {
	return libraryList;
    }

    public final Vector<Document> getDocuments()
    {
	return documentList;
    }

    @Override
    public void setRefid(final Reference reference)
    {
	// Copying reads the referee through its requiring getters, so a referee missing bootstrap,
	// user or password fails the build here.
	copyFromDatabase((Database) reference.getReferencedObject(getProject()));
	super.setRefid(reference);
    }

    private void copyFromDatabase(final Database database)
    {
	setBootstrap(database.getBootstrap());
	setName(database.getName());
	setUser(database.getUser());
	setPassword(database.getPassword());
    }
}
