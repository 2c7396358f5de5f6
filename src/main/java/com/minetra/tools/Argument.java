/*
 * Command-line argument parameter that also records whether it takes a list of values instead of
 * one.
 */
package com.minetra.tools;

class Argument extends CommandLineParameter<ArgumentDeclaration> {
   private final boolean isList;

   public Argument(ArgumentDeclaration argument, String description, boolean optional, boolean isList) {
      super(description, argument, optional);
      this.isList = isList;
   }

   boolean isList() {
      return this.isList;
   }
}
