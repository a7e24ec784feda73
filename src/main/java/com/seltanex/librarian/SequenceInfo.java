/*
 * Holds a sequence's index entry: a title and a data offset, in the same UTF-then-int layout as
 * EntryIndexInfo, so either class can read what the other writes. The offset can change after
 * construction but the title cannot, which keeps hashCode stable while an instance sits in a
 * hash-based collection.
 */
package com.seltanex.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SequenceInfo implements Comparable
{
    private final String title;
    private int dataByteOffset;
    private int lastDisplayTime;

    public SequenceInfo(DataInput indexFile) throws IOException
    {
        // The read order must match write below: title first, then offset.
        title = indexFile.readUTF();
        dataByteOffset = indexFile.readInt();
    }

    public SequenceInfo(String title, int dataOffset)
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
        // Offsets are ignored, so an entry whose offset was changed still equals its earlier copy.
        if(o instanceof SequenceInfo && title.equals(((SequenceInfo)o).getTitle()))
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
        return title.compareTo(((SequenceInfo)other).getTitle());
    }
}
