/*
 * Gives the compressed-text helpers a node's session, owner id, inline byte area and first
 * external page id.
 */
package com.minetra.dom;

import com.minetra.kernel.Session;

interface CompressedNode {

	Session getSession();

	long getOwnerId();

	int getInlineCapacity();
	
	int getInlineLength();
	
	int readInline(int offset, byte[] buf, int off, int len);

	long getFirstPageId();

	void setFirstPageId(long pageId);
	
	void writeInline(byte[] buf, int off, int len);
}
