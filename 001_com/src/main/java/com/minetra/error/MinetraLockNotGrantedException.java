package com.minetra.error;

import java.util.Map;

/**
 * An exception caused by locking.
 */
public class MinetraLockNotGrantedException extends MinetraException {

    /**
     * Fixed value so that serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -2327377688064770635L;

     /** The Id of the lock */
    private final long id;

    /** The id(s) of the lock owners, and their stack traces (if any) */
    private final Map<Long, StackTraceElement[]> owners;

    
    /**
     * Constructor that sets the Id of the lock the lock manager couldn't grant.
     * It also sets the id(s) of the lock owners.
     * @param id the Id of the lock the lock manager couldn't grant
     * @param owners the id(s) and stacktrace(s) of the lock owners
     */
    public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners) {
        // The id fills {0} of message 101 in hexadecimal. For example, 255 gives "Lock not granted
        // on lock id ff". A negative id prints as its unsigned 64-bit form, so -1 gives
        // "ffffffffffffffff".
        super(101, Long.toHexString(id));
        this.id = id;
        // Stored as given, with no copy and no null check; later changes to the caller's map show
        // up here.
        this.owners = owners;
    }

    
    /**
     * Constructs a MinetraLockNotGrantedException with a wrapped Exception.
     * @param id the Id of the lock the lock manager couldn't grant
     * @param owners the id(s) and stacktrace(s) of the lock owners
     * @param wrappedException the wrapped Exception
     */
    public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners, Throwable wrappedException) {
        super(101, wrappedException, Long.toHexString(id));
        this.id = id;
        this.owners = owners;
    }

    
    /**
     * Lists the Id of the lock the lock manager couldn't grant.
     * @return the ID of the lock the lock manager couldn't grant
     */
    public long getId() {
        return this.id;
    }

    
    /**
     * Gets the id(s) of the lock owners.
     * @return the id(s) and stacktrace(s) of the lock owners.
     */
    public Map<Long, StackTraceElement[]> getOwners() {
    	// Hands out the same map reference that was stored, which may be null.
    	return owners;
    }

}
