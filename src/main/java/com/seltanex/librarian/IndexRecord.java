/*
 * One index record as stored on disk: a four-byte offset followed by a UTF title, the reverse
 * order of EntryIndexInfo. Ordering compares titles only, and position is where the record started
 * in the index.
 */
package com.seltanex.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IndexRecord implements Comparable {
    public long position;
    public long offset;
    public String title;

    IndexRecord(DataInput index, long pos) throws IOException{
        // sign-extended, so a deleted entry's offset reads back as -1
        offset = index.readInt();
        title = index.readUTF();
        position = pos;
    }

    IndexRecord(long offset, String title, long position){
        this.offset = offset;
        this.title = title;
        this.position = position;
    }

    public int compareTo(Object o){
        return title.compareTo(((IndexRecord)o).title);
    }

    public void write(DataOutput output) throws IOException{
        // The cast keeps the low 32 bits, so -1 round-trips but offsets beyond int range do not.
        output.writeInt((int)offset);
        output.writeUTF(title);
    }
}
