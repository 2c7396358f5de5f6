/*
 * Settings of one sub path in a multi-path index: a set of SubPathOptions flags, an int type and a
 * float score boost.
 */
package com.minetra.index.interfaces;

import java.io.Serializable;
import java.util.Set;

public interface MinetraSubPathIf extends Serializable {

    enum SubPathOptions {
        VALUE_COMPARISON,
        RETURNING_CONTENTS,
        FULL_TEXT_SEARCH,
        LEADING_WILDCARD,
        INCLUDE_DESCENDANTS,
        COMPRESS,
        ENUMERATE_REPEATING_ELEMENTS,
        START_END_MARKERS,
        SORTABLE
    }

    Set<SubPathOptions> getOptions();

    void setType(int options);

    int getType();

    void setScoreBoost(float scoreBoost);

    float getScoreBoost();

}
