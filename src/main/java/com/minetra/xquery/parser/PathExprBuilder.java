/*
 * Compiles a parsed XQuery path expression into executable expressions, turning as much of it as
 * possible into chains of PathStepBuilder steps. compilePath walks the steps in order. Child,
 * descendant and descendant-or-self steps are chained onto a root builder. Other axes become axis
 * expressions over a generated variable, which a ForExpr later joins to the path built so far.
 * Predicates are turned into step patterns by compileCondition where the condition has a
 * recognised shape, and into generic predicate steps or PredicateExpr wrappers otherwise.
 * buildPath compiles the finished chain into a PathExpr2, adding order information from
 * toOrderInfo once the path is complete.
 */
package com.minetra.xquery.parser;

import static com.minetra.xquery.pathexpr.PredicateExpr.PredicateType.LASTPREDICATE;
import static com.minetra.xquery.pathexpr.PredicateExpr.PredicateType.NORMAL;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.xDB_10_5_11.ForExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.TypeTestExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.VariableAccessExpr;
import com.minetra.xquery.pathexpr.AncestorExpr;
import com.minetra.xquery.pathexpr.AncestorOrSelfExpr;
import com.minetra.xquery.pathexpr.AttributeExpr;
import com.minetra.xquery.pathexpr.FollowingAxis;
import com.minetra.xquery.pathexpr.FollowingSiblingAxis;
import com.minetra.xquery.pathexpr.LastPredicateExpr;
import com.minetra.xquery.pathexpr.OrderInfoHolder.OrderInfo;
import com.minetra.xquery.pathexpr.ParentPathExpr;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.PathStepBuilder;
import com.minetra.xquery.pathexpr.PrecedingExpr;
import com.minetra.xquery.pathexpr.PrecedingSiblingExpr;
import com.minetra.xquery.pathexpr.PredicateExpr;
import com.minetra.xquery.pathexpr.RootPathStep;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Keeps no state between calls apart from the two collaborators, so every piece of in-progress
 * path state lives in local variables of compilePath.
 */
public class PathExprBuilder {
  
  /**
   * Visitor that compiles operand, predicate and root AST nodes through accept, maps parse-time
   * variables to live ones, and supplies the static context for type tests.
   */
  private final AstToExprCompiler builder;
  /**
   * Declares and gives addresses to the generated variables that bind context nodes for
   * non-downward axes and for predicates applied to a detached last step.
   */
  private final VariableContext symbols;
  
  public PathExprBuilder(AstToExprCompiler builder, VariableContext symbols) {
    this.builder = builder;
    this.symbols = symbols;
  }
  
  XQueryExpr compilePath(PathNode node) {
    XQueryExpr root = node.getRoot().accept(builder, null);
    ExprInfo info = node.exprInfo();
    
    PathStepBuilder rootBuilder = PathStepBuilder.createRoot(root, null);
    PathStepBuilder current = rootBuilder;
    
    // axis holds a non-downward axis expression that has not yet been joined to the path, and var
    // is the generated variable it reads; both stay set until the next axis step or the end of the
    // path.
    XQueryExpr axis = null;
    Variable var = null;
    for (PathStep2 part : node.getSteps()) {
      if (part.isPredicate()) {
        PredicateStep past = (PredicateStep)part;
        // A predicate that reads neither its size variable nor last() can be checked one item at a
        // time, so it is folded into the step chain; predicates that need the whole sequence take
        // the else branch.
        if (past.getSizeVariable().getUseCount() <= 0 && past.getPredicateType() != LASTPREDICATE) {
          PathStepBuilder thisStep;
          // Predicate types other than NORMAL are compiled as-is into a predicate step bound to
          // the live item and position variables; only NORMAL conditions are worth reshaping
          // through compileCondition.
          if (past.getPredicateType() != NORMAL) {
            XQueryExpr expr = past.getExpr().accept(builder, null);
            thisStep = 
                 PathStepBuilder.createPredicate(
                         past.getPredicateType(),
                         builder.getLiveVariable(past.getItemVariable()),
                         builder.getLiveVariable(past.getPositionVariable()));
            thisStep.setExpr(expr);
          } else {
            thisStep = compileCondition(past.getExpr(), past.isAlwaysBoolean(), past.getItemVariable(), past.getPositionVariable());
          }
          
          if (axis == null) {
            // When current already carries a predicate and this one is a predicate step too, the
            // path so far is compiled and becomes a new root carrying the new predicate, so the
            // two predicates are applied one after the other.
            if (thisStep.isPredicate() && current.getPredicateStep() != null) {
              rootBuilder = PathStepBuilder.createRoot(buildPath(info, node, rootBuilder, false), null);
              rootBuilder.setPredicateStep(thisStep);
              current = rootBuilder;
            } else {
              current.addPredicate(thisStep);
            }
          } else {
            // With an axis pending, the predicate filters the axis result: the axis becomes the
            // root of a one-step path whose step is the predicate.
            PathStepBuilder b2 = PathStepBuilder.createRoot(axis, null);
            b2.addStep(thisStep);
            axis = buildPath(info, node, b2, false);
          }
        } else {
          // Positional or last() predicate: apply it to the path built so far
          if (axis == null) {
            // The last step is detached so the predicate can be applied to that step's result for
            // each context node, not to the flattened path. With no last step, the predicate is
            // applied to the whole root expression.
            PathStepBuilder lastStep = rootBuilder.detachLastStep();
            if (lastStep == null) {
              XQueryExpr pathExpr = buildPath(info, node, rootBuilder, false);
              XQueryExpr predicate = applyPredicate(pathExpr, past);
              rootBuilder = PathStepBuilder.createRoot(predicate, null);
            } else {
              XQueryExpr pathExpr = buildPath(info, node, rootBuilder, false);
              // The generated variable is marked used and given an address before the
              // VariableAccessExpr below reads it.
              Variable variable = symbols.declareVariable(new QName("%generated"), true);
              variable.incrementUseCount();
              symbols.ensureAddress(variable);
              XQueryExpr lastStepPathExpr = buildPath(info, node, PathStepBuilder.createRoot(new VariableAccessExpr(info, variable), lastStep), false);
              XQueryExpr predicate = applyPredicate(lastStepPathExpr, past);
              // The ForExpr binds the variable to each node of the prefix path and returns the
              // predicate applied to the last step from that node. So in a/b[last()] last() counts
              // the b children of each a separately.
              ForExpr forExpr = new ForExpr(info, true, false, variable, null, null, null, pathExpr, predicate);
              rootBuilder = PathStepBuilder.createRoot(forExpr, null);
            }
            // Later steps and predicates must attach to the new root, not to the detached step.
            current = rootBuilder;
          } else {
            axis = applyPredicate(axis, past);
          }
        }
      } else {
        PathStepBuilder thisStep = new PathStepBuilder();
        
        // A pending axis has to be joined before any further step. The ForExpr binds var to each
        // node of the path so far and yields the axis result, and that result becomes the new root
        // the next step continues from.
        if (axis != null) {
          axis = new ForExpr(info, false, false, var, null, null, null, buildPath(info, node, rootBuilder, false), axis);
          rootBuilder = PathStepBuilder.createRoot(axis, null);
          current = rootBuilder;
          axis = null;
        }
        
        AxisStep step = (AxisStep)part;
        short subtype;
        QName name;
        
        // With no sequence type the step gets subtype 1 and no name, which are the same values
        // mapNodeType and appendNodeTest give to node() and item() tests.
        if (step.getSequenceType() == null) {
          subtype = 1;
          name = null;
        } else {
          subtype = mapNodeType(step.getSequenceType().getNodeType());
          name = nameFromNodeTest(step.getSequenceType(), subtype);
        }
        thisStep.setSubtype(subtype);
        thisStep.setQName(name);
        
        // These three axes use step types 1, 2 and 3, the same codes appendAxisStep sets, so steps
        // built here and in compileCondition agree.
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
                // Each non-downward axis gets a fresh generated variable standing for its context
                // node, and the axis expression is built over a read of that variable.
                var = symbols.declareVariable(new QName("%_generated"), true);
                symbols.allocateAddress(var);
                var.incrementUseCount();
                VariableAccessExpr multiVar = new VariableAccessExpr(info, var);
                
                switch (step.getAxis()) {
                    case ATTRIBUTE:
                        if (name == null) {
                            // An attribute step with no name test matches any attribute, using the
                            // same wildcard QName that nameFromNodeTest substitutes.
                            name = new QName("*", "*");
                        }
                        axis = new AttributeExpr(info, name, multiVar);
                        break;
                    case ANCESTOR:
                        axis = new AncestorExpr(info, multiVar);
                        break;
                    case ANCESTOR_OR_SELF:
                        axis = new AncestorOrSelfExpr(info, multiVar);
                        break;
                    case PARENT:
                        axis = new ParentPathExpr(info, multiVar);
                        break;
                    case SELF:
                        axis = multiVar;
                        break;
                    case FOLLOWING:
                        axis = new FollowingAxis(info, multiVar);
                        break;
                    case FOLLOWING_SIBLING:
                        axis = new FollowingSiblingAxis(info, multiVar);
                        break;
                    case PRECEDING:
                        axis = new PrecedingExpr(info, multiVar);
                        break;
                    case PRECEDING_SIBLING:
                        axis = new PrecedingSiblingExpr(info, multiVar);
                        break;
                    default:
                        throw new MinetraXQueryInternalException(info, "unexpected axis " + step.getAxis());
                }
    
                if (step.getSequenceType() != null) {
                    // The node test of a non-downward step is applied by filtering the axis result
                    // with a TypeTestExpr.
                    axis = new TypeTestExpr(info, step.getSequenceType(), axis, builder.getStaticContext());
                }
                // The continue skips addStep, so current stays on the last downward step until the
                // pending axis is joined.
                continue; // no current.addStep(thisStep)
        }
        
        current.addStep(thisStep);
        current = thisStep;
      }
    }
    
    if (axis != null) {
      // A pending axis at the end is joined in the same way as before a step, and the inner path
      // is built as complete so order specs are attached to it.
      return new ForExpr(info, true, false, var, null, null, null, buildPath(info, node, rootBuilder, true), axis);
    } else {
      return buildPath(info, node, rootBuilder, true);
    }
  }
  /**
   * For subtype 4 (the code appendNodeTest and mapNodeType give processing-instruction tests) a
   * wildcard name becomes null. For every other subtype a missing name becomes the wildcard, so an
   * element test with no name gets *:*.
   */
  private static QName nameFromNodeTest(SequenceType nodeTest, short subtype) {
    QName name = nodeTest.getQName();
    if (subtype == 4) {
      if (new QName("*", "*").equals(name)) {
        name = null;
      }
    } else {
      if (name == null) {
        name = new QName("*", "*");
      }
    }
    return name;
  }

  /**
   * last() predicates need only the input sequence. Any other predicate compiles its condition and
   * receives the live item, position and size variables, so it can read all three while filtering
   * input.
   */
  private XQueryExpr applyPredicate(XQueryExpr input, PredicateStep past) {
    if (past.getPredicateType() == LASTPREDICATE) { 
      return new LastPredicateExpr(past.exprInfo(), input);
    } else {
      XQueryExpr predExpr = past.getExpr().accept(builder, null);
      return new PredicateExpr(past.exprInfo(), past.getPredicateType(), 
              builder.getLiveVariable(past.getItemVariable()),
              builder.getLiveVariable(past.getPositionVariable()),
              builder.getLiveVariable(past.getSizeVariable()),
              input,
              predExpr);
    }
  }

  /**
   * A root with neither a predicate nor a next step has nothing to compile, so its expression is
   * returned unwrapped. Otherwise the chain is compiled into a PathExpr2, and order specs are used
   * only when the path is complete.
   */
  private XQueryExpr buildPath(ExprInfo info, PathNode node, PathStepBuilder rootBuilder, boolean pathIsComplete) {
    if (rootBuilder.getPredicateStep() != null || rootBuilder.getNextStep() != null) {
      RootPathStep root = rootBuilder.compile();
      if (pathIsComplete && node.getOrderSpecs() != null) {
        List<OrderInfo> orderInfos = Lists.newArrayListWithCapacity(node.getOrderSpecs().size());
        for (int i = 0; i < node.getOrderSpecs().size(); i++) {
          OrderSpec pinfo = node.getOrderSpecs().get(i);
          // The index passed is the spec's 1-based position, and specs that convert to null are
          // dropped. With three specs where the second fails, the infos carry indexes 1 and 3.
          OrderInfo orderInfo = toOrderInfo(pinfo, i + 1);
          if (orderInfo != null) {
            orderInfos.add(orderInfo);
          }
        }
        return new PathExpr2(info, root, orderInfos);
      } else {
        return new PathExpr2(info, root, Collections.<OrderInfo>emptyList());
      }
    } else {
      return rootBuilder.getExpr();
    }
  }
  
  /**
   * Converts one order spec into an OrderInfo whose step chain can be matched as a pattern.
   * Returns null, and the spec is dropped by buildPath, when a step is a predicate or cannot be
   * expressed as a step.
   */
  OrderInfo toOrderInfo(OrderSpec info, int orderIndex) {
    if (info.hasNoSteps()) {
      // No steps at all and an empty step list both give an OrderInfo with no pattern; they differ
      // only in the boolean flag passed.
      return new OrderInfo(null, orderIndex, true, info.ascending, info.orderGreatest, info.collator);
    } else if (info.steps.isEmpty()) {
      return new OrderInfo(null, orderIndex, false, info.ascending, info.orderGreatest, info.collator);
    } else {
      PathStepBuilder start = new PathStepBuilder();
      PathStepBuilder builder = start;
      PathStepBuilder lastBuilder = null;
      for (PathStep2 part : info.steps) {
        if (part.isPredicate()) {
          return null;
        }
        AxisStep step = (AxisStep)part;
        if (!appendAxisStep(step, builder)) {
          // appendAxisStep rejects the attribute axis, so an attribute node test is turned into an
          // exists step carrying subtype 7, the code appendKindTest uses for attribute tests.
          if (step.getAxis() == Axis.ATTRIBUTE && step.getSequenceType().getNodeType() == Node.ATTRIBUTE_NODE) {
            builder = PathStepBuilder.createExists(-1, false, null, nameFromNodeTest(step.getSequenceType(), (short) 7));
            if (lastBuilder == null) {
              // If the attribute step is the first step it replaces the head of the chain, since
              // the discarded builder was the start.
              start = builder;
            }
          } else {
            return null;
          }
        }
        // Each step is chained under the previous one, and a fresh builder is prepared for the
        // next step.
        if (lastBuilder != null) {
          lastBuilder.addStep(builder);
        }
        lastBuilder = builder;
        builder = new PathStepBuilder();
      }
      
      return new OrderInfo(start.getPnode(), orderIndex, false, info.ascending, info.orderGreatest, info.collator);
    }
  }
  
  // Turns a predicate condition into path steps where possible; otherwise a generic predicate step is built.
  private PathStepBuilder compileCondition(AstNode expr, boolean isBooleanContext, Variable item, Variable position) {
    // Each case either returns a specialised step chain or leaves the switch with break. A break
    // inside nested loops uses the fastPath label, and every break falls through to the generic
    // predicate at the end.
    fastPath:
    switch (expr.getType()) {
      case XQueryParser.AND:
        {
          SequenceExpr3 and = (SequenceExpr3)expr;
          ArrayList<PathStepBuilder> args = Lists.newArrayList();
          for (AstNode child : and.getChildren()) {
            // Each conjunct is compiled in boolean context and may itself fall back to a generic
            // boolean predicate before the parts are combined.
            PathStepBuilder conjunction = compileCondition(child, true, item, position);
            args.add(conjunction);
          }
          return PathStepBuilder.combineNodes(args);
        }
        
      case XQueryParser.CONTAINS:
        {
          // contains(path, value) becomes a step of type 22 when the shape fits; a null result
          // means the generic form is used.
          PathStepBuilder result = compileTypedComparison(expr, item, position, (short) 22);
          if (result != null) {
            return result;
          }
          break;
        }
        
      case XQueryParser.ENDS_WITH:
        {
          PathStepBuilder result = compileTypedComparison(expr, item, position, (short) 21);
          if (result != null) {
            return result;
          }
          break;
        }
        
      case XQueryParser.EQ:
      case XQueryParser.GE:
      case XQueryParser.GT:
      case XQueryParser.KW_EQ:
      case XQueryParser.KW_GE:
      case XQueryParser.KW_GT:
      case XQueryParser.KW_LE:
      case XQueryParser.KW_LT:
      case XQueryParser.KW_NE:
      case XQueryParser.LE:
      case XQueryParser.LT:
      case XQueryParser.NE:
        {
          ComparisonExpr3 comparison = (ComparisonExpr3)expr;
          PathStepBuilder builder = new PathStepBuilder();
          // The step path is looked for on the left first, then on the right. For 5 < price the
          // right operand matches, so invert is set and LT is mirrored to GT, giving price > 5 and
          // step type 15.
          PathStepBuilder lastStep = compileStepPath(comparison.getLeftOperand(), builder, item);
          AstNode comparand;
          boolean invert;
          if (lastStep != null) {
            comparand = comparison.getRightOperand();
            invert = false;
          } else {
            lastStep = compileStepPath(comparison.getRightOperand(), builder, item);
            if (lastStep == null) {
              break;
            }
            comparand = comparison.getLeftOperand();
            invert = true;
          }
          // The comparand is compiled on its own and attached to the step, so it must not read the
          // item or position variables; if it does, the generic predicate is used.
          if (comparand.refersTo(Sets.newHashSet(item, position))) {
            break;
          }
          short type = comparisonToType(invert ? invertComparison(comparison.comparisonType) : comparison.comparisonType);
          lastStep.setType(type);
          // this.builder is the compiler field; the local builder here is the head of the new step
          // chain that gets returned.
          lastStep.setExpr(comparand.accept(this.builder, null));
          return builder;
        }
        
      case XQueryParser.FTCONTAINS:
        {
          SelectionExpr fts = (SelectionExpr)expr;
          PathStepBuilder builder = new PathStepBuilder();
          PathStepBuilder lastStep = compileStepPath(fts.getChild(), builder, item);
          if (lastStep == null) {
            break;
          }
          // The type is set before the selection is checked, which is harmless because on fallback
          // the whole local chain is discarded.
          lastStep.setType((short) 25);
          if (fts.getSelection().refersTo(Sets.newHashSet(item, position))) {
            break;
          }
          lastStep.setSelectionPred(this.builder.visitFtSelection(fts.getSelection()));
          return builder;
        }
        
      case XQueryParser.FTS:
        {
          ContextOptionsNode fts = (ContextOptionsNode)expr;
          PathStepBuilder builder = new PathStepBuilder();
          // The left operand must be a step path from the item. The right operand and the optional
          // options are compiled separately, so none of them may refer to the item or position.
          PathStepBuilder lastStep = compileStepPath(fts.getLeftOperand(), builder, item);
          if (lastStep == null) {
            break;
          }
          lastStep.setType((short) 23);
          if (fts.getRightOperand().refersTo(Sets.newHashSet(item, position))) {
            break;
          }
          lastStep.setExpr(fts.getRightOperand().accept(this.builder, null));
          if (fts.getOptions() != null) {
            if (fts.getOptions().refersTo(Sets.newHashSet(item, position))) {
              break;
            }
            lastStep.setFtsOptions(fts.getOptions().accept(this.builder, null));
          }
          return builder;
        }
        
      case XQueryParser.NOT:
        {
          // Negation flips the flag on whatever the child compiled to, generic fallbacks included,
          // so not(not(x)) leaves the flag as it was.
          PathStepBuilder negated = compileCondition(((WrapperExpr)expr).getChild(), true, item, position);
          negated.setNegated(!negated.isNegated());
          return negated;
        }
        
      case XQueryParser.OR:
        {
          // Each disjunct is compiled in boolean context, and the branches are combined with
          // combineSteps, unlike the combineNodes used for and.
          SequenceExpr or = (SequenceExpr)expr;
          ArrayList<PathStepBuilder> args = Lists.newArrayList();
          for (AstNode child : or.getChildren()) {
            PathStepBuilder disjunction = compileCondition(child, true, item, position);
            args.add(disjunction);
          }
          return PathStepBuilder.combineSteps(args);
        }
        
      case XQueryParser.PATH:
        {
          PathNode path = (PathNode)expr;
          // Only paths rooted at the item variable are reshaped. All steps but the last are walked
          // first, then the last step decides whether the chain ends in a predicate, an axis step
          // or an attribute exists test.
          if (path.getRoot().getType() == XQueryParser.VAR && ((VariableRef3)path.getRoot()).getVariable() == item) {
            PathStepBuilder builder = new PathStepBuilder();
            PathStepBuilder result = builder;
            PathStepBuilder lastStep = null;
            for (int i = 0; i < path.getSteps().size() - 1; i++) {
              PathStep2 step = path.getSteps().get(i);
              if (step.isPredicate()) {
                PredicateStep predicate = (PredicateStep)step;
                // A predicate that needs the whole sequence cannot become a step, and a predicate
                // before any axis step has nothing to attach to; both cases fall back to the
                // generic form.
                if (lastStep != null && (predicate.getSizeVariable().getUseCount() > 0 || predicate.getPredicateType() == LASTPREDICATE)) {
                  break fastPath;
                }
                builder = compileCondition(predicate.getExpr(), predicate.isAlwaysBoolean(), predicate.getItemVariable(), predicate.getPositionVariable());
                if (lastStep == null) {
                  break fastPath;
                }
                // The condition is attached as a step under the last axis step, and lastStep is
                // left unchanged, so a following axis step also attaches under that same axis
                // step.
                lastStep.addStep(builder);
                builder = new PathStepBuilder();
              } else {
                if (!appendAxisStep((AxisStep)step, builder)) {
                  break fastPath;
                }
                if (lastStep != null) {
                  lastStep.addStep(builder);
                }
                lastStep = builder;
                builder = new PathStepBuilder();
              }
            }
            PathStep2 last = path.getSteps().get(path.getSteps().size() - 1);
            if (last.isPredicate()) {
              PredicateStep pred = (PredicateStep)last;
              // A final predicate becomes a predicate of the last axis step, with the head of the
              // chain returned. With no axis step before it, the compiled condition alone is the
              // result.
              if (lastStep != null && (pred.getSizeVariable().getUseCount() > 0 || pred.getPredicateType() == LASTPREDICATE)) {
                break;
              }
              builder = compileCondition(pred.getExpr(), pred.isAlwaysBoolean(), pred.getItemVariable(), pred.getPositionVariable());
              if (lastStep != null) {
                lastStep.addPredicate(builder);
                return result;
              } else {
                return builder;
              }
            } else {
              AxisStep step = (AxisStep)last;
              if (appendAxisStep(step, builder)) {
                if (lastStep != null) {
                  lastStep.addStep(builder);
                }
                return result;
              } else if (step.getAxis() == Axis.ATTRIBUTE && !step.getSequenceType().hasSchemaType()) {
                builder = PathStepBuilder.createExists(-1, false, null, nameFromNodeTest(step.getSequenceType(), (short) 7));
                if (lastStep != null) {
                  lastStep.addPredicate(builder);
                  return result;
                } else {
                  return builder;
                }
              }
            }
          }
          break;
        }
        
      case XQueryParser.SOME:
        {
          com.minetra.xquery.parser.ForExpr some = (com.minetra.xquery.parser.ForExpr)expr;
          AstNode retExpr = some.getRightOperand();
          PathStepBuilder builder = new PathStepBuilder();
          // Handles some $v in path satisfies f($v, value), where the path must start from the
          // item.
          PathStepBuilder lastStep = compileStepPath(some.getLeftOperand(), builder, item);
          // The right operand must be a starts-with, ends-with or contains call. Its first argument must be
          // exactly the quantified variable, and its second must not depend on item, position or
          // that variable.
          if (lastStep == null || (
                  retExpr.getType() != XQueryParser.STARTS_WITH &&
                  retExpr.getType() != XQueryParser.ENDS_WITH &&
                  retExpr.getType() != XQueryParser.CONTAINS)) {
            break;
          }
          FunctionCallNode call = (FunctionCallNode)retExpr;
          List<AstNode> arguments = call.getChildren();
          // More than two arguments, for example an extra collation, cannot be represented on the
          // step.
          if (arguments.size() > 2) {
            break;
          }
          AstNode first = arguments.get(0);
          if (first.getType() != XQueryParser.VAR || ((VariableRef3)first).getVariable() != some.getVariable()) {
            break;
          }
          AstNode comparand = arguments.get(1);
          if (comparand.refersTo(Sets.newHashSet(item, position, some.getVariable()))) {
            break;
          }
          // Types 26, 27 and 28 are kept apart from the 20 to 22 used for direct function calls on
          // a path; the default branch cannot be reached because of the check above.
          switch (retExpr.getType()) {
            case XQueryParser.CONTAINS: 
              lastStep.setType((short) 28); 
              break;
            case XQueryParser.ENDS_WITH: 
              lastStep.setType((short) 27); 
              break;
            case XQueryParser.STARTS_WITH:
              lastStep.setType((short) 26);
              break;
            default:
              break;
          }
          lastStep.setExpr(comparand.accept(this.builder, null));
          return builder;
        }
        
      case XQueryParser.STARTS_WITH:
        {
          PathStepBuilder result = compileTypedComparison(expr, item, position, (short) 20);
          if (result != null) {
            return result;
          }
          break;
        }
        
      default:
        break;
    }
    // Generic form: the whole condition is compiled as an expression, and the step is bound to the
    // live item and position variables so that expression can read them. In boolean context a
    // boolean step is built, otherwise a NORMAL predicate step.
    XQueryExpr predExpr = expr.accept(builder, null);
    PathStepBuilder pred;
    if (isBooleanContext) {
      pred = 
           PathStepBuilder.createBoolean(
                   builder.getLiveVariable(item),
                   builder.getLiveVariable(position), null);
    } else {
      pred = 
           PathStepBuilder.createPredicate(
                   NORMAL,
                   builder.getLiveVariable(item),
                   builder.getLiveVariable(position));
    }
    pred.setExpr(predExpr);
    return pred;
  }
  
  /**
   * Handles f(path, value) for starts-with, ends-with and contains. For contains(title, "x") with
   * title a path from the item, the returned chain ends in a title step of the given type whose
   * expression is "x". Returns null when the call has more than two arguments, the first is not a
   * step path, or the second reads the item or position.
   */
  private PathStepBuilder compileTypedComparison(
          AstNode expr,
          Variable item,
          Variable position,
          short type) {
    FunctionCallNode fun = (FunctionCallNode)expr;
    if (fun.getChildren().size() > 2) {
      return null;
    }
    AstNode in = fun.getChildren().get(0);
    AstNode cmp = fun.getChildren().get(1);
    PathStepBuilder builder = new PathStepBuilder();
    PathStepBuilder lastPath = compileStepPath(in, builder, item);
    if (lastPath == null) {
      return null;
    }
    lastPath.setType(type);
    if (cmp.refersTo(Sets.newHashSet(item, position))) {
      return null;
    }
    lastPath.setExpr(cmp.accept(this.builder, null));
    return builder;
  }
  
  /**
   * Maps DOM node type constants to step subtypes: element 1 to 0, attribute 2 to 8, text 3 to 2,
   * processing instruction 7 to 4, comment 8 to 3, document 9 to 9, and node() or item() to 1.
   * Shared types get the same codes as appendNodeTest; any other type throws.
   */
  private short mapNodeType(short nodeType) {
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
        
      case XQueryValueIf.NODE:
      case XQueryValueIf.ITEM:
        return 1;
        
      default:
        throw new MinetraXQueryInternalException("unsupported node test type " + nodeType);
    }
  }

  /**
   * Recognises three operand forms: the item variable itself (subtype 5), a metadata access on the
   * item variable whose key is a string literal or the empty sequence (null key, subtype 10), and
   * a path rooted at the item. Returns the step the caller should give a type and expression, or
   * null for any other form.
   */
  private PathStepBuilder compileStepPath(
          AstNode path,
          PathStepBuilder builder,
          Variable itemVariable
          ) {
    switch (path.getType()) {
      case XQueryParser.VAR:
        if (((VariableRef3)path).getVariable() != itemVariable) {
          return null;
        }
        builder.setSubtype((short) 5);
        return builder;
        
      case XQueryParser.METADATA:
        {
          NameTestExpr fun = (NameTestExpr)path;
          if (fun.getLeftOperand().getType() != XQueryParser.VAR || ((VariableRef3)fun.getLeftOperand()).getVariable() != itemVariable) {
            return null;
          }
          String key;
          if (fun.getRightOperand().getType() == XQueryParser.StringLiteral) {
            key = ((StringLiteralExpr)fun.getRightOperand()).text;
          } else if (fun.getRightOperand().getType() == XQueryParser.EXPR && ((SequenceExpr2)fun.getRightOperand()).getChildren().isEmpty()) {
            key = null;
          } else {
            return null;
          }
          builder.setSubtype((short) 10);
          builder.setMetadataKey(key);
          return builder;
        }
        
      case XQueryParser.PATH:
        return compileItemPath((PathNode)path, itemVariable, builder);
    }
    return null;
  }
  
  /**
   * Walks the path rooted at the item variable and returns the step that will receive the
   * comparison. Whenever the result is not null, the chain starts at the builder passed in. A root
   * other than the item, an empty step list, a leading predicate or a predicate needing the whole
   * sequence all give null.
   */
  private PathStepBuilder compileItemPath(PathNode path, Variable itemVariable, PathStepBuilder builder) {
    PathStepBuilder lastStepBuilder = null;
    PathStepBuilder newBuilder = builder;
    
    if (path.getRoot().getType() == XQueryParser.VAR && ((VariableRef3)path.getRoot()).getVariable() == itemVariable) {
      Iterator<PathStep2> it = path.getSteps().iterator();
      while (it.hasNext()) {
        PathStep2 step = it.next();
        // A size or last() predicate depends on the whole sequence, so the path is not usable.
        if (step.isPredicate() && (((PredicateStep)step).getSizeVariable().getUseCount() > 0
            || ((PredicateStep)step).getPredicateType() == LASTPREDICATE)) {
          return null;
        }
        // The final step is treated specially. An attribute or text kind test is returned as the
        // comparison step itself, while a plain axis step or a predicate gets an extra subtype-5
        // step appended, the same subtype a bare item variable gets in compileStepPath.
        if (!it.hasNext()) {
          if (step.isPredicate()) {
            PredicateStep pred = (PredicateStep)step;
            newBuilder = compileCondition(pred.getExpr(), false, pred.getItemVariable(), pred.getPositionVariable());
            if (lastStepBuilder != null) {
              lastStepBuilder.addStep(newBuilder);
              PathStepBuilder stringCmp = new PathStepBuilder();
              stringCmp.setSubtype((short) 5);
              lastStepBuilder.addStep(stringCmp);
              return stringCmp;
            } else {
              return null;
            }
          } else if (appendKindTest((AxisStep)step, newBuilder)) {
            if (lastStepBuilder != null) {
              lastStepBuilder.addStep(newBuilder);
            }
            return newBuilder;
          } else if (appendAxisStep((AxisStep)step, newBuilder)) {
            if (lastStepBuilder != null) {
              lastStepBuilder.addStep(newBuilder);
            }
            PathStepBuilder stringCmp = new PathStepBuilder();
            stringCmp.setSubtype((short) 5);
            newBuilder.addStep(stringCmp);
            return stringCmp;
          }
        } else if (step.isPredicate()) {
          PredicateStep pred = (PredicateStep)step;
          // A middle predicate is compiled from its own item and position variables and chained
          // under the previous axis step; a fresh builder then takes the next step.
          newBuilder = compileCondition(pred.getExpr(), false, pred.getItemVariable(), pred.getPositionVariable());
          if (lastStepBuilder != null) {
            lastStepBuilder.addStep(newBuilder);
            newBuilder = new PathStepBuilder();
          } else {
            return null;
          }
        } else {
          if (!appendAxisStep((AxisStep)step, newBuilder)) {
            return null;
          }
          if (lastStepBuilder != null) {
            lastStepBuilder.addStep(newBuilder);
          }
          lastStepBuilder = newBuilder;
          newBuilder = new PathStepBuilder();
        }
      }
    }
    
    return null;
  }

  /**
   * Only child, descendant and descendant-or-self can be chained, as types 1, 2 and 3. The type is
   * set before the node test is checked, so on a false return callers discard or replace the
   * builder.
   */
  private boolean appendAxisStep(AxisStep step, PathStepBuilder thisStep) {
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
    return appendNodeTest(step, thisStep);
  }

  /**
   * Accepts only downward or attribute axes, with an attribute test lacking a schema type (subtype
   * 7 plus name) or a text test (subtype 6, not the 2 that appendNodeTest uses). Anything else is
   * rejected without touching the builder.
   */
  private boolean appendKindTest(AxisStep step, PathStepBuilder lastStepBuilder) {
    if (!step.getAxis().isDownward() && step.getAxis() != Axis.ATTRIBUTE) {
      return false;
    }
    SequenceType nodeTest = step.getSequenceType();
    switch (nodeTest.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
        if (nodeTest.hasSchemaType()) {
          return false;
        }
        lastStepBuilder.setSubtype((short) 7);
        lastStepBuilder.setQName(nameFromNodeTest(nodeTest, (short) 7));
        break;
        
      case Node.TEXT_NODE:
        lastStepBuilder.setSubtype((short) 6);
        break;
        
      default:
        return false;
    }
    return true;
  }

  /**
   * Sets subtype and name from the node test, then rejects tests with a schema type. The subtype
   * is already set when false is returned, which is harmless because every caller discards or
   * replaces the builder in that case.
   */
  static boolean appendNodeTest(AxisStep step, PathStepBuilder thisStep) {
    short nodeType = step.getSequenceType().getNodeType();
    switch (nodeType) {
      case Node.ELEMENT_NODE:
        thisStep.setSubtype((short) 0);
        thisStep.setQName(nameFromNodeTest(step.getSequenceType(), (short) 0));
        break;
        
      case Node.TEXT_NODE:
        thisStep.setSubtype((short) 2);
        break;
        
      case Node.PROCESSING_INSTRUCTION_NODE:
        thisStep.setSubtype((short) 4);
        thisStep.setQName(nameFromNodeTest(step.getSequenceType(), (short) 4));
        break;
        
      case Node.COMMENT_NODE:
        thisStep.setSubtype((short) 3);
        break;
        
      case XQueryValueIf.NODE:
      case XQueryValueIf.ITEM:
        thisStep.setSubtype((short) 1);
        break;
        
      default:
        return false;
    }
    if (step.getSequenceType().hasSchemaType()) {
      return false;
    }
    return true;
  }
  
  /**
   * Mirrors a comparison so it still holds after its operands are swapped: GE becomes LE and GT
   * becomes LT, while EQ and NE are unchanged. Each variant maps only within its own family.
   */
  private BinaryComparisonType invertComparison(BinaryComparisonType comparisonType) {
    switch (comparisonType) {
      case EQ: 
        return BinaryComparisonType.EQ;
        
      case GE: 
        return BinaryComparisonType.LE;
        
      case GT: 
        return BinaryComparisonType.LT;
        
      case LE: 
        return BinaryComparisonType.GE;
        
      case LT: 
        return BinaryComparisonType.GT;
        
      case NE: 
        return BinaryComparisonType.NE;
        
      case EQ1: 
        return BinaryComparisonType.EQ1;
        
      case GE1: 
        return BinaryComparisonType.LE1;
        
      case GT1: 
        return BinaryComparisonType.LT1;
        
      case LE1: 
        return BinaryComparisonType.GE1;
        
      case LT1: 
        return BinaryComparisonType.GT1;
        
      case NE1: 
        return BinaryComparisonType.NE1;
        
      default:
        throw new MinetraXQueryInternalException("unexpected comparison type " + comparisonType);
    }
  }

  /**
   * Maps each comparison to a step type code. Each plain comparison and its 1-suffixed partner get
   * adjacent codes, for example EQ 9 and EQ1 8, or GT 15 and GT1 14.
   */
  private short comparisonToType(BinaryComparisonType comparison) {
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
        
      default:
        throw new MinetraXQueryInternalException("unexpected comparison type " + comparison);
    }
  }
  
}
