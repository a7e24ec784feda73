/*
 * Drives the sign power, sign reset, snow dumper and flashing beacon outputs. The static
 * initializer picks one of two paths: if /etc/gpios exists, each output is a sysfs GPIO value file
 * whose number comes from that map; otherwise the state fields hold pre-shifted bits that
 * activate() ORs into one byte written to /dev/digital_output0. On the GPIO path, beacon changes
 * are also forwarded to remote modems through a lazily created DigiRadioModem when its activation
 * file exists.
 */
package com.seltanex.display;

import com.seltanex.controlconsole.RadarConfigPane;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class DigitalOutputPins {
	
	/**
	False when the digital output device could not be opened.
	*/
	public static boolean useDOP = false;
 
	private static final String GPIO_SIGN_POWER0 = "sign_power0";
	private static final String GPIO_SIGN_POWER1 = "sign_power1";
	private static final String GPIO_SIGN_RESET0 = "sign_reset0";
	private static final String GPIO_SIGN_RESET1 = "sign_reset1";
	private static final String GPIO_SNOW_DUMPER = "snow_dumper";
	private static final String GPIO_FLASHING_BEACONS = "flashing_beacons";

	private static final File MAP_FILE = new File("/etc/gpios");
	private static final byte VALUE_ON = (byte) '1';
	private static final byte VALUE_OFF = (byte) '0';

	private static final String LOG_ID = "DIGITAL_OUTPUT";

	/**
	 * Each entry holds its bit already shifted into place, or 0, so activate() can OR them
	 * together.
	 */
	private static int[] signPower = new int[ 2 ];
	private static int[] signReset = new int[ 2 ];
	private static int snowDumper = 0;
	private static int flashingBeacons = 0;
	private static FileOutputStream out;
	private static byte[] buffer;
	private static Object writeLock;
	private static HashMap<String,Integer> gpioMap = null;

	/**
	 * Writes an ASCII '1' or '0' to the pin's value file; write errors are logged, and the remote
	 * forwarding below still runs.
	 */
	private static void setGPIOState(String key, boolean on) {
		if (gpioMap == null) {
			throw new IllegalStateException("GPIO map must not be null!");
		}

		String filename = String.format("/sys/class/gpio/gpio%d/value", gpioMap.get(key));

		try (FileOutputStream out = new FileOutputStream(filename)) {
			if (on) {
				out.write(VALUE_ON);
			} else {
				out.write(VALUE_OFF);
			}

			out.flush();
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		
		if (GPIO_FLASHING_BEACONS.equals(key) && RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists()) {
			setRemoteDigitalOutputPins(on);
		}
	}
	
	/**
	 * Starts at 0 so the first call with an existing ID file loads it; File.lastModified returns 0
	 * for a missing file, so in that case nothing is read.
	 */
	private static volatile long digiModemConfigLastModifiedTime = 0;
	private static volatile byte digiModemDOCommands[][][] = new byte[0][][];
	
	private static DigiRadioModem digiModems;
	private static final Object digiModemLock = new Object();

	
	// These define the DIGI_DO remote modem command we send out over the air to control
	// remote beacons' flashers.
	private static final byte[] DIGI_DO_OPEN_HEADER = { 
			0x7E, 0x00, 0x10, 0x17, 0x04 
	};
	private static final byte[] DIGI_DO_OPEN_FOOTER = { 
			(byte) 0xFF, (byte) 0xFE, 0x02, 0x50, 0x37, 0x05, (byte) 0xC5 
	}; 
	private static final byte[] DIGI_DO_CLOSED_HEADER = { 
			0x7E, 0x00, 0x10, 0x17, 0x04
	}; 
	private static final byte[] DIGI_DO_CLOSED_FOOTER = { 
			(byte) 0xFF, (byte) 0xFE, 0x02, 0x50, 0x37, 0x04, (byte) 0xC6
	}; 
	
	private static void setRemoteDigitalOutputPins(boolean on) {		
		if (!RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists()) return;
		
		Log.warn(LOG_ID, "setRemoteDigitalOutputPins(%s)", on ? "on" : "off");
				
		DigiRadioModem digi = null;
				
		// The lock makes sure only one modem object is created and started, and the reference is
		// copied out so the network work below runs outside the lock.
		synchronized (digiModemLock) {
			try {
				if (digiModems == null) {
					DigiRadioModem created = new DigiRadioModem();
					created.start();
					digiModems = created;
				}
				
				digi = digiModems;
			}
			catch (Exception | Error ex) {
				digi = null;
			}
		}
				
		if (digi == null) return;
				
		//
		// Check if we need to reread the modem IDs from storage. 
		//
		if (digiModemConfigLastModifiedTime < RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS.lastModified()) {
			try {
				Log.warn(LOG_ID, "Reading remote Digi Modem IDs.");

				String[] ids = FileUtils.slurp(RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS).trim().split("\t");
						
				byte[][] tmp = new byte[ids.length][];
					
				for (int i = 0; i < ids.length; i++) {
					tmp[i] = Utilities.hexPairsToBinary(ids[i]);
				}
						
				digi.setIDs(tmp);
					
				// Updated only after every ID parses, so a failed read is retried on the next
				// call.
				digiModemConfigLastModifiedTime = RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS.lastModified();
						
				Log.warn(LOG_ID, "Set Digi Modem to IDs %s.", Utilities.join(", ", ids));
			}
			catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
		
		digi.setRemoteDigitalIOP7(on);
	}

	public static void setSignPower( int which, boolean on ) {
		if (gpioMap != null) {
			// The GPIO level is inverted, so powering a panel on writes '0'.
			setGPIOState(which == 0 ? GPIO_SIGN_POWER0 : GPIO_SIGN_POWER1, !on);
		} else {
			// Bit 4 is panel 0 and bit 5 is panel 1, with a set bit meaning off; turning panel 1
			// off stores 1 << 5 = 0x20.
			signPower[ which ] = on ? 0 : 1 << 4+which;
			activate();
		}
	}

	public static void assertReset( int which, boolean on ) {
		if (gpioMap != null) {
			String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
			setGPIOState(key, on);
		} else {
			// Reset uses bits 0 and 1, with a set bit meaning asserted.
			signReset[which] = (on ? 1 : 0) << which;
			activate();
		}
	}

	public static void resetSign(int which) {
		if (gpioMap != null) {
			String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
			setGPIOState(key, true);
			// Holds reset asserted for one second, blocking the caller.
			Utilities.sleep(1000);
			setGPIOState(key, false);
		} else {
			signReset[which] = 1 << which;
			activate();
			Utilities.sleep(1000);
			signReset[which] = 0;
			activate();
		}
	}

	/**
	* Orientation should be 0 or 1.
	*/
	public static void setSnowDumper(int orientation) {
		if (gpioMap != null) {
			setGPIOState(GPIO_SNOW_DUMPER, orientation == 1);
		} else {
			snowDumper = orientation << 7;
			activate();
		}
	}

	public static void setFlashingBeacons(boolean on) {
		// Recorded on both paths so getFlashingBeacons reflects the last request; on the device
		// path it is bit 6.
		flashingBeacons = on ? 0x40 : 0;
		
		if (gpioMap != null) {
			setGPIOState(GPIO_FLASHING_BEACONS, on);
		} else {
			activate();
		}
	}

	public static boolean getFlashingBeacons() {
		if(flashingBeacons!=0) {
			return true;
		}
		return false;
	}

	private static void activate() {
		// out is null on the GPIO path or when the device failed to open.
		if (out == null) {
			System.out.println("DigitalOutputPins.activate: file not open.");
			return;
		}
		
		synchronized( writeLock ) {
			// For example, panel 1 off (0x20) with beacons on (0x40) and nothing else gives 0x60.
			buffer[0] = (byte)(signPower[0] | signReset[0] | signPower[1] | signReset[1] | flashingBeacons | snowDumper);

			try {
				out.write( buffer );
			}
			catch( Exception ex ) {
				System.out.println( "DigitalOutputPins.activate: error writing to driver: " + ex );
			}
		}
	}

	static {		
		try {
			if ( MAP_FILE.exists() ) {
				try (BufferedReader in = new BufferedReader( new FileReader( MAP_FILE ) ) ) {
					String line = null;
					
					gpioMap = new HashMap<>();

					while ((line = in.readLine()) != null) {
						line = line.trim();
						
						String[] parts = line.split("\\s*:\\s*");
						
						if (parts.length >= 2) {
							gpioMap.put(parts[0], Integer.parseInt(parts[1]));
						}
					}
				}
				catch (Exception ex) {
					Log.error( LOG_ID, ex );
				}
				
				// useDOP is set whenever the map file exists, even if reading it failed part way.
				useDOP = true;
			} else {
				out = new FileOutputStream( "/dev/digital_output0" );
				buffer = new byte[ 1 ];
				writeLock = new Object();
				useDOP = true;
			}
		} catch ( IOException ex ) {
			// Leaves out null, so activate() only prints a message.
			useDOP = false;
		}
	}
}
