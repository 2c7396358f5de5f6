/*
 * Every public constructor fixes the error id at 3902 and forwards location, W3C code, optional
 * cause and message to the parent; the protected constructor lets subclasses supply another id.
 */
package com.minetra.error.xquery;

public class MinetraXQueryErrorException extends MinetraXQueryException {

	public MinetraXQueryErrorException(String message) {
		// With only a message given, location and W3C code go up as null.
		super(3902, null, null, message);
	}

    public MinetraXQueryErrorException(
        XQueryStackTraceElement info,
        String w3cCode,
        String message) {
        super(3902, info, w3cCode, message);
    }

    public MinetraXQueryErrorException(
        XQueryStackTraceElement info,
        String w3cCode,
        Throwable wrappedException,
        String message) {
        super(
            3902,
            info,
            w3cCode,
            wrappedException,
            message);
    }

    protected MinetraXQueryErrorException(
        int id,
        XQueryStackTraceElement info,
        String w3cCode,
        String message) {
        super(id, info, w3cCode, message);
    }
}
