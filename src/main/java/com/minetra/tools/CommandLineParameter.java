/*
 * Holds a parameter's description, declaration and optional flag, and prints one help line for it:
 * the display name indented four spaces, the description word-wrapped from column 29, a
 * "(required)" marker for mandatory ones, and the current value when given, masked if the
 * declaration is secret.
 */
package com.minetra.tools;

import java.io.PrintStream;

class CommandLineParameter<T extends OptionDeclarationBase> {
   final String description;
   final T declaration;
   final boolean optional;
   protected static final int DESCRIPTION_COLUMN = 29;
   /**
    * Maximum width for console output
    */
   protected static final int MAX_WIDTH = 100;
   static final String VALUE_INDICATOR = " ARG ";

   CommandLineParameter(String description, T declaration, boolean optional) {
      this.description = description;
      this.declaration = declaration;
      this.optional = optional;
   }

   protected void print(PrintStream ps, Object value) {
      ps.print("    ");
      String displayName = this.declaration.getDisplayName();
      ps.print(displayName);
      // Pads from the end of the name to column 29; a name of 25 or more characters gets no
      // padding.
      this.columnIndent(ps, displayName.length() + "    ".length());
      String[] words = this.description.split(" ");
      int column = DESCRIPTION_COLUMN;

      for(int i = 0; i < words.length; ++i) {
         ps.print(words[i]);
         if(i + 1 < words.length) {
            ps.print(" ");
         }

         column += words[i].length() + 1;
         // Breaks before a word that would pass column 100, e.g. at column 95 a six-letter next
         // word starts a new line indented to column 29.
         if(i + 1 < words.length && column + words[i + 1].length() > MAX_WIDTH) {
            ps.println();
            this.columnIndent(ps, 0);
            column = DESCRIPTION_COLUMN;
         }
      }

      if(!this.optional) {
         ps.print(" (required)");
      }

      if(value != null) {
         String strValue;
         if(!this.declaration.isSecret()) {
            strValue = value.toString();
         } else {
            strValue = "*****";
         }

         String valueStr = "(currently [" + strValue + "])";
         // Uses the whole description length, not the current column: the shortest value text is
         // 14 characters, so any description over 32 characters puts the value on its own line.
         if(DESCRIPTION_COLUMN + "    ".length() + this.description.length() + valueStr.length() + 1 > 80) {
            ps.println();
            this.columnIndent(ps, "    ".length());
            ps.print("    ");
         } else {
            ps.print(' ');
         }

         ps.print(valueStr);
      }

      ps.println();
   }

   void columnIndent(PrintStream ps, int alreadyPrinted) {
      for(int i = 0; i < DESCRIPTION_COLUMN - alreadyPrinted; ++i) {
         ps.print(' ');
      }

   }
}
