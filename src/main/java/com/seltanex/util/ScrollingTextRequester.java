package com.seltanex.util;

/**
 * Callback that receives scrolling text: the fixed top and bottom lines, the scrolling line and its
 * speed in pixels per second.
 */
public interface ScrollingTextRequester {

	public void handleScrollingText(String top, String scroll, String bottom, int pps);

}
