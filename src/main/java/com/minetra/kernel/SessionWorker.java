/*
 * Worker that drains objects on its own thread inside one server session and runs each object in a
 * separate transaction, committed on success and rolled back otherwise. The constructor builds and
 * configures the session on the creating thread, then leaves it so that run can join it on the
 * worker thread. Subclasses supply only cleanEntry.
 */
package com.minetra.kernel;

abstract class SessionWorker<T> extends Worker<T> {

    SessionWorker(LocalServer server, String name) {
        super(server, name);
        this.session = server.createSession();
        session.setSessionName(name);
        session.setPrimaryDatabaseAndUser(0L, 0, null, false, false);
        session.leave();
    }

    @Override
    public final void run() {
        try {
            session.join();
            for (;;) {
                T object = takeNext();
                if (object == null)
                    break;

                runInTransaction(object);
            }
        } finally {
            markTerminated();
        }
    }

    private void runInTransaction(T object) {
        try {
            session.begin();
            handle(object);
            session.commit(0);
        } finally {
            if (session.isOpen()) {
                session.rollback();
            }
        }
    }

    @Override
    final void handle(T object) {
        cleanEntry(session, object);
    }

    abstract void cleanEntry(TransactionSession session, T object);

    private final TransactionSession session;
}
