/*
 * Changes the searchable, read-only or usable state of the libraries named by the path arguments.
 * execute validates the option combinations first, then takes one of two routes. With --unusable
 * it marks each raw path unusable directly through the session's database and returns. Otherwise
 * it resolves the paths to targets and passes each library, with both presence flags, both values
 * and the recursive flag, to the user actions' updateLibraryState. A target that is not a library
 * ends the command with an error.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import static com.minetra.tools.ArgumentDeclaration.PATH_ARGUMENT;
import static com.minetra.tools.OptionDeclaration.READONLY_OPTION;
import static com.minetra.tools.OptionDeclaration.RECURSIVE_OPTION;
import static com.minetra.tools.OptionDeclaration.SEARCHABLE_OPTION;
import static com.minetra.tools.OptionDeclaration.UNUSABLE_OPTION;

import java.util.List;

/**
 * To change the state of libraries: searchable, read-only or unusable.
 */
class SetLibraryStateCommand extends SessionTool
{
	SetLibraryStateCommand()
	{
		super("set states of library",true,"Administrator");
	}

	@Override
	protected void addCommonOptions()
	{
		super.addCommonOptions();
		addOptionalVariableArgument(PATH_ARGUMENT, "path to perform the operation on");
		addTypedOptionWithClass(SEARCHABLE_OPTION, "set the library to searchable or non-searchable, the value should be true or false", Boolean.class);
		addTypedOptionWithClass(READONLY_OPTION, "set the library state to read-only if true, set to read-write if false", Boolean.class);
		addFlagOption(RECURSIVE_OPTION, "Set state on the library including the descendants; if not specified, only set state on the this library. Can only be used together with option readonly");
		addFlagOption(UNUSABLE_OPTION,"Set the library state to unusable if specified. "+
				                        "This option cannot be used together with options --readonly or --searchable. ");
	}

	@Override
	String getCommandName()
	{
		return "set-library-state";
	}

	@Override
	protected final void execute(CommandContext context, MinetraSessionIf session) throws Exception
	{

		// Presence is checked separately so that an option left out is not treated as false.
		final boolean isSearchablePresent = context.isOptionPresent(SEARCHABLE_OPTION);
		final boolean searchableOption =context.getBooleanOption(SEARCHABLE_OPTION);
		final boolean isReadonlyPresent = context.isOptionPresent(READONLY_OPTION);
		final boolean readonlyOption = context.getBooleanOption(READONLY_OPTION);
		final boolean deepOption = context.getBooleanOption(RECURSIVE_OPTION);
		final boolean unusableOption = context.getBooleanOption(UNUSABLE_OPTION);

		// Both option combinations are checked before any path is resolved, so an invalid call
		// changes nothing.
		if(unusableOption && (isSearchablePresent || isReadonlyPresent))
			throw new MinetraToolException("option unusable cannot be used together with option searchable or readonly");
		// Presence, not value, is tested here: --recursive alone fails, while --recursive
		// --readonly false passes.
		if(!isReadonlyPresent && deepOption)
			throw new MinetraToolException("option deep must be used together with option readonly");

		final List<String> paths = context.getArgumentValues(PATH_ARGUMENT);

		//deal with the option unusable
		if(unusableOption){
			// The unusable route skips resolveTargets, so the path strings reach the database
			// unchanged and the library-type check further down never runs for them. An empty path
			// list makes this loop do nothing.
			for(String path : paths){
				session.getDatabase().setLibraryUsableByPath(path,false);
			}
			return;
		}

		// Resolution happens only after the unusable route has returned, so it is never done for
		// an unusable request.
		final IterableIterator<MinetraLibraryChildIf> targets = PathCommand.resolveTargets(context, session,
				paths);

		//deal with the options searchable and read only
		for(MinetraLibraryChildIf target : targets)
		{
			if(target instanceof MinetraLibraryIf)
			{
				final MinetraLibraryIf library = (MinetraLibraryIf)target;
				// A fresh user-actions object is created for every library; the recursive flag is
				// handed on so the read-only change can reach descendants.
				createUserActions(context).updateLibraryState(library,
                    isSearchablePresent, searchableOption, isReadonlyPresent, readonlyOption,deepOption);
			}
			else
			{
				// The first non-library target stops the loop here, so targets after it are not
				// processed.
				throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
			}
		}
	}
}
