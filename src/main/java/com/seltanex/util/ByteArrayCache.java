package com.seltanex.util;

/**
 * Occasionally in performance-critical code, allocating and garbage collecting
 * arrays in very high numbers becomes a drag on performance. ByteArrayCache
 * allows a program to cache a configurable number of byte arrays as an
 * alternative to using 'new byte[]' and allowing the garbage collector to do
 * its job.
 */
public class ByteArrayCache
{
   final byte[][] cache;
   final byte[][] cache2;
   int count  = 0;
   int count2 = 0;
   final int capacity;
   final boolean alternate;
   int which = 0;
   
   public ByteArrayCache(int size)
   {
      capacity = size;
      cache  = new byte[size][];
      cache2 = null;
      alternate = false;
   }
   
   public ByteArrayCache(int size, boolean alternate)
   {
      capacity = size;
      cache = new byte[size][];
      cache2 = new byte[size][];
      this.alternate = alternate;
   }
   
   /**
    * Returns a shared array of exactly this length when one is cached; its contents are whatever
    * the last user left, and two callers asking for the same size get the same array.
    */
   public byte[] get(int size)
   {
      if(alternate) {
         // In alternate mode calls switch between two caches, so two back-to-back requests for one
         // size get different arrays.
         if (which == 0) {
            which = 1;
            for(int i=0;i<count;i++) {
               if (cache[i].length == size) {
                  return cache[i];
               }
            }
            if (count < capacity) {
               return (cache[count++] = new byte[size]);
            } else {
               // Once the cache is full, sizes not already cached are allocated fresh each time
               // and never kept.
               return new byte[size];
            }
         } else {
            which = 0;
            for(int i=0;i<count2;i++) {
               if (cache2[i].length == size) {
                  return cache2[i];
               }
            }
            if (count2 < capacity) {
               return (cache2[count2++] = new byte[size]);
            } else {
               return new byte[size];
            }
         }
      } else {
         for (int i = 0; i < count; i++) {
            if (cache[i].length == size) {
               return cache[i];
            }
         }
         if (count < capacity) {
            return (cache[count++] = new byte[size]);
         } else {
            return new byte[size];
         }
      }
   }
}
