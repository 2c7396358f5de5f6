/*
 * Shared base for index-adding tasks. It holds the option flags and the if-exists policy, maps
 * value type names to type constants, and formats an index's option bits for logging.
 * indexMinetraExecute, the IndexTask hook that receives the target index list, first looks for an
 * index with the task's name. Depending on the policy it then fails, skips, or removes that index
 * before handing over to the subclass's addIndexMinetraExecute. Subclasses build their options
 * with getOptions and report results through logIndexAddition, whose message choice depends on
 * getOptionsString.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.core.index.CreateIndexFromXml;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

/**
 *
 * Base ant task to add an index to the {@link com.minetra.index.interfaces.MinetraIndexListIf}
 * of an {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 */
public abstract class AddIndexTask extends IndexTask {

    /**
     * Flags set from the task attributes; getOptions combines them into the index options bitmask.
     */
    private boolean concurrent;
    private boolean unique;
    private boolean compressed;
    private boolean versioninfo;

    /**
     * True once the exists attribute was given, so isSetExists can tell an explicit policy apart
     * from the SKIP default.
     */
    private boolean existsSet;

    private CreateIndexFromXml.IfExists existsAction = CreateIndexFromXml.IfExists.SKIP;

    /**
     * Looks the name up in CreateIndexFromXml.ifExistsByName; a name with no entry yields null and
     * fails the build with resource 20010.
     */
    public void setExists(final String action) {
        existsSet = true;
        existsAction = CreateIndexFromXml.ifExistsByName.get(action);
        if (existsAction == null) {
            throw new BuildException(getResource(20010, "ifexists", action));
        }
    }

    public boolean isVersioninfo() {
        return versioninfo;
    }

    public void setVersioninfo(final boolean versioninfo) {
        this.versioninfo = versioninfo;
    }

    /**
     * Keeps the keysorted attribute accepted by Ant; the value is discarded.
     */
    @Deprecated
    public void setKeysorted(final boolean keysorted) {
    }

    public boolean isConcurrent() {
        return concurrent;
    }

    public void setConcurrent(final boolean concurrent) {
        this.concurrent = concurrent;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(final boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(final boolean unique) {
        this.unique = unique;
    }

    @Override /* IndexTask */
    protected void indexMinetraExecute(final MinetraIndexListIf indexList) {
        // With the default SKIP, an existing index of the same name leaves the list untouched, and
        // nothing is added or logged.
        if (exists(indexList, this)) {
            switch (existsAction) {
            case FAIL:
                throw new BuildException(getResource(20007, getResource("INDEX"), getName()));
            case SKIP:
                return;
            case OVERWRITE:
                indexList.removeIndex(indexList.getIndex(getName()));
                // Fall through: after removal, same as normal add.
            default:
            }
        }
        addIndexMinetraExecute(indexList);
    }

    /**
     * Exact, case-sensitive match on the valuetype names, so "int" gives TYPE_INT while "Int", or
     * null, fails the build with resource 20010.
     */
    protected int determineType(final String name) {
        if ( "double".equals(name) ) {
            return MinetraIndexIf.TYPE_DOUBLE;
        }
        if ( "float".equals(name) ) {
            return MinetraIndexIf.TYPE_FLOAT;
        }
        if ( "int".equals(name) ) {
            return MinetraIndexIf.TYPE_INT;
        }
        if ( "date".equals(name) ) {
            return MinetraIndexIf.TYPE_DATE;
        }
        if ( "date_time".equals(name) ) {
            return MinetraIndexIf.TYPE_DATE_TIME;
        }
        if ( "time".equals(name) ) {
            return MinetraIndexIf.TYPE_TIME;
        }
        if ( "long".equals(name) ) {
            return MinetraIndexIf.TYPE_LONG;
        }
        if ( "day_time_duration".equals(name) ) {
            return MinetraIndexIf.TYPE_DAY_TIME_DURATION;
        }
        if ( "year_month_duration".equals(name) ) {
            return MinetraIndexIf.TYPE_YEAR_MONTH_DURATION;
        }
        if ( "string".equals(name) ) {
            return MinetraIndexIf.TYPE_STRING;
        }
        throw new BuildException(getResource(20010, "valuetype", name));
    }

    /**
     * Add the specific index to the MinetraIndexListIf.
     *
     * @param indexList The indexlist to add the index to.
     */
    protected abstract void addIndexMinetraExecute(MinetraIndexListIf indexList);

    /**
     * Add the index to the MinetraIndexAdderIf.
     *
     * <p>Each specific Ant task must implement this method to add
     * itself to the <code>MinetraIndexAdderIf</code></p>.
     *
     * @param indexAdder the indexAdder
     */
    abstract void addIndexToIndexAdder(MinetraIndexAdderIf indexAdder);

    protected int getOptions() {
        int options = 0;
        // Plain assignment works here because options is still 0; later flags are ORed in, so
        // concurrent plus unique gives CONCURRENT | UNIQUE_KEYS.
        if ( isConcurrent() ) {
            options = MinetraIndexIf.CONCURRENT;
        }
        if ( isCompressed() ) {
            options |= MinetraIndexIf.COMPRESSED;
        }
        if ( isUnique() ) {
            options |= MinetraIndexIf.UNIQUE_KEYS;
        }
        if ( isVersioninfo() ) {
            options |= MinetraIndexIf.VERSION_INFO;
        }
        return options;
    }

    /**
     * Every bit of option must be set, so a multi-bit constant matches only when all of its bits
     * are present.
     */
    private boolean hasOption(final int options, final int option) {
        return (options & option) == option;
    }

    protected final String getOptionsString(final MinetraIndexIf index) {
        final ArrayList<String> optionsList = new ArrayList<String>();
        final int options = index.getOptions();
        if ( hasOption(options, MinetraIndexIf.CONCURRENT) ) {
            optionsList.add("CONCURRENT");
        }
        if ( hasOption(options, MinetraIndexIf.COMPRESSED) ) {
            optionsList.add("COMPRESSED");
        }
        if ( hasOption(options, MinetraIndexIf.UNIQUE_KEYS) ) {
            optionsList.add("UNIQUE_KEYS");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_GET_ALL_TEXT) ) {
            optionsList.add("FTI_GET_ALL_TEXT");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_SUPPORT_PHRASES) ) {
            optionsList.add("FTI_SUPPORT_PHRASES");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH) ) {
            optionsList.add("FTI_LEADING_WILDCARD_SEARCH");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE) ) {
            optionsList.add("FTI_SA_ADJUST_TO_LOWERCASE");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS) ) {
            optionsList.add("FTI_SA_FILTER_ENGLISH_STOP_WORDS");
        }
        if ( hasOption(options, MinetraIndexIf.FTI_SUPPORT_SCORING) ) {
            optionsList.add("FTI_SUPPORT_SCORING");
        }
        if ( hasOption(options, MinetraIndexIf.VERSION_INFO) ) {
            optionsList.add("VERSION_INFO");
        }
        // value and path value indexes carry their value type in the options
        if ( index.getType() == MinetraIndexIf.VALUE_INDEX || index.getType() == MinetraIndexIf.METADATA_VALUE_INDEX ) {
            // The masked type bits are compared for equality with each type constant rather than
            // tested bit by bit.
            final int indexvalueType = options & MinetraIndexIf.TYPE_MASK;
            if ( indexvalueType == MinetraIndexIf.TYPE_STRING ) {
                optionsList.add("TYPE_STRING");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_INT ) {
                optionsList.add("TYPE_INT");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_LONG ) {
                optionsList.add("TYPE_LONG");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_FLOAT ) {
                optionsList.add("TYPE_FLOAT");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_DOUBLE ) {
                optionsList.add("TYPE_DOUBLE");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_DATE_TIME ) {
                optionsList.add("TYPE_DATE_TIME");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_DATE ) {
                optionsList.add("TYPE_DATE");
            }
            if ( indexvalueType == MinetraIndexIf.TYPE_DAY_TIME_DURATION ) {
                optionsList.add("TYPE_DAY_TIME_DURATION");
            }
        }
        // ArrayList formatting yields text such as "[CONCURRENT, UNIQUE_KEYS]", or "[]" when no
        // name matched.
        return optionsList.toString();
    }

    /**
     * Logs resource 20201 with the label and index name when no option names were found, otherwise
     * 20202 with the bracketed option list added.
     */
    public void logIndexAddition(final String s, final MinetraIndexIf index) {
        final String options = getOptionsString(index);
        if ( options.equals("[]") ) {
            log(20201, new String[]{s, index.getName()});
        } else {
            log(20202, new String[]{s, index.getName(), options});
        }
    }

    public boolean isSetExists() {
        return existsSet;
    }

    public CreateIndexFromXml.IfExists getExists() {
        return existsAction;
    }

    /**
     * An index counts as existing when the list returns one for the task's name; the kind of index
     * is not compared.
     */
    protected static boolean exists(final MinetraIndexListIf indexList, final AddIndexTask task) {
        final MinetraIndexIf index = indexList.getIndex(task.getName());
        if (index != null) {
            return true;
        }
        return false;
    }
}
