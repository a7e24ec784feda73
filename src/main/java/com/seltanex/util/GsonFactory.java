package com.seltanex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instances shared by the JSON protocols, so both ends of a link serialise alike. Gson is
 * thread-safe, so one instance of each kind is kept.
 */
public final class GsonFactory {

	private static final Gson DEFAULT = new GsonBuilder().create();
	private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

	private GsonFactory() {
	}

	public static Gson getDefaultInstance() {
		return DEFAULT;
	}

	/**
	 * With pretty set, the JSON is indented for reading in logs.
	 */
	public static Gson getDefaultInstance(boolean pretty) {
		return pretty ? PRETTY : DEFAULT;
	}
}
