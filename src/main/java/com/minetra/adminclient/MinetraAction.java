/*
 * Wraps AbstractAction so that subclasses implement minetraActionPerformed, which may throw, while
 * the final actionPerformed shows any Exception in a message dialog. The constructors chain from
 * the richest down to the plainest, and each one adds a single property.
 */
package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraMessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Base of the actions of the admin client: a named action, with an optional mnemonic (given as
 * the character code of the letter, for example 110 for 'n'), icon and tool tip. An exception
 * thrown by {@link #minetraActionPerformed(ActionEvent)} is shown to the user.
 */
public abstract class MinetraAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public MinetraAction(String name) {
        super(name);
        // The name also serves as the action command.
        putValue(Action.ACTION_COMMAND_KEY, name);
    }

    public MinetraAction(String name, int mnemonic) {
        this(name);
        // A mnemonic of 0 means none; any other value is a character code, which
        // KeyEvent.getExtendedKeyCodeForChar turns into a key code.
        if (mnemonic != 0) {
            putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(mnemonic));
        }
    }

    public MinetraAction(String name, int mnemonic, Icon icon) {
        this(name, mnemonic);
        // A null icon leaves the action without a SMALL_ICON.
        if (icon != null) {
            putValue(Action.SMALL_ICON, icon);
        }
    }

    public MinetraAction(String name, Icon icon, String toolTip, int mnemonic) {
        this(name, mnemonic, icon);
        putValue(Action.SHORT_DESCRIPTION, toolTip);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Only Exception is caught, so Errors still propagate to the event thread.
        try {
            minetraActionPerformed(e);
        } catch (Exception ex) {
            MinetraMessageDialog.showException(ex);
        }
    }

    protected abstract void minetraActionPerformed(ActionEvent e) throws Exception;
}
