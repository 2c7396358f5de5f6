package com.minetra.error;

/**
 * Static precondition checks that throw MinetraException with the given message code and never
 * return a status.
 */
public final class Assert {
    private Assert() {
        // Don't create me, all methods are static
    }

    public static void notNull(Object object, int errormessage) {
        if (object == null) {
            throw new MinetraException(errormessage);
        }
    }

    public static void notEmpty(String string, int errormessage) {
        // "".equals(null) is false, so a null string passes this check; use notNull as well to
        // reject both null and empty.
        if ("".equals(string)) {
            throw new MinetraException(errormessage);
        }
    }

    public static void isNull(Object object, int errormessage) {
        if (object != null) {
            throw new MinetraException(errormessage);
        }
    }

    public static void isTrue(boolean condition, int errormessage) {
        if (!condition) {
            throw new MinetraException(errormessage);
        }
    }

    public static void isTrue(boolean condition, int errormessage, String add) {
        if (!condition) {
            throw new MinetraException(errormessage, add);
        }
    }

    public static void isFalse(boolean condition, int errormessage) {
        if (condition) {
            throw new MinetraException(errormessage);
        }
    }

    public static void isFalse(boolean condition, int errormessage, String add) {
        if (condition) {
            throw new MinetraException(errormessage, add);
        }
    }

    /**
     * Checks if a parameter is not null. If it is null, an exception is raised.
     * @param param The parameter to check.
     * @param name The name of the parameter.
     */
    public static void paramNotNull(Object param, String name) {
        if (param == null) {
            // Always uses code 100 with the parameter name as the added text.
            throw new MinetraException(MinetraException.INVALID_PARAMETER, name);
        }
    }

    /**
     * Checks if a parameter is not empty. If it is empty, an exception is raised. A null reference is accepted.
     * @param param The parameter to check.
     * @param name The name of the parameter.
     */
    public static void paramNotEmpty(String param, String name) {
        // paramNotEmpty uses the same code 100 as paramNotNull, so with the same name a null
        // failure and an empty failure produce identical exceptions.
        if (param != null) {
            if ("".equals(param)) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, name);
            }
        }
    }        
}
