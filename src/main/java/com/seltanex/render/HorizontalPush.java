/*
 * Builds every frame of a horizontal push up front in the constructor. The initial picture slides
 * out one edge while the final picture follows it in, both shifted by a column offset that grows
 * each stage. Frames copy pixel references from the two source frames. frameIterator replays the
 * array in order through one shared iterator that each call rewinds.
 */
package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a horizontal scrolling page change. 
 */
public final class HorizontalPush implements SpecialEffect
{
    private final int width;
    private final int height;
    private final DisplayFrame initialFrame;
    private final DisplayFrame finalFrame;
    private final int direction;
    private final int frameCount;
    private final int stageWidth;

    DisplayFrame[] frames;

	public static final int LTR_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[13];
	public static final int RTL_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[14];

    public HorizontalPush(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;
	    this.direction = direction;
	    // Frame count is ceil(500 / drawTime), at least 3 and at most width / 2 - 1. For drawTime
	    // 40 and width 128 this gives 13. drawTime must be positive, and widths 2 and 3 give no
	    // frames.
	    this.frameCount = Math.min((width>>1)-1, Math.max(3, (500+drawTime-1)/drawTime));
	    // For 128 columns and 13 frames this is 128 / 14 = 9.
	    this.stageWidth = width / (frameCount + 1); // One additional, as we always need to scroll off the screen.
	    this.frames = new DisplayFrame[frameCount];

	    for(int stage = 0; stage < frameCount; stage++) {
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			PictureElement[][] initialFramePixels = initialFrame.getPixels();
			PictureElement[][] finalFramePixels = finalFrame.getPixels();
			int targetStage = frameCount - stage;
			int stopPoint = (direction==1) ?
				(stage+1) * stageWidth
				: targetStage * stageWidth;
			for(int i = 0; i< height; i++) {
				for(int j = 0; j < width; j++) {
					// Initial pixels shift right by stopPoint, and the final picture fills the
					// left starting from column targetStage * stageWidth. Both offsets sum to at
					// most (frameCount + 1) * stageWidth, so indices stay inside width. At stage 0
					// in the example, column 0 shows final column 117.
					if(direction==1) { // STARTS left AND ENDS right
						if(j >= stopPoint)
							framePixels[i][j] = initialFramePixels[i][j - stopPoint];
						else
							framePixels[i][j] = finalFramePixels[i][targetStage * stageWidth + j];
					} else { // STARTS right and ENDS left.
						if(j < stopPoint)
							framePixels[i][j] = initialFramePixels[i][j + width - stopPoint];
						else
							framePixels[i][j] = finalFramePixels[i][j - targetStage * stageWidth];
					}
				} // for j
			} // for i
			// drawTime 40 over 13 frames gives 539 / 13 = 41 per frame, never below 1.
			frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
		} // for stages.
    }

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

	public void reset() {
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
