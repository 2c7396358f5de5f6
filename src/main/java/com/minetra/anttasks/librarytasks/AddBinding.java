package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Adds a binding to a node to a library.
 */
@SuppressWarnings("serial")
public class AddBinding extends LibraryBindingTask {

	/**
	 * Binds the node name to the library, then logs the library path and the node name.
	 */
	@Override
	public void bindingExecute(final MinetraLibraryIf library, final String nodeName) {
		library.addBinding(nodeName);
		log(20259, new String[] {
			library.getFullPath(),
			nodeName
		});
	}
}
