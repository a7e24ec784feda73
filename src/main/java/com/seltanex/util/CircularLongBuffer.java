package com.seltanex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ring of longs that keeps only the most recent size values, overwriting the oldest when full;
 * stop is the slot of the newest value and -1 means empty; there is no synchronization.
 */
public class CircularLongBuffer {
	final long[] buffer;
	final long[] iterable_buffer;
	
	int start = 0, stop = -1, next = 0;
	final int mask, size;
	
	
	public CircularLongBuffer(int size) {
		if( (0xFFFFFFFFL & (size-1)) != (0xFFFFFFFFL%size) ) {
			throw new IllegalArgumentException("The circular buffer's size must be a power of 2");
		}
		this.size = size;
		this.buffer = new long[size];
		this.iterable_buffer = new long[size];
		this.mask = size-1;
	}
	
	/**
	 * Reads the format written by store(); size is not checked for being a power of two here, so
	 * mask is only correct if the stored size was one.
	 */
	public CircularLongBuffer(InputStream in, int maxLength) throws IOException {
		this.size = FileUtils.readInt(in);
		
		if( size > maxLength ) {
			throw new IOException("Corrupted data. Size " + size + " exceeds the specified maximum length (" + maxLength + ")");
		}
		
		this.buffer = new long[size];
		this.iterable_buffer = new long[size];
		this.mask = size-1;
		this.start = FileUtils.readInt(in);
		this.stop = FileUtils.readInt(in);
		this.next = FileUtils.readInt(in);
		
		// Values run from start through stop inclusive, walking forward with wrap, which matches
		// the order store() writes them in.
		if( stop != -1 ) {
			// Grab all the longs and stuff them in the array
			for(int i = start;i != stop;i = (i+1)&mask) {
				buffer[i] = FileUtils.readLong(in);
			}
			// Since i != stop, that means we didn't read stop, so read it
			buffer[stop] = FileUtils.readLong(in);
		}
	}
	
	public void store(OutputStream out) throws IOException {
		FileUtils.writeInt(out, buffer.length);
		FileUtils.writeInt(out, start);
		FileUtils.writeInt(out, stop);
		FileUtils.writeInt(out, next);
		
		if( stop != -1 ) {
			// Write all the longs
			for(int i = start;i != stop;i = (i+1)&mask) {
				FileUtils.writeLong(out, buffer[i]);
			}
			// Since i != stop, that means we didn't write stop, so write it
			FileUtils.writeLong(out, buffer[stop]);
		}
	}
	
	public void put(long n) {
		buffer[next] = n;
		if( stop != -1 ) {
			stop = next;
			next = (next+1)&mask;
			// When the write lands on start the buffer was full, so the oldest value is dropped by
			// moving start forward.
			if( stop == start ) {
				start = (start+1)&mask;
			}
		} else {
			stop = next;
			next = (next+1)&mask;
		}
	}
	
	public long[] getIterableArray() {
		// if there's nothing in the buffer, just return an empty array
		if( stop == -1 ) 
			return new long[0];
		// if the buffer is full, copy everything into the preallocated array of the same size
		if( ((stop+1)&mask) == start ) {
			int j=0;
			for(int i = start;i != stop;i = (i+1)&mask) {
				iterable_buffer[j++] = buffer[i];
			}
			iterable_buffer[j] = buffer[stop];
			return iterable_buffer;
		} else { // otherwise the buffer is only partly filled, so make a new array of the right length.
			// Count is stop-start+1 after wrapping, for example start 30, stop 2, size 32 gives
			// (2+32-30+1)&31 = 5.
			long[] b = new long[(((stop+buffer.length)-start)+1)&mask];
			int j=0;
			for(int i = start;i != stop;i = (i+1)&mask) {
				b[j++] = buffer[i];
			}
			b[j] = buffer[stop];
			return b;
		}
	}
	
	public static abstract class IteratorFunction {
		public abstract void process(long i);
	}
	
	public int iterate(IteratorFunction f, int limit) {
		
		if( stop == -1 ) 
			return 0;
		int count = 0;
		// A limit of -1 means no limit, since size+1 is more than the buffer can hold.
		if( limit == -1 ) limit = buffer.length+1;
		int i = start;
		while( count < limit && i != stop ) {
			f.process(buffer[i]);
			count++;
			i = (i+1)&mask;
		}
			
		if( count < limit ) {
			f.process(buffer[stop]);
			count++;
		}
		return count;
	}
	
	public int iterateBackwards(IteratorFunction f, int limit) {
		
		if( stop == -1 ) 
			return 0;
		int count = 0;
		if( limit == -1 ) limit = buffer.length+1;
		int i = stop;
		while(count < limit && i != start) {
			f.process(buffer[i]);
			count++;
			i = (i-1)&mask;
		}
			
		if( count < limit ) {
			f.process(buffer[start]);
			count++;
		}
		
		return count;
	}
	
	public int length() {
		if( stop == -1 ) 
			return 0;
		// Gives stop-start after wrapping, which is one less than the number of stored values, and
		// a full buffer yields size-1.
		return (stop-start+size)&mask;
	}
	
	public static void main(String[] args) {
		CircularLongBuffer buf = new CircularLongBuffer(32);
		for(long i=0;i<33;i++) {
			buf.put(i);
		}
		long[] iterable = buf.getIterableArray();
		System.out.println("The results:");
		for(long i : iterable) {
			System.out.printf("%d ", i);
		}
		System.out.println("");
		
		System.out.println("Element at -1 is " + buf.get(-1));
		System.out.println("Element at -2 is " + buf.get(-2));
		System.out.println("Element at -4 is " + buf.get(-4));
		System.out.println("Element at -8 is " + buf.get(-8));
		System.out.println("Element at -16 is " + buf.get(-16));
		System.out.println("Element at -31 is " + buf.get(-31));
		System.out.println("Element at -32 is " + buf.get(-32));
	}
	
	/**
	 * TODO: rewrite this along the lines of get(int index, long[] args, size)
	 * to allow it to get an offset other than zero and also retrieve multiple
	 * values at once.
	 */
	
	/**
	 * Retrieve a specific element from this buffer, indexed from the iteration
	 * defined by getIterableArray(). i.e. the earliest value is at index 0 and
	 * the most recent value is at index length().  Negative values may also be
	 * passed, which are indexed from the most recent end.  i.e. -1 is the most
	 * recent value and -(length()+1) is the earliest value.
	 * 
	 * @param index index to the element to retrieve
	 * @return value retrieved from this buffer
	 */
	public long get(int index) {
		int pos;
		// Positive indexes count forward from start; negative ones count back from stop, so -1 is
		// stop.
		if( index >= 0 ) 
			pos = ((start+index)&mask);
		else 
			pos = (stop+index+1)&mask;
		
		//basic bounding check, to maybe save us some trouble later
		if( stop == -1 || start <= stop ) {
			if( pos < start || pos > stop ) {
				throw new IndexOutOfBoundsException("index out of bounds: " + index);
			}
		} else {
			if( ((pos > stop) && (pos < start)) ) {
				throw new IndexOutOfBoundsException("index out of bounds: " + index);
			}
		}
		return buffer[pos];
	}
}
