/*
 * Holds an index entry's title and data offset, read and written as a UTF title followed by a
 * four-byte int. Equality, hashing and ordering use the title alone, so two entries with the same
 * title but different offsets count as equal.
 */
package com.seltanex.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class EntryIndexInfo implements Comparable
{
    private final String title;
    private int dataByteOffset;
    private int lastDisplayTime;

    public EntryIndexInfo(DataInput indexFile) throws IOException
    {
        // The title is read before the offset, the same order write uses, so a record written here
        // reads back unchanged.
        title = indexFile.readUTF();
        dataByteOffset = indexFile.readInt();
    }

    public EntryIndexInfo(String title, int dataOffset)
    {
        super();
        this.title = title;
        this.dataByteOffset = dataOffset;
    }

    public String getTitle()
    {
        return title;
    }

    public int getOffset()
    {
        return dataByteOffset;
    }

    public void setOffset(int dataOffset)
    {
        this.dataByteOffset = dataOffset;
    }

    public void write(DataOutput indexFile) throws IOException
    {
        indexFile.writeUTF(title);
        indexFile.writeInt(dataByteOffset);
    }

    public int getLastDisplayTime()
    {
        return lastDisplayTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o instanceof EntryIndexInfo && title.equals(((EntryIndexInfo)o).getTitle()))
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
        // Casts without checking, so comparing with anything but an EntryIndexInfo throws
        // ClassCastException.
        return title.compareTo(((EntryIndexInfo)other).getTitle());
    }
}
