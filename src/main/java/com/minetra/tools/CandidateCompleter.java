/*
 * String completer that remembers its last candidate list, so completing a buffer equal to one of
 * those candidates shows the same list again instead of narrowing to that single match.
 */
package com.minetra.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jline.console.completer.StringsCompleter;

public class CandidateCompleter extends StringsCompleter {
   private Collection<CharSequence> previousCandidates;

   public CandidateCompleter(Collection<String> strings) {
      super(strings);
   }

   /**
    * On a repeat it returns 0 as the buffer position without asking the superclass.
    * previousCandidates is null until the first delegated completion.
    */
   @Override
   public int complete(String buffer, int cursor, List<CharSequence> candidates) {
      if (matchesPrevious(buffer)) {
         candidates.addAll(previousCandidates);
         return 0;
      }
      int result = super.complete(buffer, cursor, candidates);
      previousCandidates = new ArrayList<>(candidates);
      return result;
   }

   private boolean matchesPrevious(String seed) {
      if (previousCandidates != null) {
         for (CharSequence previousMatch : previousCandidates) {
            if (previousMatch.toString().equals(seed)) {
               return true;
            }
         }
      }
      return false;
   }

}
