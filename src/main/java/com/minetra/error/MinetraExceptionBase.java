package com.minetra.error;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Unchecked, so callers need not declare it. A subclass supplies the message bundle and declares
 * the code constants that getMessageConstant finds by reflection.
 */
public abstract class MinetraExceptionBase extends RuntimeException {

    /** No message is available for the exception. */
    public static final int NO_MESSAGE_AVAILABLE = 0;

    /**
     * This separator goes before each cause's text in getMessage.
     */
    private static final String ORIGINAL_MESSAGE_PREFIX = ", Original message: ";
    /**
     * Stays null when only the int constructor is used. The varargs constructors store an empty
     * array when no parameters are passed.
     */
    private Object[]            parameters;
    private final int           code;
    
    

    /**
     * This leaves parameters null, so getSimpleMessage returns the bundle text unformatted, or
     * null if the code has no entry.
     */
    public MinetraExceptionBase(int errorcode) {
        this.code = errorcode;
    }


    public MinetraExceptionBase(int errorcode, String...parameters) {
        this(errorcode);
        // The caller's array itself is stored, so changing it later changes the formatted message.
        this.parameters = parameters;
    }

    public MinetraExceptionBase(int errorcode, Throwable cause, String...parameters) {
        this(errorcode,parameters);
        // initCause may be called only once. Passing a null cause still uses up that call, and any
        // later initCause throws IllegalStateException.
        initCause(cause);
    }
    
    
    /**
     * Returns the {@link ResourceBundle} to be used for generating this exception.
     * 
     * @return the <code>ResourceBundle</code> to use for retrieving texts.
     */
    protected abstract ResourceBundle getResourceBundle();


    public String getSimpleMessage() {
        String message = null;
        try {
            // The key is the decimal code, for example "1016" for PARALLEL_JOB_REJECTED. A missing
            // key is ignored and handled below.
            message=getResourceBundle().getString(String.valueOf(code));
        } catch (MissingResourceException e) {
            
        }
        
        if (message==null) {
            // Without bundle text, only the first parameter is kept and any others are dropped.
            return parameters!=null && parameters.length>0 ?String.valueOf(parameters[0]):null;
        }
        // An empty parameters array still goes through MessageFormat. That means single quotes in
        // the bundle text act as quoting characters and are not shown literally.
        return parameters!=null ? MessageFormat.format(message,parameters) : message;
    }

    
    /**
     * Gets the detail message about this exception.
     * <p>
     * The message is returned with the error-constant belonging to the error-code first and the message itself behind it.
     * 
     * @return the detail message.
     */
    @Override
    public String getMessage() {
        StringBuilder messageBuffer = new StringBuilder();
        // Appends "null" when no constant matches the code, for example "INVALID_PARAMETER: text"
        // versus "null: text".
        messageBuffer.append(getMessageConstant());

        String message=getSimpleMessage();
        if (message != null) {
            messageBuffer.append(": ").append(message);
        }

        Throwable wrappedException=getCause();
        // Walks the whole cause chain. Minetra causes add only their simple message, so neither
        // their constant names nor their own causes get printed twice.
        while (wrappedException != null) {
            String wrappedMessage;
            if (wrappedException instanceof MinetraExceptionBase) {
                final MinetraExceptionBase wrappedMinetraException = (MinetraExceptionBase) wrappedException;
                wrappedMessage = wrappedMinetraException.getSimpleMessage();
            }
            else {
                wrappedMessage = wrappedException.getMessage();
            }

            if (wrappedMessage != null) {
                messageBuffer.append(ORIGINAL_MESSAGE_PREFIX).append(wrappedMessage);
            }

            wrappedException = wrappedException.getCause(); 
        }

        return messageBuffer.toString();
    }


    /**
     * Returns the error code of the exception.
     * 
     * @return the error code of the exception.
     */
    public int getErrorCode() {
        return code;
    }


    /**
     * Returns the message constant for the specified exception. The returned string will be the name of the static
     * constant defined within the class/subclass of the exception belonging to the corresponding error code.
     * <p>
     * Example: If an MinetraException is thrown with the error code {@link MinetraException#NODE_NAME_UNKNOWN} -> Call of
     * getMessageConstant() returns the String <code>NODE_NAME_UNKNOWN</code>.
     * 
     * @return name of static constant representing the exception, it can be <code>null</code> when no static constant can
     *         be found.
     */
    public String getMessageConstant() {
        // Use the class specified by the specified object. In case of
        // MinetraException this can be any class below MinetraException,
        // not only MinetraException itself.
        Class<?> minetraExceptionClass = getClass();
        // getFields returns public fields, including inherited ones, so NO_MESSAGE_AVAILABLE and
        // any subclass constants are searched too. Their order is not specified.
        Field[] fields = minetraExceptionClass.getFields();
        try {
            int fieldLength = fields.length;
            for (int i = 0; i < fieldLength; i++) {
                Field field = fields[i];

                // Only the constants are of interest!
                String fieldName = field.getName();
                // Locale.ENGLISH keeps the uppercase check the same under every default locale.
                // Digits and underscores pass unchanged.
                if (!fieldName.equals(fieldName.toUpperCase(Locale.ENGLISH))) {
                    continue;
                }

                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers)) {
                    if (field.getType().equals(int.class)) {
                        // Static fields ignore the instance argument, so null is valid here.
                        if (field.getInt(null) == code) {
                            return field.getName();
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // nothing needs to happen.
        }
        // This is reached when no field matches, for example for an undeclared code. getMessage
        // then prints "null".
        return null;
    }


}
