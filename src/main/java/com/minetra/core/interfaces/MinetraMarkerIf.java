package com.minetra.core.interfaces;

/**
 * Empty package-private marker interface.
 */

interface MinetraMarkerIf {
}
