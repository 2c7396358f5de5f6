/*
 * Ant container task that opens one database session and runs its nested Minetra tasks inside it.
 * The database comes from a reference or a nested element. Execute initialises the driver if
 * needed, then creates, joins, connects and begins the session. It hands the session to each
 * nested task in order, commits once, and tears the session down in the finally block.
 */
package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;

public class AntSession extends MinetraBaseTask implements TaskContainer {

  private MinetraSessionIf session;
  private Database database;
  /**
   * Nested tasks in the order Ant added them; execute runs them in this order.
   */
  private final Vector<Task> tasks = new Vector<Task>();

  @Override
  public void addTask(
    Task t
  ) {
    this.tasks.addElement(t);
  }

  public void setDatabaseRef(
    final Reference r
  ) {
    // Whichever of this and addDatabase is called last decides the database.
    this.database = (Database) r.getReferencedObject(this.getProject());
  }

  public void addDatabase(
    final Database database
  ) {
    this.database = database;
  }

  @Override
  public void execute()
    throws org.apache.tools.ant.BuildException {
    this.require(this.database, "databaseref");

    final MinetraDriverIf driver = FederationSupport.getInstance().getDriver(this.database.getBootstrap());

    try {
      if (!driver.isInitialized()) {
        // Initialised only when not yet running; an already initialised driver is reused as is.
        driver.init(1024);
      }

      this.session = driver.createSession();

      this.session.join();
      this.session.connect(this.database.getUser(), this.database.getPassword(), this.database.getName());

      this.session.begin();

      Task t;

      for (final Enumeration<Task> enumeration = this.tasks.elements(); enumeration.hasMoreElements(); ) {
        t = enumeration.nextElement();

        // Only children that Ant hands over as UnknownElement are run. Any other child is skipped.
        // A configured task that is not an MinetraTask fails the cast.
        if (t instanceof UnknownElement) {
          ((UnknownElement) t).maybeConfigure();
          // getTask can return null when the element yields no task, and such children are
          // skipped.
          t = ((UnknownElement) t).getTask();

          if (t == null) {
            continue;
          }

          MinetraTask task = (MinetraTask) t;
          task.setMinetraSession(this.session);
          task.minetraExecute(this.database);
        }
      }

      this.session.commit();
    }
    catch (final MinetraException e) {
      throw new org.apache.tools.ant.BuildException(e.getMessage(), e);
    }
    finally {
      // Runs on success and on failure: an open transaction is rolled back, then the session is
      // disconnected and terminated.
      if (this.session != null) {
        if (this.session.isOpen()) {
          this.session.rollback();
        }

        if (this.session.isConnected()) {
          this.session.disconnect();
        }

        this.session.terminate();
        this.log(20500);
      }
    }
  }
}
