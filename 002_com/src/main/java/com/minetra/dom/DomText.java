package com.minetra.dom;

import com.minetra.core.parser.MinetraDocumentHandler;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.kernel.Page;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The base class of text and CDATA section nodes, stored plain or compressed.
 */
public abstract class DomText extends DomCharacterData implements Text {

    /**
     * How a text node made from another one stores its content: plain, compressed, or (DEFAULT)
     * as the node it is made from.
     */
    enum CompressAction {
        PLAIN,
        COMPRESS,
        DEFAULT;
    }

    DomText(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Makes a new node of this node's kind (text or CDATA) in <code>document</code>, holding
     * <code>value</code>, stored as <code>action</code> says.
     */
    abstract DomText createTextNode(DomDocument document, String value, CompressAction action);

    /**
     * Whether the content is more than whitespace in element content (the stored flag).
     */
    abstract boolean getNotElementContentWhitespace();

    abstract void setNotElementContentWhitespace(boolean value);

    public boolean isElementContentWhitespace() {
        return !getNotElementContentWhitespace();
    }

    public void setElementContentWhitespace(boolean value) {
        setNotElementContentWhitespace(!value);
    }

    /**
     * Keeps the first <code>offset</code> characters here and moves the rest into a new node of
     * the same kind, inserted right after this one.
     */
    public Text splitText(int offset) {
        String text = getNodeValue();
        if (text == null || text.length() <= offset || offset < 0) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index size error in splitText");
        }
        String leftValue = text.substring(0, offset);
        String rightValue = text.substring(offset);
        setNodeValue(leftValue);
        DomText rightText = createTextNode(getOwnerDomDocument(), rightValue, CompressAction.DEFAULT);
        DomNode parent = getParentNode();
        if (parent != null) {
            parent.insertBefore(rightText, getNextSibling());
        }
        return rightText;
    }

    /**
     * A text copy is made in the kind of storage the callback asks for (as this one without a
     * callback); it has no children to copy.
     */
    public DomNode doCloneNode(boolean deep, DomDocument document, MinetraNodeCallbackIf callback) {
        if (callback == null) {
            return createTextNode(document, getNodeValue(), CompressAction.DEFAULT);
        }
        boolean compress = MinetraDocumentHandler.isCompressNode(getParentNodeInternal(), getNodeType(), callback);
        return createTextNode(document, getNodeValue(), compress ? CompressAction.COMPRESS : CompressAction.PLAIN);
    }

    public String getStringValue() {
        return getData();
    }

    /**
     * The first node of the run of logically adjacent text nodes (entity references looked
     * through) that this node belongs to.
     */
    private DomNode firstTextSibling() {
        DomNode node = this;
        while (true) {
            DomNode previous = node.getPreviousSibling();
            if (previous == null) {
                previous = node.getParentNode();
                if (previous == null || previous.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
                    return node;
                }
            } else {
                DomNode child;
                while (previous.getNodeType() == Node.ENTITY_REFERENCE_NODE && (child = previous.getLastChild()) != null) {
                    previous = child;
                }
            }
            switch (previous.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    node = previous;
                    break;
                default:
                    return node;
            }
        }
    }

    /**
     * The next text node of the run after <code>node</code>, or null at its end.
     */
    private static DomNode nextTextNode(DomNode node) {
        while (true) {
            DomNode next = node.getFirstChild();
            if (next == null) {
                while ((next = node.getNextSibling()) == null) {
                    node = node.getParentNode();
                    if (node == null || node.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
                        return null;
                    }
                }
            }
            switch (next.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return next;
                case Node.ENTITY_REFERENCE_NODE:
                    node = next;
                    break;
                default:
                    return null;
            }
        }
    }

    public final String getWholeText() {
        DomNode node = firstTextSibling();
        StringBuilder buf = new StringBuilder();
        if (node.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
            buf.append(node.getNodeValue());
        }
        for (node = nextTextNode(node); node != null; node = nextTextNode(node)) {
            buf.append(node.getNodeValue());
        }
        return buf.toString();
    }

    /**
     * 1 for text, 2 for an entity reference that holds only text (or nothing), 0 for anything
     * else; an entity reference that mixes text with other nodes cannot be replaced.
     */
    private static int textSiblingKind(DomNode node) {
        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return 1;
            case Node.ENTITY_REFERENCE_NODE:
                int result = 2;
                for (DomNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    switch (textSiblingKind(child)) {
                        case 0:
                            if (result == 2) {
                                return 0;
                            }
                            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Entity reference node is readonly");
                        case 1:
                            result = 1;
                            break;
                        default:
                            break;
                    }
                }
                return result;
            default:
                return 0;
        }
    }

    /**
     * Replaces the run of adjacent text this node belongs to with one node holding
     * <code>content</code> (this node, unless it is read-only); returns null for empty content.
     */
    public final Text replaceWholeText(String content) {
        DomNode first;
        for (first = firstTextSibling(); textSiblingKind(first) == 2; first = first.getNextSibling()) {
            // leading entity references without text stay
        }
        DomNode next = first.getNextSibling();
        DomNode last = next;
        while (next != null) {
            int replace = textSiblingKind(next);
            if (replace == 0) {
                break;
            }
            next = next.getNextSibling();
            if (replace == 1) {
                last = next;
            }
        }
        final DomNode parent = first.getParentNode();
        if (parent != null) {
            next = first;
            do {
                DomNode n = next.getNextSibling();
                parent.removeChild(next);
                next = n;
            } while (last == null ? next != null : !last.equals(next));
        }
        if (content == null || content.length() == 0) {
            return null;
        }
        DomText result;
        if (getReadOnly()) {
            result = createTextNode(getOwnerDomDocument(), content, CompressAction.DEFAULT);
        } else {
            result = this;
            setNodeValue(content);
        }
        if (parent != null) {
            parent.insertBefore(result, last);
        }
        return result;
    }
}
