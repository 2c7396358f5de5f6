/*
 * Parses an XQuery text into an AST and prints it as a Graphviz dot digraph. The entry points are
 * main, runQuery and runQueryToFile, and all of them go through printAst. printAst parses the
 * query, chooses the output stream and writes the graph header. It then hands the root to
 * printNode, which walks the tree recursively and numbers nodes in pre-order. A variable-binder
 * map, shared by the whole walk, lets each variable use draw a red dashed edge back to the node
 * that bound it.
 */
package com.minetra.xquery.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.HashMap;

import org.antlr.runtime.RecognitionException;

import com.minetra.util.FileUtils2;
import com.minetra.util.Strings;

/**
 * main class to print AST to dot.
 */
public final class AstDotWriter
{
    private AstDotWriter()
    {
    }

     /**
      * The first argument is the query, either inline text or "file:" followed by a path read as
      * UTF-8; the optional second argument is the output file, and without it the graph goes to
      * standard output.
      */
     public static void main(String[] args)
             throws RecognitionException
     {
         String queryArg;
         // An absent or blank argument, or the unexpanded literal "${query}", falls back to
         // reading test.xq from the working directory.
         if (args.length == 0 || "".equals(args[0].trim()) || "${query}".equals(args[0]))
         {
             queryArg = "file:test.xq";
         }
         else
         {
             queryArg = args[0];
         }

         String outputFileName = (args.length > 1) ? args[1] : null;

         String inputFileName;
         String query;
         if (queryArg.startsWith("file:"))
         {
             StringBuilder content = new StringBuilder();
             char[] buf = new char[1024];
             // Strips the five-character "file:" prefix, so "file:a.xq" reads a.xq.
             inputFileName = queryArg.substring(5);
             try (Reader reader = new InputStreamReader(new FileInputStream(inputFileName), Strings.UTF8))
             {
                 int count;
                 // Reads in 1024-char chunks until read returns -1; only the count actually read
                 // is appended.
                 while ((count = reader.read(buf)) != -1)
                 {
                     content.append(buf, 0, count);
                 }
             }
             catch (IOException e)
             {
                 System.err.println("Error reading from file " + inputFileName);
                 e.printStackTrace();
                 // A read failure ends the process with status 1, so query is never used while
                 // unset.
                 System.exit(1);
             }
             query = content.toString();

          }
         else
         {
             // Inline queries get the placeholder name "query" as their source name for the
             // parser.
             inputFileName = "query";
             query = queryArg;
         }

         printAst(query, inputFileName, outputFileName);

     }

     public static void runQuery(String query)
             throws RecognitionException
     {
         printAst(query, "query", null);
     }

     public static void runQueryToFile(String query, String outputFileName)
             throws RecognitionException
     {
         printAst(query, "query", outputFileName);
     }

     private static void printAst(String query, String inputFileName, String outputFileName)
             throws RecognitionException
     {

         AstNode ast = QueryCompiler.parseAst(inputFileName, query, true);

         PrintStream out = System.out;
         // If creating the output stream throws, out is still System.out, so the graph is printed
         // to the console instead.
         if (outputFileName != null)
         {
             System.out.println("Printing AST in dot format to file " + outputFileName);
             try
             {
                 final File outfile = new File(outputFileName);
                 // Any existing file is deleted and recreated before writing, so earlier content
                 // is not kept.
                 FileUtils2.deleteFile(outfile);
                 outfile.createNewFile();
                 out = new PrintStream(new FileOutputStream(outfile), true, "UTF-8");
             }
             catch (FileNotFoundException e)
             {
                e.printStackTrace();
             }
             catch (IOException e)
             {
                e.printStackTrace();
             }
         }

         out.println("strict digraph query {");
         // The whole query text becomes the graph label, escaped so quotes and braces do not end
         // the label early.
         out.println("  ordering=out; ranke=same;\n  label=\"Query: " + escapeLabel(query) + "\";");
         // Starts with count 0 and parent 0; parent 0 means "no parent", which suppresses the edge
         // for the root.
         printNode(out, XQueryTokenNames.tokenNames, ast, 0, 0, new HashMap<Variable, Integer>());
         out.println("}");
     }

     /**
      * Prints root and its subtree and returns the highest node number used, so the caller can
      * continue numbering after it. For example, a root with two leaf children prints Node1, Node2
      * and Node3 and returns 3. A root whose first child has one child prints Node1, Node2, Node3
      * for that branch, and its second child becomes Node4.
      */
     public static int printNode(PrintStream out, String[] tokenNames, AstNode root, int count, int parent, HashMap<Variable, Integer> variableDefiners)
     {
         count++;
         // thisNode is kept because count keeps growing as children are printed, while each child
         // must link back to this node's number.
         final int thisNode = count;

         int rootType = root.getType();
         String rootText = root.getToken().getText();
         String labelText = escapeLabel(rootText);

         // Each node is a record showing the token type name and the token text; the closing brace
         // is added below once the variable check is known.
         String text= "\tNode" + count + " [shape=record,label=\"{" +
                 escapeLabel(tokenNames[rootType]) + "|" + labelText;

         out.println();
         // link variable uses to the nodes that bind them
         boolean undefinedVar = false;
         // Nodes of type VAR are variable uses: draw a dashed edge to the node that bound the
         // variable.
         if (rootType == XQueryParser.VAR)
         {
             Variable variable = ((VariableRef3)root).getVariable();
             undefinedVar = printVariableEdge(out, variableDefiners, count, variable);
         }
         else if (rootType == XQueryParser.TUPLE_BINDER)
         {
             for (Variable var : ((VariableTupleExpr)root).getTupleVariables())
             {
                 undefinedVar |= printVariableEdge(out, variableDefiners, count, var);
             }
         }
         else
         {
             // Binders register their variables before their children are visited, so uses inside
             // the subtree find them. The map is never cleared, so later subtrees also see these
             // bindings.
             for (Variable var : root.getBoundVars())
             {
                variableDefiners.put(var, count);
             }
         }

         if (!undefinedVar)
         {
             text = text + "}\"]";
         }
         else
         {
             // A use whose variable was never registered is marked in the label instead of getting
             // an edge.
             text = text + "\\nUNDEFINED VARACCESS!}\"]";
         }

         out.println(text);
         if (parent != 0)
         {
             out.println("\tNode" + parent + " -> Node" + count);
         }

         for (AstNode child: root.accept(NAVIGATOR, null))
         {
             // Children are numbered after this node, and each recursive call returns the last
             // number it used, so siblings never reuse a number.
             count = printNode(out, tokenNames, child, count, thisNode, variableDefiners);
         }

         return count;
     }

    /**
     * Returns true when the variable has no registered binder node, which the caller turns into
     * the undefined marker.
     */
    private static boolean printVariableEdge(PrintStream out, HashMap<Variable, Integer> variableDefiners, int count, Variable variable)
    {
        Integer num = variableDefiners.get(variable);
        if (num != null)
        {
            out.println("\tNode"+count+" -> Node" + num + " [style=dashed,color=red]");
            return false;
        }
        return true;
    }

    /**
     * Shared stateless visitor used by printNode to list a node's children.
     */
    private static final ChildrenVisitor NAVIGATOR = new ChildrenVisitor();

   /**
    * Returns "" for null and otherwise puts a backslash before every quote, apostrophe, brace,
    * bar, angle bracket and newline, for example a|b becomes a\|b.
    */
   public static String escapeLabel(String src)
    {
        if (src == null)
        {
            return "";
        }

        final StringBuilder tgt = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++)
        {
           final char c = src.charAt(i);
           switch (c)
           {
               case '"':
               case '\'':
               case '{':
               case '}':
               case '|':
               case '<':
               case '>':
               case '\n':
                  tgt.append('\\');
                  break;
           }
           tgt.append(c);
        }
        return tgt.toString();
    }

}
