package com.minetra.xquery.parser;

/**
 * Stackless exception used to leave a tree walk early.
 */
final class WalkerEarlyExitException extends RuntimeException {
	
	/**
	 * Shared and stackless: fillInStackTrace captures nothing, so throwing it costs no trace.
	 */
	final static WalkerEarlyExitException INSTANCE = new WalkerEarlyExitException();
	
    @Override
	public synchronized Throwable fillInStackTrace()
    {
        return this;
    }
}
