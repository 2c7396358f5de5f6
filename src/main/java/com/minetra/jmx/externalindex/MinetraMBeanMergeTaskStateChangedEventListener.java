package com.minetra.jmx.externalindex;

import com.minetra.events.MinetraEventListener;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.events.MinetraProgressingMergeTaskEventArgs;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * 
 * Will broadcast a notification with information on the current state of the final merge task in case the library is
 * still within a final merge task. In addition, if the task has finished, the result will be broadcasted in a second
 * notification.
 * 
 */
public class MinetraMBeanMergeTaskStateChangedEventListener extends MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> {

    /**
     * notification type for the state of the merge task
     */
    public static final String NOTIFICATION_TYPE_MERGE_STATE_CHANGE       = "com.minetra.lucene.merge";

    /**
     * the notification type for final merge state change. The notification message is the current state.
     */
    public static final String NOTIFICATION_TYPE_FINAL_MERGE_STATE_CHANGE = "com.minetra.lucene.merge.final.status";

    /**
     * the message for the final merge result (broadcasted after the final merge state change
     * {@link #NOTIFICATION_TYPE_FINAL_MERGE_STATE_CHANGE} which has as data the final merge result message).
     */
    public static final String NOTIFICATION_TYPE_FINAL_MERGE_RESULT       = "com.minetra.lucene.merge.final.result";

    /**
     * where to send the notifications
     */
    private final NotificationBroadcasterSupport broadcaster;

    /**
     * notification sequence number.
     */
    private long notificationSequence = 1;

    /**
     * constructor. Set the broadcaster where the notifications should be send.
     * 
     * @param broadcaster
     *            the notification broadcaster
     */
    public MinetraMBeanMergeTaskStateChangedEventListener(NotificationBroadcasterSupport broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onEvent(MinetraMergeTaskStateChangedEventArgs eventArgs) {
        // Only final merges produce notifications; events for any other merge are dropped here.
        if (eventArgs.isFinalMerge()) {

            // The message has the form "Path=/db/lib,Index=idx,Status=FINISHED", and the index
            // name also serves as the notification source.
            String msg = "Path=" + eventArgs.getLibraryPath() + ",Index=" + eventArgs.getIndexName() + ",Status=" + eventArgs.getTaskState().toString();
            // State and result notifications share one sequence counter, so a result takes the
            // number right after its state notification.
            Notification notification = new Notification(NOTIFICATION_TYPE_FINAL_MERGE_STATE_CHANGE, eventArgs.getIndexName(), notificationSequence++, msg);

            // Progress detail is attached only for progressing merge events, as user data such as
            // "Processing task number 2 out of 5".
            if (eventArgs instanceof MinetraProgressingMergeTaskEventArgs) {

                MinetraProgressingMergeTaskEventArgs progressArgs = (MinetraProgressingMergeTaskEventArgs) eventArgs;
                notification.setUserData("Processing task number " + progressArgs.getCurrentMergeTask() + " out of " + progressArgs.getOverallNumberOfTasks());
            }

            // send it to all registered listeners.
            broadcaster.sendNotification(notification);

            // The result is sent after the state notification, and only for a FINISHED task with a
            // non-null message.
            if (MinetraMergeTaskStateChangedEventArgs.MergeTaskState.FINISHED.equals(eventArgs.getTaskState())) {
                // a message to notify that this is the end message
                if (eventArgs.getMessage() != null) {
                    Notification result = new Notification(NOTIFICATION_TYPE_FINAL_MERGE_RESULT, eventArgs.getIndexName(), notificationSequence++, eventArgs.getMessage());
                    broadcaster.sendNotification(result);
                }
            }
        }
    }
}
