/*
 * Command-line tool that parses an XQuery and prints its AST as a Graphviz dot digraph, either to
 * standard output or to a file. The query comes from the first argument, or from a file when that
 * argument starts with "file:"; without a usable argument it reads test.xq. dotTree numbers nodes
 * in pre-order with a counter threaded through the recursion. It draws parent-to-child edges plus
 * dashed red edges from each variable use to the node that bound it, and flags uses whose binder
 * has not been seen.
 */
package com.minetra.xquery.parser;

import com.minetra.util.SimpleDelete;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import org.antlr.runtime.RecognitionException;

public final class XQueryParseTool {

	private XQueryParseTool() {}

	public static void main(String[] args) throws RecognitionException {
		String query;
		String q0 = "file:test.xq";
		if (args.length == 0 || args[0].trim().equals("") || args[0].equals("${query}"))
			query = q0;
		else
			query = args[0];
		String outFile = args.length > 1 ? args[1] : null;
		boolean fromFile = query.startsWith("file:");

		String fileName = "query";
		if (fromFile) {
			String queryString;
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			FileReader fis = null;
			int count = 0;
			// Strips the five-character "file:" prefix, so "file:test.xq" reads test.xq from the
			// working directory; the path also becomes the file name given to the parser.
			fileName = query.substring(5);
			try {
				fis = new FileReader(fileName);
				// read returns the number of chars placed in buf, at most 1024, or -1 at end of
				// file; only that many are appended.
				while ((count = fis.read(buf)) != -1) {
					sb.append(buf, 0, count);
				}
			} catch (IOException e) {
				System.err.println("Error reading from file " + fileName);
				e.printStackTrace();
				System.exit(1);
			}
			queryString = sb.toString();
			query = queryString;
		}

		printParseTreeCore(query, fileName, outFile);
	}

	public static void printParseTree(String query) throws RecognitionException {
		printParseTreeCore(query, "query", null);
	}

	public static void printParseTreeToFile(String query, String outFile) throws RecognitionException {
		printParseTreeCore(query, "query", outFile);
	}

	private static void printParseTreeCore(String query, String fileName, String outFile)	throws RecognitionException {
		AstNode ast = QueryCompiler.parseAst(fileName, query, true);

		PrintStream out = System.out;

		if (outFile != null) {
			System.out.println("Printing AST in dot format to file " + outFile);
			try {
				File outfile = new File(outFile);
				// Any existing file is replaced. If opening fails, the stack trace is printed and
				// output stays on System.out.
				SimpleDelete.attemptDeletion(outfile);
				outfile.createNewFile();
				out = new PrintStream(new FileOutputStream(outfile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		out.println("strict digraph query {");
		// The query is escaped so that it can sit inside the quoted graph label.
		out.println("  ordering=out; ranke=same;\n  label=\"Query: " + replaceDotChars(query) + "\";");
		dotTree(out, XQueryParser.tokenNames, ast, 0, 0, new HashMap<Variable, Integer>());
		out.println("}");
	}

	public static int dotTree(PrintStream out, String[] tokenNames, AstNode root, int count, int parent, HashMap<Variable,Integer> variableDefiners) {
		// count is the last number used and is incremented first, so the root, called with 0,
		// becomes Node1; parent 0 means no parent, so the root gets no incoming edge. For a root
		// with two leaf children, the children become Node2 and Node3 and the call returns 3.
		count++;
		int thisNode = count;
		int rootType = root.getType();
		String rootText = root.getToken().getText();
		String labelText = replaceDotChars(rootText);
		// Record label with two fields: the escaped token type name, then the escaped token text.
		String text	= "\tNode" + count + " [shape=record,label=\"{" + replaceDotChars(tokenNames[rootType]) + "|" + labelText;
		out.println();
		boolean undefinedVar = false;
		// 284: variable access token, 271: tuple binder token
		if (rootType==284) {
			VariableRef3 vaAST = (VariableRef3) root;
			Variable variable = vaAST.getVariable();
			undefinedVar = printVarArrows(out, variableDefiners, count, variable);
		} else if (rootType==271) {
			VariableTupleExpr tbAST = (VariableTupleExpr) root;
			for (Variable var : tbAST.getTupleVariables()) {
				undefinedVar |= printVarArrows(out, variableDefiners, count, var);
			}
		} else {
			// Binders register under this node's number before their children are walked, so a use
			// only finds a binder earlier in pre-order. A later binder of the same Variable
			// overwrites the entry.
			for (Variable var : root.getBoundVars()) {
				variableDefiners.put(var, count);
			}
		}
		if (!undefinedVar)
			text = text + "}\"]";
		else
			text = text + "\\nUNDEFINED VARACCESS!}\"]";
		out.println(text);

		if (parent != 0)
			out.println("\tNode" + parent + " -> Node" + count);
		// The returned count is threaded into the next sibling, so node numbers stay unique across
		// subtrees.
		for (AstNode child : root.accept(NAVIGATOR, null)) {
			count = dotTree(out, tokenNames, child, count, thisNode, variableDefiners);
		}
		return count;
	}

	/**
	 * Returns true when the variable has no recorded binder, in which case no arrow is printed;
	 * otherwise it prints the dashed arrow and returns false.
	 */
	private static boolean printVarArrows(PrintStream out, HashMap<Variable, Integer> variableDefiners, int current, Variable variable) {
		Integer num = variableDefiners.get(variable);
		if (num != null) {
			out.println("\tNode" + current + " -> Node" + num + " [style=dashed,color=red]");
		} else {
			return true;
		}
		return false;
	}

	private final static ChildrenVisitor NAVIGATOR = new ChildrenVisitor();

	/**
	 * Puts a backslash before each character listed below and keeps the character itself, so "a|b"
	 * becomes "a\|b"; null becomes the empty string.
	 */
	public static String replaceDotChars(String src) {
		if (src == null)
			return "";
		StringBuilder tgt = new StringBuilder(src.length());
		for (int i=0; i<src.length(); i++) {
			char c = src.charAt(i);
			switch (c) {
			case '\n':
			case '"':
			case '\'':
			case '{':
			case '}':
			case '|':
			case '<':
			case '>':
				tgt.append('\\');
				break;
			default:
				break;
			}
			tgt.append(c);
		}
		return tgt.toString();
	}
}
