package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

public abstract class EditOperation extends StoredObject {

    static final int TYPE_REMOVE = 1;
    static final int TYPE_INSERT_AFTER = 2;
    static final int TYPE_INSERT_APPEND = 3;


    EditOperation(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Maps a stored type code to its operation class. An unknown code throws MinetraException with
     * code 2, naming the page and slot.
     */
    static EditOperation create(final Page page, final int slot, final int type) {
        switch (type) {
            case TYPE_REMOVE:
                return new RemoveEditOperation(page, slot);
            case TYPE_INSERT_AFTER:
                return new InsertAfterOperation(page, slot);
            case TYPE_INSERT_APPEND:
                return new StoredValueHandle(page, slot);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown operation type " + type
                                                                + " (page: " + page.getPageId()
                                                                + " slot: " + slot + ")");
        }
    }


    /**
     * The type code is read from the stored record at this page and slot before the matching
     * subclass is built.
     */
    static EditOperation read(final Page page, final int slot) {
        final int type = getTypeByte(page, slot);
        return create(page, slot, type);
    }

    abstract String getPosition();

    abstract void setPosition(String position);

    /**
     * Applies this edit operation to the given document
     */
    public abstract void apply(DomDocument document);


    /**
     * Method to find the position of a certain DomNode in it's document
     */
    public static String positionOf(final DomNode node) {

        // A null node gives "". resolvePosition turns a path with no steps back into the context
        // node itself, and "/" behaves the same way.
        if (node == null) {
            return "";
        }
        final DomDocument owner = node.getOwnerDomDocument();
        if (owner == null) {
            return "/";
        } else {
            return buildPosition(node, owner);
        }
    }

    /**
     * Similar to positionOf(Node) with an additional parameter to specify the node
     * the position is relative to.
     */
    public static String buildPosition(DomNode node, final DomNode contextnode) {
        // Each step records the 1-based index among all siblings of every kind, and the path is
        // built leaf-first by prepending. For example, the second child of the first child gives
        // "/node()[1]/node()[2]". contextnode must be an ancestor of node, and at least one step
        // is always written.
        final StringBuilder result = new StringBuilder();
        do {
            int i = 1;
            DomNode prev;
            while ((prev = node.getPreviousSibling()) != null) {
                node = prev;
                i++;
            }
            result.insert(0, "/node()[" + i + "]");
            node = node.getParentNode();
        } while (!contextnode.equals(node));
        return result.toString();
    }

    /**
     * Returns the node on the given position within the DomTree represented
     * by the Nodecontext
     */
    public static DomNode resolvePosition(String nodeposition, final DomNode contextNode) {
        final StringTokenizer tokenizer = new StringTokenizer(nodeposition, "/");
        DomNode nodePointer = contextNode;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            final int index = token.indexOf('[');
            // A step "name[i]" selects the i-th match counting from 1. A step without brackets
            // selects the first match.
            if (index > -1) {
                final String elementname = token.substring(0, index);
                final int childcount = Integer.parseInt(token.substring(index + 1,
                        token.indexOf(']')));
                if (elementname.equals("text()")) {
                    // special handling for TextNodes
                    nodePointer = nodePointer.getFirstChild();
                    int i = 0;
                    if (nodePointer.getNodeType() == Node.TEXT_NODE) {
                        i++;
                    }
                    // i counts text children seen so far, and the loop stops on the childcount-th
                    // one.
                    while (!(i >= childcount && nodePointer.getNodeType() == Node.TEXT_NODE)) {
                        nodePointer = nodePointer.getNextSibling();
                        if (nodePointer.getNodeType() == Node.TEXT_NODE) {
                            i++;
                        }
                    }
                } else if (elementname.equals("node()")) {
                    // getChildAt is zero-based, while the path index is one-based.
                    nodePointer = nodePointer.getChildByIndex(childcount - 1);
                } else {
                    nodePointer = firstChildNamed(nodePointer, elementname);
                    for (int i = 1; i < childcount; i++) {
                        nodePointer = nextSiblingNamed(nodePointer, elementname);
                    }
                }
            } else {
                if (token.equals("text()")) {
                    // first textnode
                    nodePointer = nodePointer.getFirstChild();
                    while (nodePointer.getNodeType() != Node.TEXT_NODE) {
                        nodePointer = nodePointer.getNextSibling();
                    }
                } else {
                    nodePointer = firstChildNamed(nodePointer, token);
                }
            }
        }
        return nodePointer;
    }

    /**
     * Method to return the first child in the given nodecontext of the DomTree
     * that's name matches the given nodename.
     * Returns null if no child with that name is found.
     */
    private static DomNode firstChildNamed(final DomNode node, final String name) {
        DomNode nodePointer = node;
        nodePointer = nodePointer.getFirstChild();
        while (nodePointer != null) {
            // A doctype node whose name matches is skipped here; nextSiblingNamed has no such
            // check.
            if (nodePointer.getNodeName().equals(name) && nodePointer.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                return nodePointer;
            }
            nodePointer = nodePointer.getNextSibling();
        }
        return null;
    }

    /**
     * Method to return the first siblingnode of the given node that's name matches the
     * given nodename.
     * Returns null if no child with that name is found
     */
    private static DomNode nextSiblingNamed(final DomNode node, final String name) {
        DomNode nodePointer = node;
        nodePointer = nodePointer.getNextSibling();
        while (nodePointer != null) {
            if (nodePointer.getNodeName().equals(name)) {
                return nodePointer;
            }
            nodePointer = nodePointer.getNextSibling();
        }
        return null;
    }

    /**
     * Copies this EditOperation to the given document so that it represents
     * the same edit.
     */
    abstract EditOperation copy(DomDocument document);

    abstract void rename(Namebase oldNamebase);

    void delete() {
        this.deletePersistentObject();
    }

    abstract void clearInternalSubset();

    abstract long storagePages();

    abstract void collectPages(BasicPagesList pages);

    abstract boolean validate(final ReportPrinter rp);
}
