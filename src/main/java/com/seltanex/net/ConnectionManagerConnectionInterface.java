package com.seltanex.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * This interface allows the ConnectionManager to generalize between regular sockets and SSLSockets.
 */
public interface ConnectionManagerConnectionInterface
{
        /**
         * @return the IP address string for the local socket. 
         */
        public String getLocalAddress();

        /**
         * @return the IP address string for the remote socket.
         */
        public String getRemoteAddress();

        /**
         * 
         * @return the IP address for the remote socket.
         */
        public InetAddress getRemoteInetAddress();
        
        /**
         * @return the stream from which commands and
         *         data can be read.
         */
        public InputStream getInputStream();

        /**
         * @return the stream to which commands and
         *         data may be written.
         */
        public OutputStream getOutputStream();

        /**
         * Sets the read timeout for the socket.
         * @param timeout   the maximum amount of time
         *                  a blocking read will wait 
         *                  before throwing a {@link java.net.SocketTimeoutException}
         *                  (in milliseconds)
         */
        public void setReadTimeout(int timeout);

    /**
     * Checks if the socket has been closed
     * @return true if the socket has been closed
     */
	public boolean isClosed();

	/**
	 * Forcibly closes the socket.
	 */
	public void close();

}
