/*
 * Keeps the most recent double values in a fixed power-of-two ring, dropping the oldest once the
 * ring is full. It uses the same bookkeeping as the byte ring: start is the oldest slot, stop is
 * the newest or -1 when empty, and next is the slot written next. store and the stream constructor
 * share one layout of four ints followed by the live values oldest first. This lets several
 * buffers be written to one stream and read back from it in sequence.
 */
package com.seltanex.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements a simple double buffer for recording short historical data.
 * 
 * Unlike other Java buffers, CircularDoubleBuffer keeps the most recent 
 * elements recorded.
 * 
 * For simplicity, CircularDoubleBuffer forces its size to be a power of two.
 */
public final class CircularDoubleBuffer
{
   final double[] buffer;
   /**
    * Reused result of getIterableArray for a full buffer. Callers that keep it see it overwritten
    * by the next such call.
    */
   final double[] iterable_buffer;
   
   int start = 0;
   int stop  = -1;
   int next  = 0;
   
   final int mask;
   final int size;
   
   public CircularDoubleBuffer(int size)
   {
      // Same power-of-two test as the byte ring; for example, 4096 gives 4095 on both sides.
      if((0xffffffffL&(size-1)) != (0xffffffffL%size))
         throw new IllegalArgumentException("The circular buffer's size must be a power of 2");
      
      this.size = size;
      buffer = new double[size];
      iterable_buffer = new double[size];
      mask = size-1;
   }
   
   public CircularDoubleBuffer(InputStream in, int maxLength) throws IOException
   {
      // Reads length, start, stop and next. The size>0 guard skips the value loop for a zero
      // length, where there is no slot to fill.
      size = FileUtils.readInt(in);
      
      if(size>maxLength)
         throw new IOException("Corrupted data. Size "+size+" exceeds the specified maximum length ("+maxLength+")");
      
      buffer = new double[size];
      iterable_buffer = new double[size];
      mask = size-1;
      
      start = FileUtils.readInt(in);
      stop = FileUtils.readInt(in);
      next = FileUtils.readInt(in);
      
      if(stop != -1 && size>0) {
         for(int i=start;i!=stop;i=(i+1)&mask)
            buffer[i] = FileUtils.readDouble(in);
         buffer[stop] = FileUtils.readDouble(in);
      }
   }
   
   public void store(OutputStream out) throws IOException
   {
      // Writes the layout the stream constructor expects, with one FileUtils.writeDouble call for
      // each live slot.
      FileUtils.writeInt(out, buffer.length);
      
      FileUtils.writeInt(out, start);
      FileUtils.writeInt(out, stop);
      FileUtils.writeInt(out, next);
      
      if(stop != -1) {
         for(int i=start;i!=stop;i=(i+1)&mask)
            FileUtils.writeDouble(out, buffer[i]);
         FileUtils.writeDouble(out, buffer[stop]);
      }
   }
   
   public void put(double n)
   {
      buffer[next] = n;
      
      // A put that lands on start means the ring was full, so start advances and the oldest value
      // is lost. For example, size 4096 after 4097 puts gives start=1 and stop=0.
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
   
   public double[] getIterableArray()
   {
      if(stop == -1)
         return new double[0];
      
      // With size 8, start=3 and stop=2, the ring is full and the shared array is filled. With
      // start=0 and stop=2, a new array of (2+8-0+1)&7 = 3 values is returned.
      if(((stop+1)&mask) == start) {
         int j = 0;
         for(int i=start;i!=stop;i=(i+1)&mask)
            iterable_buffer[j++] = buffer[i];
         iterable_buffer[j] = buffer[stop];
         
         return iterable_buffer;
      } else {
         final double[] b = new double[(stop + buffer.length - start + 1) & mask];
         int j = 0;
         for(int i=start;i!=stop;i=(i+1)&mask)
            b[j++] = buffer[i];
         b[j] = buffer[stop];
         
         return b;
      }
   }
   
   public static abstract class IteratorFunction {
      public abstract void process(double value);
   }
   
   /**
    * Visits up to limit values oldest first and returns the number visited. A limit of -1 stands
    * for all, and 0 or any other negative limit visits none.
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
    * Mirror of iterate that walks from stop down to start with a masked decrement, so i=0 steps to
    * size-1.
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
      
      // Masked distance from start to stop, or 0 when empty; for example, start=0 and stop=2 give
      // 2.
      return (stop - start + size)&mask;
   }
   
   public double get(int index)
   {
      int pos;
      
      // Index 0 is the oldest value and -1 the newest. Any index is first reduced with the mask
      // and then checked against the live range, so an empty buffer always throws.
      if(index >= 0)
         pos = (start + index)&mask;
      else
         pos = (stop + index + 1)&mask;
      
      if(stop == -1)
         throw new IndexOutOfBoundsException("index out of bounds: "+index);
      if(start <= stop) {
         if(pos < start || pos > stop)
            throw new IndexOutOfBoundsException("index out of bounds: "+index);
      } else if(pos > stop && pos < start)
         throw new IndexOutOfBoundsException("index out of bounds: "+index);
      
      return buffer[pos];
   }
   
   /** An useless main for testing of CircularDoubleBuffer*/
   public static void main(String[] args)
   {
      // Pushes several thousand values into 4096 slots, which wraps the ring so that start moves
      // past 0.
      final CircularDoubleBuffer buf = new CircularDoubleBuffer(4096);
      
      for(double i=0;i<838.8;i+=0.1)
         buf.put(i);
      
      // The ten buffers are read one after another from a single stream, each starting where the
      // previous one's values ended. Their order must therefore match the order in which they were
      // stored, and any failure is printed.
      try (final InputStream in = new BufferedInputStream(new FileInputStream("/tmp/ems_data.log"))) {
         final CircularDoubleBuffer load0 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer load1 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer load2 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer load3 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer load4 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer load5 = new CircularDoubleBuffer(in, 4096);
         
         final CircularDoubleBuffer v0 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer v1 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer v2 = new CircularDoubleBuffer(in, 4096);
         final CircularDoubleBuffer v3 = new CircularDoubleBuffer(in, 4096);
   
      } catch(Exception ex) {
         ex.printStackTrace();
      }
      
   }
}
