/*
 * Keeps, per session, a map from each DtdDocument to its DTD text, where a null value marks a
 * document whose text must be rebuilt. getDtd builds and memoizes text for marked documents and
 * reads the stored string field for the rest. When a session's locks are downgraded or it is
 * released, each DTD entry's text is written back with setString, unless the session is read-only.
 */
package com.minetra.dom.storage;

import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.HashMap;
import java.util.Map;

final class DtdStringCache extends SessionLocal<HashMap<DtdDocument, String>> {
    private final static DtdStringCache INSTANCE = new DtdStringCache();

    private DtdStringCache() {
    }

    static String getDtd(DtdDocument doc) {
        Session session = doc.getSession();
        HashMap<DtdDocument, String> map = INSTANCE.getValue(session);
        // If the stored field is null, the document is marked so that the recursive call takes the
        // build path below.
        if (map == null || !map.containsKey(doc)) {
        	String dtd = doc.getStringField();
        	if(dtd == null) {
        	    markPending(doc);  // to prevent infinite recursion
                return getDtd(doc);
        	}
        	return dtd;
        }
        String dtd = map.get(doc);
        if (dtd == null) {
            dtd = doc.buildDtdString();
            map.put(doc, dtd);
        }
        return dtd;
    }

    static void markPending(DtdDocument doc) {
        Session session = doc.getSession();
        HashMap<DtdDocument, String> map = INSTANCE.getValue(session);
        if (map == null) {
            map = new HashMap<DtdDocument, String>();
            INSTANCE.setValue(session, map);
        }
        map.put(doc, null);
    }
    
    static void unmark(DtdDocument doc) {
        Session session = doc.getSession();
        HashMap<DtdDocument, String> map = INSTANCE.getValue(session);
        if (map != null) {
            map.remove(doc);
        }
    }

    @Override
    protected void onLocksDowngrade(Session session, boolean downgradeLocks) {
        flushDtds(session);
        // After flushing, the session's map is dropped, so later reads fall back to the stored
        // strings.
        removeValue(session);
    }

    @Override
    protected void onRelease(Session session) {
        flushDtds(session);
    }

    private void flushDtds(Session session) {
        if (session.getReadOnlyMode()) {
            return;
        }
        HashMap<DtdDocument, String> map = getValue(session);
        if (map == null) {
            return;
        }
        for (Map.Entry<DtdDocument, String> entry : map.entrySet()) {
            DtdDocument doc = entry.getKey();
            if (doc.isDtd()) {
                String dtd = entry.getValue();
                if (dtd == null) {
                    dtd = doc.buildDtdString();
                }
                doc.setString(dtd);
            }
        }
    }
}
