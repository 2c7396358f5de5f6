/*
 * Supplies OptionUsagePrinter with a declaration's display name and whether its value must be
 * masked.
 */
package com.minetra.tools;

interface OptionDeclarationBase {
    String getDisplayName();

    boolean isSecret();
}
