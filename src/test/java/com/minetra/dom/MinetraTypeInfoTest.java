package com.minetra.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The built-in type codes and the XML Schema local names they map to, with the fallback for codes
 * that have no name of their own.
 */
class MinetraTypeInfoTest {

    @Test
    void namedCodesGiveTheirSchemaLocalName() {
        assertEquals("boolean", MinetraTypeInfo.typeNameOf(301));
        assertEquals("integer", MinetraTypeInfo.typeNameOf(305));
        assertEquals("string", MinetraTypeInfo.typeNameOf(318));
        assertEquals("dayTimeDuration", MinetraTypeInfo.typeNameOf(346));
    }

    @Test
    void codesWithoutANameFallBackToAnyType() {
        assertEquals("anyType", MinetraTypeInfo.typeNameOf(350));
        assertEquals("anyType", MinetraTypeInfo.typeNameOf(347));
        assertEquals("anyType", MinetraTypeInfo.typeNameOf(348));
        assertEquals("anyType", MinetraTypeInfo.typeNameOf(0));
        // 349 has a name of its own, the simple-type root.
        assertEquals("anySimpleType", MinetraTypeInfo.typeNameOf(349));
    }
}
