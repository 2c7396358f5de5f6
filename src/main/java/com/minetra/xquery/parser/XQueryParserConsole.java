/*
 * Builds a Swing console that shows how the XQuery front end handles the text typed in its top
 * area. Edits only mark a pending change. A daemon thread waits until typing has paused for over
 * 500 ms and then has the event thread refresh just the selected tab. The tabs show the syntax
 * tree, the resolved expression tree, XML dumps with and without optimization, pretty-printed
 * HTML, or the token lists of either lexer. Failures go to the Error tab, which is then selected.
 * The query is restored from and saved to a properties file in the user's home directory.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.util.Strings;
import com.minetra.xquery.parser.pretty.PrettyPrinter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.tree.CommonTree;

public final class XQueryParserConsole {

	private final JTextArea queryArea;

	private final JLabel positionLabel;

	/**
	 * Set by the document listener and cleared by the invalidator thread; volatile because those
	 * two run on different threads.
	 */
	private volatile boolean pendingChange;

	/**
	 * Time of the latest edit in milliseconds; a refresh waits until more than 500 ms have passed
	 * since then.
	 */
	private volatile long lastChangeTime;

	/**
	 * Debounces refreshes: it sleeps 100 ms at a time while nothing is pending. Once the last edit
	 * is over 500 ms old, it schedules refreshActiveTab on the event thread. Example: edits at
	 * 1000 and 1300 ms lead to a single refresh just after 1800 ms.
	 */
	private final Runnable invalidatorTask = new Runnable() {

		@Override
		public void run() {
			try {
				while (true) {
					if (!pendingChange) {
						Thread.sleep(100);
					} else if (System.currentTimeMillis() - lastChangeTime > 500) {
						// Cleared before the refresh is scheduled, so an edit made meanwhile sets
						// it again and triggers another refresh.
						pendingChange = false;
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								refreshActiveTab();
							}
						});
					}
				}
			} catch (InterruptedException e) {
			} catch (final RuntimeException e) {
				// A runtime failure leaves the loop and ends this thread; the error is shown
				// through the event thread, where Swing components must be used.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						showError(e);
					}
				});
			}
		}
	};

	private final Container contentPane;

	private final JTree parseTree;

	private final JTree resolveTree;

	private final JTextPane formatPane;

	private final JTextPane resolveXmlPane;

	private final JTextPane unoptimizedXmlPane;

	private final JTree lexTree;

	private final JTree xmlLexTree;

	/**
	 * Tab positions are fixed: refreshActiveTab and showError address tabs by index 0 to 7, so
	 * adding or reordering tabs means updating both.
	 */
	private final JTabbedPane tabbedPane;

	private final JTextPane errorPane;

	private XQueryParserConsole() {
		final JFrame mainWindow = new JFrame("XQuery Parser");
		// Runs before the EXIT_ON_CLOSE default operation, so the current query is saved before
		// the JVM exits.
		mainWindow.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				saveLastQuery(queryArea.getText());
			}
		});
		mainWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// Sizing must happen here, because the query area's height below is computed from the
		// window height.
		centerWindow(mainWindow);

		queryArea = new JTextArea();
		queryArea.addCaretListener(new CaretListener() {

			@Override
			public void caretUpdate(CaretEvent e) {
				try {
					int offset = e.getDot();
					int line = queryArea.getLineOfOffset(offset);
					// On the first line the offset already is the column.
					int col = line == 0 ? offset : offset - queryArea.getLineStartOffset(line);
					positionLabel.setText((line + 1) + ":" + (col + 1));
				} catch (BadLocationException e1) {
				}
			}
		});
		// Every kind of document change only marks the text dirty; the re-analysis is left to the
		// invalidator thread, so no parse runs on each keystroke.
		queryArea.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				markChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				markChanged();
			}

			private void markChanged() {
				pendingChange = true;
				lastChangeTime = System.currentTimeMillis();
			}
		});
		queryArea.setBorder(BorderFactory.createLoweredBevelBorder());

		contentPane = mainWindow.getContentPane();
		GroupLayout layout = new GroupLayout(contentPane);
		contentPane.setLayout(layout);

		tabbedPane = new JTabbedPane();

		// parse main tab

		parseTree = createTree();
		tabbedPane.addTab("Parse", null, new JScrollPane(parseTree));

		// resolve main tab

		resolveTree = createTree();
		tabbedPane.addTab("Resolve", null, new JScrollPane(resolveTree));

		unoptimizedXmlPane = new JTextPane();
		unoptimizedXmlPane.setContentType("text/xml");
		unoptimizedXmlPane.setEditable(false);
		tabbedPane.addTab("Resolve XML (N.O.)", null, new JScrollPane(unoptimizedXmlPane));

		resolveXmlPane = new JTextPane();
		resolveXmlPane.setContentType("text/xml");
		resolveXmlPane.setEditable(false);
		tabbedPane.addTab("Resolve XML", null, new JScrollPane(resolveXmlPane));

		formatPane = new JTextPane();
		// The HTML content type lets the stylesheet and markup built in showFormatted render.
		formatPane.setContentType("text/html");
		formatPane.setEditable(false);
		tabbedPane.addTab("Format", null, new JScrollPane(formatPane));

		// lex main tab

		lexTree = createTree();
		tabbedPane.addTab("Lex", null, new JScrollPane(lexTree));

		xmlLexTree = createTree();
		tabbedPane.addTab("Lex (XML mode)", null, new JScrollPane(xmlLexTree));

		errorPane = new JTextPane();
		tabbedPane.addTab("Error", null, new JScrollPane(errorPane));

		// layout

		JScrollPane scroll = new JScrollPane(queryArea);
		contentPane.add(scroll);

		positionLabel = new JLabel("1:1");

		// Example: an 810-pixel window with a 16-pixel label gives 794, so the query area gets 264
		// pixels and the tab pane takes the rest.
		int height = mainWindow.getHeight() - positionLabel.getPreferredSize().height;
		int scrollSize = height / 3;
		// Minimum, preferred and maximum are all scrollSize, so the query area keeps its height
		// when the window is resized.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(scroll, scrollSize, scrollSize, scrollSize)
				.addComponent(positionLabel)
				.addComponent(tabbedPane));
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(scroll)
				.addComponent(positionLabel, GroupLayout.Alignment.CENTER)
				.addComponent(tabbedPane));

		contentPane.add(positionLabel);
		contentPane.add(tabbedPane);

		// load query, show window

		String lastQuery = loadLastQuery();
		// setText fires the document listener above and marks a pending change, so the
		// invalidator, once started, fills the first tab about half a second later.
		queryArea.setText(lastQuery);
		queryArea.requestFocusInWindow();

		// Switching tabs recomputes the newly visible view at once, since only the selected tab is
		// refreshed.
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				refreshActiveTab();
			}
		});
		tabbedPane.setSelectedIndex(0);

		Thread invalidator = new Thread(invalidatorTask, "invalidator");
		// As a daemon, the polling thread does not keep the JVM alive.
		invalidator.setDaemon(true);
		invalidator.start();

		mainWindow.setVisible(true);
	}

	public static void main(String[] args) {

		try {
			// Set System L&F
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		new XQueryParserConsole();
	}

	/**
	 * Only the visible view is recomputed; other tabs keep old content until they are selected.
	 * The Error tab (7) and no selection fall through to default and do nothing, so showError's
	 * tab switch does not start another refresh.
	 */
	private void refreshActiveTab() {
		switch (tabbedPane.getSelectedIndex()) {
		case 0:
			parse();
			break;
		case 1:
			resolve();
			break;
		case 2:
			showUnoptimizedXml();
			break;
		case 3:
			showOptimizedXml();
			break;
		case 4:
			showFormatted();
			break;
		case 5:
			showLexer();
			break;
		case 6:
			showXmlLexer();
			break;
		default:
			break;
		}
	}

	/**
	 * A missing file or an I/O error leaves the empty string. If the file exists without the key,
	 * Properties.getProperty yields null.
	 */
	private String loadLastQuery() {
		String lastQuery = "";
		try {
			File propsFile = new File(System.getProperty("user.home"), ".minetra.admin.properties");
			if (propsFile.exists()) {
				Properties properties = new Properties();
				try (Reader reader = new InputStreamReader(new FileInputStream(propsFile), Strings.UTF8)) {
					properties.load(reader);
				}
				lastQuery = properties.getProperty("com.minetra.adminclient.xquery");
			}
		} catch (IOException e) {
		}
		return lastQuery;
	}

	/**
	 * Saves only into an existing file. Loading it first keeps the other keys; then the query key
	 * is replaced and the whole file is rewritten. I/O errors are ignored.
	 */
	protected void saveLastQuery(String text) {
		try {
			File propsFile = new File(System.getProperty("user.home"), ".minetra.admin.properties");
			if (propsFile.exists()) {
				Properties properties = new Properties();
				try (Reader reader = new InputStreamReader(new FileInputStream(propsFile), Strings.UTF8)) {
					properties.load(reader);
				}
				properties.setProperty("com.minetra.adminclient.xquery", text);
				FileOutputStream out = new FileOutputStream(propsFile);
				try {
					properties.store(out, null);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Lexes the whole query and collects tokens until type -1, ANTLR's end-of-input type. Lexer
	 * errors gathered in the parse context become a last entry in the tree instead of being
	 * thrown.
	 */
	private void showLexer() {
		try {
			XQueryLexer lexer = new XQueryLexer(new ANTLRStringStream(queryArea.getText()));
			ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML10);
			lexer.setParseContext(parseContext);
			XQToken token = lexer.nextToken();
			ArrayList<XQToken> res = Lists.newArrayList();
			while (token.getType() != -1) {
				res.add(token);
				token = lexer.nextToken();
			}
			lexTree.setModel(new TokenListTreeModel(res, parseContext.hasErrors() ? parseContext.getParseException() : null));
			showError(null);
		} catch (MinetraXQueryParseException e1) {
			showError(e1);
		}
	}

	/**
	 * Half the screen width and three quarters of its height, offset so the window is centered.
	 * Example: on a 1920x1080 screen it is 960x810 at 480,135.
	 */
	private static void centerWindow(Component window) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = new Dimension((int) (screenSize.width * 0.5), (int) (screenSize.height * 0.75));
		window.setSize(size);
		window.setLocation((int) (screenSize.width * 0.25), (int) (screenSize.height * 0.125));
	}

	/**
	 * Both parse and runtime failures go to the Error tab, and success clears it.
	 */
	private void parse() {
		try {
			UntypedTree ast = QueryCompiler.parseTree("query", queryArea.getText());
			parseTree.setModel(new AstTreeModel(ast));
			showAstInTree(ast, parseTree);
			showError(null);
		} catch (MinetraXQueryParseException e1) {
			showError(e1);
		} catch (RuntimeException e) {
			showError(e);
		}
	}

	/**
	 * Passes true as the flag that showResolvedXml names optimize, then shows the resolved
	 * expression tree fully expanded.
	 */
	private void resolve() {
		try {
			AstNode ast = QueryCompiler.parseAst("query", queryArea.getText(), true);
			resolveTree.setModel(new ExprTreeModel(ast));
			showExprInTree(ast, resolveTree);
			showError(null);
		} catch (MinetraXQueryParseException e1) {
			showError(e1);
		} catch (RuntimeException e) {
			showError(e);
		}
	}

	/**
	 * Puts the pretty printer's output in a pre block under a stylesheet for the xq-* span
	 * classes, and also prints it to standard output. No exception is caught here, so failures
	 * propagate to whichever caller started the refresh.
	 */
	private void showFormatted() {
		String formattedQuery = PrettyPrinter.format(queryArea.getText());
		System.out.println(formattedQuery);
		formatPane
				.setText("<html><head><style type='text/css'>body { font-family: monospace; } "
						+ "span.xq-keyword { color: #7F0055; } span.xq-operator { font-weight: bold; } "
						+ "span.xq-literal { color: #2A00FF; }" + "span.xq-function { color: #0000C0; }" + "span.xq-xml { color: #151B54; }" + "span.xq-comment { color: #3F5FBF; } "
						+ "</style></head><body><pre>" + formattedQuery + "</pre></body></html>");
		showError(null);
	}

	private void showUnoptimizedXml() {
		showResolvedXml(false, unoptimizedXmlPane);
	}

	private void showOptimizedXml() {
		showResolvedXml(true, resolveXmlPane);
	}

	/**
	 * Shared by both XML tabs; the flag goes to parseAst, and the dump of the resulting tree fills
	 * the given pane.
	 */
	private void showResolvedXml(boolean optimize, JTextPane pane) {
		try {
			AstNode ast = QueryCompiler.parseAst("query", queryArea.getText(), optimize);
			AstDumper writer = new AstDumper(ast, null);
			pane.setText(writer.toString());
			showError(null);
		} catch (MinetraXQueryParseException e1) {
			showError(e1);
		} catch (RuntimeException e) {
			showError(e);
		}
	}

	/**
	 * Null clears the Error pane. Otherwise the stack trace is printed to standard error and into
	 * the pane, and the Error tab is selected. While that tab stays selected, later edits refresh
	 * nothing until the user picks another tab.
	 */
	private void showError(RuntimeException e) {
		if (e == null) {
			errorPane.setText("");
		} else {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try {
				e.printStackTrace(pw);
			} finally {
				pw.close();
			}
			errorPane.setText(sw.getBuffer().toString());
			tabbedPane.setSelectedIndex(7);
		}
	}

	/**
	 * Same loop as showLexer, but the XML-content lexer reads through a newline-normalizing
	 * stream. The context's exception is passed as it is, and TokenListTreeModel shows it only
	 * when it is not null.
	 */
	private void showXmlLexer() {
		try {
			ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML10);
			XQueryXMLLexer lexer = new XQueryXMLLexer(new NewlineNormalizingStream(queryArea.getText(), MinetraXQueryCompilerIf.XMLVersion.XML10), parseContext);
			XQToken token = lexer.nextXQToken();
			ArrayList<XQToken> res = Lists.newArrayList();
			while (token.getType() != -1) {
				res.add(token);
				token = lexer.nextXQToken();
			}
			xmlLexTree.setModel(new TokenListTreeModel(res, parseContext.getParseException()));
			showError(null);
		} catch (MinetraXQueryParseException e1) {
			showError(e1);
		}
	}

	/**
	 * Static, so it needs no console instance. It opens a modal dialog with a fully expanded tree
	 * under a header of the message and the expected text; '<' is escaped only in the message.
	 * setVisible blocks until the dialog is closed.
	 */
	public static void showResultDialog(String message, String expected, UntypedTree result) {
		JDialog treeWindow = new JDialog((Frame) null, true);
		treeWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JTree tree = createTree();
		showAstInTree(result, tree);
		treeWindow.getContentPane().add(new JLabel("<html>" + message.replaceAll("<", "&lt;") + "<br />" + expected + "</html>"), BorderLayout.NORTH);
		treeWindow.getContentPane().add(tree, BorderLayout.CENTER);
		centerWindow(treeWindow);
		treeWindow.setVisible(true);
	}

	/**
	 * An empty placeholder model keeps the tree blank until a view is computed.
	 */
	private static JTree createTree() {
		JTree tree = new JTree();
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		tree.setCellRenderer(new TreeNodeRenderer());
		return tree;
	}

	private static void showAstInTree(UntypedTree result, JTree tree) {
		tree.setModel(new AstTreeModel(result));
		expandTree(tree, new TreePath(result), result);
	}

	private static void showExprInTree(AstNode result, JTree tree) {
		tree.setModel(new ExprTreeModel(result));
		expandTree(tree, new TreePath(result), result);
	}

	/**
	 * Walks the model depth-first and expands each node along its full root-to-node path. A tree
	 * with n nodes gets n expandPath calls.
	 */
	private static void expandTree(JTree tree, TreePath treePath, Object result) {
		tree.expandPath(treePath);
		int childCount = tree.getModel().getChildCount(result);
		for (int i = 0; i < childCount; i++) {
			Object child = tree.getModel().getChild(result, i);
			expandTree(tree, treePath.pathByAddingChild(child), child);
		}
	}

	/**
	 * Returns a new label for each cell and ignores selection and focus. ANTLR trees show their
	 * token, or "null" when they have none. Other values show toString as HTML with '<' escaped,
	 * so text that looks like markup stays literal.
	 */
	static class TreeNodeRenderer implements TreeCellRenderer {

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value instanceof CommonTree) {
				CommonTree ast = (CommonTree) value;
				return new JLabel(ast.token != null ? ast.token.toString() : "null");
			} else {
				if (value.toString() != null) {
					return new JLabel("<html>" + value.toString().replaceAll("<", "&lt;") + "</html>");
				}
				return new JLabel();
			}
		}
	}

	/**
	 * Read-only view over an ANTLR CommonTree. Listeners are not stored. getIndexOfChild uses the
	 * child's own stored index and ignores the parent.
	 */
	static class AstTreeModel implements TreeModel {
		private final CommonTree root;

		AstTreeModel(CommonTree result) {
			this.root = result;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
		}

		@Override
		public Object getChild(Object parent, int index) {
			return ((CommonTree) parent).getChild(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((CommonTree) parent).getChildCount();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((CommonTree) child).getChildIndex();
		}

		@Override
		public Object getRoot() {
			return this.root;
		}

		@Override
		public boolean isLeaf(Object node) {
			return ((CommonTree) node).getChildCount() == 0;
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

	}

	/**
	 * Children come from ChildrenVisitor and are rebuilt on every call, so each getChild or
	 * getChildCount makes a fresh child list of the current AstNode.
	 */
	public static class ExprTreeModel implements TreeModel {

		private static final ChildrenVisitor NAVIGATOR = new ChildrenVisitor();
		private final AstNode root;

		public ExprTreeModel(AstNode root) {
			this.root = root;
		}

		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return ((AstNode) parent).accept(NAVIGATOR, null).get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((AstNode) parent).accept(NAVIGATOR, null).size();
		}

		@Override
		public boolean isLeaf(Object node) {
			return getChildCount(node) == 0;
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			// indexOf compares with equals and gives -1 if the child is not found.
			return ((AstNode) parent).accept(NAVIGATOR, null).indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
		}
	}

	/**
	 * Flat tree under a private sentinel root: the tokens come first, then the exception as the
	 * last child when there is one. Example: 3 tokens and an exception give size 4, and index 3
	 * returns the exception.
	 */
	public static final class TokenListTreeModel implements TreeModel {
		/**
		 * The root is checked with ==, so no token or exception can be taken for it.
		 */
		private final Object sentinel = new Object();

		private final ArrayList<XQToken> tokens;
		private final MinetraXQueryException exception;
		private final int size;

		public TokenListTreeModel(ArrayList<XQToken> res, MinetraXQueryException exception) {
			this.tokens = res;
			this.exception = exception;
			this.size = res.size() + (exception != null ? 1 : 0);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
		}

		@Override
		public Object getChild(Object parent, int index) {
			if (parent == sentinel) {
				if (index < tokens.size()) {
					return tokens.get(index);
				} else {
					return exception;
				}
			} else {
				// Tokens and the exception have no children.
				return null;
			}
		}

		@Override
		public int getChildCount(Object parent) {
			return parent == sentinel ? size : 0;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return parent == sentinel ? size : 0;
		}

		@Override
		public Object getRoot() {
			return sentinel;
		}

		@Override
		public boolean isLeaf(Object node) {
			// Everything except the sentinel is a leaf, even the exception entry.
			return node != sentinel;
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}
	}
}
