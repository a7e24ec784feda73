package com.seltanex.util;

import java.util.ArrayList;

/**
 * A binary min-heap of HeapElements, ordered by sortValue and then by their natural order. Each
 * element knows its own position, so it can be removed in logarithmic time.
 */
public class Heap<T extends HeapElement & Comparable<T>> {

	private final ArrayList<T> elements = new ArrayList<T>();

	public void insert(T element) {
		element.heapIndex = elements.size();
		elements.add(element);
		siftUp(element.heapIndex);
	}

	public T getMinimum() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	public T popMinimum() {
		if (elements.isEmpty())
			return null;
		T min = elements.get(0);
		remove(min);
		return min;
	}

	public void remove(T element) {
		int index = element.heapIndex;
		if (index < 0 || index >= elements.size() || elements.get(index) != element)
			return;
		int last = elements.size() - 1;
		if (index != last)
			place(elements.get(last), index);
		elements.remove(last);
		element.heapIndex = -1;
		if (index != last) {
			siftDown(index);
			siftUp(index);
		}
	}

	private boolean less(int a, int b) {
		T x = elements.get(a), y = elements.get(b);
		if (x.sortValue != y.sortValue)
			return x.sortValue < y.sortValue;
		return x.compareTo(y) < 0;
	}

	private void place(T element, int index) {
		elements.set(index, element);
		element.heapIndex = index;
	}

	private void swap(int a, int b) {
		T x = elements.get(a);
		place(elements.get(b), a);
		place(x, b);
	}

	private void siftUp(int index) {
		while (index > 0) {
			int parent = (index - 1) / 2;
			if (!less(index, parent))
				break;
			swap(index, parent);
			index = parent;
		}
	}

	private void siftDown(int index) {
		int size = elements.size();
		while (true) {
			int smallest = index, left = 2 * index + 1, right = left + 1;
			if (left < size && less(left, smallest))
				smallest = left;
			if (right < size && less(right, smallest))
				smallest = right;
			if (smallest == index)
				break;
			swap(index, smallest);
			index = smallest;
		}
	}
}
