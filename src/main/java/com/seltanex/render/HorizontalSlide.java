/*
 * Precomputes a horizontal slide in which the final picture moves over the stationary initial one,
 * advancing stageWidth columns per stage. Frame count, stage width and display time use the same
 * arithmetic as HorizontalPush, but only the final picture is shifted. A shared iterator, rewound
 * by each frameIterator call, replays the frames.
 */
package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a horizontal scrolling page change. 
 */
public final class HorizontalSlide implements SpecialEffect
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

    public HorizontalSlide(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;
	    this.direction = direction;
	    this.frameCount = Math.min((width>>1)-1, Math.max(3, (500+drawTime-1)/drawTime));
	    this.stageWidth = width / (frameCount + 1); // One additional, as we always need to scroll off the screen.
	    this.frames = new DisplayFrame[frameCount];

	    for(int stage = 0; stage < frameCount; stage++) {
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			PictureElement[][] initialFramePixels = initialFrame.getPixels();
			PictureElement[][] finalFramePixels = finalFrame.getPixels();
			int targetStage = frameCount - stage;
			for(int i = 0; i< height; i++) {
				for(int j = 0; j < width; j++) {
					if(direction==1) { // STARTS left AND ENDS right
						// The final picture enters from the left, right-hand part first. With
						// width 128, 13 frames and stageWidth 9, stage 0 puts final columns
						// 117–125 into columns 0–8.
						if(j >= (stage+1) * stageWidth)
							framePixels[i][j] = initialFramePixels[i][j];
						else
							framePixels[i][j] = finalFramePixels[i][targetStage * stageWidth + j];
					} else { // STARTS right and ENDS left.
						// The final picture's left edge sits at targetStage * stageWidth and moves
						// left each stage. In the same example it starts at column 117.
						if(j < targetStage * stageWidth)
							framePixels[i][j] = initialFramePixels[i][j];
						else
							framePixels[i][j] = finalFramePixels[i][j - targetStage * stageWidth];
					}
				} // for j
			} // for i
			frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
		} // for stages.
    }

    /**
     * The same iterator object comes back each time, so a second call rewinds any traversal still
     * in progress.
     */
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
