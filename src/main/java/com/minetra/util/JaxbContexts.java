package com.minetra.util;

import com.minetra.error.MinetraException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public final class JaxbContexts {

	private JaxbContexts() {
		//no instances
	}
	
	/**
	 * Creates a new JaxbContext for given classes
	 * 
	 * @param classes the classes to be recognized by the context
	 * @return JaxbContext
	 */
	public static JAXBContext newInstance(Class<?> ...classes) {
		try {
			// The checked JAXBException is wrapped as MinetraException with its cause kept, so
			// callers need no throws clause.
			return JAXBContext.newInstance(classes);
		} catch (JAXBException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}
	
}
