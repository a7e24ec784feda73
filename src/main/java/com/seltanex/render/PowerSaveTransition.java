package com.seltanex.render;

import java.util.Iterator;

/**
 * Adaptive blanking: to save battery, an all-black frame is shown after a page before the next one.
 * The blank lasts longer as the power save level rises, from 1/8 of the page's display time at
 * level 0 to 7/8 at level 6 (BatterySource.POWER_SAVE_MAX_LEVEL).
 */
public final class PowerSaveTransition implements SpecialEffect
{
    private final DisplayFrame initialFrame;
    private final DisplayFrame blankFrame;
    private int powerSaveLevel = 0;

    public PowerSaveTransition(DisplayFrame initialFrame) {
	this.initialFrame = initialFrame;
	blankFrame = new DisplayFrame(initialFrame.width, initialFrame.height);
	blankFrame.blank();
	setPowerSaveLevel(0);
    }

    public void setPowerSaveLevel(int level) {
	powerSaveLevel = Math.max(0, Math.min(6, level));
	blankFrame.setDisplayTime(Math.max(1, initialFrame.displayTime * (powerSaveLevel + 1) / 8));
    }

    public int getPowerSaveLevel() {
	return powerSaveLevel;
    }

    private FrameIterator itr = null;
    @Override
    public final Iterator<DisplayFrame> frameIterator() {
	if(itr == null) itr = new FrameIterator();
	else itr.done = false;
	return itr;
    }

    final class FrameIterator implements Iterator<DisplayFrame> {
	boolean done = false;

	public boolean hasNext() {
	    return !done;
	}

	public DisplayFrame next() {
	    done = true;
	    return blankFrame;
	}

	public void remove() {
	    throw new UnsupportedOperationException("Removing is not supported in this iterator.");
	}
    }
}
