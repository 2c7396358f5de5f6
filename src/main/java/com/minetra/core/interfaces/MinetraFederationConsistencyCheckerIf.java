package com.minetra.core.interfaces;

import java.util.Set;

/**
 * Federation-wide checker. It runs the per-database checks of MinetraConsistencyCheckerIf over every
 * database, either for the whole federation or for the databases on one named node. The
 * no-argument overloads use default options. Output goes to whatever the inherited setPrintWriter
 * methods set. waitedInterrupt stops checks that are still running.
 */
public interface MinetraFederationConsistencyCheckerIf extends MinetraBasicConsistencyCheckerIf {
    /**
     * Makes basic database structure consistency checks.
     * Iterates all databases and runs {@link MinetraConsistencyCheckerIf#checkDatabaseConsistency(java.util.Set) } for each
     *
     * @param contentResults Set with check options to perform.
     * @return Result of performed check
     */
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkFederationConsistency(Set<DatabaseCheckOptions> contentResults);

    /**
     * Performs basic database structure consistency checks with default options.
     *
     * @see #checkFederationConsistency(java.util.Set)
     * @return Result of performed check
     */
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkFederationConsistency();

    /**
     * Makes basic database structure consistency checks by nodes.
     * Iterates all databases and runs {@link MinetraConsistencyCheckerIf#checkDatabaseConsistency(java.util.Set) } for each
     * node;
     *
     * @param name           Node name for check
     * @param contentResults Set with check options to perform.
     */
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkNodeConsistency(String name, Set<DatabaseCheckOptions> contentResults);

    /**
     * Performs basic database structure consistency checks by node with default options.
     *
     * @param name Node name for check
     * @see #checkNodeConsistency(java.lang.String, java.util.Set)
     */
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkNodeConsistency(String name);

    /**
     * Stops all running checks
     */
    void waitedInterrupt();
}
