/*
 * Evaluates a validate expression. It reads exactly one item from the operand, which must be a
 * document, document fragment or element node, and copies that node into a new temporary document
 * from the session. It then validates the copy through DOM normalization with validation turned
 * on, and returns the validated copy as the result. DOM errors are collected into one message, and
 * a failed check raises XQDY0027. The strict flag decides whether non-fatal errors stop processing
 * and whether a validity of 0 counts as a failure.
 */
package com.minetra.xquery;

import com.minetra.dom.DomConfig;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

public class ValidateExpr extends UnaryExpr {
  /**
   * When true, DOM errors of SEVERITY_ERROR stop normalization, and a document element with
   * validity 0 fails instead of passing.
   */
  private final boolean strict;

  public ValidateExpr(ExprInfo info, boolean strict, XQueryExpr e1) {
    super(info, e1);
    this.strict = strict;
  }

  @Override
  public ResultSequence evaluate(XQueryContext context, boolean ordered) {
    // Only the first item is taken here; the second nextItem call below rejects any operand with
    // more than one item.
    ResultSequence result = expr.evaluate(context, ordered);
    Item value = result.nextItem();
    DomDocument doc = null;
    if (value == null) {
      throw new MinetraXQueryErrorException(info, "XQTY0030",
              "Contents of validate expression must be exactly one document or element node, but found the empy sequence");
    }
    // Nodes are imported into this fresh document, so normalization works on copies and not on the
    // operand's own nodes; it is created before the extra-item check runs.
    doc = context.getSession().createTemporaryDocument();

    if (result.nextItem() != null) {
      throw new MinetraXQueryErrorException(info, "XQTY0030",
              "Contents of validate expression must be exactly one document or element node, but found another item");
    }

    // Each child of a document or fragment is checked in order: comments and processing
    // instructions may appear anywhere, and at most one element is allowed. For example, comment,
    // element, PI passes, while element, element fails at the second element, and any text child
    // fails with XQDY0061.
    if (value.getNodeType() == Node.DOCUMENT_NODE || value.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      DomNode node = value.getNode();
      boolean hadElementNode = false;
      for (DomNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        switch (child.getNodeType()) {
          case Node.ELEMENT_NODE:
            if (hadElementNode) {
              throw new MinetraXQueryErrorException(info, "XQDY0061",
                      "Content of a validate expression contained a document node with more than one element child");
            }
            hadElementNode = true;
            break;
          case Node.PROCESSING_INSTRUCTION_NODE:
          case Node.COMMENT_NODE:
            break;
          default:
            throw new MinetraXQueryErrorException(
                    info,
                    "XQDY0061",
                    "Content of a validate expression contained a document node with illegal content, found a node of type: "
                            + child.getXQueryTypeName());
        }
        // Children are copied in source order, so comments and PIs keep their place around the
        // element; if a later child is rejected, the earlier ones have already been appended.
        DomNode newNode = doc.importNode(child, true, true);
        doc.appendChild(newNode);
      }
    }
    else if (value.getNodeType() == Node.ELEMENT_NODE) {
      DomNode node = value.getNode();
      node = doc.importNode(node, true, true);
      doc.appendChild(node);
    }
    else {
      throw new MinetraXQueryErrorException(info, "XQTY0030",
              "Contents of validate expression must be exactly one document or element node, but found a " + value.getXQueryTypeName());
    }

    // A null result means validation passed; any other value becomes the XQDY0027 message.
    String errorMessage = validateDocument(doc, strict);

    if (errorMessage != null) {
      throw new MinetraXQueryErrorException(info, "XQDY0027", errorMessage);
    }

    return ConstantResult.ofValue(info, context, doc);
  }

  /**
   * Turns on the validate, minetra-psvi and schema-location parameters, attaches a fresh collector
   * and normalizes the document; returns null on success, otherwise a message. For example, with
   * strict false a validity of 0 passes and a validity of 1 fails, while with strict true both
   * fail and only 2 passes.
   */
  public static String validateDocument(DomDocument doc, boolean strict) {
    DomConfig dconfig = doc.getDomConfig();
    dconfig.setParameter("validate", true);
    ErrorCollector errorHandler = new ErrorCollector(strict);
    dconfig.setParameter("minetra-psvi", true);
    dconfig.setParameter("schema-location", doc.getSchemaLocation());
    // The handler must be in place before normalizeDocument, because errors raised during
    // normalization are reported to it.
    doc.setErrorHandler(errorHandler);
    doc.normalizeDocument();
    DomElement documentElement = doc.getDocumentElement();
    // any validity other than 2 fails; validity 0 fails only when strict
    if (documentElement != null && documentElement.getValidity() != 2
            && (strict || documentElement.getValidity() != 0)) {
      // The collected messages are newline-terminated and appended after the prefix; when none
      // were recorded, only the prefix is returned.
      return errorHandler.messages.length() != 0 ? "Validation failed: " + errorHandler.messages.toString() : "Validation failed";
    }
    return null;
  }

  @Override
  public SequenceType getSequenceType() {
    // validate{...} evaluates to document or element node
    return SequenceType.DOCUMENT_OR_ELEMENT;
  }

  /**
   * Records DOM error messages; its return value tells the DOM whether to continue, and false
   * stops normalization.
   */
  private static final class ErrorCollector implements DOMErrorHandler {
    private final boolean strict;
    private final StringBuilder messages;

    private ErrorCollector(boolean strict) {
      this.strict = strict;
      this.messages = new StringBuilder();
    }

    @Override
    public boolean handleError(DOMError error) {
      // Warnings fall to the default branch and are neither recorded nor allowed to stop
      // processing. Errors are recorded but stop processing only when strict, and fatal errors are
      // recorded and always stop it.
      switch (error.getSeverity()) {
        case DOMError.SEVERITY_ERROR:
          messages.append(error.getMessage()).append('\n');
          if (strict) {
            return false;
          }
          break;
        case DOMError.SEVERITY_FATAL_ERROR:
          messages.append(error.getMessage()).append('\n');
          return false;
        default:
      }
      return true;
    }
  }

  @Override
  public void accept(ExprVisitor.AttributeWriter visitor) {
    // Writes the operand through the parent class first, then adds strict as an attribute.
    super.accept(visitor);
    visitor.writeAttribute("strict", strict);
  }
	
	@Override
	public String getElementName(){
		return "validate";
	}
}
