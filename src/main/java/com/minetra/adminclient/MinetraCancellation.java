/*
 * An unchecked exception with the fixed message "cancelled", used to leave an operation when the
 * user backs out of a dialog it needs.
 */
package com.minetra.adminclient;

/**
 * Thrown when the user cancels an operation part way, for example a dialog that the operation
 * needs; it ends the operation without an error message.
 */
public class MinetraCancellation extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MinetraCancellation() {
        super("cancelled");
    }
}
