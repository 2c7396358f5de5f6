package com.minetra.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jline.console.completer.StringsCompleter;

/**
 * A {@linkplain CachingStringsCompletor} is like a {@link StringsCompleter},
 * but when the buffer equals one of the previous candidate matches, the
 * previous candidates are returned again instead of being recomputed.
 */
public class CachingStringsCompletor extends StringsCompleter {
   private Collection<CharSequence> previousCandidateMatches = null;

   public CachingStringsCompletor(Collection<String> strings) {
      super(strings);
   }

   @Override
   public int complete(String buffer, int cursor, List<CharSequence> candidates) {
      // If the buffer exactly equals a previous candidate, the cached candidates come back with
      // position 0 and the base completer is not called.
      if(sameSeed(buffer)) {
         candidates.addAll(previousCandidateMatches);
         return 0;
      }

      int result = super.complete(buffer, cursor, candidates);
      // A copy is kept, so later changes the caller makes to its list do not alter the cache.
      previousCandidateMatches = new ArrayList<CharSequence>(candidates);
      return result;
   }

   private boolean sameSeed(String seed) {
      // Nothing is cached until the first full completion.
      if(previousCandidateMatches == null) return false;
      for(CharSequence previousMatch : previousCandidateMatches) {
         if(previousMatch.toString().equals(seed)) return true;
      }
      return false;
   }
}
