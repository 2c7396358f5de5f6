/*
 * Sets the largest size, in bytes, that one segment datafile may grow to. execute reads the
 * datafile path, the required maxsize and the optional segment id, then hands them with the
 * session to the user actions' setMaxFileSize. The new size is reported in verbose mode once that
 * call returns.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

import static com.minetra.tools.ArgumentDeclaration.PATH_ARGUMENT;
import static com.minetra.tools.OptionDeclaration.MAXSIZE_OPTION;
import static com.minetra.tools.OptionDeclaration.SEGMENT_OPTION;

/**
 * Sets the maximum size of a segment datafile.
 */
public class SetSegmentMaxSizeCommand extends SessionTool
{
	SetSegmentMaxSizeCommand()
	{
		super("set max size of a segment datafile", true, "Administrator");
	}

	@Override
	protected void addCommonOptions()
	{
		super.addCommonOptions();
		addRequiredArgument(PATH_ARGUMENT, "The full path of the datafile (as produced by the show-segment command).");
		// A maxsize of 0 means unlimited.
		addTypedOption(MAXSIZE_OPTION, "The maximum size (in bytes) that the file is allowed to grow to. A value of 0 means the size is unlimited. Required.", Long.class);
		addTypedOptionWithClass(SEGMENT_OPTION, "The id of the segment which the datafile belongs to.", String.class);
	}

	@Override
	String getCommandName()
	{
		return "set-file-maxsize";
	}

	@Override
    protected final void execute(final CommandContext context, final MinetraSessionIf session) throws MinetraToolException {
        final String path = context.getRequiredArgument(PATH_ARGUMENT);
        // The segment id is optional and is passed as null when absent.
        final String segmentidOption = context.getOptionValue(SEGMENT_OPTION);
        // Example: --maxsize 1048576 caps the file at 1,048,576 bytes, while 0 is passed on
        // unchanged and means unlimited.
        final long maxFileSize = context.getRequiredLongOption(MAXSIZE_OPTION);
        // The arguments go in the order session, segment id, path, size, which differs from the
        // order they are read above.
        createUserActions(context).setMaxFileSize(session, segmentidOption, path, maxFileSize);
        // The message repeats the requested value and appears only if setMaxFileSize did not
        // throw.
        context.verbose("Set datafile maxsize to " + maxFileSize);
	}
}
