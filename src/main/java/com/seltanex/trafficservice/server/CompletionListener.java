package com.seltanex.trafficservice.server;

/**
 * The HERE client calls this once per request, with either the result message or the Exception
 * that stopped it.
 */
public interface CompletionListener {
	
	/**
	 * call this method when the result to a completed request comes back.
	 * 
	 * @param resultData Object instance that represents the result of the operation that is being completed.
	 */
	public void operationCompleted(Object resultData);
}
