/*
 * Base class for commands that act on library children named by path arguments. execute reads the
 * PATH values, resolves them into a lazy iterator and hands that iterator to processTargets, the
 * one step subclasses supply. Each path is resolved only when the iteration reaches it, so errors
 * for later paths surface during processing.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import com.minetra.util.LibraryPath;
import com.minetra.util.SingletonIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class PathCommand extends SessionTool {

    /**
     * True lets the PATH argument be omitted.
     */
    private final boolean pathOptional;

    protected PathCommand(final String description, final boolean needWriteTransaction, final boolean pathOptional) {
        this(description, needWriteTransaction, pathOptional, null);
    }

    protected PathCommand(String description, boolean needWriteTransaction, boolean pathOptional, String username) {
        super(description, needWriteTransaction, username);
        this.pathOptional = pathOptional;
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        if (pathOptional) {
            addOptionalVariableArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to perform the operation on");
        } else {
            addVariableArgument(ArgumentDeclaration.PATH_ARGUMENT, "path to perform the operation on");
        }
    }

    @Override
    protected final void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        List<String> paths;
        if (pathOptional) {
            paths = context.getArgumentValues(ArgumentDeclaration.PATH_ARGUMENT);
        } else {
            paths = context.getRequiredArgumentValues(ArgumentDeclaration.PATH_ARGUMENT);
        }
        IterableIterator<MinetraLibraryChildIf> iterator = resolveTargets(context, session, paths);
        processTargets(context, iterator);
    }

    protected abstract void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception;

    /**
     * With null paths, the only target is the current library itself.
     */
    public static final IterableIterator<MinetraLibraryChildIf> resolveTargets(final CommandContext context, final MinetraSessionIf session, final List<String> paths)
            throws MinetraToolException {
        final MinetraLibraryIf contextLibrary = (context.getLibrary(session));
        if (paths == null) {
            return new SingletonIterator<MinetraLibraryChildIf>(contextLibrary);
        }

        return new BaseIterator<MinetraLibraryChildIf>() {
            private final Iterator<String> pathIterator = paths.iterator();
            private LibraryPath currentPath;

            @Override
            public boolean hasNext() {
                // More targets remain while unread path arguments, or unread matches of the
                // current path, are left.
                return pathIterator.hasNext() || (currentPath != null && currentPath.hasNext());
            }

            @Override
            public MinetraLibraryChildIf next() {
                // Matches of the current path are drained first, so one argument can yield several
                // children before the next argument is parsed.
                if (currentPath != null && currentPath.hasNext()) {
                    return (MinetraLibraryChildIf) currentPath.next();
                } else if (pathIterator.hasNext()) {
                    final String pathStep = pathIterator.next();
                    // A limit of 0 drops trailing empty strings: "a/b/" gives "a", "b", and "/"
                    // gives nothing, which the next check turns into one empty step.
                    String[] pathSteps = pathStep.split("/", 0);
                    if (pathSteps.length == 0 && pathStep.startsWith("/")) {
                        pathSteps = new String[] { "" };
                    }
                    MinetraLibraryIf actualContext = contextLibrary;
                    // A leading empty step marks an absolute path. "/a/b" gives "", "a", "b", so
                    // resolution starts at the database root with the steps "a", "b". "/" alone
                    // yields the root with no steps.
                    if (pathSteps.length > 0 && "".equals(pathSteps[0])) {
                        actualContext = actualContext.getDatabase().getRoot();
                        String[] adjustedSteps = new String[pathSteps.length - 1];
                        System.arraycopy(pathSteps, 1, adjustedSteps, 0, adjustedSteps.length);
                        pathSteps = adjustedSteps;
                    }
                    currentPath = new LibraryPath(actualContext, pathSteps);
                    // A path with no match throws FILE_NOT_FOUND from next, which ends processing
                    // of any later paths.
                    if (!currentPath.hasNext()) {
                        throw new MinetraException(MinetraException.FILE_NOT_FOUND, pathStep);
                    }
                    return (MinetraLibraryChildIf) currentPath.next();
                }
                // Reached only when hasNext would have returned false.
                throw new NoSuchElementException();
            }
        };
    }
}
