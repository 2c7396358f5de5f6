package com.minetra.error;

/**
 * An exception from the xDB server:
 *  The thread is interrupted
 */
public class MinetraInterruptedException extends MinetraException {

    private static final long serialVersionUID = -3709985364857627667L;
    
    /**
     * Always reports code 8011 with no cause and no message arguments.
     */
    public MinetraInterruptedException() {
        super(8011);
    }

    /**
     * Constructs an MinetraInterruptedException with a wrapped java.lang.InterruptedException.
     * @param wrappedException the java.lang.InterruptedException
     */
    public MinetraInterruptedException(Throwable wrappedException) {
        // Same code 8011, keeping the caught interruption as the cause.
        super(8011, wrappedException);
    }

}
