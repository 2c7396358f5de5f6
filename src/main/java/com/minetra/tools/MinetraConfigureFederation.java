/*
 * Superuser command that updates federation-wide settings through the session's federation object.
 * Each of the two value options is applied on its own when present, so one run can change either,
 * both or neither. MinetraDBTool connects and opens the write transaction before performAction,
 * and commits after it returns.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * change federation settings (superuser password, license key)
 */
public class MinetraConfigureFederation extends MinetraDBTool
{
    protected MinetraConfigureFederation()
    {
        // A write transaction is requested, and the fixed superuser name means no database-name
        // option is declared. connect then receives a null database name.
        super("change federation settings (superuser password, license key)", true, "superuser");
    }

    @Override
    protected void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addValueOption(OptionDeclaration.SU_PASSWD_OPTION, "new superuser password");
        addValueOption(OptionDeclaration.LICENSEKEY_OPTION, "new license key");
    }

    @Override
    protected void performAction(CommandContext context, MinetraSessionIf session)
    {
        MinetraFederationIf federation = session.getFederation();
        String licenseKey = context.get(OptionDeclaration.LICENSEKEY_OPTION);
        if (licenseKey != null) {
            federation.setLicenseKey(licenseKey);
            System.out.println("Updated licensekey");
        }
        String newSuPwd = context.get(OptionDeclaration.SU_PASSWD_OPTION);
        if (newSuPwd != null) {
            federation.setSuperUserPassword(newSuPwd);
            System.out.println("Updated superuser password");
        }
    }

    @Override
    String getCommandName()
    {
        return "configure-federation";
    }
}
