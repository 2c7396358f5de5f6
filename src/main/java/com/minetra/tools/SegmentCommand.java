/*
 * Prints tab-separated properties of segments, given by id, from the session's database. execute
 * picks one of two layouts from the datafile flag and logs the matching header. Each segment is
 * then printed either as one summary row by printSegment or as one row per file by
 * printSegmentFiles. Sizes come from the segment's files and free space and are formatted with
 * UnitsUtil. Detached and detach-point segments get null size columns, and in the summary layout
 * so do unusable ones.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.interfaces.UnitsUtil;

import java.util.List;

class SegmentCommand extends SessionTool {
   SegmentCommand() {
      super("show properties of a segment (fields will be separated by tabs)", false, "Administrator");
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
      addVariableArgument(ArgumentDeclaration.SEGMENT_ARGUMENT, "The id of segment whose properties will show.");
      addFlagOption(OptionDeclaration.DATAFILE_OPTION, "If specified, only show additional information of files in the segment. It includes full path, current file size and max file size.");
   }

   @Override
   String getCommandName() {
      return "show-segment";
   }

   @Override
   final protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
      List<String> segmentIds = context.getArgumentValues(ArgumentDeclaration.SEGMENT_ARGUMENT);
      boolean fileOption = context.getBooleanOption(OptionDeclaration.DATAFILE_OPTION);
      MinetraDatabaseIf database = session.getDatabase();
      // The header must match the row shape: SEGMENT_FILE_COLUMNS for the three-column per-file
      // rows and SEGMENT_COLUMNS for the summary rows.
      String[] header;
      if (fileOption) {
         header = SEGMENT_FILE_COLUMNS;
      } else {
         header = SEGMENT_COLUMNS;
      }
      LibraryChildFormatter.TableRow fielder = new LibraryChildFormatter.TableRow();
      for (String column : header) {
         fielder.appendColumn(column);
      }
      context.log(fielder.toString());
      for (String segmentId : segmentIds) {
         MinetraSegmentIf segment = database.getSegment(segmentId);
         if (fileOption) {
            printSegmentFiles(context, segment);
         } else {
            printSegment(context, segment);
         }
      }
   }

   private void printSegment(CommandContext context, MinetraSegmentIf segment) {
      String maxSize = null;
      String currentSize = null;
      String usedSize = null;
      String freeSpace = null;
      // Sizes are computed only for a usable segment that is neither DETACHED nor DETACH_POINT.
      // Otherwise maxSize, currentSize, usedSize and freeSpace stay null and are appended as null.
      if (segment.isUsable() && segment.getState() != MinetraSegmentIf.SegmentState.DETACHED && segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
         // As long as one file can always grow -- max size is 0 -- the segment
         // can always grow as well.
         // When this happens, max size will display as 0 but current size will
         // still refer to the sum of all file sizes
         long maxSizeNum = 0;
         long currentSizeNum = 0;
         boolean unlimited = false;
         // Example: files with max 100 and 0 and current 40 and 30 set unlimited, so maxSizeNum is
         // reset to 0 while currentSizeNum is 70. With free space 20, the used size is 70 - 20 =
         // 50. With maxes 100 and 200 instead, the maximum is 300.
         for (MinetraFileIf file : segment.getFiles()) {
            if (file.getMaxFileSize() == 0) {
               unlimited = true;
            }
            maxSizeNum += file.getMaxFileSize();
            currentSizeNum += file.getCurrentFileSize();
         }
         if (unlimited) {
            maxSizeNum = 0;
         }
         maxSize = UnitsUtil.bytesToHumanReadableString(maxSizeNum);
         currentSize = UnitsUtil.bytesToHumanReadableString(currentSizeNum);
         long freeSpaceSize = segment.getFreeSpace();
         usedSize = UnitsUtil.bytesToHumanReadableString(currentSizeNum - freeSpaceSize);
         freeSpace = UnitsUtil.bytesToHumanReadableString(freeSpaceSize);
      }

      // Eleven values are appended in the order of SEGMENT_COLUMNS. State and usage are lowercased
      // enum names, and bindings go in as a list.
      LibraryChildFormatter.TableRow fd = new LibraryChildFormatter.TableRow();
      fd.appendColumn(segment.getId());
      fd.appendColumn(maxSize);
      fd.appendColumn(currentSize);
      fd.appendColumn(usedSize);
      fd.appendColumn(freeSpace);
      fd.appendColumn(String.valueOf(segment.isTemporary()));
      fd.appendColumn(segment.getState().toString().toLowerCase());
      fd.appendColumn(segment.getUsage().toString().toLowerCase());
      fd.appendColumn(String.valueOf(segment.isUsable()));
      fd.appendColumn(segment.getLibraryPath());
      fd.appendList(segment.getBindingNodes());
      context.log(fd.toString());
   }

   /**
    * Each row shows one file's own max and current size. The state test reads the segment through
    * file.getSegment(), and for a detached or detach-point segment both size columns are null.
    * Unlike printSegment, usability is not checked and a max of 0 is shown as is.
    */
   private void printSegmentFiles(CommandContext context, MinetraSegmentIf segment) {
      for (MinetraFileIf file : segment.getFiles()) {
         String maxSize;
         String currentSize;
         if (file.getSegment().getState() != MinetraSegmentIf.SegmentState.DETACHED && file.getSegment().getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
            long max = file.getMaxFileSize();
            maxSize = UnitsUtil.bytesToHumanReadableString(max);
            currentSize = UnitsUtil.bytesToHumanReadableString(file.getCurrentFileSize());
         } else {
            maxSize = null;
            currentSize = null;
         }
         LibraryChildFormatter.TableRow fd = new LibraryChildFormatter.TableRow();
         fd.appendColumn(file.getFileName());
         fd.appendColumn(maxSize);
         fd.appendColumn(currentSize);
         context.log(fd.toString());
      }
   }

   private final static String[] SEGMENT_COLUMNS = { "Id", "MaximumSize", "CurrentSize", "UsedSize", "FreeSpace", "Temporary", "State", "Usage", "Usable", "LibraryPath",
         "Bindings" };
   private final static String[] SEGMENT_FILE_COLUMNS = { "FileName", "MaximumSize", "CurrentSize" };
}
