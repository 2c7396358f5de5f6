/*
 * Holds the state an XPath evaluation looks up: the root node, namespace prefixes, function
 * bindings and variables. The transaction id of the root's session is taken at construction, and
 * most methods compare it with the current one and throw a MinetraException when they differ, so a
 * context serves only the transaction that created it. Prefixes are resolved from a local map
 * before the shared one, and only the local map can be reset. Variables are stored already wrapped
 * as XPath values, and each map is created on first use.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.QueryContext;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.HashMap;

import org.w3c.dom.Node;

public class XPathContext implements QueryContext, MinetraXPathContextIf 
{
   
   /**
    * Fixed at construction; checkValid() compares later calls against it.
    */
   private long transactionId;
   private Node rootNode;
   private HashMap<String, String> namespaces;
   private HashMap<String, String> functions;
   private HashMap<String, Object> variables;
   private HashMap<String, String> localNamespaces;

   public XPathContext(Node absoluteRoot) {
      this.rootNode = absoluteRoot;
      this.transactionId = currentTransactionId();
   }

   //Check to prevent usage of this context in another transaction than it was created in.
   private long currentTransactionId() {
       // The root must be a DomNode; any other Node type fails this cast, already in the
       // constructor.
       return ((DomNode) rootNode).getSession().getTransactionId();
   }
   
   private void checkValid() {
       if (transactionId != currentTransactionId()) {
           throw new MinetraException(MinetraException.INVALID_CONTEXT); 
       }
   }
   
   @Override
   public Node getRoot() {
      checkValid();
      return rootNode;
   }
   
   @Override
   public String getNamespaceUri(String prefix) {
       checkValid();
       // Local bindings win: if both maps bind the same prefix, the local URI is returned; a
       // prefix in neither gives null.
       String result = null;
       if(localNamespaces != null) {
           result = localNamespaces.get(prefix);
       }
       if(result == null && namespaces != null) {
         result = namespaces.get(prefix);
      }
      return result;
   }
   
   @Override
   public void addNamespace(String prefix, String uri) {
       checkValid();
       if(localNamespaces == null) {
           localNamespaces = new HashMap<String, String>();
       }
       // A repeated prefix replaces the earlier local URI.
       localNamespaces.put(prefix, uri);
   }
   
   @Override
   public void resetNamespaces() {
       checkValid();
       if(localNamespaces != null) {
           // Only local bindings are dropped; those from addNamespaceBinding stay.
           localNamespaces.clear();
       }
   }
   
   @Override
   public String getFunctionBinding(String functionName) {
      checkValid();
      if(functions != null) {
         return functions.get(functionName);
      } else {
         return null;
      }  
   }
   
   @Override
   public XPathObject getVariable(String varName) {
      checkValid();
      if(variables != null) {
         // Bindings made through addVariableBinding are XPath values, so this cast holds for them;
         // any other object stored through bindVariable would fail it.
         return (XPathObject)variables.get(varName);
      } else {
         return null;
      }
   }

   @Override
   public Node getContextNode() {
    return null;
   }

   @Override
   public Node getHere() {
    return null;
   }   

   @Override
   public void addNamespaceBinding(String prefix, String uri) {
    checkValid();
      if(namespaces == null) {
         namespaces = new HashMap<String, String>();
      }
      // Goes to the shared map, which resetNamespaces() leaves in place.
      namespaces.put(prefix, uri);
   }
   
   @Override
   public void addFunctionBinding(String methodName, String className) {
      checkValid();
      if(functions == null) {
         functions = new HashMap<String, String>();
      }
      // Maps a function name to a class name; a later call with the same name replaces it.
      functions.put(methodName, className);
   }
    
   protected void bindVariable(String name, Object binding) {
      checkValid();
      if(variables == null) {
         variables = new HashMap<String, Object>();
      }
      // A name bound twice keeps only the latest value.
      variables.put(name, binding);
   }

   @Override
   public void addVariableBinding(String name,
				  boolean binding) {
       checkValid();
      bindVariable(name, new BooleanResult(binding));
   }

   @Override
   public void addVariableBinding(String name,
				  double binding) {
       checkValid();
      bindVariable(name, new NumberValue(binding));
   }

   @Override
   public void addVariableBinding(String name, 
				  String binding) {
       checkValid();
      bindVariable(name, new StringValue(binding));
   }

   @Override
   public void addVariableBinding(String name, 
				  MinetraNodeIteratorIf binding) {
       checkValid();
      // Node iterators are wrapped so the variable reads as a node set value.
      bindVariable(name, new NodeSetResult(new NodeSetIteratorWrapper(binding)));
   }

   @Override
   public void addVariableBinding(String name, 
				  MinetraLocationIteratorIf binding) {
       checkValid();
      bindVariable(name, new NodeSetResult(new LocationIteratorNodeSet(binding)));
   }
}
