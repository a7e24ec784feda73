/*
 * Talks to a local modem service over TCP port 4100. A status thread started by start() reads one
 * byte at a time, publishes to InformationDaemon whether the remote modem is working, and logs
 * changes, while setRemoteDigitalIOP7(boolean) writes single command bytes on the same socket.
 * Both paths call reconnect() after a failure, and it swaps all three connection fields together.
 * The deprecated methods instead build escaped, checksummed packets for serialPort.
 */
package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class DigiRadioModem {
	
	private static final String LOG_ID = "DigiModem";
	
	/**
	 * Superseded by the socket connection; only used by the deprecated
	 * packet methods below.
	 */
	@Deprecated
	private FileOutputStream serialPort;

	/**
	 * Reused by every setRemoteDigitalIO call, and each call overwrites all 16 bytes before
	 * sending.
	 */
	private final byte[] setRemoteDigitalIOBuffers = new byte[16];
	
	public final String P7 = "P7";

	private final String[] pinNames = {P7};
	private final int[] pinNumbers = {7};
	private final boolean[] pinValues = new boolean[pinNumbers.length];
	private volatile boolean running = true;

	/** 
	 * Each ID should be 8 bytes.
	 */
	private volatile byte modemIDs[][] = {};

	private final boolean debug = true;
	
	/**
	 * Volatile because reconnect() replaces the connection both from the status thread and from
	 * callers of setRemoteDigitalIOP7.
	 */
	private volatile Socket socket;
	private volatile InputStream socketIn;
	private volatile OutputStream socketOut;

	/**
	 * Failures are logged, not thrown, and leave the connection fields null, which the status loop
	 * and setRemoteDigitalIOP7 treat as a cue to reconnect.
	 */
	public DigiRadioModem() throws UnknownHostException, IOException {
		try {
			Log.info(LOG_ID, "Initializing DigiModem connection.");
			socket = new Socket("127.0.0.1", 4100);
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			Log.info(LOG_ID, "DigiModem Connection Initialized.");
		}
		catch (Exception | Error ex) {
			socket = null;
			socketIn = null;
			socketOut = null;
			Log.error(LOG_ID, ex);
		}
	}
	
	public void start() {
		new Thread(new Runnable() { public void run() { statusReadLoop(); } }, "DigiModemStatusThread").start();
	}

	/**
	 * On success all three fields refer to the new connection; on failure all three are null, so
	 * the next caller sees null and retries.
	 */
	private boolean reconnect() {
		try {
			socket.close();
		}
		catch (IOError ex) {
		}
		catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		
		try {
			socket = new Socket("127.0.0.1", 4100);
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			
			return true;
		}
		catch (Exception | Error ex) {
			Log.error(LOG_ID, "Unable to connect to digi_modem_tester: %s", ex.getMessage()); 
			socket = null;
			socketIn = null;
			socketOut = null;

			return false;
		}
	}
	
	private void statusReadLoop() {
		Log.info(LOG_ID, "Status loop starting.");
		
		int last_val = -1;

		while (running) {
			try {
				if (socketIn == null) {
					if (!reconnect()) {
						Utilities.sleep(10000);
						continue;
					}
				}

				int val = socketIn.read();

				// After a successful reconnect the loop does not skip ahead, so the -1 is
				// published as not functional.
				if (val == -1) {
					if (!reconnect()) {
						Utilities.sleep(10000);
						continue;
					}
				}
				
				InformationDaemon.setConfiguration("Remote DigiRadioModem Functional", val == 1 ? "true" : "false");
				
				// last_val starts at -1, so the first status byte of 0 or 1 is logged; after that
				// only changes are logged.
				if (val != last_val) {
					if (val == 1) {
						Log.info(LOG_ID, "Remote digi radio modem is now functioning correctly.");
					}
					else {
						Log.info(LOG_ID, "Remote digi radio modem is no longer in communication (if it ever was).");
					}
					
					last_val = val;
				}
			}
			catch (IOException ex) {
				Log.error(LOG_ID, "Encountered an IO problem (%s)", ex.getLocalizedMessage());

				reconnect();
			}
			catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	public void setRemoteDigitalIOP7(boolean high) {
		Log.warn(LOG_ID, "Setting remote P7 digial output to %b", high);
		
		try {
			if (socketOut == null) {
				if (!reconnect()) {
					return;
				}
			}
			
			// The low bit carries the pin state, giving 0x0E for low and 0x0F for high.
			byte b = (byte) (0xe | (high ? 1 : 0));
			
			socketOut.write(b);
		}
		catch (IOException ex) {
			// Most likely occurs when the socket object represents a severed connection.
			Log.error(LOG_ID, "I/O Failure setting pin 7 to "+(high ? "high" : "low"), ex);
			reconnect();
		}
		catch (Exception | Error ex) {
			Log.error(LOG_ID, "Failure setting pin 7 to "+(high ? "high" : "low"), ex);
		}
	}

	/**
	 * Computes the frame checksum: 0xFF minus the low byte of the sum of the data.
	 */
	@Deprecated
	byte calculate_checksum(byte[] data) {
		int ret = 0;

		for (byte b : data) {
			// Bytes are summed as signed values, but masking to the low byte gives the same result
			// as an unsigned sum; {0x17, 0x01} sums to 0x18, which gives a checksum of 0xE7.
			ret += b;
		}

		ret &= 0xFF;

		return (byte) (0xFF - ret);
	}

	@Deprecated
	private void write(int b) throws IOException {
		// A byte equal to 0x7E or 0x7D is escaped as 0x7D followed by the byte XOR 0x20, so 0x7E
		// goes out as 7D 5E.
		if (b == 0x7e || b == 0x7d) {
			serialPort.write(0x7d);
			serialPort.write(b ^ 0x20);
			System.out.printf("<7d><%02x>", (b ^ 0x20) & 0xff);
		} else {
			serialPort.write(b);
			System.out.printf("<%02x>", b & 0xff);
		}
	}

	/**
	 * Sends a framed packet: start byte, length, escaped payload and checksum.
	 */
	@Deprecated
	public void sendPacket(byte[] packet) throws IOException {

		System.out.printf("DigiRadioModem Sending <7e>");
		// The start byte bypasses write() so it is never escaped.
		serialPort.write(0x7E);

		// The length goes out big-endian in two bytes, so a 16-byte packet sends 00 10; the
		// checksum below covers only the payload.
		write(packet.length >> 8);
		write(packet.length);

		for (byte b : packet)
			write(b);

		write(calculate_checksum(packet));

		System.out.println("");
	}

	@Deprecated
	public void setRemoteDigitalIO(String name, boolean high, byte[] id) throws IOException {
		setRemoteDigitalIOBuffers[0] = 0x17;
		setRemoteDigitalIOBuffers[1] = 0x01;

		setRemoteDigitalIOBuffers[2] = id[0];
		setRemoteDigitalIOBuffers[3] = id[1];
		setRemoteDigitalIOBuffers[4] = id[2];
		setRemoteDigitalIOBuffers[5] = id[3];
		setRemoteDigitalIOBuffers[6] = id[4];
		setRemoteDigitalIOBuffers[7] = id[5];
		setRemoteDigitalIOBuffers[8] = id[6];
		setRemoteDigitalIOBuffers[9] = id[7];

		setRemoteDigitalIOBuffers[10] = (byte) 0xFF;
		setRemoteDigitalIOBuffers[11] = (byte) 0xFE;
		setRemoteDigitalIOBuffers[12] = (byte) 0x02;

		// The name needs at least two characters and id at least eight bytes; "P7" becomes 0x50
		// 0x37.
		setRemoteDigitalIOBuffers[13] = (byte) name.charAt(0);
		setRemoteDigitalIOBuffers[14] = (byte) name.charAt(1);

		setRemoteDigitalIOBuffers[15] = high ? (byte) 0x05 : (byte) 0x04;

		sendPacket(setRemoteDigitalIOBuffers);
	}
	
	@Deprecated
	public void setIDs(byte[][] tmp) {
		this.modemIDs = tmp;
	}
	
	@Deprecated
	public void setRemoteDigitalIOP7(boolean high, byte[] id) throws IOException {
		pinValues[0] = high;
		setRemoteDigitalIO(P7, high, id);
	}
}
