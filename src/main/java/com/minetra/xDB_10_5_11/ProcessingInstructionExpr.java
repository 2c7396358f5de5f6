/*
 * Builds a processing-instruction node for both the direct and the computed constructor. The
 * iterator yields one node. It resolves the target from the fixed QName or from the name
 * expression, then atomizes and joins the content. It checks the target and content rules, which
 * raise XQDY0064, XQDY0026, XPTY0004 and XQDY0041. Finally it strips leading whitespace and
 * creates the node in the context's creation document. visitAttributes adds the fixed name to plan
 * output.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import javax.xml.namespace.QName;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Node;

/**
 * Processing instruction constructor. The target is either the constant name (a direct
 * constructor) or the value of the name expression (a computed one); the content is the atomized
 * content expression, its items joined by single spaces, without leading whitespace.
 */
public class ProcessingInstructionExpr extends BinaryExpr {

	private final QName name;

	/**
	 * @param scope the namespace scope of a computed constructor; a target has no prefix, so it is
	 *            not read
	 */
	public ProcessingInstructionExpr(ExprInfo exprInfo, PrefixScope scope, XQueryExpr nameExpr, XQueryExpr contentExpr, QName name) {
		super(exprInfo, nameExpr, contentExpr);
		this.name = name;
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new ProcessingInstructionIterator(context);
	}

	private final class ProcessingInstructionIterator extends OnceIterator {

		private ProcessingInstructionIterator(QueryContext2 context) {
			super(ProcessingInstructionExpr.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			// A fixed name takes priority. The name expression is evaluated only when no QName was
			// given.
			String target = name != null ? name.getLocalPart() : evaluateTarget(context);
			// The comparison ignores case, so "XML" and "Xml" are refused as well.
			if ("xml".equalsIgnoreCase(target)) {
				throw new MinetraXQueryErrorException(exprInfo, "XQDY0064", "The target of a processing instruction may not be \"" + target + "\"");
			}
			StringBuilder s = new StringBuilder();
			// Without a content expression the data stays empty, and the node is still created.
			if (secondOperand != null) {
				ResultSequence result = secondOperand.evaluate(context, true).atomize();
				for (XQueryValue value = result.nextItem(); value != null; value = result.nextItem()) {
					// Separators go only between items. For example, the items 1, "a" and 2.5 give
					// "1 a 2.5".
					if (s.length() > 0) {
						s.append(' ');
					}
					s.append(value.asString());
				}
			}
			// The check runs on the joined content before leading whitespace is removed, so "?>"
			// anywhere in it fails.
			if (s.indexOf("?>") != -1) {
				throw new MinetraXQueryErrorException(exprInfo, "XQDY0026", "The content of a processing instruction may not contain \"?>\"");
			}
			// Only leading XML whitespace is dropped. For "  x y " the data becomes "x y ", with
			// the trailing space kept.
			int start = 0;
			while (start < s.length() && XMLChar.isSpace(s.charAt(start))) {
				start++;
			}
			DomDocument document = context.getCreationDocument();
			return document.createProcessingInstruction(target, s.substring(start));
		}

		private String evaluateTarget(QueryContext2 context) {
			// Exactly one atomized item is required. An empty sequence and a second item both
			// raise XPTY0004.
			ResultSequence result = firstOperand.evaluate(context, true).atomize();
			XQueryValue value = result.nextItem();
			if (value == null || result.nextItem() != null) {
				throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "The target of a processing instruction must be a single atomic value");
			}
			short type = value.getDataModelType();
			// Every other atomic type is rejected before the name is checked.
			if (type != MinetraXQueryValueIf.STRING && type != MinetraXQueryValueIf.UNTYPED_ATOMIC) {
				throw new MinetraXQueryErrorException(exprInfo, "XPTY0004", "The target of a processing instruction must be of type xs:NCName, xs:string or xs:untypedAtomic, not " + value.getXQueryTypeName());
			}
			// Surrounding whitespace is trimmed before the check, so " pi " becomes the target
			// "pi", while "a b" still fails as not an NCName.
			String target = value.asString().trim();
			if (!XMLChar.isValidNCName(target)) {
				throw new MinetraXQueryErrorException(exprInfo, "XQDY0041", "Could not cast \"" + target + "\" (processing instruction target) to an xs:NCName");
			}
			return target;
		}

		@Override
		public boolean isAtomizing() {
			return true;
		}
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.nodeType(Node.PROCESSING_INSTRUCTION_NODE, (short) 0);
	}

	@Override
	public void visitAttributes(PlanVisitor.AttributeSink visitor) {
		super.visitAttributes(visitor);
		// Only a direct constructor has a fixed name to show in the plan. A computed one adds no
		// name attribute.
		if (name != null) {
			visitor.setAttribute("name", name.getLocalPart());
		}
	}

	@Override
	public String getElementName() {
		return "processing-instruction-constructor";
	}
}
