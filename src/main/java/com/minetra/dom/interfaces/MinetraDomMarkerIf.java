package com.minetra.dom.interfaces;

/**
 * Empty package-private marker interface.
 */
interface MinetraDomMarkerIf {
}
