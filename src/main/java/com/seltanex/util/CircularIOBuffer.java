/*
 * Fixed-capacity byte ring buffer whose size is a power of two, so every index wraps with an AND
 * against mask instead of a modulo. put writes at next and get reads from start, each moving only
 * its own index, while available counts the bytes held between them. These fields change only
 * inside synchronized methods. main runs a self-test that wraps the indices many times.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

import java.io.IOException;

public class CircularIOBuffer {

   private static final String LOG_ID = "CIRC_BYTE_BUF";
   final byte[] buffer;     
   int start = 0, next = 0;
   final int mask, size;
   int available;
   
   public CircularIOBuffer(int size) {
      // Only a power of two divides 2^32, and only then does (2^32-1) % size equal size-1: for
      // 1024 both sides are 1023, while for 1000 the left is 999 and the right is 295, so it
      // throws.
      if( (0xFFFFFFFFL & (size-1)) != (0xFFFFFFFFL%size) ) {
         throw new IllegalArgumentException("The circular buffer's size must be a power of 2");
      }
      this.size = size;
      this.buffer = new byte[size];
      this.mask = size-1;
   }
   
   public CircularIOBuffer(CircularIOBuffer src) {
      // make the buffer twice as large so we have enough headroom
      this.size = src.size * 2;
      buffer = new byte[size];
      mask = size - 1;
      // get consumes from src, so copying leaves src empty; holding src's lock keeps its other
      // synchronized methods from running between the available check and each get.
      synchronized(src) {
         byte[] copy_buffer = new byte[8192];
         while(src.available() > 0) {
            int len = src.get(copy_buffer, 0, copy_buffer.length);
            if( len > 0 ) {
               try {
                  put(copy_buffer, 0, len);
               } catch(InsufficientSpaceException ex) {
                  Log.error(LOG_ID, "It should be impossible for us to not have enough space since our buffer is larger than the source buffer!");
               }
            } else {
               Log.error(LOG_ID, "Data is available but get returned 0?!?");
            }
         }
      }
   }
   
   public static class InsufficientSpaceException extends IOException {
      private static final long serialVersionUID = 1L;
      
   }
   
   public synchronized void put(byte[] source, int offset, int len) throws InsufficientSpaceException {
      // The whole write is rejected rather than stored in part, so after this check to_write
      // always equals len.
      if( len > size-available ) {
         throw new InsufficientSpaceException();
      }
      int count=0, to_write = Math.min(len, size-available);
      while( count < to_write ) {
         buffer[(next+count)&mask] = source[offset+count];
         count++;
      }
      // Example: with size 1024, next 1020 and len 8, bytes land at 1020..1023 then 0..3, and next
      // becomes 4.
      next = (next + count) & mask;
      available += count;
   }
   
   public synchronized int get(byte[] dest, int offset, int length) {
      // Returns fewer bytes than requested when fewer are held, and 0 on an empty buffer.
      int count=0, to_read = Math.min(length, available);
      while( count < to_read ) {
         dest[offset + count] = buffer[(start+count)&mask];
         count++;
      }
      start = (start + count) &  mask;
      available -= to_read;
      return count;
   }
   
   public int size() {
      return size;
   }
   
   public synchronized int available() {
      return available;
   }
   
   public static void main(String[] args) {
      try {
         test();
         System.out.println("All tests passed successfully");
      } catch(Exception ex) {
         ex.printStackTrace();
      }
   }
   
   private static void test() throws InsufficientSpaceException, Exception {
      CircularIOBuffer buf = new CircularIOBuffer(1024);
      // Each round moves 15 bytes through the buffer, so 300 rounds pass 4500 bytes and wrap start
      // and next around the 1024-byte array several times.
      for(int test=0;test<300;test++) {
         byte[] test1 = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
         buf.put(test1, 0, test1.length);
         byte[] read = new byte[8];
         int ret = buf.get(read, 0, 8);
         if( ret != 8 ) {
            throw new Exception("test " + test + ": Get returned too few bytes (" + ret + ")");
         }
         for(int i=0;i<8;i++) {
            if( test1[i] != read[i] ) {
               throw new Exception("test " + test + ": Element " + i + " is wrong!");
            }
         }
         byte[] test2 = new byte[] {17, 24,  31, 18, 92, 116, 13};
         buf.put(test2, 0, test2.length);
         read = new byte[test2.length-3];
         buf.get(read, 0, read.length);
         for(int i=0;i<read.length;i++) {
            if( test2[i] != read[i] ) {
               throw new Exception("test " + test + ": Element " + i + " is wrong!");
            }
         }
         read = new byte[3];
         buf.get(read, 0, 3);
         for(int i=0;i<3;i++) {
            if( test2[(test2.length-3+i)] != read[i] ) {
               throw new Exception("test " + test + ": Element " + i + " is wrong!");
            }
         }
      }
   }
}
