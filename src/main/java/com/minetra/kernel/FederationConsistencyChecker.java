/*
 * Runs consistency checks over the databases of a federation one at a time and folds the
 * per-database or per-library results into one combined result. Each database gets its own
 * session, opened by openSession and closed by closeSession in a finally block, so the session
 * field only holds the session being checked. Writers registered per check option are copied onto
 * each database's checker before it runs. An interrupt sets a flag under the same lock as
 * openSession, so the next database fails to open and the loop ends.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.util.ReportPrinter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FederationConsistencyChecker implements MinetraFederationConsistencyCheckerIf{
  
  private final FederationBase federation;
  /**
   * Maps each check option to its output writer; a later setPrintWriter call replaces the writer
   * for the options it names, and one writer may serve several options.
   */
  private final Map<DatabaseCheckOptions,PrintWriter> printWriters;
  /**
   * Filled once at construction, so database names the federation reports later are not checked by
   * this instance.
   */
  private final List<String> databaseNames;
  private Session session;
  /**
   * Set by interruptSession and never cleared, so once set every later check call fails at its
   * first openSession.
   */
  private boolean interrupted;
    
  public FederationConsistencyChecker(FederationBase federation){
    this.federation=federation;
    printWriters=new HashMap<DatabaseCheckOptions,PrintWriter>();
    databaseNames=new ArrayList<String>();
    for(String name:federation.getDatabaseNames()){
      databaseNames.add(name);
    }
    interrupted=false;
  }

  @Override
  public void setPrintWriter(Set<DatabaseCheckOptions> checkOptions, PrintWriter pw) {
    for(DatabaseCheckOptions option:checkOptions){
      printWriters.put(option,pw);
    }
  }
  
  @Override
  public void setPrintWriter(PrintWriter pw) {
    for(DatabaseCheckOptions option:DatabaseCheckOptions.values()){
      printWriters.put(option,pw);
    }    
  }

  @Override
  public ConsistencyCheckerResult checkFederationConsistency(Set<DatabaseCheckOptions> checkOptions) {
    List<ConsistencyCheckerResult> results=new ArrayList<ConsistencyCheckerResult>();
    boolean existsDb=false;
    
    for(String dbName:databaseNames){
      existsDb=true;
      openSession(dbName);
      // An MinetraInterruptedException inside this try ends the whole check, so an interrupted
      // database is never left out of a result.
      try {
        session.begin();
        MinetraDatabaseIf db=session.getDatabase();
        MinetraConsistencyCheckerIf checker=db.getConsistencyChecker();
      
        // Each option is passed alone so the database checker sends that option's output to the
        // writer chosen for it; options with no entry get no writer.
        for(DatabaseCheckOptions option:printWriters.keySet()){
          PrintWriter pw=printWriters.get(option);
          if(pw!=null){
            Set<DatabaseCheckOptions> options=new HashSet<DatabaseCheckOptions>();
            options.add(option);
            checker.setPrintWriter(options,pw);
          }
        }
              
        // checkOptions alone decides which checks run; the writer map only decides where their
        // output goes.
        ConsistencyCheckerResult result=checker.checkDatabaseConsistency(checkOptions);
        results.add(result);        
      } finally {
        closeSession();
      }
    }   
      
    // Here results is empty, so the aggregate reports consistent: each loop in aggregateResults
    // runs zero times and returns true.
    if(!existsDb){
      reportToWriters("There is no databases in the federation");
    }
    
    return aggregateResults(results);
  }
  
  /**
   * Throwing here, before a session exists, leaves the check method and skips the remaining
   * databases.
   */
  private synchronized void openSession(String dbName){
    if(interrupted){
      throw new MinetraInterruptedException();
    }
    session=federation.getSessionForDatabase(dbName);
  }
  
  /**
   * The flag is set even when no session is active, so an interrupt between two databases still
   * stops the next one.
   */
  private synchronized void interruptSession(){
    if(session!=null && !session.isInterrupted()){
      session.interrupt();
    }
    interrupted=true;
  }
  
  /**
   * Calls waitedJoin and then closeSession only when the current session is not already joined.
   */
  private void awaitSessionJoin(){
    if(session!=null && !session.isJoined()){
      session.waitedJoin();
      closeSession();
    }
  }
  
  @Override
  public void waitedInterrupt(){
    interruptSession();
    awaitSessionJoin();
  }
  
  /**
   * Each step is guarded by the session's own state, so a second call on the same session, from
   * the loop's finally and from awaitSessionJoin, only does what is left; rollback discards the
   * read transaction begun for the check.
   */
  private void closeSession(){
    if(session!=null){
      if(session.isOpen()){
        session.rollback();
      }
      if(session.isConnected()){
        session.disconnect();
      }
      if(session.isJoined()){
        session.leave();
      }
    }
  }
  
  /**
   * A writer registered for several options prints the message once; after setPrintWriter(pw) for
   * all options, the message appears one time.
   */
  private void reportToWriters(String report){
    Set<PrintWriter> printed=new HashSet<PrintWriter>();
    for(PrintWriter pw:printWriters.values()){
      if(!printed.contains(pw)){
        printed.add(pw);
        ReportPrinter pwriter=new ReportPrinter(pw);
        pwriter.println(report);
      }
    }
  }
  
  @Override
  public ConsistencyCheckerResult checkFederationConsistency(){
    return checkFederationConsistency(EnumSet.allOf(DatabaseCheckOptions.class));
  }
  
  @Override
  public ConsistencyCheckerResult checkNodeConsistency(String nodeName){
    return checkNodeConsistency(nodeName,EnumSet.allOf(DatabaseCheckOptions.class));
  }
  
  @Override
  public ConsistencyCheckerResult checkNodeConsistency(String nodeName, Set<DatabaseCheckOptions> checkOptions){
    // Runs before any session opens, so an unknown node name throws NODE_NAME_UNKNOWN without
    // touching a database.
    checkNodeExists(nodeName);
    List<ConsistencyCheckerResult> results=new ArrayList<ConsistencyCheckerResult>();
    boolean existsLib=false;
    
    
    for(String dbName:databaseNames){
      openSession(dbName);
      try {
        session.begin();
        MinetraDatabaseIf db=session.getDatabase();
        MinetraLibraryIf root=db.getRoot();
        MinetraConsistencyCheckerIf checker=db.getConsistencyChecker();
      
        for(DatabaseCheckOptions option:printWriters.keySet()){
          PrintWriter pw=printWriters.get(option);
          if(pw!=null){
            Set<DatabaseCheckOptions> options=new HashSet<DatabaseCheckOptions>();
            options.add(option);
            checker.setPrintWriter(options,pw);
          }
        }
         
        @SuppressWarnings("deprecation")
        Collection<String> libs=db.getAllLibraries(nodeName);
        
        // A null collection means no libraries for the node in this database; any non-null
        // collection, even an empty one, sets existsLib.
        if(libs!=null){
          existsLib=true;  
          for(String libPath:libs){
            // Each path is resolved from the database root, and every library child adds its own
            // result to the list.
            MinetraLibraryChildIf libChild=root.getByPath(libPath);
            ConsistencyCheckerResult result=checker.checkLibraryChildConsistency(libChild,checkOptions);
            results.add(result);
          }
        }
      } finally {
        closeSession();
      }
    }
    
    if(!existsLib){
      reportToWriters("There is no libs bound to node id="+nodeName);  
    }
    
    return aggregateResults(results);
  }
  
  private void checkNodeExists(String nodeName){
    Set<String> nodeNames=federation.getSession().getServer().getNodeNames();
    boolean nodeExists=nodeNames.contains(nodeName);
    if(!nodeExists){
      throw new MinetraException(MinetraException.NODE_NAME_UNKNOWN,nodeName);
    }
  }
  
  /**
   * Every method reads the list when called and returns false at the first sub-result that fails;
   * with results [consistent, inconsistent], isConsistent returns false on the second.
   */
  private static ConsistencyCheckerResult aggregateResults(final List<ConsistencyCheckerResult> results){
    return new ConsistencyCheckerResult(){
    
      @Override
      public boolean isConsistent(){
        for(ConsistencyCheckerResult result:results){
          if(!result.isConsistent()){
            return false;
          }
        }
        return true;
      }
        
      @Override
      public boolean isConsistent(DatabaseCheckOptions option){
        for(ConsistencyCheckerResult result:results){
          if(!result.isConsistent(option)){
            return false;
          }
        }
        return true;
      }
      
      @Override
      public List<java.lang.Long> getDeadObjects(){
        // Dead object ids exist only per library or database, so the combined result throws
        // NOT_SUPPORTED instead of merging them.
        throw new MinetraException(MinetraException.NOT_SUPPORTED,"dead objects ids could be returned only on the library/database level");
      }
    
      @Override
      public boolean isCheckApplicable(DatabaseCheckOptions option){
        for(ConsistencyCheckerResult result:results){
          if(!result.isCheckApplicable(option)){
            return false;
          }
        }
        return true;
      }
      
      @Override
      public boolean areChecksApplicable(){
        for(ConsistencyCheckerResult result:results){
          if(!result.areChecksApplicable()){
            return false;
          }
        }
        return true;
      }
    };
  }
  
  /**
   * Uses its own local session, not the shared field or interrupt flag; it corrupts the named
   * database's default data segment with the given type, then commits and disconnects.
   */
  public void corruptSegment(String dbName, Segment.SegmentCorruptionType corruptionType) {
	    Session session = federation.getSessionForDatabase(dbName);
	    session.begin();
	    DatabaseImpl db = session.getDatabase();
    	KernelConsistencyChecker checker = db.createConsistencyChecker();
    	String segmId = db.getDefaultDataSegment().getId();
    	checker.corruptSegment(segmId, corruptionType, new Object());
    	session.commit();
    	session.disconnect();
	  }

}
