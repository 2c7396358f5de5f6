/*
 * Runs the database consistency checker on one named child of a library and logs the outcome. The
 * check options and the output stream come from BasicCheckConsistency, which reads them through
 * this task's getters; this is why the class implements ConsistencyCheckAttributes. Every check
 * flag is true unless switched off. The checker writes its report through a UTF-8 PrintWriter, and
 * the result decides which message is logged and whether the report text is included.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.BasicCheckConsistency;
import com.minetra.anttasks.ConsistencyCheckAttributes;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Set;

/**
 * Checks whether the backend administration administrating the DOM of a library child is consistent.
 */
@SuppressWarnings("serial")
public class CheckLibraryChildConsistency extends LibraryTask implements ConsistencyCheckAttributes {

	/**
	 * The report is encoded explicitly so its bytes do not depend on the platform default charset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private String output;
	private boolean checkdomnodes = true;
	private boolean checkIndexes = true;
	private boolean basicCheckIndexes = true;
	private boolean checkAdministrationPages = true;
	private boolean checkSegmentPages = true;
	private boolean checkPageOwner = true;

	@Override
	public String getOutput() {
		return output;
	}

	public void setOutput(final String output) {
		this.output = output;
	}

	@Override
	public boolean getCheckdomnodes() {
		return checkdomnodes;
	}

	public void setCheckdomnodes(final boolean checkdomnodes) {
		this.checkdomnodes = checkdomnodes;
	}

	@Override
	public boolean getCheckIndexes() {
		return checkIndexes;
	}

	public void setCheckIndexes(final boolean checkIndexes) {
		this.checkIndexes = checkIndexes;
	}

	@Override
	public boolean getBasicCheckIndexes() {
		return basicCheckIndexes;
	}

	public void setBasicCheckIndexes(final boolean basicCheckIndexes) {
		this.basicCheckIndexes = basicCheckIndexes;
	}

	@Override
	public boolean getCheckAdministrationPages() {
		return checkAdministrationPages;
	}

	public void setCheckAdministrationPages(final boolean checkAdministrationPages) {
		this.checkAdministrationPages = checkAdministrationPages;
	}

	@Override
	public boolean getCheckPageOwner() {
		return checkPageOwner;
	}

	public void setCheckPageOwner(final boolean checkPageOwner) {
		this.checkPageOwner = checkPageOwner;
	}

	@Override
	public boolean getCheckSegmentPages() {
		return checkSegmentPages;
	}

	public void setCheckSegmentPages(final boolean checkSegmentPages) {
		this.checkSegmentPages = checkSegmentPages;
	}

	@Override
	public void libraryExecute(final MinetraLibraryIf library) {
		require(getName(), "name");
		// Only a direct child of the library is looked up by this name, not a path.
		MinetraLibraryChildIf child = library.get(getName());
		String[] logArray = {
				getName(),
				library.getName()
		};
		if (child == null) {
			handleError(20267, logArray);
		} else {
			try {
				MinetraDatabaseIf databaseRef = getDatabase();
				MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
				OutputStream oStream = BasicCheckConsistency.getOutputStream(this, this);
				// Autoflush fires only on println-style calls, so anything else the checker writes
				// may stay buffered until the flush below.
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(oStream, UTF8), true);
				checker.setPrintWriter(pw);
				Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options = BasicCheckConsistency.getOptions(this);
				log(30004, options.toString());
				MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result = checker.checkLibraryChildConsistency(child,
						options);
				// Flushing is needed before oStream.toString() is read in the messages below;
				// otherwise buffered report text could be missing.
				pw.flush();
				// Three outcomes: consistent with applicable checks logs only the name; consistent
				// with checks that do not apply logs the name and the report text; inconsistent is
				// handled in the else branch.
				if (result.isConsistent()) {
					if (result.areChecksApplicable()) {
						log(300010, new String[] {
								getName()
						});
					} else {
						log(300014, new String[] {
								getName(),
								oStream.toString()
						});
					}
				} else {
					// The report text is logged only when no output was set; otherwise nothing
					// more is logged here.
					if (getOutput() == null) {
						log(30011, new String[] {
								getName(),
								oStream.toString()
						});
					}
				}
			} catch (MinetraException e) {
				// Checker and stream failures are both routed to handleError with their message
				// and cause.
				handleError(e.getMessage(), e);
			} catch (IOException e) {
				handleError(e.getMessage(), e);
			}
		}
	}
}
