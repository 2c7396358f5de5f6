/*
 * Describes one command-line option: its declaration, help text, value type and whether it is
 * optional, with testValue checking a raw value against the type.
 */
package com.minetra.tools;

import java.lang.reflect.Method;

final class Option extends CommandLineParameter<OptionDeclaration> {

    /**
     * The type the option's value must convert to; String means any value passes.
     */
    private final Class<?> clazz;

    Option(final OptionDeclaration option, final String description, final Class<?> clazz, boolean optional) {
        super(description, option, optional);
        this.clazz = clazz;
    }

    public OptionDeclaration getOption() {
        return declaration;
    }

    boolean hasValue() {
        return declaration.hasValue;
    }

    void testValue(final String value) throws MinetraToolException {
        if (clazz != String.class) {
            try {
                // Non-String types need a static valueOf(String), and its result is discarded.
                // Example: for Integer, the value abc makes valueOf throw, which becomes a tool
                // exception naming the option.
                final Method m = clazz.getMethod("valueOf", new Class[] { String.class });
                try {
                    m.invoke(null, new Object[] { value });
                } catch (Throwable t) {
                    throw new MinetraToolException("Value " + value + " for " + declaration.longName + " is not valid for type "
                            + clazz.getName());
                }
            } catch (NoSuchMethodException nsme) {
                throw new MinetraToolException("INTERNAL ERROR : " + clazz.getName() + " does not have a valueOf(String value) method");
            }
        }
    }

    boolean isPassword() {
        return declaration.isPassword;
    }

    public String toString() {
        return "--" + declaration.longName;
    }
}
