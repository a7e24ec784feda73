/*
 * Declares an effect that delivers its output as an iterator over display frames.
 */
package com.seltanex.render;

import java.util.Iterator;

public interface SpecialEffect {
    public Iterator<DisplayFrame> frameIterator();
}
