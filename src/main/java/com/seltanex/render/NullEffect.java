package com.seltanex.render;

import java.util.Collections;
import java.util.Iterator;

/**
 * No transition: the next frame simply replaces the current one.
 */
public final class NullEffect implements SpecialEffect
{
    @Override
    public final Iterator<DisplayFrame> frameIterator() {
	return Collections.emptyIterator();
    }
}
