package com.minetra.anttasks.librarychildtasks.indextasks;

import com.google.common.collect.Lists;
import com.minetra.anttasks.types.AntSubPath;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.AnalyzerOptions;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * ant task to add a multi path {@link com.minetra.index.interfaces.MinetraIndexIf}
 * to an {@link com.minetra.index.interfaces.MinetraIndexListIf} of an
 * {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 * <p>For additional documentation, see {@link AddIndexTask}</p>
 */
public final class AntMultiPathIndex extends AddIndexTask {

    private String analyzer;
    private String scoreCustomizer;
    private String finalMergeSchedule;
    private String path;
    private String storagePath;

    private final List<AntSubPath> subPaths = Lists.newArrayList();

    /**
     * Every analyzer option starts enabled. Passing false to setLowercase or setStopwords removes
     * one.
     */
    private final Set<AnalyzerOptions> analyzerOptions = EnumSet.allOf(AnalyzerOptions.class);

    /**
     * sets the {@link com.minetra.index.analyzer.interfaces.MinetraAnalyzerIf} implementation.
     *
     * <p>This class will be used to analyze the one or more
     * attributes in the <code>path</code> attribute.</p>
     *
     * @param classname
     *            The fully qualified classname of the {@link com.minetra.index.analyzer.interfaces.MinetraAnalyzerIf}.
     */
    public void setAnalyzer(final String classname) {
        // Null or empty names are ignored, which keeps any analyzer set before.
        if ( classname != null && !classname.isEmpty() ) {
            this.analyzer = classname;
        }
    }

     /**
     * sets the {@link com.minetra.query.customizer.interfaces.MinetraScoreCustomizerIf} implementation.
     *
     * <p>This class will be used to calculate the score of a node while querying<p>
     *
     * @param classname
     *            The fully qualified classname of the {@link com.minetra.query.customizer.interfaces.MinetraScoreCustomizerIf}.
     */
    public void setScorecustomizer(final String classname) {
        this.scoreCustomizer = classname;
    }

    /**
     * set the merge schedule configuration of the final merge phase.
     *
     * @param schedule
     *            {@link java.lang.String} in the format of <code>multiplier,factor,maxsegments</code>
     */
    public void setFinalmergeschedule(final String schedule) {
        this.finalMergeSchedule = schedule;
    }

    /**
     * sets the XPath to index.
     *
     * @param path
     *            XPath describing the node which should be indexed.
     */
    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * Adds a new AntSubPath element for this index.
     *
     * @param sp The AntSubPath definition.
     */
    public void addSubpath(final AntSubPath sp) {
        subPaths.add(sp);
    }

    /**
     * Sets whether analyzed attribute values should be lowercased.
     *
     * @param setIt true when attribute values should be lowercased, false otherwise.
     */
    public void setLowercase(final boolean setIt) {
        setAnalyzerOption(AnalyzerOptions.SA_ADJUST_TO_LOWERCASE, setIt);
    }

    /**
     * Sets the storagepath option.
     * @param storagePath the relative path to the index storage location
     */
    public void setStoragepath(final String storagePath) {
        this.storagePath = storagePath;
    }

    private void setAnalyzerOption( AnalyzerOptions option, final boolean setIt) {
      if ( setIt ) {
        analyzerOptions.add(option);
      } else {
        analyzerOptions.remove(option);
      }
    }

    /**
     * Sets whether English stopwords should be removed from the text when it is indexed.
     *
     * @param setIt true when English stopwords should be removed, false otherwise.
     */
    public void setStopwords(final boolean setIt) {
      setAnalyzerOption(AnalyzerOptions.SA_FILTER_ENGLISH_STOPWORDS, setIt);
    }

    /* package */MinetraExternalIndexConfigurationIf createExternalConfiguration(final MinetraIndexListIf indexList) {
        // Tracks whether any setting beyond analyzer options and version info was made. If none
        // was, null is returned instead of a configuration.
        boolean setOneOption = false;
        MinetraExternalIndexConfigurationIf conf = indexList.createExternalIndexConfiguration();

        if ( analyzer != null && !analyzer.isEmpty() ) {
            conf.setAnalyzer(analyzer);
            setOneOption = true;
        }
        if ( scoreCustomizer != null && !scoreCustomizer.isEmpty() ) {
            conf.setScoreCustomizer(scoreCustomizer);
            setOneOption = true;
        }
        if ( finalMergeSchedule != null && !finalMergeSchedule.isEmpty() ) {
            conf.setFinalMergeSchedule(finalMergeSchedule);
            setOneOption = true;
        }
        if ( storagePath != null && !storagePath.isEmpty() ) {
            conf.setStoragePath(storagePath);
            setOneOption = true;
        }
        // Clears the configuration's options first, so it ends up holding exactly this task's set.
        conf.getAnalyzerOptions().removeAll( EnumSet.allOf(AnalyzerOptions.class) );
        conf.getAnalyzerOptions().addAll(this.analyzerOptions);

        // Of the shared flags, only versioninfo reaches this index. getOptions is not consulted.
        conf.setStoreVersionInfo(isVersioninfo());

        final Map<String, MinetraSubPathIf> paths = conf.getSubPaths();
        for ( AntSubPath sp : subPaths ) {
            MinetraSubPathIf xsp = sp.addMinetraSubPath( conf.createSubPathIfInstance() );
            // Subpath types use the same names as value indexes, so an unknown type throws.
            xsp.setType(determineType(sp.getType()));
            // Entries are keyed by XPath, so a later subpath with the same XPath replaces an
            // earlier one.
            paths.put(sp.getXpath(), xsp);
            setOneOption = true;
        }
        if ( setOneOption ) {
            return conf;
        } else {
            return null;
        }
    }


    @Override/* AddIndexTask */
    void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        require(path, "path");
        // The adder also serves as the index list that creates the configuration.
        final MinetraIndexIf index = indexAdder.addMultiPathIndex(getName(), path, createExternalConfiguration(indexAdder));
        logIndexAddition("Multi Path index", index);
    }

    @Override/* AddIndexTask */
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
        // Logs by message id directly, without the options string.
        indexList.addMultiPathIndex(getName(), path, createExternalConfiguration(indexList));
        log(20201, new String[] {"Multi Path index", getName()} );
    }
}
