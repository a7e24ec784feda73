package com.seltanex.render;

import java.util.Iterator;

/**
 * A continuous scroll page change: the final frame moves in one column per frame, each frame shown
 * for drawTime ms, pushing the initial frame off the board (direction -1: right to left, 1: left
 * to right).
 */
public final class ScrollTransition implements SpecialEffect
{
    private final int width;
    private final int height;
    private final int frameCount;

    DisplayFrame[] frames;

    public ScrollTransition(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        // The last step would show the final frame itself, which follows the transition anyway.
	    this.frameCount = Math.max(0, width - 1);
	    this.frames = new DisplayFrame[frameCount];
	    PictureElement[][] initialFramePixels = initialFrame.getPixels();
	    PictureElement[][] finalFramePixels = finalFrame.getPixels();

	    for(int stage = 0; stage < frameCount; stage++) {
			int shift = stage + 1; // columns of the final frame on the board
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			for(int i = 0; i < height; i++) {
				PictureElement[] row = framePixels[i];
				if(direction == -1) {
					System.arraycopy(initialFramePixels[i], shift, row, 0, width - shift);
					System.arraycopy(finalFramePixels[i], 0, row, width - shift, shift);
				} else {
					System.arraycopy(finalFramePixels[i], width - shift, row, 0, shift);
					System.arraycopy(initialFramePixels[i], 0, row, shift, width - shift);
				}
			}
			frames[stage].setDisplayTime(Math.max(1, drawTime));
		}
    }

    FrameIterator itr = null;
    public final Iterator<DisplayFrame> frameIterator() {
		if(itr == null) itr = new FrameIterator();
		else itr.reset();
		return itr;
    }

    final class FrameIterator implements Iterator<DisplayFrame> {
	int stage;

	public FrameIterator() {
	    reset();
	}

	public void reset() {
	    this.stage = 0;
	}

	public boolean hasNext() {
	    return stage < frameCount;
	}

	public DisplayFrame next() {
	    return frames[stage++];
	}

	public void remove() {} // Do nothing.
    }
}
