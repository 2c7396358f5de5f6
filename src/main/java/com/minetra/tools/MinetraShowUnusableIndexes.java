/*
 * Lists every unusable external index of the session's database as a table. performAction fetches
 * the collection once, logs the HEADER row, then logs one row per index through print.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;

import java.util.Collection;

/**
 * Shows all unusable indexes of specified database
 *
 */
class MinetraShowUnusableIndexes extends MinetraDBTool {

    MinetraShowUnusableIndexes( ) {
        super("show information of all unusable indexes in specified database", false, null);
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();
    }

    @Override
    String getCommandName( ) {
        return "show-unusable-indexes";
    }

    /**
     * Prints all unusable indexes of specified database
     * 
     * @throws Exception
     */
    @Override
    final protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
        // An empty collection still yields the header line, with no rows after it.
        Collection<MinetraExternalIndexInfoIf> indexes = session.getDatabase().getAllUnusableExternalIndexes();

        MinetraToolUtils.FieldPrinter fielder = new MinetraToolUtils.FieldPrinter();
        for (String column : HEADER) {
            fielder.field(column);
        }
        context.log(fielder.toString());

        for (MinetraExternalIndexInfoIf indexInfo : indexes) {
            print(context, indexInfo);
        }
    }

    /**
     * Field order must follow HEADER; the numeric object id is turned into text with
     * String.valueOf.
     */
    private void print(CommandContext context, MinetraExternalIndexInfoIf indexInfo) {
        MinetraToolUtils.FieldPrinter fd = new MinetraToolUtils.FieldPrinter();
        fd.field(indexInfo.getIndexName());
        fd.field(indexInfo.getDatabaseName());
        fd.field(indexInfo.getSegmentId());
        fd.field(String.valueOf(indexInfo.getObjectId()));
        fd.field(indexInfo.getObjectPath());
        context.log(fd.toString());
    }

    /**
     * Five titles, one per field call in print, in the same order.
     */
    private static final String[] HEADER = { "IndexName", "DatabaseName", "SegmentId", "ObjectId", "ObjectPath" };

}
