package com.seltanex.render;

import java.util.Iterator;

/**
 * A class representing a rectangular wipe page change: a centred rectangle of the final frame
 * grows out of the middle (direction 1), or the final frame closes in from the edges towards the
 * centre (direction -1). As in SpecialEffects.createRectangularWipe, the rectangle's size keeps the
 * parity of the board's size so that both margins are equal.
 */
public final class RectangularWipe implements SpecialEffect
{
    private final int width;
    private final int height;
    private final int frameCount;

    DisplayFrame[] frames;

    public RectangularWipe(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawTime) {
        this.width = finalFrame.width;
        this.height = finalFrame.height;
	    this.frameCount = Math.max(1, Math.min((Math.min(width, height)>>1)-1, Math.max(3, (500+drawTime-1)/drawTime)));
	    this.frames = new DisplayFrame[frameCount];
	    PictureElement[][] initialFramePixels = initialFrame.getPixels();
	    PictureElement[][] finalFramePixels = finalFrame.getPixels();

	    for(int stage = 0; stage < frameCount; stage++) {
			// Inside-out grows the rectangle; outside-in shrinks it and shows the final frame
			// outside of it.
			int sizeStage = (direction == 1) ? stage + 1 : frameCount - 1 - stage;
			int stageWidth = evenWith(width, sizeStage * width / (frameCount + 1));
			int stageHeight = evenWith(height, sizeStage * height / (frameCount + 1));
			int xOff = (width - stageWidth) / 2;
			int yOff = (height - stageHeight) / 2;

			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			for(int i = 0; i < height; i++) {
				for(int j = 0; j < width; j++) {
					boolean inside = j >= xOff && j < xOff + stageWidth && i >= yOff && i < yOff + stageHeight;
					boolean showFinal = (direction == 1) ? inside : !inside;
					framePixels[i][j] = showFinal ? finalFramePixels[i][j] : initialFramePixels[i][j];
				}
			}
			frames[stage].setDisplayTime(Math.max(1, (500+drawTime-1) / frameCount));
		}
    }

    /** size bumped to the parity of full (so margins match), and kept within full. */
    private static int evenWith(int full, int size) {
	if((full & 1) != (size & 1)) size++;
	return Math.min(size, full);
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
