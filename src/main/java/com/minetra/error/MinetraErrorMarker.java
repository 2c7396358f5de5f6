package com.minetra.error;

/**
 * A marker interface.
 */
interface MinetraErrorMarker
{
	/*
	 * This interface has no methods.
	 */
}
