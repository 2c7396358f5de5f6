/*
 * Collects nested index definitions in declaration order and, when run against a library child,
 * queues each one on that child's index adder. Before queuing, an index whose name already exists
 * is skipped, removed first or made to fail the build, following the task's own exists setting or
 * else this batch's. After the nested tasks, an optional XML import file is parsed and its indexes
 * queued under the batch-wide policy. A single doAddIndexes call at the end adds everything
 * queued.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.google.common.collect.Lists;
import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.core.index.CreateIndexFromXml;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Adds multiple indexes to a library.
 *
 * @see com.minetra.anttasks.librarychildtasks.indextasks.IndexTask
 * @see com.minetra.index.interfaces.MinetraIndexIf
 * @see com.minetra.index.interfaces.MinetraIndexAdderIf
 *
 */
@SuppressWarnings("serial")
public class BatchIndexAdder extends LibraryChildTask {

	/**
	 * Filled by the addConfigured methods and processed in this same order.
	 */
	List<AddIndexTask> tasks = Lists.newArrayList();
	/**
	 * Defaults to FAIL; it applies to tasks that set no exists value of their own and to every
	 * index read from the import file.
	 */
	private CreateIndexFromXml.IfExists exists = CreateIndexFromXml.IfExists.FAIL;
	String file;

	/**
	 * @param exists
	 *            {@link CreateIndexFromXml.IfExists}
	 */
	public void setExists(final String exists) {
		// An unknown name yields null from the lookup and is rejected below, so a bad value fails
		// while the build file is being configured.
		this.exists = CreateIndexFromXml.ifExistsByName.get(exists);
		if (this.exists == null) {
			throw new BuildException(getResource(20010, "ifexists", exists));
		}
	}

	private CreateIndexFromXml.IfExists getExists() {
		return exists;
	}

	/**
	 * @param filePath
	 *            the file path
	 */
	public void setFile(final String filePath) {
		this.file = filePath;
	}

	public void addConfiguredPathValueIndex(final AntPathValueIndex pvi) {
		tasks.add(pvi);
	}

	public void addConfiguredElementIndex(final AntElementIndexTask ei) {
		tasks.add(ei);
	}

	public void addConfiguredFullTextIndex(final AntFullTextIndex fti) {
		tasks.add(fti);
	}

	public void addConfiguredIdAttributeIndex(final IdAttributeIndex iai) {
		tasks.add(iai);
	}

	public void addConfiguredLibraryIdIndex(final AntLibraryIdIndex li) {
		tasks.add(li);
	}

	public void addConfiguredMetadataFulltextIndex(final MetadataFulltextIndex mfi) {
		tasks.add(mfi);
	}

	public void addConfiguredMetadataValueIndex(final MetadataValueIndex mi) {
		tasks.add(mi);
	}

	public void addConfiguredValueIndex(final AntValueIndex vi) {
		tasks.add(vi);
	}

	public void addConfiguredMultiPathIndex(final AntMultiPathIndex index) {
		tasks.add(index);
	}

	@Override
	public void libraryChildExecute(final MinetraLibraryChildIf libraryChild) {
		MinetraIndexAdderIf indexAdder = libraryChild.getIndexAdder();

		try {

			for (AddIndexTask task : tasks) {
				// A task's own exists setting takes precedence over the batch-wide one.
				CreateIndexFromXml.IfExists opt = task.isSetExists() ? task.getExists() : getExists();
				if (AddIndexTask.exists(libraryChild.getIndexList(), task)) {
					if (opt == CreateIndexFromXml.IfExists.SKIP) {
						continue;  /* this one is handled */
					} else if (opt == CreateIndexFromXml.IfExists.OVERWRITE) {
						// OVERWRITE removes the existing index right away, before the replacement
						// is queued.
						libraryChild.getIndexList().removeIndex(libraryChild.getIndexList().getIndex(task.getName()));
					} else if (opt == CreateIndexFromXml.IfExists.FAIL) {
						// Aborts the whole batch, so doAddIndexes is never reached for indexes
						// queued earlier in the loop.
						throw new BuildException(getResource(20007, getResource("INDEX"), task.getName()));
					}
				}
				// Reached when no index of that name exists or the old one was just removed.
				task.addIndexToIndexAdder(indexAdder);
			}

			// add indexes from the import file
			if (file != null) {

				// Checks the file up front so a missing file gives a clear build error instead of
				// a parser failure.
				if (!new File(file).exists()) {
					throw new BuildException(getResource(20302, file));
				}

				MinetraDOMImplementationIf imp = libraryChild.getSession().getTemporaryDOMImplementation();
				MinetraDocumentIf ind = imp.createLSParser().parseURI(new File(file).toURI().toString());
				// Indexes from the file always use the batch-wide policy, never a nested task's
				// setting.
				CreateIndexFromXml.createIndexes(ind, indexAdder, libraryChild.getIndexList(), getExists());
			}

			indexAdder.doAddIndexes();

		} catch (UnsupportedOperationException e) {
			// Rewraps the exception so Ant reports it as a build failure.
			throw new BuildException(e);
		}
	}
}
