/*
 * Manages users stored as "user" elements in the database's user and group DOM document. Lookups
 * by name and by id go through the document's "username" and "userid" indexes. addUser and
 * removeUser first require the session to be an administrator. New ids come from a counter in the
 * document element's "userid" attribute, which addUser reads and then increments. The iterator
 * walks the document element's children directly, not an index.
 */
package com.minetra.kernel.authority;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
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

final public class UserList
implements MinetraUserListIf 
{
    private final DatabaseImpl database;

    public UserList(DatabaseImpl database)
    {
        this.database = database;
    }

    public MinetraSessionIf getSession()
    {
        return database.getSession();
    }

    private DomDocument getDocument()
    {
        return database.getUserGroupDocument();
    }

    public User getUserByName(String name)
    {
        DomElement element = getUserElementByName(name);
        // Each call wraps the element in a new UserByElement, so two lookups of the same user
        // return different objects.
        return  element == null ? null : new UserByElement(element);    
    }

    DomElement getUserElementByName(String name)
    {
        // A null name returns null without touching the index.
        if ( name == null ) return null;
        
        MinetraIndexIf index  = getDocument().getIndexList().getIndex( "username");
        DomElement element = (DomElement)index.getNodeByKey( name );
        
        return element;
    }
    
    public MinetraUserIf getUser(String name)
    {
        return getUserByName(name);
    }

    public User getUserById(int id)
    {
        MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
        // The key is the numeric id, not its string form; this is the same index that size()
        // counts.
        DomElement element = (DomElement)index.getNodeByKey( id );
        return element == null ? null : new UserByElement(element);    
    }

    public boolean hasUser(String name)
    {
        MinetraIndexIf index  = getDocument().getIndexList().getIndex( "username");
        Node node = index.getNodeByKey( name );
        return node != null;
    }

    private void checkModificationAuthority()
    {
        getDocument().getSession().checkAdministrator();
    }
    
    public void removeUser(MinetraUserIf user)
    { 
        checkModificationAuthority();
        // The cast requires the argument to be a User; any other MinetraUserIf implementation
        // fails here with ClassCastException.
        User u = (User)user;
        int uid = u.getId();
        // The user with id 0 can never be removed; the exception is thrown before anything is
        // changed.
        if ( uid == 0 ) throw new MinetraException(1103); 
        u.remove();
    }
    
    private void checkName(String name)
    {
        Assert.paramNotNull( name, "name");
        Assert.paramNotEmpty( name, "name"); 
        // Duplicate names are rejected by checking the "username" index, so the name must already
        // be indexed to count as taken.
        if ( hasUser(name) ) throw new MinetraException( 106, name );
    }

    /**
     * Add a new User
     */
    public MinetraUserIf addUser(String username, String password)
    {
        // The authority check runs first, so a non-administrator gets that error even when the
        // name is also invalid.
        checkModificationAuthority();
        checkName(username);
        DomDocument document = getDocument();
        DomElement docelem = document.getDocumentElement();
        // The document element must carry a numeric "userid" attribute. For example, if it holds
        // "5", the new user gets id 5 and the attribute becomes "6", so ids are not reused after
        // removal.
        Attr userid = docelem.getAttributeNodeNS(null, "userid");
        final int id = Integer.parseInt( userid.getValue() );
        userid.setValue( String.valueOf( id+1 ) ); 
        return UserByElement.createUser( document, username, id, password );
    }

    public int size()
    {
        // Counts entries by walking every key of the "userid" index, so the cost grows with the
        // number of users.
        MinetraIndexIf index = getDocument().getIndexList().getIndex("userid");
        MinetraIndexKeyIteratorIf keys = index.getKeys(); 
        int n = 0;
        while ( keys.hasNext() )
        {
            keys.next();
            ++n;
        }
        return n;
    }

    public Iterator<MinetraUserIf> iterator()
    {
        return new Iterator<MinetraUserIf>()
        {
            // Starts at the first "user" child in no namespace; with no users, hasNext is false at
            // once.
            private DomElement current = getDocument().getDocumentElement().getFirstChildElementByNameNS( "user", null);
            private User last;

            public boolean hasNext()
            {
                return current != null;
            }

            public MinetraUserIf next()
            {
                if ( current == null ) throw new NoSuchElementException();
                                
                last = new UserByElement(current);
                // Moves current past the returned user before returning, skipping any sibling
                // whose local name is not "user". A later remove() of that user therefore does not
                // disturb the walk.
                do { current = (DomElement)current.getNextSibling(); } while ( current != null && !("user".equals(current.getLocalName())));

                return last;
            }

            public void remove()
            {
                // Allowed once per next(); removal goes through removeUser, so the administrator
                // check and the id-0 rule apply here too.
                if ( last == null ) throw new IllegalStateException();
                removeUser(last);
                last = null; 
            }
        };
    } 
}// End of UserList
