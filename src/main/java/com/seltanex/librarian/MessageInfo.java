/*
 * Holds an index entry read as a UTF title followed by a four-byte offset, with no way to write or
 * change either value. Equality, hashing and ordering depend on the title alone.
 */
package com.seltanex.librarian;

import java.io.DataInput;
import java.io.IOException;

public final class MessageInfo implements Comparable
{
    private String title;
    private int dataByteOffset;
    private int lastAccessTime;

    public MessageInfo(DataInput indexFile) throws IOException
    {
        title = indexFile.readUTF();
        dataByteOffset = indexFile.readInt();
    }

    public String getTitle()
    {
        return title;
    }

    public int getOffset()
    {
        return dataByteOffset;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o instanceof MessageInfo && title.equals(((MessageInfo)o).getTitle()))
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        return title;
    }
    
    @Override
    public int hashCode(){
        return title.hashCode();
    }

    @Override
    public int compareTo(Object other)
    {
        // Casting means an argument that is not a MessageInfo throws ClassCastException.
        return title.compareTo(((MessageInfo)other).getTitle());
    }
}
