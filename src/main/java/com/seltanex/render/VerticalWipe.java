package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a vertical wipe page change: the final frame replaces the initial one row
 * band by row band, from the top (direction 1) or from the bottom (direction -1).
 */
public final class VerticalWipe implements SpecialEffect
{
    private final int width;
    private final int height;
    private final int frameCount;

    private DisplayFrame[] frames;

    public VerticalWipe(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
	    this.frameCount = Math.max(1, Math.min((height>>1)-1, Math.max(1, (500+drawTime-1)/drawTime)));
	    int stageHeight = (direction==1) ? 0 : height;
	    this.frames = new DisplayFrame[frameCount];
	    PictureElement[][] initialFramePixels = initialFrame.getPixels();
	    PictureElement[][] finalFramePixels = finalFrame.getPixels();
	    for(int stage = 0; stage < frameCount; stage++) {
		frames[stage] = new DisplayFrame(width, height);
		frames[stage].disposeAfterCache = true;
		PictureElement[][] framePixels = frames[stage].getPixels();

		// The remaining rows are shared out over the stages left, so the last stage covers all.
		if(direction==1) stageHeight += (height-stageHeight+frameCount-stage-1) / (frameCount-stage);
		else stageHeight -= (stageHeight+frameCount-stage-1) / (frameCount-stage);

		for(int i = 0; i< height; i++) {
		    boolean showFinal = (direction == 1) ? (i < stageHeight) : (i >= stageHeight);
		    PictureElement[] source = showFinal ? finalFramePixels[i] : initialFramePixels[i];
		    System.arraycopy(source, 0, framePixels[i], 0, width);
		}
		frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
	    }
    }

    private FrameIterator itr = null;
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

	private void reset() {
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
