/*
 * Supplies sessions logged in as the superuser on the admin frame's driver. With no remembered
 * password, it prompts with a password dialog until a login succeeds or the dialog is dismissed. A
 * successful prompt stores the password and the dialog's remember choice. With a remembered
 * password, it connects directly, and an authentication error clears the flag so the next call
 * prompts again; reset also clears it. init must run first, because it fetches the driver and
 * registers this service as one of its users.
 */
package com.minetra.adminclient.services;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.adminclient.AdminUtils;
import com.minetra.adminclient.DriverRegistry;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.dialogs.MinetraPasswordInputDialog;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import javax.swing.WindowConstants;

/**
 * Provides access to a MinetraSession as superuser.
 */
public class MinetraSuperuserSessionService extends MinetraService implements MinetraSuperuserSessionServiceIf {
    private static final String SUPERUSER_NAME = "superuser";
    private MinetraDriverIf driver;
    /**
     * Password of the last successful prompted login; used only while rememberPassword is true.
     */
    private char[] superuserPassword;
    private boolean rememberPassword = false;

    MinetraSuperuserSessionService() {

    }

    /*
     * Asks for the superuser password until the login succeeds or the dialog is cancelled.
     */
    private MinetraSessionIf getAuthenticateSuperuserSession() {
        boolean tryingToLogin = true;
        // One session is created up front and reused for every attempt in the loop.
        MinetraSessionIf session = driver.createSession();
        while (tryingToLogin) {
            final MinetraPasswordInputDialog passwordDialog = getSuperuserPasswordDialog();
            final int result = passwordDialog.execute();
            // Result 0 is treated as confirmation; any other result ends the loop and returns the
            // session without connecting it.
            if (result == 0) {
                try {
                    session.connect(SUPERUSER_NAME, String.valueOf(passwordDialog.getPasswordValue()), null);
                    this.superuserPassword = passwordDialog.getPasswordValue();
                    this.rememberPassword = passwordDialog.isRememberSuperuserPassword();
                    tryingToLogin = false;
                } catch (MinetraException e) {
                    // A wrong password shows the message and prompts again; any other error clears
                    // the remember flag and propagates to the caller.
                    if (e.getErrorCode() == MinetraException.AUTHENTICATION_ERROR) {
                        MinetraMessageDialog.showErrorMessage(e.getMessage());
                    } else {
                        this.rememberPassword = false;
                        throw e;
                    }
                }
            } else {
                tryingToLogin = false;
            }
        }
        return session;
    }

    private MinetraPasswordInputDialog getSuperuserPasswordDialog() {
        // Each attempt opens a new 300 by 120 dialog that is disposed when closed.
        final MinetraPasswordInputDialog passwordDialog = new MinetraPasswordInputDialog("Enter superuser password", "");
        passwordDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        AdminUtils.setPreferredWidthOf(passwordDialog, 300);
        AdminUtils.setPreferredHeightOf(passwordDialog, 120);
        return passwordDialog;
    }

    @Override
    public MinetraSessionIf getSuperUserSession() {
        // A remembered password skips the dialog entirely.
        if (rememberPassword) {
            MinetraSessionIf session = driver.createSession();
            try {
                session.connect(SUPERUSER_NAME, String.valueOf(superuserPassword), null);
                return session;
            } catch (MinetraException e) {
                // Only an authentication failure clears the flag so the next call prompts again;
                // every error is rethrown either way.
                if (e.getErrorCode() == MinetraException.AUTHENTICATION_ERROR) {
                    MinetraMessageDialog.showErrorMessage(e.getMessage());
                    rememberPassword = false;
                }
                throw e;
            }
        } else {
            return getAuthenticateSuperuserSession();
        }
    }

    @Override
    public void init() {
        driver = AdminMainFrame.getDriver();
        DriverRegistry.registerDriverUser(driver, this);
    }

    @Override
    public void dispose() {
        // Undoes the registration made in init.
        DriverRegistry.unregisterDriverUser(driver, this);
    }

    @Override
    public ServiceMultiplicity getServiceMultiplicity() {
        // Singleton, so every factory caller shares the remembered password and its flag.
        return ServiceMultiplicity.Singelton;
    }

    @Override
    public void reset() {
        // The stored password is kept but no longer used, so the next call prompts.
        rememberPassword = false;
    }
}
