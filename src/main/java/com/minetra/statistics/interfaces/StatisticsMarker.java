/*
 * Declares an empty interface visible only within its package.
 */
package com.minetra.statistics.interfaces;

interface StatisticsMarker {}
