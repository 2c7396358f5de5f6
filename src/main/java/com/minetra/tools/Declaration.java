/*
 * Contract for an item shown by display name that carries a password flag.
 */
package com.minetra.tools;

interface Declaration {
   String getDisplayName();

   boolean isPassword();
}
