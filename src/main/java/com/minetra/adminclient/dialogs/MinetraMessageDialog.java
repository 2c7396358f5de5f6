/*
 * Shows modal error boxes through JOptionPane. The variants without a parent use the main frame,
 * and exceptions are shown by their message text.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminMainFrame;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Error messages of the admin client, shown over the given window or else over the main window.
 */
public final class MinetraMessageDialog {

    private MinetraMessageDialog() {
    }

    public static void showErrorMessage(String message) {
        showErrorMessage(AdminMainFrame.getInstance(), message);
    }

    public static void showErrorMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showException(Throwable exception) {
        showException(AdminMainFrame.getInstance(), exception);
    }

    /**
     * Shows the message of the exception, or its class name when it has none.
     */
    public static void showException(Component parent, Throwable exception) {
        String message = exception.getMessage();
        // An exception with a null or empty message, such as new RuntimeException(), shows its
        // class name instead, so the box is never blank.
        if (message == null || message.length() == 0) {
            message = exception.getClass().getName();
        }
        showErrorMessage(parent, message);
    }
}
