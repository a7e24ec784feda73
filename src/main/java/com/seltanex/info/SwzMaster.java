/*
 * Sends an active or inactive status over UDP to every host listed in a server file, once a minute
 * from one background thread and again at once whenever activate is called. ensureThreadIsRunning
 * creates the single static instance on first use, seeding the active flag from configuration and
 * the timestamp. activate and the thread's loop both call sendStatusPacket, which reads the shared
 * volatile fields. While inactive, sending stops after a fixed number of packets until
 * activate(true) resets the counter.
 */
package com.seltanex.info;

import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SwzMaster extends Thread
{
	private static final String LOG_ID = "SwzMaster";

	private static final File BIND_ETHERNET_FILE = new File("/etc/smartzone/bind_ethernet");
	
	private static final int MASTER_SWZ_CONTROL_PORT = 22295;
	
	/**
	 * Subtracted from epoch seconds so the timestamp fits in an int; at epoch second 1600000100
	 * the stored value is 100.
	 */
	public static final long TIME_OFFSET = 1600000000L;

	
	public static volatile boolean active = false;

	
	private static volatile SwzMaster thread = null;
	private static volatile int buttonPressTime = 0;
	/**
	 * Counts packets sent while inactive; only activate with true resets it to zero.
	 */
	private static volatile int inactiveSendCount = 0;
   
	
	
	public static void ensureThreadIsRunning()
	{
		Log.info(LOG_ID, "ensureThreadIsRunning()");
		if(thread == null)
		{
			try
			{
				active = "active".equals(InformationDaemon.getConfiguration("SWZ Active"));
				// Seeds the timestamp at startup, so packets carry a time before any activate
				// call.
				buttonPressTime = (int)(System.currentTimeMillis()/1000 - TIME_OFFSET);

				thread = new SwzMaster();
				thread.start();
			}
			catch(Exception | java.lang.Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	

	private final ArrayList<InetAddress> serverAddresses = new ArrayList<>();
	
	private final DatagramSocket datagramSocket;
	
	
	public SwzMaster() throws UnknownHostException, SocketException
	{
		// When the bind_ethernet file exists, bind to a fixed address and the
		// control port.
		InetAddress localhost = null;
		if(BIND_ETHERNET_FILE.exists())
		{
			localhost = InetAddress.getByName("1.1.1.1");
			datagramSocket = new DatagramSocket(MASTER_SWZ_CONTROL_PORT, localhost);
		}
		else
		{
			// Without the bind file the socket uses any free local port; packets still go to the
			// control port on each server.
			datagramSocket = new DatagramSocket();
		}

		
		// One host name or address per line, with blank lines skipped; a failed read or lookup is
		// logged and stops reading, keeping the addresses added so far.
		try(BufferedReader in = new BufferedReader(new FileReader("/etc/smartzone/servers")))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				if(!"".equals(line))
				{
					serverAddresses.add(InetAddress.getByName(line));
				}
			}
		}
		catch(Exception | java.lang.Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public static void activate(boolean active_val)
    {
        try
        {
            ensureThreadIsRunning();

            // The timestamp changes only on a real transition, so repeated calls with the same
            // value resend the earlier time.
            if(active != active_val)
            {
                buttonPressTime = (int)(System.currentTimeMillis()/1000 - TIME_OFFSET);
            }
            active = active_val;

            if(active)
            {
                inactiveSendCount = 0;
            }

            // Sends at once instead of waiting up to a minute for the next tick.
            thread.sendStatusPacket();
        }
        catch(Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
	
	
	private void sendStatusPacket()
	{
		Log.info(LOG_ID, "setStatusPacket: active == %b", active);

		// The counter takes values 0 to 15 across inactive sends, so 16 inactive packets go out
		// before this return suppresses the rest.
		if(!active && inactiveSendCount > 15)
		{
			
			return;
		}

		// Byte 0 is 1 for active or 0 for inactive; bytes 1 to 4 hold buttonPressTime as written
		// by Utilities.storeInt.
		byte packet[] = new byte[5];
		packet[0] = (byte)(active ? 1 : 0);
		Utilities.storeInt(packet, 1, true, buttonPressTime);

		for(InetAddress server : serverAddresses)
		{
			// A failed send to one server is logged and the loop moves on to the others.
			try
			{
				Log.info(LOG_ID, "Sending workzone active packet %b to %s", active, server);
					
				DatagramPacket p=new DatagramPacket(packet,packet.length,server,MASTER_SWZ_CONTROL_PORT);
				datagramSocket.send(p);
			}
			catch(Exception | java.lang.Error ex)
			{
				Log.error(LOG_ID, "Unable to send to " + server + ": ", ex);
			}
		}
		
		// Counted once per call, not once per server.
		if(!active)
		{
			++inactiveSendCount;
		}
	}
	
	
	@Override
	public void run()
	{
		// Never exits; each failure is logged and the loop still sleeps 60 seconds before the next
		// packet.
		while(true)
		{
			try
			{
				sendStatusPacket();
			}
			catch(Exception | java.lang.Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			Utilities.sleep(60*1000);
		}
	}
}
