/*
 * Runs the whole-database consistency check through the shared flow in BasicCheckConsistency,
 * supplying the checker call and the message arguments.
 */
package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;

import java.util.Set;

/**
 * Task that does a consistency check on an xDB. See {@link
 * com.minetra.core.interfaces.MinetraConsistencyCheckerIf#checkDatabaseConsistency}
 */
public class CheckDatabaseConsistency extends BasicCheckConsistency {

  @Override
  public void minetraExecute(
    final Database database
  ) {
    // No node is targeted, so nodeName is null; the three numbers select the consistent, detailed
    // and inconsistent messages.
    this.minetraExecuteOnDatabase(database, null,
        30000,
        300015,
        30003);
  }

  @Override
  MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult runCheck(MinetraConsistencyCheckerIf checker, String nodeName,
      Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options) {
    return checker.checkDatabaseConsistency(options);
  }

  @Override
  String[] getMessageArgs(String dbName, String nodeName) {
    return new String[]{dbName};
  }

  @Override
  String[] getReportMessageArgs(String dbName, String nodeName, String report) {
    // The report text follows the database name, matching the two-argument messages.
    return new String[]{dbName, report};
  }

}
