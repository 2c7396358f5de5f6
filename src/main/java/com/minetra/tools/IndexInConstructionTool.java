/*
 * Lists the indexes still in construction for a single library path and can delete one of them by
 * name after a confirmation prompt. The path must resolve to exactly one target, and that target
 * must be a library; otherwise a message is logged and nothing else happens.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;

public class IndexInConstructionTool extends PathCommand {

	    IndexInConstructionTool(){
	        super("lists indexes in IndexInConstruction list, delete existing one", true, false);
	    }

	    @Override
	    protected void addCommonOptions(){
	        super.addCommonOptions();
	        addValueOption(OptionDeclaration.IIC_DELETE, "index in construction list to be deleted.");
	    }

	    @Override
	    protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {

	        // Read up front so that the case with no list can also report a delete request as
	        // invalid.
	        final String delIndexName = context.getOptionValue(OptionDeclaration.IIC_DELETE);

	        if((targets == null) || (!targets.hasNext()) ){
	            context.log("no library found, invalid path.");
	            return;
	        }

	        // The first target is taken before checking for a second one, so more than one match
	        // is rejected without the others being inspected.
	        MinetraLibraryChildIf lib = targets.next();
	        if(targets.hasNext()){
	            context.log("multiple libraries found, invalid path");
	            return;
	        }
	        if (!(lib instanceof MinetraLibraryIf)) {
	            context.log("found target is not library, invalid path.");
	            return;
	        }

	        MinetraIndexInConstructionListIf iicList = ((MinetraLibraryIf)lib).getIndexInConstructionList();

	        if(iicList == null){
	            context.log("no index in construction");
	            if (delIndexName != null) {
	                context.log("invalid operation to delete index in construction");
	            }
	            return;
	        }
	        IterableIterator<? extends MinetraIndexInConstructionIf> it = iicList.iterator();


	        context.log("Indexes in construction list:");
	        if(!it.hasNext()){
	            context.log("  no index in construction.");
	        }else{
	            // Numbering starts at 1 and follows the iteration order of the list.
	            int i =1;
	            while(it.hasNext()){
	                MinetraIndexInConstructionIf index = it.next();
	                context.log("  "+i+". "+index.getName());
	                i++;
	            }
	        }

	        if(delIndexName != null){
	            // The name is looked up before confirmation is asked for, so a missing index fails
	            // without a prompt.
	            MinetraIndexInConstructionIf index = iicList.getIndex(delIndexName);
	            if(index == null){
	                context.log("Operation failed: given index "+delIndexName+" does not exist.");
	                return;
	            }
	            if(context.confirm("Are you sure to delete? [N/Y]: ")){
	                // The removal is bracketed by two verbose messages carrying the current time,
	                // so its start and end can be read from verbose output.
	                context.verbose("Trying to delete index " + delIndexName
	            			   			+ " at " + new Date().toString());
	                iicList.removeIndex(index);
	                context.verbose("Deleted index " + delIndexName
			   			+ " at " + new Date().toString());
	            }else{
	                // Any answer that confirm does not accept leaves the list unchanged.
	                context.log("Cancelled deletion");
	            }
	        }
	    }

	    @Override
	    String getCommandName() {
	        return "iic";
	    }

}
