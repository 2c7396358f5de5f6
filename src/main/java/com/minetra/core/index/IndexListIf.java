package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Interface for the index list node.
 */
public interface IndexListIf extends MinetraIndexListIf
{
}
