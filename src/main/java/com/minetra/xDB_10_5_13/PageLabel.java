/*
 * Holds a label stored in page data that can be recreated with the same label value in another
 * document.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.PageData;

class PageLabel extends LabelBase {
    PageLabel(PageData pageData, int index) {
        super(pageData, index);
    }

    PageLabel copyTo(DomLibraryChild document) {
        return createLabel(document, getLabel());
    }

}
