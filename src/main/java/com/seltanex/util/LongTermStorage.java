package com.seltanex.util;

/**
 * Typed key-value storage that survives restarts. Keys are scoped by the class of the caller, so
 * the same key used by different classes names different values.
 */
public abstract class LongTermStorage {

	public abstract boolean retrieve(Class<?> callerClass, String key, boolean defaultValue);

	public abstract int retrieve(Class<?> callerClass, String key, int defaultValue);

	public abstract long retrieve(Class<?> callerClass, String key, long defaultValue);

	public abstract double retrieve(Class<?> callerClass, String key, double defaultValue);

	public abstract String retrieve(Class<?> callerClass, String key, String defaultValue);

	public abstract void store(Class<?> callerClass, String key, boolean data);

	public abstract void store(Class<?> callerClass, String key, int data);

	public abstract void store(Class<?> callerClass, String key, long data);

	public abstract void store(Class<?> callerClass, String key, double data);

	public abstract void store(Class<?> callerClass, String key, String data);

	public abstract void clear(Class<?> callerClass, String key);
}
