/*
 * Keeps, per session, a map from schema documents to their generated DTD text, where a null value
 * marks a document whose text must be regenerated on the next read. Reads fall back to the string
 * stored on the document itself. When locks are downgraded or the session is released, the current
 * text of each DTD document in the map is written back to that stored string, and a downgrade also
 * empties the map.
 */
package com.minetra.dom.as;

import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.HashMap;
import java.util.Map;

final class DtdStringCache extends SessionLocal<HashMap<DomSchemaDocument, String>> {
	private static final DtdStringCache INSTANCE = new DtdStringCache();

	private DtdStringCache() { }

	static String getDtdString(DomSchemaDocument doc) {
		Session session = doc.getSession();
		
		HashMap<DomSchemaDocument,String> map = INSTANCE.get(session);
		if (map != null && map.containsKey(doc)) {
			String dtd = map.get(doc);
			if (dtd == null) {
				dtd = doc.toDtdStringInternal();
				map.put(doc, dtd);
			}
			return dtd;
		} else {
			String dtd = doc.getCachedDtdString();
			if (dtd == null) {
				invalidate(doc); // first invalidate the DTD to save the computed one in the cache
				// Invalidate has just put the key in the map, so this call takes the first branch
				// and regenerates the text, recursing at most once.
				return getDtdString(doc);
			} else {
				return dtd;
			}
		}
	}

	static void invalidate(DomSchemaDocument doc) {
		Session session = doc.getSession();
		
		HashMap<DomSchemaDocument,String> map = INSTANCE.get(session);
		if (map == null) {
			map = new HashMap<>();
			INSTANCE.set(session, map);
		}
		// Storing null rather than removing the key makes getDtdString regenerate the text instead
		// of reading the document's stored copy.
		map.put(doc, null);
	}

	static void deleteSchemaDocument(DomSchemaDocument doc) {
		Session session = doc.getSession();
			
		HashMap<DomSchemaDocument,String> map = INSTANCE.get(session);
		if (map != null) {
			map.remove(doc);
		}
	}

	@Override
	protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
		cacheChangedSchemaDocuments(session);
		clear(session);
	}

	@Override
	protected void onRelease(Session session) {
		cacheChangedSchemaDocuments(session);
	}

	private void cacheChangedSchemaDocuments(Session session) {
		if (session.getReadOnlyMode()) {
			return;
		}
		
		HashMap<DomSchemaDocument, String> map = get(session);
		if (map == null) {
			return;
		}

		for (Map.Entry<DomSchemaDocument, String> entry : map.entrySet()) {
			DomSchemaDocument doc = entry.getKey();
			if (doc.isDTDDocument()) {
				String dtd = entry.getValue();
				if (dtd == null) {
					dtd = doc.toDtdStringInternal();
				}
				doc.setCachedDtdString(dtd);
			}
		}
	}
}
