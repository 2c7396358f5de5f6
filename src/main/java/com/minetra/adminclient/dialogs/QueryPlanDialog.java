/*
 * Shows an XQuery plan, held as a DOM document, as a tree table in which each row is a plan node
 * and the columns give elapsed milliseconds, pages read and value counts, with percentages against
 * the plan totals. The tree and its rows read the DOM directly through adapter models, and the
 * totals are taken from the root element whenever a plan is set. A toolbar can copy the selected
 * node (or the whole plan) to the clipboard as pretty-printed XML, or ask the owning query panel
 * to profile the query. While profiling runs, the centre area holds a placeholder label, and
 * queryFinished swaps in a rebuilt outline or a "no profile" message.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.panes.MinetraXQueryPanel;
import com.minetra.adminclient.resources.MinetraResourceFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.TreeModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class QueryPlanDialog extends JDialog
{
    private static final String PAGES_READ = "pagesRead";
    private static final String ACCUMULATED_TIME = "accumulatedTime";
    private static final String VALUES = "values";

    private Document          queryPlan;

    private double            totalTime;
    private double            totalPages;

    private Outline           outline;
    private JScrollPane       scrollpane;
    private final MinetraXQueryPanel panel;

    public QueryPlanDialog(MinetraXQueryPanel panel)
    {
        super();
        this.panel = panel;
        setTitle("Query plan");
        Point mainFrameLocation = AdminMainFrame.getInstance().getLocation();
        Dimension mainFrameSize = AdminMainFrame.getInstance().getSize();
        // Gives a dialog 80% of the main frame's size, offset by 10% on each side so it sits
        // centred; a 1000x800 frame at (100,50) gives an 800x640 dialog at (200,130).
        setSize((int)(0.8d * mainFrameSize.width), (int)(0.8d * mainFrameSize.height));
        setLocation((int)(mainFrameLocation.x + 0.1d * mainFrameSize.width), (int)(mainFrameLocation.y + 0.1d * mainFrameSize.height));
        // Must run before createOutline, because the tree model, the row model and expandAll all
        // read queryPlan and the totals.
        setQueryPlan(panel.getQueryPlan());
        setLayout(new BorderLayout());
        createButtons();
        createOutline();
    }

    private void setQueryPlan(Document queryPlan)
    {
        this.queryPlan = queryPlan;
        // Totals come from the root's own attribute when present, otherwise from the recursive sum
        // over its descendants; they are held as doubles so the percentage columns use floating
        // division.
        this.totalTime = getIntegerAttribute(queryPlan.getDocumentElement(), ACCUMULATED_TIME);
        this.totalPages = getIntegerAttribute(queryPlan.getDocumentElement(), PAGES_READ);
    }

    private void createButtons()
    {
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton profileButton = new JButton(new MinetraAction("Profile", MinetraResourceFactory.getImageIcon("clock.gif"), "Run the XQuery with profiling enabled", 0)
        {
            @Override
            protected void minetraActionPerformed(ActionEvent event) throws Exception
            {
                // The outline is replaced by a centred placeholder label for the duration of
                // profiling; the old scroll pane is dropped from the dialog entirely.
                scrollpane.removeAll();
                scrollpane.add(new JLabel("Profiling ..."));
                scrollpane.validate();
                remove(scrollpane);
                add(new JLabel("Profiling ...", JLabel.CENTER), BorderLayout.CENTER );
                validate();
                panel.profileQuery();
            }
        });
        JButton copyButton = new JButton(new MinetraAction("Copy selection", MinetraResourceFactory.getImageIcon("copy.gif"), "Copy the selected query plan node to clipboard", 0)
        {
            @Override
            protected void minetraActionPerformed(ActionEvent event) throws Exception
            {
                // getSelectedRow is -1 when nothing is selected, in which case the whole plan
                // document is copied; otherwise column 0, the tree column, holds the DOM node of
                // that row.
                int selectedRow = outline.getSelectedRow();
                if(selectedRow != -1)
                    nodeToClipboard((Node) outline.getOutlineModel().getValueAt(selectedRow, 0));
                else
                    nodeToClipboard(queryPlan);
            }
        });
        buttonsPanel.add(profileButton);
        buttonsPanel.add(copyButton);
        add(buttonsPanel, BorderLayout.NORTH);
    }

    private void createOutline()
    {
        OutlineModel model = DefaultOutlineModel.createOutlineModel(new ProfileTreeModel(), new ProfileRowModel());
        outline = new Outline(model) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column)
            {
                TableCellRenderer renderer = super.getCellRenderer(row, column);
                // Column 0 is the tree column and stays left-aligned, while every row-model column
                // holds numbers or percentages and is right-aligned.
                if(column > 0)
                    ((JLabel)renderer).setHorizontalAlignment(SwingConstants.RIGHT);
                else
                    ((JLabel)renderer).setHorizontalAlignment(SwingConstants.LEFT);
                return renderer;
            }
        };
        outline.setRenderDataProvider(new ProfileTreeRenderData());
        // With the root hidden, the top-level rows are the children of the plan's document
        // element.
        outline.setRootVisible(false);
        outline.setRowSelectionAllowed(true);
        outline.setColumnHidingAllowed(false);
        // Re-running the width split on every resize keeps the tree column taking whatever width
        // the fixed metric columns leave.
        outline.addComponentListener(new ComponentAdapter() {
            @Override
            public void 
            componentResized(ComponentEvent event) {
                adjustColumnWidths();
            }
        });
        // expandAll needs the outline field already assigned, since it calls outline.expandPath.
        expandAll();
        scrollpane = new JScrollPane(outline);
        add(scrollpane, BorderLayout.CENTER);
        // Before the dialog is laid out, the outline's width is 0, so the tree column's share is
        // only meaningful once the resize listener fires with a real width.
        adjustColumnWidths();
    }

    public void queryFinished(Document profiledQueryPlan)
    {
        // JDialog.setLayout applies to the content pane, so this is the BorderLayout set in the
        // constructor; the centre may be the profiling label, an earlier "No profile obtained"
        // label or an earlier scroll pane, and it is removed so the new component replaces it
        // rather than competing for the same slot.
        Component center = ((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        if(center != null)
            remove(center);
        if(profiledQueryPlan == null)
        {
            add(new JLabel("No profile obtained", JLabel.CENTER), BorderLayout.CENTER);
        }
        else
        {
            setQueryPlan(profiledQueryPlan);
            // createOutline builds fresh models over the new document and adds a new scroll pane
            // in the centre slot.
            createOutline();
        }
        validate();
    }

    private  void adjustColumnWidths()
    {
        JTableHeader header=outline.getTableHeader();
        int availableWidth = outline.getWidth();

        TableCellRenderer defaultHeaderRenderer = null;
        if (header != null) 
        {
            defaultHeaderRenderer = header.getDefaultRenderer();
        }

        TableColumnModel columns = outline.getColumnModel();
        // Starts at 1 to skip the tree column, which instead receives the leftover width.
        for (int i = 1; i < columns.getColumnCount(); i++) 
        {
            TableColumn column = columns.getColumn(i);
            TableCellRenderer renderer = column.getHeaderRenderer();
            if (renderer == null)
            {
                renderer = defaultHeaderRenderer;
            }
            if (renderer != null)
            {
                // Each metric column is pinned to its header's preferred width, both as preferred
                // and minimum, so headers such as "ms elapsed" are never truncated.
                Component c = renderer.getTableCellRendererComponent(outline, column.getHeaderValue(), false, false, -1, i);
                int preferredWidth = c.getPreferredSize().width; 

                availableWidth -= preferredWidth;
                column.setPreferredWidth(preferredWidth);
                column.setMinWidth(preferredWidth);
            }   
        }
        // For example, a 900 px outline with five 80 px headers leaves 900 - 400 = 500 px for the
        // tree column; a smaller outline can make this value negative.
        columns.getColumn(0).setPreferredWidth(availableWidth);
    }

    private void expandAll()
    {
        Element element = queryPlan.getDocumentElement();
        TreePath root = new TreePath(element);
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            expandSingle(root, childNodes.item(i));
        }
    }

    /**
     * Walks down from the given path depth-first and calls expandPath with the full path of every
     * node that has no children, so each branch is opened down to its leaves.
     */
    void expandSingle(TreePath parent, Node element)
    {
        TreePath path = parent.pathByAddingChild(element);
        NodeList children = element.getChildNodes();
        if (children.getLength() == 0)
        {
            outline.expandPath(path);
        }
        else
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                expandSingle(path, children.item(i));
            }
        }
    }

    /**
     * Reads an integer metric for a node: an element carrying the attribute (looked up with no
     * namespace) yields its parsed value, an element without it yields the sum over its child
     * nodes, and any non-element node such as text yields 0. For example, an element with no
     * accumulatedTime whose two child elements carry 3 and 5 gives 8.
     */
    private int getIntegerAttribute(Node node, String name)
    {
        if(node.getNodeType() != Node.ELEMENT_NODE)
            return 0;
        Element element = (Element) node;
        NamedNodeMap attrs = element.getAttributes();
        Node attribute = attrs.getNamedItemNS(null, name);
        if (attribute != null)
            return Integer.valueOf(attribute.getNodeValue());
        int sum = 0;
        NodeList childNodes = element.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); i++)
        {
            Node child =  childNodes.item(i);
            sum += getIntegerAttribute(child, name);
        }
        return sum;
    }

    private void nodeToClipboard(Node node)
    {
        LSSerializer serializer;
        // A Document has no owner document, so its own implementation is used; any other node goes
        // through its owner document.
        if(node.getNodeType() == Node.DOCUMENT_NODE)
            serializer = ((DOMImplementationLS)((Document) node).getImplementation()).createLSSerializer();
        else
            serializer = ((DOMImplementationLS) node.getOwnerDocument().getImplementation()).createLSSerializer();
        // "format-pretty-print" is the standard DOM Level 3 Load and Save parameter for an
        // indented output.
        serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        String doc = serializer.writeToString(node);

        StringSelection selection = new StringSelection(doc);
        // The selection serves as both the contents and the ClipboardOwner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Supplies the tree column's label for each DOM node; colours and tooltips are left to the
     * outline's defaults.
     */
    class ProfileTreeRenderData implements RenderDataProvider
    {
        @Override
        public Color getBackground(Object object)
        {
            return null;
        }

        @Override
        public String getDisplayName(Object object)
        {
            Node node = (Node) object;
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                // Element labels are HTML: the element name, followed by its remaining attributes
                // in dark grey italics.
                StringBuilder res = new StringBuilder("<html>");
                res.append(node.getNodeName());
                NamedNodeMap attributes = node.getAttributes();
                if(attributes.getLength() > 0)
                    res.append(" <font color='darkgray'><i>");
                for(int i = 0; i < attributes.getLength(); i ++)
                {
                    Node attr = attributes.item(i);
                    String name = attr.getNodeName();
                    // The three metric attributes are left out of the label because they already
                    // appear as numeric columns.
                    if(!PAGES_READ.equals(name) && !ACCUMULATED_TIME.equals(name) && !VALUES.equals(name))
                    {
                        res.append(" ");
                        res.append(name);
                        res.append("=");
                        res.append(attr.getNodeValue());
                    }
                }
                // This test matches the one that opened the font tag, so the tag is closed even
                // when every attribute was filtered out.
                if(attributes.getLength() > 0)
                    res.append("</i></font>");
                return res.append("</html>").toString();
            }
            // Non-element nodes, such as text, show their raw node value.
            return node.getNodeValue();
        }

        @Override
        public Color getForeground(Object object)
        {
            return null;
        }

        @Override
        public Icon getIcon(Object object)
        {
            return MinetraResourceFactory.getImageIcon("blank.gif");
        }

        @Override
        public String getTooltipText(Object object)
        {
            return null;
        }

        @Override
        public boolean isHtmlDisplayName(Object object)
        {
            return true;
        }
    }

    /**
     * Read-only tree model that presents the DOM directly, with the plan's document element as
     * root and DOM child order as tree order.
     */
    class ProfileTreeModel implements TreeModel
    {

        @Override
        public Object getChild(Object parent, int index)
        {
            Node node = (Node) parent;
            return node.getChildNodes().item(index);
        }

        @Override
        public int getChildCount(Object parent)
        {
            Node node = (Node) parent;
            return node.getChildNodes().getLength();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            // Returns -1 for null arguments, or when the child is not found among the parent's
            // children, as the TreeModel contract asks.
            if (parent == null || child == null)
                return -1;
            Node node = (Node) parent;
            Node childNode = (Node) child;
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                // isSameNode compares node identity, not content, so two equal sibling elements
                // still get distinct indexes.
                if (children.item(i).isSameNode(childNode))
                    return i;
            }
            return -1;
        }

        @Override
        public Object getRoot()
        {
            return queryPlan.getDocumentElement();
        }

        @Override
        public boolean isLeaf(Object node)
        {
            // Any child node, including a text or whitespace node, makes a node a branch.
            return !((Node) node).hasChildNodes();
        }

        /**
         * The model never fires events or records listeners; a new plan is shown by building a new
         * outline in queryFinished instead of changing this model.
         */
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
     * The two arrays are parallel and their order must match the cases in
     * ProfileRowModel.getValueFor; percentage columns are strings because the " %" suffix is
     * appended.
     */
    private static final Class<?>[] COLUMN_TYPES = {Integer.class, String.class, Integer.class, String.class, Integer.class};
    private static final String[] COLUMN_HEADERS = {"ms elapsed", "elapsed %", "# pages", "pages %", "# values"};

    class ProfileRowModel implements RowModel
    {

        @Override
        public Class<?> getColumnClass(int column)
        {
            return COLUMN_TYPES[column];
        }

        @Override
        public int getColumnCount()
        {
            return COLUMN_TYPES.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return COLUMN_HEADERS[column];
        }

        @Override
        public Object getValueFor(Object object, int column)
        {
            // Column indexes here are row-model indexes 0 to 4, one less than the outline's column
            // numbers, because the tree column comes first in the outline.
            Node node = (Node) object;
            switch(column)
            {
                case 0:
                    return getIntegerAttribute(node, ACCUMULATED_TIME);
                case 1:
                    // The percentage is truncated, not rounded: 40 ms of a 200 ms total gives
                    // (int)(40 / 200.0 * 100) = 20, shown as "20 %".
                    return (int)(getIntegerAttribute(node, ACCUMULATED_TIME) / totalTime * 100) + " %";
                case 2:
                    return getIntegerAttribute(node, PAGES_READ);
                case 3:
                    return (int)(getIntegerAttribute(node, PAGES_READ) / totalPages * 100) + " %";
                case 4:
                    return getIntegerAttribute(node, VALUES);
                default:
                    // Unreachable through getColumnCount, which reports exactly the five handled
                    // columns.
                    throw new IllegalArgumentException("unknown column #" + column);
            }
        }

        @Override
        public boolean isCellEditable(Object object, int column)
        {
            return false;
        }

        @Override
        public void setValueFor(Object object, int column, Object value)
        {
            // Never called through the outline, because isCellEditable rejects every cell.
            throw new UnsupportedOperationException();
        }
    }
}
