package com.minetra.core.index.fts;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

/**
 * An analyzer that divides text at whitespace. Adjacent sequences of non-Whitespace characters form tokens.
 */
public class MinetraWhitespaceAnalyzer extends Analyzer {

    /**
     * Components are cached per field name by MinetraReuseStrategy. There are no filters, so case
     * and stop words are kept.
     */
    public MinetraWhitespaceAnalyzer() {
        super(new MinetraReuseStrategy());
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        return new TokenStreamComponents(new WhitespaceTokenizer(Version.LUCENE_45, reader));
    }
}
