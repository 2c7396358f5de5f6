package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Collection;
import java.util.List;

/**
 * Used by XQuery Full-Text to enable use of thesauri in queries.
 */
public interface MinetraThesaurusHandlerIf {
    /**
     * Return type enum for Terms.
     */
    enum TermsType {
        /**
         * SINGLE goes with SingleTerm.getValue() and PHRASE with PhraseTerms.getValues().
         * getTermType() tells a caller which subinterface a Terms can be cast to. Adding constants
         * at the end keeps the existing ordinal() values.
         */
        SINGLE, PHRASE
    }

    /**
     * Interface for classes which represent terms.
     */
    interface Terms {
        /**
         * Return TermType of this Terms.
         * @return TermType
         */
        TermsType getTermType();
    }

    /**
     * Interface for classes which represent single terms.
     */
    interface SingleTerm extends Terms {
        /**
         * Return value of term.
         * @return term value
         */
        String getValue();
    }

    /**
     * Interface for classes which represent phrases.
     */
    interface PhraseTerms extends Terms {
        /**
         * Return value of phrase.
         * @return phrase
         */
        List<String> getValues();
    }

    /**
     * Interface for classes that represent terms from a thesaurus.
     */
    interface ThesaurusTerm {
        /**
         * Return value of the term, either term or phrase.
         * @return term or phrase
         */
        String getValue();
        /**
         * Return the relevance weight.
         * @return weight
         */
        float getWeight();
    }

    /**
     * Test if the thesaurus exists.
     *
     * @param library library that owns the thesaurus
     * @param thesaurusName name of the thesaurus
     * @return true iff thesaurus with given name exists in library
     */
    boolean thesaurusExists(MinetraLibraryIf library, String thesaurusName);

    /**
     *
     * Return the terms from a thesaurus.
     *
     * Result is ordered by relevance (highest to lowest), limited by the given weight, and the size of the result. 
     *
     * @param library library that owns the thesaurus
     * @param relationship name of the thesaurus relationship from which the terms are returned
     * @param basis the terms from which you want to do the search
     * @param wildCardExpressionMatch a wildcard string in which you can use '?' (wildcard for any single character)
     *                                or '*' (wildcard string of any length). Only the terms that match this expression will be included in the result.
     * @param maxNumberOfResults the maximum number of results returned
     * @param minimumRelevanceWeight the minimum weight
     * @param uniqueResultsNoWeight if true don't compute weights
     * @return matching terms from thesaurus, limited by weight and number of results and sorted by weight if computed.
     */
    Collection<ThesaurusTerm> getTermsFromThesaurus(MinetraLibraryIf library, String relationship, Collection<Terms> basis,
                                                         String wildCardExpressionMatch, int maxNumberOfResults, int minimumRelevanceWeight,
                                                         boolean uniqueResultsNoWeight);
}
