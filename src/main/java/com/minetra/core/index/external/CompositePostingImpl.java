package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of the composite posting tree. A leaf holds a values list and an inner node holds
 * children. Further nodes hang off each child through the sibling link and are not in the children
 * list.
 */
public class CompositePostingImpl implements CompositePostingInternal{
		private static final long serialVersionUID = 8784867849105154244L;
		private final CompositePostingNode parent ;
		private CompositePostingImpl sibling;
		private List<CompositePostingImpl> children;
		private final List<Object> values;
		private final int valueIndex;
		private final int ftIndex;
		private final int  nComponents;
		private final int childPosition;
		
		/**
		 * construct a composite index posting
		 * @param parent parent node
		 * @param isLeaf if inner or leaf node
		 * @param componentPosition component position of full text in composite index
		 * @param ftIndex index of the full text component in the composite factor vector
		 * @param nComponents number of components in the composite factor
		 * @param childPosition index of child in children vector of the parent node
		 */
		public CompositePostingImpl(CompositePostingInternal parent,boolean isLeaf,int componentPosition,int ftIndex,int nComponents,int childPosition){
			// The full-text component must be one of the nComponents components, so ftIndex ranges
			// from 0 to nComponents-1.
			assert ftIndex <= nComponents -1;
			this.parent=parent;
			this.nComponents = nComponents;
			this.ftIndex=ftIndex;
			// Leaf status is fixed here: isLeaf is true exactly when values is non-null. addValue
			// and addValues therefore need a leaf, because values is null on inner nodes.
			if (isLeaf){
				this.values = new ArrayList<Object>();
			}else{
				this.values = null;
			}
			this.valueIndex = componentPosition;
			this.childPosition = childPosition;
		}
		
		public CompositePostingNode getParent() {
			return this.parent;
		}
		
		public CompositePostingNode getNextSibling() {
			return this.sibling;
		}
		
		public List<CompositePostingImpl> getChildren() {
			return this.children;
		}
		
		public int getComponentIndex() {
			return this.valueIndex;
		}
		
		public List<Object> getValues() {
			return this.values;
		}
		
		/**
		 * replaces the child at the given index, or appends it if the list is shorter
		 */
		public void setChild(CompositePostingImpl composite, int index) {
			if (this.children == null){
				this.children = new ArrayList<CompositePostingImpl>();
			}
			// Only an existing slot is replaced. Any larger index appends at the end instead. For
			// example, with 2 children, index 5 lands at position 2.
			if (this.children.size() >= index+1){
				this.children.set(index, composite);
			}else{
				this.children.add(composite);
			}
		}
		
		public void setNextSibling(CompositePostingImpl composite) {
			this.sibling = composite;
		}
		
		@Override
		public String toString(){
			if (values != null){
				return "leaf:" + values.toString() + "";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			if (children != null){
				for (CompositePostingNode child : children){
				    if (!child.isLeaf()){
				        sb.append("[");
				    }
					sb.append(child.toString());
					sb.append(",");
					// do the siblings
					CompositePostingNode sibling = child.getNextSibling();
					while (sibling != null){
                        sb.append(sibling.toString());
                        sb.append(",");
                        sibling = sibling.getNextSibling();
					}
	                if (!child.isLeaf()){
	                    sb.append("]");
	                }
				}
			}
			sb.append("]");
			return sb.toString();
		}
		
		public void addValue(Object value){
			if (value != null){
				this.values.add(value);
			}
		}
		
		public void addValues(Collection<?> value){
			if (value != null){
				this.values.addAll(value);
			}
		}

		public boolean isLeaf(){
			return this.values != null;
		}

		/**
		 * removes the given node from the child list of the parent
		 * or from the sibling chain of that child.
		 * Note: only the last child in the list or one of its siblings can be removed
		 * @param composite the node to remove
		 * @param childNumber index of the last child in the child list
		 * @return null if the child at childNumber itself was removed; otherwise the
		 * sibling that preceded the removed node
		 */
        public CompositePostingImpl removeChild(CompositePostingImpl composite, int childNumber) {
            // Only the last child or its sibling chain may be touched, so childNumber must be the
            // last index.
            assert childNumber == children.size() -1;
            CompositePostingImpl child = children.get(childNumber);
            if (child == composite){
                children.remove(children.indexOf(composite));
                return null;
            } else {
                while (child.sibling != null){
                    if (child.sibling == composite){
                        break;
                    } 
                    child = child.sibling;
                }
                assert child.sibling == composite;
                // Cutting this link detaches composite together with every sibling after it in the
                // chain.
                child.sibling = null;
                return child;
            }
            
        }

		@Override
		public int getFtIndex() {
			return ftIndex;
		}

		@Override
		public int getNComponents() {
			return nComponents;
		}

		public int getChildNumber() {
			return childPosition;
		}

	}
