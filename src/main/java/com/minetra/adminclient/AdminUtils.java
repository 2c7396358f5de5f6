package com.minetra.adminclient;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.UnitsUtil;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.text.Normalizer;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Contains application-wide utility functionality.
 */
public final class AdminUtils {

    /**
     * Text indicating an unlimited size, which is represented by the zero
     * value.
     */
    public static final String UNLIMITED_SIZE_INDICATOR = "0 (unlimited)";

    /**
     * Private constructor.
     */
    private AdminUtils() {
    }

    /**
     * Converts the given number of bytes into a human-readable string.
     * 
     * @param value
     *            number of bytes
     * @param zeroIsUnlimited
     *            indicates if a zero value should be interpreted as an
     *            unlimited size
     * @return a human-readable string representation
     */
    public static String toHumanReadableString(long value,
            boolean zeroIsUnlimited) {
        // Zero is handled here and never reaches UnitsUtil, so a caller can show it either as "0"
        // or as the unlimited indicator.
        if (value == 0) {
            if (zeroIsUnlimited) {
                return UNLIMITED_SIZE_INDICATOR;
            } else {
                return "0";
            }
        } else {
            return UnitsUtil.bytesToHumanReadableString(value);
        }
    }

    /**
     * Gets the names of all nodes, optionally only those that are alive.
     * 
     * @param driver
     *            the Minetra driver
     * @param session
     *            the session
     * @param checkLiveness
     *            flag indicating whether liveness needs to be checked
     * @return the node names, with "primary" first
     */
    public static Object[] getAllNodes(MinetraDriverIf driver,
            MinetraSessionIf session, boolean checkLiveness) {
        // The returned array always has one more slot than there are node servers. Slot 0 holds
        // "primary" and slot i + 1 corresponds to list entry i.
        List<MinetraNodeServerInfoIf> nodesList = driver.getAllNodeServerInfo();
        int size = nodesList.size();

        // The primary node is always added at the beginning.
        Object[] allNodes = new Object[size + 1];
        allNodes[0] = "primary";
        for (int i = 0; i < size; ++i) {
            boolean addNode = true;
            // With liveness checking on, a node that is not alive leaves its slot null instead of
            // shifting later names forward.
            if (checkLiveness) {
                addNode = session.isNodeAlive(nodesList.get(i).getNodeName());
            }
            if (addNode) {
                allNodes[i + 1] = nodesList.get(i).getNodeName();
            }
        }
        return allNodes;
    }

    /**
     * Gets the names of all nodes, optionally only those that are alive.
     * 
     * @param federation
     *            federation on which the set of nodes needs to be computed
     * @param checkLiveness
     *            flag indicating whether liveness needs to be checked
     * @return the node names, with "primary" first
     */
    public static Object[] getAllNodes(MinetraFederationIf federation,
            boolean checkLiveness) {
        // Same layout as the driver-based overload, but liveness is asked of the federation rather
        // than of a session.
        List<MinetraNodeServerInfoIf> nodesList = federation.getAllNodeServerInfo();
        int size = nodesList.size();

        // The primary node is always added at the beginning.
        Object[] allNodes = new Object[size + 1];
        allNodes[0] = "primary";
        for (int i = 0; i < size; ++i) {
            boolean addNode = true;
            if (checkLiveness) {
                addNode = federation.isNodeAlive(nodesList.get(i).getNodeName());
            }
            if (addNode) {
                allNodes[i + 1] = nodesList.get(i).getNodeName();
            }
        }
        return allNodes;
    }

    /**
     * Convenience method to set the preferred width of the given component,
     * keeping its preferred height.
     * 
     * @param component
     *            component for which the preferred width should be set
     * @param newWidth
     *            new preferred width of the given component
     */
    public static void setPreferredWidthOf(JComponent component, int newWidth) {
        // The returned Dimension is changed and set back as the preferred size. From then on the
        // size is fixed and no longer computed by the UI delegate.
        Dimension preferredSize = component.getPreferredSize();
        preferredSize.setSize(newWidth, (int) preferredSize.getHeight());
        component.setPreferredSize(preferredSize);
    }

    /**
     * Convenience method to set the preferred width of the given {@link JDialog},
     * keeping its preferred height.
     *
     * @param component
     *            dialog for which the preferred width should be set
     * @param newWidth
     *            new preferred width of the given component
     */
    public static void setPreferredWidthOf(JDialog component, int newWidth) {
        // JDialog is not a JComponent, so it needs its own overload.
        Dimension preferredSize = component.getPreferredSize();
        preferredSize.setSize(newWidth, (int) preferredSize.getHeight());
        component.setPreferredSize(preferredSize);
    }

    /**
     * Convenience method to set the preferred height of the given component,
     * keeping its preferred width.
     *
     * @param component
     *            component for which the preferred height should be set
     * @param newHeight
     *            new preferred height of the given component
     */
    public static void setPreferredHeightOf(JComponent component, int newHeight) {
        Dimension preferredSize = component.getPreferredSize();
        preferredSize.setSize((int) preferredSize.getWidth(), newHeight);
        component.setPreferredSize(preferredSize);
    }

    /**
     * Convenience method to set the preferred height of the given {@link JDialog},
     * keeping its preferred width.
     *
     * @param component
     *            dialog for which the preferred height should be set
     * @param newHeight
     *            new preferred height of the given component
     */
    public static void setPreferredHeightOf(JDialog component, int newHeight) {
        Dimension preferredSize = component.getPreferredSize();
        preferredSize.setSize((int) preferredSize.getWidth(), newHeight);
        component.setPreferredSize(preferredSize);
    }

    /**
     * Convenience method to set the preferred size of the given component to
     * the given values.
     * 
     * @param component
     *            component for which the preferred size should be set
     * @param newWidth
     *            new preferred width of the given component
     * @param newHeight
     *            new preferred height of the given component
     */
    public static void setPreferredSize(JComponent component, int newWidth,
            int newHeight) {
        Dimension preferredSize = component.getPreferredSize();
        preferredSize.setSize(newWidth, newHeight);
        component.setPreferredSize(preferredSize);
    }

    /**
     * Lets the user select a file and puts its path into the given field.
     * 
     * @param parent
     *            the parent window
     * @param field
     *            the {@link JTextField} to which to assign the fileName
     * @param fileSelectionMode
     *            the file selection mode
     * @return <code>true</code> if a file was selected, <code>false</code> if
     *         the user cancelled the file chooser dialog
     */
    public static boolean browseFile(Window parent, JTextField field,
            int fileSelectionMode) {
        JFileChooser fileChooser;
        // The chooser opens at the path that is currently in the field.
        fileChooser = new JFileChooser(field.getText());

        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(fileSelectionMode);
        // The field is changed only on approval, so cancelling leaves its text as it was.
        if (fileChooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
            field.setText(fileChooser.getSelectedFile().getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets the user select a file and puts its path into the given field.
     * 
     * @param parent
     *            the parent dialog
     * @param field
     *            the {@link JTextField} to which to assign the fileName
     * @param fileSelectionMode
     *            the file selection mode
     * @return <code>true</code> if a file was selected, <code>false</code> if
     *         the user cancelled the file chooser dialog
     */
    public static boolean browseFile(Dialog parent, JTextField field,
            int fileSelectionMode) {
        JFileChooser fileChooser;
        fileChooser = new JFileChooser(field.getText());

        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(fileSelectionMode);
        if (fileChooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
            field.setText(fileChooser.getSelectedFile().getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }

    public static final class URLInfo {
        private final String host;
        private final int port;
        private final boolean ssl;

        protected String getHost() {
            return host;
        }

        protected int getPort() {
            return port;
        }

        protected boolean isSSL() {
            return ssl;
        }

        URLInfo(String host, int port, boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }

    private static final String REMOTE_PREFIX = "minetra://";

    private static final String REMOTE_SSL_PREFIX = "xhives://";

    /**
     * Returns true if the given bootstrap file path is an URL for remote access
     * through a network server.
     * 
     * @param bootstrapFilePath
     *            the path to the bootstrap file
     * 
     * @return true if the given bootstrap file path is an URL for remote access
     *         through a network server
     */
    public static boolean isRemote(String bootstrapFilePath) {
        // Both the plain and the SSL URL prefixes count as remote; anything else is treated as a
        // local file path.
        return bootstrapFilePath.startsWith(REMOTE_PREFIX) || bootstrapFilePath.startsWith(REMOTE_SSL_PREFIX);
    }

    public static URLInfo parseURL(String url) {
        boolean remote = url.startsWith(REMOTE_PREFIX);
        boolean remotessl = url.startsWith(REMOTE_SSL_PREFIX);
        if (!remote && !remotessl) {
            // A local path returns null rather than throwing, so callers must check for null.
            return null;
        }

        String address = remotessl ? url.substring(REMOTE_SSL_PREFIX.length())
        : url.substring(REMOTE_PREFIX.length());
        // url has format minetra://host:port/bootstrapfile

        int colon = address.lastIndexOf(':');
        // A value of -1 means there is no colon and 0 means an empty host; both are rejected.
        if (colon <= 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Address "
                    + address + " is not of the form host:port");
        }
        String host = address.substring(0, colon);

        int slash = address.indexOf('/', colon);
        String portstring = (slash == -1) ? address.substring(colon + 1)
        : address.substring(colon + 1, slash);
        int port;
        try {
            port = Integer.parseInt(portstring);
        } catch (NumberFormatException e) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Port in "
                    + address + " is not an integer");
        }
        return new URLInfo(host, port, remotessl);
    }

    private static boolean fileNameIsValid(File fileName) {
        try {
            // toPath() throws InvalidPathException for names the file system cannot represent;
            // that exception is the only validity test here.
            fileName.toPath();
            return true;
        } catch (InvalidPathException ipe) {
            return false;
        }
    }

    /**
     * Gets a valid, not yet existing file for the given file name.
     *
     * @param parent
     *            parent of the file name to get
     * @param fileName
     *            the default file name used to get a valid file name from
     * @return the valid file
     */
    public static File getValidFileName(String parent, String fileName) {
        // The name is split at the last dot. "a.tar.gz" becomes "a.tar" and ".gz"; a name without
        // a dot gets an empty extension.
        int idx = fileName.lastIndexOf('.');
        String name = (idx == -1) ? fileName : fileName.substring(0, idx);
        String extension = (idx == -1) ? "" : fileName.substring(idx);
        String newName = name;
        // The parent is joined by plain concatenation, so it must already end with a separator.
        File ret = new File(parent + fileName);
        if (!fileNameIsValid(ret)) {
            // Decompose accented characters
            newName = Normalizer.normalize(name, Normalizer.Form.NFD);
            // Will remove diacritics
            newName = newName.replaceAll("[^\\p{ASCII}]", "");
            // Will try to do something sensible with the rest
            newName = newName.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
        }
        int i = 0;
        // First, try with the original
        String suffix = "";
        boolean nameExists;
        // The first pass tries the name with no suffix. After that the suffix counts upward, so
        // "r.xml", "r (1).xml" and "r (2).xml" are tried in that order until one does not exist.
        do {
            ret = new File(parent + newName + suffix + extension);
            // Does it exist?
            nameExists = ret.exists();
            // If the name exists, we now add the running number
            suffix = " (" + ++i + ")";
            // And try again if the name exists
        } while (nameExists);

        return ret;
    }

}
