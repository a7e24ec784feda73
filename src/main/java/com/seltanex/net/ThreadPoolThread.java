package com.seltanex.net;

/**
 * A protocol thread kept in a ThreadPool. The pool hands it connections with connect; the thread
 * gives itself back with ThreadPool.connectionFinished when its connection ends.
 */
public interface ThreadPoolThread
{
	public void setThreadPool(ThreadPool tp);

	/**
	 * Start serving the given connection.
	 */
	public void connect(Connection c);

	/**
	 * Close the current connection; the thread stays in the pool.
	 */
	public void disconnect();

	/**
	 * Close the current connection and leave the pool for good.
	 */
	public void terminate();
}
