/*
 * Copies one database of the federation into a newly created one: the source name comes from
 * getName() and the new name from the destination attribute. The task's session first checks, as
 * superuser, that the source exists and the destination does not, then reads the source's
 * configuration file as XML text. Two pipes follow through StreamConnector: users are serialized
 * out of the source and read into the destination, whose reading side creates it from that
 * configuration; then the root library is copied the same way. Each Serial end opens its own
 * session.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StreamConnector;
import com.minetra.util.interfaces.StringWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CopyDatabase extends FederationTask {
    private String destination;
    private String sourcePassword;
    private String suPassword;

    public void setSuPassword(String suPwd) {
        suPassword = suPwd;
    }
    
    public String getSuPassword() {
        return suPassword;
    }

    public void setSourcepassword(String sourcepassword) {
        sourcePassword = sourcepassword;
    }

    public String getSourcepassword() {
        return sourcePassword;
    }

    public void setDestination (String destination) {
        this.destination = destination;
    }
    
    public String getDestination() {    	
        return destination;
    }

    
    /**
     * StringWriter here is com.minetra.util.interfaces.StringWriter, not java.io. Transformer
     * failures become BuildExceptions.
     */
    private static String xmlToString (Document node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            // An identity Transformer with default settings writes the DOM tree out unchanged as
            // text; StreamResult takes a java.io.Writer, so the StringWriter here is one.
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.toString();
        } catch (TransformerConfigurationException e) {
            throw new BuildException (e);
        } catch (TransformerException e) {
            throw new BuildException (e);
        }
    }
    
    @Override
    public void minetraFederationExecute (Database db) {
    	require (this.getDestination(), "destination");
    	require (this.getSuPassword(), "supassword");
    	require (this.getSourcepassword(), "sourcepassword");
    	
        // Logged only at verbose level; getName() is the source database, as prepareSession checks
        // it with hasDatabase.
        log ("Source: " + this.getName() + "     destination: " + this.getDestination(), Project.MSG_VERBOSE);
        
        // prepareSession leaves the session connected as Administrator to the source with a
        // transaction open, so the configuration file can be read; the commit and disconnect
        // afterwards close that session before the copy sessions start.
        MinetraSessionIf session = prepareSession ();
        MinetraDatabaseIf db1 = session.getDatabase();
        Document doc = db1.getConfigurationFile();
        
        // The configuration becomes a string wrapped in an InputSource, so the destination side
        // can create the new database with the same configuration.
        StringReader is = new StringReader(xmlToString(doc));
        session.commit();
        session.disconnect();
        
        
        // The destination gets sourcePassword as its admin password, so the new database is
        // created with the same Administrator password as the source.
        StreamConnector.Output output = new SerialOutputUsers (this.getName(), sourcePassword);
        StreamConnector.Input input = new SerialInputUsers (this.getDestination(), 
														    sourcePassword,
														    "superuser",
														    this.getSuPassword(),
														    new InputSource(is));
        try {
            StreamConnector.connect(output, input);
        } catch (IOException e) {
        	// When isFailonError is false, handleError only logs, and the database copy below
        	// still runs.
        	handleError("connect input and output streams", e);
        }
        
        log ("Done copying users.", Project.MSG_VERBOSE);
        // The users pipe must finish first: SerialInputDB.connect does not create the database, so
        // it depends on SerialInputUsers having done so.
        output = new SerialOutputDB (this.getName(), sourcePassword);
        input = new SerialInputDB (this.getDestination(), sourcePassword);
        
        try {
            StreamConnector.connect(output, input);
        } catch (IOException e) {
        	handleError("connect input and output streams", e);
        }
        
        log ("Done copying DB.", Project.MSG_VERBOSE);
    }

    
    /**
     * If the task's session is connected, a session with a non-null user is reconnected as
     * superuser to the federation (null database name); a null user is taken as already connected
     * to the federation. Both existence checks throw a BuildException wrapping a MinetraException.
     * If the session was not connected, the checks are skipped.
     */
    private MinetraSessionIf prepareSession() {
        MinetraSessionIf session = this.getSession ();
    
        if (session.isConnected()) {
            boolean connectedAsSession = session.getUser () == null;
            if (!connectedAsSession) {
                session.commit();
                session.disconnect();
                session.connect("superuser", getSuPassword (), null);
                session.begin();
            }
        
            MinetraFederationIf federation = session.getFederation();
            if (!federation.hasDatabase (getName ())) {
                throw new BuildException (new MinetraException (MinetraException.DATABASE_NOT_FOUND, this.getName ()));
            }

            if (federation.hasDatabase (getDestination ())) {                
                throw new BuildException (new MinetraException (MinetraException.DATABASE_EXISTS, this.getDestination ()));
            }
        
            session.commit();
            session.disconnect();
        }
        
        // Ends connected as Administrator to the source with sourcePassword and an open
        // transaction, which minetraFederationExecute relies on.
        session.connect("Administrator", this.getSourcepassword (), this.getName ());
        session.begin();
        return session;
    }

    /**
     * Base for the four pipe ends; as an inner class it logs through the enclosing task.
     * Subclasses supply connect, which setUp calls once the session exists.
     */
    public abstract class Serial  {
        protected String databaseName;
        protected String adminPassword;
        protected MinetraSessionIf session;
        protected MinetraDatabaseIf database;

        public Serial(final String databaseName, final String adminPassword) {
            this.databaseName = databaseName;
            this.adminPassword = adminPassword;
        }


        protected void setUp () {

            // Every end opens its own driver and session from FederationSupport's bootstrap file,
            // apart from the task's session.
            final String boot = FederationSupport.getBootstrapFileName();
	    	final MinetraDriverIf driver = FederationSupport.getInstance().getDriver (boot, 1024);


            log ("creating session", Project.MSG_VERBOSE);
            session = driver.createSession();
            log ("connecting", Project.MSG_VERBOSE + 1);
            connect ();
            // begin is called only when connect left no transaction open.
            if (! session.isOpen()) {
                session.begin ();
            }
            database = session.getDatabase ();
            log ("connected to " + databaseName, Project.MSG_VERBOSE + 1);
        }

        public abstract void connect();

        /**
         * Throws a BuildException if setUp never created a session; otherwise commits any open
         * transaction and disconnects.
         */
        protected void close() {
            if (session == null) 
                throw new BuildException ("Session should be open");
            
            if (session.isOpen()) {
                log ("Session is open... will close it.", Project.MSG_VERBOSE);
                session.commit();
            }
            if (session.isConnected()) {
                log ("session is connected... trying to disconnect", Project.MSG_VERBOSE);
                session.disconnect();
            }
        }
    }
    
    /**
     * Writes the source database's users to the pipe while connected as Administrator.
     */
    public class SerialOutputUsers extends Serial implements StreamConnector.Output {
        public SerialOutputUsers(final String databaseName, final String adminPassword) {
            super (databaseName, adminPassword);
        }

        @Override
        public void run(OutputStream output) throws IOException {
            setUp();

            log ("serialing users...", Project.MSG_VERBOSE);
            database.serializeUsers(output);
            close();
        }
        
        @Override
        public void connect() {
            log ("Administrator " + databaseName, Project.MSG_VERBOSE);
            session.connect ("Administrator", adminPassword, databaseName);
        }
    }

    /**
     * Reuses the Administrator connect of SerialOutputUsers but writes the whole root library
     * instead of the users.
     */
    public class SerialOutputDB extends SerialOutputUsers {

        public SerialOutputDB(final String databaseName, final String adminPassword) {
            super (databaseName, adminPassword);
        }

        @Override
        public void run(OutputStream os) throws IOException {
            setUp();               
            database.getRoot().serialize(os);
            close();
        }
    }

    /**
     * Reading end for users: its connect creates the destination database from the configuration
     * text, then connects to it as Administrator.
     */
    public class SerialInputUsers extends Serial implements StreamConnector.Input {
        private final String su;
        private final String suPwd;
        private final InputSource inputSource;

        public SerialInputUsers(final String databaseName, 
                                final String adminPassword, 
                                final String su, 
                                final String suPwd, 
                                final InputSource inpSource) {
            
            super (databaseName, adminPassword);
            this.su = su;
            this.suPwd = suPwd;
            this.inputSource = inpSource;
        }

        @Override
        public void run(InputStream input) throws IOException {
            setUp();
            log ("deserializing users", Project.MSG_VERBOSE);
            database.deserializeUsers(new BufferedInputStream(input));
            // Closes the pipe's input once the users are read, before the session is committed.
            input.close();
            close();
        }

        @Override
        public void connect() {
            createDatabase ();
            session.connect ("Administrator", adminPassword, databaseName);
        }
        
        /**
         * Connects as su to the federation with no database and throws an unchecked
         * MinetraException if the destination already exists; otherwise creates it with
         * adminPassword and the configuration source, writing creation output to System.out. SAX
         * and IO failures become BuildExceptions. The commit and disconnect let connect reconnect
         * the session to the new database.
         */
        private void createDatabase() {
            session.connect (su, suPwd, null);
            session.begin();
            
            MinetraFederationIf federation = session.getFederation();
            if (federation.hasDatabase(databaseName)) {
                throw new MinetraException (MinetraException.DATABASE_EXISTS, databaseName);
            }

            try {
                log (databaseName, Project.MSG_VERBOSE + 1);
                federation.createDatabaseWithInputSource(databaseName, adminPassword, inputSource, System.out);
            } catch (SAXException e) {
                throw new BuildException (e);
            } catch (IOException e) {
                throw new BuildException (e);
            }
            session.commit();
            session.disconnect();
        }
    }

    /**
     * Reading end for the root library; its connect skips createDatabase, so the null su, password
     * and input source given to the superclass are never used, and the destination must already
     * exist.
     */
    public class SerialInputDB extends SerialInputUsers {
        public SerialInputDB(final String databaseName, final String adminPassword) {
            super (databaseName, adminPassword, null, null, null);
        }

        @Override
        public void run(InputStream input) throws IOException {
            setUp();
            database.deserializeRootLibrary(new BufferedInputStream(input));
            close();
        }

        @Override
        public void connect() {
            session.connect ("Administrator", adminPassword, databaseName);
        }
    }
}
