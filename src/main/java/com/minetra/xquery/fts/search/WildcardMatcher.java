package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;
import com.minetra.util.Pair;

import java.util.Arrays;

/**
 * Simple, single term, matcher for "*", "?" and range wildcards.
 */
public class WildcardMatcher extends TermKeyFilter {
  private final String text;
  private final int prefixLength;

  public WildcardMatcher(final IndexFactory iif, final String term) {
    // positions of the wildcard marker characters
    final int sidx = term.indexOf('\uffff');
    final int nesidx = term
        .indexOf('\u0001');
    final int cidx = term.indexOf('\ufffe');
    final int ocidx = term.indexOf('\u0004');
    final int rsidx = term.indexOf('\u0002');
    final int idx = minNonNegative(sidx, nesidx, cidx, ocidx, rsidx);
    String pre;
    if (idx == -1) {
      pre = term;
    } else {
      pre = term.substring(0, idx);
    }

    prefixLength = pre.length();
    text = term.substring(prefixLength);
    setKeyIterator(iif.getKeyIteratorStartingWith(pre));
  }

  @Override
  final boolean matches(final String term) {
    return wildcardEquals(text, 0, term, prefixLength);
  }

  /**
   * Finds which wildcard index appears first in the string.
   */
  private int minNonNegative(final int w1, final int w2, final int w3,
      final int w4, final int w5) {
    final int[] w = new int[5];
    w[0] = w1;
    w[1] = w2;
    w[2] = w3;
    w[3] = w4;
    w[4] = w5;
    Arrays.sort(w);
    for (int i = 0; i < 5; i++) {
      if (w[i] >= 0) {
        return w[i];
      }
    }
    return -1;
  }

  /** Does String equals to String with wildcards. 
   * @param pattern - wildcard pattern.
   * @param string - string to match against.
   * @return true - if match.
   */  
  public static boolean matchesWildcard(
      final String pattern, final String string) {
    return wildcardEquals(pattern, 0, string, 0); 
  }
 
  /**
   * Does String equals to String with wildcard *, ?, or [ranges]. Using a
   * depth-first character search with backtracking if necessary
   */
  private static boolean wildcardEquals(final String pattern, int patternPos,
      final String string, int strPos) {
    char pChar;

    while (true) {
      if (patternPos < pattern.length()) {
        pChar = pattern.charAt(patternPos++);
      } else {
        return strPos == string.length();
      }

      switch (pChar) {
      case '\uffff': // Any character string (0 or more
                     // characters)
        for (int candidate = string.length(); candidate >= strPos; candidate--) {
          if (wildcardEquals(pattern, patternPos, string, candidate)) {
            return true;
          }
        }
        return false;

      case '\u0001': // Non-empty character string (1 or more characters),
                     // unless the U+FFFF marker follows
        if (strPos < string.length()
            && string.charAt(strPos) == '\uffff') {
          return false;
        }

        for (int candidate = string.length(); candidate >= strPos + 1; candidate--) {
          if (wildcardEquals(pattern, patternPos, string, candidate)) {
            return true;
          }
        }
        return false;

      case '\u0004': // Optional single character
        return (wildcardEquals(pattern, patternPos, string, strPos) || wildcardEquals(
            pattern, patternPos, string, Math.min(string.length(), strPos + 1)));
      case '\u0002':
        Pair<Integer, Integer> val = parseBoundary(pattern, patternPos);
        final int lowBoundary = val.first;
        patternPos += val.second + 1;
        val = parseBoundary(pattern, patternPos);
        final int highBoundary = val.first;
        patternPos += val.second + 1;

        // if the string continues with the U+FFFF marker and lowBoundary
        // exceeds strPos, then there is no match.
        if (strPos < string.length()
            && string.charAt(strPos) == '\uffff'
            && lowBoundary > strPos) {
          return false;
        }

        // from maximum matching string (min(hb + strPos, len)
        // up to min matching (lowBoundary + strPos)
        for (int candidate = Math.min(strPos + highBoundary, string.length()); candidate >= strPos
            + lowBoundary; candidate--) {
          if (wildcardEquals(pattern, patternPos, string, candidate)) {
            return true;
          }
        }
        return false;

      case '\ufffe':
        // Exactly one character; a surrogate pair counts as one.
        // Fails at the end of the string or on the U+FFFF marker.
        if (strPos != string.length()
            && string.charAt(strPos) != '\uffff') {
          if (!Character.isHighSurrogate(string.charAt(strPos++))) {
            continue;
          }

          if (strPos != string.length()
              && Character.isLowSurrogate(string.charAt(strPos++))) {
            continue;
          }
          break;
        }
        break;

      default:
        if (strPos != string.length()) {
          final char strChar = string.charAt(strPos++);
          if (strChar != pChar) {
            break;
          }
          continue;
        }
        break;
      }

      return false;
    }
  }

  /**
   * Reads a boundary number from pattern up to the '\u0003' terminator, and
   * returns its value and the number of characters read.
   */
  private static Pair<Integer, Integer> parseBoundary(
      final String in, final int pos) {
    int i = pos;
    final StringBuilder val = new StringBuilder();
    char ch;
    while ( (ch = in.charAt(i)) != '\u0003') {
      val.append(ch);
      i++;
    }
    return new Pair<Integer, Integer>(
        Integer.valueOf(val.toString()), Integer.valueOf(i - pos));
  }
}
