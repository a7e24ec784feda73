package com.seltanex.util;

/**
 * A task that is handed a value before it runs, e.g. an object that only becomes available
 * later: the holder calls {@link #setRuntimeParameter(Object)} and then {@link #run()}.
 */
public interface RunnableWithParameter<T> extends Runnable
{
	public void setRuntimeParameter(T runtimeParam);
}
