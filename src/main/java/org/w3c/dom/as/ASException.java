/*
 * Unchecked exception that carries a short failure code along with its message.
 */
package org.w3c.dom.as;

/**
 * Raised by abstract schema operations; code tells the kind of failure.
 */
public class ASException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Public and not final, so handlers can read and reassign it directly.
     */
    public short code;

    public ASException(short code, String message)
    {
        super(message);
        this.code = code;
    }
}
