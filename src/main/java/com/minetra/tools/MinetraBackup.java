/*
 * Implements backup of the whole federation. It folds three boolean options into a bit mask and
 * turns either a skip list or an include list of database:segment names into one collection of
 * segments to exclude. All of it is passed, with the output file name and the overwrite flag, to
 * the inherited user action. The include list is inverted by walking every segment of every
 * database and excluding each one that is not named.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.Pair;

import java.util.Collection;
import java.util.Set;

public class MinetraBackup extends MinetraDBTool {

    public MinetraBackup() {
        super("backup a complete federation", false, "superuser");
    }

    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write stdout)");
        addBooleanOption(OptionDeclaration.INCREMENTAL_OPTION, "incremental backup");
        addBooleanOption(OptionDeclaration.KEEPLOGFILES_OPTION, "keep log files");
        addBooleanOption(OptionDeclaration.STANDALONE_OPTION, "standalone backup");
        addBooleanOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite output file if it exists");
        addValueOption(OptionDeclaration.SKIPSEGMENTS_OPTION, "comma separated list of segments to exclude, the format should be databasename:segmentid");
        addValueOption(OptionDeclaration.INCLUDESEGMENTS_OPTION, "comma separated list of segments to include, the format should be databasename:segmentid");      
    }

    protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
        // May be null when the option is not given.
        String filename = context.get(OptionDeclaration.OUTPUTFILE_OPTION);
        // Bit mask: incremental adds 1, keep log files adds 2, standalone adds 4, so incremental
        // plus standalone gives 5.
        int options = 0;
        if (context.isEnabled(OptionDeclaration.INCREMENTAL_OPTION)) {
            options |= 1;
        }
        if (context.isEnabled(OptionDeclaration.KEEPLOGFILES_OPTION)) {
            options |= 2;
        }
        if (context.isEnabled(OptionDeclaration.STANDALONE_OPTION)) {
            options |= 4;
        }
        String skipSegments = context.get(OptionDeclaration.SKIPSEGMENTS_OPTION);
        String includeSegments = context.get(OptionDeclaration.INCLUDESEGMENTS_OPTION);
        // Stays null when neither segment option is given.
        Collection<MinetraSegmentIf> excluded = null;
        // The skip list wins: if both options are given, the include list is ignored.
        if (skipSegments != null) {
            String[] segments = skipSegments.split(",");
            excluded = Lists.newArrayListWithExpectedSize(segments.length);
            for (Pair<String, String> pair : processSegmentsArgument(segments)) {
                // Each pair is looked up by database name, then by segment id, and the result is
                // added as is.
                excluded.add(session.getFederation().getDatabase(pair.first).getSegment(pair.second));
            }
        } else if (includeSegments != null){
            String[] segmentsArgs = includeSegments.split(",");
            Set<Pair<String, String>> includeSegmentsSet = Sets.newHashSet(processSegmentsArgument(segmentsArgs));
            excluded = Lists.newArrayList();
            // Example: with segments a:s1 and a:s2 and an include list of a:s1, only a:s2 ends up
            // excluded.
            for (String dbName : session.getFederation().getDatabaseNames()) {
                MinetraDatabaseIf db = session.getFederation().getDatabase(dbName);
                for (MinetraSegmentIf segment : db.getSegments()) {
                    // Pairs are built from the database name and segment id, so they match the
                    // pairs parsed from the argument.
                    Pair<String, String> pair = new Pair<String, String>(dbName, segment.getId());
                    if (!includeSegmentsSet.contains(pair)) {
                        excluded.add(segment);
                    }
                }
            }
        }
        userAction.backup(session, filename, options, context.isEnabled(OptionDeclaration.OVERWRITE_OPTION), excluded);
    }

    
    private static final String SEPERATOR_DATABASE_SEGMENT = ":";
    /**
     * Splits segment arguments of the form databasename:segmentid into
     * (database name, segment id) pairs.
     *
     * @param segmentsStrings the segment arguments
     * @throws MinetraToolException if an argument does not contain the separator
     */
    protected Collection<Pair<String, String>> processSegmentsArgument(String[] segmentsStrings) throws MinetraToolException {
        Collection<Pair<String, String>> segments = Lists.newArrayListWithExpectedSize(segmentsStrings.length);
        for (String dbsegment : segmentsStrings) {
            // Splits at the first colon only, so db1:seg:a gives database db1 and segment id
            // seg:a.
            int index = dbsegment.indexOf(SEPERATOR_DATABASE_SEGMENT);
            // An entry without a colon fails the whole call, and no pairs are returned.
            if (index == -1) {
                throw new MinetraToolException(String.format("Illegal segmentid %s, the format of segmentid argument should be like databasename:segmentid",
                                             dbsegment));
            }
            String database = dbsegment.substring(0, index);
            String segmentId = dbsegment.substring(index + 1);
            segments.add(new Pair<String, String>(database, segmentId));
        }
        return segments;
    }
    
    String getCommandName() {
        return "backup";
    }
}
