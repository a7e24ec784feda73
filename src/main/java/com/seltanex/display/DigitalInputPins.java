package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Reads sign-control switch closures and jumpers from a Nios2 PIO device, a GPIO map, or a local
 * socket service.
 */
public class DigitalInputPins {
	private static final String LOG_ID = "DIGITAL_IN";

	private static final File MAP_FILE = new File("/etc/gpios");
	
	// Keys looked up in /etc/gpios
	private static final String GPIO_ETHERNET = "ethernet_vs_serial";
	private static final String GPIO_SECOND_SIGN_PANEL = "second_sign_panel";
	private static final String GPIO_UNASSIGNED_JUMPER = "unassigned_jumper";

	private static boolean haveNios2Device = false;
	private static boolean haveTrafix3Devices = false;  // ethernet vs. serial jumper, id jumper, etc. 
	private static byte nios2Buffer[];  // one byte
	private static ByteBuffer nios2ByteBuffer;  // wrapper for one byte
	private static FileInputStream pio_device; 
	private static FileChannel pio_channel;
	private static HashMap<String,Integer> gpioMap;

	private static Socket switchClosureSocket;
	private static InputStream switchClosureInput;
	
	static {
		// read sign control switch closures
		if (new File("/dev/avalon_pio0").exists()) {
			try {
				nios2Buffer = new byte[1];
				// The buffer wraps the one-byte array so each channel read lands straight in
				// nios2Buffer.
				nios2ByteBuffer = ByteBuffer.wrap(nios2Buffer, 0, 1);
				pio_device = new FileInputStream("/dev/avalon_pio0");
				pio_channel = pio_device.getChannel();
				haveNios2Device = true;
			} catch(Exception | Error ex){
				Log.error(LOG_ID, ex);
			}
		}

		// Otherwise load the GPIO map and connect to the local switch closure service.
		if (MAP_FILE.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(MAP_FILE))) {
				String line;
				
				gpioMap = new HashMap<>();

				while ((line = in.readLine()) != null) {
					line = line.trim();
					
					// Lines look like "name : number"; lines without a colon are ignored.
					String[] parts = line.split("\\s*:\\s*");
					
					if (parts.length >= 2) {
						// A non-numeric number throws, leaving the map partly filled and
						// haveTrafix3Devices false.
						gpioMap.put(parts[0], Integer.parseInt(parts[1]));
					}
				}
				
				haveTrafix3Devices = true;
			} catch(Exception ex){
				Log.error(LOG_ID, ex);
			}

			try {
				switchClosureSocket = new Socket("127.0.0.1", 3139);
				switchClosureInput = switchClosureSocket.getInputStream();
			} catch(Exception | Error ex){
				Log.error(LOG_ID, ex);
			}
		}
	}

	public static int readSignControlSwitchClosures() throws IOException {
		if (haveNios2Device) {
			// The position is reset so each read refills the single byte.
			nios2ByteBuffer.position(0);
			pio_channel.read(nios2ByteBuffer);
			return (int) nios2Buffer[0] & 0xff;
		}

		int ret;

		// Blocks until a byte arrives, reconnecting every 5 seconds while the service is down; ret
		// is assigned only when the loop exits.
		while (switchClosureSocket == null ||
		       switchClosureSocket.isClosed() ||
		       (ret = readSwitchClosureByte()) == -1) {
			try {
				if (switchClosureSocket != null) {
					try {
						switchClosureSocket.close();
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, ex);
					}
				}

				switchClosureSocket = new Socket("127.0.0.1", 3139);
				switchClosureInput = switchClosureSocket.getInputStream();
			}
			catch (Exception ex) {
				Log.error(LOG_ID, ex);

				Utilities.sleep(5000);
			}
		}

		return ret & 0xff;
	}
	
	private static int readSwitchClosureByte() {
		try {
			return switchClosureInput.read();
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
			return -1;
		}
	}
	
	private static boolean readGPIOState(String key) throws IOException {
		if (gpioMap == null) {
			throw new IllegalStateException("GPIO map must not be null!");
		}

		// A key missing from the map formats as "gpionull" and the read fails.
		String filename = String.format("/sys/class/gpio/gpio%d/value", gpioMap.get(key));

		Log.info(LOG_ID, "Setting GPIO %s by writing to %s", key, filename);

		String value = FileUtils.slurpProcFile(filename);

		// The value file holds '0' or '1' followed by a newline.
		return value.startsWith("1");
	}

	public static boolean canHaveSecondSignPanel() throws IOException {
		// rst_slt boards only ever have one sign panel.
		if (DisplayController.isRstSltBoard()) {
			return false;
		}

		// A GPIO jumper tells whether a second sign panel is possible.
		if (haveTrafix3Devices) {
			// The jumper is active low: reading 1 means no second panel.
			return !readGPIOState(GPIO_SECOND_SIGN_PANEL);
		}

		// Otherwise assume a second sign panel is possible.
		return true;
	}

	public static boolean useEthernetToTalkToSignPanel() throws IOException {
		// A GPIO jumper selects Ethernet vs. serial.
		if (haveTrafix3Devices) {
			// Also active low: reading 0 selects Ethernet.
			return !readGPIOState(GPIO_ETHERNET);
		}

		// Otherwise assume serial.
		return false;
	}
	
	public static boolean readUnassignedJumper() throws IOException {
		if (haveTrafix3Devices) {
			return readGPIOState(GPIO_UNASSIGNED_JUMPER);
		}

		return false;
	}

	/**
	 * @return true if a Nios2 PIO device or a GPIO map is available.
	 */
	public static boolean haveSignControlSwitchClosures() {
		// True even when the map loaded but the switch closure socket failed.
		return (haveNios2Device || (gpioMap != null));
	}
}
