/*
 * Reports an XQuery stack overflow as an XQuery error; both constructors forward location, W3C
 * code, message and optional cause to the parent, so error id 3902 applies.
 */
package com.minetra.error.xquery;

public class MinetraStackOverflowException extends MinetraXQueryErrorException 
{
	public MinetraStackOverflowException(
		XQueryStackTraceElement info,
		String w3cCode,
		String message) 
	{
		super(info, w3cCode, message);
	}

	public MinetraStackOverflowException(
		XQueryStackTraceElement info,
		Throwable wrappedException,
		String w3cCode,
		String message) 
	{
		super(info, w3cCode, wrappedException, message);
	}
}
