/*
 * Turns text into tokens in two ways. As a Lucene analyzer, createComponents chains a
 * letter-and-digit tokenizer, optional lower-case and stop-word filters chosen by option bits, and
 * a weight filter. tokensFromNode walks a DOM subtree and builds one entry per element or
 * attribute path, filling each entry with tokens from that same analyzer. Element text shares one
 * running position counter across the whole walk, while each attribute starts its own.
 */
package com.minetra.core.index.fts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.interfaces.ElementEntryImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class MinetraStandardAnalyzer extends Analyzer implements MinetraIndexWithPathsAnalyzer {

    /**
     * Bit flags read by createComponents: 0x20000000 enables lower-casing and 0x40000000 enables
     * stop-word removal; no other bits are read here.
     */
    private final int options;

    public MinetraStandardAnalyzer() {
        // lower case conversion and stop word removal
        this(0x20000000 | 0x40000000);
    }

    public MinetraStandardAnalyzer(int options) {
        // tokenize asks for a stream with a null field name, which MinetraReuseStrategy never
        // caches, so each call there builds new components.
        super(new MinetraReuseStrategy());
        this.options = options;
    }

    @Override
    public TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer source = new TermCharTokenizer(reader);
        TokenStream tok = source;

        if ((options & 0x20000000) != 0) {
            // convert terms to lower case
            tok = new LowerCaseFilter(Version.LUCENE_45, tok);
        }

        // Runs after lower-casing, so with both bits set, terms are lower-cased before they are
        // matched against the stop set.
        if ((options & 0x40000000) != 0) {
            tok = new StopFilter(Version.LUCENE_45, tok, StandardAnalyzer.STOP_WORDS_SET);
        }

        tok = new TokenWeightFilter(tok);
        return new TokenStreamComponents(source, tok);
    }

    @Override
    public Collection<ElementEntry> tokensFromNode(String fieldName, MinetraNodeIf node, MinetraNodeIf updatedNode,
            MinetraIndexIf index, MinetraAnalyzer.Operation operation) {
        // In these two phases the updated node and its whole subtree are left out of the walk; in
        // every other operation updatedNode is not passed on.
        boolean skip = operation == MinetraAnalyzer.Operation.ADD_DESCENDANT_REMOVE_PHASE
                || operation == MinetraAnalyzer.Operation.REMOVE_DESCENDANT_ADD_PHASE;

        Map<List<PathStep>, ElementEntry> result = Maps.newLinkedHashMap();
        List<PathStep> currentPath = Lists.newArrayList();
        AtomicInteger currentPosition = new AtomicInteger();

        // The root gets an entry under the empty path before the walk, so text directly under it
        // has an entry to add tokens to.
        addNode(node, result, currentPath);
        walkNodeTree(node, skip ? updatedNode : null, result, currentPath, currentPosition);
        return ImmutableList.copyOf(result.values());
    }

    private void walkNodeTree(MinetraNodeIf node, MinetraNodeIf updatedNode, Map<List<PathStep>, ElementEntry> result,
            List<PathStep> currentPath, AtomicInteger currentPosition) {
        // Per-name counts give each element step its index among same-named siblings; the second
        // <b> under a node gets index 1.
        Map<QName, Integer> counts = Maps.newHashMap();

        if (node.getNodeType() == MinetraNodeIf.ELEMENT_NODE) {
            NamedNodeMap attrs = ((Element) node).getAttributes();
            for (int i = 0, length = attrs.getLength(); i < length; i++) {
                MinetraNodeIf attr = (MinetraNodeIf) attrs.item(i);
                QName qName = attr.getQName();
                currentPath.add(ElementEntryImpl.createPathStep(qName, PathStep.PathNodeType.ATTRIBUTE));
                // The attribute entry sits under the element path plus one attribute step, which
                // is popped right after so the child loop sees the element path again.
                ElementEntry entry = addNode(attr, result, currentPath);
                currentPath.remove(currentPath.size() - 1);
                // A fresh counter per attribute numbers its tokens 1, 2, ... regardless of the
                // element text around it.
                tokenize(attr, entry.getTokens(), new AtomicInteger());
            }
        }

        for (MinetraNodeIf child = node.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (child.equals(updatedNode))
                continue;

            switch (child.getNodeType()) {
            case MinetraNodeIf.ELEMENT_NODE:
                QName qName = child.getQName();

                Integer countObject = counts.get(qName);
                int count = (countObject == null) ? 0 : countObject;
                counts.put(qName, count + 1);

                currentPath.add(ElementEntryImpl.createPathStep(qName, PathStep.PathNodeType.CHILD, count));
                addNode(child, result, currentPath);
                // currentPath works as a stack: each level pushes its step before recursing and
                // pops it after, so it holds the parent path again on return.
                walkNodeTree(child, updatedNode, result, currentPath, currentPosition);
                currentPath.remove(currentPath.size() - 1);
                break;
            case MinetraNodeIf.TEXT_NODE:
            case MinetraNodeIf.CDATA_SECTION_NODE:
                // The lookup with the live list finds the stored immutable copy because lists
                // compare element by element; tokens are appended after those of earlier text of
                // the same element.
                Collection<TextToken> tokens = result.get(currentPath).getTokens();
                tokenize(child, tokens, currentPosition);
                break;
            default:
            }
        }
    }

    private ElementEntry addNode(MinetraNodeIf node, Map<List<PathStep>, ElementEntry> result, List<PathStep> currentPath) {
        // The copy is needed because currentPath keeps changing; putting an equal path again
        // replaces the earlier entry.
        List<PathStep> copy = ImmutableList.copyOf(currentPath);
        ElementEntry elementEntry = ElementEntryImpl.createElementEntry(copy, node.getTextContent(), Lists.<TextToken> newArrayList());
        result.put(copy, elementEntry);
        return elementEntry;
    }

    private void tokenize(MinetraNodeIf node, Collection<TextToken> targetTokens, AtomicInteger currentPosition) {
        String value = node.getNodeValue();
        TokenStream ts = null;

        try {
            ts = tokenStream(null, new StringReader(value));
            CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
            PositionIncrementAttribute posIncrAtt = ts.hasAttribute(PositionIncrementAttribute.class) ? ts
                    .getAttribute(PositionIncrementAttribute.class) : null;
            ts.reset();

            while (ts.incrementToken()) {
                String term = TermAttributeUtil.getTerm(termAtt);
                int increment = (posIncrAtt == null) ? 1 : posIncrAtt.getPositionIncrement();
                // addAndGet places the first token at counter + 1; a fresh counter gives "red
                // green blue" positions 1, 2, 3, and a zero increment repeats the previous
                // position.
                int position = currentPosition.addAndGet(increment);
                targetTokens.add(ElementEntryImpl.createTextToken(term, position));
            }
            ts.end();
        } catch (IOException e) {
            throw new MinetraAnalyzerIOException();
        } finally {
            if (ts != null) {
                try {
                    ts.close();
                } catch (IOException e) {
                    throw new MinetraAnalyzerIOException();
                }
            }
        }
    }
}
