/*
 * Callback that receives a single string of text.
 */
package com.seltanex.util;

public interface TextRequester {

	public void handleText(String text);
	
}
