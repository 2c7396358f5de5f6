package com.minetra.core.index;

/**
 * Index state checking methods.
 */
interface IndexStateCheck
{
    /**
     * These are read-only state queries; none of them changes the index.
     */
    public boolean storesTextLength();
    public boolean storesPositions();
    public boolean storesVersionInfo();
}
