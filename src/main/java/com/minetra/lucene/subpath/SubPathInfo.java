package com.minetra.lucene.subpath;

import com.minetra.index.interfaces.PathStep;

/**
 * Simple tuple containing the subpath string,
 * and the corresponding PathSteps.
 */
public final class SubPathInfo {

	private final String path;
	/**
	 * Not final, because getSteps fills it lazily unless the constructor was given it.
	 */
	private Iterable<PathStep> steps;
	
	public SubPathInfo(String path) {
		this.path = path;
	}
	
	SubPathInfo(String path, Iterable<PathStep> steps) {
		this(path);
		this.steps = steps;
	}

	/**
	 * Returns the path.
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Returns the parsed path steps for {@link #getPath()}.
	 * The path is parsed only the first time this method is called and then cached.
	 */
	public Iterable<PathStep> getSteps() {
		// Parse errors surface on the first call, not at construction.
		if (this.steps == null) this.steps = PathUtil.parseSubPath(this.path);
		return this.steps;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubPathInfo)) return false;
		// Equality and hash use only the path; cached steps are ignored.
		return this.path.equals(((SubPathInfo) o).path);
	}
	
	@Override
	public int hashCode() {
		return this.path.hashCode();
	}
	
	@Override 
	public String toString() {
		return this.path;
	}
}
