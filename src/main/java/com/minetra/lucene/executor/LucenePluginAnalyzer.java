package com.minetra.lucene.executor;

import com.minetra.core.index.fts.MinetraReuseStrategy;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;

/**
 * An implementation of {@link Analyzer} that tokenizes with a {@link PluginTokenizer}.
 */
public final class LucenePluginAnalyzer extends Analyzer
{
    /** Creates a new {@link LucenePluginAnalyzer} */
    public LucenePluginAnalyzer()
    {
        // Reuse of token stream components follows MinetraReuseStrategy instead of the Analyzer
        // default.
        super(new MinetraReuseStrategy());
    }

    @Override
    public TokenStreamComponents createComponents(String fieldName, Reader reader)
    {
        return new TokenStreamComponents(new KeywordTokenizer(reader));
    }
}
