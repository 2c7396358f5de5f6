package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * LibraryTask is an abstract class for all tasks that
 * need to do some processing based on a library.
 * It implements some common functionality that libraries needs like having a name and
 * falling back to the root library when no library is given.
 * @ant.task category="common"
 */
public abstract class LibraryTask extends MinetraTask {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LibraryTask() {
	}

	/**
	 * Without nested libraries the task runs once on the root library "/"; otherwise
	 * libraryExecute runs once per nested library, in the order they were given.
	 */
	@Override
	public void minetraExecute(Database surroundingMinetraElem) {
		Vector<Library> v = surroundingMinetraElem.getLibraries();
		if (v.isEmpty()) {
			Library lib = new Library();
			lib.setPath("/");
			MinetraLibraryChildIf lc = getLibraryFromPath(lib.getPath());
			libraryExecute((MinetraLibraryIf)lc);
		} else {
			for (Iterator<Library> i = v.iterator(); i.hasNext();) {
				Library l = i.next();
				MinetraLibraryChildIf lc = getLibraryFromPath(l.getPath());
				libraryExecute((MinetraLibraryIf)lc);
			}
		}
	}

	public abstract void libraryExecute(MinetraLibraryIf surroundingxhivelibraryelement);
}
