/*
 * Keeps the most recent bytes in a fixed power-of-two array, overwriting the oldest once the array
 * is full, and can save and restore that state through streams. start marks the oldest byte, stop
 * marks the newest (or is -1 when empty), and next is the slot the next put writes. Every put
 * advances these indices with the mask, and every reader walks from start to stop inclusive. store
 * writes the same layout that the stream constructor reads, so the two must change together.
 */
package com.seltanex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements a simple byte buffer for recording short historical data.
 * 
 * Unlike other Java buffers, CircularByteBuffer keeps the most recent elements
 * recorded.
 * 
 * For simplicity, CircularByteBuffer forces its size to be a power of two.
 */
public final class CircularByteBuffer
{
   /**
    * Shared output array that getIterableArray returns when the buffer is full. Each later such
    * call overwrites its contents.
    */
   final byte[] buffer;
   final byte[] iterable_buffer;
   
   int start = 0;
   /**
    * -1 means empty. Otherwise it is the index of the newest byte, and the contents run from start
    * through stop inclusive.
    */
   int stop  = -1;
   int next  = 0;
   
   final int mask;
   final int size;
   
   public CircularByteBuffer(int size)
   {
      // For a power of two, the remainder of 2^32-1 by size equals size-1; for example, 32 gives
      // 31 on both sides. A size of 6 gives 5 against 3 and is rejected. A size of 0 fails with
      // ArithmeticException from the remainder.
      if((0xffffffffL&(size-1)) != (0xffffffffL%size))
         throw new IllegalArgumentException("The circular buffer's size must be a power of 2");
      
      this.size = size;
      buffer = new byte[size];
      iterable_buffer = new byte[size];
      mask = size-1;
   }
   
   public CircularByteBuffer(InputStream in, int maxLength) throws IOException
   {
      // Reads size, start, stop and next in the order store writes them; only the upper bound on
      // size is checked here.
      size = FileUtils.readInt(in);
      
      if(size>maxLength)
         throw new IOException("Corrupted data. Size "+size+" exceeds the specified maximum length ("+maxLength+")");
      
      buffer = new byte[size];
      iterable_buffer = new byte[size];
      // The mask is size-1, which reduces indices correctly only for a power-of-two size.
      mask = size-1;
      
      start = FileUtils.readInt(in);
      stop = FileUtils.readInt(in);
      next = FileUtils.readInt(in);
      
      // Only the slots from start round to stop were written by store, so only those are filled
      // and the rest stay zero.
      if(stop != -1) {
         for(int i=start;i!=stop;i=(i+1)&mask)
            buffer[i] = (byte)in.read();
         buffer[stop] = (byte)in.read();
      }
   }
   
   public void clear()
   {
      start = 0;
      stop  = -1;
      next  = 0;
   }
   
   public void store(OutputStream out) throws IOException
   {
      // Writes the array length, the three indices, and then the live bytes oldest first. An empty
      // buffer writes just the four ints.
      FileUtils.writeInt(out, buffer.length);
      
      FileUtils.writeInt(out, start);
      FileUtils.writeInt(out, stop);
      FileUtils.writeInt(out, next);
      
      if(stop != -1) {
         for(int i=start;i!=stop;i=(i+1)&mask)
            out.write(buffer[i]);
         out.write(buffer[stop]);
      }
   }
   
   public void put(byte n)
   {
      buffer[next] = n;
      
      // Worked case with size 4: after four puts, start=0, stop=3 and next=0. The fifth put writes
      // slot 0, stop becomes 0 and equals start, so start moves to 1 and the oldest byte is
      // dropped.
      if(stop!=-1) {
         stop = next;
         next = (next+1)&mask;
         if(stop == start)
            start = (start+1)&mask;
      } else {
         // On the first byte start needs no change, because both the initial state and clear place
         // start and next on slot 0.
         stop = next;
         next = (next+1)&mask;
      }
   }
   
   public void put(byte[] b)
   {
      // Same per-byte step as put(byte), repeated for each array element.
      for(byte n: b) {
         buffer[next] = n;
         
         if(stop!=-1) {
            stop = next;
            next = (next+1)&mask;
            if(stop == start)
               start = (start+1)&mask;
         } else {
            stop = next;
            next = (next+1)&mask;
         }
      }
   }
   
   public void put(byte[] b, int offset, int count)
   {
      // Copies b[offset] through b[offset+count-1]. Indices outside b raise
      // ArrayIndexOutOfBoundsException partway through, leaving the earlier bytes already stored.
      final int itr_stop = offset+count;
      for(int i=offset;i<itr_stop;i++) {
         final byte n = b[i];
         
         buffer[next] = n;
         
         if(stop!=-1) {
            stop = next;
            next = (next+1)&mask;
            if(stop == start)
               start = (start+1)&mask;
         } else {
            stop = next;
            next = (next+1)&mask;
         }
      }
   }
   
   public byte[] getIterableArray()
   {
      if(stop == -1)
         return new byte[0];
      
      // When the buffer is full, its size elements fit the reused iterable_buffer exactly, so
      // nothing is allocated. Otherwise a new array of the element count is made; for example,
      // start=0, stop=4 and size 32 give (4+32-0+1)&31 = 5.
      if(((stop+1)&mask) == start) {
         int j = 0;
         for(int i=start;i!=stop;i=(i+1)&mask)
            iterable_buffer[j++] = buffer[i];
         iterable_buffer[j] = buffer[stop];
         
         return iterable_buffer;
      } else {
         final byte[] b = new byte[(stop + buffer.length - start + 1) & mask];
         int j = 0;
         for(int i=start;i!=stop;i=(i+1)&mask)
            b[j++] = buffer[i];
         b[j] = buffer[stop];
         
         return b;
      }
   }
   
   /**
    * Callback that receives each byte in turn from iterate or iterateBackwards.
    */
   public static abstract class IteratorFunction {
      public abstract void process(byte value);
   }
   
   /**
    * Calls f on up to limit bytes from oldest to newest and returns how many were visited. A limit
    * of -1 means all, while 0 or any other negative limit visits none.
    */
   public int iterate(IteratorFunction f, int limit)
   {
      if(stop == -1)
         return 0;
      
      int count = 0;
      
      if(limit == -1)
         limit = buffer.length+1;
      
      int i = start;
      for(;count<limit && i!=stop;count++, i=(i+1)&mask)
         f.process(buffer[i]);
      if(count<limit) {
         f.process(buffer[stop]);
         count++;
      }
      
      return count;
   }
   
   /**
    * Same as iterate but from newest back to oldest, so a limit of 3 visits the three most recent
    * bytes.
    */
   public int iterateBackwards(IteratorFunction f, int limit)
   {
      if(stop == -1)
         return 0;
      
      int count = 0;
      
      if(limit == -1)
         limit = buffer.length+1;
      
      int i = stop;
      for(;count<limit && i!=start;count++, i=(i-1)&mask)
         f.process(buffer[i]);
      if(count<limit){
         f.process(buffer[start]);
         count++;
      }

      return count;
   }
   
   public int length()
   {
      if(stop == -1)
         return 0;
      
      // Masked distance from start to stop, or 0 when empty; for example, start=1, stop=0 and size
      // 32 give 31.
      return ((stop - start) + size)&mask;
   }
   
   public byte get(int index)
   {
      int pos;
      
      // Non-negative indices count from the oldest byte and negative ones count back from the
      // newest, so -1 is the newest. In the trace of main, with start=1 and stop=0, get(-1) reads
      // slot 0 and get(-32) reads slot 1.
      if(index >= 0)
         pos = (start + index)&mask;
      else
         pos = (stop + index + 1)&mask;
      
      // When the live range does not wrap, a valid slot lies between start and stop. When it
      // wraps, only the gap strictly between stop and start is invalid. An empty buffer has stop
      // -1, so every slot fails the first test.
      if(stop == -1 || start <= stop) {
         if(pos < start || pos > stop)
            throw new IndexOutOfBoundsException("index out of bounds: "+index);
      } else if(pos > stop && pos < start)
         throw new IndexOutOfBoundsException("index out of bounds: "+index);
      
      return buffer[pos];
   }
   
   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      
      sb.append("[");
      
      if(stop == -1)
         return "[]";
      
      int count = 0;
      final int limit = buffer.length+1;
      
      int i = start;
      for(;count<limit && i!=stop;count++, i=(i+1)&mask) {
         final int val = buffer[i]&0xff;
         
         if(val < 16)
            sb.append("0");
         sb.append(Integer.toString(val, 16));
         
         if(count<limit)
            sb.append(" ");
      }
      if(count<limit) {
         final int val = buffer[stop]&0xff;
         
         if(val < 16)
            sb.append("0");
         sb.append(Integer.toString(val, 16));
      }
      
      sb.append("]");
      
      return sb.toString();
   }
   
   /**
    * Like toString(), but a limit above zero caps how many bytes are rendered, and zero or below
    * renders all of them.
    */
   public String toString(int limit)
   {
      final StringBuilder sb = new StringBuilder();
      
      sb.append("[");
      
      if(stop == -1)
         return "[]";
      
      int count = 0;
      
      if(limit<=0)
         limit = buffer.length+1;
      
      int i = start;
      for(;count<limit && i!=stop;count++, i=(i+1)&mask) {
         final int val = buffer[i]&0xff;
         
         if(val < 16)
            sb.append("0");
         sb.append(Integer.toString(val, 16));
         
         if(count<limit)
            sb.append(" ");
      }
      if(count<limit) {
         final int val = buffer[stop]&0xff;
         
         if(val < 16)
            sb.append("0");
         sb.append(Integer.toString(val, 16));
      }
      
      sb.append("]");
      
      return sb.toString();
   }
   
   /** An useless main for testing of CircularByteBuffer*/
   public static void main(String[] args)
   {
      // Puts 33 values into 32 slots, so value 0 is dropped and both the array and the
      // negative-index reads show 1 through 32.
      final CircularByteBuffer buf = new CircularByteBuffer(32);
      
      for(byte i=0;i<33;i++)
         buf.put(i);
      
      System.out.println("The results:");
      
      for(final byte i: buf.getIterableArray())
         System.out.printf("%d ", i);
      System.out.println("");
      
      System.out.println("Element at -1 is "+buf.get(-1));
      System.out.println("Element at -2 is "+buf.get(-2));
      System.out.println("Element at -4 is "+buf.get(-4));
      System.out.println("Element at -8 is "+buf.get(-8));
      System.out.println("Element at -16 is "+buf.get(-16));
      System.out.println("Element at -31 is "+buf.get(-31));
      System.out.println("Element at -32 is "+buf.get(-32));
   }
}
