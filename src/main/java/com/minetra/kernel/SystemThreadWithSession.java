package com.minetra.kernel;

/**
 * A system thread that automatically owns a {@link TransactionSession}.
 * The session is automatically joined when this thread runs.
 *
 * @param <T> the type of object that this thread knows how to process
 */

abstract class SystemThreadWithSession<T> extends SystemThread<T> {

    private final TransactionSession session;

    /**
     * Creates a system thread together with its own session.
     * @param theServer the server to which this thread belongs
     * @param name the name of the thread
     */
    SystemThreadWithSession(LocalServer theServer, String name) {
        super(theServer, name);
        session = theServer.createSession();
        session.setSessionName(name);
        session.setPrimaryDatabaseAndUser(0L, 0, null, false, false);
        // The constructor runs on the creating thread, so the session is left here and joined by
        // the worker in run.
        session.leave();
    }

    /**
     * Waits for a next object to be processed, then processes it, waits for the
     * next object, etc... Terminates (gracefully) when there are no more
     * objects to process.
     */
    @Override
    public final void run() {
        try {
            // Joined on the worker thread itself, before any object is processed.
            session.join();
            T object;
            while ((object = waitForObjectToProcess()) != null) {
                // An exception from processing ends the loop and with it the thread.
                processInTransaction(object);
            }
        } finally {
            terminateThread();
        }
    }

    /**
     * Decorates the processObject method such that it opens and closes a
     * transaction.
     */
    private void processInTransaction(T object) {
        try {
            session.begin();
            processObject(object);
            // If processObject or commit throws, the transaction is still open and the finally
            // block rolls it back. Rollback happens only while a transaction remains open.
            session.commit(0);
        } finally {
            if (session.isOpen()) {
                session.rollback();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.minetra.kernel.SystemThread#processObject(java.lang.Object)
     */
    @Override
    final void processObject(T object) {
        processObject(session, object);
    }

    /**
     * Processes an object reached through this method:
     * {@link #getObjectToProcess}. This method is invoked after
     * {@link #session} was joined and after a transaction was opened. When the
     * method terminates, the currently running transaction will be closed
     * again. If no aborting exception was thrown, the transaction will be
     * committed.
     */
    abstract void processObject(TransactionSession session, T object);

}
