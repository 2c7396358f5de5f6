package com.minetra.adminclient.panes;

import org.w3c.dom.Document;

/**
 * A query panel that runs XQuery text. The query plan dialog shows the plan of its last query and
 * asks it to run that query again with profiling.
 */
public abstract class MinetraXQueryPanel extends MinetraQueryPanel<String> {
    private static final long serialVersionUID = 1L;

    /**
     * The plan of the last query the panel ran.
     */
    public abstract Document getQueryPlan();

    /**
     * Runs the last query again with profiling enabled.
     */
    public abstract void profileQuery();
}
