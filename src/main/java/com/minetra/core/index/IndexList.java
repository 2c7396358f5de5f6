package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Adds nothing to MinetraIndexListIf; its body is empty.
 */
public interface IndexList extends MinetraIndexListIf
{
}
