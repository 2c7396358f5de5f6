/*
 * Supplies a SerializationOptions object to code that asks for one.
 */
package com.minetra.xquery.serialization;

interface OptionsProvider {
    SerializationOptions getOptions();
}
