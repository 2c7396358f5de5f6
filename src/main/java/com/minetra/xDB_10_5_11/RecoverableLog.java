/*
 * Declares an empty package-private interface with no methods.
 */
package com.minetra.xDB_10_5_11;

interface RecoverableLog {
}
