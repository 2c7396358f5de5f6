/*
 * Prints segment properties as a tab-separated table, one segment id after another. performAction
 * picks one of two header rows by the datafile option and logs it. It then fetches each segment
 * from the session's database and emits either one summary row through printSegment or one row per
 * file through printSegmentFile. Size columns are computed only when the segment is usable and not
 * detached; otherwise they are passed to the printer as null.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.interfaces.UnitsUtil;

import java.util.List;

/**
 * Show segment info, includes id, sizes, state, usage and bindings.
 *
 * This class can take several segment id as input.
 *
 * If the datafile option is specified, the files of each segment are shown
 * instead.
 *
 */
class MinetraShowSegment extends MinetraDBTool {

    MinetraShowSegment( ) {
        super("show properties of a segment (fields will be separated by tabs)", false, "Administrator");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();

        addRequiredListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of segment whose properties will show."); // argument 1
        addBooleanOption(OptionDeclaration.DATAFILE_OPTION, "If specified, only show additional information of files in the " +
                                          "segment. It includes full path, current file size and max file size.");
    }

    @Override
    String getCommandName( ) {
        return "show-segment";
    }

    /**
     * Prints properties of all specified segments.
     *
     * @throws Exception
     */
    @Override
    final protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
        List<String> segmentIds = context.getOptionalStringListArgument(ArgumentDeclaration.SEGMENT_ARGUMENT);
        boolean fileOption = context.isEnabled(OptionDeclaration.DATAFILE_OPTION);
        MinetraDatabaseIf database = session.getDatabase();
        String[] header;
        // The header chosen here must match the row printer chosen in the loop below, since both
        // branches test the same fileOption flag.
        if (fileOption) {
            header = SEGMENT_FILE_HEADER;
        }
        else {
            header = SEGMENT_HEADER;
        }
        MinetraToolUtils.FieldPrinter fielder = new MinetraToolUtils.FieldPrinter();
        for (String column : header) {
            fielder.field(column);
        }
        context.log(fielder.toString());

        for (String segmentId : segmentIds) {
            // Ids are looked up one at a time in argument order, so an id given twice prints
            // twice.
            MinetraSegmentIf segment = database.getSegment(segmentId);
            if (fileOption) {
                printSegmentFile(context, segment);
            }
            else {
                printSegment(context, segment);
            }
        }
    }

    private void printSegment(CommandContext context, MinetraSegmentIf segment) {
        String maxSize = null, currentSize = null, usedSize = null, freeSpace = null;
        // Size figures are gathered only for usable segments in neither DETACHED nor DETACH_POINT
        // state. For other segments the four size columns stay null while the remaining columns
        // are still printed.
        if (segment.isUsable() && segment.getState() != MinetraSegmentIf.SegmentState.DETACHED && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
            long maxSizeNum = 0, currentSizeNum = 0;
            boolean unlimited = false;
            for (MinetraFileIf file : segment.getFiles()) {
                // A single file with a maximum size of 0 makes the segment's maximum 0. The
                // current size still sums all files.
                currentSizeNum += file.getCurrentFileSize();
                // The unlimited flag keeps later files from adding their limits back. Example: max
                // sizes 100, 0, 50 with current sizes 40, 10, 20 give max 0 (set at the second
                // file and held at the third) and current 70.
                if (unlimited || file.getMaxFileSize() == 0) {
                    unlimited = true;
                    maxSizeNum = 0;
                    continue;
                }
                maxSizeNum += file.getMaxFileSize();
            }
            maxSize = UnitsUtil.bytesToHumanReadableString(maxSizeNum);
            currentSize = UnitsUtil.bytesToHumanReadableString(currentSizeNum);
            long freeSpaceSize = segment.getFreeSpace();
            // Used size is the summed current size minus the segment's free space: with current 70
            // and free 30 the row shows 40 used.
            usedSize = UnitsUtil.bytesToHumanReadableString(currentSizeNum - freeSpaceSize);
            freeSpace = UnitsUtil.bytesToHumanReadableString(freeSpaceSize);
        }

        MinetraToolUtils.FieldPrinter fd = new MinetraToolUtils.FieldPrinter();
        fd.field(segment.getId());
        fd.field(maxSize);
        fd.field(currentSize);
        fd.field(usedSize);
        fd.field(freeSpace);
        fd.field(String.valueOf(segment.isTemporary()));
        fd.field(segment.getState().toString().toLowerCase());
        fd.field(segment.getUsage().toString().toLowerCase());
        fd.field(String.valueOf(segment.isUsable()));
        fd.field(segment.getLibraryPath());
        fd.field(segment.getBindingNodes());
        context.log(fd.toString());
    }

    /**
     * Emits one row per file of the segment. The detached test reads the state through each file's
     * own segment rather than the segment argument, and a detached file gets null for both size
     * columns.
     */
    private void printSegmentFile(CommandContext context, MinetraSegmentIf segment) {
        for (MinetraFileIf file : segment.getFiles()) {
            String maxSize, currentSize;
            if (file.getSegment().getState() == MinetraSegmentIf.SegmentState.DETACHED || file.getSegment().getState() == MinetraSegmentIf.SegmentState.DETACH_POINT) {
                maxSize = null;
                currentSize = null;
            }
            else {
                long max = file.getMaxFileSize();
                maxSize = UnitsUtil.bytesToHumanReadableString(max);
                currentSize = UnitsUtil.bytesToHumanReadableString(file.getCurrentFileSize());
            }
            MinetraToolUtils.FieldPrinter fd = new MinetraToolUtils.FieldPrinter();
            fd.field(file.getFileName());
            fd.field(maxSize);
            fd.field(currentSize);
            context.log(fd.toString());
        }
    }

    /**
     * SEGMENT_HEADER has eleven titles matching printSegment's eleven field calls in order;
     * SEGMENT_FILE_HEADER's three match printSegmentFile's three.
     */
    private static final String[] SEGMENT_HEADER      = { "Id", "MaximumSize", "CurrentSize", "UsedSize", "FreeSpace", "Temporary", "State", "Usage", "Usable", "LibraryPath", "Bindings" };
    private static final String[] SEGMENT_FILE_HEADER = { "FileName", "MaximumSize", "CurrentSize" };

}
