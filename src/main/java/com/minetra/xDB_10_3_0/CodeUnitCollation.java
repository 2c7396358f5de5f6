/*
 * Singleton collation that orders strings by UTF-16 code unit through String.compareTo, and
 * inherits exact substring tests from StringCollationBase.
 */
package com.minetra.xDB_10_3_0;

public final class CodeUnitCollation extends StringCollationBase
{
    private static final CodeUnitCollation INSTANCE = new CodeUnitCollation();

    private CodeUnitCollation()
    {
    }

    public static CodeUnitCollation getInstance()
    {
        return INSTANCE;
    }

    @Override
    public int compare(String a, String b)
    {
        // compare string, code unit by code unit.
        return a.compareTo(b);
    }
}
