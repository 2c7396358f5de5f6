/*
 * Checks which kind the update-placement checker gives a whole query and which errors it records.
 * check parses the text and creates a fresh ParseContext on every call, keeping it in the errors
 * field. So firstCode and hasErrors always read the errors of the most recent check, and check
 * must run before either.
 */
package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion;
import com.minetra.xquery.parser.UpdateStatementPlacementChecker.Kind;

import org.junit.jupiter.api.Test;

/**
 * Parses and resolves queries with QueryCompiler.parseAst (no optimization) and runs the update
 * placement check over the resolved tree, as QueryCompiler.compileModule does.
 */
public class UpdateStatementPlacementCheckerTest {

    private ParseContext errors;

    private Kind check(String query, boolean strict) {
        AstNode ast = QueryCompiler.parseAst("test.xq", query, false);
        errors = new ParseContext("test.xq", XMLVersion.XML10);
        // The second argument is strict mode; the tests below show that it decides whether mixing
        // updating and simple operands is reported.
        return ast.accept(new UpdateStatementPlacementChecker(errors, strict), null);
    }

    private String firstCode() {
        return errors.getParseException().getW3CCode();
    }

    @Test
    public void updatingAndSimpleQueries() {
        assertEquals(Kind.UPDATING, check("insert node <b/> into <a/>", true));
        assertFalse(errors.hasErrors());
        assertEquals(Kind.SIMPLE, check("1 + 2", true));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void mixingIsAnErrorOnlyInStrictMode() {
        // A sequence of a delete and the number 1 is still classed UPDATING; only strict mode
        // records XUST0001 for it.
        assertEquals(Kind.UPDATING, check("(delete node <a/>, 1)", true));
        assertEquals("XUST0001", firstCode());
        assertEquals(Kind.UPDATING, check("(delete node <a/>, 1)", false));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void emptyElseBranchIsVacuous() {
        // The empty sequence in else counts neither way, so the if stays UPDATING with no error
        // even in strict mode.
        assertEquals(Kind.UPDATING, check("if (1 = 1) then rename node <a/> as 'b' else ()", true));
        assertFalse(errors.hasErrors());
    }

    @Test
    public void updatingBodyNeedsAnUpdatingFunction() {
        // Even with strict mode off, a function not declared updating whose body deletes a node is
        // reported with XUST0001.
        check("declare function local:f() { delete node <a/> }; 1", false);
        assertTrue(errors.hasErrors());
        assertEquals("XUST0001", firstCode());
    }

    @Test
    public void modifyClauseMustUpdate() {
        // A modify clause whose expression is the plain number 1 is reported with XUST0002.
        check("copy $c := <a/> modify 1 return $c", false);
        assertEquals("XUST0002", firstCode());
    }
}
