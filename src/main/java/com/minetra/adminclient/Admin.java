package com.minetra.adminclient;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main class of the xDB graphical admin client application.
 */
public final class Admin {

    /**
     * Private constructor.
     */
    private Admin() {
    }

    /**
     * Main method of the admin client.
     * 
     * @param args
     *            command-line arguments
     */
    public static void main(String[] args) {
        // These properties are read when the AWT toolkit starts, so they must be set before any
        // look and feel or frame is created.
        if (OSXAdapter.IS_MAC_OS_X) {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "xDB Admin");
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        // Set the platform's look and feel.
        try {
            String defaultlaf = System.getProperty("swing.defaultlaf");
            // An explicit swing.defaultlaf takes precedence; Nimbus is tried only when it is unset
            // or empty.
            if (defaultlaf != null && defaultlaf.length() > 0) {
                UIManager.setLookAndFeel(defaultlaf);
            } else {
                try {
                    UIManager.put("control",new Color(255,255,255));
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
                }
                catch (final UnsupportedLookAndFeelException e) {
                    // If Nimbus is not supported, the platform look and feel is used instead. Any
                    // other failure reaches the outer catch, is only printed, and the application
                    // still starts.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            }
        } catch (Exception ex) {
            System.err.println("Unable to set look and feel: " + ex.getMessage());
        }

        // Start the application.
        AdminMainFrame mainFrame = AdminMainFrame.build();
        mainFrame.setVisible(true);
        mainFrame.validate();
    }

}
