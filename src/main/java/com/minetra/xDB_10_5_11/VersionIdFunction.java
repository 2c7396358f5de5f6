/*
 * Plugs into VersionContextFunction, which checks the single node argument and finds its instance
 * version, then calls versionValue; versionValue passes the version to toIdValue, which wraps its
 * id in a StringValue.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Returns the id of the argument node's instance version as a string.
 */
public class VersionIdFunction extends VersionContextFunction {

    @Override
    public SequenceType[] getSignatures(int argc) {
        return argTypes;
    }

    protected StringValue toIdValue(MinetraVersionIf version) {
        return new StringValue(version.getId());
    }

    @Override
    protected XQueryValue versionValue(MinetraVersionIf version) {
        return toIdValue(version);
    }

    private static final SequenceType[] argTypes = {
            SequenceType.nodeType(XQueryValueIf.NODE, (short) 0)
    };

    public VersionIdFunction() {
    }
}
