package com.minetra.xDB_10_5_11;

/**
 * Collation that compares strings by their UTF-16 code units.
 */
public final class CodeUnitCollation
        extends BaseCollation {
    private static final CodeUnitCollation instance = new CodeUnitCollation();

    private CodeUnitCollation() {
    }

    public static CodeUnitCollation getInstance() {
        return instance;
    }


    /**
     * String.compareTo orders by UTF-16 code units, not by code points.
     */
    @Override
    public int compare(String arg0, String arg1) {
        return arg0.compareTo(arg1);
    }
}
