package com.minetra.messages;

/** Resolver for the messages of MinetraGeneralErrorResources.
 */
public final class MinetraGeneralError {
    /*
    * This is just a static class. The constructor is
    * private, so trying to instantiate it gives a
    * compile time error.
    */

    private MinetraGeneralError() { }

    /**
     * Loaded once when the class initialises. If the bundle is missing, getBundle throws and the
     * class fails to initialise.
     */
    private static final MinetraResources FV =
        new MinetraResources(MinetraGeneralErrorResources.class.getName());

    /*============'general' errors ================*/
    public static final int FILE_NOT_FOUND_1      = 10001;
    public static final int RENAME_FAILED_2       = 10002;
    public static final int FILE_EXISTS_1         = 10003;
    public static final int INVALID_PARAMETER     = 10004;
    public static final int COULD_NOT_CREATE        = 10005;
    public static final int COULD_NOT_DELETE        = 10006;
    public static final int NO_PATH_ATTRIBUTE = 10100;

    /*
     * Gets & formats the exceptionmessage
     */
    public static String getMessage(int code, Object descr) {
        // A null descr still gives a one-element array, so {0} prints as "null".
        Object[] par = {descr};
        return FV.getMessage(code, par);
    }

    public static String getMessage(int code) {
        // A bare null picks the Object[] overload, so the text comes back unformatted.
        return FV.getMessage(code, null);
    }

    public static String getMessage(int code, Object[] descs) {
        return FV.getMessage(code, descs);
    }
}
//end of MinetraGeneralError
