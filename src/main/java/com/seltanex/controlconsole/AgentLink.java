package com.seltanex.controlconsole;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class AgentLink extends Thread {
	public static final int PORT = 61444;	
	private static final String LOG_ID = "AGENT_LINK";
	
	private static AgentLink link = null;
	
	/**
	 * Starts at most one link per call, and only when /st exists; without it, no thread is created
	 * and link stays null.
	 */
	public static void startIfAppropriate() {
		if(new File("/st").exists()) {
			Log.info(LOG_ID, "On a system with the agent, initiating TRAFIX <-> Agent link.");
			link = new AgentLink();
			link.start();
		}
	}
	
	private static class AgentPacket {
		int type;
		String[] arguments;
		
		/**
		 * Wire format: one type byte, one count byte, then count strings in DataInputStream's
		 * modified UTF-8 encoding.
		 */
		public AgentPacket(DataInputStream in) throws IOException {
			type = in.readByte();
			int count = in.readByte();
			arguments = new String[count];
			for(int i = 0; i < count; i++) {
				arguments[i] = in.readUTF();
			}
		}
	}
	
	@Override
	public void run() {
		while(true) {
			// Any exception, including end of stream when the agent disconnects, leaves this try,
			// closes the socket and is logged.
			try(Socket connection = new Socket("127.0.0.1", PORT)) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				while(true) {
					AgentPacket p = new AgentPacket(in);
					
					switch(p.type) {
					case 0x00:
						InformationDaemon.setConfiguration(p.arguments[0], p.arguments[1]);
						break;
					default:
						Log.warn(LOG_ID, "Got an agent packet of type 0x%x", p.type);
					}
				}
			} catch(Exception ex) {
				// Fall through
				Log.warn(LOG_ID, ex);
			}
			
			// Waits one second before reconnecting so an absent agent does not cause a tight retry
			// loop.
			Utilities.sleep(1000);
		}
	}
}
