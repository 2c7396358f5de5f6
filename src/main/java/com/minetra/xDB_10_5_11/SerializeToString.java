/*
 * Serializes any input sequence to one string, optionally controlled by a serialization-parameters
 * element passed as the second argument. invoke copies each option from that element into the
 * serializer's option set via applyOptions, picks the item separator (a single space by default),
 * and calls normalize to turn the sequence into one temporary document. normalize rejects
 * attributes and function items with SENR0001, joins runs of atomic values with the separator,
 * unwraps document nodes to their children, merges adjacent text and drops empty text. The
 * document is then serialized and returned as a single string item.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.serialization.SerializationException;
import com.minetra.xquery.serialization.SerializationOptions;
import com.minetra.xquery.serialization.Serializer;
import com.minetra.xquery.serialization.SerializerFactory;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SerializeToString extends com.minetra.xquery.functions.ArgumentCheckedFunction {
    private static final SequenceType[] ARG_TYPES = new SequenceType[]{
        SequenceType.ITEM_STAR
    };
    /**
     * Signature for the two-argument call, whose second parameter is typed by the
     * serialization-parameters name in the W3C serialization namespace.
     */
    private static final SequenceType[] ARG_TYPES_WITH_OPTIONS = new SequenceType[]{
        SequenceType.ITEM_STAR,
        SequenceType.create((short) 1, new QName("http://www.w3.org/2010/xslt-xquery-serialization", "serialization-parameters"), MinetraXQueryValueIf.ANY_TYPE, (short) 3)
    };

    @Override
    public boolean acceptsArgCount(final int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ATOMIC_318;
    }

    @Override
    protected ResultSequence invoke(final ExprInfo info, final QueryContext2 context, final boolean ordered, final ResultSequence[] arguments) {
        // Required for input description and output handling
        final MinetraSessionIf session = context.getSession();
        final SerializerFactory factory = SerializerFactory.create();
        final Serializer serializer = factory.getSerializer();
        final ResultSequence input = arguments[0];
        // Options stay null in the one-argument call, so the serializer receives null options and
        // the separator falls back to a space.
        SerializationOptions options = null;

        // Parse the serialization parameters
        if (arguments.length == 2) {
            options = serializer.getOptions();
            final ResultSequence inputOptions = arguments[1];
            final XQueryValue inputOptionsValue = inputOptions.nextItem();
            // Only the first item of the second argument is read, and an empty or non-node value
            // leaves the serializer's default options in place.
            if (inputOptionsValue != null && inputOptionsValue.isNode()) {
                applyOptions(info, inputOptionsValue.getDomNode(), options);
            }
        }
        Object sepObj = options != null ? options.getValue(SerializationOptions.ITEM_SEPARATOR) : null;
        // With the default, items "a", 1, "b" serialize as "a 1 b"; a separator option of ","
        // would give "a,1,b".
        final String separator = sepObj != null ? (String) sepObj : " ";
        // Normalize the input sequence
        final MinetraNodeIf node = normalize(info, input, session, separator);

        String result;
        if (node == null) {
            result = "";
        } else {
            // Serialize the normalized document
            final StringWriter resultWriter = new StringWriter();
            try {
                serializer.serialize(node, options, resultWriter);
            } catch (SerializationException se) {
                // Only the local part of the serializer's error code is passed on, and a missing
                // code gives a null code on the query error.
                String w3cCode = se.getErrorCode() != null ? se.getErrorCode().getLocalPart() : null;
                throw new MinetraXQueryErrorException(info, w3cCode, se.getMessage());
            }
            result = resultWriter.toString();
        }

        // Create the result
        return new OnceIterator(info, context) {
            private boolean atEnd;

            @Override
            public XQueryValue getSingleItem() {
                // atEnd makes the string the sole item: the first call returns it, and every later
                // call returns null.
                if (!atEnd) {
                    atEnd = true;
                    return new StringValue(result);
                }
                return null;
            }
        };
    }

    private MinetraNodeIf normalize(final ExprInfo info, final ResultSequence input, final MinetraSessionIf session, final String separator) {
        final DomDocument doc = (DomDocument) session.createTemporaryDocument();
        XQueryValue value = input.nextItem();
        // Empty input returns the fresh temporary document with no children.
        if (value == null) {
            return doc;
        }
        // Sequence normalization into the temporary document
        List<Object> sequences2 = new ArrayList<Object>();
        // Holds the current run of adjacent atomic values joined so far, or null when the last
        // item was a node.
        String currentString = null;
        for (; value != null; value = input.nextItem()) {
            if (value.isNode()) {
                MinetraNodeIf node = value.getDomNode();
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    throw new MinetraXQueryErrorException(info, "SENR0001", "It is an error if an item in sequence normalization is an attribute node");
                }
                //When node follows, add the currentString as textnode
                if (currentString != null) {
                    sequences2.add(doc.createTextNode(currentString));
                    currentString = null;
                }
                //Special case: documents children are added
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    // Only direct children are collected here; they are deep-copied into the
                    // result document when it is built below.
                    MinetraNodeIf child = node.getFirstChild();
                    while (child != null) {
                        sequences2.add(child);
                        child = child.getNextSibling();
                    }
                } else {
                    sequences2.add(node);
                }
            } else if (value.isFunction()) {
                throw new MinetraXQueryErrorException(info, "SENR0001", "It is an error if an item in sequence normalization is a function item");
            } else {
                final String stringValue = value.asString();
                //Apply separates to adjacent string values, so up until a Node or the end we set currentString
                if (currentString != null) {
                    // For example "a", "b", "c" become "a b c", while "a", an element, "b" become
                    // two separate texts with no separator, since a node ends the run.
                    StringBuffer sb = new StringBuffer();
                    sb.append(currentString);
                    sb.append(separator);
                    sb.append(stringValue);
                    currentString = sb.toString();
                } else {
                    currentString = stringValue;
                }
            }
        }
        if (currentString != null) {
            sequences2.add(doc.createTextNode(currentString));
        }
        List<Node> sequences = new ArrayList<Node>();
        //Merge adjacent non-empty textnodes
        Text lastTextNode = null;

        for (Object s: sequences2) {
            if (s instanceof Text) {
                Text textNode = (Text)s;
                //Empty text nodes are filtered out
                if (!"".equals(textNode.getData())) {
                    if (lastTextNode != null) {
                        lastTextNode.setData(lastTextNode.getData() + textNode.getData());
                    } else {
                        // A text node from another document is copied into the temporary document
                        // before it can become lastTextNode, so later merges via setData never
                        // change the input's own text.
                        if (!doc.equals(textNode.getOwnerDocument())) {
                            textNode = (Text) doc.createTextNode(textNode.getData());
                        }
                        sequences.add(textNode);
                        lastTextNode = textNode;
                    }
                }
            } else {
                // A non-text node breaks the run, so text on either side stays in separate nodes.
                lastTextNode = null;
                sequences.add((Node)s);
            }
        }

        //Construct the normalized doc
        for (Node node : sequences) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                final DomNode text;
                // Texts already owned by the temporary document are appended as they are; any
                // others are imported first.
                if (node.getOwnerDocument().equals(doc)) {
                    text = (DomNode) node;
                } else {
                    text = doc.importNode(node, true);
                }
                doc.appendChild(text);
            } else {
                final DomNode importedNode = doc.importNode(node, true);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Elements go through appendChildAllowingDoubleDocElem so that several
                    // top-level elements, which a plain DOM document accepts only one of, can sit
                    // side by side.
                    doc.appendChildAllowingDoubleDocElem(importedNode);
                } else {
                    doc.appendChild(importedNode);
                }
            }
        }
        return doc;
    }

    /**
     * Reads each direct child of the parameters element. Elements in the serialization namespace
     * name an option by local name and give its value in a value attribute, e.g. an indent child
     * with value "yes" sets indent to "yes". An unknown name or a value the options reject raises
     * SEPM0017, and other children such as whitespace text are skipped.
     */
    private void applyOptions(final ExprInfo info, final MinetraNodeIf root, final com.minetra.xquery.serialization.SerializationOptions options) {
        MinetraNodeIf child = root.getFirstChild();
        while (child != null) {
            if (child.getNodeType() != Node.ELEMENT_NODE || !"http://www.w3.org/2010/xslt-xquery-serialization".equals(child.getNamespaceURI())) {
                //Really ok (may be whitespace)
            } else {
                final MinetraElementIf optionElem = (MinetraElementIf) child;
                // The option QName carries no namespace, so options are looked up by bare local
                // name.
                final QName optionName = new QName(optionElem.getLocalName());
                if (!options.isSupported(optionName)) {
                    throw new MinetraXQueryErrorException(info, "SEPM0017", "Unsupported option: " + optionElem.getLocalName());
                } else {
                    final String value = optionElem.getAttribute("value");
                    if (!options.isValidValue(optionName, value)) {
                        throw new MinetraXQueryErrorException(info, "SEPM0017", "Cannot set value \"" + value + "\" for option: \"" + optionElem.getLocalName() + "\"");
                    } else {
                        options.setValue(optionName, value);
                    }
                }
            }
            child = child.getNextSibling();
        }
    }

    @Override
    public SequenceType[] getSignatures(final int nargs) {
        // Any count other than one gets the options signature.
        return (nargs == 1) ? ARG_TYPES : ARG_TYPES_WITH_OPTIONS;
    }
}
