package com.minetra.dom.xlink.interfaces;

/**
 * Empty package-private marker interface.
 */
interface MinetraXLinkMarkerIf {
}
