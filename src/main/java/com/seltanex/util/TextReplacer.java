package com.seltanex.util;

/**
 * Implementations may return the input unchanged.
 */
public interface TextReplacer {
	/**
	 * Receives a String of text and returns the same String or a modified
	 * version.
	 * 
	 * @param text The text to be replaced.
	 */
	public String replace(String text);
}
