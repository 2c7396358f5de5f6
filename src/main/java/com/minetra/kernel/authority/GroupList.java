/*
 * Looks up, counts, creates and removes group elements in the database's user document. Lookups by
 * name or id go through the document's "groupname" and "groupid" indexes. Creation appends a new
 * group element under the document element and bumps a counter attribute there. Each element found
 * is wrapped in a fresh GroupImpl, so callers get new wrapper objects rather than cached ones.
 * Changes need the session to pass checkAdministrator; reads do not.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.kernel.DatabaseImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The class %xhive% uses internally to get information about and to manage
 * groups.
 *
 *
 * @see User
 * @minetra.level internal
 */
public final class GroupList implements MinetraGroupListIf {

    /**
     * Source of both the session and the user document; every call fetches the document from it
     * again.
     */
    private final DatabaseImpl database;

    /**
     * @param database
     */
    public GroupList(final DatabaseImpl database) {
        this.database = database;
    }

    /**
     * return the session on which this GroupList was created.
     *
     * @minetra.level internal
     */
    @Override
    public MinetraSessionIf getSession() {
        return database.getSession();
    }

    private DomDocument getDocument() {
        return database.getUserDocument();
    }

    /**
     * get the group with the given name.
     *
     * @param name of the desired group.
     * @return then named group if it exists, null otherwise
     * @minetra.level internal
     */
    public GroupImpl getGroupByName(final String name) {
        // A null name yields null without consulting the index.
        if (name == null) {
            return null;
        }
        final MinetraIndexIf index = getDocument().getIndexList().getIndex("groupname");
        final Node node = index.getNodeByKey(name);
        // Nodes found in the groupname index are treated as group elements, hence the cast.
        return (node == null) ? null : new GroupImpl((DomElement) node);
    }

    @Override
    public MinetraGroupIf getGroup(String groupname) {
        return getGroupByName(groupname);
    }

    /**
     * get the group with the given id.
     *
     * @param id of the desired group.
     * @return then group with the given id if it exists, null otherwise
     * @minetra.level internal
     */
    public GroupImpl getGroupById(final int id) {
        final MinetraIndexIf index = getDocument().getIndexList().getIndex("groupid");
        final Node node = index.getNodeByKey(id);
        return (node == null) ? null : new GroupImpl((DomElement) node);
    }

    /**
     * test whether the group with the given name exists.
     *
     * @param name of the desired group.
     * @return true if the named group exists, false otherwise
     * @minetra.level internal
     */
    @Override
    public boolean hasGroup(final String name) {
        // Same groupname index lookup as getGroupByName, but it builds no GroupImpl.
        MinetraIndexIf index = getDocument().getIndexList().getIndex("groupname");
        Node node = index.getNodeByKey(name);
        if (node != null) {
            return true;
        }
        return false;
    }

    /**
     * @minetra.level internal
     */
    private void checkModificationAuthority() {
        getDocument().getSession().checkAdministrator();
    }

    /**
     * remove a group from the user/group database
     *
     * @param group the group to be removed.
     * @minetra.level internal
     */
    @Override
    public void removeGroup(MinetraGroupIf group) {
        checkModificationAuthority();
        // Authority is checked before the cast; only GroupImpl instances pass the cast, and any
        // other MinetraGroupIf fails with ClassCastException.
        GroupImpl g = (GroupImpl) group;
        g.remove();
    }

    /**
     * check if a new name can be added. throw an exception if there is some problem.
     * @param name
     * @minetra.level internal
     */
    private void checkName(final String name) {
        // A null, empty or already used name is rejected before the document changes, so addGroup
        // writes nothing for a rejected name.
        Assert.paramNotNull(name, "name");
        Assert.paramNotEmpty(name, "name");
        if (hasGroup(name)) {
            throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, name);
        }
    }

    /**
     * adds a group to the user/group database
     *
     * @param groupname of the new group (which must not yet exist)
     * @return the new group.
     * @minetra.level internal
     */
    @Override
    public MinetraGroupIf addGroup(final String groupname) {
        // Order matters: authority and name are checked before the counter is incremented, so a
        // rejected call leaves the stored id unchanged.
        checkModificationAuthority();
        checkName(groupname);

        final DomDocument document = getDocument();
        final DomElement docelem = document.getDocumentElement();

        // the document element keeps the last assigned group id
        Attr groupid = docelem.getAttributeNodeNS(null, "groupid");
        // Example: if the attribute holds "7", the new group gets id 8 and the attribute is
        // rewritten to "8", so this code does not hand out the ids of removed groups again. The
        // attribute must exist and hold an integer, or the call fails.
        int id = Integer.parseInt(groupid.getValue()) + 1;
        groupid.setValue(String.valueOf(id));

        DomElement elem = GroupImpl.createGroup(document, groupname, id);
        docelem.appendChild(elem);

        return new GroupImpl(elem);
    }

    /**
     * returns the number of groups in the database.
     *
     * @return the number of groups.
     * @minetra.level internal
     */
    @Override
    public int size() {
        // Counts by walking every key in the groupid index, so the cost grows with the number of
        // groups and the result equals the number of distinct ids indexed.
        MinetraIndexIf index = getDocument().getIndexList().getIndex("groupid");
        MinetraIndexKeyIteratorIf keys = index.getKeys();
        int n = 0;
        while (keys.hasNext()) {
            keys.next();
            ++n;
        }
        return n;
    }

    /**
     * returns an iterator over the set of groups.
     *
     * @return an iterator over the set of MinetraGroupIf objects.
     * @minetra.level internal
     */
    @Override
    public Iterator<MinetraGroupIf> iterator() {
        // Walks the group children of the document element directly, in document order, rather
        // than using an index.
        return new Iterator<MinetraGroupIf>() {

            private DomElement current;
            private GroupImpl last;

            {
                // The start is fixed when the iterator is created: the first group child, or null
                // when there is none, in which case hasNext is false at once.
                current = getDocument().getDocumentElement().getFirstChildElementByNameNS("group", null);
            }

            @Override
            public boolean hasNext() {
                if (current != null) {
                    return true;
                }
                return false;
            }

            @Override
            public MinetraGroupIf next() {
                if (current == null) {
                    throw new NoSuchElementException();
                }
                last = new GroupImpl(current);
                // Skips siblings whose local name is not group; each sibling is cast to DomElement
                // before its name is checked.
                do {
                    current = (DomElement) current.getNextSibling();
                } while (current != null && !"group".equals(current.getLocalName()));
                return last;
            }

            @Override
            public void remove() {
                if (last == null) {
                    throw new IllegalStateException();
                }
                // Goes through removeGroup, so it needs administrator authority. current was
                // already advanced in next, so the walk goes on from the following sibling. last
                // is cleared so that a second remove without a next throws.
                removeGroup(last);
                last = null;
            }
        };
    }
}
