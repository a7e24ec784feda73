package com.seltanex.util;

/**
 * An element of a Heap. The heap orders its elements by sortValue and keeps each element's position
 * in heapIndex, which is -1 while the element is not in a heap.
 */
public abstract class HeapElement {

	protected long sortValue;

	protected int heapIndex = -1;

}
