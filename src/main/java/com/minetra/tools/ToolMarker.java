/*
 * Has no members; a type implements it only to mark itself.
 */
package com.minetra.tools;

interface ToolMarker {
}
