/*
 * Precomputes a horizontal wipe, where a vertical boundary at stageWidth separates final from
 * initial pixels while neither picture moves. stageWidth is updated once per stage and carried
 * into the next, so frames must be built in order. A shared, rewindable iterator replays them.
 */
package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a horizontal wipe page change. 
 */
public final class HorizontalWipe implements SpecialEffect
{
    private final int width;
    private final int height;
    private final DisplayFrame initialFrame;
    private final DisplayFrame finalFrame;
    private final int direction;
    private final int frameCount;
    private int stageWidth; // The current size, in pixels, of the wipe.

    private DisplayFrame[] frames;

    public HorizontalWipe(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;
	    this.direction = direction;
	    this.frameCount = Math.min((width>>1)-1, Math.max(1, (500+drawTime-1)/drawTime));
	    this.stageWidth = (direction==1) ? 0 : width;
	    this.frames = new DisplayFrame[frameCount];
	    for(int stage = 0; stage < frameCount; stage++) {
		frames[stage] = new DisplayFrame(width, height);
		frames[stage].disposeAfterCache = true;
		PictureElement[][] framePixels = frames[stage].getPixels();
		PictureElement[][] initialFramePixels = initialFrame.getPixels();
		PictureElement[][] finalFramePixels = finalFrame.getPixels();

		// Opening adds the ceiling of the full width over the stages left plus one. For width 128
		// with three frames this gives 32, then 75, then 139; 139 lies past the last column, so
		// the last frame shows only the final picture. Closing subtracts the ceiling of the
		// current width over the same divisor, giving 96, 64, 32.
		if(direction==1) stageWidth += (width+frameCount-stage) / (frameCount-stage+1);
		else stageWidth -= (stageWidth+frameCount-stage) / (frameCount-stage+1);

		int targetStage = frameCount - stage;
		for(int i = 0; i< height; i++) {
		    PictureElement[] frameRow = framePixels[i];
		    PictureElement[] initialRow = initialFramePixels[i];
		    PictureElement[] finalRow = finalFramePixels[i];
		    for(int j = 0; j < width; j++) {
			if(direction == 1) {
			    if(j >= stageWidth)
				frameRow[j] = initialRow[j];
			    else
				frameRow[j] = finalRow[j];
			} else {
			    // In this direction the initial picture fills the left, so the final one spreads
			    // in from the right as stageWidth shrinks.
			    if(j < stageWidth) // Displaying from initial
				frameRow[j] = initialRow[j];
			    else
				frameRow[j] = finalRow[j];
			}
		    } // for j
		} // for i
		final int lineColumn = Math.min(Math.max(0,stageWidth), width-1);

		// drawTime 40 over 13 frames gives 41 per frame, never below 1.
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
