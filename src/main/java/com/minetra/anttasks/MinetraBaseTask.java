/*
 * Base for the Ant tasks. It checks the running Ant version once when the class loads, adds a
 * quiet switch, and turns numeric message ids into localized text through a resource bundle and
 * MessageFormat.
 */
package com.minetra.anttasks;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Task;

public abstract class MinetraBaseTask extends Task {

    private static final int[] MIN_ANT_VERSION = {1, 8, 0};
    private static final String MIN_ANT_VERSION_STRING = "1.8.0";

    public static void checkAntVersion() {
        final String antVersion = Main.getAntVersion();
        // matches() needs the whole version string to be a non-digit prefix followed by dotted
        // numbers; any other form skips the check.
        final Pattern pattern = Pattern.compile("^[^0-9]+((\\d+\\.)+\\d+)");
        final Matcher matcher = pattern.matcher(antVersion);

        if (matcher.matches()) {
            final String version = matcher.group(1);
            final String[] parts = version.split("\\.");
            // Compares part by part against 1.8.0 over the shorter length. For example, 1.9.4
            // passes (1≥1, 9≥8, 4≥0), while 1.7.1 throws at 7<8.
            for (int i = 0; i < MIN_ANT_VERSION.length && i < parts.length; i++) {
                final int versionPart = Integer.parseInt(parts[i]);
                if (versionPart < MIN_ANT_VERSION[i]) {
                    throw new BuildException(String.format("Ant Version incompatible with xDB version, required at least %s, but was %s", MIN_ANT_VERSION_STRING, version));
                }
            }
        }
    }

    static {
        // Runs once at class load, so an Ant that is too old fails before any task executes.
        checkAntVersion();
    }

    private boolean quiet;
    private final ResourceBundle bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

    public void setQuiet(final boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    @Override
    public void log(String msg) {
        // Every int-based log overload goes through here, so quiet silences them all.
        if (!isQuiet()) {
            super.log(msg);
        }
    }

    protected void log(int resource) {
        this.log(this.getResource(resource));
    }

    protected void log(int resource, String parameter) {
        this.log(this.getResource(resource, parameter));
    }

    protected void log(int resource, Object[] args) {
        this.log(this.getResource(resource, args));
    }

    protected String getResource(String resource) {
        return bundle.getString(resource);
    }

    protected String getResource(int resource) {
        return bundle.getString(MinetraAntResourceBundle.asString(resource));
    }

    protected String getResource(int resource, Object... arguments) {
        String message = getResource(resource);
        return MessageFormat.format(message, arguments);
    }

    protected static boolean getBoolean(String booleanString) {
        // Case-insensitive true, yes or on give true, and anything else gives false; a null
        // argument throws NullPointerException.
        return (booleanString.equalsIgnoreCase("true") || booleanString.equalsIgnoreCase("yes") || booleanString.equalsIgnoreCase("on"));
    }

    public void require(
            final Object option,
            final String optionName
    ) {
        // Only null is rejected; an empty string passes.
        if (option == null) {
            throw new org.apache.tools.ant.BuildException(this.getResource(20000, optionName));
        }
    }
}
