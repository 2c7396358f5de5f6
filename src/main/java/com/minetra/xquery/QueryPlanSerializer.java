/*
 * Builds an XML query plan by walking the expression tree as a visitor and writing one DOM element
 * per expression under a queryplan root. A single cursor element tracks where output goes:
 * startElement appends a child and moves the cursor into it, endElement moves it back to the
 * parent, and writeAttribute always targets the cursor. Each visit must therefore pair its starts
 * and ends, and attributes must be written before the matching end. Profiling statistics and index
 * plans are added only when a context was supplied.
 */
package com.minetra.xquery;

import com.minetra.core.MinetraVersion;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.xDB_10_3_0.AtomicValue;
import com.minetra.xDB_10_3_0.MeasuredExpr;
import com.minetra.xDB_10_3_0.OrderByExpr;
import com.minetra.xDB_10_3_0.ProfileStatistics;
import com.minetra.xquery.context.DynamicContext;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.ConditionExpr;
import com.minetra.xquery.pathexpr.ConditionalPathStep;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.IndexPlanNode;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.RootStep;
import com.minetra.xquery.pathexpr.StepExpr;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueryPlanSerializer
    implements ExprVisitor, ExprVisitor.AttributeWriter
{
   /**
    * Cursor into the plan being built; every start and end must be paired or later output lands
    * under the wrong element.
    */
   private Element current;

   private final Document document;

   private final DynamicContext staticContext;


   public QueryPlanSerializer(XQueryContext context, Document xmlDocument, String queryText)
   {
      // Without a context there is no static context, so statistics, index plans and the document
      // filter are all left out.
      this.staticContext = context == null ? null : context.getStaticContext();
      document = xmlDocument;
      this.current = document.createElement("queryplan");
      if (context != null)
      {
         // add attributes, but only if context != null
         writeAttribute("start-time", AtomicValue.fromObject(context.getCurrentTime(null), null));
         // End time is the current moment in a zero-offset UTC zone.
         writeAttribute("end-time", AtomicValue.fromObject(new GregorianCalendar(new SimpleTimeZone(0, "UTC")), null));
         writeAttribute("xDB-version", MinetraVersion.getMinetraVersionNumber());
      }

      document.appendChild(current);
   }


   @Override
    public void visit(Visitable expr)
   {
      if (expr == null)
         return;

      // A conditional step with a condition is written as a filter element that holds the step's
      // own element followed by the step's children, so the children sit beside the step element
      // rather than inside it.
      if (expr instanceof ConditionalPathStep)
      { // filter found
         ConditionalPathStep cps = (ConditionalPathStep) expr;
         ConditionExpr cond = cps.getCondition();
         if (cond != null)
         {
            startElement("filter");
            ProfileStatistics stats = getStats(cond);
            if (stats != null)
               writeAttribute("values", Long.valueOf(stats.getValues()));
            startElement(expr.getElementName());
            writeStatistics(expr);
            // The step's attributes are written while the cursor is on the step element and before
            // it is closed.
            expr.accept((AttributeWriter) this);
            endElement();
            cps.accept((ExprVisitor) this);
            endElement();
            return;
         }
      }
      else if (expr instanceof MeasuredExpr)
      {
         // Measured wrappers add no element; their children are visited directly into the current
         // element.
         expr.accept((ExprVisitor) this); // without new level
         return;
      }

      startElement(expr.getElementName());

      if (expr instanceof XQueryModule)
      {
         // normal (static) Functions, Varables, Modules...
         XQueryModule module = ((XQueryModule) expr);
         startElement("querytext");
         writeCdata(module.getQueryText());
         endElement();
         writeList("functions", module.getFunctionList());
         writeList("variables", module.getDeclaredVariables());
         writeList("modules", module.getImportedModules());

         // if filter, serialize
         Object filter = staticContext != null ? staticContext.getDocumentFilter() : null;
         // The document filter is serialized only when it is itself Visitable.
         if (filter != null && filter instanceof Visitable)
            visit((Visitable) filter);

         XQueryExpr rootExpr = ((XQueryModule) expr).getExpr();
         // The module's root is usually measured; its wrapped expression's statistics are written
         // onto the module element.
         if (rootExpr != null && rootExpr instanceof MeasuredExpr)
         {
            XQueryExpr expression = ((MeasuredExpr) rootExpr).getWrapped();
            // write statistics of the wrapped expression
            ProfileStatistics stats = getStats(expression);
            if (stats != null)
               stats.writeStatistics(this);
         }
      }
      else
      {
         writeLocation(expr);
         writeStatistics(expr);
      }
      // Attributes come first, while the cursor is still on this expression's element, and then
      // children are visited into it.
      expr.accept((AttributeWriter) this); // visiting attributes
      expr.accept((ExprVisitor) this); // and children

      if (expr instanceof PathExpr)
      {
         startElement("path");
         RootStep path = ((PathExpr) expr).getRootStep();
         // The root step is written as an attribute using its string form, and only the steps
         // after it are visited.
         writeAttribute("path", path);
         visit(path.getNextStep());
         endElement();
      }
      else if (expr instanceof OrderByExpr)
      { // order by
         OrderByExpr oe = (OrderByExpr) expr;
         XQueryExpr[] specs = oe.getOrderSpecs();
         XQueryExpr[] ascendingTrues = oe.getOrderFlagExprs();
         boolean[][] typesAscending = oe.getOrderFlags();
         startElement("orderspecs");
         for (int i = 0; i < specs.length; i++)
         {
            startElement("orderspec");
            // Each spec holds two flags: the first picks ascending or descending and the second
            // picks where empty keys sort; for example flags (true, false) write
            // ascending="ascending" and emptyGreatest="least".
            writeAttribute("ascending", typesAscending[i][0] ? "ascending" : "descending");
            writeAttribute("emptyGreatest", typesAscending[i][1] ? "greatest" : "least");
            XQueryExpr expression = specs[i];
            visit(expression);
            XQueryExpr ascending = ascendingTrues[i];
            if (ascending != null)
            {
               startElement("ascendingIf");
               visit(ascending);
               endElement();
            }
            endElement();
         }
         endElement();
      }
      endElement();
   }


   private ProfileStatistics getStats(Object expr)
   {
      return staticContext != null ? staticContext.getStats(expr) : null;
   }


   /**
    * Writes an element with the given name that contains each visited item of the list
    */
   void writeList(String name, Iterable<? extends Visitable> list)
   {
      startElement(name);
      Iterator<? extends Visitable> iter = list.iterator();
      while (iter.hasNext())
      {
         Visitable fun = iter.next();
         visit(fun);
      }
      endElement();
   }


   private void writeStatistics(Visitable expr)
   {
      if (staticContext != null)
      {
         if (expr instanceof XQueryExpr)
         {
            XQueryExpr expression = (XQueryExpr) expr;
            ProfileStatistics stats = getStats(expression);
            if (stats != null)
               stats.writeStatistics(this);
         }
         else if (expr instanceof StepExpr)
         { // profiling for regular path expr
            ProfileStatistics stats = getStats(expr);
            if (stats != null)
               stats.writeStatistics(this);
         }
         else if (expr instanceof MinetraXQueryFilterIf)
         { // condition expr, profiling
            ProfileStatistics stats = getStats(expr);
            if (stats != null)
               stats.writeStatistics(this);
         }

         if (expr instanceof PathExpr)
         {

            // Every path expression gets an indexplans element, which is empty when the static
            // context has no plan for it.
            Iterator<Map.Entry<IndexPlanKey, IndexPlanNode>> iter = staticContext.getIndexPlanEntries((PathExpr) expr).iterator();
            startElement("indexplans");
            for (; iter.hasNext(); )
            {
               Map.Entry<IndexPlanKey, IndexPlanNode> entry = iter.next();
               startElement("indexplan");
               MinetraLibraryChildIf top = entry.getKey().getTopValue();
               writeAttribute("context", top.getFullPath());
               writeAttribute("node", top.getSegment().getBindingNode());
               final Element dbg = entry.getKey().getOptimizerDebugElement();
               // Visiting Index expression
               IndexPlanNode ipvVisitable = entry.getValue();
               if (ipvVisitable != null)
               {
                  // The index plan node is treated like an expression: its statistics, attributes
                  // and children are written inside the indexplan element.
                  writeStatistics(ipvVisitable);
                  ipvVisitable.accept((AttributeWriter) this); // visiting
                  // attributes
                  ipvVisitable.accept((ExprVisitor) this);// and
                  // children
               }
               if (dbg != null)
               {
                  startElement("optimizerdebug");
                  // The optimizer debug element belongs to another document, so a deep imported
                  // copy is appended.
                  current.appendChild(this.document.importNode(dbg, true));
                  endElement();
               }
               endElement();
            }

            endElement();
         }
      }
   }


   private void writeLocation(Visitable expr)
   {
      if (expr instanceof XQueryExpr)
      {
         ExprInfo location = ((XQueryExpr) expr).getExprInfo();
         // Written as module URI, line and column joined by colons, for example "main.xq:3:15".
         writeAttribute("location", location.getModuleURI() + ":" + location.getLineNumber() + ":" + location.getColumn());
      }
   }


   private void startElement(String name)
   {
      Element element = this.document.createElementNS(null, name);
      this.current.appendChild(element);
      this.current = element;
   }


   private void endElement()
   {
      this.current = (Element) current.getParentNode();
   }


   @Override
    public void writeAttribute(String name, Object value)
   {
      // Null values are skipped so no empty attribute is written; others are stored by their
      // toString form.
      if (value != null)
      {
         this.current.setAttributeNS(null, name, value.toString());
      }
   }


   private void writeCdata(String queryText)
   {
      CDATASection section = document.createCDATASection(queryText);
      current.appendChild(section);
   }

}
