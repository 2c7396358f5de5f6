/*
 * Holds the settings of a multi-path external index: analyzer class name and options, score
 * customizer, sub-paths keyed by path string, temporary merge file path, segment ids, final merge
 * schedule and logging option, and the version-info and concurrency flags. An instance is filled
 * from explicit values, by copying another configuration with new segment ids, or from an
 * unmarshalled configuration document; the no-argument constructor keeps the field defaults.
 * Setters turn blank class names into null, reject null paths, and validate a schedule before
 * storing it.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.util.CronTabExpression;
import com.minetra.xDB_10_5_11.IntervalExpression;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MinetraMultiPathConfiguration implements MinetraExternalIndexConfigurationIf, Serializable {
    private static final long serialVersionUID = 1530517172403091911L;

    /**
     * The first constructor stores the caller's map itself, so addSubPath and removeSubPath change
     * that same map.
     */
    private Map<String, MinetraSubPathIf> subPaths = new HashMap<String, MinetraSubPathIf>();

	private String analyzer;
	/**
	 * This all-options default survives only with the no-argument constructor; every other
	 * constructor overwrites it.
	 */
	private Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions = EnumSet
			.allOf(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.class);
	private String scoreCustomization;
	private boolean storeVersionInfo;
	private boolean isConcurrent = true;
	/**
	 * No constructor fills this field; it is set only through setIndexSegmentPaths.
	 */
	private Collection<String> paths;
	private String tempFilesPath;
	private Collection<String> segmentIds;
	private String finalMergeSchedule;
	private MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions finalMergeNoLogging;
	
	public MinetraMultiPathConfiguration(String analyzer, Map<String, MinetraSubPathIf> subPaths, String scoreCustomization, Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> analyzerOptions,
	        String tempFilePath, Collection<String> segmentIds, String finalMergeSchedule, MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions finalMergeNoLogging, boolean storeVersionInfo, boolean isConcurrent){
		this.subPaths = subPaths;
		this.scoreCustomization = scoreCustomization;
		this.analyzer = analyzer;
		this.analyzerOptions = analyzerOptions;
		this.tempFilesPath = tempFilePath;
		this.segmentIds = segmentIds;
		this.finalMergeSchedule = finalMergeSchedule;
        this.finalMergeNoLogging = finalMergeNoLogging;
        this.storeVersionInfo = storeVersionInfo;
        this.isConcurrent = isConcurrent;
		
	}

	/**
	 * Copies each setting from the given configuration but takes the segment ids from the second
	 * argument; segment paths are not copied.
	 */
	public MinetraMultiPathConfiguration(MinetraExternalIndexConfigurationIf config, Collection<String> segmentIds) {
        this(config.getAnalyzer(), 
                config.getSubPaths(),
                config.getScoreCustomizer(),
                config.getAnalyzerOptions(), 
                config.getTmpMergeFilesPath(),
                segmentIds,
                config.getFinalMergeSchedule(),
                config.getFinalMergeLoggingOption(),
                config.isStoreVersionInfo(),
                config.isConcurrent());
    }

    public MinetraMultiPathConfiguration(MultiPathConfigurationDocument config) {
	    this.analyzer = config.getAnalyzerClassName();
		this.scoreCustomization = config.getScoreCustomization();
		// A missing flag in the document is read as false; an explicit Boolean is unboxed.
		this.storeVersionInfo = config.isStoreVersionInfo() == null ? false : config.isStoreVersionInfo();
        // A missing flag defaults to true, the same as the field default.
        this.isConcurrent = config.isConcurrent() == null ? true : config.isConcurrent();
		HashMap<String, MinetraSubPathIf> subpaths0 = Maps.newHashMap();

		// Sub-paths are keyed by their xpath, so when two entries share an xpath the later one
		// replaces the earlier.
		for (SubPathConfigType sp : config.getSubPathConfig()) {
			subpaths0.put(sp.getXpath(), new MinetraSubPath(sp));
		}
		
		EnumSet<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> set0 = EnumSet.noneOf(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.class);
		// Each option string must match an enum constant name exactly; an unknown name makes
		// valueOf throw IllegalArgumentException.
		for(String opt : config.getAnalyzerOptions()){
			set0.add(MinetraMultiPathIndexConfigurationIf.AnalyzerOptions.valueOf(opt));
		}
		// The stored set is an immutable Guava copy, so the set that getAnalyzerOptions returns
		// for this instance rejects changes.
		this.analyzerOptions = ImmutableSet.copyOf(set0) ;
		
		this.subPaths = subpaths0;
		this.tempFilesPath = config.getTmpFilesPath();
		this.segmentIds = MinetraMultiPathRestrictedConfig.readSegmentIds(config);
		
		this.finalMergeSchedule = config.getFinalMergeSchedule();
		String loggingOption = config.getFinalMergeLoggingOption();
		// An absent logging option stays null; any other string must be an exact constant name of
		// MergeLoggingOptions.
		this.finalMergeNoLogging = loggingOption == null ? null : MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions.valueOf(loggingOption);
	}
	
	/**
	 * Leaves every analyzer option enabled, concurrency on, an empty sub-path map, and the other
	 * fields null or false.
	 */
	public MinetraMultiPathConfiguration(){
	}

	@Deprecated
    public String getStoragePath() {
	    return null;
	}

	
	public Map<String, MinetraSubPathIf> getSubPaths() {
		return subPaths;
	}

	
	/**
	 * @deprecated this field is ignored.
	 * @see MinetraExternalIndexConfigurationIf#setStoragePath(String)
	 */
	@Deprecated
	public void setStoragePath(String path){
	}

	
	public MinetraSubPathIf createSubPathIfInstance() {
		return new MinetraSubPath();
	}

	
	public void setAnalyzer(String analyzer) {
		// A null, empty or whitespace-only name, such as "  ", clears the analyzer to null; any
		// other value is stored untrimmed.
		if (analyzer != null && !"".equals(analyzer.trim())) {
			this.analyzer = analyzer;
		} else {
			this.analyzer = null;
		}
	}


	
	public String getAnalyzer() {
		return analyzer;
	}

	/**
	 * @return the analyzerOptions
	 */
	
	public Set<MinetraMultiPathIndexConfigurationIf.AnalyzerOptions> getAnalyzerOptions() {
		return analyzerOptions;
	}

	
	public void setScoreCustomizer(String classname) {
		// Same rule as setAnalyzer: a blank class name resets the customizer to null.
		if (classname != null && !"".equals(classname.trim())) {
			this.scoreCustomization = classname;
		} else {
			this.scoreCustomization = null;
		}
	}

	
	public String getScoreCustomizer() {
		return this.scoreCustomization;
	}

	
	public String getTmpMergeFilesPath() {
		return this.tempFilesPath;
	}

	
	public void setTmpMergeFilesPath(String path) {
		// Only null is rejected, with INVALID_PARAMETER; an empty string is accepted.
		if (path == null) {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "path could not be null");
		}
		this.tempFilesPath = path;
	}

    
    public void setIndexSegmentPaths(Collection<String> paths) {
        // Null is rejected; the collection is stored as given, not copied.
        if (paths == null){
            throw new MinetraException (MinetraException.INVALID_PARAMETER, "collection of paths could not be null");
        }
        this.paths = paths;
    }

    
    public Collection<String> getIndexSegmentPaths() {
        return paths;
    }
    
    public Collection<String> getIndexSegmentIds(){
    	return this.segmentIds;
    }
    
    /**
     * The checkConsistency flag is not used; this returns the sub-path previously stored under the
     * path, or null.
     */
    public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency){
    	return this.subPaths.put(path, subpath);
    }
    
    /**
     * The checkConsistency flag is not used; this returns the removed sub-path, or null if the
     * path was absent.
     */
    public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency){
    	return this.subPaths.remove(path);
    }

    
    public boolean isStoreVersionInfo() {
        return storeVersionInfo;
    }

    
    public void setStoreVersionInfo(boolean storeVersionInfo) {
        this.storeVersionInfo = storeVersionInfo;
    }

    
    public String getFinalMergeSchedule() {
        return finalMergeSchedule;
    }

    
    public void setFinalMergeSchedule(String schedule) {
        // Validation runs first, so an invalid schedule throws and the previous schedule stays in
        // place.
        validateFinalMergeSchedule(schedule);
        finalMergeSchedule = schedule;
    }

    
    public void setFinalMergeLoggingOption(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        finalMergeNoLogging = value;
    }

    
    public MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions getFinalMergeLoggingOption() {
        return finalMergeNoLogging;
    }
    
    /**
     * accepts null, a CRON expression or an interval expression; anything else throws
     */
    static void validateFinalMergeSchedule(String schedule){
        // A null schedule is accepted and means no final merge schedule is set.
        if (schedule != null){
            try {
                // The call with false only decides whether the text is a CRON expression; a
                // failure moves on to the interval form.
                CronTabExpression.parse(schedule, false);
            } catch (MinetraException xe){
                try {
                    IntervalExpression.parse(schedule, false);
                } catch (MinetraException e){
                  // Both forms failed, so the error carries the CRON parse failure as its cause,
                  // not the interval failure.
                  throw new MinetraException(MinetraException.PARSE_ERROR, xe , "The schedule is neither a valid CRON expression nor a valid interval expression: " + schedule);
                }
                // The interval form matched, so it is parsed again with the flag set to true.
                IntervalExpression.parse(schedule, true);
                // Returning here keeps an accepted interval expression from reaching the CRON
                // parse below.
                return;
            }
            // The CRON form matched, so it is parsed again with the flag set to true.
            CronTabExpression.parse(schedule, true);
        }
        
    }

    
    public boolean isConcurrent() {
        return isConcurrent;
    }

    
    public void setConcurrent(boolean concurrent) {
        this.isConcurrent = concurrent;
        
    }

}
