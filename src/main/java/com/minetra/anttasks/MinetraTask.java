package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Federation;
import com.minetra.anttasks.util.ExceptionHandler;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

/*
 * Abstract base class for minetra ant tasks.
 * For each configured database a session is opened, and the
 * current MinetraSessionIf object is available through getSession.
 */

public abstract class MinetraTask extends MinetraBaseTask {

	/**
	 * Reports MinetraExceptions raised while a database is processed; used by handleException and by
	 * execute.
	 */
	private final ExceptionHandler exceptionHandler = new ExceptionHandler();

	/**
	 * execute gives this the task itself and its failonerror setting before any database is
	 * processed.
	 */
	protected MinetraCommonUserActions userAction = new MinetraCommonUserActions (1);
	
	/**
	 * Holds the session of the database being processed. Until execute sets it, getDatabase and
	 * getByPath throw NullPointerException. Afterwards it still refers to the last, terminated
	 * session.
	 */
	private MinetraSessionIf session;

	protected Vector<Database> databases;

	public MinetraTask (){
		this.databases = new Vector<Database>();
	}

	/**
	 * Passes the exception to the exception handler.
	 * @param e
	 */
	public void handleException(Exception e) {
		exceptionHandler.ant(e, null);
	}


	/**
	 * 
	 * @param e
	 * @param message optional additional message
	 */
	public void handleException(Exception e, String message) {
		exceptionHandler.ant(e, message);
	}

	/**
	 * Throws a BuildException when failonerror is set,
	 * otherwise logs the simple message of the exception.
	 * 
	 * @param e any xhiveexception
	 */
	public void handleMinetraException (MinetraException e) {
		// Subclasses that override isFailonError switch this between throwing and logging.
		if (this.isFailonError ()) {
			throw new BuildException (e.getMessage (), e);
		} else {
			log (e.getSimpleMessage ());
		}
	}


	/**
	 * May be overwritten to change behavior of failonerror 
	 */
	protected boolean isFailonError () {
		return true;
	}


	/**
	 * Handles the resource message for the given id and parameters
	 * (intentially does not use a Throwable!)
	 * @param id 
	 */
	protected void handleError (int id, Object[] munged) {
		// handleError(int, String) arrives here too, since its String[] is an Object[].
		String msg = this.getResource (id, munged);
		this.handleError (msg);
	}

	/**
	 * @param msg
	 * @param e Exception to include as chaind exception
	 */
	public void handleError (String msg, Throwable e) {
		if (isFailonError ()) {
			throw new BuildException (msg, e);
		} else {
			log (msg);
		}
	}


	protected void handleError (String msg) {
		this.handleError (msg, null);
	}


	protected void handleError (int id, String munged) {
		// Wrapping the parameter in an array makes the call resolve to handleError(int, Object[])
		// instead of recursing into this method.
		this.handleError (id, new String[]{munged});  
	}


	/**
	 * @param database
	 */
	public void addDatabase(Database database) {
		this.databases.add(database);
	}


	/**
	 * @param databaseRef
	 */
	public void setDatabaseRef(Reference databaseRef) {
		// The referenced object must be a Database, otherwise the cast throws ClassCastException.
		this.addDatabase((Database)databaseRef.getReferencedObject(this.getProject()));
	}


	/**
	 * Checks if databases are not inconsistant: either all databases are
	 * {@link Federation}s, or none are federations.
     * @throws BuildException if the databases are inconsistent
     */
	private void checkConsistency () {
        // Precondition: databases is not empty, or get(0) throws; execute only calls this when
        // size > 0. The first entry decides whether every entry must or must not be a Federation.
        boolean mayBeFederation = this.databases.get (0) instanceof Federation;
		for (Enumeration<Database> e = this.databases.elements (); e.hasMoreElements ();) {
			Database db = e.nextElement ();
			if (mayBeFederation) {
				if (! (db instanceof Federation)) {
					throw new BuildException (getResource (20150));
				}
			} else {
				if (db instanceof Federation) {
					throw new BuildException (getResource (20150));
				}            
			}
		}
    }
    
    
    public void execute () {
    	
    	
    	// use the class loader of this task as context class loader
        final ClassLoader currentCL = Thread.currentThread().getContextClassLoader();
        // Makes this task's class loader the thread's context loader; it is replaced only when it
        // differs.
        if (currentCL != this.getClass().getClassLoader()) {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        }

        // Set once before the loop, so userAction follows this task's failonerror rule for every
        // database.
        userAction.setFailonerror(isFailonError());
        userAction.setAntTaskInstance (this);
        
        if (this.databases.size() > 0) {
	        checkConsistency();
	        for (Enumeration<Database> e = this.databases.elements (); e.hasMoreElements ();) {
	            Database db = e.nextElement ();
	            String database = db.getBootstrap();
	            MinetraDriverIf driver = FederationSupport.getInstance().getDriver (database, 1024);
	            driver.setName (getTaskName ());
	            
	            try {
	                // Each database gets its own session, which minetraExecute reaches through
	                // getSession.
	                session = driver.createSession();
	                session.connect (db.getUser(), db.getPassword(), db.getName());
	                session.begin ();
	                minetraExecute(db);
	                // minetraExecute may already have committed or reconnected the session, so
	                // commit only if a transaction is still open.
	                if (session.isOpen()) {
	                    session.commit();
	                }
	            } catch (MinetraException e2) {
	                // Only MinetraExceptions are caught here. A BuildException from minetraExecute
	                // stops the remaining databases, though the finally block still cleans up.
	                exceptionHandler.ant (e2, null);
	            } finally {
	                // Runs on success and failure. After a commit nothing is open, so rollback
	                // only undoes an unfinished transaction; then disconnect and terminate.
	                if (session != null) {
	                    if (session.isOpen()) {
	                        session.rollback();
	                    }
	                    if (session.isConnected()) {
	                        session.disconnect();
	                    }
	                    session.terminate();
	                }
	            }
	        }
        }
        else {
        	// At least one database element or reference is required.
        	throw new BuildException (getResource (20151));
        }
    }

    //
    // Convenience methods
    //
    
    public MinetraDatabaseIf getDatabase() {
        // Only meaningful during minetraExecute, while the session is connected.
        return session.getDatabase();
    }
    
    /**
     * Looks up the library child at the given path, relative to the root library.
     * @param path
     * @return the library child at this location
     */
    protected MinetraLibraryChildIf getByPath(String path) {
        return session.getDatabase().getRoot().getByPath(path);
    }

    
    /**
     * Called once per configured database inside an open transaction; execute commits and closes
     * the session afterwards.
     */
    public abstract void minetraExecute(Database database);

    public void setMinetraSession(MinetraSessionIf session) {
        this.session = session;
    }

    public MinetraSessionIf getSession() {
        return this.session;
    }

    
    //
    // Some useful helper methods
    //
    
    protected MinetraLibraryIf getLibraryFromPath (String libPath) {
        MinetraLibraryChildIf obj = getByPath(libPath);
        // 201 is the node type of a library
        if (obj == null || obj.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
            // Also thrown when nothing exists at the path.
            throw new BuildException(getResource (20255, libPath));
        } else {
            return (MinetraLibraryIf) obj;
        }
    }
}
