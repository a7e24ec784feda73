/*
 * Index entry for a sequence, a title paired with an int data offset. It can be decoded from a
 * DataInput or built directly. write emits the same UTF-then-int layout the DataInput constructor
 * reads, so writing and then reading back restores both fields. Identity and ordering depend only
 * on the final title, so changing the offset through setOffset leaves the hash code unchanged.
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

    public SequenceInfo(final DataInput is) throws IOException
    {
        title = is.readUTF(); // Read in title
        dataByteOffset = is.readInt(); // Read in the offset of the data
    }

    public SequenceInfo( final String title, final int dataByteOffset )
    {
        this.title = title;
        this.dataByteOffset = dataByteOffset;
    }

    public String getTitle()
    {
        return title;
    }

    public int getOffset()
    {
        return dataByteOffset;
    }

    /**
     * Only the offset can change; title stays fixed, so the entry keeps its place in any hash set
     * or sorted collection.
     */
    public void setOffset( int offset )
    {
        dataByteOffset = offset;
    }

    public void write( DataOutput out ) throws IOException
    {
        out.writeUTF(title);
        out.writeInt(dataByteOffset);
    }

    public int getLastDisplayTime()
    {
        return lastDisplayTime;
    }

    public boolean equals(Object o){
        if (o instanceof SequenceInfo)
            return title.equals(((SequenceInfo) o).getTitle());
        else return false;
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
     * Uses String.compareTo, which compares UTF-16 code units, so "Zed" sorts before "apple"
     * because 'Z' is 90 and 'a' is 97. Like equals, it ignores the offset.
     */
    public int compareTo(Object o)
    {
        return title.compareTo(((SequenceInfo) o).getTitle());
    }
}
