/*
 * Declares one call that sends data to dest_address at port, failing with IOException.
 */
package com.seltanex.net;

import java.io.IOException;

public interface DatagramSender
	{
		public void sendDatagram(String dest_address, int port, byte[] data)
				throws IOException;
	}
