package com.minetra.xquery.parser;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.ExprInfo;

import java.util.ArrayList;

// a context for one query file
public class ParseContext {
    private String         fileName;
    private final XQueryTreeAdaptor adaptor;
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    private boolean fatalParseError;

    public ParseContext(String fileName, MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
        this.fileName = fileName;
        this.xmlVersion = xmlVersion;
        adaptor = new XQueryTreeAdaptor(this);
    }

    String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * Stays null until the first error; hasErrors and toString treat null as no errors.
     */
    private ArrayList<MinetraXQueryException> errors;

    /**
     * Add an error to the list of parse errors for this ParseContext object.
     */
    void addError(MinetraXQueryException e) {
        if (errors == null) {
            errors = new ArrayList<MinetraXQueryException>();
        }
        errors.add(e);
        // The 26th error aborts the parse by throwing the combined exception holding all 26
        // messages.
        if (errors.size() > 25)
            throw getParseException();
    }

    /**
     * Create error with line, file and position info from the AST node and add
     * it to the list of parse errors for this ParseContext object.
     */
    void addError(UntypedTree ast, String code, String message) {
        // The node must not be null; its token supplies the location.
        addError(ast.getToken(), code, message);
    }

    void addUnsupportedError(XQToken token, String code, String message) {
        // The token must not be null here, unlike in the XQToken overload below.
        MinetraXQueryUnsupportedException e = new MinetraXQueryUnsupportedException(token.createInfo(), code, message);
        addError(e);
    }

    /**
     * Create error with line, file and position info from the AST Token and add
     * it to the list of parse errors for this ParseContext object.
     */
    public void addError(XQToken token, String code, String message) {
        // A null token is allowed and yields an error without location.
        MinetraXQueryParseException e = new MinetraXQueryParseException(token != null? token.createInfo(): null, code, message);
        addError(e);
    }

    /**
     * Create error with line, file and position info from the ExprInfo object
     * and add it to the list of parse errors for this ParseContext object.
     */
    public void addError(ExprInfo info, String w3cCode, String message) {
        addError(new MinetraXQueryParseException(info, w3cCode, message));
    }
    
    public void addError(int line, int charPositionInLine, int offset, String code, String errorMessage) {
        // ANTLR columns are 0-based while ExprInfo columns are 1-based, so column 0 is reported as
        // 1.
        ExprInfo info = new ExprInfo(fileName, line, charPositionInLine + 1, offset);
        MinetraXQueryParseException e = new MinetraXQueryParseException(info, code, errorMessage);
        addError(e);
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Returns an error message containing all the errors found, one per line.
     * 
     * @return String
     */
    private String getMessage() {
        StringBuilder builder = new StringBuilder();
        for (MinetraXQueryException e : errors) {
            builder.append(e.getMessage());
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Get the error message.
     * 
     * @see com.minetra.xquery.parser.ParseContext#getMessage getMessage
     */
    public String toString() {
        if (this.errors == null)
            return "no parse errors";
        return getMessage();
    }

    /**
     * Get the error: the first one, or one combining all messages if there are
     * several.
     */
    public MinetraXQueryException getParseException() {
        // Only valid after at least one error was added.
        if (errors == null)
            throw new MinetraXQueryInternalException("getParseException with no errors");
        MinetraXQueryException first = errors.get(0);
        if (errors.size() == 1)
            return first;
        // Several errors become one exception that takes the location and code of the first, with
        // every message one per line.
        return new MinetraXQueryParseException(first.getInfo(), first.getW3CCode(), first, getMessage());
    }

    XQueryTreeAdaptor getTreeAdaptor() {
        return adaptor;
    }

    public MinetraXQueryCompilerIf.XMLVersion getXMLVersion() {
        return xmlVersion;
    }

    /**
     * This flag is independent of the error list and is not set by addError.
     */
    void setFatalParseError(boolean b) {
        fatalParseError = b;
    }
    
    boolean hasFatalParseError() {
        return fatalParseError;
    }

}
