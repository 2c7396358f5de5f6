package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EmptyStackException;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * Scoping, hiding, use counts and address numbering of the variables in scope.
 */
class SymbolTableTest {

    private static final QName X = new QName("x");
    private static final QName Y = new QName("y");

    @Test
    void nestedScopeHidesAndEndScopeRestores() {
        SymbolTable table = new SymbolTable();
        Variable outer = table.add(X, false);
        table.startScope();
        Variable inner = table.add(X, false);
        Variable y = table.add(Y, false, true);
        assertSame(inner, table.lookup(X));
        assertSame(y, table.lookup(Y));
        table.endScope();
        assertSame(outer, table.lookup(X));
        assertNull(table.lookup(Y));
    }

    @Test
    void onlySuccessfulLookupsCountAsUses() {
        SymbolTable table = new SymbolTable();
        Variable x = table.add(X, false);
        table.lookup(X);
        table.lookup(X);
        assertNull(table.lookup(Y));
        assertEquals(2, x.getUseCount());
    }

    @Test
    void addressesFollowFirstUseAndMaxSurvivesReset() {
        SymbolTable table = new SymbolTable();
        Variable a = table.add(new QName("a"), false);
        Variable b = table.add(new QName("b"), false);
        Variable c = table.add(new QName("c"), false);
        table.useVar(b);
        table.useVar(a);
        table.useVar(b);
        assertEquals(0, b.getAddress());
        assertEquals(1, a.getAddress());
        table.forceBind(c);
        assertEquals(2, c.getAddress());
        table.resetVarAddresses();
        Variable d = table.add(new QName("d"), false);
        table.useVar(d);
        assertEquals(0, d.getAddress());
        assertEquals(3, table.getMaxNumVars());
    }

    @Test
    void importedCopyKeepsOriginalAddressAsExternal() {
        SymbolTable table = new SymbolTable();
        Variable x = table.add(X, false, true);
        table.useVar(x);
        table.useVar(table.add(Y, false));
        table.importVar(table.lookup(Y));
        Variable imported = table.lookup(Y);
        assertTrue(imported.isImported());
        assertEquals(1, imported.getExternalAddress());
        assertEquals(-1, imported.getAddress());
    }

    @Test
    void endScopeWithoutStartThrows() {
        assertThrows(EmptyStackException.class, () -> new SymbolTable().endScope());
    }
}
