/*
 * Compiles a parsed path expression into executable expressions. Runs of child, descendant and
 * descendant-or-self steps, plus predicates that can be pushed down, are grouped into chains of
 * PnodeBuilder nodes, and each chain is built into a PathExpr over a PnodeRoot. Every other axis
 * becomes a separate axis expression over a generated variable, and ForExpr joins it to the chain
 * built so far. Predicates go through buildPredicate, which tries to turn tests on paths from the
 * item variable into pnode nodes and otherwise falls back to a generic predicate node. The
 * ExprBuilder compiles subexpressions, and the SymbolTable receives generated variables.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeTestExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.MultiVar;
import com.minetra.xquery.flwor.ForExpr;
import com.minetra.xquery.pathexpr.AncestorAxisExpr;
import com.minetra.xquery.pathexpr.AncestorOrSelfAxisExpr;
import com.minetra.xquery.pathexpr.AttributeAxisExpr;
import com.minetra.xquery.pathexpr.FollowingAxisExpr;
import com.minetra.xquery.pathexpr.FollowingSiblingAxisExpr;
import com.minetra.xquery.pathexpr.LastPredicateExpr;
import com.minetra.xquery.pathexpr.OrderInstruction;
import com.minetra.xquery.pathexpr.ParentAxisExpr;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.PnodeBuilder;
import com.minetra.xquery.pathexpr.PnodeRoot;
import com.minetra.xquery.pathexpr.PrecedingAxisExpr;
import com.minetra.xquery.pathexpr.PrecedingSiblingAxisExpr;
import com.minetra.xquery.pathexpr.PredicateExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class PathBuilder {

  /**
   * Compiles roots, predicate bodies, comparands and full-text options, and maps AST variables to
   * runtime variables through varOrNull.
   */
  private final ExprBuilder exprBuilder;

  /**
   * Generated variables for non-downward axes and for size-dependent predicates are added and
   * bound here.
   */
  private final SymbolTable symbols;

  public PathBuilder(ExprBuilder builder, SymbolTable symbols) {
    super();
    this.exprBuilder = builder;
    this.symbols = symbols;
  }

  /**
   * The loop keeps four pieces of state. rootBuilder is the head of the chain being grown, and
   * current is the node the next downward step or pushable predicate hangs from. axis holds a
   * pending non-downward axis expression, and var is the generated variable that axis reads its
   * context from. A chain is built into an expression only when something cannot be expressed
   * inside it.
   */
  XQueryExpr buildPathExpr(PathExprAST node) {
    XQueryExpr root = node.getRoot().accept(exprBuilder, null);
    ExprInfo info = node.createInfo();

    // we were able to evaluate the root. Now try to evaluate steps of the original query
    // group consecutive steps that are root-steps into a pnode
    PnodeBuilder rootBuilder = PnodeBuilder.getRootNodeBuilder(root, null);
    PnodeBuilder current = rootBuilder;
    // While axis is non-null, the chain in rootBuilder is frozen. Predicates then apply to axis,
    // and the next downward step closes it with a ForExpr.
    XQueryExpr axis = null;
    Variable var = null;

    for (final PathPartAST part : node.getSteps()) {
      if (part.isPredicate()) {
        PathPredicateAST past = (PathPredicateAST) part;
        // if the size variable is unused and this is not a last() predicate, the predicate
        // can be evaluated as part of the Pnode
        if (past.getSizeVariable().getUseCount() <= 0
            && past.getPredicateType() != PredicateExpr.PredicateType.LASTPREDICATE) {
          PnodeBuilder thisStep;
          // Non-normal predicate types are compiled directly into a predicate node. Normal ones go
          // through buildPredicate, which may turn them into structural pnode tests.
          if (past.getPredicateType() != PredicateExpr.PredicateType.NORMAL) {
            XQueryExpr expr = past.getExpr().accept(exprBuilder, null);
            thisStep = PnodeBuilder.getPredicateNodeBuilder(past.getPredicateType(),
                exprBuilder.varOrNull(past.getItemVariable()),
                exprBuilder.varOrNull(past.getPositionVariable()));
            thisStep.setExpr(expr);
          }
          else {
            thisStep = buildPredicate(past.getExpr(), past.isAlwaysBoolean(),
                past.getItemVariable(), past.getPositionVariable());
          }
          if (axis == null) {
            if (thisStep.isGenericPredicate() && current.getPred() != null) {
              /*
              *  Two predicates cannot be pushed down at the same level. This construct can't
              *  be evaluated by the pnode, so we build a new pnodechain starting at the previous
              *  predicate.
              */
              rootBuilder = PnodeBuilder.getRootNodeBuilder(
                  buildPathExpr(info, node, rootBuilder, false), null);
              // The built prefix becomes the new root, and the predicate hangs on it. Resetting
              // current makes later steps continue from this new root.
              rootBuilder.setPred(thisStep);
              current = rootBuilder;
            }
            else {
              current.addPredicate(thisStep);
            }
          }
          else {
            // With a pending axis, the predicate is pushed into a one-off chain rooted at the axis
            // expression. That chain is built at once, and axis stays pending with the filtered
            // result.
            PnodeBuilder b2 = PnodeBuilder.getRootNodeBuilder(axis, null);
            b2.addStepOrPredicate(thisStep);
            axis = buildPathExpr(info, node, b2, false);
          }
          // The predicate has been absorbed, so the size and last() handling below is skipped.
          continue;
        }

        // The predicate needs its size variable or is last(), so it depends on the whole sequence
        // and cannot live inside a pnode. The chain must be closed into an expression first.
        if (axis == null) {
          // When the chain ends in a step, that step is removed and re-applied per item of the
          // shortened path. For a/b[last()], the for binds each a result to the generated
          // variable, evaluates b from it, and applies the predicate to that b sequence only.
          PnodeBuilder lastStep = rootBuilder.detachLastStep();
          // With no step to detach, the predicate filters the whole built expression.
          if (lastStep == null) {
            XQueryExpr pathExpr = buildPathExpr(info, node, rootBuilder, false);
            XQueryExpr predicate = buildPredicateExpr(pathExpr, past);
            rootBuilder = PnodeBuilder.getRootNodeBuilder(predicate, null);
          } else {
            XQueryExpr pathExpr = buildPathExpr(info, node, rootBuilder, false);
            // need a size variable. Try again with a for, a non-descended path expr in the body
            Variable variable = symbols.add(new QName("%generated"), true);
            variable.incrementUseCount();
            symbols.useVar(variable);

            XQueryExpr lastStepPathExpr = buildPathExpr(info, node,
                PnodeBuilder.getRootNodeBuilder(new MultiVar(info, variable), lastStep), false);
            XQueryExpr predicate = buildPredicateExpr(lastStepPathExpr, past);

            ForExpr forExpr = new ForExpr(info, true, false, variable, null, null, null, pathExpr,
                predicate);

            rootBuilder = PnodeBuilder.getRootNodeBuilder(forExpr, null);
          }
          // Steps that follow attach under the new root, so they apply to the filtered result.
          current = rootBuilder;
        } else {
          // The predicate wraps the pending axis expression directly.
          axis = buildPredicateExpr(axis, past);
        }
      } else {
        PnodeBuilder thisStep = new PnodeBuilder();
        // A downward step ends a pending axis. The chain so far becomes the for input bound to
        // var, and the axis expression becomes the body. The result is the root of a fresh chain,
        // so this step attaches to it.
        if (axis != null) {
          axis = new ForExpr(info, false, false, var, null, null, null ,
              buildPathExpr(info, node, rootBuilder, false), axis );
          rootBuilder= PnodeBuilder.getRootNodeBuilder(axis,null);
          current = rootBuilder;
          axis = null;
        }

        final PathStepAST step = (PathStepAST) part;
        final short subtype;
        final QName name;
        // A step without a node test gets subtype 1 and no name, the same subtype that node types
        // 502 and 507 receive.
        if (step.getNodeTest() == null) {
          subtype = 1;
          name = null;
        } else {
          subtype = nodeTypeToPnodeSubtype(step.getNodeTest().getNodeType());
          name = nodeNameForPathExpr(step.getNodeTest(), subtype);
        }
        thisStep.setSubtype(subtype);
        thisStep.setQName(name);
        // Only these three axes join the pnode chain, with pnode types 1, 2 and 3. Every other
        // axis leaves the chain and becomes an axis expression.
        switch (step.getAxis()) {
        case CHILD:
          thisStep.setType((short) 1);
          break;
        case DESCENDANT:
          thisStep.setType((short) 2);
          break;
        case DESCENDANT_OR_SELF:
          thisStep.setType((short) 3);
          break;
        default:
          // Each non-downward axis step gets a new generated variable. The variable is force-bound
          // and has its use count raised, and the axis expression reads its context nodes through
          // it.
          var =symbols.add(new QName("%_generated"),true);
          symbols.forceBind(var);
          var.incrementUseCount();
          MultiVar multiVar = new MultiVar(info,var);
          switch (step.getAxis()) {
          case ANCESTOR:
            axis = new AncestorAxisExpr(info, multiVar);
            break;
          case ANCESTOR_OR_SELF:
            axis = new AncestorOrSelfAxisExpr(info, multiVar);
            break;
          case ATTRIBUTE:
            // An attribute step with no node test takes the wildcard name.
            if(name == null) {
              QName attrName = new QName("*","*");
              axis = new AttributeAxisExpr(info, attrName, multiVar);
            } else {
              axis = new AttributeAxisExpr(info, name, multiVar);
            }
            break;
          case FOLLOWING:
            axis = new FollowingAxisExpr(info, multiVar);
            break;
          case FOLLOWING_SIBLING:
            axis = new FollowingSiblingAxisExpr(info, multiVar);
            break;
          case PARENT:
            axis = new ParentAxisExpr(info, multiVar);
            break;
          case PRECEDING:
            axis = new PrecedingAxisExpr(info, multiVar);
            break;
          case PRECEDING_SIBLING:
            axis = new PrecedingSiblingAxisExpr(info, multiVar);
            break;
          case SELF:
            // The self axis yields the context variable itself, so only the node test below
            // filters it.
            axis = multiVar;
            break;
          default:
            throw new MinetraXQueryInternalException(info, "unexpected axis " + step.getAxis());
          }
          // The node test is applied to the axis result as a type test, because these axes do not
          // go through the pnode subtype and name fields.
          if (step.getNodeTest() != null) {
            axis = new TypeTestExpr(info, step.getNodeTest(), axis);
          }
          // This step is not added to the chain, and current stays where it was until the axis is
          // closed.
          continue;
        }
        current.addStepOrPredicate(thisStep);

        // The next step or predicate nests under this step.
        current = thisStep;
      }
    }

    // A pending axis at the end is closed in the same way as before a downward step. Because
    // pathIsComplete is true, the prefix chain carries the path's order information.
    if (axis != null) {
      return new ForExpr(info, true, false, var, null, null, null , buildPathExpr(info, node, rootBuilder, true), axis);
    }
    return buildPathExpr(info, node, rootBuilder, true);
  }

  /**
   * Normalizes a node test's name for a pnode. With subtype 4, a wildcard name becomes null. With
   * any other subtype, a missing name becomes the wildcard, so an element test without a name
   * still matches any name.
   */
  private static QName nodeNameForPathExpr(SequenceType nodeTest, short subtype) {
    QName name = nodeTest.getNodeName();
    // a wildcard name test on a processing instruction means no name
    if (subtype == 4) {
      if (new QName("*", "*").equals(name)) {
        name = null;
      }
    }
    else {
      if (name == null) {
        name = new QName("*", "*");
      }
    }
    return name;
  }

  /**
   * Builds a predicate as a standalone expression over input, for predicates that cannot sit
   * inside a pnode. last() becomes a LastPredicateExpr, and any other predicate becomes a
   * PredicateExpr that also binds the size variable when present.
   */
  private XQueryExpr buildPredicateExpr(XQueryExpr input, PathPredicateAST past) {
    if (past.getPredicateType() == PredicateExpr.PredicateType.LASTPREDICATE) {
      return new LastPredicateExpr(past.createInfo(), input);
    }
    XQueryExpr predExpr = past.getExpr().accept(exprBuilder, null);
    return new PredicateExpr(past.createInfo(), past.getPredicateType(),
        exprBuilder.varOrNull(past.getItemVariable()), exprBuilder.varOrNull(past.getPositionVariable()),
        exprBuilder.varOrNull(past.getSizeVariable()), input, predExpr);
  }

  /**
   * Closes a chain into an expression. Only complete paths get order instructions, because order
   * infos extracted from the whole path would be in the wrong context for an intermediate prefix.
   */
  private XQueryExpr buildPathExpr(ExprInfo info, PathExprAST node,
      PnodeBuilder rootBuilder, boolean pathIsComplete) {
    // A chain with neither a predicate nor a following step holds only the root, so the root
    // expression is returned unchanged and no PathExpr is built.
    if (rootBuilder.getPred() == null && rootBuilder.getNext() == null) {
      // no steps or predicates: the root expression itself is the result
      return rootBuilder.getExpr();
    }
    PnodeRoot root = rootBuilder.build();

    // only extracted order instructions from a complete path.
    // extracted order instructions from filteringExprs are in the wrong context.
    if (pathIsComplete && node.getOrderInfos() != null) {
      List<OrderInstruction.OrderInfo> orderInfos = Lists.newArrayListWithCapacity(node
          .getOrderInfos().size());
      for (int i = 0; i < node.getOrderInfos().size(); i++) {
        PathOrderInfo pinfo = node.getOrderInfos().get(i);
        // Order indexes are one-based and follow the original position, even when entries are
        // dropped. If the second of three order infos returns null, the list holds indexes 1 and
        // 3.
        OrderInstruction.OrderInfo orderInfo = convertOrderInfo(pinfo, i + 1);
        if (orderInfo != null) {
          orderInfos.add(orderInfo);
        }
      }
      return new PathExpr(info, root, orderInfos);
    }
    return new PathExpr(info, root, Collections.<OrderInstruction.OrderInfo> emptyList());
  }

  /**
   * Converts one ordering key into an OrderInfo. Score ordering and ordering by the path itself
   * need no fragment. Otherwise the key's steps become a pnode fragment. Null is returned for any
   * predicate, and for any step that is neither usable nor an attribute step of node type 2, and
   * buildPathExpr then drops the key.
   */
  OrderInstruction.OrderInfo convertOrderInfo(PathOrderInfo info, int orderIndex) {
    if (info.isScoreOrder()) {
      return new OrderInstruction.OrderInfo(null, orderIndex, true, info.ascending,
          info.orderGreatest, info.collator);
    }
    if (info.steps.isEmpty()) {
      // ordering by the path itself
      return new OrderInstruction.OrderInfo(null, orderIndex, false, info.ascending,
          info.orderGreatest, info.collator);
    }
    PnodeBuilder start = new PnodeBuilder();
    PnodeBuilder builder = start;
    PnodeBuilder lastBuilder = null;
    for (PathPartAST part : info.steps) {
      if (part.isPredicate()) {
        // not supported
        return null;
      }

      final PathStepAST step = (PathStepAST) part;
      if (!handleUsableStep(step, builder)) {
        if (step.getAxis() != Axis.ATTRIBUTE
            || step.getNodeTest().getNodeType() != 2) {
          // not supported
          return null;
        }
        // An attribute step is expressed as an exists node with subtype-7 naming. If it is the
        // first step, it also becomes the head of the fragment.
        builder = PnodeBuilder.getExistsNodeBuilder(-1, false, null,
            nodeNameForPathExpr(step.getNodeTest(), (short) 7));
        if (lastBuilder == null) {
          start = builder;
        }
      }
      if (lastBuilder != null) {
        lastBuilder.addStepOrPredicate(builder);
      }
      lastBuilder = builder;
      // Each step gets a fresh builder, while start keeps the head of the chain for buildFragment.
      builder = new PnodeBuilder();
    }
    return new OrderInstruction.OrderInfo(start.buildFragment(), orderIndex, false, info.ascending,
        info.orderGreatest, info.collator);
  }

  /**
   * Tries to express a predicate body as a pnode test relative to the item variable. Each case
   * either returns a builder or breaks to the fallback at the end, which wraps the whole compiled
   * expression. When isBooleanContext is true the fallback is a boolean node; otherwise it is a
   * normal predicate node.
   */
  private PnodeBuilder buildPredicate(XQueryAST expr, boolean isBooleanContext,
      Variable item, Variable position) {
    // The label lets the nested step loop in the path case abandon the pnode form and reach the
    // fallback.
    predicateSwitch:
    switch (expr.getType()) {
    // These three AST types are function calls, and they map to pnode types 21, 22 and 20. A null
    // result from convertFunctionCall falls through to the generic predicate.
    case 92:
      PnodeBuilder result = convertFunctionCall(expr, item, position, (short) 21);
      if (result != null) {
        return result;
      }
      break;
    case 52:
      result = convertFunctionCall(expr, item, position, (short) 22);
      if (result != null) {
        return result;
      }
      break;
    case 252:
      result = convertFunctionCall(expr, item, position, (short) 20);
      if (result != null) {
        return result;
      }
      break;
    // comparison operators
    case 168:
    case 155:
    case 156:
    case 153:
    case 154:
    case 94:
    case 130:
    case 135:
    case 180:
    case 162:
    case 152:
    case 151:
      ComparisonAST comparison = (ComparisonAST) expr;
      PnodeBuilder builder = new PnodeBuilder();
      PnodeBuilder lastStep = handlePath(comparison.getLefthand(), builder, item);
      XQueryAST comparand;
      boolean invert;
      if (lastStep != null) {
        comparand = comparison.getRighthand();
        invert = false;
      } else {
        lastStep = handlePath(comparison.getRighthand(), builder, item);
        if (lastStep == null) {
          break;
        }
        comparand = comparison.getLefthand();
        invert = true;
      }

      // The comparand is stored as a value on the pnode, so it must not refer to the predicate's
      // item or position. Otherwise the generic predicate is used.
      if(comparand.usesVariables(Sets.newHashSet(item,position))){
        break;
      }

      final short type = getPnodeComparisonType(
        invert ? invert(comparison.comparisonType) : comparison.comparisonType);
      lastStep.setType(type);

      lastStep.setExpr(comparand.accept(exprBuilder, null));

      return builder;
    case 187:
      // The operand is translated in boolean context and its negation flag is flipped, so a double
      // not restores the original flag.
      PnodeBuilder negated = buildPredicate(((NotAST) expr).getExpr(), true, item, position);
      negated.setNegated(!negated.isNegated());
      return negated;
    case 205:
      // path starting at the item variable
      PathExprAST path = (PathExprAST) expr;
      // Only a path whose root is the predicate's item variable can become a chain of pnode steps.
      if (path.getRoot().getType() == 284 && ((VariableAST) path.getRoot()).getVariable() == item) {
        builder = new PnodeBuilder();
        result = builder;
        PnodeBuilder previous = null;
        // Every part except the last is handled here. A predicate before any step, a predicate
        // that needs its size variable or last(), or an unusable step abandons the pnode form.
        for (int i = 0; i < path.getSteps().size() - 1; i++) {
          PathPartAST step = path.getSteps().get(i);
          if (step.isPredicate()) {
            PathPredicateAST predicate = (PathPredicateAST) step;
            if (previous != null && (predicate.getSizeVariable().getUseCount() > 0
                || predicate.getPredicateType() == PredicateExpr.PredicateType.LASTPREDICATE)) {
              break predicateSwitch;
            }
            builder = buildPredicate(predicate.getExpr(), predicate.isAlwaysBoolean(),
                predicate.getItemVariable(), predicate.getPositionVariable());
            if (previous == null) {
              break predicateSwitch;
            }
            previous.addStepOrPredicate(builder);
            // After a predicate is attached, previous is not advanced, so the next step also hangs
            // from the same step.
            builder = new PnodeBuilder();
          } else {
            if (!handleUsableStep((PathStepAST) step, builder)) {
              break predicateSwitch;
            }
            if (previous != null) {
              previous.addStepOrPredicate(builder);
            }
            previous = builder;
            builder = new PnodeBuilder();
          }
        }
        // A usable final step completes the chain. An attribute step without a schema type test
        // becomes an exists test, attached as a predicate of the previous step or returned alone.
        PathPartAST last = path.getSteps().get(path.getSteps().size() - 1);
        if (!last.isPredicate()) {
          PathStepAST step = (PathStepAST) last;
          if (handleUsableStep(step, builder)) {
            if (previous != null) {
              previous.addStepOrPredicate(builder);
            }
            return result;
          }
          if (step.getAxis() == Axis.ATTRIBUTE && !step.getNodeTest().hasSchemaTypeTest()) {
            builder = PnodeBuilder.getExistsNodeBuilder(-1, false, null,
                nodeNameForPathExpr(step.getNodeTest(), (short) 7));
            if (previous != null) {
              previous.addPredicate(builder);
              return result;
            }
            return builder;
          }
          break;
        }
        // A final predicate follows the same size and last() restriction and hangs as a predicate
        // on the previous step.
        PathPredicateAST lastPredicate = (PathPredicateAST) last;
        if (previous != null && (lastPredicate.getSizeVariable().getUseCount() > 0
            || lastPredicate.getPredicateType() == PredicateExpr.PredicateType.LASTPREDICATE)) {
          break;
        }
        builder = buildPredicate(lastPredicate.getExpr(), lastPredicate.isAlwaysBoolean(),
            lastPredicate.getItemVariable(), lastPredicate.getPositionVariable());
        if (previous != null) {
          previous.addPredicate(builder);
          return result;
        }
        return builder;
      }
      break;
    // Each operand of and or or is translated in boolean context, and the results are combined
    // into an AND or OR tree of pnode builders.
    case 9:
      AndAST and = (AndAST) expr;
      ArrayList<PnodeBuilder> args = Lists.newArrayList();
      for (XQueryAST child : and.getChildren()) {
        PnodeBuilder conjunction = buildPredicate(child, true, item, position);
        args.add(conjunction);
      }
      return PnodeBuilder.getANDTreeBuilder(args);
    case 195:
      OrAST or = (OrAST) expr;
      args = Lists.newArrayList();
      for (XQueryAST child : or.getChildren()) {
        PnodeBuilder disjunction = buildPredicate(child, true, item, position);
        args.add(disjunction);
      }
      return PnodeBuilder.getORTreeBuilder(args);
    // Full-text test on a path from the item, pnode type 23. Both the search expression and the
    // options must be free of the item and position variables.
    case 118:
      FtsAST fts = (FtsAST) expr;
      builder = new PnodeBuilder();
      lastStep = handlePath(fts.getLefthand(), builder, item);
      if (lastStep == null) {
        break;
      }
      lastStep.setType((short) 23);
      if(fts.getRighthand().usesVariables(Sets.newHashSet(item,position))){
        break;
      }
      lastStep.setExpr(fts.getRighthand().accept(exprBuilder, null));
      if(fts.getOptions()!=null){
        if(fts.getOptions().usesVariables(Sets.newHashSet(item,position))){
          break;
        }
        lastStep.setFtsOptions(fts.getOptions().accept(exprBuilder, null));
      }
      return builder;
    // ftcontains on a path from the item, pnode type 25. The selection is compiled by the
    // expression builder into a selection predicate on the last path node.
    case 114:
      FtContainsAST ftsContains = (FtContainsAST) expr;
      builder = new PnodeBuilder();
      lastStep = handlePath(ftsContains.getExpr(), builder, item);
      if (lastStep == null) {
        break;
      }
      lastStep.setType((short) 25);
      if(ftsContains.getSelection().usesVariables(Sets.newHashSet(item,position))){
        break;
      }
      lastStep.setSelPred(exprBuilder.buildFtSelection(ftsContains.getSelection()));
      return builder;
    // A quantified test over a path from the item becomes a pnode test only when its condition is
    // one of the three function calls. The call's first argument must be the quantified variable,
    // and its second must not use the item, position or quantified variable. The three call types
    // map to pnode types 26, 27 and 28.
    case 248:
      SomeEveryAST some = (SomeEveryAST) expr;
      XQueryAST retExpr = some.getRighthand();
      builder = new PnodeBuilder();
      lastStep = handlePath(some.getLefthand(), builder, item);
      if (lastStep == null){
        break;
      }
      if (retExpr.getType()==252||retExpr.getType()==92||retExpr.getType()==52){
        FunctionCallAST call = (FunctionCallAST) retExpr;
        List<XQueryAST> arguments = call.getChildren();
        if(arguments.size()>2){
          break;
        }
        XQueryAST first = arguments.get(0);
        if(first.getType() != 284 || ((VariableAST)first).getVariable()!= some.getVariable()){
          break;
        }
        comparand = arguments.get(1);
        if(comparand.usesVariables(Sets.newHashSet(item,position,some.getVariable()))){
          break;
        }
        switch (retExpr.getType()){
          case 252:
            lastStep.setType((short) 26);
            break;
          case 92:
            lastStep.setType((short) 27);
            break;
          case 52:
            lastStep.setType((short) 28);
            break;
        }
        lastStep.setExpr(comparand.accept(exprBuilder, null));
        return builder;
      }
      break;
    default:
    }

    // Fallback: the expression is evaluated as a whole inside a generic node that sees the item
    // and position variables.
    XQueryExpr predExpr = expr.accept(exprBuilder, null);
    final PnodeBuilder pred;
    if (isBooleanContext) {
      pred = PnodeBuilder.getBooleanNodeBuilder(exprBuilder.varOrNull(item),
          exprBuilder.varOrNull(position), null);
    } else {
      pred = PnodeBuilder.getPredicateNodeBuilder(PredicateExpr.PredicateType.NORMAL,
          exprBuilder.varOrNull(item), exprBuilder.varOrNull(position));
    }
    pred.setExpr(predExpr);
    return pred;
  }

  /**
   * Builds a pnode test from a call of at most two arguments. The first argument must be a path
   * from the item, and the given type goes on its last node. The second argument becomes the
   * node's value and must not use the item or position variable. Otherwise null is returned.
   */
  private PnodeBuilder convertFunctionCall(XQueryAST expr, Variable item, Variable position,
      short type) {
    FunctionCallAST call = (FunctionCallAST) expr;
    if(call.getChildren().size()>2){
      return null;
    }
    XQueryAST in = call.getChildren().get(0);
    XQueryAST cmp = call.getChildren().get(1);

    PnodeBuilder builder = new PnodeBuilder();
    PnodeBuilder lastPath = handlePath(in, builder, item);
    if (lastPath == null) {
      return null;
    }
    lastPath.setType(type);

    if(cmp.usesVariables(Sets.newHashSet(item,position))){
      return null;
    }
    lastPath.setExpr(cmp.accept(exprBuilder, null));
    return builder;
  }

  /**
   * Maps node test types to pnode subtypes. handleSupportedNodeTest uses the same values for the
   * subset it accepts, and types 2 and 9 are mapped only here. Any other type is an internal
   * error.
   */
  private short nodeTypeToPnodeSubtype(short nodeType) {
      switch (nodeType) {
      case 1:
        return 0;
      case 2:
        return 8;
      case 3:
        return 2;
      case 7:
        return 4;
      case 8:
        return 3;
      case 9:
        return 9;
      case 502:
      case 507:
        return 1;
      default:
        throw new MinetraXQueryInternalException("unsupported node test type "+nodeType);
      }
    }

  /**
   * Returns the pnode node on which a test's type and value should be set, or null if the
   * expression is not rooted at the item variable. A metadata access uses subtype 10, and its key
   * is either a string literal or null for an empty sequence. The bare item variable gets subtype
   * 5.
   */
  private PnodeBuilder handlePath(XQueryAST path, PnodeBuilder builder, Variable itemVariable) {
    switch (path.getType()) {
    case 169:
      MetadataAST fun = (MetadataAST) path;
      if(fun.getLefthand().getType()==284&&((VariableAST)fun.getLefthand()).getVariable() == itemVariable){
        String key;
        if (fun.getRighthand().getType()==259) {
          key = ((StringLiteralAST)fun.getRighthand()).text;
        } else if (fun.getRighthand().getType()==104 && ((SequenceAST)fun.getRighthand()).getChildren().size()==0){
          key = null;
        } else {
          return null;
        }
        builder.setSubtype((short) 10);
        builder.setMetadatakey(key);
        return builder;
      }
      break;
    case 205:
      return handleUsablePath((PathExprAST) path, itemVariable, builder);
    case 284:
      if (((VariableAST) path).getVariable() != itemVariable) {
        return null;
      }
      builder.setSubtype((short) 5);
      return builder;
    default:
      break;
    }
    return null;
  }

  /**
   * Walks a path from the item variable and returns the node that receives the test. A final
   * predicate or final usable downward step gets an extra subtype-5 child, which is returned. A
   * final attribute or node-type-3 step is returned itself. A size or last() predicate, an
   * unusable step, or a predicate with no preceding step gives null.
   */
  private PnodeBuilder handleUsablePath(PathExprAST path, Variable itemVariable,
      PnodeBuilder builder) {
    PnodeBuilder newBuilder = builder;
    if (path.getRoot().getType() != 284
        || ((VariableAST) path.getRoot()).getVariable() != itemVariable) {
      return null;
    }

    PnodeBuilder lastStepBuilder = null;
    for (Iterator<PathPartAST> it = path.getSteps().iterator(); it.hasNext();) {
      PathPartAST step = it.next();
      // A size or last() predicate depends on the whole sequence, so the path is not usable.
      if (step.isPredicate() && (((PathPredicateAST) step).getSizeVariable().getUseCount() > 0
          || ((PathPredicateAST) step).getPredicateType() == PredicateExpr.PredicateType.LASTPREDICATE)) {
        return null;
      }
      if (!it.hasNext()) {
        if (step.isPredicate()) {
          PathPredicateAST pred = (PathPredicateAST) step;
          newBuilder = buildPredicate(pred.getExpr(), false, pred.getItemVariable(),
              pred.getPositionVariable());
          if (lastStepBuilder != null) {
            lastStepBuilder.addStepOrPredicate(newBuilder);
            PnodeBuilder stringCmp = new PnodeBuilder();
            stringCmp.setSubtype((short) 5);
            lastStepBuilder.addStepOrPredicate(stringCmp);
            return stringCmp;
          }
          return null;
        } else if (handleUsableLastStep((PathStepAST) step, newBuilder)) {
          if (lastStepBuilder != null) {
            lastStepBuilder.addStepOrPredicate(newBuilder);
          }
          return newBuilder;
        } else if (handleUsableStep((PathStepAST) step, newBuilder)) {
          if (lastStepBuilder != null) {
            lastStepBuilder.addStepOrPredicate(newBuilder);
          }
          PnodeBuilder stringCmp = new PnodeBuilder();
          stringCmp.setSubtype((short) 5);
          newBuilder.addStepOrPredicate(stringCmp);
          return stringCmp;
        }
      } else {
        // A predicate in the middle hangs under the last step without advancing lastStepBuilder,
        // so the following step attaches to that same step.
        if (step.isPredicate()) {
          PathPredicateAST pred = (PathPredicateAST) step;
          newBuilder = buildPredicate(pred.getExpr(), false, pred.getItemVariable(),
              pred.getPositionVariable());
          if (lastStepBuilder != null) {
            lastStepBuilder.addStepOrPredicate(newBuilder);
            newBuilder = new PnodeBuilder();
          } else {
            return null;
          }
        } else if (!handleUsableStep((PathStepAST) step, newBuilder)) {
          return null;
        } else {
          if (lastStepBuilder != null) {
            lastStepBuilder.addStepOrPredicate(newBuilder);
          }
          lastStepBuilder = newBuilder;
          newBuilder = new PnodeBuilder();
        }
      }
    }
    return null;
  }

  /**
   * Accepts only child, descendant and descendant-or-self steps, setting pnode types 1, 2 and 3,
   * and then requires a node test that handleSupportedNodeTest accepts. The type is set before the
   * node test is checked.
   */
  private boolean handleUsableStep(PathStepAST step, PnodeBuilder thisStep) {
    switch (step.getAxis()) {
    case CHILD:
      thisStep.setType((short) 1);
      break;
    case DESCENDANT:
      thisStep.setType((short) 2);
      break;
    case DESCENDANT_OR_SELF:
      thisStep.setType((short) 3);
      break;
    default:
      return false;
    }
    return handleSupportedNodeTest(step, thisStep);
  }

  /**
   * Final steps that select a value rather than a structural node: either an attribute test
   * without a schema type, with subtype 7 and a name, or node type 3, with subtype 6. The step's
   * axis must be downward or attribute.
   */
  private boolean handleUsableLastStep(PathStepAST step, PnodeBuilder lastStepBuilder) {
    if (!step.getAxis().isDownward() && step.getAxis() != Axis.ATTRIBUTE) {
      return false;
    }
    final SequenceType nodeTest = step.getNodeTest();
    switch (nodeTest.getNodeType()) {
    case 2:
      if(nodeTest.hasSchemaTypeTest()){
        return false;
      }
      lastStepBuilder.setSubtype((short) 7);
      lastStepBuilder.setQName(nodeNameForPathExpr(nodeTest, (short) 7));
      break;
    case 3:
      lastStepBuilder.setSubtype((short) 6);
      break;
    default:
      return false;
    }
    return true;
  }

  /**
   * The subtype and name are set before the schema type check, so a step with a schema type test
   * is rejected after the builder has already been written.
   */
  static boolean handleSupportedNodeTest(PathStepAST step, PnodeBuilder thisStep) {
    final short nodeType = step.getNodeTest().getNodeType();
    switch (nodeType) {
    case 1:
      thisStep.setSubtype((short) 0);
      thisStep.setQName(nodeNameForPathExpr(step.getNodeTest(), (short) 0));
      break;
    case 3:
      thisStep.setSubtype((short) 2);
      break;
    case 7:
      thisStep.setSubtype((short) 4);
      thisStep.setQName(nodeNameForPathExpr(step.getNodeTest(), (short) 4));
      break;
    case 8:
      thisStep.setSubtype((short) 3);
      break;
    case 502:
    case 507:
      thisStep.setSubtype((short) 1);
      break;
    default:
      return false;
    }
    if(step.getNodeTest().hasSchemaTypeTest()){
      return false;
    }
    return true;
  }

  /**
   * Mirrors an operator for swapped operands. 3 < x means the same as x > 3, so LT becomes GT,
   * while EQ and NE keep their meaning.
   */
  private BinaryComparisonType invert(BinaryComparisonType comparisonType) {
    switch (comparisonType) {
    case LT:
      return BinaryComparisonType.GT;
    case LE:
      return BinaryComparisonType.GE;
    case GT:
      return BinaryComparisonType.LT;
    case GE:
      return BinaryComparisonType.LE;
    case EQ:
    case NE:
      // unchanged
      return comparisonType;

    case LT1:
      return BinaryComparisonType.GT1;
    case LE1:
      return BinaryComparisonType.GE1;
    case GT1:
      return BinaryComparisonType.LT1;
    case GE1:
      return BinaryComparisonType.LE1;
    case EQ1:
    case NE1:
      // unchanged
      return comparisonType;
    }
    throw new MinetraXQueryInternalException("unexpected comparison type " + comparisonType);
  }

  /**
   * Maps each comparison operator to the pnode type placed on the compared path's last node. Both
   * operator families are covered, and any other value is an internal error.
   */
  private short getPnodeComparisonType(BinaryComparisonType comparison) {
    switch (comparison) {
    case EQ:
      return 9;
    case GE:
      return 17;
    case GT:
      return 15;
    case LE:
      return 13;
    case LT:
      return 11;
    case NE:
      return 19;
    case EQ1:
      return 8;
    case GE1:
      return 16;
    case GT1:
      return 14;
    case LE1:
      return 12;
    case LT1:
      return 10;
    case NE1:
      return 18;
    }
    throw new MinetraXQueryInternalException("unexpected comparison type " + comparison);
  }
}
