/*
 * Gives the two points that bound a range, its start and its end.
 */
package com.minetra.dom.interfaces;

/**
 * The stretch of the repository between two points.
 */
public interface MinetraRangeIf extends MinetraLocationIf {

    MinetraPointIf getStartPoint();

    MinetraPointIf getEndPoint();
}
