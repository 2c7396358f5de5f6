/*
 * Prints one help line per declaration. The line has a four-space indent, the display name, and
 * the description starting at column 29 and wrapped near column 100. A "(required)" mark follows
 * for mandatory entries, and then the current value if one is given, masked when the declaration
 * is secret.
 */
package com.minetra.tools;

import java.io.PrintStream;

class OptionUsagePrinter<T extends OptionDeclarationBase> {

    protected static final int DESCRIPTION_COLUMN = 29;
    protected static final int MAX_LINE_WIDTH = 100;
    static final String ARG_LABEL = " ARG ";

    final String description;
    final T declaration;
    final boolean optional;

    OptionUsagePrinter(String description, T declaration, boolean optional) {
        this.description = description;
        this.declaration = declaration;
        this.optional = optional;
    }

    protected void printHelp(PrintStream ps, Object value) {
        ps.print("    ");

        String displayName = declaration.getDisplayName();
        ps.print(displayName);
        // For "--port" the name ends at column 10, so 19 spaces follow and the description starts
        // at column 29; a name longer than 25 characters gets no padding.
        printIndent(ps, displayName.length() + "    ".length());

        String[] words = description.split(" ");
        int column = DESCRIPTION_COLUMN;
        for (int i = 0; i < words.length; i++) {
            ps.print(words[i]);
            if (i + 1 < words.length) {
                ps.print(" ");
            }
            column += words[i].length() + 1;
            // column tracks the printed width; when the next word would pass column 100, the line
            // breaks and continues indented to column 29.
            if (i + 1 < words.length && column + words[i + 1].length() > MAX_LINE_WIDTH) {
                ps.println();
                printIndent(ps, 0);
                column = DESCRIPTION_COLUMN;
            }
        }

        if (!optional) {
            ps.print(" (required)");
        }

        if (value != null) {
            String strValue;
            if (!declaration.isSecret()) {
                strValue = value.toString();
            } else {
                strValue = "*****";
            }
            String valueStr = "(currently [" + strValue + "])";
            // The estimate compares the whole description length against 80, not the wrapped
            // width. When it is exceeded, the value moves to its own line, indented by 25 spaces
            // plus four, so it starts at column 29.
            if ("    ".length() + DESCRIPTION_COLUMN + description.length() + valueStr.length() + 1 > 80) {
                ps.println();
                printIndent(ps, "    ".length());
                ps.print("    ");
            } else {
                ps.print(' ');
            }
            ps.print(valueStr);
        }

        ps.println();
    }

    void printIndent(PrintStream ps, int alreadyPrinted) {
        for (int i = 0; i < DESCRIPTION_COLUMN - alreadyPrinted; i++) {
            ps.print(' ');
        }
    }
}
