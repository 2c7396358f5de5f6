package com.minetra.core.parser;

import com.google.common.base.Objects;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentConfiguration;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.xs.MinetraDOMErrorHandlerWrapper;
import com.minetra.dom.xs.MinetraXSDOMErrorHandler;
import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * This schema grammar pool matches by target namespace. The public id of each description holds
 * the schema id used for lookups by document.
 */
public class MinetraGrammarPoolInternal extends XMLGrammarPoolImpl {
  
  @Override
  public void cacheGrammars(String grammarType, Grammar[] grammars) {
    // Only XML Schema grammars are stored. Calls with any other type change nothing.
    if (grammarType.equals(XMLGrammarDescription.XML_SCHEMA)) {
        for (int i = 0; i < grammars.length; i++) {
            Grammar grammar = grammars[i];
            XSDDescription descr = (XSDDescription)grammar.getGrammarDescription();
            //
            // The public id is used as the schema id when caching grammar from a DomDocument
            //
            String schemaId = MinetraXSSchemaLocator.getSchemaId(descr);            
            // The public id is overwritten before caching so that retrieveGrammar(String,
            // Collection, DomCatalog) can find the grammar by schema id.
            descr.setPublicId(schemaId);
        }
        super.cacheGrammars(grammarType, grammars);
    }
  }
  
  public Grammar retrieveGrammar(XMLGrammarDescription desc) {
    // Non-schema descriptions never match, which also keeps equals from casting a foreign
    // description.
    if (!(desc instanceof XSDDescription)) {
      return null;
    }
    XSDDescription xs = (XSDDescription) desc;
    // if there's no TNS, then don't bother checking;
    // we don't know anything about no-namespace grammar,
    // so there will never be a match
    if (xs.getTargetNamespace() == null) return null;
    return super.retrieveGrammar(desc);
  }
  
  /**
   * The base pool uses this for lookups, and both arguments must be XSDDescription. Two
   * descriptions with namespaces match on target namespace alone.
   */
  public boolean equals(XMLGrammarDescription desc1, XMLGrammarDescription desc2) {
    XSDDescription xs1 = (XSDDescription) desc1;
    XSDDescription xs2 = (XSDDescription) desc2;
    String ns1 = xs1.getTargetNamespace();
    String ns2 = xs2.getTargetNamespace();
    boolean nullTNS = (ns1 == null ) && (ns2 == null);
    // No target namespace: only return true if the
    // publicId's are the same
    if (nullTNS) {
        String id1 = MinetraXSSchemaLocator.getSchemaId(xs1);
        String id2 = MinetraXSSchemaLocator.getSchemaId(xs2);
        if ((id1 != null) && (id2 != null)) {
            return id1.equals(id2);
        } else {
            return true;
        }
    }        
    
    if (ns1 ==  ns2) {
        return true;
    }
    // Here at most one namespace is null, which Objects.equal treats as unequal.
    return   Objects.equal(ns1, ns2);
  }

  public Grammar[] retrieveInitialGrammarSet(java.lang.String grammarType){
    // Xerces asks for this set when validation starts. Returning none means grammars reach a
    // parser only through lookups by description.
    return new Grammar[0];
  }

  public Grammar[] retrieveGrammarSet(java.lang.String grammarType){
    // The base class's initial set is the full pool contents. It is exposed under this name
    // because the override above returns nothing.
    return super.retrieveInitialGrammarSet(grammarType);
  }

  public Grammar getXSGrammar(String namespaceURI) {
    XSDDescription desc = new XSDDescription();
    desc.setTargetNamespace(namespaceURI);
    // The description carries only the namespace, so equals decides the match on namespace.
    return getGrammar(desc);
  }
  
  /**
   * The result holds the cached grammars whose public id equals one of schemaIds, in id order. A
   * length below schemaIds.size() tells getGrammar that some grammar is missing.
   */
  public Grammar[] retrieveGrammar(String grammarType, Collection<String> schemaIds, DomCatalog catalog) {
    Grammar[] grammars = retrieveGrammarSet(grammarType);
    int numSchemaIds = schemaIds.size();
    Grammar[] result = new Grammar[numSchemaIds];
    int resultIndex = 0;
    Iterator<String> schemaIdIterator = schemaIds.iterator();    
    while (schemaIdIterator.hasNext()) {
        String currentSchemaId = schemaIdIterator.next();
        for (int index = 0; index < grammars.length; ++index) {
            if (currentSchemaId != null) {
                XSDDescription descr = (XSDDescription)grammars[index].getGrammarDescription();
                if (currentSchemaId.equals(descr.getPublicId())) {
                    result[resultIndex] = grammars[index];
                    ++resultIndex;
                } else {
                    // A cached grammar with the same target namespace but another schema id is
                    // removed, so the next parse replaces it.
                    DomSchemaDocument schemaDoc = catalog.getSchemaDocumentById(currentSchemaId, true);
                    if (schemaDoc != null) {
                        String namespace = schemaDoc.getTargetNamespace();
                        if (Objects.equal(namespace, descr.getTargetNamespace())) {
                            //
                            // Target namespace is the same but the schemaId doesn't match
                            // We might have (invalidated) schema information stored in the cache
                            // and therefore we should remove the entry.
                            //
                            removeGrammar(descr);
                        }
                    }
                }
            }
        }
    }
    // Strip unused elements
    if (resultIndex < result.length) {
        // This makes a trimmed copy. For example, 3 ids with 2 matches give an array of length 2
        // with no null slots.
        Grammar[] newResult = new Grammar[resultIndex];
        for (int index = 0; index < resultIndex; ++index) {
            newResult[index] = result[index];
        }
        result = newResult;
    }
    return result;
  }
  
    
    public void removeGrammar(String grammarType, DomDocument document) {
      Grammar[] grammars = retrieveGrammar(grammarType, document.getSchemaIds(), document.getCatalog());
      for (int index = 0; index < grammars.length; index++) {
          Grammar grammar = grammars[index];
          if (grammar != null) {
              removeGrammar(grammar.getGrammarDescription());
          }
      }
  }
    
  /**
   * Parse a schemaDocument (and all it's other referenced schema documents)
   * and return the Grammar (only the top level grammar)
   * @param schemaDoc Schema document
   * @return The top level Grammar
   */
  public Grammar getASGrammar(DomSchemaDocument schemaDoc) {
      String schemaId = schemaDoc.getSchemaId();
      // The schema id serves as both public and system id, and the stored document is parsed from
      // its serialized text.
      XMLInputSource inputSource = new XMLInputSource(schemaId, schemaId, null, new StringReader(
              schemaDoc.toString()), schemaDoc.getEncoding());
      Grammar grammar = null;
      try {          
          grammar = preParse(null,
                                               inputSource,
                                               schemaDoc.getDomConfig(),
                                               (DomCatalog)schemaDoc.getOwnerLibrary());
      } catch (Exception e) {
          // Any failure, including an IOException, is rethrown as MinetraException.
          throw new MinetraException(MinetraException.PARSE_ERROR, e);
      }
      return grammar;
  }
  
  public XSModel getXSModel(DomNameBaseUserNode node) {
      String targetNamespace = node.getContextNamespaceURI();
      Grammar grammar = getXSGrammar(targetNamespace);
      if (grammar == null) {
          DomDocument ownerDoc = node.getOwnerDocument();
          //
          // If there's no grammar then parse the grammar now
          //
          try {
              // This parses every schema of the owner document, which caches the results in this
              // pool, then repeats the lookup.
              getGrammar(ownerDoc);
              grammar = getXSGrammar(targetNamespace);
          } catch (Exception e) {
              DomDocumentConfiguration config= ownerDoc.getDomConfig();
              DOMErrorHandler errorHandler = config.getErrorHandler();
              // If no errorhandler is defined then transform from the Xerces exception to a MinetraException
              if (errorHandler == null) {
                  // Without a handler the failure is thrown. With one, it is reported and the
                  // method goes on, returning null if no grammar was found.
                  throw new MinetraException(MinetraException.PARSE_ERROR, e);
              } else {
                  // Report the error to the errorhandler and continue
                  errorHandler.handleError(new MinetraDOMErrorImpl(DOMError.SEVERITY_ERROR, "grammar parsing error", null, e, null, null));
               }          
          }
      }
      SchemaGrammar schemaGrammar = (SchemaGrammar)grammar;
      if (schemaGrammar != null) {
          return schemaGrammar.toXSModel();
      } else {
          return null;
      }
  }
  
  /**
   * Parse the XSModels associated with the document
   * 
   * @param schemaIds
   * @param doc
   * @return Grammar[] The parsed Grammars
   * @throws IOException
   */
  private Grammar[] preParse(Collection<String> schemaIds, DomDocument doc) throws IOException {
      // The iterator must supply exactly numGrammar ids. A slot stays null when the catalog has no
      // schema document for its id.
      int numGrammar = schemaIds.size();
      DomCatalog catalog = doc.getCatalog();
      Grammar[] result = new Grammar[numGrammar];
      Iterator<String> schemaIdIterator = schemaIds.iterator();      
      for (int index = 0; index < numGrammar; ++index) {
          String schemaId = schemaIdIterator.next();          
          DomDocument schemaDoc = catalog.getSchemaDocumentById(schemaId, true);
          if (schemaDoc != null) {
              XMLInputSource inputSource = new XMLInputSource(schemaId, 
                                                              schemaId, 
                                                              null, 
                                                              new StringReader(schemaDoc.toString()), null);
              Grammar grammar = preParse(null, inputSource, null, catalog);
              // Stamping the schema id makes the grammar findable by retrieveGrammar(String,
              // Collection, DomCatalog) on the next call.
              grammar.getGrammarDescription().setPublicId(schemaId);
              result[index] = grammar;
          }
      }
      return result;
  }
  
  /**
   * Parse an input source.  Store the grammar associated with the grammar namespace in the Grammar pool
   * @param uri
   * @param inputSource
   * @return The grammar that was parsed
   * @throws IOException
   */
  public Grammar preParse(String uri, XMLInputSource inputSource, DomConfiguration config) throws IOException {
    return preParse(uri, inputSource, config, config.getCatalog());
  }
  
  /**
   * Parse an input source.  Store the grammar associated with the grammar namespace in the Grammar pool
   * @param uri
   * @param inputSource
   * @return The grammar that was parsed
   * @throws IOException
   */
  public Grammar preParse(String uri, XMLInputSource inputSource, DomConfiguration config, DomCatalog catalog) throws IOException {
    
    XMLGrammarPreparser preparser = new XMLGrammarPreparser(new SymbolTable());
    preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
    // Registering this pool makes the preparser store the grammars it builds here.
    preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", this); //$NON-NLS-1$

    // Ensure XML Schema is enabled.
    preparser.setFeature("http://apache.org/xml/features/validation/schema", true); //$NON-NLS-1$
    // Turn on namespace processing
    preparser.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
    if (config != null) {
        if (config.getBoolean("validate")) {
            preparser.setFeature("http://xml.org/sax/features/validation", true);
        }
        config.getSchemaLocation();
    }
    // A config without an error handler leaves the preparser with none. Only a missing config gets
    // a fresh MinetraXSDOMErrorHandler.
    DOMErrorHandler errorHandler = config != null ? config.getErrorHandler() : new MinetraXSDOMErrorHandler(); 
    preparser.setEntityResolver(new MinetraXMLEntityResolver(config, catalog, errorHandler));
    if (errorHandler != null) {
        preparser.setErrorHandler(new MinetraDOMErrorHandlerWrapper(errorHandler));
    }
    // Without an input source, parse from an input source with the uri as systemId.
    if (inputSource == null) {
        // With no input source, the uri becomes the system id and the entity resolver has to
        // locate it.
        inputSource = new XMLInputSource(null, uri, null);
    }
    return preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, inputSource);
  }
  
  public Grammar[] getGrammar(DomDocument document) throws IOException {
    Collection<String> schemaIds = document.getSchemaIds();
    Grammar[] grammar = retrieveGrammar(XMLGrammarDescription.XML_SCHEMA, schemaIds, document.getCatalog());
    // If any schema id lacks a cached grammar, all schemas of the document are parsed again, not
    // just the missing ones.
    if (grammar == null || grammar.length == 0 || schemaIds.size() != grammar.length) {
        grammar = preParse(schemaIds, document);
    }
    return ( grammar != null ? grammar : new Grammar[0]);
  }
  
}
