/*
 * Builds one all-black frame the same size as the given frame, shows it for 500 ms, and hands it
 * out through a reusable one-shot iterator.
 */
package com.seltanex.render;

import java.util.Iterator;

// A single all-black frame shown for 500 ms
public final class BlankBetween implements SpecialEffect {

    final DisplayFrame frame;
    private static final PictureElement pixel = GrayscalePictureElement.BLACK;
    
    public BlankBetween(DisplayFrame finalFrame) {
	final int width = finalFrame.width;
	final int height = finalFrame.height;
	// Only the width and height of finalFrame are used. Its pixels are never read.
	frame = new DisplayFrame(width, height);

	final PictureElement[][] pixels = frame.getPixels();
    	for (int i = 0; i < height; i++) {
    	    for (int j = 0; j < width; j++) {
		pixels[i][j] = pixel;
    	    }
    	}
	frame.setDisplayTime(500);
    }
    
    @Override
    public final Iterator<DisplayFrame> frameIterator() {
	// One iterator instance is kept and reset on each call, so a later call rewinds any iterator
	// handed out earlier.
	if (iterator==null) {
	    iterator = new FrameIterator();
	} else {
	    iterator.reset();
	}
	return iterator;
    }

    
    
    // iterator support    
    final class FrameIterator implements Iterator {
	/**
	 * hasNext returns this flag, so it stays true until next() runs once. next() returns the frame
	 * and clears the flag.
	 */
	boolean done = true; // since this is only one frame, just return it.

	public final void reset() {
	    done = true;
	}
	
	@Override
	public final boolean hasNext() {
	    return done;
	}

	@Override
	public final Object next() {
	    done = false;
	    return frame;
	}

	@Override
	public final void remove() {
	    throw new UnsupportedOperationException("Removing is not supported in this iterator.");
	}
    }
    FrameIterator iterator = null;

}
