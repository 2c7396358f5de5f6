/*
 * Collects the parse errors for one source file, turning tokens, AST nodes, explicit positions or
 * ExprInfo objects into parse or unsupported exceptions and adding them to a list that is created
 * on first use. Once more than 25 errors have piled up, addError throws the result of
 * getParseException, which stops collection. getParseException returns a lone error as it is, or
 * else builds one exception that carries the first error's location and code and a message joining
 * every message. The context also owns the ParseTreeAdaptor built from it, the XML version, and a
 * fatal-parse flag that callers set and query.
 */
package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;

import java.util.ArrayList;

public class ParseContext {

    private String fileName;
    /**
     * Null until the first addError call, so null means no error has been recorded; hasErrors,
     * toString and getParseException each check for this.
     */
    private ArrayList<MinetraXQueryException> errors;
    private final ParseTreeAdaptor state;
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    private boolean fatalParseError;

    public ParseContext(String fileName, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        this.fileName = fileName;
        this.xmlVersion = xmlVersion;
        this.state = new ParseTreeAdaptor(this);
    }

    String getFileName() {
        return this.fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     *
     * @param e the error to be added to this context.
     * @throws MinetraXQueryException when there are more than 25 parse errors.
     */
    void addError(MinetraXQueryException e) {
        if (errors == null) {
            errors = new ArrayList<MinetraXQueryException>();
        }
        errors.add(e);
        // The 26th error causes the throw, and it has already been added, so the thrown
        // exception's message includes it.
        if (errors.size() > 25) {  // stop collecting after too many errors
            throw getParseException();
        }
    }

    void addAstError(ParseNode ast, String code, String message) {
        addParseError(ast.getXQToken(), code, message);
    }

    void addUnsupportedError(XQToken token, String w3cCode, String m) {
        MinetraXQueryUnsupportedException e = new MinetraXQueryUnsupportedException(token.createInfo(), w3cCode, m);
        addError(e);
    }

    public void addParseError(XQToken token, String w3cCode, String m) {
        // A null token gives an exception with no location info instead of failing.
        MinetraXQueryParseException e = new MinetraXQueryParseException(token != null ? token.createInfo() : null, w3cCode,
                m);
        addError(e);
    }

    public void addInfoError(ExprInfo info, String w3cCode, String m) {
        addError(new MinetraXQueryParseException(info, w3cCode, m));
    }

    public void addPositionError(int line, int charPositionInLine, int offset, String w3cCode, String m) {
        // The column is shifted by one, so a charPositionInLine of 0 is reported as column 1. The
        // file name is whatever fileName holds now, which setFileName may have changed.
        ExprInfo x = new ExprInfo(fileName, line, charPositionInLine + 1, offset);
        MinetraXQueryParseException e = new MinetraXQueryParseException(x, w3cCode, m);
        addError(e);
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    private String getMessage() {
        StringBuilder s = new StringBuilder();
        // Each message is followed by a newline, so errors with messages "a" and "b" give
        // "a\nb\n".
        for (MinetraXQueryException e : errors) {
            s.append(e.getMessage());
            s.append('\n');
        }
        return s.toString();
    }

    @Override
    public String toString() {
        if (errors == null) {
            return "no parse errors";
        }
        return getMessage();
    }

    /**
     * @return the single collected error, or a parse exception combining all collected errors
     */
    public MinetraXQueryException getParseException() {
        if (errors == null) {
            // Calling this before any error has been recorded is treated as an internal error, not
            // a parse error.
            throw new MinetraXQueryInternalException("getParseException with no errors");
        }
        MinetraXQueryException first = errors.get(0);
        if (errors.size() == 1) {
            return first;
        }
        // The combined exception takes the first error's location and W3C code and is passed the
        // first error along with the joined text of all messages.
        return new MinetraXQueryParseException(first.getInfo(), first.getW3CCode(), first, getMessage());
    }

    ParseTreeAdaptor getParseState() {
        return state;
    }


    public MinetraXQueryCompilerIf.XMLVersion getXMLVersion() {
        return xmlVersion;
    }

    void setFatalParseError(boolean fatalParseError) {
        this.fatalParseError = fatalParseError;
    }

    boolean isFatalParseError() {
        return this.fatalParseError;
    }
}
