/*
 * Implements an id lookup: each value of the first argument is split into whitespace-separated
 * tokens, and each token is resolved to an element of one document through getElementById. The
 * document comes from the optional second node argument or, without it, from the context's user
 * context node. The IdIterator constructor resolves that document once and fails early if it finds
 * none. createIterator passes the raw iterator to ExprIteratorFactory.wrap together with the
 * ordered flag.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExprIteratorFactory;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

import java.util.StringTokenizer;

public class IdFunction extends AbstractSimpleFunction {
    private static final SequenceType argumentTypes[];

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1 || argc == 2;
    }
    static class IdIterator extends ResultSequence {
        /**
         * Protected hook for the per-token lookup, so a subclass can change how a token maps to an
         * element.
         */
        protected MinetraElementIf findElementById(MinetraDocumentIf doc, String id) {
            return doc.getElementById(id);
        }
        @Override
        public final XQueryValue nextValue() {
            // Loops until a token resolves or the source ends. Tokens with no matching element are
            // skipped, so a value such as "a b" produces up to two elements, one per token. A
            // repeated token yields its element again at this level.
            do {
                if (tokenizer != null && tokenizer.hasMoreTokens()) {
                    String id = tokenizer.nextToken();
                    Object elem = findElementById(document, id);
                    if (elem != null)
                        return (XQueryValue) elem;
                    continue;
                }
                // Reached when the current value's tokens are used up or none have been started
                // yet, so the next source value is read; a null here ends the sequence.
                XQueryValue subresult = idSource.nextValue();
                if (subresult == null)
                    return null;
                tokenizer = new StringTokenizer(subresult.asString());
            } while (true);
        }
        IdIterator(ExprInfo info, XQueryContext context, ResultSequence args[]) {
            super(info, context);
            idSource = args[0];
            if (args.length == 2) {
                DomNode node = args[1].getSingleValue().asNode();
                DomDocument owner = node.getOwnerDomDocument();
                // When the owner document has no owning library, the node's ancestors are climbed
                // to the root, and a root that is not DOM node type 9 (a document node) leaves
                // document null.
                if (owner.getOwnerLibrary() == null) {
                    // only a node whose tree is rooted at a document node has a usable document
                    DomNode parent;
                    for (; (parent = node.getParentNode()) != null; node = parent);
                    document = node.getNodeType() != 9 ? null : owner;
                } else {
                    document = owner;
                }
            } else {
                // Without a second argument the context's user context node supplies the document,
                // and a missing context node raises XPDY0002.
                DomBasicLibraryChild contextNode = context.getUserContext(false);
                if (contextNode == null)
                    throw new MinetraXQueryErrorException(info, "XPDY0002", "fn:id(): context document undefined");
                document = contextNode.getOwnerDomDocument();
            }
            // Every path that ends without a document raises FODC0001 here, so nextValue can use
            // document without null checks.
            if (document == null)
                throw new MinetraXQueryErrorException(info, "FODC0001", "fn:id(): context document undefined");
        }
        private final ResultSequence idSource;
        private final MinetraDocumentIf document;
        /**
         * Null until the first source value is read; after that it holds the whitespace tokenizer
         * of the source value being consumed.
         */
        private StringTokenizer tokenizer;
        @Override
        public int getEstimatedSize() {
            return 0;
        }
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }
    @Override
    public ResultSequence createIterator(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence args[]) {
        return ExprIteratorFactory.wrap(info, context, ordered, new IdIterator(info, context, args));
    }
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    static {
        argumentTypes = (
		(new SequenceType[] {
                SequenceType.atomicType((short)318, (short)1), SequenceType.NODE_ONE
            })
		);
    }
}
