/*
 * Writes one library to a file: the first nested library's path, or the root "/" when none is
 * nested. Any further nested libraries are ignored. The stream is closed in finally even when
 * serialize fails, and I/O errors from opening, writing or closing reach handleException with the
 * file name.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The serialize task is used to serialize a library.
 * @ant.task name="serialize" category="librarytasks"
 */

public class Serialize extends MinetraTask
{
	private String file; // file to be serialized.
	
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	@Override
	public void minetraExecute(Database db) {
		require(getFile(), "file");
		Vector<Library> v = db.getLibraries();
		
		String path;
		
		if(v.isEmpty()) {
			path = "/";
		} else {
			path = v.get(0).getPath();
		}
		
		// The library is resolved before the output file is opened, so a failed lookup leaves any
		// existing file untouched.
		MinetraLibraryChildIf lc = getLibraryFromPath(path);
		
		try {
			log(20507, path);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			try {
				lc.serialize(os);
			} finally {
				os.close();
			}
		} catch (IOException ioe) {
			handleException(ioe, file);
		}
	}
}
