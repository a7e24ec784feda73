package com.seltanex.util;

import java.util.Arrays;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;

/**
 * A compact and efficient circular buffer implementation. Removes the need to 
 * write logic to test for out of bounds conditions and to keep track of the 
 * buffer's start.
 * 
 * Pushed exceeding the buffer's size simply push the oldest value out of the 
 * queue and discards it.
 * 
 * The iterator returned by the method iterator() is ordered by insertion order.
 */
@Embedded
public class CircularBuffer<T> implements Iterable<T> {
	int start      = 0;   // start of buffer
	int next       = 0;   // where to record the next element
	int end        = 0;   // end of buffer
	boolean assigned = false;

	private final Object [] array;
	private final int size;

	public CircularBuffer(int len) {
		this.array = new Object[len];
		this.size  = len;
	}

	/**
	 * Once full, a push overwrites the oldest slot and moves start past it: with size 4, the fifth
	 * push drops the first value.
	 */
	public void push(T object) {
		this.end = this.next;
		this.array[this.next] = object;
		this.next = (this.next + 1) % this.size;

		if (this.assigned && (this.start == this.end)) {
			this.start = (this.start + 1) % this.size;
		}

		this.assigned = true;
	}

	/**
	 * Offset counts from the oldest element and wraps, so no bounds check is made against the
	 * stored count.
	 */
	public T get(int offset) {
		return (T)this.array[(this.start + offset) % this.array.length];
	}

	public Iterator<T> iterator() {
		return new Iter();
	}

	public void store(T[] dest) {
		// size() is end-start+1 modulo capacity, and is 1 even when nothing has been pushed.
		if (dest.length != (((this.end - this.start + this.size) % this.size) + 1)) {
			throw new IllegalArgumentException("The destination array must be the same size as returned by size() (" +
					dest.length + " != " + (((this.end - this.start + this.size) % this.size) + 1)  + ")");
		}

		if (this.start != this.end) {
			if (this.start < this.end) {
				for (int i = 0, pos = this.start; pos <= this.end; ) {
					dest[i++] = (T)this.array[pos++];
				}
			} else {
				int i = 0;
				for (int pos = this.start, break_point = this.size - 1; pos <= break_point; ) {
					dest[i++] = (T)this.array[pos++];
				}

				for (int pos = 0; pos <= this.end; ) {
					dest[i++] = (T)this.array[pos++];
				}
			}
		} else {
			// start equal to end means a single element, which is then always in slot 0.
			dest[0] = (T)this.array[0];
		}
	}

	public int size() {
		return ((this.end - this.start + this.size) % this.size) + 1;
	}

	public boolean isEmpty() {
		return !this.assigned;
	}

	private class Iter implements Iterator<T> {
		int i = CircularBuffer.this.start;
		int count = 0;
		/**
		 * len is one less than the element count, hence the <= test in hasNext.
		 */
		int len = ((CircularBuffer.this.end - CircularBuffer.this.start + CircularBuffer.this.size) % CircularBuffer.this.size);

		public boolean hasNext() {
			return (CircularBuffer.this.assigned) && (this.count <= this.len);
		}

		public T next() {
			final T ret = (T)CircularBuffer.this.array[this.i];
			this.i = (this.i + 1) % CircularBuffer.this.size;
			this.count++;
			return ret;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public static void main(String [] args) {
		final CircularBuffer<Integer> buf = new CircularBuffer<Integer>(32);

		for (int i = 0; i < 104; i++) {
			buf.push(i);
		}

		System.out.print("Iterator: ");
		for (final int i : buf) {
			System.out.print(i + " ");
		}
		System.out.println("");

		final Integer [] array = new Integer[buf.size()];
		buf.store(array);
		System.out.println("stored to array: " + Arrays.toString(array));
	}
	public int capacity() {
		return size;
	}
}
