package com.minetra.core.index.fts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.dom.interfaces.MinetraNodeIf;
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
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Tokenizes plain text and also turns a node tree into entries keyed by path, each carrying
 * positioned tokens.
 */
public final class MinetraStandardAnalyzer extends Analyzer implements MinetraIndexWithPathsAnalyzer {
	
	private final int options;
	
	/**
	 * The default enables both options that tokenStream checks. Bits other than those two are
	 * ignored here.
	 */
	public MinetraStandardAnalyzer() {
		this(0x20000000 | 0x40000000);
	}
	
	public MinetraStandardAnalyzer(int options) {
		this.options = options;
	}
	
	@Override
	public TokenStream tokenStream(String field, Reader reader) {
		// The field name is unused, so every field gets the same chain. WeightPayloadFilter always
		// comes last, so it only sees tokens that survived stop-word removal.
		TokenStream ts = new LetterDigitTokenizer(reader);
		// 0x20000000: lower-case the tokens
		if ((options & 0x20000000) != 0) {
			ts = new LowerCaseFilter(ts);
		}
		// 0x40000000: filter out the standard stop words
		if ((options & 0x40000000) != 0) {
			ts = new StopFilter(true, ts, StandardAnalyzer.STOP_WORDS_SET);
		}
		return new WeightPayloadFilter(ts);
	}
	
	@Override
	public Collection<ElementEntry> tokensFromNode(String fieldName, MinetraNodeIf rootNode, MinetraNodeIf updatedOrAddedNode, MinetraIndexIf index, MinetraAnalyzer.Operation operation) {
		// Only in these two phases is updatedOrAddedNode skipped. Other operations pass null, and
		// under the equals contract null matches no child.
		boolean skipPartialTokens = operation == MinetraAnalyzer.Operation.ADD_DESCENDANT_REMOVE_PHASE || operation == MinetraAnalyzer.Operation.REMOVE_DESCENDANT_ADD_PHASE;
		
		// LinkedHashMap keeps the entries in document order
		Map<List<PathStep>, ElementEntry> result = Maps.newLinkedHashMap();
		
		// A shared path stack. Every add below is paired with a remove, so it is back to empty
		// when the walk ends.
		List<PathStep> currentPath = Lists.newArrayList();
		// A mutable counter shared through the recursion. Positions keep counting across all text
		// in the tree, and the first token gets 1.
		AtomicInteger currentPosition = new AtomicInteger();
		
		// The root entry is keyed by the empty path.
		addNode(rootNode, result, currentPath);
		
		walkNodeTree(rootNode, skipPartialTokens ? updatedOrAddedNode : null, result, currentPath, currentPosition);
		
		return ImmutableList.copyOf(result.values());
	}
	
	private void walkNodeTree(final MinetraNodeIf currentNode, final MinetraNodeIf updatedOrAddedNode, final Map<List<PathStep>, ElementEntry> contents, final List<PathStep> currentPath, final AtomicInteger currentPosition) {
		// Counts earlier siblings per QName to build 0-based indices: children a, b, a get indices
		// 0, 0, 1, which keeps the path keys unique.
		Map<QName, Integer> nrChildElements = Maps.newHashMap();
		
		// add nodes for attributes, but these don't appear in the list of child nodes
		if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
			NamedNodeMap attributes = ((Element) currentNode).getAttributes();
			for (int i = 0, l = attributes.getLength(); i < l; i++) {
				MinetraNodeIf attribute = (MinetraNodeIf) attributes.item(i);
				QName attName = attribute.getQName();
				currentPath.add(ElementEntryImpl.createPathStep(attName, PathStep.PathNodeType.ATTRIBUTE));
				
				ElementEntry entry = addNode(attribute, contents, currentPath);
				// The attribute step is popped before tokenizing because the entry already holds
				// its own copy of the path.
				currentPath.remove(currentPath.size() - 1);
				// each attribute counts its token positions on its own
				tokenize(attribute, entry.getTokens(), new AtomicInteger());
			}
		}
		
		for (MinetraNodeIf childNode = currentNode.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if (!childNode.equals(updatedOrAddedNode)) {
				// Node types other than element, text and CDATA, such as comments, add neither
				// entries nor tokens.
				switch (childNode.getNodeType()) {
					case Node.ELEMENT_NODE:
						// as soon as we hit element nodes, add these and do a recursive call to deal with that child
						QName qName = childNode.getQName();
						Integer integer = nrChildElements.get(qName);
						int nrPrevious = integer == null ? 0 : integer;
						nrChildElements.put(qName, nrPrevious + 1);
						
						currentPath.add(ElementEntryImpl.createPathStep(qName, PathStep.PathNodeType.CHILD, nrPrevious));
						addNode(childNode, contents, currentPath);
						// Recursion depth equals the element nesting depth.
						walkNodeTree(childNode, updatedOrAddedNode, contents, currentPath, currentPosition);
						currentPath.remove(currentPath.size() - 1);
						break;
					case Node.CDATA_SECTION_NODE:
					case Node.TEXT_NODE:
						// when we hit TEXT_NODES or CDATA sections collect the text and parse that to
						// tokens, the tokens refer back to the "parent" added above.
						// so add the tokens parsed from this text directly to the "parent's" list of tokens
						// if we find multiple text nodes/CDATA sections consecutively, we simply add
						// the tokens of those to the list also.
						Collection<TextToken> tokens = contents.get(currentPath).getTokens();
						// The entry for currentPath always exists because addNode ran for this
						// path first. Text tokens go only to the direct parent, never to
						// ancestors.
						tokenize(childNode, tokens, currentPosition);
						break;
				}
			}
		}
	}
	
	/**
	 * Creates an {@link ElementEntry} for this node and add it to the map. Path is copied to make sure the follow up actions of the
	 * caller do not affect the stored value.
	 */
	private ElementEntry addNode(MinetraNodeIf node, Map<List<PathStep>, ElementEntry> contents, List<PathStep> currentPath) {
		List<PathStep> copy = ImmutableList.copyOf(currentPath);
		ElementEntry elementEntry = ElementEntryImpl.createElementEntry(copy, node.getTextContent(), Lists.newArrayList());
		contents.put(copy, elementEntry);
		return elementEntry;
	}
	
	/**
	 * Breaks up the given node into text tokens and appends that to targetTokens
	 */
	private void tokenize(MinetraNodeIf node, final Collection<TextToken> targetTokens, final AtomicInteger currentPosition) {
		String value = node.getNodeValue();
		TokenStream tokenStream = tokenStream(null, new StringReader(value));
		
		CharTermAttribute termAtt = tokenStream.getAttribute(CharTermAttribute.class);
		// Without the attribute, every token advances the position by 1.
		PositionIncrementAttribute posIncrAtt = tokenStream.hasAttribute(PositionIncrementAttribute.class) ? tokenStream.getAttribute(PositionIncrementAttribute.class) : null;
		try {
			while (tokenStream.incrementToken()) {
				String term = TermTextUtil.termText(termAtt);
				int increment = posIncrAtt == null ? 1 : posIncrAtt.getPositionIncrement();
				// Because the stop filter keeps position increments, "the cat" yields only "cat",
				// at position 2.
				int position = currentPosition.addAndGet(increment);
				targetTokens.add(ElementEntryImpl.createTextToken(term, position));
			}
		} catch (IOException e) {
			// A StringReader source makes an IOException unexpected, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
