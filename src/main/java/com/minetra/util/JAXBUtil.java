package com.minetra.util;

import com.minetra.error.MinetraException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public final class JAXBUtil {
    
    private JAXBUtil() {}
    
    /**
     * Turns the checked JAXBException into an unchecked MinetraException, so callers need no throws
     * clause.
     */
    public static JAXBContext newInstance(Class<?>... classes) {
        try {
            return JAXBContext.newInstance(classes);
        } catch (JAXBException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }
}
