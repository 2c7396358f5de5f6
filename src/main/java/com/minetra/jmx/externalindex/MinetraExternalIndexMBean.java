/*
 * Exposes one JMX operation that reports statistics for a named index under a library path, and
 * relays merge notifications from the server to JMX listeners. The constructor registers a merge
 * notifier with the server, and that notifier shares this bean's broadcaster, so what it sends
 * reaches the listeners added through the methods here. An invoke call with the operation's name
 * unpacks five string arguments, opens a read-only session, lets the consistency checker print
 * index statistics into a text buffer and returns that text. No attributes are exposed: the
 * attribute methods return null or do nothing.
 */
package com.minetra.jmx.externalindex;

import com.minetra.core.DriverFactory;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.jmx.MinetraExternalIndexMBeanIf;
import com.minetra.kernel.Server;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.SimpleType;

public class MinetraExternalIndexMBean implements MinetraExternalIndexMBeanIf, Serializable, DynamicMBean, NotificationEmitter {

  /**
   * Used as the class name in the MBean info and in the error text for a null operation name.
   */
  private static final String CLASS_NAME = MinetraExternalIndexMBean.class.getName();

  private static final long serialVersionUID = 1L;

  /**
   * Kept in a field so the listener stays referenced by the bean; like the broadcaster it is
   * transient and so not part of serialized state.
   */
  private final transient MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> mergeTaskListener;

  private final transient NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();

  /**
   * Serves both as the operation name advertised in getMBeanInfo and as the key invoke matches, so
   * the two uses must stay identical.
   */
  private static final String INDEX_INFO_OPERATION = "MultiPath index info";

  public MinetraExternalIndexMBean(final Server server) {
    mergeTaskListener = new MergeEventNotifier(this.broadcaster);
    server.addMergeStateListener(mergeTaskListener);
  }

  /**
   * Describes a single notification kind, the standard attribute-change type, under the
   * AttributeChangeNotification class.
   */
  @Override
  public MBeanNotificationInfo[] getNotificationInfo() {
    final String[] types = new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE};
    final String name = AttributeChangeNotification.class.getName();
    final String description = "An attribute of this MBean has changed";
    final MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
    return new MBeanNotificationInfo[] {info};
  }

  @Override
  public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    return null;
  }

  @Override
  public void setAttribute(final Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
  }

  @Override
  public AttributeList getAttributes(final String[] attributes) {
    return null;
  }

  @Override
  public AttributeList setAttributes(final AttributeList attributes) {
    return null;
  }

  /**
   * Builds a new open-type description on each call. It holds one INFO-impact operation that
   * returns a string and takes five strings in the order invoke reads them: library path, index
   * name, database name, user name and password. It also holds one notification entry for the
   * merge type.
   */
  @Override
  public MBeanInfo getMBeanInfo() {
    final OpenMBeanParameterInfoSupport indexLibPath =
        new OpenMBeanParameterInfoSupport("indexLibPath", "Index library path", SimpleType.STRING);
    final OpenMBeanParameterInfoSupport indexName =
        new OpenMBeanParameterInfoSupport("indexName", "Index name", SimpleType.STRING);
    final OpenMBeanParameterInfoSupport dbName =
        new OpenMBeanParameterInfoSupport("dbName", "Database name", SimpleType.STRING);
    final OpenMBeanParameterInfoSupport userName =
        new OpenMBeanParameterInfoSupport("userName", "Username", SimpleType.STRING);
    final OpenMBeanParameterInfoSupport password =
        new OpenMBeanParameterInfoSupport("password", "Password", SimpleType.STRING);

    final OpenMBeanParameterInfo[] externalIndexInfoParams =
        new OpenMBeanParameterInfo[] {indexLibPath, indexName, dbName, userName, password};

    // index statistics
    final OpenMBeanOperationInfo operationStatisticsLS =
        new OpenMBeanOperationInfoSupport(INDEX_INFO_OPERATION, "Displays information regarding ",
            externalIndexInfoParams, SimpleType.STRING, MBeanOperationInfo.INFO);

    final OpenMBeanOperationInfo[] statisticsOperations = new OpenMBeanOperationInfo[] {operationStatisticsLS};

    final MBeanNotificationInfo mergeInfo =
        new MBeanNotificationInfo(new String[] {MergeEventNotifier.MERGE_NOTIFICATION_TYPE}, Notification.class.getName(), "");
    final MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[] {mergeInfo};

    return new OpenMBeanInfoSupport(CLASS_NAME, "xDB JMX MultiPath index interface", null, // attributes
        null, // constructors
        statisticsOperations, notifications);
  }

  /**
   * Dispatches on the exact operation name. A null name is rejected with a
   * RuntimeOperationsException that wraps an IllegalArgumentException, any other unknown name
   * returns null, and the signature array is never consulted.
   */
  @Override
  public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException, ReflectionException {
    if ((actionName == null)) {
      throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),
          "Cannot invoke a null operation in " + CLASS_NAME);
    }
    else if (actionName.equals(INDEX_INFO_OPERATION)) {
      // Positions 0 to 4 follow the parameter order declared in getMBeanInfo; params must hold at
      // least five non-null entries, since each one is converted with toString.
      final String indexLibPath = params[0].toString();
      final String indexName = params[1].toString();
      final String dbName = params[2].toString();
      final String userName = params[3].toString();
      final String password = params[4].toString();
      return getIndexInfo(indexLibPath, indexName, dbName, userName, password);
    }
    return null;
  }

  /**
   * Collects the checker's printed output as a string: the checker writes through printWriter into
   * writer, and the result is whatever it printed. On any exception the exception's message is
   * returned instead and partial output is dropped. The session is put in read-only mode first and
   * connected only if it reports that it is not already connected.
   */
  private String getIndexInfo(final String indexLibPath, final String indexName, final String dbName, final String userName, final String password) {
    final com.minetra.util.interfaces.StringWriter writer = new com.minetra.util.interfaces.StringWriter();
    final PrintWriter printWriter = new PrintWriter(writer);
    final MinetraDriverIf driver = DriverFactory.getInstance().getDriver();
    final MinetraSessionIf session = driver.createSession();
    try {
      session.setReadOnlyMode(true);
      if (!session.isConnected()) {
        session.connect(userName, password, dbName);
      }
      // Opens a transaction for the reads that follow; the finally block always rolls it back.
      session.begin();
      final MinetraDatabaseIf dataBase = session.getDatabase();
      final MinetraConsistencyCheckerIf checker = dataBase.getConsistencyChecker();
      checker.setPrintWriter(printWriter);
      // The library is found from the database root by its path; the index inside it is named
      // separately when passed to the checker.
      final MinetraLibraryChildIf indexLibrary = dataBase.getRoot().getByPath(indexLibPath);

      // Each requested statistic is a key mapped to a null parameter map; the five keys select
      // which statistics are asked for.
      final Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> params =
          new HashMap<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>>();
      params.put(DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER, null);
      params.put(DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS, null);
      params.put(DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST, null);
      params.put(DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, null);
      params.put(DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO, null);

      checker.getIndexStatistics(indexLibrary, indexName, params);
    }
    catch (final Exception exception) {
      return exception.getMessage();
    }
    finally {
      // Runs on both the success path and the failure path, so the transaction never commits.
      // The session opened above is disconnected afterwards.
      try {
        // The nested try makes sure disconnect is still attempted when rollback throws.
        session.rollback();
      }
      finally {
        if (session.isConnected()) {
          session.disconnect();
        }
      }
    }
    // Pushes anything still held by the PrintWriter into writer before its text is read.
    printWriter.flush();
    return writer.toString();
  }

  /**
   * Registers listeners on the broadcaster shared with the merge notifier, so they receive its
   * final status and result notifications.
   */
  @Override
  public void addNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) {
    this.broadcaster.addNotificationListener(listener, filter, handback);
  }

  @Override
  public void removeNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
    this.broadcaster.removeNotificationListener(listener);
  }

  @Override
  public void removeNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) throws ListenerNotFoundException {
    this.broadcaster.removeNotificationListener(listener, filter, handback);
  }

}
