package com.minetra.dom.namebase;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.List;

/**
 * Implements a namebase: that is a structure that stores strings and
 * maps them to numbers.
 * <p>
 * The implementation works by letting these data structures grow until
 * they are full.  Note that the numbers stored are assumed to grow
 * linearly one by one
 */
class RegularNamebase extends RegularNamebaseStore
{

    RegularNamebase( final Page pages, final int index )
    { super( pages, index ); }

    /**
     * Creates a namebase owned by the given library child. The names table starts at 32 buckets.
     * The bucket function's base mask is 32, and for smaller tables it can return an index at or
     * above the size.
     */
    static RegularNamebase createRegularNamebase( final DomLibraryChild owner, final boolean temporary )
    {
        final RegularNamebase namebase = RegularNamebaseStore.createRegularNamebase( owner.getSegmentRef(),
                                                                                     temporary,
                                                                                     true );
        namebase.setParentUnprotected( owner );
        namebase.ensureNamesCapacity( 32 );
        return namebase;
    }

    @Override
    public DomLibraryChild getOwnerLibraryChild()
    { return getParentUnprotected(); }

    @Override
    public long getOwnerPageid()
    { return getPageid(); }

    /**
     * Calculate the hashcode for the given input, for an array of given
     * length
     * @param hashcode the Java hashcode of the name
     * @param nel number of elements in the array
     */
    private static int hashcode( final int hashcode, final int nel )
    {
        // Find the power of two at or above nel (at least 64) and the one below it (at least 32).
        // Example: nel 100 gives masks 127 and 63. Hash 1000 gives 1000 & 127 = 104, which is past
        // 100, so 1000 & 63 = 40 is used.
        int mask = 32;
        int nextmask;

        for( ; ( nextmask = mask << 1 ) < nel; mask = nextmask )
        {}

        // & binds weaker than -, so this is hashcode & (nextmask - 1). Masking also keeps the
        // index non-negative for a negative String.hashCode.
        int code = hashcode & nextmask - 1;

        if( code >= nel )
        {
            code = hashcode & mask - 1;
        }

        return code;
    }

    /**
     * Grows the table and redistributes only the buckets that can split. Example: if the capacity
     * becomes 101 from 100, both bounds give 36. Only bucket 36 is walked, and its entries whose
     * hash & 127 is 100 move to bucket 100.
     */
    private void rehashNames( final int oldNumberOfNames, final int newNumberOfNames )
    {
        // Ensure that there is enough room to hold also the new list
        ensureNamesCapacity( newNumberOfNames );

        // Now rehash the names.  We only have to start at the sublist that the
        // hashcode used to point to, because these entries will stay in the
        // same count.
        final int new_numberOfNames = getNamesCapacity();

        final int first_hash_code_used = hashcode( oldNumberOfNames, oldNumberOfNames );
        final int last_hash_code_used = hashcode( new_numberOfNames - 1, oldNumberOfNames );

        for( int i = first_hash_code_used; i <= last_hash_code_used; i++ )
        {
            NamebaseEntry entry = getNames( i );

            // Clear the bucket first; entries that stay are relinked into it, so none is linked
            // twice.
            setNames( i, null );
            for( ; entry != null; )
            {
                final String newname = entry.getNameUnprotected();
                // The successor must be read before setNextUnprotected relinks this entry.
                final NamebaseEntry temp = entry.getNextUnprotected();
                final int hash = newname.hashCode();
                final int index = hashcode( hash, new_numberOfNames );
                final NamebaseEntry firstEntry = getNames( index );
                // Now copy it to the newlist
                entry.setNextUnprotected( firstEntry );
                setNames( index, entry );
                // And take the next entry from the oldlist
                entry = temp;
            }
        }
    }

    /**
     * Returns the code of name, assigning the next free code when maybeSet is true. Returns -1 for
     * a null name and -2 when the name is absent and not to be added. Codes run 0, 1, 2... in
     * insertion order.
     */
    @Override
    int getOrMaybeSet( final String name, final boolean maybeSet )
    {
        if( name == null )
        {
            return -1;
        }

        final int hash = name.hashCode();
        final int names_size = getNamesCapacity();
        final int namesIndex = hashcode( hash, names_size );

        final NamebaseEntry first = getNames( namesIndex );
        for( NamebaseEntry entry = first; entry != null; entry = entry.getNextUnprotected() )
        {
            if( entry.getNameUnprotected().equals( name ) )
            {
                return entry.getCodeUnprotected();
            }
        }

        if( !maybeSet )
        {
            return -2;
        }

        // Couldn't find it so allocate a new namebase entry
        final int index = getSizeUnprotected(); // index is our new code
        setSizeUnprotected( index + 1 );
        final NamebaseEntry newentry = NamebaseEntry.createNamebaseEntry( this, index, name );
        // Now insert the entry in the linked list
        newentry.setNextUnprotected( first );
        ensureCodesCapacity( index + 1 );
        setCodes( index, newentry );
        // The entry goes to the head of its chain under the old bucket count. If that bucket
        // splits, the rehash below moves it.
        setNames( namesIndex, newentry );
        // Keeps at least as many buckets as entries.
        if( names_size < index + 1 )
        {
            // We should increase the size of the hashtable, and rehash
            rehashNames( names_size, index + 1 );
        }

        return index; // Return my code
    }

    @Override
    public String get( final int code )
    {
        // -1 is the code getOrMaybeSet gives a null name.
        if( code == -1 )
        {
            return null;
        }

        final NamebaseEntry entry = getCodes( code );

        // A code that was never handed out has no entry.
        if( entry == null )
        {
            throw new ArrayIndexOutOfBoundsException( code );
        }

        return entry.getNameUnprotected();
    }

    @Override
    public int getNumEntries()
    { return getSizeUnprotected(); }

    @Override
    public int getCapacity()
    { return getNamesCapacity(); }

    @Override
    public List<Integer> getMappingIds()
    { throw new UnsupportedOperationException(); }

    @Override
    public void deleteNamebase()
    { deleteOwnerObject(); }

    @Override
    public int getStoragePages()
    { return getNumberOfObjectPages(); }

    @Override
    public void markNamebasePagesList( final BasicPagesList dbPagesList )
    { markOwnerObjectDataPages( dbPagesList, getOwnerName() ); }

    @Override
    public List<Long> getAllPages()
    { return getAllOwnerPages(); }

    @Override
    public boolean checkNamebaseOwnerPagesOwner( final ReportPrinter pw )
    { return checkOwnerPagesOwner( getPageid(), pw, getOwnerName() ); }

}
