package com.seltanex.util;

import com.seltanex.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implemented by objects that communicate over an established Connection.
 */
public interface Connectable
{
	/**
		Connects the Connectable to a Connection that is covered by an InputStream and an
		OutputStream.
	*/
	public void connect(Connection connection, InputStream iconn, OutputStream oconn);
}
