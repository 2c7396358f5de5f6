package com.minetra.error;

import java.util.Map;

/**
 * Thrown when a deadlock is detected.
 */
public class MinetraDeadlockException extends MinetraLockNotGrantedException {
    /**
     * Create an exception.
     * @param transaction The id of the related transaction.
     * @param lockOwners Owners of conflicting locks with their stack traces.
     * @param additionalInformation Additional strings that will be included in the error message.
     */
    public MinetraDeadlockException(long transaction, Map<Long, StackTraceElement[]> lockOwners, String... additionalInformation) {
        // Being a subtype of MinetraLockNotGrantedException, a deadlock is also caught by handlers
        // for that type. All arguments are passed through unchanged.
        super(transaction, lockOwners, additionalInformation);
    }
}
