/*
 * Collects compile errors for one file and turns them into a single exception. Each addError
 * overload builds a parse exception with position info and funnels into
 * addError(MinetraXQueryException), which creates the list on first use and stops parsing by
 * throwing once more than 25 errors are held. getParseException returns the sole error, or wraps
 * the first one with all messages joined. The context also carries the XML version, its own
 * ErrorHandler2 and a fatal-error flag that callers set and read.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;

import java.util.ArrayList;

public class ParseContext {

    private final String fileName;

    private ArrayList<MinetraXQueryException> errors;

    private final ErrorHandler2 errorHandler;

    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    private boolean fatalParseError;

    /**
     * Creates new instance
     * 
     * @param fileName
     *            file being compiled. Used to mark errors with line, col & offset info
     */
    public ParseContext(String fileName, MinetraXQueryCompilerIf.XMLVersion version) {
        this.fileName = fileName;
        this.xmlVersion = version;
        // The handler receives this context after fileName and xmlVersion are already assigned.
        this.errorHandler = new ErrorHandler2(this);
    }

    String getFileName() {
        return fileName;
    }

    void addError(MinetraXQueryException e) {
        if (errors == null)
            errors = new ArrayList<MinetraXQueryException>();
        errors.add(e);
        // The 26th error throws at once with all 26 messages, so a long cascade of errors ends the
        // parse.
        if (errors.size() > 25) {
            throw getParseException();
        }
    }

    void addError(AstNode ast, String code, String message) {
        addError(ast.getToken(), code, message);
    }

    public void addError(XQToken token, String code, String message) {
        // A null token gives an exception with null info, so that error has no position.
        ExprInfo info = token != null ? token.createInfo() : null;
        MinetraXQueryParseException e = new MinetraXQueryParseException(info, code, message);
        addError(e);
    }

    public void addError(ExprInfo info, String w3cCode, String message) {
        addError(new MinetraXQueryParseException(info, w3cCode, message));
    }

    public void addError(int line, int positionInLine, int offset, String w3cCode, String message) {
        // ANTLR positions within a line start at 0, so 1 is added: position 0 becomes column 1.
        ExprInfo info = new ExprInfo(fileName, line, positionInLine + 1, offset);
        MinetraXQueryParseException e = new MinetraXQueryParseException(info, w3cCode, message);
        addError(e);
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    private String getMessage() {
        StringBuilder builder = new StringBuilder();
        for (MinetraXQueryException e : errors) {
            builder.append(e.getMessage());
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        if (errors == null)
            return "no parse errors";
        return getMessage();
    }

    public MinetraXQueryException getParseException() {
        // Callers must check hasErrors first; calling this with no errors is treated as an
        // internal fault.
        if (errors == null)
            throw new MinetraXQueryInternalException("getParseException with no errors");
        MinetraXQueryException first = errors.get(0);
        if (errors.size() == 1) {
            return first;
        } else {
            // The combined exception takes the first error's location and code, is given the first
            // error itself, and uses every message, one per line, as its text.
            return new MinetraXQueryParseException(first.getInfo(), first.getW3CCode(), first, getMessage());
        }
    }

    ErrorHandler2 getErrorHandler() {
        return errorHandler;
    }

    public MinetraXQueryCompilerIf.XMLVersion getXMLVersion() {
        return xmlVersion;
    }

    void setFatalParseError(boolean b) {
        this.fatalParseError = b;
    }

    boolean isFatalParseError() {
        return fatalParseError;
    }

}
