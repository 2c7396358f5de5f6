/*
 * Creates a federation at a local bootstrap path and then optionally stores a license key in it.
 * execute validates the path, settles the page size and builds a log configuration named "primary"
 * from the comma-separated log directories. It then creates the federation through the user
 * actions with the superuser password. setLicense opens its own session on the new federation as
 * superuser, so it can only run after creation has succeeded.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.anttasks.util.FederationSupport;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.LogConfiguration;
import com.minetra.util.Strings;

import java.io.File;
import java.util.List;

import static com.minetra.tools.OptionDeclaration.FEDERATION_OPTION;
import static com.minetra.tools.OptionDeclaration.LICENSEKEY_OPTION;
import static com.minetra.tools.OptionDeclaration.LOGDIR_OPTION;
import static com.minetra.tools.OptionDeclaration.PAGESIZE_OPTION;
import static com.minetra.tools.OptionDeclaration.SU_PASSWD_OPTION;

/**
 * Tool to create a new federation at a specified location.
 * <p>
 * A primary log configuration is created from the given log directories; if the page size is not supplied,
 * 4096 is used. If a license key is given, it is set on the new federation.
 */
public class MinetraCreateFederation extends CommandLineClient {

    public MinetraCreateFederation() {
        super("create a federation");
    }

    @Override
    boolean usesFederation() {
        return true;
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredValueOption(FEDERATION_OPTION, "bootstrap file path");
        addValueOption(LOGDIR_OPTION, "comma separated list of transaction log files directories for the primary" +
                        " server node. The first one in the list represents the primary log directory." +
                        " If not specified, a single log directory for the node will be created in default location.");
        addTypedOptionWithClass(PAGESIZE_OPTION, "federation pagesize", Integer.class);
        addValueOption(LICENSEKEY_OPTION, "license key");
        addRequiredValueOption(SU_PASSWD_OPTION, "initial superuser password");
    }

    @Override
    protected void execute(CommandContext context) throws Exception {
        // get the bootstrapfile path
        final String bootstrapFile = context.getRequiredOption(FEDERATION_OPTION);

        // Only a local file path is accepted; a value with the "minetra:" prefix is rejected before
        // anything is created.
        if (bootstrapFile.startsWith("minetra:")) {
            throw new MinetraToolException("Expected the local file path of a federation, got " + bootstrapFile);
        }

        // An explicit --pagesize is read through getIntOptionOrZero; without the option the page
        // size is 4096.
        int pagesize;
        if (context.getOptionValue(PAGESIZE_OPTION) != null) {
            pagesize = context.getIntOptionOrZero(PAGESIZE_OPTION);
        } else {
            pagesize = 4096;
        }

        String passwd = context.getRequiredOption(SU_PASSWD_OPTION);

        final String logPathsList = context.getOptionValue(LOGDIR_OPTION);

        // Without --log the list ends up empty rather than null; otherwise it holds the entries of
        // the comma-separated value in their given order.
        final String[] logPathsArray = logPathsList == null
                ? null
                : Strings.splitTrim(logPathsList);

        final List<String> logPaths = logPathsArray == null
                ? Lists.<String>newArrayList()
                : Lists.<String>newArrayList(logPathsArray);

        final MinetraLogConfigurationIf logConfig = new LogConfiguration("primary", logPaths);

        createUserActions(context).createFederation(bootstrapFile, logConfig, null, pagesize, passwd);

        final String license = context.getOptionValue(LICENSEKEY_OPTION);

        // Runs after creation because it connects to the federation just created; it does nothing
        // when --licensekey is absent.
        setLicense(license,bootstrapFile,passwd);

        // Prints the absolute path, so a relative -f value is shown resolved against the working
        // directory.
        context.verbose("Created federation at " + new File(bootstrapFile).getAbsolutePath());
    }
    
    /**
     * Connects as "superuser" with the given password, sets the key in one transaction and
     * commits. The finally block terminates the session and closes the driver whether the connect,
     * the key update or the commit fails, and any exception still propagates after that cleanup.
     */
    public static void setLicense(String license, String bootstrapFile, String passwd) {
        if (license != null) {
            MinetraDriverIf driver = FederationSupport.getInstance().getDriver(bootstrapFile);
            MinetraSessionIf session = driver.createSession();
            try {
                session.connect("superuser", passwd, null);
                session.begin();
                MinetraFederationIf federation = session.getFederation();
                federation.setLicenseKey(license);
                session.commit();
            } finally {
                session.terminate();
                driver.close();    
            }
        }
    }
    
    @Override
    String getCommandName() {
        return "create-federation";
    }
}
