package com.seltanex.util;

import com.seltanex.render.DisplayFrame;

/**
 * Told each time a display panel has drawn a new frame.
 */
public interface DrawListener {

	public void draw(DisplayFrame frame);

}
