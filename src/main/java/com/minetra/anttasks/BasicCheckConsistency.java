package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.error.MinetraException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.Set;

/**
 * Basic (abstract) class for database or node consistency check tasks.
 */
public abstract class BasicCheckConsistency extends MinetraTask implements ConsistencyCheckAttributes {

  private String output;
  private boolean checkdomnodes = true;
  private boolean checkIndexes = true;
  private boolean basicCheckIndexes = true;
  private boolean checkAdministrationPages = true;
  private boolean checkSegmentPages = true;
  private boolean checkPageOwner = true;

  /**
   * @return output file to write the check result to.
   */
  @Override
  public String getOutput() {
    return this.output;
  }

  /**
   * @param output where the check needs to be written.
   */
  public void setOutput(
    final String output
  ) {
    this.output = output;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_DOM_NODES_CONSISTENCY</code> was passed to the check.
   */
  @Override
  public boolean getCheckdomnodes() {
    return this.checkdomnodes;
  }

  /**
   * @param checkdomnodes if true, will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_DOM_NODES_CONSISTENCY</code> to
   *                      the check.
   */
  public void setCheckdomnodes(
    final boolean checkdomnodes
  ) {
    this.checkdomnodes = checkdomnodes;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_INDEXES_CONSISTENCY</code> was passed to the check.
   */
  @Override
  public boolean getCheckIndexes() {
    return this.checkIndexes;
  }

  /**
   * @param checkIndexes if true, will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_INDEXES_CONSISTENCY</code> to the
   *                     check.
   */
  public void setCheckIndexes(
    final boolean checkIndexes
  ) {
    this.checkIndexes = checkIndexes;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_BASIC_INDEXES_CONSISTENCY</code> was passed to the
   * check.
   */
  @Override
  public boolean getBasicCheckIndexes() {
    return this.basicCheckIndexes;
  }

  /**
   * @param basicCheckIndexes if true, will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_BASIC_INDEXES_CONSISTENCY</code>
   *                          to the check.
   */
  public void setBasicCheckIndexes(
    final boolean basicCheckIndexes
  ) {
    this.basicCheckIndexes = basicCheckIndexes;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY</code> was
   * passed to the check.
   */
  @Override
  public boolean getCheckAdministrationPages() {
    return this.checkAdministrationPages;
  }

  /**
   * @param checkAdministrationPages if true will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY</code>
   *                                 to check.
   */
  public void setCheckAdministrationPages(
    final boolean checkAdministrationPages
  ) {
    this.checkAdministrationPages = checkAdministrationPages;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_PAGES_OWNER</code> was passed to the check.
   */
  @Override
  public boolean getCheckPageOwner() {
    return this.checkPageOwner;
  }

  /**
   * @param checkPageOwner if true, will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_PAGES_OWNER</code> to the
   *                       consistency check.
   */
  public void setCheckPageOwner(
    final boolean checkPageOwner
  ) {
    this.checkPageOwner = checkPageOwner;
  }

  /**
   * @return true if <code>MinetraBasicConsistencyCheckerIf.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES</code> was passed to
   * the check.
   */
  @Override
  public boolean getCheckSegmentPages() {
    return this.checkSegmentPages;
  }

  /**
   * @param checkSegmentPages if true, will pass <code>MinetraBasicConsistencyCheckerIf.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES</code>
   *                          to the consistency check.
   */
  public void setCheckSegmentPages(
    final boolean checkSegmentPages
  ) {
    this.checkSegmentPages = checkSegmentPages;
  }

  /**
   * Runs the actual check.
   *
   * @param checker the checker to run the check on.
   * @param nodeName  reference to the node to run the check on.
   * @param options the options for the check.
   *
   * @return the result of the operation.
   */
  abstract MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult runCheck(
      MinetraConsistencyCheckerIf checker,
      String nodeName,
      Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options
  );

  /**
   * Arguments for the message logged when the check passes.
   */
  abstract String[] getMessageArgs(String dbName, String nodeName);

  /**
   * Arguments for the messages that include the report text.
   */
  abstract String[] getReportMessageArgs(String dbName, String nodeName, String report);

  protected void minetraExecuteOnDatabase(Database database, String nodeName,
                                        int consistentBundle,
                                        int consistetDetailedBundle,
                                        int notConsistentBundle) {
    try {
      final MinetraDatabaseIf databaseRef = this.getDatabase();
      final MinetraConsistencyCheckerIf checker = databaseRef.getConsistencyChecker();
      // A file stream when output is set, otherwise a ByteArrayOutputStream whose toString() gives
      // the captured report.
      final OutputStream o = BasicCheckConsistency.getOutputStream(this, this);

      // The writer is UTF-8 with autoflush on. The explicit flush after the check still matters
      // before the in-memory report is read.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(o, "UTF-8"), true);
      checker.setPrintWriter(pw);
      final Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options = BasicCheckConsistency.getOptions(this);

      this.log(30004, options.toString());
      final MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result = this.runCheck(checker, nodeName, options);

      pw.flush();

      if (result.isConsistent()) {
        if (result.areChecksApplicable()) {
          this.log(consistentBundle, this.getMessageArgs(databaseRef.getName(), nodeName));
        }
        else {
          // o.toString() is the report text only for the in-memory stream; with an output file it
          // is just the stream's object text.
          this.log(consistetDetailedBundle, this.getReportMessageArgs(databaseRef.getName(), nodeName, o.toString()));
        }
      }
      else if (this.getOutput() == null) {
        this.log(notConsistentBundle, this.getReportMessageArgs(databaseRef.getName(), nodeName, o.toString()));
      }
    }
    catch (final MinetraException e) {
      handleError(e.getMessage(), e);
    }
    catch (final IOException e) {
      handleError(e.getMessage(), e);
    }
  }

  /**
   * Used by tasks to get the output stream for the check output, either a file or byte array based on the output
   * direction set.
   *
   * @param task       to log any messages to.
   * @param attributes for connection and check attributes.
   *
   * @return OutputStream to use. If no output direction is set this will be a ByteArrayOutputStream.
   *
   * @throws IOException while trying to create the output stream.
   */
  public static OutputStream getOutputStream(
      final MinetraTask task,
      final ConsistencyCheckAttributes attributes
  ) throws IOException {
    OutputStream o;

    // An existing file is opened with FileOutputStream and so truncated; a missing file is created
    // first.
    if (attributes.getOutput() != null) {
      final File outputFile = new File(attributes.getOutput());

      if (!outputFile.exists()) {
        if (!outputFile.createNewFile()) {
          // createNewFile returns false when the file already exists, for example when it appears
          // after the exists() check; that case also ends up here.
          throw new RuntimeException("could not create file " + attributes.getOutput());
        }
      }

      task.log(30007, attributes.getOutput());
      o = new BufferedOutputStream(new FileOutputStream(outputFile));
    }
    else {
      o = new ByteArrayOutputStream();
    }
    return o;
  }

  /**
   * Used by task to get the status of <code>DatabaseCheckOptions</code> for the attributes.
   *
   * @param attributes for connection and check.
   *
   * @return Set of <code>DatabaseCheckOptions</code> for the passed attributes.
   */
  public static Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> getOptions(
      final ConsistencyCheckAttributes attributes
  ) {
    // Starts empty, so an attribute set with every flag false gives an empty option set.
    final Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options = EnumSet.noneOf(
        MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.class
    );

    if (attributes.getCheckdomnodes()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY);
    }

    if (attributes.getCheckIndexes()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY);
    }

    if (attributes.getBasicCheckIndexes()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
    }

    if (attributes.getCheckAdministrationPages()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY);
    }

    if (attributes.getCheckPageOwner()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER);
    }

    if (attributes.getCheckSegmentPages()) {
      options.add(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES);
    }

    return options;
  }

}
