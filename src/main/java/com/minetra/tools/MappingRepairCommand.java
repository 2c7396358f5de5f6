/*
 * Requests the file-mapping check and repair for the index. It adds no options of its own and
 * files the parameter map it is handed unchanged, so no library path is put into it here.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class MappingRepairCommand extends IndexRepairCommand {
    
    public MappingRepairCommand() {
        super("repair MultiPath index file mappings");
    }
    
    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
    }
    
    @Override
    void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
        options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING, map);
    }
    
    @Override
    String getCommandName() {
        return "repair-mappings";
    }
}
