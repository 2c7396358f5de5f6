/*
 * Turns an exception into an Ant BuildException whose message comes from a localized resource
 * bundle, chosen by the exception type; ant always ends by throwing.
 */
package com.minetra.messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

public class ExceptionHandler {

	private final ResourceBundle bundle;

	public ExceptionHandler() {
		bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
	}

	private String getResource(int resource, Object[] parameters) {
		String message;
		message = bundle.getString(MinetraAntResourceBundle.asString(resource));
		// Without parameters the bundle text is returned as is, skipping MessageFormat processing.
		if (parameters == null) {
			return message;
		} else {
			return MessageFormat.format(message, parameters);
		}
	}

	public void ant(Exception e, String argument) {
		String[] arguments = { e.getLocalizedMessage() };
		// With an argument it fills placeholder 0 and the exception message moves to placeholder
		// 1.
		if (argument != null) {
			arguments = new String[] { argument, e.getLocalizedMessage() };
		} else {
			arguments = new String[] { e.getLocalizedMessage() };
		}
		// FileNotFoundException is a subclass of IOException, so it is tested first to get its own
		// message.
		if (e instanceof FileNotFoundException) {
			throw new BuildException(getResource(20302, arguments), e);
		} else if (e instanceof IOException) {
			throw new BuildException(getResource(20301, arguments), e);
		} else if (e instanceof SAXException) {
			throw new BuildException(getResource(20303, arguments), e);
		}
		throw new BuildException(e.getMessage(), e);
	}

}
