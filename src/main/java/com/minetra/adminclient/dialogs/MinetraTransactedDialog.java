/*
 * Adds to the base dialog a fixed session handed in by whoever opens it, so subclass actions work
 * against that session. The owner window is always the main frame.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * A dialog that works in the session (and its transaction) of the part of the admin client that
 * opens it.
 */
public abstract class MinetraTransactedDialog extends MinetraDialog {
    private static final long serialVersionUID = 1L;

    private final MinetraSessionIf session;

    protected MinetraTransactedDialog(String title, MinetraSessionIf session) {
        super(title);
        this.session = session;
    }

    protected MinetraSessionIf getSession() {
        return session;
    }
}
