package com.seltanex.util;

/**
 * Callback that is told of an object: a selection, a click, a new time.
 */
public interface ObjectNotifiable {

	public void notify(Object object);

}
