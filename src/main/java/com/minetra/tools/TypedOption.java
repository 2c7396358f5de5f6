/*
 * Pairs an option declaration with the Java type its value must parse to, for usage output and
 * validation. validateValue checks a raw string by calling the type's static valueOf(String)
 * reflectively. toString gives the long form "--name" that usage output prints.
 */
package com.minetra.tools;

import java.lang.reflect.Method;

/**
 * Specialization of {@code OptionUsagePrinter} adding an option type handle
 *
 */
final class TypedOption extends OptionUsagePrinter<OptionDeclaration> {

    /**
     * The expected value type; String.class means any text is accepted.
     */
    private final Class<?> clazz;

    TypedOption(OptionDeclaration option, String description, Class<?> clazz, boolean optional) {
        super(description, option, optional);
        this.clazz = clazz;
    }

    public OptionDeclaration getOption() {
        return declaration;
    }

    boolean hasValue() {
        return declaration.hasValue;
    }

    void validateValue(String value) throws MinetraToolException {
        if (clazz!=String.class) {
            try {
                // For Long.class, "12" is accepted, while "abc" makes Long.valueOf throw, and the
                // reflective call wraps that error. The catch below turns it into a tool error
                // naming the option and the type.
                Method m = clazz.getMethod("valueOf", String.class);
                try {
                    m.invoke(null, value);
                } catch (Throwable e) {
                    throw new MinetraToolException("Value " + value + " for " + declaration.longName + " is not valid for type " + clazz.getName());
                }
            } catch (NoSuchMethodException e) {
                // Raised for a type with no public valueOf(String), such as a type that cannot be
                // parsed from text at all.
                throw new MinetraToolException("INTERNAL ERROR : " + clazz.getName() + " does not have a valueOf(String value) method");
            }
        }
    }
    
    boolean isPassword() {
        return declaration.isPassword;
    }

    @Override
    public String toString() {
        return "--" + declaration.longName;
    }
}
