/*
 * Implements a two-argument updating function that replaces the value of a node. evaluate takes
 * the first item of the first argument as the target and builds a text node from the second
 * argument in the target's document. It then queues a ReplaceValueOfModification on the context
 * and returns an empty sequence. When the pending updates run, apply either swaps the children of
 * container nodes or writes the concatenated string into the target's value, after checking
 * content rules.
 */
package com.minetra.xquery.updates;

import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_3_0.AbstractSimpleFunction;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.TextNodeFactory;
import com.minetra.xquery.EmptySequenceExpr2;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import org.w3c.dom.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class implementing minetra:replace-value-of
 */
public class ReplaceValueOf extends AbstractSimpleFunction {
  static class ReplaceValueOfModification extends PendingUpdate {
    private final DomNode targetNode;
    private final List<? extends DomNode> nodes;
    private final XQueryStackTraceElement info;
    ReplaceValueOfModification(XQueryStackTraceElement info, DomNode target, List<? extends DomNode> nodes) {
      this.info=info;
     targetNode=target;
     this.nodes=nodes;
    }
    public Collection<? extends DomNode> targetNodes() {
      return Collections.singleton(targetNode);
    }
    public void apply(PendingUpdateList.ModificationState modState) {
      // A true result from addNode means this target was already recorded in the modification
      // state, so a second replace in the same update list raises XUDY0017.
      if (modState.addNode(2,targetNode))
        throw new MinetraXQueryErrorException(info,"XUDY0017","Duplicate replace of node "+targetNode);
      switch(targetNode.getNodeType()) {
        // Any node type not listed below is treated as an internal error rather than a user error.
        default: throw new MinetraXQueryInternalException(info,"Unexpected node type in minetra:replace-value-of(): "+targetNode.getNodeType());
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.ELEMENT_NODE: {
          // The next sibling is read before removal so the walk can continue once the current
          // child is detached.
          for (DomNode node=targetNode.firstChild();node!=null;) {
            DomNode next=node.nextSibling();
            targetNode.removeChildNode(node);
            node=next;
          }
          // With an empty list the target is left with no children.
          for (DomNode node : nodes)
            targetNode.appendChildNode(node);
          break;
        }
        case Node.ATTRIBUTE_NODE: //fall through
        case Node.TEXT_NODE: {
          // The values of all nodes are joined in order; an empty list sets the value to an empty
          // string.
          StringBuilder value=new StringBuilder();
          for (DomNode node : nodes)
            value.append(node.asString());
          targetNode.setNodeValue(value.toString());
          break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE: {
          StringBuilder value=new StringBuilder();
          for (DomNode node : nodes)
            value.append(node.asString());
          if (value.indexOf("?>") != -1)
            throw new MinetraXQueryErrorException(info,"XQDY0026","The contents of a processing instruction may not contain '?>'.");
          targetNode.setNodeValue(value.toString());
          break;
        }
        case Node.COMMENT_NODE: {
          StringBuilder value=new StringBuilder();
          for (DomNode node : nodes)
            value.append(node.asString());
          // For example "a-b" passes, "a-" fails the trailing-hyphen check and "a--b" fails the
          // adjacent-hyphen check.
          if (value.length() >= 1 && value.charAt(value.length()-1) == '-')
            throw new MinetraXQueryErrorException(info,"XQDY0072","Constructed XML comment contains a hyphen ('-') as the last character.");
          if (value.indexOf("--") != -1)
            throw new MinetraXQueryErrorException(info,"XQDY0072","Constructed XML comment contains two adjacent hyphens ('--').");
          targetNode.setNodeValue(value.toString());
          break;
        }
      }
    }
    int priority() {
      // Element targets get priority 4 and all other node types get 0.
      return targetNode.getNodeType() == Node.ELEMENT_NODE?4:0;
    }
  }
  private static final SequenceType[] argumentTypes=new SequenceType[] {SequenceType.nodeType((short) 502,(short) 3),SequenceType.ANY_ITEMS};
  public boolean isValidArgumentCount(int argCount) {
    return argCount==2;
  }
  public SequenceType getResultType() {
    return SequenceType.ANY_ITEMS;
  }
  public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
    Item arg0=args[0].getFirstItem();
    // An empty target argument queues no modification.
    if (arg0==null)
      return new EmptySequenceExpr2(info,context);
    DomNode node=arg0.getNode();
    DomNode newNode=TextNodeFactory.createTextNode(node.getDocumentNode(),args[1]);
    // A null text node becomes an empty list, so apply clears the target's content.
    context.addModification(new ReplaceValueOfModification(info,node,newNode==null?Collections.<DomNode>emptyList():Collections.singletonList(newNode)),info);
    return new EmptySequenceExpr2(info,context);
  }
  public SequenceType[] getArgumentTypes(int argCount) {
    return argumentTypes;
  }
  public boolean isUpdating() {
    return true;
  }
}
