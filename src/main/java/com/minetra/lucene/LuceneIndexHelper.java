/*
 * Static helpers for the Lucene plugin: a shared analyzer, a process-wide index format version,
 * lazily formatted localized trace messages, and a factory for index writers configured from
 * LuceneProperties. The factory uses a serial merge scheduler and a log-byte-size merge policy
 * tuned by those properties.
 */
package com.minetra.lucene;

import com.minetra.lucene.executor.LucenePluginAnalyzer;
import com.minetra.messages.LucenePluginLogTraces;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

public final class LuceneIndexHelper
{
    private LuceneIndexHelper()
    {
    }

    /**
     * Every writer built here shares this one analyzer instance.
     */
    public final static Analyzer ANALYZER = new LucenePluginAnalyzer();

    private final static ResourceBundle MESSAGES = ResourceBundle.getBundle(LucenePluginLogTraces.class.getName());


    /**
     * The version defaults to 2.0, and setCurrentVersion changes it for the whole process.
     */
    private static String currentVersion = LucenePluginConstants.LUCENE_INDEX_VERSION_2_0;

    public static String getCurrentVersion()
    {
        return currentVersion;
    }

    public static void setCurrentVersion(String version)
    {
        currentVersion = version;
    }

    public static Object getTraceMessage(final LucenePluginLogTraces.LogTraces code, final Object... parameters)
    {
        // Lookup and formatting wait until toString runs, so the cost is paid only when a logger
        // renders the message; with the pattern "Index {0} opened" and the parameter "LI-a", the
        // result is "Index LI-a opened".
        return new Object()
        {
            @Override
            public String toString()
            {
                final String message = MESSAGES.getString(String.valueOf(code));
                if (message == null)
                {
                    return (parameters != null && parameters.length > 0 ? String.valueOf(parameters[0]) : null);
                }
                return (parameters != null ? MessageFormat.format(message, parameters) : message);
            }
        };
    }
    public static IndexWriter createIndexWriter(Directory dir, LuceneProperties luceneProperties) throws IOException
    {
        final IndexWriterConfig iwc = createIndexWriterConfig(luceneProperties);
        IndexWriter iw = new IndexWriter(dir, iwc);
        // Committing at once leaves a committed index in the directory before any document is
        // added.
        iw.commit();
        return iw;
    }

    private static IndexWriterConfig createIndexWriterConfig(final LuceneProperties lp)
    {
        final IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_32, LuceneIndexHelper.ANALYZER);
        // The serial scheduler runs merges on the thread that triggers them.
        iwc.setMergeScheduler(new SerialMergeScheduler());
        iwc.setMergePolicy(new LogByteSizeMergePolicy());
        iwc.setRAMBufferSizeMB(lp.getRamBufferSize());

        // The cast matches the policy set just above.
        final LogByteSizeMergePolicy mergePolicy = (LogByteSizeMergePolicy) iwc.getMergePolicy();
        mergePolicy.setMergeFactor(lp.getMergeFactor());
        mergePolicy.setMaxMergeDocs(lp.getMaxMergeDoc());

        iwc.setUseCompoundFile(lp.isLuceneIsUseCompoundFile());
        if (lp.isLuceneIsUseCompoundFile())
        {
            // A ratio of 1.0 makes merged segments compound whatever their size.
            mergePolicy.setNoCFSRatio(1.0);
        }

        return iwc;
    }

}
