package com.seltanex.display;

/**
 * Receives progress text, one line at a time (for example from the compass install calibration).
 */
public interface StringConsumer
{
    public void accept(String text);
}
