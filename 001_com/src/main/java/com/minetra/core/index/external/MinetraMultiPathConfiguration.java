/*
 * Holds the settings of a multi-path external index: the analyzer class and its options, the
 * subpaths keyed by path, score customization, a temporary merge directory, segment ids and paths,
 * and a final-merge schedule with its logging option. An instance can be built from field values,
 * copied from another configuration with new segment ids, or read from the JAXB document, whose
 * strings become enum constants and subpath objects. Setters for the merge directory and segment
 * paths reject null with code 100, and the schedule setter validates before it stores anything.
 */
package com.minetra.core.index.external;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.AnalyzerOptions;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.util.CronTabExpression;
import com.minetra.xDB_10_3_0.IntervalExpression;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Configuration of a {@link ExternalIndex} for {@link MultiPathIndex}.
 * <p>
 * For more information on the meaning and the optional values see {@link com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf}.
 */
public class MinetraMultiPathConfiguration implements MinetraExternalIndexConfigurationIf, Serializable {

	private static final long serialVersionUID = 1530517172403091911L;
    /**
     * Keyed by the subpath's path string; addSubPath replaces any entry with the same path.
     */
    @Getter
	private Map<String, MinetraSubPathIf> subPaths = new HashMap<String, MinetraSubPathIf>();
    @Getter
	private String analyzer;
    /**
     * Every analyzer option is on by default, but only the no-argument constructor keeps this
     * default.
     */
    @Getter
	private Set<AnalyzerOptions> analyzerOptions = EnumSet.allOf(AnalyzerOptions.class);
	private String scoreCustomization;
	/**
	 * No constructor sets this, so it stays null until setIndexSegmentPaths is called.
	 */
	private Collection<String> paths;
    private String tempFilesPath;
    private Collection<String> segmentIds;
    @Getter
    private String finalMergeSchedule;
    /**
     * Null means no logging option was given, and toConfigDocument then writes none.
     */
    private MergeLoggingOptions finalMergeNoLogging;
    
	/**
	 * Values are stored as given, without copies or checks; the schedule here does not go through
	 * validateSchedule.
	 */
	public MinetraMultiPathConfiguration(String analyzer,
                                       Map<String, MinetraSubPathIf> subPaths,
                                       String scoreCustomization,
                                       Set<AnalyzerOptions> analyzerOptions,
                                       String tempFilePath,
                                       Collection<String> segmentIds,
                                       String finalMergeSchedule,
                                       MergeLoggingOptions finalMergeNoLogging) {
    	this.subPaths = subPaths;
    	this.scoreCustomization = scoreCustomization;
    	this.analyzer = analyzer;
    	this.analyzerOptions = analyzerOptions;
    	this.tempFilesPath = tempFilePath;
    	this.segmentIds = segmentIds;
        this.finalMergeSchedule = finalMergeSchedule;
        this.finalMergeNoLogging = finalMergeNoLogging;
	}
	
    /**
     * @param config
     * @param segmentIds metadata about the files in the index {@link MinetraExternalIndexConfigurationIf#getIndexSegmentIds()}
     */
    public MinetraMultiPathConfiguration(MinetraExternalIndexConfigurationIf config, Collection<String> segmentIds) {
        // Segment ids come from the argument rather than from config, and the index segment paths
        // are not copied.
        this(config.getAnalyzer(),
             config.getSubPaths(),
             config.getScoreCustomizer(),
             config.getAnalyzerOptions(),
             config.getTmpMergeFilesPath(),
             segmentIds,
             config.getFinalMergeSchedule(),
             config.getFinalMergeLoggingOption());
            }

	public MinetraMultiPathConfiguration(MultiPathConfigurationDocument config) {
		analyzer = config.getAnalyzerClassName();
		scoreCustomization = config.getScoreCustomization();
		HashMap<String, MinetraSubPathIf> subpaths0 = Maps.newHashMap();
		for (SubPathConfigType sp : config.getSubPathConfig()) {
			// Entries are keyed by xpath, so when two entries share an xpath the later one wins.
			subpaths0.put(sp.getXpath(), new MinetraSubPath(sp));
		}
		EnumSet<AnalyzerOptions> set0 = EnumSet.noneOf(AnalyzerOptions.class);
		for (String opt : config.getAnalyzerOptions()) {
			// Enum valueOf throws IllegalArgumentException for a name that is not a constant of
			// AnalyzerOptions.
			set0.add(AnalyzerOptions.valueOf(opt));				
		}
		// Guava's ImmutableSet makes this set unmodifiable, unlike the EnumSet that the other
		// constructors accept.
		analyzerOptions = ImmutableSet.copyOf(set0);
		subPaths = subpaths0;
		tempFilesPath = config.getTmpFilesPath();
		segmentIds = MinetraMultiPathRestrictedConfig.collectSegmentIds(config);
        finalMergeSchedule = config.getFinalMergeSchedule();
        String loggingOption = config.getFinalMergeLoggingOption();
        // A missing option stays null, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        finalMergeNoLogging = loggingOption == null
                ? null
                : MergeLoggingOptions.valueOf(loggingOption);
	}

	/**
	 * Only the field initializers apply: an empty subpath map, all analyzer options, and null
	 * everywhere else.
	 */
	public MinetraMultiPathConfiguration() {
		super();
	}
	
    @Override
    @Deprecated
    public String getStoragePath() {
        // This class keeps no storage path, so toConfigDocument writes no storage path for it.
        return null;
    }

    @Override
    @Deprecated
    public void setStoragePath(String path) {
    }

    @Override
    public MinetraSubPathIf createSubPathIfInstance() {
        // The new subpath is not put in the map; a caller must pass it to addSubPath.
        return new MinetraSubPath();
    }

    @Override
    public void setAnalyzer(String analyzer) { this.analyzer = analyzer; }

    @Override
    public void setScoreCustomizer(String classname) { this.scoreCustomization = classname; }

    @Override
    public String getScoreCustomizer() { return this.scoreCustomization; }

    @Override
    public String getTmpMergeFilesPath() { return this.tempFilesPath; }

    @Override
    public void setTmpMergeFilesPath(String path) { 
    	// Constructors may still leave this path null, in which case toConfigDocument omits it.
    	if (path == null) {
    		throw new MinetraException(100, "path could not be null");
    	}
    	this.tempFilesPath = path; 
    }
    
    @Override
    public void setIndexSegmentPaths(Collection<String> segmentPaths) {
    	if (segmentPaths == null) {
    		throw new MinetraException(100, "collection of paths could not be null");
    	}
    	this.paths = segmentPaths;
    }
    
    @Override
    public Collection<String> getIndexSegmentPaths() {
    	return this.paths;
    }

    @Override
    public Collection<String> getIndexSegmentIds() {
    	return this.segmentIds;
    }
    
    @Override
    public MinetraSubPathIf addSubPath(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
        // Returns the subpath that was replaced, or null if the path was new.
        return subPaths.put(path, subpath);
    }
    
    @Override
    public MinetraSubPathIf removeSubPath(String path, boolean checkConsistency) {
        return subPaths.remove(path);
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        // Validation runs first, so an invalid schedule throws and the old value stays; null
        // passes and clears the schedule.
        validateSchedule(schedule);
        this.finalMergeSchedule = schedule;
    }

    @Override
    public void setFinalMergeLoggingOption(MergeLoggingOptions value) {
        this.finalMergeNoLogging = value;
    }

    @Override
    public MergeLoggingOptions getFinalMergeLoggingOption() {
        return this.finalMergeNoLogging;
    }

    /**
     * Parse the schedule twice. The first time with checkCron set to false, so we'll
     * know whether the schedule should be parsed using the cron path or the interval
     * path. Then we check the schedule with checkCron enabled.
     *
     * @param schedule A schedule, either in Cron or interval format
     */
    static void validateSchedule(String schedule) {
        if (schedule != null) {
            try {
                // The cron form is tried first; only a MinetraException from it leads to the
                // interval form.
                CronTabExpression.parse(schedule, false);
            } catch (MinetraException xe) {
                try {
                    IntervalExpression.parseExpression(schedule, false);
                } catch (MinetraException xe2) {
                    // The cause attached is the cron failure xe, not the interval failure xe2.
                    throw new MinetraException(900,
                      xe, "The schedule is neither a valid CRON expression " +
                          "nor a valid interval expression: " + schedule);
                }
                // Yes it's in interval format, now check it again with checkCron
                // set to true so the exceptions are thrown again
                IntervalExpression.parseExpression(schedule, true);
                // Returning here keeps an interval schedule from being parsed again as cron.
                return;
            }
            // Yes it's a cron expression, now check it again with checkCron set
            // to true so the exceptions are thrown again
            CronTabExpression.parse(schedule, true);
        }
    }
}
