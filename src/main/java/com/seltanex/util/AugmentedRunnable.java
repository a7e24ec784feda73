package com.seltanex.util;

/**
 * An action that is run with an argument of type T.
 */
public interface AugmentedRunnable<T> {

	public void run(T argument);

}
