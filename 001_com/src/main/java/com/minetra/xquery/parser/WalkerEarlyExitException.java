package com.minetra.xquery.parser;

/**
 * Stackless exception used to end a walk early
 */
final class WalkerEarlyExitException extends RuntimeException
{
    static final WalkerEarlyExitException INSTANCE=new WalkerEarlyExitException();
    /**
     * One shared instance with no stack trace, so ending a walk captures nothing.
     */
    @Override
    public synchronized Throwable fillInStackTrace()
    {
        return this;
    }
}
