package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraFileIf;

/**
 * Base for files exposed through MinetraFileIf; subclasses supply the length.
 */
public abstract class AbstractDataFile implements MinetraFileIf {

    public abstract long getLength();

}
