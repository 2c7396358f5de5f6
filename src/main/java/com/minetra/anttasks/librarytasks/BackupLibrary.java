package com.minetra.anttasks.librarytasks;

import com.google.common.collect.Lists;
import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Collection;
import java.util.Vector;

/**
 * Perform a backup of a library into a file
 * <p/>
 * <ul>
 * <li>args<ul>
 * <li>file <i>name of file where to write backup</i></li>
 * <li>overwrite <i>overwrite</i></li>
 * </ul>
 * </li>
 * <li>nested libraries<ul>
 * <li>needs at least one library</li>
 * </ul>
 * </li>
 * </ul>
 */
@SuppressWarnings("serial")
public class BackupLibrary extends MinetraTask {

	private String file;
	private boolean overwrite;

	/**
	 * Gets the name of the file where the backup will be written.
	 *
	 * @return the name of the file where the backup will be written
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Sets the name of the file where the backup will be written.
	 *
	 * @param file
	 *            the name of the file where the backup will be written
	 */
	public void setFile(final String file) {
		this.file = file;
	}

	/**
	 * Sets if the backup should overwrite existing backups.
	 *
	 * @param overwrite
	 *            if <code>true</code>, overwrites previous backups
	 */
	public void setOverwrite(final boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Returns if the backup will overwrite previous backups.
	 *
	 * @return if <code>true</code>, overwrites previous backups
	 */
	public boolean getOverwrite() {
		return overwrite;
	}

	@Override
	public void minetraExecute(final Database database) {
		// The file attribute is required. Exactly one database and at least one nested library
		// must be given.
		require(getFile(), "file");

		if (databases.size() != 1) {
			handleError(20263, new Object[] {});
		}
		Vector<Library> libraries = database.getLibraries();
		if (libraries.isEmpty()) {
			handleError(20264, new Object[] {});
		}

		// Every nested library is resolved by path first. All of them then go into one
		// backupLibrary call.
		Collection<MinetraLibraryIf> libs = Lists.newArrayListWithExpectedSize(libraries.size());
		for (Library library : libraries) {
			libs.add(getLibraryFromPath(library.getPath()));
		}
		// overwrite defaults to false, so by default no existing backup is overwritten.
		userAction.backupLibrary(getSession(), libs, getFile(), getOverwrite());
	}
}
