/*
 * Runs as a background thread that reads 32-bit packets from a local TCP service on port 3138 and
 * keeps the latest reading for each channel in a shared table, which the getters read under the
 * same lock and scale into volts, degrees Celsius or raw counts.
 */
package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.net.Socket;

public class AdcReader extends Thread {

	private static final String LOG_ID = "ADC_READER";
	
	Socket socket;
	DataInputStream in;
	
	/**
	 * There is one slot per possible channel: the channel is the packet's top 8 bits, so 0 to 255
	 * always fits.
	 */
	int raw_values[] = new int[256];

	@Override
	public void run() {
		while (true) {
			if (socket == null || !socket.isConnected()) {
				try {
					socket = new Socket("127.0.0.1", 3138);
					in = new DataInputStream(socket.getInputStream());
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
					Utilities.sleep(5000);
				}
			}

			try {
				int packet = in.readInt();
				int channel = (packet >> 24) & 0xFF;
				int value = packet & 0xFFFFFF;
				
				synchronized (raw_values) {
					raw_values[channel] = value;
				}
			}
			catch (Exception ex) {
				Log.error(LOG_ID, ex);
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception closeEx) {
					Log.error(LOG_ID, closeEx);
				}
				socket = null;
			}
		}
	}
	
	public double getBatteryVoltage() {
		synchronized (raw_values) {
			return (double)raw_values[0] / 1000.0;
		}
	}
	
	public double getTemperatureC() {
		synchronized (raw_values) {
			// Channel 1 holds thousandths of a kelvin, so 298150 gives 298.15 K and then 25.0 C.
			return ((double)raw_values[1] / 1000.0) - 273.15;
		}
	}
	
	public int getPhotocell(int which) {
		synchronized (raw_values) {
			return raw_values[2 + which];
		}
	}

	public int getExternalAnalogInput(int which) {
		synchronized (raw_values) {
			return raw_values[16 + which] & 0xFFFFF;
		}
	}
}
