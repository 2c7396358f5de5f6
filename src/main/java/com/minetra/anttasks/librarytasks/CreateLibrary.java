package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Adds a library to another library, if the given name does not already exist in that library.
 * <p/>
 * <ul>
 * <li>args <ul>
 * <li>name <i>name of library to add</i></li>
 * <li>segmentid <i>id of the segment which should contain the library</i></li></ul></li>
 * <li>nested libraries <ul>
 * <li>needs at least one library</li></ul></li>
 * </ul>
 */
@SuppressWarnings("serial")
public class CreateLibrary extends NewLibraryTask {

	/**
	 * Adds the library only if no child of any kind already has the name. Otherwise it only logs
	 * 20252.
	 */
	@Override
	public void libraryExecute(final MinetraLibraryIf library) {
		require(getName(), "name");
		if (library.get(getName()) == null) {
			addLibrary(library, getName());
			if (getName() == null) {
				log(20250, library.getName());
			} else {
				log(20251, new String[] {
						getName(),
						library.getName()
				});
			}
		} else {
			log(20252, new String[] {
					getName(),
					library.getName()
			});
		}
	}

	private void addLibrary(final MinetraLibraryIf parentLibrary, final String libraryName) {
		MinetraLibraryIf newLibrary;
		String segmentid = getSegmentid();
		// With a segmentid, the new library is created in that segment.
		if (segmentid != null) {
			newLibrary = parentLibrary.createLibrary(getOptions(), segmentid);
		} else {
			newLibrary = parentLibrary.createLibrary(getOptions());
		}
		newLibrary.setName(libraryName);
		// The library is named and made non-searchable before it is appended to the parent.
		if (!isSearchable()) {
			newLibrary.setNonSearchable(true);
		}
		parentLibrary.appendChild(newLibrary);
	}

}
