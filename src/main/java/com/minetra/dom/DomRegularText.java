/*
 * Uncompressed text node held in a page slot. Both factories share one path, and createTextNode
 * returns a compressed text node for COMPRESS or a regular document text node otherwise, so
 * derived nodes stay text rather than CDATA.
 */
package com.minetra.dom;

import com.minetra.kernel.Page;

public class DomRegularText extends DomRegularTextStore {

    DomRegularText(Page page, final int slot) {
        super(page, slot);
    }

    static DomRegularText createRegularText(DomDocument document, String content) {
        return createDomRegularText(document, 1, true, content);
    }

    static DomRegularText createRegularText(DomDocument document, char[] content, int len) {
        return createRegularText(document, new String(content, 0, len));
    }

    @Override
    DomText createTextNode(DomDocument document, String value, DomText.CompressAction choice) {
        if (choice == DomText.CompressAction.COMPRESS) {
            return DomCompressedText.createCompressedText(document, value);
        } else {
            return document.createTextNode(value);
        }
    }
}
