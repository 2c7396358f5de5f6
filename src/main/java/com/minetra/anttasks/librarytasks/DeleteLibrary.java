/*
 * Removes a child from a library, either by a path resolved from that library or by the name of a
 * direct child. Setting both attributes raises a BuildException. A child that is not found goes to
 * handleError, which can consult isFailonError (true unless set otherwise).
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import org.apache.tools.ant.BuildException;

/**
 * Deletes an MinetraLibrary from a library.
 *
 */
@SuppressWarnings("serial")
public class DeleteLibrary extends LibraryTask {

	private boolean failonerror = true;

	private String path;

	public void setFailonerror(final boolean failonerror) {
		this.failonerror = failonerror;
	}

	@Override
	protected boolean isFailonError() {
		return failonerror;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	@Override
	public void libraryExecute(final MinetraLibraryIf library) {
		// Name and path exclude each other, so at most one way of locating the child is used.
		if ((path != null) && (getName() != null)) {
			throw new BuildException(getResource(20203, "name", "path"));
		}

		if (path != null) {
			MinetraLibraryChildIf child = library.getByPath(path);

			if (child == null) {
				handleError(20253, path);
			} else {
				// A path can reach below the given library, so the child is removed from its own
				// owner library, which may be deeper.
				MinetraLibraryIf owner = child.getOwnerLibrary();
				owner.removeChild(child);
				log(20254, new String[] {
						child.getName(),
						owner.getName()
				});
			}
		} else {
			// The name branch finds only direct children, so a name with a slash is rejected; use
			// the path attribute instead.
			if (getName().contains("/")) {
				throw new BuildException(getResource(20204, "'name' attribute value cannot contain '/': " + getName()));
			}

			MinetraLibraryChildIf child = library.get(getName());
			String[] logArray = {
				getName(),
				library.getName()
			};
			if (child == null) {
				handleError(20253, logArray);
			} else {
				library.removeChild(child);
				log(20254, logArray);
			}
		}
	}
}
