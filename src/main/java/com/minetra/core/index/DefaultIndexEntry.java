/*
 * Concrete AnalyzerEntry at a page slot, adding no behavior of its own.
 */
package com.minetra.core.index;

final class DefaultIndexEntry
    extends AnalyzerEntry
{
    public DefaultIndexEntry(com.minetra.kernel.Page page, int slot)
    {
        super(page, slot);
    }
}
