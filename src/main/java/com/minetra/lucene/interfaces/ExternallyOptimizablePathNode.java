package com.minetra.lucene.interfaces;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A node in a path, consisting of its node type and its qualified name.
 */
public class ExternallyOptimizablePathNode implements Serializable {

    private final NodeType nodeType;
    private final QName qName;

    /**
     * Labels match the XPath axis names and are used by toString below in axis::name form.
     */
    public enum NodeType {
        CHILD {
        	
        	/**
             * {@inheritDoc}
             */
            public String toString() {
                return "child";
            }
        },
        DESCENDANT {
        	
        	/**
             * {@inheritDoc}
             */
            public String toString() {
                return "descendant";
            }
        },
        DESCENDANT_OR_SELF {
        	
        	/**
             * {@inheritDoc}
             */
            public String toString() {
                return "descendant-or-self";
            }
        }
    }

    /**
     * Creates a new instance of ExternallyOptimizablePathNode.
     *
     * @param	nodeType 	type of the corresponding node in a path
     * @param	qName		qName of the corresponding node in a path.
     */
    public ExternallyOptimizablePathNode(NodeType nodeType, QName qName) {
        // Neither argument is checked for null; toString then needs a non-null nodeType.
        this.nodeType = nodeType;
        this.qName = qName;
    }

    /**
     * Returns the type of this node.
     *
     * @return	nodeType of this node.
     */
    public NodeType getNodeType() {
        return this.nodeType;
    }

    /**
     * Returns the qName of this node.
     *
     * @return	qName of this node.
     */
    public QName getQName() {
        return this.qName;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	// For example, DESCENDANT with a QName that has no namespace prints "descendant::title"; a
    	// QName with a namespace prints in QName's {uri}local form after the "::".
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.nodeType.toString()).append("::").append(this.qName);
    	return sb.toString();
    }

}
