package com.minetra.index.interfaces;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;

/**
 * An analyzer that provides additional methods for analyzing text with full text match options.
 */
public interface MinetraXqftOptionsAnalyzer {

	/**
	 * Tokenize fieldValue(s) using the given match options.
	 *
	 * @param fieldValues list of field values
	 * @param readers list of readers on the fieldValues
	 * @param options the list of match options for each fieldValue.
	 * @return a list of token streams
	 */
	List<TokenStream> tokenStreams(List<String> fieldValues, List<Reader> readers, List<Map<XqftMatchOptions, ?>> options);

	/**
	 * Tokenize fieldValue using the given match options.
	 *
	 * @param fieldValue the field value
	 * @param reader a reader on the field value
	 * @param options the match options for the given field
	 * @return a token stream
	 */
	TokenStream tokenStream(String fieldValue, Reader reader, Map<XqftMatchOptions, ?> options);

	/**
	 * returns a string for tokens delimeter for the given analyzer.
	 * @return a delimeter string
	 */
	public String getTokensDelimeter();

	/**
	 * These are the keys of the option maps passed to tokenStream and tokenStreams. The map value
	 * type is a wildcard, so the compiler checks no value, and a wrong value type shows up only at
	 * run time, where the value is read. STEMMING_VALUES and CASE_VALUES are named to match the
	 * STEMMING and CASE keys.
	 */
	public static enum XqftMatchOptions {
		STEMMING,
		LANGUAGE,
		CASE,
		STOPWORDS,
		DIACRITICS
	}

	public static enum STEMMING_VALUES {
		WITH_STEMMING,
		WITHOUT_STEMMING
	}

	/**
	 * Mixes case folding (LOWERCASE, UPPERCASE) with matching sensitivity (CASE_INSENSITIVE,
	 * CASE_SENSITIVE) in one enum.
	 */
	public static enum CASE_VALUES {
		LOWERCASE,
		UPPERCASE,
		CASE_INSENSITIVE,
		CASE_SENSITIVE
	}

	/**
	 * <p>Inner interface to hold Stopwords settings for a field.
	 */
	public interface StopwordsSettings {
		/**
		 * Return true if stop words filtering is on. Otherwise, return false.
		 */
		boolean withStopwords();
		/**
		 * Return true if the default stop words filtering is on. Otherwise, return false.
		 */
		boolean withDefaultStopwords();
		/**
		 * This method returns a path to a file with stop words.
		 *
		 * @return a path to a file with stop words
		 */
		String stopwordsAt();
		
		/**
		 * This method returns the set of stop words
		 *
		 * @return a set containing stop words
		 */
		Set<String> getStopwords();
	}
}
