package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;

/**
 * Set the searchable, readonly and usable state of libraries. This tool can
 * take several library paths as input.
 * <p>
 * If unusable is specified, the libraries will be set as unusable; this cannot
 * be combined with readonly or searchable. Otherwise the searchable and
 * readonly states are updated according to the options. If recursive is
 * specified, the states of all descendant libraries are changed as well.
 */
class MinetraSetLibraryState extends MinetraDBTool {

    MinetraSetLibraryState( ) {
        super("set states of library", true, "Administrator");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();

        addOptionalListArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to perform the operation on"); // argument 1

        addValueOption(OptionDeclaration.SEARCHABLE_OPTION, "set the library to searchable or non-searchable, the value " +
                                          "should be true or false", Boolean.class);
        addValueOption(OptionDeclaration.READONLY_OPTION, "set the library state to read-only if true, set to read-write " +
                                        "if false", Boolean.class);
        addBooleanOption(OptionDeclaration.RECURSIVE_OPTION, "Set state on the library including the descendants; if not " +
                                           "specified, only set state on the this library. Can only be used together with option readonly");
        addBooleanOption(OptionDeclaration.UNUSABLE_OPTION, "Set the library state to unusable if specified. This option " +
                                          "cannot be used together with options --readonly or --searchable. ");
    }

    @Override
    String getCommandName( ) {
        return "set-library-state";
    }

    /**
     * Set the library state according to the user specified options.
     *
     * @throws Exception
     */
    @Override
    final protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
        // Presence and value are read separately so that an explicit "false" can be told apart
        // from an absent option; isEnabled alone gives false in both cases.
        boolean isSearchablePresent = context.has(OptionDeclaration.SEARCHABLE_OPTION);
        boolean searchableOption = context.isEnabled(OptionDeclaration.SEARCHABLE_OPTION);
        boolean isReadonlyPresent = context.has(OptionDeclaration.READONLY_OPTION);
        boolean readonlyOption = context.isEnabled(OptionDeclaration.READONLY_OPTION);
        boolean deepOption = context.isEnabled(OptionDeclaration.RECURSIVE_OPTION);
        boolean unusableOption = context.isEnabled(OptionDeclaration.UNUSABLE_OPTION);

        // Unusable is all-or-nothing, so any explicit searchable or readonly value is rejected,
        // even "false".
        if (unusableOption && (isSearchablePresent || isReadonlyPresent))
            throw new MinetraToolException("option unusable cannot be used together with option " +
                                         "searchable or readonly");
        // Recursive requires readonly to be given, with either value. Together with the check
        // above, this means recursive and unusable can never both be set.
        if (!isReadonlyPresent && deepOption)
            throw new MinetraToolException("option deep must be used together with option readonly");
        List<String> paths = context.getOptionalStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);

        // The unusable branch sets the state by path on the database without resolving or
        // type-checking library children, then returns. An empty path list changes nothing here.
        if (unusableOption) {
            for (String path : paths)
                session.getDatabase().setLibraryUsableByPath(path, false);
            return;
        }

        // Create libraries iterator
        IterableIterator<MinetraLibraryChildIf> targets = LibraryChildTool.createLibraryChildIterator(context, session, paths);

        // A non-library target aborts the loop, but libraries earlier in the iteration have
        // already been passed to updateLibraryState.
        for (MinetraLibraryChildIf target : targets) {
            if (target instanceof MinetraLibraryIf) {
                MinetraLibraryIf library = (MinetraLibraryIf) target;
                // Each presence flag travels with its value so the callee can tell an option the
                // user left out from one set to false.
                userAction.updateLibraryState(library, isSearchablePresent, searchableOption, isReadonlyPresent, readonlyOption, deepOption);
            }
            else
                throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
        }

    }
}
