package com.minetra.core.interfaces;

/**
 * A callback procedure to be used when restoring a backup of a federation, standalone db or library, starting from
 * MinetraFederationFactoryIf.restoreLibrary or MinetraFederationFactoryIf.restoreFederation.
 *
 */
public interface MinetraRestoreCallbackIf {
    /**
     * called for each item from an backup that should be restored.
     *
     * @param item a library path, segment name or any other identifier that was present in the backup.
     * @return true if it should be overwritten.
     */
    public boolean overwrite(String item);
}
