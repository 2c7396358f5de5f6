/*
 * Builds a full text index over metadata entries. Each entry's text is tokenized by a Lucene
 * analyzer, and the tokens are expanded into term variants that keep their positions. The
 * resulting posting is stored under the entry's reference, together with the highest position and
 * a date range. indexValue feeds a bulk creator, while indexChange applies an add or remove
 * directly to the index. Option bits decide phrase positions, text length, start and end token
 * flags and leading wildcard support.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.PostingSimple;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

class MetadataFullTextIndex
  extends BaseIndexEntry
  implements FullTextIndexable
{
  /**
   * Created on first use and then reused by this instance.
   */
  private Analyzer analyzer;
  
  MetadataFullTextIndex(Page page, int slot)
  {
    super(page, slot);
  }
  
  static MetadataFullTextIndex create(DomLibraryChild context, String name, int options, String keyName, String analyzerClassName, MinetraExternalIndexConfigurationIf plugin)
  {
    // Setting 0x4000000 marks new indexes as not using legacy positions; the plugin configuration
    // is serialized into the record.
    MetadataFullTextIndex index = 
      create(context, 10, name, options | 0x4000000, keyName, analyzerClassName, serializeConfig(plugin));
    

    index.initialize(context, context.getSegmentRef(), plugin, false);
    return index;
  }
  




  int getValueType()
  {
    return 0;
  }
  
  boolean hasPosition()
  {
    return (getOptions() & MinetraIndexIf.FTI_SUPPORT_PHRASES) != 0;
  }
  
  public boolean isPathKeyed() {
    return (getOptions() & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0;
  }
  
  boolean hasTextLength()
  {
    return (getOptions() & MinetraIndexIf.FTI_SUPPORT_SCORING) != 0;
  }
  
  private boolean usesLegacyPositions() {
    // Indexes whose options lack 0x4000000 collect terms in legacy position mode.
    return (getOptions() & 0x4000000) == 0;
  }
  
  private Analyzer createAnalyzer() {
    String analyzerClassName = getAnalyzerClassName();
    if (analyzerClassName == null) {
      // Without a named analyzer class, the standard analyzer is built from this index's options.
      return new MinetraStandardAnalyzer(getOptions());
    }
    return FullTextIndex.newAnalyzer(getSession(), analyzerClassName);
  }
  
  public Analyzer getAnalyzer() {
    if (this.analyzer == null) {
      this.analyzer = createAnalyzer();
    }
    return this.analyzer;
  }
  
  FTSpecBase getFtSpec() {
    return new FTSpecBase(getOptions(), getAnalyzerClassName());
  }
  
  TokenStream tokenize(String text) {
    Reader reader = new StringReader(text);
    Analyzer analyzer = getAnalyzer();
    try {
      // The analyzer gets a null field name; an IOException from it is rethrown as
      // MinetraAnalyzerIOException.
      return analyzer.tokenStream(null, reader);
    } catch (IOException e) {
      throw new MinetraAnalyzerIOException();
    }
  }
  
  private void indexEntry(MetadataEntry entry, String key, IndexCreator creator, MinetraIndex.ChangeType change, ComparableRange<Date> dateRange) {
    int maxPos = 0;
    List<TermWithPosition> terms = null;
    // Both paths below store the posting under this reference.
    long pageAndSlot = MetadataIndex.getEntryValue(entry);
    // A removal from an externally optimizable index needs no terms
    boolean fillPosting = !isExternalOptimizable() || change != MinetraIndex.ChangeType.REMOVE;
    if (fillPosting) {
      // When filling is skipped, terms stays null and maxPos stays 0.
      terms = Lists.newArrayList();
      boolean legacy = usesLegacyPositions();
      TokenStream tokenstream = tokenize(key);
      // collectTerms starts at position 0 and returns the highest position it assigned, which is
      // passed on with the posting.
      maxPos = 
        com.minetra.core.index.fts.TermWithPositionCollector.collectTerms(tokenstream, terms, legacy, 0, isPathKeyed());
      boolean wildcard = getAllowLeadingWildcard();
      

      List<TermWithPosition> terms2 = Lists.newArrayList();
      // Each token may expand into several variants; every variant keeps the token's position and
      // its shifted flag.
      for (TermWithPosition twp : terms) {
        int pos = twp.getPosition();
        for (String s : FullTextIndex.termVariants(twp.getToken(), wildcard)) {
          if (twp.isShifted()) {
            terms2.add(new TermWithPosition(s, pos, true));
          } else {
            terms2.add(new TermWithPosition(s, pos));
          }
        }
      }
      terms = terms2;
    }
    PostingSimple cp = new PostingSimple(terms);
    // Without a creator the change is applied to the live index with the given change type; a
    // creator only inserts, so the change type is not used there.
    if (creator == null) {
      applyPostingInRange(cp, pageAndSlot, maxPos, dateRange, change);
    } else {
      creator.insertKeyWithLengthAndDate(cp, pageAndSlot, maxPos, dateRange);
    }
  }
  
  void indexValue(IndexCreator creator, String key, MetadataEntry value, ComparableRange<Date> range)
  {
    indexEntry(value, key, creator, MinetraIndex.ChangeType.ADD, range);
  }
  
  void indexChange(MetadataEntry entry, MinetraIndex.ChangeType add, ComparableRange<Date> range)
  {
    // The entry's own value is the text indexed, while indexValue takes the text as a separate
    // argument.
    String key = entry.getValue();
    indexEntry(entry, key, null, add, range);
  }
  
  public int getType()
  {
    return 9;
  }
  
  public String toString() {
    return "Metadata full text index [" + getKeyName() + "]";
  }
  

  public Iterator<XQueryValue> filterResults(Iterator<XQueryValue> result, FtsIndexAccess query)
  {
    // Results pass through unfiltered.
    return result;
  }
  
  public boolean getAllowLeadingWildcard() {
    return (getOptions() & MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH) != 0;
  }
  
  String getTypeName()
  {
    return "metadatafulltextindex";
  }
  



  public MinetraIndex.IndexDescriptor createElementBuilder()
  {
    return new FullTextElementBuilder(this);
  }
  
  public ElementResolver getElementResolver() {
    // A new builder is made on each call.
    return createElementBuilder();
  }
  
  private static final class FullTextElementBuilder extends MetadataIndex.MetadataElementBuilder {
    private FullTextElementBuilder(MetadataFullTextIndex index) {
      super(index);
    }
    
    public MinetraElementIf toElement(MinetraDocumentIf doc)
    {
      MinetraElementIf elem = super.toElement(doc);
      // Text flags are added to the element the metadata builder produced.
      writeTextFlags(elem);
      return elem;
    }
  }
}
