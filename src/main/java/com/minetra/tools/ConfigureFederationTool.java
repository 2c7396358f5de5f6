/*
 * Changes federation-wide settings through a superuser session with a write transaction. The new
 * license key and the new superuser password are each optional and are applied independently.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class ConfigureFederationTool extends SessionTool {

    protected ConfigureFederationTool() {
        super("change federation settings (superuser password, license key)", true, SUPERUSER);
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OptionDeclaration.SU_PASSWD_OPTION, "new superuser password");
        addValueOption(OptionDeclaration.LICENSEKEY_OPTION, "new license key");
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) {
        // Each setting is applied only when its option was given, license key first. With neither
        // option the command changes nothing and prints nothing. SessionTool commits after this
        // method returns.
        MinetraFederationIf ffm = session.getFederation();
        String newLicenseKey = context.getOptionValue(OptionDeclaration.LICENSEKEY_OPTION);
        if (newLicenseKey != null) {
            ffm.setLicenseKey(newLicenseKey);
            context.getOut().println("Updated licensekey");
        }
        String newSuPwd = context.getOptionValue(OptionDeclaration.SU_PASSWD_OPTION);
        if (newSuPwd != null) {
            ffm.setSuperUserPassword(newSuPwd);
            context.getOut().println("Updated superuser password");
        }
    }

    @Override
    String getCommandName() {
        return "configure-federation";
    }
}
