package com.minetra.anttasks;

/**
 * Lets the static helpers in BasicCheckConsistency read check flags and the output path from any
 * task that implements this.
 */
public interface ConsistencyCheckAttributes {
  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_DOM_NODES_CONSISTENCY</code>
   * was passed to the check.
   */
  boolean getCheckdomnodes();

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_INDEXES_CONSISTENCY</code>
   * was passed to the check.
   */
  boolean getCheckIndexes();

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_BASIC_INDEXES_CONSISTENCY</code>
   * was passed to the check.
   */
  boolean getBasicCheckIndexes();

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY</code>
   * was passed to the check.
   */
  boolean getCheckAdministrationPages();

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_PAGES_OWNER</code>
   * was passed to the check.
   */
  boolean getCheckPageOwner();

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions
   * .CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES</code>
   * was passed to the check.
   */
  boolean getCheckSegmentPages();

  /**
   * @return the output direction
   */
  String getOutput();
}
