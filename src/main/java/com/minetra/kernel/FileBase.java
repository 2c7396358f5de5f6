package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;

/**
 * Leaves getFileSize and the rest of MinetraFileIf to subclasses.
 */
abstract public class FileBase implements MinetraFileIf {

    public abstract long getFileSize();
}
