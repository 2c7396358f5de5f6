package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The deserialize Task is used to deserialize a file into the library structure.
 * Without a nested library the root library of the database is deserialized, otherwise
 * the result is appended to the first given library.
 * @ant.task name="deserialize" category="librarytasks"
 */
public class Deserialize extends MinetraTask {
	private String file; // file to be deserialized.
	
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	@Override
	public void minetraExecute(Database db) {
		// The file is checked first so a missing attribute fails before anything is opened.
		require(getFile(), "file");
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				// Deserializing
				MinetraLibraryChildIf lc;
				
				Vector<Library> v = db.getLibraries();
				// Without a nested library the whole root library of the task's database is
				// replaced from the stream.
				if (v.isEmpty()) {
					MinetraDatabaseIf xdb = getDatabase();
					log(20509, getDatabase().getName());
					xdb.deserializeRootLibrary(is);
				} else {
					// Only the first nested library is used and any further ones are ignored.
					String path = v.get(0).getPath();
					log(20508, path);
		
					lc = getLibraryFromPath(path);
		
					MinetraLibraryIf library = (MinetraLibraryIf)lc;
					MinetraLibraryChildIf root = library.deserialize(is);
				    library.appendChild(root);
				}
			} finally {
				// The stream is closed even when deserializing throws.
				is.close();
			}
		} catch (IOException ioe) {
			handleException(ioe);
		}
  }
}
