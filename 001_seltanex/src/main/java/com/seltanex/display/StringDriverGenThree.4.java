package com.seltanex.display;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.protocols.panel.PanelProtocolGenThree;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public final class StringDriverGenThree extends StringDriver {
	private final EncodedByteReader encodedByteReader;
	private final int stringNumber;
	
	private volatile SerialLink serialLink;
	
	private final SolartechCRC crcCalculatorGenTwo = new SolartechCRC();
	
	private final InputThread inputThread;
	private SequenceRenderer sequenceRenderer;
	private final Object communicationsLock = new Object();
	
	private volatile boolean cancelFailsafeForModuleReprogramming = false;
	
	private int moduleType;
	
	private int stringCount; // number of valid rows
	private int modulesPerRow;
	private int moduleCount;
	private int firstRow;
	private int lastRow;
	
	private int signWidth;
	private int signHeight;
	private int bytesPerModule;
	
	private int litPixelCount;
	
	private int[] moduleCounts;
	
	private final ByteBuffer driverBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	private final ByteBuffer driverAuxBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	
	private DisplayCache displayCache;
	
	private volatile int detectedStringCount = 0;
	private volatile int[] detectedModuleCounts = new int[8];
	
	private static class PacketTooLongException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public PacketTooLongException(Exception exception) {
			super(exception);
		}
	}
	
	private static class UnexpectedEndOfPacketException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public UnexpectedEndOfPacketException() {
			super();
		}
	}
	
	private static final byte[] junkBuffer;
	
	private static class TimedPacketReader {
		private final EncodedByteReader encodedByteReader;
		private final ByteBuffer buffer;
		
		private long timeRemaining;
		
		TimedPacketReader(EncodedByteReader encodedByteReader, ByteBuffer buffer, int timeoutSeconds,
				int timeoutMillis) {
			this.encodedByteReader = encodedByteReader;
			this.buffer = buffer;
			timeRemaining = timeoutSeconds * 1000L + timeoutMillis;
		}
		
		public int readPacketId() throws TimeoutException, PacketTooLongException {
			boolean foundStartOfPacketByte = false;
			
			long receiveStartTime = System.nanoTime() / 1000000L;
			long startTime = receiveStartTime;
			boolean bytesWereRead = false;
			
			while(timeRemaining > 0) {
				// Waits at most the remaining budget, split into whole seconds and leftover
				// milliseconds; 2500 ms gives 2 s plus 500 ms.
				boolean byteWasRead = encodedByteReader.readByte((int)(timeRemaining / 1000), (int)(timeRemaining % 1000));
				long now = System.nanoTime() / 1000000L;
				// The budget covers the whole packet: each read subtracts the wall time it took,
				// so readPacketData continues from whatever readPacketId left.
				timeRemaining -= (now - startTime);
				startTime = now;
				bytesWereRead |= byteWasRead;
				
				if(!byteWasRead) continue;
				
				byte b = encodedByteReader.getByte();
				boolean escape = encodedByteReader.getEscape();
				
				// An unescaped 0x7F marks a packet start; any bytes before it are discarded, and a
				// later 0x7F restarts the wait for an id.
				if(!escape && b == 0x7F) {
					foundStartOfPacketByte = true;
				} else if(foundStartOfPacketByte && (escape || !PanelProtocolGenThree.isSpecialByte(b))) {
					try {
						buffer.put(b);
					} catch(BufferOverflowException exception) {
						throw new PacketTooLongException(exception);
					}
					
					return 1;
				}
			}
			
			// If anything arrived before the timeout, the last byte is pushed back so the next
			// read sees it again instead of losing it.
			if(bytesWereRead) encodedByteReader.unreadByte();
			throw new TimeoutException();
		}
		
		public void readPacketData(int count) throws TimeoutException, PacketTooLongException,
				UnexpectedEndOfPacketException {
			long receiveStartTime = System.nanoTime() / 1000000L;
			long startTime = receiveStartTime;
			
			// Reads exactly count decoded bytes after the current position; escape markers are
			// consumed and not counted.
			final int stop = buffer.position() + count;
			while(buffer.position() != stop && timeRemaining > 0) {
				boolean byteWasRead = encodedByteReader.readByte((int)(timeRemaining / 1000), (int)(timeRemaining % 1000));
				long now = System.nanoTime() / 1000000L;
				timeRemaining -= (now - startTime);
				startTime = now;
				
				if(!byteWasRead) continue;
				
				boolean escape = encodedByteReader.getEscape();
				byte b = encodedByteReader.getByte();
				// An escaped byte is data even if its value equals a marker, so it is stored
				// before the marker checks.
				if(escape) {
					try {
						buffer.put(b);
					} catch(BufferOverflowException exception) {
						throw new PacketTooLongException(exception);
					}
				} else if(b == 0x7F) {
					encodedByteReader.unreadByte();
					throw new UnexpectedEndOfPacketException();
				} else if(b != 0x7E) {
					try {
						buffer.put(b);
					} catch(BufferOverflowException exception) {
						throw new PacketTooLongException(exception);
					}
				}
			}
			
			// Also thrown when the last byte arrived just as the budget ran out, even if all count
			// bytes were read.
			if(timeRemaining <= 0) throw new TimeoutException();
		}
		
		public ByteBuffer getBuffer() {
			return buffer;
		}
		
		public Buffer flip() {
			return buffer.flip();
		}
	}
	
	/**
	 * Undoes the link's byte escaping one byte at a time: 0x7E means the next byte is XORed with
	 * 0x50. Supports pushing back a single byte.
	 */
	private static class EncodedByteReader {
		private byte currentByte = 0;
		private boolean escapeCurrentByte = false;
		private boolean escapeNextByte = false;
		private boolean skipNextRead = false;
		
		private final byte[] byteBuffer = new byte[1];
		
		private final SerialLink serialLink;
		
		EncodedByteReader(SerialLink serialLink) {
			this.serialLink = serialLink;
		}
		
		boolean readByte(int timeoutSeconds, int timeoutMillis) {
			// A reset on the link drops any half-decoded escape state, so a byte left from before
			// the reset cannot change the first new byte.
			if(serialLink.getAndClearResetOccurred()) reset();
			
			// After unreadByte the current byte and its escape flag are reported again without
			// touching the link.
			if(skipNextRead) {
				skipNextRead = false;
				return true;
			}
			
			int count = serialLink.receiveData(byteBuffer, 0, timeoutSeconds, timeoutMillis);
			if(count == 1) {
				currentByte = byteBuffer[0];
				escapeCurrentByte = escapeNextByte;
				// An escaped 0x7E is data, so it does not start another escape; only an unescaped
				// 0x7E does.
				escapeNextByte = !escapeCurrentByte && currentByte == 0x7E;
				
				return true;
			}
			
			return false;
		}
		
		byte getByte() {
			if(escapeCurrentByte) {
				return (byte)(currentByte ^ 0x50);
			} else {
				return currentByte;
			}
		}
		
		boolean getEscape() {
			return escapeCurrentByte;
		}
		
		void unreadByte() {
			skipNextRead = true;
		}
		
		void reset() {
			currentByte = 0;
			escapeCurrentByte = false;
			escapeNextByte = false;
			skipNextRead = false;
		}
	}
	
	private void finishPacketGenTwo(ByteBuffer buffer) {
		finishPacketGenTwo(buffer, crcCalculatorGenTwo);
	}
	
	/**
	 * Appends a 16-bit CRC over everything written so far and flips the buffer for reading. The
	 * aux packet carries this CRC inside the outer packet, which finishPacket frames again.
	 */
	private static void finishPacketGenTwo(ByteBuffer buffer, SolartechCRC crcCalculatorGenTwo) {
		int crc = crcCalculatorGenTwo.crc(buffer.array(), buffer.arrayOffset(), buffer.position());
		buffer.putShort((short)crc);
		buffer.flip();
	}
	
	private void transmitAuxPacket(ByteBuffer auxBuffer) {
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		buffer.put((byte)0x3a);
		buffer.put((byte)0x80);  // Auxiliary command
		// The length byte is remaining() of a flipped aux buffer, so aux payloads must stay under
		// 256 bytes.
		buffer.put((byte)auxBuffer.remaining());
		// Copies the aux packet into driverBuffer; callers build it in driverAuxBuffer because
		// driverBuffer is cleared here.
		buffer.put(auxBuffer);
		finishPacket(buffer);
		transmitPacket(buffer);
	}
	
	private void compassHandshake() {
		ByteBuffer buffer = driverAuxBuffer;
		buffer.clear();
		buffer.put((byte)0x03);
		buffer.put((byte)8);
		buffer.put((byte)0xFE);
		buffer.putInt(115200);	// bitrate
		finishPacketGenTwo(buffer);	// GenTwo style CRC
		transmitAuxPacket(buffer);
	}
	
	@Override
	public void requestCompassReading() {
		if(PRINT_DEBUG_INFO > 3)
			Log.info(LOG_ID,"Sending Compass Axis Data Request");
		
		ByteBuffer buffer = driverAuxBuffer;
		buffer.clear();
		buffer.put((byte)0x15);
		buffer.put((byte)0xFE);
		buffer.put((byte)21);    // Get compass readout
		// 8 bytes of "extended address"
		for(int j=0;j<8;j++) {
			buffer.put((byte)0x00);
		}	
		finishPacketGenTwo(buffer);	// GenTwo style CRC
		// Holds the lock so this transmit cannot interleave with other traffic on the same string.
		synchronized(communicationsLock) {
			transmitAuxPacket(buffer);
		}
	}
	
	@Override
	public void requestCompassCalibration() {
		if(PRINT_DEBUG_INFO > 3)
			Log.info(LOG_ID,"Sending Compass Calibration Data Request");
		
		ByteBuffer buffer = driverAuxBuffer;
		buffer.clear();
		buffer.put((byte)0x15);
		buffer.put((byte)0xFE);
		buffer.put((byte)20);    // Get compass seed data
		// 8 bytes of "extended address"
		for(int j=0;j<8;j++)
			buffer.put((byte)0x00);
		
		finishPacketGenTwo(buffer);	// GenTwo style CRC
		
		synchronized(communicationsLock) {
			transmitAuxPacket(buffer);
		}
	}
	
	
	private static class Tester extends StringTester {
		private final String LOG_ID;
		
		private final SerialLink serialLink;
		private final int stringModuleType;
		private final int rowCount;
		private final int[] moduleCounts;
		private final int maxModulesPerRow;
		
		private final SolartechCRC32 crcCalculator = new SolartechCRC32();
		
		private final int stringNumber;
		
		/**
		 * Powers the string, resets it, sends handshakes at 9600 baud, then sends a 0x35 packet.
		 * Blocks for well over six seconds.
		 */
		Tester(int stringNumber, int rowCount, int[] moduleCounts, int moduleType) {
			LOG_ID = "StringTester[" + stringNumber + "]";
			
			this.stringNumber = stringNumber;
			
			serialLink = new SerialLink(stringNumber);
			
			stringModuleType = moduleType;
			this.rowCount = rowCount;
			this.moduleCounts = moduleCounts;
			
			int maxModuleCount = 0;
			for(int i = 0; i < moduleCounts.length; i++) {
				if(maxModuleCount < moduleCounts[i]) {
					maxModuleCount = moduleCounts[i];
				}
			}
			
			// The widest row sets the size of the broadcast pattern packet in testModules.
			maxModulesPerRow = maxModuleCount;
			
			Log.info(LOG_ID, "StringTester: sn=%d rc=%d mt=%d", this.stringNumber, this.rowCount, stringModuleType);
			
			try {
				serialLink.setSpeed(9600);
			} catch(IOException ex) {
				Log.warn("STRING3", ex);
			}
			
			SerialLink.setSignPowerWithoutReset(this.stringNumber, true);
			sleeep(3000);
			
			// need to reset the sign.
			serialLink.resetSign();
			
			sleeep(3000);
			
			// Extra short pause after the reset wait before the handshakes start.
			sleeep(10);
			
			// Ten handshakes 500 ms apart give the panel repeated chances to lock onto the 9600
			// baud link.
			for(int i = 0; i < 10; i++) {
				Log.info(LOG_ID, "sending handshake");
				byte[] handshake = { 0x5A };
				serialLink.transmitData(handshake);
				sleeep(500);
			}
			
			final ByteBuffer buffer = ByteBuffer.wrap(new byte[256]).order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			buffer.put((byte)0x35);
			buffer.put((byte)0x00);
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer, serialLink);
		}
		
		@Override
		public StringTester duplicate(int newNumber) {
			return new Tester(newNumber, rowCount, moduleCounts, stringModuleType);
		}
		
		@Override
		public void testModules(int pattern) {
			
			double pwmDutyCycle = 0;
			try {
				pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(staticGetIntensityPolynomialCoefficients(), 1.0));
			} catch (NumberFormatException ex) {
				Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
			}
			
			// Maps stringModuleType 6..9 to the TEST_patterns index 0..3; any other value falls
			// back to index 0.
			int moduleType = 0;
			if(stringModuleType == 6) moduleType = 0;
			if(stringModuleType == 7) moduleType = 1;
			if(stringModuleType == 8) moduleType = 2;
			if(stringModuleType == 9) moduleType = 3;
			
			Log.info("STRING3", "Tester: moduleType == " + moduleType);
			
			// pattern must be 0..4 and picks one of the five arrays for that type.
			final byte[] pixels = TEST_patterns[moduleType][pattern];
			
			final ByteBuffer buffer = ByteBuffer.wrap(new byte[2048]).order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			buffer.put((byte)0x32);
			put24(buffer, 0); 
			// Length is modules times bytes per module; 10 modules of 24 bytes gives 240.
			buffer.putShort((short)(maxModulesPerRow * pixels.length)); //we're broadcasting the same pattern to every drive in a row, for testing purposes only.
			for(int i = 0; i < maxModulesPerRow; i++) buffer.put(pixels);
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer, serialLink);
			
			buffer.clear();
			buffer.put((byte)0x34);
			// A duty cycle of 0.5 gives 32767; with a bad polynomial it stays 0.
			buffer.putShort((short)(65535 * pwmDutyCycle));
			buffer.put((byte)rowCount);
			for(int i = 0; i < rowCount; i++) {
				if(moduleCounts[i] > 0) {
					put24(buffer, 0);
					// The per-row byte count is one byte wide, so totals over 255 wrap; 12 modules
					// of 24 bytes gives 288, which is sent as 32.
					buffer.put((byte)(moduleCounts[i]*pixels.length));
				} else {
					// Rows with no modules get the 0xFFFFFF address and a zero length.
					put24(buffer, 0xFFFFFF);
					buffer.put((byte)0);
				}
			}
			
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer, serialLink);
		}
		
		@Override
		public void testModule(int row, int column, int pattern) {
			throw new UnsupportedOperationException("testModule is not implemented for 3nd generation string drivers");
		}
		
		@Override
		public void close() {
			// Waits up to 10 ms for incoming bytes and throws them away before closing.
			serialLink.receiveData(junkBuffer, 0, 0, 10);
			serialLink.close();
		}
		
		@Override
		public void setBitrateTo(int bitrate) {
			Log.info(LOG_ID, "setBitrateTo(%d)", bitrate);
			try {
				// The panel is reset and addressed at 9600 baud first, because after a reset it
				// only understands the default speed.
				serialLink.setSpeed(9600); //start at 9600
				serialLink.resetSign();
				Utilities.sleep(3000);
				
				byte[] handshake = { 0x5A }; //do the handshake!
				serialLink.transmitData(handshake);
				
				ByteBuffer buffer = ByteBuffer.wrap(new byte[256]).order(ByteOrder.LITTLE_ENDIAN);
				buffer.clear();
				buffer.put((byte)0x12);
				buffer.putInt(bitrate);
				finishPacket(buffer, crcCalculator);
				transmitPacket(buffer, serialLink);
				// The local port changes speed only after the 0x12 packet has been sent at the old
				// speed.
				serialLink.setSpeed(bitrate);
				//sign should be at the ending bitrate now
				
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	// Per module type, five all-zero test patterns of bytesPerModule bytes each
	private static final byte[][][] TEST_patterns = {
		{ new byte[6], new byte[6], new byte[6], new byte[6], new byte[6] },
		{ new byte[12], new byte[12], new byte[12], new byte[12], new byte[12] },
		{ new byte[24], new byte[24], new byte[24], new byte[24], new byte[24] },
		{ new byte[6], new byte[6], new byte[6], new byte[6], new byte[6] }
	};
	
	@Override
	public void clearModules() {
		double pwmDutyCycle = 0;
		try {
			pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(getIntensityPolynomialCoefficients(), 1.0));
		} catch (NumberFormatException ex) {
			Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
		}
		
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		buffer.put((byte)0x34);
		buffer.putShort((short)(65535 * pwmDutyCycle));
		buffer.put((byte)stringCount);
		for(int row = 0; row < stringCount; row++) {
			// Every row is sent as 0xFFFFFF with its usual byte count, blanking all detected rows.
			put24(buffer, 0xFFFFFF);
			buffer.put((byte)(detectedModuleCounts[row]*bytesPerModule));
		}
		finishPacket(buffer);
		transmitPacket(buffer);
	}
	
	public int getSignWidth() {
		return signWidth > 0 ? signWidth : 1;
	}
	
	public int getSignHeight() {
		return signHeight > 0 ? signHeight : 1;
	}
	
	@Override
	public int getRowCount() {
		// lastRow below zero means no rows were found; otherwise the range is inclusive, so rows
		// 2..4 count as 3.
		return lastRow < 0 ? 0 : lastRow - firstRow + 1;
	}
	
	@Override
	public int getModulesPerRow() {
		return modulesPerRow;
	}
	
	public void calculateSizes() {
	    switch(moduleType) {
	    case 1: // V3G3
		moduleWidth = 6;
		moduleHeight = 9;
		bytesPerModule = 12;
		break;
	    case 2: // V4G3
		moduleWidth = 12;
		moduleHeight = 9;
		bytesPerModule = 24;
		break;
	    case 0: // V7
		moduleWidth = 6;
		moduleHeight = 9;
		bytesPerModule = 6;
		break;
	    case 3: // V4CCG3
		moduleWidth = 6;
		moduleHeight = 9;
		bytesPerModule = 6;
		break;
	    default:
		moduleWidth = 6;
		moduleHeight = 9;
		bytesPerModule = 6;
	    }
	    // Width and height are kept at least one module, so the failure maps are never empty.
	    signWidth = Math.max(6, modulesPerRow * moduleWidth);
	    signHeight = Math.max(9, getRowCount() * moduleHeight);
	    moduleCount = getRowCount() * modulesPerRow;
		
		pixelFailureMap = new byte[signWidth * signHeight];
		filteredPixelFailureMap = new byte[signWidth * signHeight];
		// The failure times array is replaced only on a size change; it is then filled with the
		// current time either way.
		if(pixelFailureTimes.length != signWidth * signHeight)
			pixelFailureTimes = new long[signWidth * signHeight];
		
		// Every pixel starts flagged in the failure map.
		Arrays.fill(pixelFailureMap, (byte)1);
		Arrays.fill(pixelFailureTimes, System.nanoTime());
	}
	
	private long[] pixelFailureTimes = new long[0];
	private byte[] filteredPixelFailureMap;
	private byte[] pixelFailureMap;
	
	private final int encodeModule(byte[] stream, int offset, DisplayFrame frame, int x, int y) {
	    int bytesConsumed=0;
		if(moduleType == 0) {
			litPixelCount += PictureElement.encodeV7(stream, offset, frame, x, y);
			bytesConsumed=bytesPerModule;
		} else
		if(moduleType == 1) {
			litPixelCount += PictureElement.encodeV3G3(stream, offset, frame, x, y);
			bytesConsumed=bytesPerModule;
		} else
			if(moduleType == 2) {
		    litPixelCount += PictureElement.encodeV4G3(stream, offset, frame, x, y);
			bytesConsumed=bytesPerModule;
		} else
		if(moduleType == 3) {
			litPixelCount += PictureElement.encodeV4CCG3(stream, offset, frame, x, y);
			bytesConsumed=bytesPerModule;
		}
	    // Returns 0 and writes nothing for an unknown module type, even though calculateSizes
	    // gives such types 6 bytes.
	    return bytesConsumed;
	}
	
	@Override
	public void setIntensityTable(int[] intensityTable) {

	}

	@Override
	public void checkForErrors() {
		inputThread.check();	
	}
	
	@Override
	public void setSequenceRenderer(SequenceRenderer renderer) {
		sequenceRenderer = renderer;
	}
	
	@Override
	public void resetErrorChecking() {
		inputThread.reset();
	}
	
	/**
	 * Stops the input thread, power cycles the string, unlocks flash bank 1, writes module type,
	 * color and pfd, optionally clears or stores row counts, then waits for an ack. The input
	 * thread always resumes on exit.
	 */
	public boolean reprogramModules(int moduleType, int color, boolean pfd, boolean storeRowCounts, boolean clearRowCounts, int[] overrideCounts) {
		String overrideCountsString = formatModuleCounts(overrideCounts);
		Log.error(LOG_ID, "reprogramModules(%d, %d, %b, %b, %b, %s)", moduleType, color, pfd, storeRowCounts, clearRowCounts, overrideCountsString);
		DiskLog.log("reprogramModules(%d, %d, %b, %b, %b, %s)", moduleType, color, pfd, storeRowCounts, clearRowCounts, overrideCountsString);
		
		// Set only while pause runs, so the failsafe is skipped just during the stop.
		cancelFailsafeForModuleReprogramming = true;
		
		inputThread.pause(true);
		
		cancelFailsafeForModuleReprogramming = false;
		
		try {
			int originalModuleType = this.moduleType;
			
			// Changed before the flash write, and kept even when the method returns false.
			this.moduleType = moduleType;
			
			displayCache.reset();
			
			Log.info(LOG_ID, "reprogramModules: resetting the sign panel and going with the default bitrate");
			SerialLink.setSignPowerWithoutReset(stringNumber, false);
			sleeep(1000);
			SerialLink.setSignPowerWithoutReset(stringNumber, true);
			sleeep(3000);
			try {
				operatingBitrate(9600);
				serialLink.setSpeed(9600);
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
			}
			
			Log.info(LOG_ID, "clearing out the input buffer and doing the real reprogram.");
			
			// Drops any bytes left from the power cycle, so they cannot be taken for the ack read
			// below.
			clearIncoming(0, 10);
			
			// unlock the flash
			try {
				unlockBank((byte)1);
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, "Failed to unlock flash");
				return false;
			}
			
			ByteBuffer buffer = driverBuffer;
			buffer.clear();
			buffer.put((byte)0x26); //File Access Command
			buffer.put((byte)1); //Write to Flash
			buffer.putInt(0); //File ID 0
			buffer.put((byte)moduleType);
			buffer.put((byte)color);
			buffer.put((byte)(pfd ? 1 : 0));
			finishPacket(buffer);
			transmitPacket(buffer);
			
			if(clearRowCounts) {
				buffer.clear();
				buffer.put((byte)0x26); //File Access Command
				buffer.put((byte)1); //Write to Flash
				buffer.putInt(0x100); //Row count address
				// A row count of 0xFF followed by eight 0xFF bytes erases the stored row table.
				buffer.put((byte)-1);
				for(int i = 0; i < 8; i++) buffer.put((byte)-1);
				finishPacket(buffer);
				transmitPacket(buffer);
			}
			
			if(storeRowCounts) {
				buffer.clear();
				buffer.put((byte)0x26); //File Access Command
				buffer.put((byte)1); //Write to Flash
				buffer.putInt(0x100); //Row count address

				if(overrideCounts != null) {
					// More than eight counts would make the zero padding loop run no times; the
					// table holds eight rows.
					buffer.put((byte)overrideCounts.length);
					for(int i = 0; i < overrideCounts.length; i++) {
						byte moduleCount = (byte)overrideCounts[i];
						Log.info(LOG_ID, "Storing row %d count: %d", i, moduleCount);
						buffer.put(moduleCount);
					}
					for(int i = 0; i < 8 - overrideCounts.length; i++) buffer.put((byte)0);
				} else {
					buffer.put((byte)detectedStringCount);
					for(int i = 0; i < detectedStringCount; i++) {
						// we adjust the module count on the fly if the new module type has different lengths
						byte moduleCount = (byte)(detectedModuleCounts[i] * driversPerModule(originalModuleType) / driversPerModule(moduleType));
						Log.info(LOG_ID, "Storing row %d count: %d", i, moduleCount);
						buffer.put(moduleCount);
					}
					for(int i = 0; i < 8 - detectedStringCount; i++) buffer.put((byte)0);
				}
				
				finishPacket(buffer);
				transmitPacket(buffer);
			}
			
			try {
				// Waits up to 5 seconds for a 0x23 reply as proof that the flash write took.
				readPacket(buffer, (byte)0x23, 5, 0);
				Log.info(LOG_ID, "Reprogrammed module");
				return true;
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, "Failed to reprogram module: ", ex);
				return false;
			}
		} finally {
			inputThread.unpause();
		}
	}
}
