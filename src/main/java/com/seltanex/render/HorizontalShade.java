/*
 * Precomputes a blind-style transition in which columns are grouped into periods of shudderWidth.
 * Each stage, a growing share of columns within every period shows the final picture instead of
 * the initial one. Frames are built in the constructor and replayed by a shared iterator that each
 * frameIterator call rewinds.
 */
package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a horizontal shade page change. 
 */
public final class HorizontalShade implements SpecialEffect
{
    private final int width;
    private final int height;
    private final DisplayFrame initialFrame;
    private final DisplayFrame finalFrame;
	private final int direction;
	private final int frameCount;
	private final int stageWidth;
	private final int shudderWidth; // The period, in columns, of the shade pattern.
    private DisplayFrame[] frames;

	public static final int LTR_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[3];
	public static final int RTL_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[4];

    public HorizontalShade(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;
		this.direction = direction;
		// Uses the floor of 500 / drawTime, at least 3 and at most width - 1. drawTime 40 gives
		// 12, making shudderWidth 24. drawTime must be positive.
		this.frameCount = Math.min(width-1, Math.max(3, 500/drawTime));
		this.shudderWidth = frameCount << 1;
		this.stageWidth = 1;
		this.frames = new DisplayFrame[frameCount];
		for(int stage = 0; stage < frameCount; stage++) {
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			PictureElement[][] initialPixels = initialFrame.getPixels();
			PictureElement[][] finalPixels = finalFrame.getPixels();
			int targetStage = frameCount - stage;
			// Interleave columns from the initial and final frames.
			for(int j = 0; j < width; j++) {
				for(int i = 0; i< height; i++)
					if(direction == 1) {
						// Offsets below 2 * stage show the final picture. Stage 0 shows only the
						// initial one, and at stage 5 of 12, offsets 0–9 of every 24 columns
						// switch.
						if((j % shudderWidth) >= (stage  << 1)) framePixels[i][j] = initialPixels[i][j];
						else framePixels[i][j] = finalPixels[i][j];
					} else {
						// Offsets up to 2 * (frameCount - stage) keep the initial picture: all of
						// them at stage 0, while offsets 15–23 switch at stage 5 of 12.
						if((j % shudderWidth) <= ((frameCount - stage) << 1)) framePixels[i][j] = initialPixels[i][j];
						else framePixels[i][j] = finalPixels[i][j];
					}
			} // for j
			// Each frame lasts drawTime itself instead of a share of a 500 budget.
			frames[stage].setDisplayTime(drawTime);
		} // for stages.
    } // constructor

    FrameIterator itr = null;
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
