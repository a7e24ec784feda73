/*
 * Opens a socket to address on fixed port 39186, sends the client greeting line and succeeds only
 * if the reply bytes equal the server greeting; any IOException becomes a false return. client may
 * be null, in which case no status is shown.
 */
package com.seltanex.net;

import com.seltanex.gui.TR;
import com.seltanex.util.NetworkConnectClient;

import java.io.IOException;
import java.net.Socket;

public class ConnectionPipeTCP extends ConnectionPipe
	{
		Socket socket;
		String address;

		public ConnectionPipeTCP(ConnectionManager manager, String address)
			{
				super(manager);
				this.address = address;
				// TCP timeouts are far longer than the modem pipe's, and writeTimeout follows
				// keepaliveTimeout.
				ackTimeout = 5000;
				retransmitTimeout = 55000;
				keepaliveTimeout = 30000;
				writeTimeout = keepaliveTimeout;
			}


		@Override
		public int getSecondsToWaitBetweenConnects()
			{
				// TCP reconnects without delay, unlike the modem pipe's 30 seconds.
				return 0;
			}


		private static final int PROTOCOL_PORT = 39186;


		@Override
		public boolean connectToHost(NetworkConnectClient client)
			{
				try
					{
						if (client != null)
							client.showConnectingStatus(TR.get("Opening TCP/IP socket..."));
						socket = new Socket(address, PROTOCOL_PORT);
						in = socket.getInputStream();
						out = socket.getOutputStream();
						if (client != null)
							client.showConnectingStatus(TR.get("Negotiating protocol..."));
						out.write("SOLARTECH-TCPMUX-CLIENT-1\r\n".getBytes("US-ASCII"));
						byte[] b = new byte["SOLARTECH-TCPMUX-SERVER-1\r\n".length()];
						in.read(b);
						if ("SOLARTECH-TCPMUX-SERVER-1\r\n".equals(new String(b)))
							return true;
						else
							return false;
					}
				catch (IOException ex)
					{
						return false;
					}
			}


		@Override
		public void disconnectFromHost()
			{
				try
					{
						if (!socket.isClosed())
							socket.close();
					}
				catch (IOException ex)
					{
					}
			}
	}
