/*
 * Turns merge-task state changes into JMX notifications sent through a broadcaster it is given.
 * Only events flagged as a final merge produce output. Each one yields a status notification whose
 * source is the index name and whose message lists path, index and state. A finished event that
 * carries a message also yields a result notification holding that message.
 */
package com.minetra.jmx.externalindex;

import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.MergeTaskProgressEventArgs;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class MergeEventNotifier extends MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> {

  public static final String MERGE_NOTIFICATION_TYPE = "com.minetra.lucene.merge";

  public static final String FINAL_STATUS_NOTIFICATION_TYPE = "com.minetra.lucene.merge.final.status";

  public static final String FINAL_RESULT_NOTIFICATION_TYPE = "com.minetra.lucene.merge.final.result";

  private final NotificationBroadcasterSupport broadcaster;

  /**
   * Starts at 1 and is taken once per notification sent, so a finished event with a message uses
   * two consecutive numbers, status first.
   */
  private long nextSequenceNumber = 1;

  public MergeEventNotifier(final NotificationBroadcasterSupport broadcaster) {
    this.broadcaster = broadcaster;
  }

  @Override
  public void onEvent(final MinetraMergeTaskStateChangedEventArgs eventArgs) {
    if (eventArgs.isFinalMerge()) {
      final String msg = "Path=" + eventArgs.getLibraryPath() + ",Index=" + eventArgs.getIndexName() + ",Status=" + eventArgs.getTaskState().toString();
      final Notification notification = new Notification(MergeEventNotifier.FINAL_STATUS_NOTIFICATION_TYPE, eventArgs.getIndexName(), nextSequenceNumber++, msg);
      // Progress events also attach a text such as "Processing task number 3 out of 7" as user
      // data.
      if (eventArgs instanceof MergeTaskProgressEventArgs) {
        final MergeTaskProgressEventArgs progressArgs = (MergeTaskProgressEventArgs) eventArgs;
        notification.setUserData("Processing task number " + progressArgs.getCurrentTask() + " out of " + progressArgs.getOverallNumberOfTasks());
      }
      broadcaster.sendNotification(notification);
      if (MinetraMergeTaskStateChangedEventArgs.MergeTaskState.FINISHED.equals(eventArgs.getTaskState()) && (eventArgs.getMessage() != null)) {
        final Notification result = new Notification(MergeEventNotifier.FINAL_RESULT_NOTIFICATION_TYPE, eventArgs.getIndexName(), nextSequenceNumber++, eventArgs.getMessage());
        broadcaster.sendNotification(result);
      }
    }
  }

}
