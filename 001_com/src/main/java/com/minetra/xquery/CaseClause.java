package com.minetra.xquery;

import com.minetra.xquery.parser.Variable;

// 在 typeswitch 表达式中的 case 子句
public class CaseClause implements Visitable {
    private final SequenceType type; // case 子句类型
    private final XQueryExpr expr; // case 子句的返回表达式
    private final Variable variable;

    public CaseClause(Variable variable, SequenceType type, XQueryExpr expr) {
        this.variable = variable;
        this.type = type;
        this.expr = expr;
    }

    // 变量
    Variable getVariable() {
        return variable;
    }

    // case 子句类型
    public SequenceType getType() {
        return type;
    }

    // case 子句的返回表达式
    public XQueryExpr getExpr() {
        return expr;
    }

    // 写出 type 和 variable 属性
    @Override
    public void writeAttributes(AttributeWriter visitor) {
        // The type and variable are recorded as attributes rather than visited as children.
        visitor.writeAttribute("type", type);
        visitor.writeAttribute("variable", variable);
    }

    @Override
    public String getElementName() {
        return "case";
    }

    // 访问子表达式
    @Override
    public void visitChildren(ExprVisitor visitor) {
        // Only the return expression is visited, because the type and variable are not
        // expressions.
        visitor.visit(expr);
    }

}
