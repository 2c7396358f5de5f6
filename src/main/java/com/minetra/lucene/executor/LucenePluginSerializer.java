package com.minetra.lucene.executor;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class for serialization of Lucene Plugin related objects.
 */
public final class LucenePluginSerializer {
	/** Prevent construction of this utility class */
	private LucenePluginSerializer() {
	}	
	
	public static List<String> fromString(String input) {
		String[] tokens = input.split("\u0000");
		return Arrays.asList(tokens);
	}
}
