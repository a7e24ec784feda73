/*
 * Precomputes the frames of a centred band transition. In direction 1, a band of the final picture
 * opens in the middle of the initial one. Otherwise, a band of the initial picture narrows,
 * letting the final one in from both sides. stageWidth carries the band width from one stage to
 * the next, so stages must be built in order. A shared, rewindable iterator replays the frames.
 */
package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a horizontal reveal page change, opening or
 * closing a band in the middle of the frame.
 */
public final class HorizontalReveal implements SpecialEffect
{
    private final int width;
    private final int height;
    private final DisplayFrame initialFrame;
    private final DisplayFrame finalFrame;
    private final int direction;
    private final int frameCount;
    private int stageWidth; // The current size, in pixels, of the reveal.

    private DisplayFrame[] frames;

    public HorizontalReveal(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;
	    this.direction = direction;
	    // Same bounds as the push, but with a minimum of one frame; drawTime must be positive.
	    this.frameCount = Math.min((width>>1)-1, Math.max(1, (500+drawTime-1)/drawTime));
	    this.stageWidth = (direction==1) ? 0 : width;
	    this.frames = new DisplayFrame[frameCount];
	    for(int stage = 0; stage < frameCount; stage++) {
		frames[stage] = new DisplayFrame(width, height);
		frames[stage].disposeAfterCache = true;
		PictureElement[][] framePixels = frames[stage].getPixels();
		PictureElement[][] initialFramePixels = initialFrame.getPixels();
		PictureElement[][] finalFramePixels = finalFrame.getPixels();

		// Moves the band by the ceiling of the remaining distance over the stages left plus one.
		// For width 128 and three frames, opening gives 32, 64, 96 and closing gives 96, 64, 32.
		// No frame shows the full final picture.
		if(direction==1) stageWidth += (width-stageWidth+frameCount-stage) / (frameCount-stage+1);
		else stageWidth -= (stageWidth+frameCount-stage) / (frameCount-stage+1);

		// Centres the band. Width 128 with band 32 gives left 48 and right 80; an odd remainder
		// adds a column to the band.
		int left = (width - stageWidth) >> 1;
		int right = width - left;
		int targetStage = frameCount - stage;
		for(int i = 0; i< height; i++) {
		    PictureElement[] frameRow = framePixels[i];
		    PictureElement[] initialRow = initialFramePixels[i];
		    PictureElement[] finalRow = finalFramePixels[i];
		    if(direction == 1) {
			for(int j = 0; j < left; j++)
			    frameRow[j] = initialRow[j]; // Pull from the initial frame
			for(int j = left; j < right; j++)
			    frameRow[j] = finalRow[j];
			for(int j = right; j < width; j++)
			    frameRow[j] = initialRow[j];
		    } else {
			for(int j = 0; j < left; j++)
			    frameRow[j] = finalRow[j];
			for(int j = left; j < right; j++)
			    frameRow[j] = initialRow[j];
			for(int j = right; j < width; j++)
			    frameRow[j] = finalRow[j];
		    }
		} // for i
		final int lineColumn = (direction==1) ?
		(stage+1) * stageWidth
		    : targetStage * stageWidth;

		frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
	    } // for stages.
    }

    private FrameIterator itr = null;
    public final Iterator<DisplayFrame> frameIterator() {
	if(itr == null) itr = new FrameIterator();
	else itr.reset();
	return itr;
    }

    final class FrameIterator implements Iterator {
	int stage;

	public FrameIterator() {
	    reset();
	}

	/**
	 * Private, yet frameIterator can call it, since an outer class may reach an inner class's
	 * private members.
	 */
	private void reset() {
	    this.stage = 0;
	}

	public boolean hasNext() {
	    if(stage < frameCount) return true;
	    else return false;
	}

	public Object next() {
	    return frames[stage++];
	}

	public void remove() {} // Do nothing.
    }

}
