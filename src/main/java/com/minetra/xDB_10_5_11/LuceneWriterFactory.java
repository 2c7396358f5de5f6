/*
 * Builds Lucene IndexWriter instances from LuceneSettings and formats plugin log messages lazily
 * from a resource bundle. createIndexWriter gets its configuration from createWriterConfig, which
 * picks the merge scheduler and tunes the merge policy, and then commits once before returning the
 * writer. A process-wide version label, defaulting to 2.0, is kept in a static field.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.lucene.executor.LucenePluginAnalyzer;
import com.minetra.lucene.merge.DeepMergeScheduler;
import com.minetra.lucene.merge.LegacyMergePolicy;
import com.minetra.lucene.store.LIDirectoryForDeepMerge;
import com.minetra.messages.LucenePluginLogTraces;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Helpers for Lucene index writer configuration and plugin log traces.
 */
public final class LuceneWriterFactory
{
    private LuceneWriterFactory()
    {}

    /**
     * One analyzer instance is shared by every writer configuration built here.
     */
    public static final Analyzer ANALYZER = new LucenePluginAnalyzer();

    private static final ResourceBundle messages = ResourceBundle.getBundle(LucenePluginLogTraces.class.getName());

    /**
     * Static, so setLuceneVersion changes the label seen by every caller in the process.
     */
    private static String luceneVersion = IndexConstants.VERSION_2_0;

    public static String getLuceneVersion()
    {
        return luceneVersion;
    }

    /**
     * Sets Lucene version.
     * @param version to be used by Lucene
     */
    public static void setLuceneVersion(String version)
    {
        luceneVersion = version;
    }

    /**
     * Returns an object whose toString does the bundle lookup and formatting, so the work is done
     * only if a logger actually prints the message.
     */
    public static Object formatTrace(final LucenePluginLogTraces.LogTraces code, final Object... parameters)
    {
        return new Object()
        {
            @Override
            public String toString()
            {
                String message = messages.getString(String.valueOf(code));
                if (message == null)
                {
                    // Without a bundle message, falls back to the first parameter as text, or null
                    // when there are no parameters.
                    return (parameters != null && parameters.length > 0) ? String.valueOf(parameters[0]) : null;
                }
                // MessageFormat fills {0}, {1} and so on from the parameters in order.
                return parameters != null ? MessageFormat.format(message, parameters) : message;
            }
        };
    }

    /**
     * Returns IndexWriter with specified configuration.
     *
     * @param dir is destination index directory.
     * @param luceneProperties is Lucene configuration object.
     * @param parallelMerge controls index merging on separate thread.
     * @return IndexWriter instance
     */
    public static IndexWriter createIndexWriter(Directory dir, LuceneSettings luceneProperties,
                        boolean parallelMerge, boolean finalMerge) throws IOException
    {
        IndexWriterConfig iwc = createWriterConfig(luceneProperties, parallelMerge, dir, finalMerge);
        IndexWriter iw = new IndexWriter(dir, iwc);
        // Committing right after opening gives the directory a commit point before any document is
        // added.
        iw.commit();
        return iw;
    }

    private static IndexWriterConfig createWriterConfig(LuceneSettings lp, boolean parallelMerge,
                        Directory dir, boolean finalMerge)
    {
        // The configuration is pinned to Lucene 4.5 behaviour regardless of luceneVersion.
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, ANALYZER);
        MergeScheduler o;
        if (parallelMerge)
        {
            // Parallel merging requires an LIDirectoryForDeepMerge; any other directory fails at
            // the cast below when assertions are off.
            assert dir instanceof LIDirectoryForDeepMerge;
            LIDirectoryForDeepMerge dirForMerge = (LIDirectoryForDeepMerge) dir;
            o = new DeepMergeScheduler(dirForMerge);
        }
        else
            o = new SerialMergeScheduler();
        iwc.setMergeScheduler(o);
        iwc.setMergePolicy(new LegacyMergePolicy());
        iwc.setRAMBufferSizeMB(lp.getRamBufferSizeMB());
        // The cast relies on LegacyMergePolicy being a LogByteSizeMergePolicy subtype.
        LogByteSizeMergePolicy mergePolicy = (LogByteSizeMergePolicy)iwc.getMergePolicy();
        mergePolicy.setMergeFactor(lp.getMergeFactor());
        // Final merges get no document cap, so they can combine segments of any size.
        if (!finalMerge)
            mergePolicy.setMaxMergeDocs(lp.getMaxMergeDoc());
        iwc.setUseCompoundFile(lp.isUseCompoundFile());
        // A ratio just under 1 makes nearly every merged segment compound; one just above 0 makes
        // almost none compound.
        if (lp.isUseCompoundFile())
            mergePolicy.setNoCFSRatio(0.9999999999);
        else
            mergePolicy.setNoCFSRatio(0.00000000001);
        return iwc;
    }
}
