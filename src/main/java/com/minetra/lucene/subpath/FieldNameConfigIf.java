package com.minetra.lucene.subpath;

import com.minetra.index.interfaces.MinetraSubPathIf;

/**
 * Provides configuration for a query. That includes the {@link MinetraSubPathIf}
 * and fieldnames.
 */
public interface FieldNameConfigIf {

    /**
     * Suffixes appended to the base field name after TEXT_TOKEN_SPLIT, for example "title" becomes
     * "title txt" and "title tkn".
     */
    public static final String VALUE = "txt";
    public static final String TOKEN = "tkn";

    public static final String REVERSED = "_rvs";

    /**
     * Separator between the fieldname and the value or token suffix.
     */
    public static final char TEXT_TOKEN_SPLIT = ' '; // = 0x20

    /**
     * Returns the base fieldname.
     */
    public String getFieldName();

    /**
     * Returns fieldname for value
     */
    public String getValueFieldName();

    /**
     * Returns fieldname for tokenization.
     */
    public String getTokenFieldName();

    
    /** Returns {@link MinetraSubPathIf} for this component.
     */
    public MinetraSubPathIf getPathConfig();

    /**
     * Path used for score customization and as the returnable path when facet pattern match is
     * off.
     */
    String getXPath();
  
}
