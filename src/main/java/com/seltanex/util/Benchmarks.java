package com.seltanex.util;

import java.util.ArrayList;

/**
 * Timing of the steps of a piece of work: mark(label) after each step; format() lists how long
 * each step took.
 */
public class Benchmarks
{
	private final long start = System.nanoTime();
	private final ArrayList<String> labels = new ArrayList<>();
	private final ArrayList<Long> times = new ArrayList<>();

	public synchronized void mark(String label)
	{
		labels.add(label);
		times.add(System.nanoTime());
	}

	public synchronized String format()
	{
		StringBuilder sb = new StringBuilder();
		long last = start;
		for(int i = 0; i < labels.size(); i++)
		{
			long t = times.get(i);
			sb.append(String.format("%8.1f ms  %s%n", (t - last) / 1e6, labels.get(i)));
			last = t;
		}
		sb.append(String.format("%8.1f ms  total%n", (last - start) / 1e6));
		return sb.toString();
	}
}
