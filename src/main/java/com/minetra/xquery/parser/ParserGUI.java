/*
 * Shows a query typed into a text area as one of several views: a parse tree, a resolved tree, two
 * XML dumps of the resolved tree, formatted HTML, and two token lists. Each edit marks the views
 * stale and records the time of the edit. A daemon thread polls that state and, once 500 ms pass
 * without typing, asks the Swing event thread to rebuild only the selected tab. Switching tabs
 * also rebuilds. Failures are written to the Error tab, which is then selected. The query is read
 * from a properties file in the user's home directory at startup and written back on close.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.parser.pretty.PrettyPrinter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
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
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

/**
 * Simple UI to test the XQuery Parser.
 * 
 */
@SuppressWarnings("deprecation")
public final class ParserGUI
{
    /**
     * Every view is computed from the current text of this area.
     */
    private final JTextArea queryArea;
    private final JLabel textPosLabel;
    /**
     * Written by the document listener on the event thread and read by the worker thread; volatile
     * makes each write visible to the other thread.
     */
    private volatile boolean invalidated;
    private volatile long lastTyped;
    /**
     * Polls every 100 ms while nothing changed; for example, an edit at t=1000 is still pending at
     * t=1400 (400 ms) and is acted on at t=1501 (501 ms > 500).
     */
    private final Runnable worker = new Runnable()
    {
        public void run()
        {
            try
            {
                while (true)
                {
                    if (!invalidated)
                    {
                        Thread.sleep(100);
                    }
                    else
                    {
                        if (System.currentTimeMillis() - lastTyped > 500)
                        {
                            // Cleared before posting, so an edit made after this point sets the
                            // flag again and causes another rebuild.
                            invalidated = false;
                            // The rebuild touches Swing components, so it is posted to the event
                            // dispatch thread.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateSelectedTab();
                                }
                            });
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // just quit
            }
            catch (final RuntimeException e)
            {
                // The polling loop has ended here, so later edits no longer rebuild automatically;
                // only tab changes do.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setError(e);
                    }
                });
            }
        }
    };
    private final Container contentPane;
    private final JTree parseTree;
    private final JTree resolvedTree;
    private final JTextPane formatted;
    private final JTextPane resolvedTreeXML;
    private final JTextPane resolvedTreeXMLNO;
    private final JTree lexedTree;
    private final JTree xmlLexedTree;
    /**
     * The order of the addTab calls fixes the indexes used by the switch in updateSelectedTab and
     * the Error index 7 in setError; reordering the tabs means changing both.
     */
    private final JTabbedPane tabs;
    private final JTextPane errorMsg;

    private ParserGUI()
    {
        final JFrame mainWindow = new JFrame("XQuery Parser");
        mainWindow.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Runs in windowClosing, before EXIT_ON_CLOSE ends the JVM, so the text is saved
                // first.
                saveQuery(queryArea.getText());
            }
        });
        mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Sized before the layout below, because the query area's height is derived from the
        // window height.
        setWindowSize(mainWindow);

        queryArea = new JTextArea();
        queryArea.addCaretListener(new CaretListener()
        {

            @Override
            public void caretUpdate(CaretEvent e)
            {
                try
                {
                    int offset = e.getDot();
                    int line = queryArea.getLineOfOffset(offset);
                    int col = line == 0 ? offset : offset - queryArea.getLineStartOffset(line);
                    textPosLabel.setText((line + 1) + ":" + (col + 1));
                }
                catch (BadLocationException ex)
                {
                    // nothing
                }
            }
        });
        // Any change to the text marks the views stale and restarts the 500 ms quiet period.
        queryArea.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                setTimeout();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                setTimeout();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                setTimeout();
            }

            private void setTimeout()
            {
                invalidated = true;
                lastTyped = System.currentTimeMillis();
            }
        });
        queryArea.setBorder(BorderFactory.createLoweredBevelBorder());

        contentPane = mainWindow.getContentPane();

        GroupLayout layout = new GroupLayout(contentPane);
        contentPane.setLayout(layout);

        tabs = new JTabbedPane();
        parseTree = buildTree();
        tabs.addTab("Parse", null, new JScrollPane(parseTree));
        resolvedTree = buildTree();
        tabs.addTab("Resolve", null, new JScrollPane(resolvedTree));
        resolvedTreeXMLNO = new JTextPane();
        resolvedTreeXMLNO.setContentType("text/xml");
        resolvedTreeXMLNO.setEditable(false);
        tabs.addTab("Resolve XML (N.O.)", null, new JScrollPane(resolvedTreeXMLNO));
        resolvedTreeXML = new JTextPane();
        resolvedTreeXML.setContentType("text/xml");
        resolvedTreeXML.setEditable(false);
        tabs.addTab("Resolve XML", null, new JScrollPane(resolvedTreeXML));
        formatted = new JTextPane();
        formatted.setContentType("text/html");
        formatted.setEditable(false);
        tabs.addTab("Format", null, new JScrollPane(formatted));
        lexedTree = buildTree();
        tabs.addTab("Lex", null, new JScrollPane(lexedTree));
        xmlLexedTree = buildTree();
        tabs.addTab("Lex (XML mode)", null, new JScrollPane(xmlLexedTree));
        errorMsg = new JTextPane();
        tabs.addTab("Error", null, new JScrollPane(errorMsg));

        JScrollPane scroll = new JScrollPane(queryArea);
        contentPane.add(scroll);
        textPosLabel = new JLabel("1:1");
        // make it a third of the height minus the label below it
        int height = mainWindow.getHeight() - textPosLabel.getPreferredSize().height;
        // For a window height of 800 and a label height of 16, the area gets 784 / 3 = 261
        // (integer division); min, preferred and max are equal, so it stays fixed and the tabs
        // take the rest.
        int scrollSize = height / 3;
        layout.setVerticalGroup(layout
                .createSequentialGroup()
                .addComponent(scroll, scrollSize, scrollSize, scrollSize)
                .addComponent(textPosLabel)
                .addComponent(tabs));
        layout.setHorizontalGroup(layout
                .createParallelGroup()
                .addComponent(scroll)
                .addComponent(textPosLabel, GroupLayout.Alignment.CENTER)
                .addComponent(tabs));
        contentPane.add(textPosLabel);
        contentPane.add(tabs);

        String lastQuery = loadQuery();
        // The document listener is already attached, so loading the text marks the views stale and
        // the worker builds the first view.
        queryArea.setText(lastQuery);
        queryArea.requestFocusInWindow();

        tabs.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                updateSelectedTab();
            }
        });
        tabs.setSelectedIndex(0);

        Thread invalidator = new Thread(worker, "invalidator");
        // A daemon thread, so it does not keep the JVM alive.
        invalidator.setDaemon(true);
        invalidator.start();
        mainWindow.setVisible(true);
    }

    public static void main(String[] args)
    {
        try
        {
            // If the system look and feel cannot be set, the default stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            // won't happen
        }

        new ParserGUI();
    }

    /**
     * Index 7 (Error), or any index not listed, does nothing, so the error text stays as it is.
     */
    private void updateSelectedTab()
    {
        switch (tabs.getSelectedIndex())
        {
            case 0:
                parse();
                break;
            case 1:
                resolve();
                break;
            case 2:
                xqueryASTAsXMLNO();
                break;
            case 3:
                xqueryASTAsXML();
                break;
            case 4:
                format();
                break;
            case 5:
                lex();
                break;
            case 6:
                lexXml();
                break;
        }
    }

    /**
     * Returns "" when the file is missing or cannot be read; if the file exists but lacks the key,
     * Properties.getProperty returns null.
     */
    private String loadQuery()
    {
        String lastQuery = "";
        try
        {
            File propsFile = new File(System.getProperty("user.home"), ".minetra.admin.properties");
            if (propsFile.exists())
            {
                Properties properties = new Properties();
                FileReader reader = new FileReader(propsFile);
                try
                {
                    properties.load(reader);
                }
                finally
                {
                    reader.close();
                }
                lastQuery = properties.getProperty("com.minetra.adminclient.xquery");
            }
        }
        catch (IOException e)
        {
            // won't do anything
        }
        return lastQuery;
    }

    /**
     * Writes only when the file already exists; it is never created here. All existing properties
     * are loaded first, so other keys survive the rewrite. IO failures are ignored.
     */
    protected void saveQuery(String text)
    {
        try
        {
            File propsFile = new File(System.getProperty("user.home"), ".minetra.admin.properties");
            if (propsFile.exists())
            {
                Properties properties = new Properties();
                FileReader reader = new FileReader(propsFile);
                try
                {
                    properties.load(reader);
                }
                finally
                {
                    reader.close();
                }
                properties.setProperty("com.minetra.adminclient.xquery", text);
                FileOutputStream out = new FileOutputStream(propsFile);
                try
                {
                    properties.store(out, null);
                }
                finally
                {
                    out.close();
                }
            }
        }
        catch (IOException e)
        {
            // won't do anything
        }
    }

    /**
     * Lexer errors recorded in the context do not abort the loop; the context's exception is shown
     * as the last row. setError takes a RuntimeException, so MinetraXQueryParseException must be
     * one.
     */
    private void lex()
    {
        try
        {
            XQueryLexer lexer = new XQueryLexer(new ANTLRStringStream(queryArea.getText()));
            ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML10);
            lexer.setParseContext(parseContext);

            XQToken token = lexer.nextToken();
            ArrayList<XQToken> res = Lists.newArrayList();
            // -1 is ANTLR's Token.EOF, the same test lexXml uses.
            while (token.getType() != -1)
            {
                res.add(token);
                token = lexer.nextToken();
            }
            lexedTree.setModel(new TokenListModel(res, parseContext.hasErrors() ? parseContext.getParseException()
                    : null));
            setError(null);
        }
        catch (MinetraXQueryParseException e1)
        {
            setError(e1);
        }

    }

    private static void setWindowSize(Component window)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Half the screen width and three quarters of its height, centred; on a 1920x1080 screen
        // that gives 960x810 placed at (480, 135).
        Dimension size = new Dimension((int) (screenSize.width * 0.5), (int) (screenSize.height * 0.75));
        window.setSize(size);
        window.setLocation((int) (screenSize.width * 0.25), (int) (screenSize.height * 0.125));
    }

    private void parse()
    {
        try
        {
            UntypedTree ast = QueryCompiler.parseTree("query", queryArea.getText());
            parseTree.setModel(new ASTTreeModel(ast));
            // Installs the model again and expands every node.
            updateTreeContents(ast, parseTree);
            setError(null);
        }
        catch (MinetraXQueryParseException e1)
        {
            setError(e1);
        }
        catch (RuntimeException e)
        {
            setError(e);
        }
    }

    private void resolve()
    {
        try
        {
            // Passes true, like the optimize flag of the "Resolve XML" tab.
            AstNode ast = QueryCompiler.parseAst("query", queryArea.getText(), true);
            resolvedTree.setModel(new ResolvedASTModel(ast));
            updateTreeContents(ast, resolvedTree);
            setError(null);
        }
        catch (MinetraXQueryParseException e1)
        {
            setError(e1);
        }
        catch (RuntimeException e)
        {
            setError(e);
        }
    }

    private void format()
    {
        // The formatter's output goes into the pre element unescaped; the style rules below colour
        // its span elements by their xq-* classes. The output is also echoed to standard output.
        String formattedQuery = PrettyPrinter.format(queryArea.getText());
        System.out.println(formattedQuery);
        formatted.setText(""
                + "<html>"
                + "<head>"
                + "<style type='text/css'>"
                + "body { font-family: monospace; } "
                + "span.xq-keyword { color: #7F0055; } "
                + "span.xq-operator { font-weight: bold; } "
                + "span.xq-literal { color: #2A00FF; }"
                + "span.xq-function { color: #0000C0; }"
                + "span.xq-xml { color: #151B54; }"
                + "span.xq-comment { color: #3F5FBF; }"
                + " </style>"
                + "</head><body>"
                +"<pre>" + formattedQuery + "</pre>"
                + "</body></html>"
                );
        setError(null);
    }

    private void xqueryASTAsXMLNO()
    {
        // The "N.O." tab passes false for optimize, while the "Resolve XML" tab passes true.
        xqueryASTAsXML(false, resolvedTreeXMLNO);
    }

    private void xqueryASTAsXML()
    {
        xqueryASTAsXML(true, resolvedTreeXML);
    }

    private void xqueryASTAsXML(boolean optimize, JTextPane pane)
    {
        try
        {
            AstNode ast = QueryCompiler.parseAst("query", queryArea.getText(), optimize);
            // The AstDumper's toString supplies the XML text shown in the pane.
            AstDumper writer = new AstDumper(ast, null);
            pane.setText(writer.toString());
            setError(null);
        }
        catch (MinetraXQueryParseException e1)
        {
            setError(e1);
        }
        catch (RuntimeException e)
        {
            setError(e);
        }

    }

    /**
     * A null argument clears the Error tab. Otherwise the stack trace goes to stderr and into the
     * Error tab, and that tab is selected. The selection change runs updateSelectedTab, which does
     * nothing for index 7, so this does not recurse.
     */
    private void setError(RuntimeException e)
    {
        if (e == null)
        {
            errorMsg.setText("");
        }
        else
        {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try
            {
                e.printStackTrace(pw);
            }
            finally
            {
                // Closing flushes the writer into the StringWriter before its buffer is read.
                pw.close();
            }
            errorMsg.setText(sw.getBuffer().toString());
            // show the "Error" tab
            tabs.setSelectedIndex(7);
        }
    }

    private void lexXml()
    {
        try
        {
            ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML10);
            // The XML-mode lexer reads through a stream that normalises line breaks for XML 1.0.
            XQueryXMLLexer lexer = new XQueryXMLLexer(new LinebreakNormalizingStream(queryArea.getText(),
                    MinetraXQueryCompilerIf.XMLVersion.XML10), parseContext);
            XQToken token = lexer.nextToken();
            ArrayList<XQToken> res = Lists.newArrayList();
            while (token.getType() != Token.EOF)
            {
                res.add(token);
                token = lexer.nextToken();
            }
            // Unlike lex, this passes the context's exception without checking hasErrors first.
            xmlLexedTree.setModel(new TokenListModel(res, parseContext.getParseException()));
            setError(null);
        }
        catch (MinetraXQueryParseException e1)
        {
            setError(e1);
        }

    }

    /**
     * Opens a modal dialog, so setVisible blocks until the dialog is closed. The message has its
     * "<" escaped for the HTML label, but expected does not. The tree is added without a scroll
     * pane.
     */
    public static void display(String message, String expected, UntypedTree result)
    {
        JDialog treeWindow = new JDialog((JFrame) null, true);
        treeWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JTree tree = buildTree();
        updateTreeContents(result, tree);
        treeWindow.getContentPane().add(
                new JLabel("<html>" + message.replaceAll("<", "&lt;") + "<br />" + expected + "</html>"), BorderLayout.NORTH);
        treeWindow.getContentPane().add(tree, BorderLayout.CENTER);
        setWindowSize(treeWindow);
        treeWindow.setVisible(true);
    }

    /**
     * Starts with a placeholder model holding one empty node until a real model replaces it.
     */
    private static JTree buildTree()
    {
        JTree tree = new JTree();
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        tree.setCellRenderer(new ASTRenderer());
        return tree;
    }

    /**
     * ASTTreeModel takes a CommonTree, so UntypedTree must be one.
     */
    private static void updateTreeContents(UntypedTree result, JTree tree)
    {
        tree.setModel(new ASTTreeModel(result));

        TreePath currentPath = new TreePath(result);
        expand(tree, currentPath, result);
    }
    
    
    private static void updateTreeContents(AstNode result, JTree tree)
    {
        tree.setModel(new ResolvedASTModel(result));

        TreePath currentPath = new TreePath(result);
        expand(tree, currentPath, result);
    }

    /**
     * Depth-first: expands the path, then recurses into each child with the path extended by that
     * child, so every node ends up expanded; recursion depth equals tree depth.
     */
    private static void expand(JTree tree, TreePath treePath, Object result)
    {
        tree.expandPath(treePath);
        int childCount = tree.getModel().getChildCount(result);
        for (int i = 0; i < childCount; i++)
        {
            Object child = tree.getModel().getChild(result, i);
            expand(tree, treePath.pathByAddingChild(child), child);
        }
    }
    
    /**
     * A read-only adapter over an ANTLR CommonTree. The listener methods store nothing, so no
     * change events are sent; views refresh only when the model is replaced.
     */
    static class ASTTreeModel implements TreeModel
    {

        private final CommonTree root;

        ASTTreeModel(CommonTree result)
        {
            root = result;
        }

        @Override
        public Object getChild(Object parent, int index)
        {
            return ((CommonTree) parent).getChild(index);
        }

        @Override
        public int getChildCount(Object parent)
        {
            return ((CommonTree) parent).getChildCount();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            // Uses the index stored in the child and ignores parent.
            return ((CommonTree) child).getChildIndex();
        }

        @Override
        public Object getRoot()
        {
            return root;
        }

        @Override
        public boolean isLeaf(Object node)
        {
            return ((CommonTree) node).getChildCount() == 0;
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
        }
    }
    
    public static class ResolvedASTModel implements TreeModel {
        /**
         * Each call re-runs this visitor, so the child list is recomputed every time the JTree
         * asks for it.
         */
        private final static ChildrenVisitor NAVIGATOR = new ChildrenVisitor();
        
        private final AstNode root;
        
        public ResolvedASTModel(AstNode root) {
            this.root = root;
        }
        
        @Override
        public Object getRoot()
        {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index)
        {
            return ((AstNode)parent).accept(NAVIGATOR, null).get(index);
        }

        @Override
        public int getChildCount(Object parent)
        {
            return ((AstNode)parent).accept(NAVIGATOR, null).size();
        }

        @Override
        public boolean isLeaf(Object node)
        {
            return getChildCount(node) == 0;
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
            
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            // indexOf compares by equals and returns -1 when the child is not in the list.
            return ((AstNode)parent).accept(NAVIGATOR, null).indexOf(child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {   
        }
        
    }
    

    /**
     * A two-level tree: a hidden sentinel root whose children are the tokens in order, followed by
     * the exception when there is one. With 5 tokens and an exception, size is 6 and index 5
     * returns the exception.
     */
    public final static class TokenListModel implements TreeModel
    {
        /**
         * A private object compared by identity, so no token can be taken for the root.
         */
        private final Object rootSentinel = new Object();
        private final ArrayList<XQToken> res;
        private final MinetraXQueryException exception;
        private final int size;

        public TokenListModel(ArrayList<XQToken> res, MinetraXQueryException exception)
        {
            this.res = res;
            this.exception = exception;
            this.size = res.size() + (exception != null ? 1 : 0);
        }

        @Override
        public Object getChild(Object parent, int index)
        {
            if (parent == rootSentinel)
            {
                if (index < res.size())
                {
                    return res.get(index);
                }
                else
                {
                    return exception;
                }
            }
            else
                return null;
        }

        @Override
        public int getChildCount(Object parent)
        {
            if (parent == rootSentinel)
            {
                return size;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            if (parent == rootSentinel)
            {
                return size;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public Object getRoot()
        {
            return rootSentinel;
        }

        @Override
        public boolean isLeaf(Object node)
        {
            // Every node other than the sentinel is a leaf.
            if (node == rootSentinel)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
        }
    }

    /**
     * Builds a new label for each cell. A CommonTree shows its token, or "null" when the token is
     * absent. Other values are wrapped in HTML with "<" escaped, so their text is not read as
     * markup.
     */
    static class ASTRenderer implements TreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            if (value instanceof CommonTree)
            {
                CommonTree ast = (CommonTree) value;
                return new JLabel(ast.token != null ? ast.token.toString() : "null");
            }
            else if (value.toString() != null)
            {
                return new JLabel("<html>" + value.toString().replaceAll("<", "&lt;") + "</html>");
            }
            else
            {
                return new JLabel();
            }
        }
    }
}
