package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a vertical sliding page change: the final frame slides in over the still
 * initial frame, from the top (direction 1) or from the bottom (direction -1).
 */
public final class VerticalSlide implements SpecialEffect
{
    private final int width;
    private final int height;
    private final int frameCount;
    private final int stageHeight;

    DisplayFrame[] frames;

    public VerticalSlide(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
	    this.frameCount = Math.max(1, Math.min((height>>1)-1, Math.max(3, (500+drawTime-1)/drawTime)));
	    this.stageHeight = height / (frameCount + 1); // One additional, as we always need to scroll off the screen.
	    this.frames = new DisplayFrame[frameCount];
	    PictureElement[][] initialFramePixels = initialFrame.getPixels();
	    PictureElement[][] finalFramePixels = finalFrame.getPixels();

	    for(int stage = 0; stage < frameCount; stage++) {
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			int targetStage = frameCount - stage;
			for(int i = 0; i< height; i++) {
				PictureElement[] source;
				if(direction==1) { // STARTS top AND ENDS bottom
					if(i >= (stage+1) * stageHeight)
						source = initialFramePixels[i];
					else
						source = finalFramePixels[targetStage * stageHeight + i];
				} else { // STARTS bottom and ENDS top.
					if(i < targetStage * stageHeight)
						source = initialFramePixels[i];
					else
						source = finalFramePixels[i - targetStage * stageHeight];
				}
				System.arraycopy(source, 0, framePixels[i], 0, width);
			}
			frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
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
