/*
 * Backs up a whole federation through createUserActions(context).backup. Before that call, execute
 * turns the three flag options into an option bit mask and the four segment options into a
 * collection of segments to leave out. readSegmentList collects the raw entries from a file or
 * from a comma list, and parseSegments splits each entry into a database name and a segment id.
 * execute then either looks up the listed segments directly (skip mode) or builds the complement
 * of the listed ones across every database (include mode). When no segment option yields entries,
 * null is passed as the excluded collection.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.Pair;
import com.minetra.util.Strings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import static com.minetra.tools.OptionDeclaration.INCLUDESEGMENTS_FILE_OPTION;
import static com.minetra.tools.OptionDeclaration.INCLUDESEGMENTS_OPTION;
import static com.minetra.tools.OptionDeclaration.INCREMENTAL_OPTION;
import static com.minetra.tools.OptionDeclaration.KEEPLOGFILES_OPTION;
import static com.minetra.tools.OptionDeclaration.OUTPUTFILE_OPTION;
import static com.minetra.tools.OptionDeclaration.OVERWRITE_OPTION;
import static com.minetra.tools.OptionDeclaration.SKIPSEGMENTS_FILE_OPTION;
import static com.minetra.tools.OptionDeclaration.SKIPSEGMENTS_OPTION;
import static com.minetra.tools.OptionDeclaration.STANDALONE_OPTION;

/**
 * Tool to perform a backup of the entire federation.
 * <p>
 * Segments can be excluded or included, given as a comma separated list or as a file with entries in the
 * format <code>databasename:segmentid</code>.
 */
public class BackupCommand extends SessionTool {

    /**
     * parseSegments splits an entry at its first colon only, so "db1:seg:7" yields database "db1"
     * and segment id "seg:7".
     */
    private static final String SEPARATOR = ":";

    public BackupCommand() {
        super("backup a complete federation", false,
                                              "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OUTPUTFILE_OPTION, "output file (leave empty to write to standard output)");
        addFlagOption(INCREMENTAL_OPTION, "incremental backup");
        addFlagOption(KEEPLOGFILES_OPTION, "keep log files");
        addFlagOption(STANDALONE_OPTION, "standalone backup");
        addFlagOption(OVERWRITE_OPTION, "overwrite output file if it exists");
        addValueOption(SKIPSEGMENTS_OPTION, "comma separated list of segments to exclude, "
                        + "the format should be databasename:segmentid");
        addValueOption(INCLUDESEGMENTS_OPTION, "comma separated list of segments to include, "
                        + "the format should be databasename:segmentid");
        addValueOption(SKIPSEGMENTS_FILE_OPTION, "file containing a list of segments to exclude, "
                        + "the format should be databasename:segmentid");
        addValueOption(INCLUDESEGMENTS_FILE_OPTION, "file containing a list of segments to include, "
                        + "the format should be databasename:segmentid");
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        String filename = context.getOptionValue(OUTPUTFILE_OPTION);

        // backup option bits
        int options = 0;
        // Incremental sets bit 1, keep-log-files sets bit 2 and standalone sets bit 4. Plain
        // assignment here has the same effect as OR because the mask starts at zero. With
        // --incremental and --standalone the mask is 1 | 4 = 5.
        if (context.getBooleanOption(INCREMENTAL_OPTION)) {
            options = 1;
        }
        if (context.getBooleanOption(KEEPLOGFILES_OPTION)) {
            options |= 2;
        }
        if (context.getBooleanOption(STANDALONE_OPTION)) {
            options |= 4;
        }

        // Stays null when readSegmentList finds no entries, so the backup gets no exclusions at
        // all.
        Collection<MinetraSegmentIf> excludedSegments = null;
        String[] segments = readSegmentList(context);

        if (segments != null) {
            // Skip mode is chosen when either skip option has a value; otherwise the entries came
            // from an include option.
            boolean excludeSegment = context.getOptionValue(SKIPSEGMENTS_FILE_OPTION) != null
                            || context.getOptionValue(SKIPSEGMENTS_OPTION) != null;

            if (excludeSegment) {
                excludedSegments = Lists.newArrayListWithExpectedSize(segments.length);
                for (Pair<String, String> pair : parseSegments(segments)) {
                    excludedSegments.add(session.getFederation().getDatabase(pair.first).getSegment(pair.second));
                }
            } else { // do include instead
                // In include mode, every segment of every database whose (database, segment id)
                // pair is not in this set gets excluded. Listed names that match nothing are
                // ignored without error, and the lookup depends on Pair equality.
                Set<Pair<String, String>> includeSegmentsSet = Sets.newHashSet(parseSegments(segments));
                excludedSegments = Lists.newArrayList();

                for (String dbName : session.getFederation().getDatabaseNames()) {
                    MinetraDatabaseIf db = session.getFederation().getDatabase(dbName);
                    for (MinetraSegmentIf segment : db.getSegments()) {
                        Pair<String, String> pair = new Pair<String, String>(dbName, segment.getId());
                        if (!includeSegmentsSet.contains(pair)) {
                            excludedSegments.add(segment);
                        }
                    }
                }
            }
        }

        // excludedSegments is either null, a list of looked-up segments, or the complement of the
        // include list.
        createUserActions(context).backup(session, filename, options, context.getBooleanOption(OVERWRITE_OPTION),
                        excludedSegments);
    }

    /**
     * Reads the first source present, in this order: skip file, include file, skip list, include
     * list. File lines are joined with commas, so lines "a:1" and "b:2" become "a:1,b:2," before
     * splitting. Returns null when the collected text is empty, for example when no segment option
     * is given or the file has no lines.
     */
    private String[] readSegmentList(CommandContext context) throws IOException {
        String segmentList = "";
        String fileSkipSegments = context.getOptionValue(SKIPSEGMENTS_FILE_OPTION);
        String fileIncludeSegments = context.getOptionValue(INCLUDESEGMENTS_FILE_OPTION);
        String skipSegments = context.getOptionValue(SKIPSEGMENTS_OPTION);
        String includeSegments = context.getOptionValue(INCLUDESEGMENTS_OPTION);

        String segmentFilename = fileSkipSegments != null ? fileSkipSegments : fileIncludeSegments;
        if (segmentFilename != null) {
            BufferedReader segmentsBufferReader = new BufferedReader(new FileReader(segmentFilename));
            StringBuilder fileContent = new StringBuilder();

            String fileContentLine = segmentsBufferReader.readLine();
            while (fileContentLine != null) {
                fileContent.append(fileContentLine + ",");
                fileContentLine = segmentsBufferReader.readLine();
            }
            segmentsBufferReader.close();
            segmentList = fileContent.toString();
        } else if (skipSegments != null || includeSegments != null) {
            segmentList = skipSegments != null ? skipSegments : includeSegments;
        }

        return segmentList.isEmpty() ? null : Strings.splitTrim(segmentList);
    }

    /**
     * Turns each non-empty entry into a (database, segment id) pair, keeping input order and
     * duplicates. An entry without a colon aborts the whole command with MinetraToolException.
     */
    protected Collection<Pair<String, String>> parseSegments(String[] segmentsStrings) throws MinetraToolException {
        Collection<Pair<String, String>> segments = Lists.newArrayListWithExpectedSize(segmentsStrings.length);

        for (String dbsegment : segmentsStrings) {
            if (!dbsegment.isEmpty()) {
                int index = dbsegment.indexOf(SEPARATOR);
                if (index == -1) {
                    throw new MinetraToolException(String.format("Illegal segmentid %s, the format of segmentid "
                                    + "argument should be like databasename:segmentid", dbsegment));
                }
                String database = dbsegment.substring(0, index);
                String segmentId = dbsegment.substring(index + 1);
                segments.add(new Pair<String, String>(database, segmentId));
            }
        }

        return segments;
    }

    @Override
    String getCommandName() {
        return "backup";
    }
}
