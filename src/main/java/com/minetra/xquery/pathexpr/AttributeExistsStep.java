/*
 * Tests whether an element carries an attribute that matches the step's QName, and plans that test
 * against indexes. scoreNode walks the element's attribute list and returns 1 on the first match
 * or -1 otherwise. applyIndex accepts only an attribute PathSpec that is reached directly and has
 * a matching name. toExternalCondition turns the test into an existence condition.
 * collectOrderInfo takes ordering settings from an order spec that targets the same attribute
 * test.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;

import java.io.PrintWriter;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Test if an attribute exists
 */
final class AttributeExistsStep extends PathOperatorNode {

	/**
	 * The ordering arguments are stored up front, and collectOrderInfo may overwrite them later;
	 * the assertion requires a name because every test in this class matches against it.
	 */
	public AttributeExistsStep(boolean negated, QName qName, int orderSpecIndex, boolean ascending, boolean emptyGreatest, String collator) {
		super((short) 24, negated);
		assert qName != null;
		setQName(qName);
		setOrderSpecIndex(orderSpecIndex);
		setAscending(ascending);
		setEmptyGreatest(emptyGreatest);
		setCollator(collator);
	}

	@Override
  boolean isAttributeExistsTest() {
		return true;
	}

	@Override
	protected ExternallyOptimizableCondition toExternalCondition(QueryContext2 context, PredicateHolder[] preds, boolean optimizerDebugEnabled) {
		return new ExternallyOptimizableCondition.EOExists(getQName(), toDebugString(optimizerDebugEnabled));
	}

	@Override
  protected Pnode applyIndex(QueryContext2 context, PathSpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText, PredicateHolder[] predicates,
			boolean fromSlashSlash, IndexPlanDebug2 queryPlanDebug, IndexOptimizerDebug mvicDebug, PathStepWithCondition pathPlan) {
		// A null PathSpec or a path reached through a descendant step is rejected, so only an
		// index on this exact attribute can serve the test.
		if(value != null && (!value.isDescendant()) && value.isAttribute() && value.matchesName(getQName())) {
			return this;
		}
		return null;
	}

	/**
	 * This is the actual value test
	 */
	@Override
  double scoreNode(EvaluationContext result, XQueryValue node, PathExprStep step, int contextPosition) {
		// Existence is binary: non-element nodes and elements with no matching attribute keep -1,
		// and the first matching attribute scores 1 and ends the scan.
		double score = -1;
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			NameTest matcher = createNameTest(result);
			if(step != null) {
				matcher.matches(node);
			}
			DomElement element = (DomElement) node.getDomNode();
			DomAttr attr = element.getFirstAttr();
			while (attr != null) {
				if(matcher.matchesAttribute(attr)) {
					score = 1;
					return score;
				}
				attr = attr.getNextAttr();
			}
		}
		return score;
	}

	@Override
  protected void printStep(PrintWriter printStream, boolean fromStep) {
		printStream.print('@');
		printStream.print(getQName().toString());
	}

	@Override
	void collectOrderInfo(OrderInfoHolder.OrderInfo orderInfos, Pnode currentStep) {
		// A negated test takes no ordering, and only an attribute-exists step with an equal QName
		// receives the order index, direction, empty ordering and collator.
		if(currentStep != null && !isNegated()) {
			if(currentStep.isAttributeExistsTest() && currentStep.getQName().equals(getQName())) {
				setOrderSpecIndex(orderInfos.getOrderIndex());
				setAscending(orderInfos.isAscending());
				setEmptyGreatest(orderInfos.isEmptyGreatest());
				setCollator(orderInfos.getCollator());
			}
		}
	}
}
