/*
 * Lists every unusable external index of the session's database as tab-separated rows. execute
 * fetches the collection once and logs a header from UNUSABLE_INDEX_COLUMNS, then printIndexInfo
 * writes one row per index. An empty collection yields the header line only.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;

import java.util.Collection;

class UnusableIndexesCommand extends SessionTool {

   UnusableIndexesCommand() {
      super("show information of all unusable indexes in specified database", false, null);
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
   }

   @Override
   String getCommandName() {
      return "show-unusable-indexes";
   }

   @Override
   final protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
      Collection<MinetraExternalIndexInfoIf> indexes = session.getDatabase().getAllUnusableExternalIndexes();
      LibraryChildFormatter.TableRow fielder = new LibraryChildFormatter.TableRow();
      for (String column : UNUSABLE_INDEX_COLUMNS) {
         fielder.appendColumn(column);
      }
      context.log(fielder.toString());
      for (MinetraExternalIndexInfoIf indexInfo : indexes) {
         printIndexInfo(context, indexInfo);
      }
   }

   /**
    * Appends five values in the order of UNUSABLE_INDEX_COLUMNS. The object id is converted with
    * String.valueOf, and the other values are passed as returned.
    */
   private void printIndexInfo(CommandContext context, MinetraExternalIndexInfoIf indexInfo) {
      LibraryChildFormatter.TableRow fd = new LibraryChildFormatter.TableRow();

      fd.appendColumn(indexInfo.getIndexName());
      fd.appendColumn(indexInfo.getDatabaseName());
      fd.appendColumn(indexInfo.getSegmentId());
      fd.appendColumn(String.valueOf(indexInfo.getObjectId()));
      fd.appendColumn(indexInfo.getObjectPath());
      context.log(fd.toString());
   }

   /**
    * Changing this order requires the same change in printIndexInfo.
    */
   private final static String[] UNUSABLE_INDEX_COLUMNS = { "IndexName", "DatabaseName", "SegmentId", "ObjectId", "ObjectPath" };
}
