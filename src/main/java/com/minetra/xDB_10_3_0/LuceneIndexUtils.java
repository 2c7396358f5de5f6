package com.minetra.xDB_10_3_0;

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

/**
 * Utility class.
 */
public final class LuceneIndexUtils 
{
	// Prohibit instantiations
    private LuceneIndexUtils() {
    }

    // available analyzers
    public static final Analyzer ANALYZER = new LucenePluginAnalyzer();

    /**
     * Loaded during class initialization. A missing bundle makes the class fail to initialize.
     */
    private static final ResourceBundle messages = java.util.ResourceBundle.getBundle(LucenePluginLogTraces.class.getName());
    
    private static String version = "2.0";

    /**
     * Lucene plugin version.
     *
     * @return the plugin version
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Format a message.
     *
     * @param code
     *      the message type
     * @param parameters
     *      the message parameters
     * @return Object which can be used as final string
     */
    public static Object formatMessage(final LucenePluginLogTraces.LogTraces code, final Object... parameters) {
        // Lookup and formatting run only when toString is called, for example when a logger
        // renders the message. With parameters, a pattern "{0} failed" and argument "x" give "x
        // failed".
        return new Object() {
            @Override
            public String toString() {
                String message = messages.getString(String.valueOf(code));
                if (message == null) {
                    return parameters != null && parameters.length > 0 ? String.valueOf(parameters[0]) : null;
                }
                return parameters != null ? MessageFormat.format(message, parameters) : message;
            }
        };
    }
    
    /**
     * @param dir
     *      the Directory to write to
     * @param luceneProperties
     *      the properties to apply to the IndexWriter
     * @return the new, committed IndexWriter
     * @throws IOException
     *      if creating the IndexWriter failed
     */
    public static IndexWriter createIndexWriter(Directory dir, LuceneProperties luceneProperties) throws IOException {
        IndexWriterConfig iwc = createIndexWriterConfig(luceneProperties);
        IndexWriter iw = new IndexWriter(dir, iwc);

        // The immediate commit writes an initial commit point, so the directory can be opened by
        // readers before any document is added.
        iw.commit();
        return iw;
    }

    /**
     * @param lp
     *       the configuration properties
     * @return the new IndexWriterConfig
     */
    private static IndexWriterConfig createIndexWriterConfig(LuceneProperties lp) {
        // All writers share the one static ANALYZER and Lucene 3.2 matching behavior.
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_32, LuceneIndexUtils.ANALYZER);

        // set merging policy
        iwc.setMergeScheduler(new SerialMergeScheduler()); // merges are executed one at a time
        iwc.setMergePolicy(new LogByteSizeMergePolicy()); // default policy

        iwc.setRAMBufferSizeMB(lp.getRamBufferSizeMB());
        
        // The cast holds because a LogByteSizeMergePolicy was installed just above.
        LogByteSizeMergePolicy mergePolicy = (LogByteSizeMergePolicy) iwc.getMergePolicy();
        mergePolicy.setMergeFactor(lp.getMergeFactor());
        mergePolicy.setMaxMergeDocs(lp.getMaxMergeDocs());
        iwc.setUseCompoundFile(lp.isUseCompoundFile());
        if (lp.isUseCompoundFile()) {
            // A ratio of 1.0 makes every merged segment compound when compound files are enabled.
            // Otherwise large merged segments are left in non-compound form.
            mergePolicy.setNoCFSRatio(1.0);
        }
        return iwc;
    }
}
