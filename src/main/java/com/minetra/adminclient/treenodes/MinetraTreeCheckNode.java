package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.resources.MinetraResourceFactory;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree node with a checkbox: checking a node cascades the state to all descendants, and nodes
 * checked through an ancestor become non-editable.
 */
abstract public class MinetraTreeCheckNode extends DefaultMutableTreeNode 
{  
    public interface MinetraTreeUserObjectIf
    {
        boolean isDetachable();
        
        String getName();
    }
  
    private boolean hasDetachableDescendants;//Does this node has descendants that can be checked.
    private boolean checkboxEditable;//needs update based on selected state
    private boolean isSelected;//needs update based on selection of other nodes and state

    protected MinetraTreeCheckNode(MinetraTreeUserObjectIf userObject, boolean hasDetachableDescendants, boolean checkboxEditable)
    {
        super(userObject);
        this.hasDetachableDescendants=hasDetachableDescendants;
        this.checkboxEditable=checkboxEditable;
    }
    
    protected boolean hasDetachableDescendants()
    {
        return this.hasDetachableDescendants;
    }
    
    protected void setHasDetachableDescendants(boolean hasDetachableDescendants)
    {
        this.hasDetachableDescendants=hasDetachableDescendants;
    }
    
    protected boolean isCheckboxEditable()
    {
        return this.checkboxEditable;
    }
    
    protected void setCheckboxEditable(boolean checkboxEditable)
    {
        this.checkboxEditable=checkboxEditable;
    }
    
    public MinetraTreeUserObjectIf getMinetraTreeUserObject()
    {
        // The cast relies on the constructor accepting only an MinetraTreeUserObjectIf.
        return (MinetraTreeUserObjectIf) this.getUserObject();
    }

    /**
     * The node passing isTopSelected true stays editable; descendants reached by recursion get
     * false and turn grey. Editability changes only for detachable nodes. When the state already
     * matches, children are not visited.
     */
    public void setSelected(boolean expectedSelected, boolean isTopSelected) 
    {
    	if (this.isSelected != expectedSelected){
	    if (((MinetraTreeUserObjectIf) this.getUserObject()).isDetachable()){	
			if (expectedSelected) {//a node is checked
				if (isTopSelected) {//top selected is editable, but all its children must be un-editable
					this.checkboxEditable=true;
				}
				else {//checked through an ancestor, so un-editable
					this.checkboxEditable=false;
				}
			}
			else {//unchecked nodes are editable again
				this.checkboxEditable=true;
			}
	    }
	    if (children != null) {
	        // Every child must be an MinetraTreeCheckNode or this cast throws.
	        for (Object child : children)
	        {
	        	((MinetraTreeCheckNode) child).setSelected(expectedSelected, false);
	        }
	    }
	    this.isSelected = expectedSelected;
    	}
	    else {
	        // Covers a child that was already checked before its ancestor was checked.
	        if (this.isSelected && !isTopSelected)// a node selected through an ancestor must be un-editable (grey)
	        	this.checkboxEditable=false;
	    }	      
    }

    public boolean isSelected() 
    {
        return isSelected;
    }

    public boolean isEditable() 
    {
        return this.checkboxEditable;
    }

    public ImageIcon getIcon() 
    {
        return MinetraResourceFactory.getImageIcon("folder16.png");
    }

    public ImageIcon getExpandedIcon() 
    {
        return MinetraResourceFactory.getImageIcon("folderopen16.png");
    }

    /**
     * Collects (selected) nodes recursively where selection halts.
     * 
     * @param selectedCollection The collection that will contain the collected nodes.
     */
    public void collectTopSelectedNodes(Collection<MinetraTreeCheckNode> selectedCollection)
    {
        // Recursion stops at a selected node because its descendants are selected with it.
        if (this.isSelected())
        {
            selectedCollection.add(this);
        }
        else
        {
            Enumeration<?> en = this.children();
            while (en.hasMoreElements())
            {
                ((MinetraTreeCheckNode) en.nextElement()).collectTopSelectedNodes(selectedCollection);
            }
        }
    }
    
    /**
     * Toggles the selection of a MinetraTreeCheckNode when the user clicks on it.
     */
    public static class NodeSelectionListener extends MouseAdapter 
    {
        private final JTree    tree;

        public NodeSelectionListener(JTree tree) 
        {
            super();
            this.tree = tree;
            
        }

        @Override
        public void mouseClicked(MouseEvent e) 
        {
            int x = e.getX();
            int y = e.getY();
            
            int row = tree.getRowForLocation(x, y);
            TreePath path = tree.getPathForRow(row);

            // Outside any row getRowForLocation returns -1 and getPathForRow gives null, so such
            // clicks toggle nothing.
            if (path != null) 
            {
                MinetraTreeCheckNode node = (MinetraTreeCheckNode) path.getLastPathComponent();
                // Non-detachable or greyed nodes ignore the click but are still repainted.
                if (node.getMinetraTreeUserObject().isDetachable() && node.isEditable())
                {
                    boolean isSelected = !(node.isSelected());
                    node.setSelected(isSelected, true);
                }
                ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
            }

            if (row == 0) 
            {
                tree.revalidate();
                tree.repaint();
            }  
            // nodeChanged covers only the clicked node, so this refreshes descendants changed by
            // the cascade.
            tree.updateUI();
        }
    }
}
