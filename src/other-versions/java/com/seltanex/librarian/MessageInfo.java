/*
 * Index entry decoded from a DataInput as a UTF title followed by an int data offset. Equality,
 * hashing, ordering and toString all use only the title. Two entries with the same title but
 * different offsets are therefore equal and sort together.
 */
package com.seltanex.librarian;

import java.io.DataInput;
import java.io.IOException;

public final class MessageInfo implements Comparable
{
    private String title;
    private int dataByteOffset;
    private int lastAccessTime;

	
    public MessageInfo(final DataInput is) throws IOException
    {
        title = is.readUTF(); // Read in title
        dataByteOffset = is.readInt(); // Read in the offset of the data
    }

    public String getTitle()
    {
        return title;
    }
    
    public int getOffset()
    {
        return dataByteOffset;
    }

    public boolean equals(Object o) 
    {
        if ( o instanceof MessageInfo )
        {
            return title.equals(((MessageInfo) o).getTitle());
        }
        else
        {
            return false;
        }
    }
    
    public String toString()
    {
        return title;
    }
    
    public int hashCode()
    {
        return title.hashCode();
    }

    /**
     * Casts without checking: a non-MessageInfo argument throws ClassCastException, and null
     * throws NullPointerException.
     */
    public int compareTo(Object o)
    {
        return title.compareTo( ((MessageInfo) o).getTitle());
    }
}
