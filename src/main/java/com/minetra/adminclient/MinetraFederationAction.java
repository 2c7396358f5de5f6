/*
 * Runs performAction from inside its own constructor, so a subclass's body executes while the
 * object is being built. Anonymous subclasses hand results out through captured final locals. The
 * superuser session comes from the service registered in MinetraServiceFactory, and if that
 * session is not connected, nothing runs. The finally block rolls back whatever is still open,
 * then disconnects and terminates; each step is guarded by the session's state, so it also works
 * after a commit.
 */
package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.adminclient.services.MinetraSuperuserSessionServiceIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * An operation on the federation, run as soon as it is constructed: {@link #performAction} gets
 * the federation of a superuser session in a transaction, which is committed when it returns. An
 * exception is shown to the user and the transaction rolled back; a {@link MinetraCancellation}
 * ends it silently. The session is closed afterwards in every case.
 */
public abstract class MinetraFederationAction {

    protected MinetraFederationAction() {
        final MinetraSuperuserSessionServiceIf service = (MinetraSuperuserSessionServiceIf) MinetraServiceFactory.getInstance().getService(
                MinetraSuperuserSessionServiceIf.class);
        final MinetraSessionIf session = service.getSuperUserSession();
        try {
            // When the session is not connected the action is not run, but the finally block still
            // terminates the session.
            if (!session.isConnected()) {
                // the password dialog was cancelled
                return;
            }
            session.begin();
            performAction(session.getFederation());
            // The action may end the transaction itself; committing only while the transaction is
            // open avoids ending it twice.
            if (session.isOpen()) {
                session.commit();
            }
        } catch (MinetraCancellation cancellation) {
            // nothing to do
        } catch (Exception ex) {
            MinetraMessageDialog.showException(ex);
        } finally {
            // Reached on every path, including the early return and a cancellation.
            if (session.isOpen()) {
                session.rollback();
            }
            if (session.isConnected()) {
                session.disconnect();
            }
            if (!session.isTerminated()) {
                session.terminate();
            }
        }
    }

    public abstract void performAction(MinetraFederationIf federation) throws Exception;
}
