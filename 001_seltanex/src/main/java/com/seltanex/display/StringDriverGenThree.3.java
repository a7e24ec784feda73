package com.seltanex.display;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.UnitSignBitrateDatum;
import com.seltanex.protocols.panel.PanelProtocolGenThree;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

public final class StringDriverGenThree extends StringDriver
{
	private volatile double displayIntensity = 0.0;

	/******************************(  SET THIS  )**********************************
	 * The constructor needs to know which string number this driver is managing. *
	 * So far only 0 through 7 are valid.                                         *
	 ******************************************************************************/
	private final int stringNumber;
	
	private volatile SerialLink serialLink;
	private final InputThread inputThread;

	private SequenceRenderer sequenceRenderer;

	// Sign has been successfully detected and is communicating with us. If
	// this is false, all communications will be dropped.
	private volatile boolean signOn = false;

	// The sign is in test mode where we can send custom test patterns to the
	// sign
	private volatile boolean testMode = false;

	// We attempt to reset the sign's speed and handshake only on startup and when
	// exiting test mode. Use this to indicate whether we need to/still need do
	// reset the speed and handshake.
	private volatile boolean resetSignCommunications = true;

	// For use with test mode controlling an individual module.
	private int testModuleColumn = -1;
	private int testModuleRow = -1;
	private int testModulePattern = -1;

	private final Object communicationsLock = new Object();

	private int moduleType;
	private int stringCount;
	private int modulesPerRow;
	private int moduleCount;
	
	// speed that we are currently using to communicate with the sign
	private volatile int bitRate = ABSOLUTE_MAX_BITRATE;

	// for stats
	private long bitrateStartTime = System.nanoTime();
	/**
	 * Milliseconds spent at each bitrate, binned by bitRate / 9600, so 9600 lands in slot 1 and
	 * 115200 in slot 12. Rates of 614400 or more all share the last slot.
	 */
	private final int[] bitrateTimes = new int[64];

	private int signMaxBitRate = 9600;
	private static final int ABSOLUTE_MAX_BITRATE = FileUtils.slurpInt("/etc/max_sign_panel_baud_rate", 9600);

	private int[] moduleCounts;

	// For sending and receiving data with the sign.
	private final ByteBuffer driverBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	private DisplayCache displayCache;
	private AtomicLong setVledTime = new AtomicLong(0);
	private volatile boolean checkVled = false;
	
	private volatile int[] detectedModuleCounts = new int[8];

	@Override
	public void moduleIndexToRectangle(int module, int[] rectangle)
	{
		if (rectangle.length != 4) {
			throw new IllegalArgumentException("The rectangle array must have exactly 4 elements.");
		}
		
		// Modules are numbered row by row from the top left. With 8 modules per row, module 10 is
		// row 1, column 2. modulesPerRow must be nonzero.
		int row = module / modulesPerRow;
		int column = module % modulesPerRow;
		int x = column * moduleWidth;
		int y = row * moduleHeight;
		
		rectangle[0] = x;
		rectangle[1] = y;
		rectangle[2] = moduleWidth;
		rectangle[3] = moduleHeight;
	}
	
	private void requestPixelFailureDetection(ByteBuffer buffer, byte rowsToTest, byte type)
	{
		if (PRINT_DEBUG_INFO > 2) Log.info(LOG_ID, "requestPixelFailureDetection()");
		
		synchronized (communicationsLock) {
			buffer.clear();
			
			// run self test
			buffer.put((byte)54);
			buffer.put(type);
			buffer.put(rowsToTest);
			finishPacket(buffer);
			
			transmitPacket(buffer);
		}
	}
	
	private boolean checkSignDescriptionPacket(ByteBuffer buffer)
	{
		if (!isCrcCorrect(buffer))
		{
			Log.error(LOG_ID, "checkSignDescriptionPacket: invalid CRC.");
			return false;
		}
		
		// Gather module type info so we can figure out if we have to reconfigure the sign.
		int mt = buffer.get(21) & 0xFF;
		if (mt != moduleType)
			Log.error(LOG_ID, "checkSignDescriptionPacket: module type changed from %x to %x.", moduleType, mt);

		configureFromSignDescriptionPacket(buffer);
		// Type 0 and any value beyond the name table are logged as raw hex.
		if (mt > 0 && mt < PanelProtocolGenThree.MODULE_TYPE_NAMES.length)
			Log.info(LOG_ID, "checkSignDescription: module type: %s, rows: %d, max bitrate: %s", PanelProtocolGenThree.MODULE_TYPE_NAMES[mt], getRowCount(), signMaxBitRate);
		else
			Log.info(LOG_ID, "checkSignDescription: module type: %02x, rows: %d, max bitrate: %s", mt, getRowCount(), signMaxBitRate);

		return true;
	}
	
	private static final class CrcFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public CrcFailedException ()
		{
			super();
		}
	}

	public void sendHandshake()
	{
		byte[] out = new byte[1];
		out[0] = 'Z';
		serialLink.transmitData(out);
	}
	
	/**
	 * Unknown string types return null, so callers that unbox the result will throw.
	 */
	private static Integer stringTypeToModuleType(int stringType)
	{
		switch (stringType)
		{
		case 0x13: return 0;
		case 0x14: return 1;
		case 0x15: return 2;
		case 0x16: return 3;
		}
	
		return null;
	}
	
	/**
	 * Any protocol type outside 0 to 3 maps to -1.
	 */
	private static Integer protocolModuleTypeToModuleType(int protocolModuleType)
	{
		switch (protocolModuleType)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		}
	
		return -1;
	}
	
	@Override
	public void setDisplayIntensity(int maxIntensity)
	{
		// we want the StringManager object to handle the display intensity instead.
	}
	
	public void setDisplayIntensity(double intensityRatio)
	{
		if (PRINT_DEBUG_INFO > 5) Log.info(LOG_ID, "setDisplayIntensity(%f)", intensityRatio);

		displayIntensity = intensityRatio;
	}
	
	// Commands the sign to switch to the requested communications speed. Set to
	// a high value to ask for the fastest possible speed.
	public void tryToSetCommSpeed(int defaultSpeed, int speed, boolean onlyChangeBootloaderBitrate) throws IOException
	{
		// Without a live sign, or in test mode, the link is recorded at 9600 and nothing is sent.
		if (testMode || !(signOn || onlyChangeBootloaderBitrate)) {
			if (!onlyChangeBootloaderBitrate) operatingBitrate(9600);
			return;
		}
		else if (speed == bitRate) return;
		
		int trySpeed = speed;
		int workingSpeed = defaultSpeed;
		int tryCount = 0;
		boolean gotPacket = false;
		
		Log.info(LOG_ID, "StringDriverGenThree["+stringNumber+"]: tryToSetCommSpeed("+defaultSpeed+", "+speed+")");
		
		ByteBuffer buffer = driverBuffer;
		
		// Keep trying lower speeds until one is confirmed. The loop ends when a speed is
		// confirmed, or when trySpeed drops to defaultSpeed, because scaleBackBitrate never
		// returns below 9600.
		speedSearch:
		while (!gotPacket && workingSpeed == defaultSpeed && trySpeed > defaultSpeed)
		{
			Log.info(LOG_ID, "    Trying %dbps", trySpeed);
			// Each candidate speed gets two attempts before it is scaled back. If an attempt
			// fails, the sign is reset and returned to defaultSpeed before the next one.
			for (tryCount=0; tryCount<2; tryCount++)
			{
				buffer.clear();
				// serial speed packet
				buffer.put((byte)18);
				buffer.putInt(trySpeed);

				finishPacket(buffer);
				Watchdog.checkIn(0);
				
				// Test mode or sign loss can change on another thread while this loop sleeps, so
				// it is rechecked before each transmit.
				if (testMode || !(signOn || onlyChangeBootloaderBitrate)) {
					Log.info(LOG_ID, "    Aborting setting the comm speed: testMode == %b, signOn == %b", testMode, signOn);
					if (!onlyChangeBootloaderBitrate) operatingBitrate(9600);
					return;
				}

				Log.info(LOG_ID, "        trying to switch to "+trySpeed);
				
				// Flush stale input so the reply read below belongs to this request.
				clearIncoming(0, 10);
				
				transmitPacket(buffer);
				
				sleeep(20);
	
				try {
					readPacket(buffer, (byte)18, 0, 200);
					gotPacket = true;
				} catch (Exception | Error e) {
					Log.warn(LOG_ID, "        ", e);
				}

				if (!gotPacket)
				{
					Log.info(LOG_ID, "        couldn't find the set bitrate packet!");
					
					// Need to reset the sign in this case.
					serialLink.resetSign();
					workingSpeed = defaultSpeed;
					serialLink.setSpeed(defaultSpeed);
					sleeep(3000);

					if (!onlyChangeBootloaderBitrate) {
						// Send out the handshake byte, send the "get sign description" packet out.
						byte[] out = new byte[1];
						out[0] = 'Z';
						serialLink.transmitData(out);
						try {
							readPacket(buffer, (byte)0, 7, 500);
							Log.info(LOG_ID, "        got handshake");
							clearIncoming(0, 10);
						} catch (Exception | Error e) {
							Log.warn(LOG_ID, "        ", e);
						}
					} else {
						clearIncoming(0, 10);
					}
				}
				else // Got packet the first time, so set the radio and make sure we can talk at this speed.
				{
					workingSpeed = trySpeed;
					// The sign acknowledged at the old speed. Switch the local end too, then
					// confirm that packets survive at the new rate before committing.
					serialLink.setSpeed(trySpeed);
					
					int ctc = 0;
					for (; ctc < 3; ctc++)
					{
						// Send out a set baud rate packet, reply with an address packet if we can hear it at this speed.
						clearIncoming(0,10);
						
						if (!onlyChangeBootloaderBitrate)
							inputThread.resetLineCounts();

						buffer.clear();
				
						buffer.put((byte)18);
						buffer.putInt(trySpeed);
						finishPacket(buffer);
						transmitPacket(buffer);
						// The packet is sent twice, ten milliseconds apart, and then one reply is
						// read.
						Utilities.sleep(10);
						transmitPacket(buffer);

						try {
							readPacket(buffer, (byte)18, 0, 20);
							Log.info(LOG_ID, "    Got a valid baud rate packet back at %dbps", trySpeed);
							break speedSearch;
						} catch (Exception | Error e) {
							Log.warn(LOG_ID, "        ", e);
						}
					}
					// None of the three confirmations were heard, so this speed is abandoned.
					// gotPacket is cleared so the outer loop scales back.
					if (ctc>=3)
					{
						gotPacket = false;
						workingSpeed = defaultSpeed;
						Log.info(LOG_ID, "        couldn't find a valid address packet");
					}
				}
			}
			if (!gotPacket)
			{
				if (trySpeed > defaultSpeed) {
					trySpeed = scaleBackBitrate(trySpeed);
					Log.info(LOG_ID, "Scaling bitrate back to %dbps", trySpeed);
				} else {
					trySpeed = defaultSpeed;
				}
				workingSpeed = defaultSpeed;
			}
		}
		Log.info(LOG_ID, "    finally settling on speed "+workingSpeed+" after "+tryCount+" tries.");
		
		// When only the bootloader rate is being changed, the operating bitrate and draw latencies
		// are left untouched.
		if (!onlyChangeBootloaderBitrate) {
			operatingBitrate(workingSpeed);
			
			int frame_transmission_delay = getFrameTransmissionDelay();
			if (sequenceRenderer != null)
				sequenceRenderer.setDrawDelay(frame_transmission_delay);
			ControlConsole.drawLatency = frame_transmission_delay;
			DisplayController.drawLatency = frame_transmission_delay;
		}
	}

	private void setVledNormal()
	{
		if (PRINT_DEBUG_INFO > 3) Log.info(LOG_ID, "setVledNormal()");
		
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		// set VLED packet
		buffer.put((byte)53);
		buffer.put((byte)0);
		finishPacket(buffer);
		transmitPacket(buffer);
		// Records the send time and raises a flag, both read elsewhere.
		setVledTime.set(System.nanoTime());
		checkVled = true;
	}
	
	private void setVledPfd()
	{
		if (PRINT_DEBUG_INFO > 3) Log.info(LOG_ID, "setVledPfd()");
		
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		// set VLED packet
		buffer.put((byte)53);
		buffer.put((byte)1);
		finishPacket(buffer);
		transmitPacket(buffer);
		setVledTime.set(System.nanoTime());
		checkVled = true;
	}
	
	private static final int VALID_BITRATES[] = { 9600, 19200, 38400, 57600, 115200, 230400 };
	private void operatingBitrate(int br)
	{
		// Don't bother writing to the config file unless the bitrate has actually changed.
		if (br != bitRate) {
			synchronized (bitrateTimes) {
				// Charge the time since the last change to the rate being left, before bitRate is
				// overwritten below. Reordering this would credit the time to the new rate.
				int slot = (int) Math.min(bitRate / 9600, bitrateTimes.length - 1);
				long bitrate_time = (System.nanoTime() - bitrateStartTime) / 1000000L;
				// The milliseconds are added into an int slot, so a very long run at one rate is
				// narrowed on the add.
				bitrateTimes[slot] += bitrate_time;
				bitrateStartTime = System.nanoTime();
			}
			
			try {
				InformationDaemon.setConfiguration("Sign String " + stringNumber + " Bitrate",	Integer.toString(br));
				UnitDataTransmissionScheduler.queueDataForSending(
						new UnitSignBitrateDatum(stringNumber, br));
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
		}
		bitRate = br;
	}

	@Override
	public int[] getBitrateTimes() 
	{
		int [] report = new int[3];
		synchronized (bitrateTimes) {
			// Same binning as operatingBitrate. Closing the current interval here makes the report
			// include time up to now.
			int slot = (int) Math.min(bitRate / 9600, bitrateTimes.length - 1);
			long bitrate_time = (System.nanoTime() - bitrateStartTime) / 1000000L;
			bitrateTimes[slot] += bitrate_time;
			bitrateStartTime = System.nanoTime();
			
			report[0] = bitrateTimes[1]; // 9600bps
			int tween = 0;

			// Slots from 19200 up to one below the sign's maximum. With signMaxBitRate 9600 or
			// 19200 the loop body never runs and the middle figure stays 0.
			for (int i=2; i < signMaxBitRate/9600; i++) tween += bitrateTimes[i];
			report[1] = tween; // bitrates between 9600bps and max bitrate
			
			// max bitrate bin
			report[2] = bitrateTimes[Math.min(bitrateTimes.length - 1, signMaxBitRate / 9600)];
			
			// Every bin is cleared after reporting, so each call covers only the time since the
			// previous call.
			for (int i = 0; i < bitrateTimes.length; i++) bitrateTimes[i] = 0;
		}
		return report;
	}

	private int scaleBackBitrate(int rate)
	{
		// Walk from the fastest rate down and return the first listed rate strictly below the
		// input. For example, 115200 gives 57600 and 100000 gives 57600. Index 0 is never tested,
		// so anything at or below 19200 ends at 9600.
		for (int i = VALID_BITRATES.length - 1; i > 0 ; i--)
		{
			if (rate > VALID_BITRATES[i]) {
				int newBitrate = VALID_BITRATES[i];
				if (PRINT_DEBUG_INFO > 1)
					Log.info(LOG_ID, "scaling %d back to %d", rate, newBitrate);
				return newBitrate;
			}
		}
		return VALID_BITRATES[0];
	}
	
	public int scaleUpBitrate(int rate, int max)
	{
		int index = 0;
		// The last index whose rate is at or above the input wins, which is always the top index
		// whenever rate is at most 230400. A rate above every entry leaves index at 0.
		for (int i=1; i<VALID_BITRATES.length; i++)
		{
			if (rate <= VALID_BITRATES[i])
				index = i;
		}
		// Step one entry up, clamped to the end of the list and to ABSOLUTE_MAX_BITRATE. The max
		// argument is not consulted.
		int newBitrate = Math.min(ABSOLUTE_MAX_BITRATE, VALID_BITRATES[Math.min(VALID_BITRATES.length-1, index+1)]);
		
		if (PRINT_DEBUG_INFO > 3)
			Log.info(LOG_ID, "scaling %d up to %d", rate, newBitrate);
		
		return newBitrate;
	}

	@Override
	public int getFrameTransmissionDelay()
	{
		int size = 0;
		// Payload bytes per module for each module type. Any unlisted type counts as 0 bytes, so
		// only the fixed overhead remains.
		switch(moduleType)
		{
			case 0:
				size = 6;
				break;
			case 1:
				size = 12;
				break;
			case 2:
				size = 24;
				break;
			case 3:
				size = 6;
		}
		
		int bytesPerFrame = (size * moduleCount) + 24 /* overhead ( footer, header, etc ) */;
		
		bytesPerFrame += getRowCount()*4 + 7 /* set display intensity packet */;
		
		// Bytes times 100000 over bits per second. For 10 modules of type 1 on 2 rows, that is
		// 12*10+24+8+7 = 159 bytes, and at 9600 bps this gives a delay of 1656. The factor of
		// 100000 rather than 10 bits per byte times 1000 ms is how the code scales it.
		int delay = 100*1000 * (bytesPerFrame) / bitRate;
		// Always leave at least a little extra time in between packets...
		return Math.max(48, delay);
	}

	/*********************** TEST MODE FUNCTIONS **********************/
	@Override
	public void setTestMode(boolean on)
	{
		testMode = on;
		testModuleRow = -1;
		testModuleColumn = -1;
		testModulePattern = -1;
		
		// Reset the display cache because we may have changed the module count
		// during the test.
		displayCache.reset();
		
		// Enter test mode: pause input, power-cycle and reset the sign, then restart at 9600 and
		// handshake. The waits give the sign time to come back up.
		if (on) {
			inputThread.pause(true);
			
			serialLink.setSignPowerWithoutReset(false);
			sleeep(1000);
			serialLink.setSignPowerWithoutReset(true);
			sleeep(3000);
			serialLink.resetSign();
			sleeep(3000);
		
			try {
				serialLink.setSpeed(9600);
				operatingBitrate(9600);
				System.out.println("StringDriverGenThree.setTestMode:    speed is set.");
				int i = 0;

				// Up to ten handshake attempts. If all of them fail, "handshake received" is still
				// logged and setVledNormal still runs.
				while (i < 10)
				{
					Log.info(LOG_ID, "sending handshake");
					byte[] handshake = { (byte)'Z' };
					serialLink.transmitData(handshake);
					try {
						readPacket(driverBuffer, (byte)0, 1, 0);
						break;
					}
					catch (Exception | Error e)
					{
						Log.warn(LOG_ID, "Error reading sign description packet: ", e);
						i++;
						continue;
					}
				}
				Log.info(LOG_ID, "handshake received");
			
				setVledNormal();
			} catch (IOException e) { Log.warn(LOG_ID, e); }
		} else {
			// Leaving test mode forces the speed and handshake to be renegotiated.
			resetSignCommunications = true;
			
			inputThread.reset();
			inputThread.unpause();
		}
	}

	public static StringTester getTester(int stringNumber, int moduleType)
	{
		if (moduleType == 0x07)
		{
			int[] defaultModuleCounts = { 21, 21, 21 };
			return new Tester(stringNumber, 3, defaultModuleCounts, moduleType);	
		}
		else if (moduleType == 0x08)
		{
			int[] defaultModuleCounts = { 10, 10, 10 };
			return new Tester(stringNumber, 3, defaultModuleCounts, moduleType);	
		}
		else
		{
			int[] defaultModuleCounts = { 24, 24, 24 };
			return new Tester(stringNumber, 3, defaultModuleCounts, moduleType);
		}
	}

	@Override
	public StringTester getTester()
	{
		// Maps module types 0 to 3 onto tester types 6 to 9. Unknown types fall back to 6.
		if (moduleType == 0x00)
		{
			return new Tester(stringNumber, stringCount, moduleCounts, 6); 
		}
		else if (moduleType == 0x01)
		{
			return new Tester(stringNumber, stringCount, moduleCounts, 7); 
		}
		else if (moduleType == 0x02)
		{
			return new Tester(stringNumber, stringCount, moduleCounts, 8); 
		}
		else if (moduleType == 0x03)
		{
			return new Tester(stringNumber, stringCount, moduleCounts, 9); 
		}
		else
		{
			return new Tester(stringNumber, stringCount, moduleCounts, 6); 
		}
	}
	
	@Override
	public void testModule(int column, int row, int pattern)
	{
		// Repeating the same module and pattern sends nothing.
		if (column == testModuleColumn && row == testModuleRow && pattern == testModulePattern) return;
		testModuleColumn = column;
		testModuleRow = row;
		testModulePattern = pattern;
		
		double pwmDutyCycle = 0;
		try {
			pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(getIntensityPolynomialCoefficients(), 1));
		} catch (NumberFormatException e) {
			Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", e);
		}
				
		Log.info("STRING3", "Tester: moduleType == " + moduleType);
		// Indexed directly by moduleType and pattern, so both must be in range for TEST_patterns.
		byte[] pixels = TEST_patterns[moduleType][pattern];
		
		ByteBuffer buffer = driverBuffer;
		buffer.clear();

		// send the image buffer data packet
		buffer.put((byte)50);
		put24(buffer, 0x00000000);
		buffer.putShort((short)(modulesPerRow * pixels.length));
		for (int i = 0; i < modulesPerRow; i++)
		{
			// Columns are numbered from the far end, so column 0 is the last module sent in the
			// row.
			if (modulesPerRow - i - 1 == column) {
				buffer.put(pixels);
			} else {
				buffer.put(TEST_patterns[moduleType][1]);
			}
		}
		finishPacket(buffer);
		transmitPacket(buffer);

		// send the image buffer display packet
		buffer.clear();
		buffer.put((byte)52);
		// The duty cycle is scaled to the full 16-bit range, where 1.0 maps to 65535.
		buffer.putShort((short)(65535*pwmDutyCycle));
		buffer.put((byte)stringCount);
	
		for (int i = 0; i < stringCount; i++) 
		{
			// The tested row gets offset 0, and every other row gets 0xFFFFFF.
			if (i == row) {
				put24(buffer, 0x00000000);
				// The length is cast to a byte, so a module count times pattern length above 255
				// wraps.
				buffer.put((byte)(detectedModuleCounts[i] * pixels.length));
			} else {
				put24(buffer, 0x00FFFFFF);
				buffer.put((byte)(detectedModuleCounts[i] * pixels.length));
			}
		}
		finishPacket(buffer);
		transmitPacket(buffer);
	}

	/*********************** END TEST MODE FUNCTIONS ******************/

	/**
	 * Transmit requested packet to the sign.
	 * 
	 * Writes the 0x7F packet delimiter byte.
	 * Writes packet data, escaping special bytes with 0x7E.
	 * Writes the 0x7F packet delimiter byte.
	 * 
	 * @param buffer ByteBuffer with random access to packet.
	 */
	private void transmitPacket(ByteBuffer buffer)
	{
		byte currentByte;

		// Leading delimiter. Every byte that counts as special is sent as 0x7E followed by that
		// byte XOR 0x50, so delimiters never appear inside the payload.
		serialLink.transmitByte((byte)0x7f);

		// Sends from index 0 up to limit, so the caller's buffer must hold the whole packet in
		// those bounds. finishPacket is called before every transmit here.
		for (int i=0; i<buffer.limit(); i++)
		{
			currentByte = buffer.get(i);
			if (PanelProtocolGenThree.isSpecialByte(currentByte))
			{
				serialLink.transmitByte((byte)0x7e);
				serialLink.transmitByte((byte)(currentByte ^ 0x50));
			}
			else
				serialLink.transmitByte(currentByte);
		}
		serialLink.transmitByte((byte)0x7f);
		serialLink.drain();
	}
	
	private static void transmitPacket(ByteBuffer buffer, SerialLink serialLink)
	{
		byte currentByte;

		serialLink.transmitByte((byte)0x7f);

		for (int i=0; i<buffer.limit(); i++)
		{
			currentByte = buffer.get(i);
			if (PanelProtocolGenThree.isSpecialByte(currentByte))
			{
				serialLink.transmitByte((byte)0x7e);
				serialLink.transmitByte((byte)(currentByte ^ 0x50));
			}
			else
				serialLink.transmitByte(currentByte);
		}
		// Unlike the instance version, this one sends no trailing 0x7F.
		serialLink.drain();
	}

	private static class PacketTooLongException extends Exception {
		private static final long serialVersionUID = 1L;

		public PacketTooLongException(Exception e)
		{
			super(e);
		}
	}
	
	private static class UnexpectedEndOfPacketException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnexpectedEndOfPacketException() {}
	}

}
