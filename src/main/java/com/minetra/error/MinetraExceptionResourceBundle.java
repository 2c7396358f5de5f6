package com.minetra.error;

import java.util.ListResourceBundle;

/**
 * Base class used to define the dynamically loaded resource bundle of a given derivative of {@link MinetraException}.
 * The resources contained in sub classes of this class are used to generate messages for MinetraExceptions based on the
 * specific resources chosen.
 */
public abstract class MinetraExceptionResourceBundle extends ListResourceBundle {



    /**
     * Converts an int to a String using String.valueOf(..). An int can not be used directly for the keys in the resource
     * bundle Strings are needed instead
     */
    protected static String asString(int i) {
        // The keys must match String.valueOf(code) as used by getSimpleMessage, for example "2006"
        // for IO_ERROR.
        return String.valueOf(i);
    }


}
