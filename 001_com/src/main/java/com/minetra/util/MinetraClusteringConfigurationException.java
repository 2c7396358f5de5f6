/*
 * Bundles a list of SAX parse errors into one unchecked exception. Its message is a fixed summary
 * followed by a five-line block per error, in list order, giving line, column, public id, system
 * id and message.
 */
package com.minetra.util;

import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * for now just report the saxparse exceptions
 */
public class MinetraClusteringConfigurationException extends RuntimeException
{

	private static final long serialVersionUID = -2142770893269433423L;

	/**
	 * Stored as passed, not copied; getMessage walks it on every call, so later changes to the
	 * list show up in the message.
	 */
	private final List<SAXParseException> errors;

	/**
	 * Constructor
	 */
	public MinetraClusteringConfigurationException(List<SAXParseException> errors)
	{
		super("Error(s) in clustering configuration");
		this.errors = errors;
	}

	private String formatError(SAXParseException exception)
	{
		String message = new StringBuilder()
				.append("Line:        "   ).append(exception.getLineNumber()  ).append("\n")
				.append("Column:      "   ).append(exception.getColumnNumber()).append("\n")
				.append("Public Id:   "   ).append(exception.getPublicId()    ).append("\n")
				.append("System Id:   "   ).append(exception.getSystemId()    ).append("\n")
				.append("Message:     "   ).append(exception.getMessage()     ).append("\n")
				.toString();
		return message;
	}

	private String formatErrors(List<SAXParseException> exceptions)
	{
		StringBuilder sb = new StringBuilder();
		for(SAXParseException spe : exceptions)
		{
			sb.append(formatError(spe));
		}
		return sb.toString();
	}

	@Override
	public String getMessage() {
		// Example: two errors give the summary, " : ", then two blocks of five newline-ended
		// lines; an empty list leaves just the summary and " : ".
		return super.getMessage() + " : " + formatErrors(errors);
	}

}
