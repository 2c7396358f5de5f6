/*
 * A JFileChooser with a title that opens in the folder above the stored backupdir path. If no
 * backupdir is stored, it uses the folder above the current bootstrap file, both read from the
 * admin properties.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminProperties;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser with a title that starts in the directory of the last backup or bootstrap file
 * the admin client used.
 */
public class EFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public EFileChooser(String title) {
        super(startDirectory());
        setDialogTitle(title);
    }

    private static File startDirectory() {
        String last = AdminProperties.getProperty("com.minetra.adminclient.backupdir");
        if (last == null) {
            last = AdminProperties.getProperty("com.minetra.adminclient.bootstrap");
        }
        // The stored path is made absolute before its parent is taken, so a bare name like
        // "boot.xml" yields the working directory rather than null. A null result makes
        // JFileChooser start in its default directory.
        File dir = last == null ? null : new File(last).getAbsoluteFile().getParentFile();
        return dir != null && dir.isDirectory() ? dir : null;
    }
}
