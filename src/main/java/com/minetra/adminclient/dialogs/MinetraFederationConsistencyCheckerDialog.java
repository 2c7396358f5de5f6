/*
 * Checks the consistency of the whole federation. The federation-checker base class collects the
 * options and supplies the checker, and this subclass only forwards the full option set to
 * checkFederationConsistency in one call.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;

import java.util.Set;

/**
 * A dialog that checks the consistency of the whole federation.
 */
public class MinetraFederationConsistencyCheckerDialog extends MinetraBasicFederationCheckerDialog {
    private static final long serialVersionUID = 1L;

    MinetraFederationConsistencyCheckerDialog(String title) {
        super(title, false);
    }

    @Override
    protected void checkConsistency(MinetraFederationConsistencyCheckerIf checker,
            Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options) {
        checker.checkFederationConsistency(options);
    }
}
