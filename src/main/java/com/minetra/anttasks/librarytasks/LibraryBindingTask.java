package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Base class for tasks that operate on a binding of a named child library.
 * @ant.task category="common"
 */
public abstract class LibraryBindingTask extends LibraryTask {
    private String nodename;
    private boolean failonerror = true;

    public LibraryBindingTask() {
    }

    /**
     * @return the name of the node the binding operation applies to
     */
    public String getNodename() {
        return nodename;
    }

    /**
     * @param nodename
     * @ant.required Name of the node the binding operation applies to
     */
    public void setNodename(String nodename) {
        this.nodename = nodename;
    }

    /**
     * @param failonerror Default is true. Task fails if the named child is not a library
     * @ant.not-required
     */
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    @Override
    protected boolean isFailonError() {
        return failonerror;
    }

    /**
     * actually perform the library binding operation
     *
     * @param library is the parent of the library to use for binding
     */
    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        require(getName(), "name");
        require(nodename, "nodename");
        MinetraLibraryChildIf child = library.get(getName());
        String[] logArray = {getName(), library.getName()};
        // A missing child is null and fails instanceof too, so both cases report 20253 instead of
        // reaching bindingExecute.
        if (!(child instanceof MinetraLibraryIf)) {
            handleError(20253, logArray);
        } else {
            bindingExecute((MinetraLibraryIf)child, nodename);
        }
    }

    abstract public void bindingExecute(MinetraLibraryIf library, String nodename);
}
