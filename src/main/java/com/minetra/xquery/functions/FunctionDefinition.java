/*
 * Describes one function by name and arity together with whatever implements it: a
 * BuiltinFunction, a user XQueryFunctionDefinition, or neither when only a prefix scope is given.
 * Result type, signature and string form are derived from the user function first, then the
 * builtin, then the scope. The context item and the tail-callable flag can change after
 * construction; the other fields are fixed.
 */
package com.minetra.xquery.functions;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.JavaModule;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryFunctionDefinition;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.SchemaImporter;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class FunctionDefinition {
   private QName qname;
   private final int argc;
   private final BuiltinFunction builtinFunction;
   private final XQueryFunctionDefinition userFunction;
   private final JavaModule javaModule;
   private final NamespaceContext2.PrefixScope scope;
   private final SchemaImporter schemaManager;
   private XQueryExpr contextItem;

   private final boolean imported;
   private boolean tailCallable;

   private final boolean builtinExpr;

   public FunctionDefinition(QName qname, int argc, BuiltinFunction builtinFunction, XQueryFunctionDefinition userFunction, JavaModule javaModule, NamespaceContext2.PrefixScope scope, SchemaImporter schemaManager, boolean imported, boolean tailCallable, boolean builtinExpr) {
      // The name is stored through normalizeQName, so callers may read back a different prefix
      // than the one passed in.
      this.normalizeQName(qname);
      this.argc = argc;
      this.builtinFunction = builtinFunction;
      this.userFunction = userFunction;
      this.javaModule = javaModule;
      this.scope = scope;
      this.schemaManager = schemaManager;
      this.imported = imported;
      this.tailCallable = tailCallable;
      this.builtinExpr = builtinExpr;
      this.contextItem = null;
   }

   public FunctionDefinition(QName qname, int argc, BuiltinFunction builtinFunction) {
      this(qname, argc, builtinFunction, null, null, null, null, false, false, false);
   }

   /**
    * Any name in the XPath functions namespace gets the prefix fn; e.g. a name with prefix f in
    * that namespace becomes fn with the same local part, while names in other namespaces are kept
    * as given.
    */
   public void normalizeQName(QName qn) {
      QName q = qn;
      if (qn.getNamespaceURI().equals("http://www.w3.org/2005/xpath-functions") && !"fn".equals(qn.getPrefix())) {
         q = new QName("http://www.w3.org/2005/xpath-functions", qn.getLocalPart(), "fn");
      }

      this.qname = q;
   }

   public QName getQName() {
      return this.qname;
   }

   public int getArgCount() {
      return this.argc;
   }

   public BuiltinFunction getBuiltinFunction() {
      return this.builtinFunction;
   }

   public XQueryFunctionDefinition getUserFunction() {
      return this.userFunction;
   }

   public JavaModule getJavaModule() {
      return this.javaModule;
   }

   public NamespaceContext2.PrefixScope getScope() {
      return this.scope;
   }

   public SchemaImporter getSchemaManager() {
      return this.schemaManager;
   }

   public XQueryExpr getContextItem() {
      return this.contextItem;
   }

   public void setContextItem(XQueryExpr contextItem) {
      this.contextItem = contextItem;
   }

   /**
    * Only user functions carry annotations; for all others this returns null.
    */
   public Map<QName, List<XQueryExpr>> getAnnotations() {
      return this.userFunction != null?this.userFunction.getAnnotations():null;
   }

   public boolean isImported() {
      return this.imported;
   }

   public void setTailCallable(boolean tailCallable) {
      this.tailCallable = tailCallable;
   }

   public boolean isTailCallable() {
      return this.tailCallable;
   }

   /**
    * For a user function this reports isNonDeterministic(). A definition with neither function set would
    * throw NullPointerException.
    */
   public boolean isSideEffecting() {
      return this.builtinFunction != null?this.builtinFunction.isSideEffecting():this.userFunction.isNonDeterministic();
   }

   boolean isBuiltinExpr() {
      return this.builtinExpr;
   }

   @Override
   public String toString() {
      return this.userFunction != null?this.userFunction.getName().getLocalPart() + "()":(this.builtinFunction != null?this.builtinFunction + "()":this.getQName() + "()");
   }

   public SequenceType getResultType() {
      if(this.userFunction != null) {
         SequenceType sequenceType = this.userFunction.getResultType();
         // A user function without a declared result type is treated as returning item()*.
         if(sequenceType == null) {
            sequenceType = SequenceType.ITEM_STAR;
         }

         return sequenceType;
      } else if(this.builtinFunction != null) {
         return this.builtinFunction.getResultType();
      } else if(this.scope != null) {
         return SequenceType.nodeTest(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, this.qname, (short)3, false);
      } else {
         return null;
      }
   }

   public SequenceType[] getSignature() {
      // Checks in the same order as getResultType: the scope case gives a one-parameter signature
      // whose atomic type code comes from this definition's name, and the result is null when
      // nothing is set.
      return this.userFunction != null?this.userFunction.getSignature():(this.builtinFunction != null?this.builtinFunction.getSignatures(this.argc):(this.scope != null?new SequenceType[]{SequenceType.atomicType(AtomicValue2.typeCodeFor(this.qname), (short)0)}:null));
   }

   public boolean isSameFunction(FunctionDefinition other) {
      // Returns false when neither the builtin nor the user function is the same instance in both
      // and the arity or the name reference differs; otherwise returns whether the imported and
      // tailCallable flags both match.
      return (this.builtinFunction == null || this.builtinFunction != other.builtinFunction) && (this.userFunction == null || this.userFunction != other.userFunction) && (this.argc != other.argc || this.qname != other.qname)?false:this.imported == other.imported && this.tailCallable == other.tailCallable;
   }

   @Override
   public int hashCode() {
      short prime = 31;
      // Combines only arity and name, e.g. argc 2 gives 31 + 62 = 93 plus the name's hash, so
      // definitions that differ only in implementation share a hash.
      int result = prime + this.argc * 31;
      result += this.qname.hashCode();
      return result;
   }
}
