/*
 * Supplies the text templates for a Lucene plugin's performance log traces as a
 * ListResourceBundle. The name of each LogTraces constant, obtained through toString(), is the key
 * of one template in CO, and getContents hands that table to the ResourceBundle machinery, which
 * indexes it on first lookup. Each template starts with a PERFLPTS code followed by placeholders
 * in the {0} form, which a caller fills in.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/** Lucene plugin specific log traces, keyed by the names of the LogTraces constants.
 */

public class LucenePluginLogTraces extends ListResourceBundle {

    /*============  lucene plugin log traces ================*/
    public enum LogTraces {
    	/**
    	 * Every constant below has exactly one entry in CO. Because toString() on these constants
    	 * returns the constant name, renaming a constant renames its key, and a lookup by the old
    	 * name then gets a MissingResourceException from ResourceBundle.getString.
    	 */
    	START_TRANSACTION_RO,
    	START_TRANSACTION_RW,
        START_ADD_ENTRY,
        END_ADD_ENTRY,
        START_REMOVE_ENTRY,
        END_REMOVE_ENTRY,
        START_PARALLEL_LUCENE_SEARCH,
        END_PARALLEL_LUCENE_SEARCH,
        START_SEQUENTIAL_LUCENE_SEARCH,
        END_SEQUENTIAL_LUCENE_SEARCH,
        START_PARALLEL_LUCENE_SUBSEARCH,
        END_PARALLEL_LUCENE_SUBSEARCH,
        QUERY_START,
        QUERY_END,
        QUERY_OPTIMIZATION_START,
        QUERY_OPTIMIZATION_END,
        SNAPSHOT_DONE,
        /**
         * Its template ends in the word cached and takes two arguments, where SNAPSHOT_DONE takes
         * four. Both share the code PERFLPTS14, so only the trailing words tell them apart.
         */
        SNAPSHOT_DONE_CACHED,
        SNAPSHOT_START,
        START_ROLLBACK,
        MERGE_START,
        MERGE_END,
        COMMIT_START,
        COMMIT_END,
        /**
         * Its template takes no arguments and carries the code PERFLPTS50, while CHECKPOINT_END
         * expects one argument, {0}.
         */
        CHECKPOINT_START,
        CHECKPOINT_END,
    }

    /**
     * Returns the static table itself. ListResourceBundle calls this once to build its key lookup,
     * so the table is read once per bundle instance rather than on each lookup.
     */
    protected Object[][] getContents() {
        return CO;
    }

    /* use the LogTraces.<enum>.toString() as key to the two{} arrays */
    private static final Object[][] CO = {
    	{LogTraces.START_TRANSACTION_RO.toString(),
      		"PERFLPTS10 {0} begin_transaction read-only"},
    	{LogTraces.START_TRANSACTION_RW.toString(),
          		"PERFLPTS10 {0} begin_transaction read-write"},
        {LogTraces.START_ADD_ENTRY.toString(),
             "PERFLPTS11 {0} {1} {2} add {3}"},
        {LogTraces.END_ADD_ENTRY.toString(),
             "PERFLPTS12 {0} {1} {2} finish_add {3}"},
        {LogTraces.START_REMOVE_ENTRY.toString(),
             "PERFLPTS11 {0} {1} {2} delete {3}"},
        {LogTraces.END_REMOVE_ENTRY.toString(),
             "PERFLPTS12 {0} {1} {2} finish_delete {3}"},
        {LogTraces.SNAPSHOT_START.toString(),
             "PERFLPTS13 {0} start_view_construction {1} "},
    	{LogTraces.SNAPSHOT_DONE_CACHED.toString(),
             "PERFLPTS14 {0} end_view_construction {1} cached"},
    	{LogTraces.SNAPSHOT_DONE.toString(),
             "PERFLPTS14 {0} end_view_construction {1} {2} {3}"},
        {LogTraces.QUERY_START.toString(),
             "PERFLPTS15 {0} start_query {1}"},
        {LogTraces.QUERY_END.toString(),
             "PERFLPTS16 {0} end_query {1} {2}"},
        {LogTraces.QUERY_OPTIMIZATION_START.toString(),
             "PERFLPTS18 {0} start_query_optimization {1}"},
        {LogTraces.QUERY_OPTIMIZATION_END.toString(),
             "PERFLPTS19 {0} end_query_optimization {1}"},
        {LogTraces.START_ROLLBACK.toString(),
             "PERFLPTS17 {0} start_rollingback"},
        {LogTraces.COMMIT_START.toString(),
             "PERFLPTS17 {0} start_committing"},
        {LogTraces.COMMIT_END.toString(),
             "PERFLPTS20 {0} end_transaction"},
        {LogTraces.CHECKPOINT_START.toString(),
             "PERFLPTS50 start_checkpoint"},
        {LogTraces.CHECKPOINT_END.toString(),
         "PERFLPTS59 {0} end_checkpoint"},
        {LogTraces.MERGE_START.toString(),
             "PERFLPTS31 start_lucene_directory_merging {0} {1} {2} "},
        {LogTraces.MERGE_END.toString(),
             "PERFLPTS32 end_lucene_directory_merging {0} {1} {2}"},

        {LogTraces.START_PARALLEL_LUCENE_SEARCH.toString(),
             "PERFLPTS33 trid: {0}"},
        {LogTraces.END_PARALLEL_LUCENE_SEARCH.toString(),
             "PERFLPTS34 trid: {0}"},
        {LogTraces.START_PARALLEL_LUCENE_SUBSEARCH.toString(),
                 "PERFLPTS35 trid: {0} readers num: {1} docsNum {2}"},
        {LogTraces.END_PARALLEL_LUCENE_SUBSEARCH.toString(),
                 "PERFLPTS36 trid: {0}"},
        {LogTraces.START_SEQUENTIAL_LUCENE_SEARCH.toString(),
                     "PERFLPTS37 trid: {0} readers num: {1} docsNum {2}"},
        {LogTraces.END_SEQUENTIAL_LUCENE_SEARCH.toString(),
                     "PERFLPTS38 trid: {0}"},



    };

}

/* end of LucenePluginLogTraces.java */
