/*
 * Records where an XQuery expression sits in its source: module name, line, one-based column,
 * character offset and span length. It also carries the expression's option settings and an
 * optional function name, and serves all of this as a stack-trace element. Positions are read from
 * the parser token. The settings field is transient, so it is not serialized, while the other
 * fields are. Variables are the only non-final state, and they are attached only by creating a
 * copy through withVariables.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.XQToken;
import com.minetra.xquery.parser.AstNode;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;

public class ExprInfo implements XQueryStackTraceElement, Serializable {
    private static final long serialVersionUID = 1l;
    /**
     * Being transient, this reads as null on an instance restored by deserialization.
     */
    private final transient Settings.OptionNode exprSettings;
    private final int line, column, offset, length;
    private final String fileName;
    private final QName fnQName;
    /**
     * Stays null unless the instance was made by withVariables, since the other public
     * constructors pass or leave null.
     */
    private XQueryStackTraceVariable[] variables;

    public ExprInfo(String fileName, AstNode ast) {
        this(fileName, ast.getToken(), null, ast.getSettings());
    }

    public ExprInfo(String fileName, AstNode ast, QName fnQname) {
        this(fileName, ast.getToken(), fnQname, ast.getSettings());
    }

    public ExprInfo(String fileName, XQToken token) {
        this(fileName, token, null, null);
    }

    /**
     * For AST generations that hold their token and settings but are no AstNode.
     */
    public ExprInfo(String fileName, XQToken token, QName fnQname, Settings.OptionNode settings) {
        // The token is passed on as an ANTLR CommonToken; a token of any other class makes this
        // cast throw ClassCastException.
        this(fileName, (CommonToken) token, fnQname, settings);
    }

    private ExprInfo(String fileName, CommonToken token, QName fnQname, Settings.OptionNode settings) {
        this.fileName = fileName;
        if (token != null) {
            line = token.getLine();
            // ANTLR counts the character position from zero, so a token at the first character of
            // a line gets column 1.
            column = token.getCharPositionInLine() + 1;
            offset = token.getStartIndex();
            length = token.getStopIndex() - token.getStartIndex();
        } else {
            // Without a token, as when the token constructor receives null, every position and the
            // length fall back to 0.
            line = column = offset = length = 0;
        }
        this.exprSettings = settings;
        fnQName = fnQname;
    }

    private ExprInfo(Settings.OptionNode exprSettings, int line, int column, int offset, int length, String fileName, QName fnQName, XQueryStackTraceVariable[] variables) {
        this.exprSettings = exprSettings;
        this.line = line;
        this.column = column;
        this.offset = offset;
        this.length = length;
        this.fileName = fileName;
        this.fnQName = fnQName;
        this.variables = variables;
    }

    /**
     * Positions are given directly here, so length is 0 and there are no settings, function name
     * or variables.
     */
    public ExprInfo(String fileName, int line, int column, int offset) {
        this(null, line, column, offset, 0, fileName, null, null);
    }

    @Override
    public int getLineNumber() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public int getPosition() {
        return offset;
    }

    @Override
    public int getLength() {
        return length;
    }

    public Settings.OptionNode getSettings() {
        return exprSettings;
    }

    @Override
    public String getModuleURI() {
        return fileName;
    }

    @Override
    public QName getFunctionQName() {
        return fnQName;
    }

    @Override
    public String toString() {
        // Produces text such as "main.xq:3:7:" from module, line and column.
        return getModuleURI() + ":" + getLineNumber() + ":" + getColumn() + ":";
    }

    @Override
    public XQueryStackTraceVariable[] getVariables() {
        return variables;
    }

    public XQueryStackTraceElement withVariables(XQueryStackTraceVariable[] newVariables) {
        // Every other field is carried over into the new instance, and this one keeps its own
        // variables.
        return new ExprInfo(exprSettings, line, column, offset, length, fileName, fnQName, newVariables);
    }
}
