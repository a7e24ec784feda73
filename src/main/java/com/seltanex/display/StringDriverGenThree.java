/*
 * Drives one serial string of LED sign modules. It probes the string and configures itself from
 * the sign-description packet the modules send after a handshake. Each DisplayFrame is encoded
 * into per-row byte streams, which are uploaded into the panel's own cache memory with
 * set-cache-data packets; a short display packet then lists the cache addresses and a PWM duty
 * cycle. Outgoing packets are a type byte, data and a little-endian CRC-32, framed by 0x7F bytes
 * and escaped with 0x7E; TimedPacketReader and EncodedByteReader undo that framing on input.
 * InputThread reads every reply, matches the cache-written acknowledgements that setCacheData
 * waits for, adjusts the bitrate from error counts, runs pixel failure detection and steps through
 * error recovery up to a failsafe. communicationsLock serialises writers of the shared
 * driverBuffer, and offLock and pauseLock park the thread while the sign is off or paused.
 */
package com.seltanex.display;
import com.seltanex.info.DynamicPixelFailureDetectionIntervalParser;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.panel.PanelProtocolGenThree;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;
import com.seltanex.render.DisplayFrame;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.UnitSignBitrateDatum;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.info.DiskLog;
import com.seltanex.render.PictureElement;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.util.Arrays;
import com.seltanex.protocols.panel.CompassProtocolGenTwo;
import java.awt.Rectangle;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import com.seltanex.info.VledErrorDatum;
import java.util.TreeSet;

final public class StringDriverGenThree extends StringDriver {
	
	
	/**
	 * Thrown when a received packet's last four bytes do not match the CRC of the bytes before
	 * them.
	 */
	private static final class CrcFailedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CrcFailedException()
		{
			super();
		}
	}
	

	/**
	 * Wraps the BufferOverflowException raised when a decoded packet outgrows the reader's
	 * ByteBuffer, so callers can drop that packet and keep reading.
	 */
	private static class PacketTooLongException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public PacketTooLongException(
				Exception e)
		{
			super(e);
		}
	}

	
	/**
	 * Signals that an unescaped 0x7F delimiter arrived before the requested byte count was read.
	 * Several readers rely on it to find the end of a packet that carries no length field.
	 */
	private static class UnexpectedEndOfPacketException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public UnexpectedEndOfPacketException()
		{
			super();
		}
	}

	
	/**
	 * Byte-level decoder shared by every packet read on this string; engage() points it at a fresh
	 * SerialLink and resets its escape state.
	 */
	private final EncodedByteReader encodedByteReader;
	
	/**
	 * Port number of this string, taken from the setup info; it selects the serial link and
	 * appears in the log id, the thread name and per-string configuration keys.
	 */
	private final int stringNumber;
	
	/**
	 * Volatile because engage() replaces the link while the input thread may be reading through
	 * it.
	 */
	private volatile SerialLink serialLink;
	
	/**
	 * Created in the constructor but only started by the first prepare().
	 */
	final private InputThread inputThread;
	
	/**
	 * True while the panel is powered. The input thread blocks on offLock until it is set, and
	 * prepare and commit send nothing while it is false.
	 */
	private volatile boolean signOn = false;
	
	/**
	 * Internal module type 0..3, or -1 when the sign reports a protocol type outside that range.
	 * It selects the module size, the encoder, the pixel failure layout, the failsafe pattern and
	 * the test patterns.
	 */
	private int moduleType;

	/**
	 * Number of rows (streams) the display packet lists: the counts stored on the sign, or the
	 * detected ones when none are stored.
	 */
	private int stringCount;
	private int modulesPerRow;

	/**
	 * Target rate for the next tryToSetCommSpeed. commStatisticsHaveChanged moves it up or down
	 * one step, and configureFromSignDescriptionPacket caps it at the panel and host limits.
	 */
	private volatile int maxBitrate;
	/**
	 * Indices of the first and last rows with a non-zero module count, both -1 when every row is
	 * empty; getRowCount and the frame encoder work only over this span.
	 */
	private int firstRow;
	private int lastRow;
	/**
	 * Highest rate the panel reports in its description packet; upgrades never pass it.
	 */
	private int signMaxBitRate = 9600;
	/**
	 * Host-wide rate cap read from a file, with 9600 passed as the fallback; every negotiated rate
	 * is limited by it.
	 */
	private static final int ABSOLUTE_MAX_BITRATE = FileUtils.slurpInt("/etc/max_sign_panel_baud_rate", 9600);
	private int signWidth;
	private int signHeight;

	/**
	 * Encoded bytes per module for the current type (6, 12 or 24), set by calculateSizes; it sizes
	 * cache rows, stream lengths and pixel failure decoding.
	 */
	private int bytesPerModule;
	
	/**
	 * Brightness ratio 0..1 shared by every driver, 144/255 ≈ 0.565 by default;
	 * initExtendedRuntimeMaxBrightness overwrites it from configuration.
	 */
	public static volatile double extendedRuntimeMaxBrightness = 144.0 / 255.0;

	/**
	 * Size in bytes of the panel's display cache memory; DisplayCache divides it into row-sized
	 * blocks.
	 */
	private int cacheArea;

	/**
	 * Whether the panel's description says its modules support pixel failure detection.
	 */
	private boolean pixelFailureDetection;

	/**
	 * Per-row module counts stored on the sign, or the detected ones when none are stored; clamped
	 * to 32 per row.
	 */
	private int[] moduleCounts;

	/**
	 * Outgoing packet buffer shared by commit, setCacheData, PFD requests, VLED commands and
	 * auxiliary commands. Each user clears it, fills it, finishes it and transmits; where another
	 * thread can send at the same time, that is done under communicationsLock.
	 */
	private final ByteBuffer driverBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	
	/**
	 * Tracks which blocks of the panel's cache hold which rows, so frames already uploaded are
	 * only referenced again.
	 */
	private DisplayCache displayCache;

	/**
	 * LED colour byte from the description packet, 0 in the fallback configuration.
	 */
	private int ledColor;

	/**
	 * configFromInfo accepts such bytes through info.extraData and parses them the same way as a
	 * received description.
	 */
	private byte[] extraData = null; // extra information sent inside the sign_description packet.
	
	
	// These are the module counts as we last detected them.
	private volatile boolean stringCountsChanged = false; // indicates that the string counts we last detected differ from what we had been
														  // configured with.
	private volatile int detectedStringCount = 0;
	/**
	 * Per-row counts reported by the modules themselves. The array is replaced when a description
	 * or pixel failure report gives a different row count.
	 */
	private volatile int[] detectedModuleCounts = new int[8];
	/**
	 * Widest detected row; the failsafe pattern and the whole-sign PFD size their single cache row
	 * from it.
	 */
	private volatile int detectedModulesPerRow = 0;
	
	private void readPacketData(TimedPacketReader packetReader) throws TimeoutException, CrcFailedException, PacketTooLongException, UnexpectedEndOfPacketException
	{
		ByteBuffer packet = packetReader.getBuffer();

		byte packetType = packet.get(0);

		switch(packetType) {

		case (byte)0xF2:  // debug packet
			// no length is given, so keep reading until the end of the packet
			try {
				while(true) {
					packetReader.readPacketData(1);
				}
			}
			catch(UnexpectedEndOfPacketException ex) {
			}
			packetReader.flip();
			break;

		case 0x00:  // SIGN_DESCRIPTION_OLD
		{
			packetReader.readPacketData(24); // jump to num rows

			// now we know how many rows are configured, so we can headed to
			// reading the number of modules per row.
			int detectedRowCount = packet.get(24) & 0xFF;
			
			// where do we expect the row counts to be?
			packetReader.readPacketData(detectedRowCount + 1);
			
			// now where do we expect the stored row counts to be?
			int rowCount = packet.get(24 + detectedRowCount + 1) & 0xFF;
			
			// now we know how much more to read
			packetReader.readPacketData(rowCount + 12);
			
			packetReader.flip();
			break;
		}

		case 0x12:  // PING_RESPONSE
		{
			packetReader.readPacketData(8);
			packetReader.flip();
			break;
		}
		
		case 0x20:  // SEG
		{
			packetReader.readPacketData(5);
			packetReader.flip();
			break;
		}

		case 0x23:  // CONFIGURE_PIXEL_FALURE_DETECTION_ACK
		{
			packetReader.readPacketData(11);
			packetReader.flip();
			break;
		}
		
		case 0x28:  // SLOW_PWM_STATS
		{	
			packetReader.readPacketData(17);
			packetReader.flip();
			break;
		}

		case 0x2A:  // DEBUG_PACKET
			packetReader.readPacketData(5);
			// we won't be getting a CRC here so have to guess where the end of the packet is
			try {
				while(true) {
					packetReader.readPacketData(1); // keep reading until bang, timeout
				}
			}
			catch(UnexpectedEndOfPacketException ex) { // we hope to get a timeout
			}
			packetReader.flip();
			break;

		case 0x33:  // STRING_COUNTS_ACK
		{
			packetReader.readPacketData(13);
			packetReader.flip();
			break;
		}
				
		case 0x37:  // SLOW_PWM_STATS_EXTENDED
		{
			// 37 01
			// -- 2 bytes
			
			packetReader.readPacketData(2);

			// followed by a bunch of streams
			// -- CC 06 -- stream id (matrix number?)
			// -- 08 -- stream length
			// -- [ streamLength ]
			// -----
			// -- repeat until end
			
			int streamCount = packet.get(2);

			int position;
			int streamLength;

			for (int i = 0; i < streamCount; ++i) {

				// -- read the stream id and length
				packetReader.readPacketData(2);
				
				// -- now read the stream
				position = packet.position();
				streamLength = packet.get(position-1);
				packetReader.readPacketData(streamLength);
			}

			// -- finally, the crc follows
			packetReader.readPacketData(4);
			
			packetReader.flip();
			break;
		}
		
		case 0x3A:  // LED_INTENSITY_STATS
		{
			packetReader.readPacketData(2);

			// next byte is number of stats
			int length = packet.get(2);

			// read all of them + CRC
			packetReader.readPacketData(length + 4);
			
			packetReader.flip();
			break;
		}
		
		case 0x3C:  // TEMPERATURE_STATS
		{
			packetReader.readPacketData(4);
			
			// next 2 bytes are num stats			
			int length = packet.getShort(3);

			// read all of them + CRC
			packetReader.readPacketData(length + 4);
			
			packetReader.flip();
			break;
		}
		
		case 0x3F:  // PIXEL_FAIL_STATS
		{
			packetReader.readPacketData(3);
		
			// now there's a number of stats, and each stat takes 2 bytes
			int length = packet.get(3);

			// read all of them + CRC
			packetReader.readPacketData((length*2)+4);
			
			packetReader.flip();
			break;
		}				

		case 0x40:  // VOLTAGE_STATS
		{
			packetReader.readPacketData(5);
			packetReader.flip();
			break;
		}		
		
		case 0x41:  // SIGN_DESCRIPTION
		{
			packetReader.readPacketData(6);
			packetReader.flip();
			break;
		}

		case 0x43:  // STRING_COUNTS
		{
			packetReader.readPacketData(5);
			packetReader.flip();
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown packet type " + String.valueOf(packetType));
		}

		boolean crc = isCrcCorrect(packet);
		
		if (! crc) {
			throw new CrcFailedException();
		}
	}

	/**
	 * Parses a sign-description packet whose fields start at byte 21: module type, LED colour, PFD
	 * flag, detected row count and counts, stored row count and counts, then a 4-byte cache size
	 * and a 4-byte maximum bitrate, read little-endian by every caller's buffer. A stored row
	 * count of zero means no counts were stored, and the detected layout is used. Example: bytes
	 * from 21 of 01, c, 01, 03, 08 08 08, 00 give type 1, three detected rows of 8 and stringCount
	 * 3 taken from detection.
	 */
	private void configureFromSignDescriptionPacket(ByteBuffer buffer)
	{
		// Remembers where the caller left the buffer, so saveExtraData can copy everything from
		// there to the end of the parsed fields.
		int extraDataStartPosition = buffer.position();
		buffer.position(21);

		// Protocol types 0..3 map to themselves; anything else becomes -1, which needsProgramming
		// reports.
		moduleType = protocolModuleTypeToModuleType(buffer.get() & 0xFF);

		ledColor = buffer.get() & 0xFF;

		pixelFailureDetection = (buffer.get() & 0xFF) == 1;
		
		// modulesCanDetectPixelFailures decides whether resetSignPanel runs a whole-sign pixel
		// failure test.
		modulesCanDetectPixelFailures = pixelFailureDetection;
		
		// we need both the number of modules per row and the number stored
		// on the sign.
		// we store these in two different places because if the user
		// changes the configuration, we will need both values so that we
		// know if we need to send the new values.
		// if the maxColCount changed, we don't have to do anything.
		// for one, we just collapse unused cols when sending.
		// but for the maxRowCount, we need to actually clear it, so we
		// want to know if it's changed.
		
		detectedStringCount = buffer.get() & 0xFF;
		detectedModuleCounts = new int[detectedStringCount];
		
		for (int i = 0; i < detectedStringCount; ++i) {
			detectedModuleCounts[i] = buffer.get() & 0xFF;
		}

		stringCount = buffer.get() & 0xFF;

		moduleCounts = new int[stringCount];
	
		for (int i = 0; i < stringCount; ++i) {
			moduleCounts[i] = buffer.get() & 0xFF;
		}

		// Maximum over the detected counts, e.g. {8, 6, 8} gives 8.
		detectedModulesPerRow = 0;
		
		for(int i = 0; i < detectedStringCount; ++i) {
			if (detectedModuleCounts[i] > detectedModulesPerRow) {
				detectedModulesPerRow = detectedModuleCounts[i];
			}
		}
		
		// When the user has never explicitly set the module counts, we use what we detect.
		setConfigurationModuleCountsDetected(detectedStringCount, detectedModuleCounts);
		setConfigurationModuleCountsStored(stringCount, moduleCounts);
		
		// With no stored rows the detected counts become the working layout; both fields then
		// refer to the same array.
		if(stringCount == 0)
		{
			stringCount = detectedStringCount;
			moduleCounts = detectedModuleCounts;
		}
		
		try
		{
			InformationDaemon.setConfiguration("Missing Rows", getMissingRows());
		}
		catch(Exception | Error  ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		// A row-count mismatch latches stringCountsChanged; the input thread's error() then jumps
		// straight to the failsafe stage. Only resetSignPanel clears it before the description is
		// read again.
		if (stringCount != detectedStringCount) {
			stringCountsChanged = true;
		}
		
		// Recomputed from the working counts: widest row and the span of non-empty rows. Example:
		// counts {0, 6, 6, 0} give modulesPerRow 6, firstRow 1, lastRow 2, so getRowCount() is 2.
		modulesPerRow = 0;
		firstRow = -1;
		lastRow = -1;

		for (int i = 0; i < stringCount; ++i) {
			
			// a stored row without detected modules means the counts have changed
			
			if ((!(i < detectedModuleCounts.length) || (detectedModuleCounts[i] == 0)) && (moduleCounts[i] != 0)) {
				
				stringCountsChanged = true;
			}

			// also make sure that we don't have absurdly large module counts
			if (moduleCounts[i] > 32) {
				Log.warn(LOG_ID, "Bogus module count %d for row %d, falling back to %d", moduleCounts[i], i, 32);
				moduleCounts[i] = 32;
			}

			if (moduleCounts[i] > modulesPerRow) {
				modulesPerRow = moduleCounts[i];
			}

			if (moduleCounts[i] > 0) {
				lastRow = i;
				if (firstRow < 0) {
					firstRow = i;
				}
			}
		}
		
		// Both 32-bit fields follow the stored counts directly, so their offset depends on both
		// row counts.
		cacheArea = buffer.getInt();

		signMaxBitRate = buffer.getInt();

		// Copies the bytes from the caller's starting position up to the end of the parsed fields
		// into extraData, through a read-only slice so this buffer's position and limit stay as
		// they are.
		saveExtraData( buffer.asReadOnlyBuffer().position(extraDataStartPosition).limit(buffer.position()).slice() );

		// A maxBitrate above 9600 means a rate was chosen earlier; it may only fall to the panel
		// and host limits. Otherwise the rate starts at the lower of those limits. Example:
		// maxBitrate 57600, panel 115200, host 38400 gives 38400.
		if (maxBitrate > 9600) { // if it's been set, we need to apply our absolute rate limit 
			maxBitrate = Math.min(maxBitrate, Math.min(signMaxBitRate, ABSOLUTE_MAX_BITRATE));
		}
		else {
			maxBitrate = Math.min(signMaxBitRate, ABSOLUTE_MAX_BITRATE);
		}
		
		// Publish the module type and write the counts to the logs.
		setConfigurationModuleType(moduleType);
		
		Log.info(LOG_ID, "detectedStringCount: %d", detectedStringCount);
		for (int i = 0; i < detectedStringCount; ++i) {
			Log.info(LOG_ID, "row %d: %d", i, detectedModuleCounts[i]);
		}

		
		Log.info(LOG_ID, "stringCount: %d", stringCount);
		for (int i = 0; i < stringCount; ++i) {
			Log.info(LOG_ID, "row %d: %d", i, moduleCounts[i]);
		}
	}

	/* Makes sure the sign is correctly powered up and communicating. */ 
	private boolean autoconfigure()
	{
		boolean autoconfiguredSuccessfully = false;

		boolean isPacketValid = false;

		ByteBuffer buffer = driverBuffer;
		for(int i = 0; i < 10; ++i) {
			Log.info(LOG_ID, "sending handshake");

			// let the sign know to talk to us
			byte[] handshake = {0x5a}; 
			serialLink.transmitData(handshake);

			try {
				readPacket(buffer, (byte)0x00, 1, 0);

				isPacketValid = true;
				break;
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, "Error reading sign description packet: ", ex);
			}
		}
		
		if (isPacketValid) {
			
			Log.warn(LOG_ID, "We've got a good sign description packet. (%s): %s", stringNumber, Utilities.arrayToString(buffer.array(), buffer.arrayOffset(), buffer.limit()));
						
			configureFromSignDescriptionPacket(buffer);

			String moduleTypeString = "unknown";
			if (moduleType >= 0 && moduleType < PanelProtocolGenThree.MODULE_TYPE_NAMES.length) {
				moduleTypeString = PanelProtocolGenThree.MODULE_TYPE_NAMES[moduleType];
			}
			Log.warn(LOG_ID, "maxBitrate %d", maxBitrate);
			Log.warn(LOG_ID, "sign is composed of %d rows of %s(s)", getRowCount(), moduleTypeString);
			Log.warn(LOG_ID, "color: %d", ledColor);

			if (lastRow >= 0) { // don't want to log this on empty strings.
				for (int i = firstRow; i <= lastRow; ++i) {
					Log.warn(LOG_ID, "row %d count: %d", i, moduleCounts[i]);
				}
				autoconfiguredSuccessfully = true;
			}
		}
		
		Log.info(LOG_ID, "autoconfiguredSuccessfully == " + autoconfiguredSuccessfully);
		return autoconfiguredSuccessfully;
	}

	/**
	 * An empty slice leaves the previous extraData in place.
	 */
	private void saveExtraData(ByteBuffer extraDataBuffer)
	{
		if (extraDataBuffer.hasRemaining()) {
			extraData = new byte[extraDataBuffer.remaining()];
			extraDataBuffer.get(extraData);
		}
	}

	/**
	 * Returns the stored array itself, or null before any description was parsed.
	 */
	public byte[] getExtraData() {
		return extraData;
	}
	
	/**
	 * -1 is published as an unprogrammed board and 0..names-1 by name; any other value is only
	 * logged. Configuration write failures are logged, never thrown.
	 */
	private void setConfigurationModuleType(int moduleType)
	{
		if(moduleType == -1)
		{
			try
			{
				InformationDaemon.setConfiguration("Module Type", "Unprogrammed MBIB");
			}
			catch(Exception | Error  ex)
			{
				Log.error(LOG_ID, ex);
			}
		} 
		else if(moduleType >= 0 && moduleType < PanelProtocolGenThree.MODULE_TYPE_NAMES.length)
		{
			String moduleTypeString = PanelProtocolGenThree.MODULE_TYPE_NAMES[moduleType];

			try
			{
				InformationDaemon.setConfiguration("Module Type", moduleTypeString);
			}
			catch(Exception | Error  ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		else
		{
			Log.error(LOG_ID, "Unknown module type %d", moduleType);
		}
	}
	
	/**
	 * Joins the first stringCount entries with '-', e.g. (3, {8, 8, 4}) gives "8-8-4"; a count of
	 * 0 gives an empty string.
	 */
	private static String formatModuleCounts(int stringCount, int[] moduleCounts) {
		StringBuilder formatted = new StringBuilder();
		
		for (int i = 0; i < stringCount; ++i) {
			formatted.append(moduleCounts[i]);
			
			if (i < stringCount - 1) {
				formatted.append("-");
			}
		}
		
		return formatted.toString();
	}
	
	/**
	 * Publishes the counts the modules reported, as dash-joined text; failures are logged.
	 */
	private void setConfigurationModuleCountsDetected(int stringCount, int[] moduleCounts)
	{
		try
		{
			InformationDaemon.setConfiguration("Module Counts Detected", formatModuleCounts(stringCount, moduleCounts));
		}
		catch(Exception | Error  ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Publishes the counts stored on the sign; failures are logged.
	 */
	private void setConfigurationModuleCountsStored(int stringCount, int[] moduleCounts)
	{
		try
		{
			InformationDaemon.setConfiguration("Module Counts Stored", formatModuleCounts(stringCount, moduleCounts));
		}
		catch(Exception | Error  ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Publishes the counts taken from the latest pixel failure report; failures are logged.
	 */
	private void setConfigurationModuleCountsPfd(int stringCount, int[] moduleCounts)
	{
		try
		{
			InformationDaemon.setConfiguration("Module Counts PFD", formatModuleCounts(stringCount, moduleCounts));
		}
		catch(Exception | Error  ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Reads the configured value as an integer 0..255 and scales it to a ratio, e.g. "200" gives
	 * 200/255 ≈ 0.784. A missing or non-numeric value keeps the previous ratio and the exception
	 * is logged.
	 */
	private void initExtendedRuntimeMaxBrightness()
	{
		try
		{
			extendedRuntimeMaxBrightness = Integer.parseInt(InformationDaemon.getConfiguration("Solar Panel Failure Extended Runtime Max Brightness")) / 255.0;
		}
		catch(Exception | Error  ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Builds one byte per pixel over the whole sign: 1 where the pixel lies on a module's top or
	 * bottom row or its first column, 0 elsewhere. These are the pixels the character-cell pixel
	 * failure decoder skips. The array length is rounded up to a multiple of four (6x9 gives 54 →
	 * 56) so the packing loop can always read four entries. Example with 6x9 modules: sign row 4
	 * reads 1,0,0,0,0,0,1,0,….
	 */
	private void createCharacterCellPFDMask()
	{
		// we wrap around the panel create the mask
		byte[] pixel_mask = new byte[(signWidth*signHeight + 3) & ~3];  

		// x and y walk the sign row by row; entries in the rounding padding continue the same
		// pattern.
		int x = 0;
		int y = 0;

		for(int i = 0; i < pixel_mask.length; ++i)
		{
			int module_y = y % moduleHeight;
			// This compares module_y with the top and bottom rows of the module. Rows for which the
			// test fails are fully set to 1.
			if (module_y != 0 && module_y != moduleHeight - 1) {

				int module_x = x % moduleWidth;  // x starts from 0 so is aligned with splitters
				if(module_x == 0) {  // is on a 'splitter'
					pixel_mask[i] = 1;
				}
				else {
					pixel_mask[i] = 0;
				}
			}
			else
			{
				pixel_mask[i] = 1;
			}

			if(++x == signWidth)
			{
				x = 0;
				y++;
			}
		}


		// compress the mask bits
		StringBuilder sb = new StringBuilder();

		byte[] m = pixel_mask;
		for (int i=0; i < m.length; i+=4) {
			// Bit k of each hex digit is pixel i+k: pixels 1,0,0,1 give 1+8 = 9, written "9", so
			// the string has one digit per four pixels.
			sb.append(Integer.toHexString(m[i] + (m[i+1] << 1) + (m[i+2] << 2) + (m[i+3] << 3)));
		}

		try {
			InformationDaemon.setConfiguration("PFD Mask", sb.toString());
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Does nothing; the input thread is started by the first prepare().
	 */
	@Override
	public void startInputThread() {}

	/**
	 * Derives the module type from info.type (0x13..0x16 map to 0..3), sets the module pixel size,
	 * then either replays a saved description from info.extraData or assumes a full rectangle from
	 * info.width and info.height. Example fallback: 24x18 pixels of 6x9 modules give 2 rows of 4
	 * modules, 1024 cache bytes and 115200 bps.
	 */
	private void configFromInfo(StringDriverSetupInfo info) {
		Integer newModuleType = stringTypeToModuleType(info.type);
		
		// An unknown type keeps whatever moduleType already holds, which the switch below then
		// checks.
		if (newModuleType == null) {
			Log.warn(LOG_ID, "unrecognized module type %d", info.type);
		}
		else {
			moduleType = newModuleType;
			setConfigurationModuleType(moduleType);
		}
		
		// Module width and height are needed here for the fallback division; calculateSizes sets
		// them again later along with bytesPerModule.
		switch (moduleType) {
		case 0: 
			moduleWidth = 6;  
			moduleHeight = 9;
			break;
		case 1: 
			moduleWidth = 6;  
			moduleHeight = 9;
			break;
		case 2: 
			moduleWidth = 12;  
			moduleHeight = 9;
			break;
		case 3:
			moduleWidth = 6;  
			moduleHeight = 9;
			break;
		default:
			Log.warn(LOG_ID, "Unknown module type %d, assuming horizontal V7CC", moduleType);
			moduleType = 0;
			moduleWidth = 6; 
			moduleHeight = 9;
			break;
		}
		
		boolean configured = false;
		// A saved description takes precedence; any exception while parsing it falls through to
		// the geometric fallback.
		if (info.extraData != null) {
			try {
				ByteBuffer buffer = ByteBuffer.wrap(info.extraData).order(ByteOrder.LITTLE_ENDIAN);
				configureFromSignDescriptionPacket(buffer);
				
				configured = true;
			}
			catch (Exception | Error ex) {
				Log.error(LOG_ID, "Invalid extraData: ", ex);
			}
		}
		
		if (! configured) {
			// Math.max keeps at least one row and one module even when the setup size is smaller
			// than a module.
			stringCount = detectedStringCount = Math.max(1, info.height / moduleHeight);
			modulesPerRow = detectedModulesPerRow = Math.max(1, info.width / moduleWidth);
			detectedModuleCounts = new int[stringCount];
			moduleCounts = new int[stringCount];
			firstRow = 0;
			lastRow = stringCount - 1;
			for (int i = firstRow; i <= lastRow; ++i) {
				detectedModuleCounts[i] = moduleCounts[i] = modulesPerRow;
			}
			
			try
			{
				InformationDaemon.setConfiguration("Missing Rows", getMissingRows());
			}
			catch(Exception | Error  ex)
			{
				Log.error(LOG_ID, ex);
			}
			
			ledColor = 0;
			cacheArea = 1024; 
			maxBitrate = 115200;
			signMaxBitRate = 115200;
			modulesCanDetectPixelFailures = false;
			pixelFailureDetection = false;
		}

		try
		{
			String moduleTypeString = "unknown";
			if(moduleType >= 0 && moduleType < PanelProtocolGenThree.MODULE_TYPE_NAMES.length)
			{
				moduleTypeString = PanelProtocolGenThree.MODULE_TYPE_NAMES[moduleType];
			}
			
			Log.info(LOG_ID, "configFromInfo: sign is %d rows of %d %s %s (%dx%d) modules with %d cache bytes and max speed %d", getRowCount(), modulesPerRow, "horizontal", moduleTypeString, moduleWidth, moduleHeight, cacheArea, signMaxBitRate);
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
			
	/**
	 * Builds the driver without talking to the sign: reads the dynamic PFD interval, creates the
	 * thread, link and reader, configures from setup info, sizes the pixel maps and cache, and
	 * finally turns sign power off. stringNumber must be set before InputThread is created because
	 * the thread name uses it, and configFromInfo must run before calculateSizes and the
	 * DisplayCache, which need moduleType, the row span and cacheArea.
	 */
	public StringDriverGenThree(StringDriverSetupInfo info) {
	
		stringNumber = info.port;
		
		LOG_ID = "STRING3[" + stringNumber + "]";
		
		driverSupportsDynamicPixelFailureDetectionIntervals = true;
		
		// An unparsable interval leaves dynamicPixelFailureDetectionIntervalNanos at its inherited
		// value.
		String intervalString = InformationDaemon.getConfiguration("Dynamic Pixel Failure Detection Interval");
		Long intervalNanos = DynamicPixelFailureDetectionIntervalParser.parse(intervalString);
		
		if(intervalNanos == null) {
			Log.error(LOG_ID, "Invalid Dynamic Pixel Failure Detection Interval: %s", intervalString);
		}
		else {
			dynamicPixelFailureDetectionIntervalNanos = intervalNanos;
		}
		
		inputThread = new InputThread();
		serialLink = new SerialLink(stringNumber);
		encodedByteReader = new EncodedByteReader(serialLink);
		
		initExtendedRuntimeMaxBrightness();
		
		configFromInfo(info);

		// The cache created next uses one row of modules per block: with cacheArea 1024, 4 modules
		// per row and 6 bytes per module, blocks are 24 bytes and 42 fit.
		calculateSizes();

		// we don't know yet how many rows are configured.  We will when
		// we query the sign.

		displayCache = new DisplayCache(cacheArea, modulesPerRow * bytesPerModule);
		
		// now we create a pixel failure mask for the panel if it's character cell
		if(isCharacterCell()) {
			// Only types 0 and 3 publish the character-cell mask.
			createCharacterCellPFDMask();
		}
		
		// The sign starts dark; the first prepare() powers it on unless setSignOn(false) was
		// called before then.
		signOn = false;
		
		// switch the sign power off
		SerialLink.setSignPowerWithoutReset(stringNumber, false);

	}
	
	/* Probes the given string for a next-generation device. */ 
	public static boolean isNextGenDeviceConnected(int stringNumber) {
		
		// Uses its own link, reader and buffer, so it can run before any driver exists. After a
		// reset at 9600 bps it sends a '!' packet up to 50 times and looks for a 0x22 reply whose
		// next 10 bytes end in a valid CRC. Debug packets (0xF2) are logged, other types are
		// passed over, and the 70 ms budget is shared by every read in a round because one
		// TimedPacketReader is made per round.
		Log.info("STRING3", "isNextGenDeviceConnected()");
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
		SerialLink serialLink = new SerialLink(stringNumber);
		EncodedByteReader encodedByteReader = new EncodedByteReader(serialLink);
		Watchdog.checkIn(0);
		
		try {
			serialLink.setSpeed(9600);
		} catch (IOException ex) {
			Log.error("STRING3", ex);
		}
		
		// reset the device
		serialLink.resetSign();
		
		// a 3 second sleep is apparently necessary, otherwise we never get any packets.
		sleeep(3000);
		
		// Drops whatever the freshly reset panel sends until 10 ms pass with nothing received.
		clearIncoming(serialLink, 0, 10);
		
		boolean foundPacket = false;
		boolean isPacketValid = false;
				
		SolartechCRC32 crcCalculator = new SolartechCRC32();
		
		for(int i = 0; i < 50; ++i) { 
			Log.info("STRING3", "sending handshake");
			buffer.clear();
			buffer.put((byte)'!');
			// finishPacket appends the CRC and flips the buffer; transmitPacket then frames bytes
			// 0..limit.
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer,serialLink);
						
			// a new packetReader created on each round.
			TimedPacketReader packetReader = new TimedPacketReader(encodedByteReader, buffer, 0, 70);
			
			try {
				
				Log.info("STRING3", "looking for packet");
				
				while (true) {
					buffer.clear();
					packetReader.readPacketId();
					
					if (buffer.get(0) == 0x22) { // ready for more
						foundPacket = true;
						Watchdog.checkIn(0);
						
						Log.info("STRING3", "foundPacket? %s", foundPacket);
						
						if (foundPacket) {
							
							// we expect a crc on the end of the packet data
							packetReader.readPacketData(10);

							packetReader.flip();
							boolean crc = isCrcCorrect(crcCalculator, buffer);

							if (crc) {
								Log.info("STRING3", "CRC passed!");
								isPacketValid = true;
								// Both return paths close the probe's link before returning.
								serialLink.close();
								return isPacketValid;
							}
							Log.info("STRING3", "CRC failed!");
						}
						break;
					}
					
					
					if(buffer.get(0) == (byte)0xF2) {
						readAndLogDebugPacket("STRING3", packetReader, buffer);	
					}
				}
			}
			catch(TimeoutException ex) {
				Log.warn("STRING3", "timed out reading packet");
			}
			catch(PacketTooLongException ex) {
				Log.warn("STRING3", "packet too long");
			}
			catch(UnexpectedEndOfPacketException ex) {
				Log.warn("STRING3", "unexpected end of packet");
			}
		}
		
		serialLink.close();
		return isPacketValid;
	}
    private int preparedX1 = 0;
    private int preparedY1 = 0;

    /**
     * Cached copy of the "Intensity Polynomial" configuration string, a
     * comma separated list of coefficients.
     */
    private volatile String cachedIntensityPolynomialCoefficientsString;

    /**
     * The parsed coefficients of cachedIntensityPolynomialCoefficientsString.
     */
    private volatile double[] cachedIntensityPolynomialCoefficients;

    /**
     * Target intensity ratio set through setDisplayIntensity(double).
     */
    private volatile double displayIntensity = 0.0;

    /**
     * Intensity after the pixel-density adjustment, computed in prepare and turned into a duty
     * cycle by the following commit.
     */
    private volatile double currentDisplayIntensity = 0.0;

    /**
     * CRC-32 calculator used by finishPacket and isCrcCorrect for this driver's packets.
     */
    private final SolartechCRC32 crcCalculator = new SolartechCRC32();
    /**
     * Set while the panel does not answer; prepare and commit then send nothing. resetSignPanel on
     * success, the end of failsafe, error stage 1 and reset() clear it.
     */
    private volatile boolean signUnreachable = false;
    /**
     * While set, error handling is ignored and the failsafe loop ends.
     */
    private volatile boolean testMode = false;
    /**
     * Records that disengage() already closed the link, so engage() does not close it again.
     */
    private volatile boolean disengaged = false;
    /**
     * Starts true, so the input thread's first pass runs resetSignPanel; setSignOn(true),
     * engage(), leaving test mode and bitrate changes set it again.
     */
    private volatile boolean resetSignCommunications = true;

    /**
     * Serialises use of driverBuffer and the outgoing link between the drawing thread and the
     * input thread.
     */
    private final Object communicationsLock = new Object();

    /**
     * Notified when the sign is turned back on.
     */
    private final Object offLock = new Object();
    /**
     * Active rows times modules per row, set by calculateSizes; it sizes the encoded frame buffer
     * and the frame delay estimate.
     */
    private int moduleCount;

    /**
     * Lit pixels counted by the encoders during the current prepare.
     */
    private int litPixelCount;

    /**
     * nanoTime of the last compass request, for the 100 ms spacing in pollCompass.
     */
    private long lastCompassDataRequest = 0;

    /**
     * lastPfdTime is when the last dynamic PFD started (or the thread started or unpaused);
     * lastPfdVledLevelTime is when the PFD VLED level was last set.
     */
    private AtomicLong lastPfdTime = new AtomicLong(0);
    private AtomicLong lastPfdVledLevelTime = new AtomicLong(0);
    /**
     * Set when a display response reports a stream that failed verification; any pixel failure
     * report and any successful reset clear it.
     */
    private volatile boolean needToRunDynamicPfd = false;

    /**
     * Resets the string, handshakes with 0x5a and reads the device-info packet (type 0x00) with
     * the same field layout as the description parser. It then checks that the stored module
     * counts sum to moduleCount and that the reported type equals the configured string type
     * mapped through stringTypeToModuleType. Example: stored counts 8,8,8 with moduleCount 24 and
     * string type 0x14 against a reported type 1 return true.
     */
    public static boolean confirmNextGenDeviceConnected(int stringNumber, int moduleType, int moduleCount)
    {
        Log.info("STRING3", "confirmNextGenDeviceConnected()");
        ByteBuffer buffer = ByteBuffer.wrap(new byte[ 0x1000 ]).order(ByteOrder.LITTLE_ENDIAN);
        SerialLink serialLink = new SerialLink(stringNumber);
        EncodedByteReader encodedByteReader = new EncodedByteReader(serialLink);
        Watchdog.checkIn(0);

        try
        {
            serialLink.setSpeed(9600);
        } catch (IOException ex)
        {
            Log.error("STRING3", ex);
        }
        serialLink.resetSign();

        // Wait for the sign to reboot after the reset.
        sleeep(3000);

        // Clear out whatever the sign has sent so far.
        clearIncoming(serialLink, 0, 10);

        boolean foundPacket = false;
        boolean isPacketValid = false;
        l1: for (int i = 0; i < 10; ++i)
        {
            Log.info("STRING3", "sending handshake");
            byte[] handshake =
            {
                0x5a
            };
            serialLink.transmitData(handshake);

            // Each handshake round gets a fresh reader with a one-second budget.
            TimedPacketReader packetReader = new TimedPacketReader(encodedByteReader, buffer, 1, 0);

            try
            {
                // Wait for the device info packet, logging any debug packets
                // that arrive first.
                Log.info("STRING3", "looking for packet");

                // Labelled so the device-info case can leave the inner loop while debug packets
                // keep it going.
                packet:
                    while (true)
                    {
                        buffer.clear();

                        packetReader.readPacketId();

                        switch (buffer.get(0))
                        {
                            case (byte) 0x00: // device info
                            {
                                foundPacket = true;
                                break packet;
                            }

                            case (byte) 0xF2: // debug
                            {
                                readAndLogDebugPacket("STRING3", packetReader, buffer);
                            }
                            break;
                        }
                    }
                Watchdog.checkIn(0);
                Log.info("STRING3", "foundPacket? %s", foundPacket);

                if (!foundPacket)
                {
                    // No packet, keep trying.
                    continue;
                }
                // Byte 24 holds the detected row count, so the first read takes indices 1..24.
                // Next come the detected counts plus the stored-row count byte, then the stored
                // counts plus 12 bytes: 4 for the cache size, 4 for the maximum bitrate and the
                // 4-byte CRC.
                packetReader.readPacketData(24);

                int detectedStringCount = buffer.get(24) & 0xff;

                packetReader.readPacketData(detectedStringCount + 1);

                int stringCount = buffer.get(24 + detectedStringCount + 1) & 0xff;

                packetReader.readPacketData(stringCount + 12);
                packetReader.flip();

                SolartechCRC32 crcCalculator = new SolartechCRC32();
                boolean crc = isCrcCorrect(crcCalculator, buffer);

                if (crc)
                {
                    Log.info("STRING3", "CRC passed!");
                    isPacketValid = true;
                    break l1;
                }
                else
                {
                    Log.info("STRING3", "CRC failed!");
                }
            } catch (TimeoutException ex)
            {
                // No header, keep trying.
                Log.warn("STRING3", "timed out reading packet");
            } catch (PacketTooLongException ex)
            {
                Log.warn("STRING3", "packet too long");
            } catch (UnexpectedEndOfPacketException ex)
            {
                // Mismatch in the field sizes.
                Log.warn("STRING3", "unexpected end of packet");
            }
        }

        try
        {
            if (!isPacketValid)
            {
                return false;
            }

            // Raw protocol module type at byte 21, compared below with the mapped string type.
            int discoveredModuleType = buffer.get(21) & 0xff;

            int detectedStringCount = buffer.get(24) & 0xff;
            int discoveredRowCount = buffer.get(24 + detectedStringCount + 1) & 0xff;
            int discoveredModuleCount = 0;

            for (int i = 0; i < discoveredRowCount; ++i)
            {
                // Stored counts begin right after the stored-row count byte, at 24 + detected
                // count + 2.
                discoveredModuleCount += (buffer.get(24 + detectedStringCount + 2 + i) & 0xff);
            }

            Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d): detected module count %d", stringNumber, discoveredModuleCount);

            if (discoveredModuleCount != moduleCount)
            {
                Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d): detected module count %d is not the expected module count %d",
                        stringNumber, discoveredModuleCount, moduleCount);

                return false;
            }

            if (stringTypeToModuleType(moduleType).intValue() == discoveredModuleType)
            {
                return true;
            }

            // The connected modules are not of the configured type.
            Log.warn("STRING3", "StringDriverGenThree.confirmNextGenDeviceConnected(%d)"
                    + ": apparently the module type has changed (%d, %d).",
                    stringNumber, moduleType, discoveredModuleType);

            return false;
        } finally
        {
            // Runs on every exit from the check, including the early false.
            serialLink.close();
        }
    }

    /**
     * Reopens the link and rewires the shared reader to it before the input thread resumes.
     * resetSignCommunications forces a full resetSignPanel on the thread's next pass.
     */
    @Override
    public void engage()
    {
        SerialLink oldLink = serialLink;
        serialLink = new SerialLink(stringNumber);
        encodedByteReader.setSerialLink(serialLink);
        // disengage() has closed the old link already; closing it again could close the
        // descriptor the new link was just given.
        if (!disengaged)
            oldLink.close();
        disengaged = false;
        testMode = false;
        resetSignCommunications = true;
        inputThread.unpause();
    }

    /**
     * Pauses the input thread and waits up to 60 s for it to park, blanks every row with
     * clearModules while the link is still open, then closes the link. disengaged tells engage()
     * the old link is already closed.
     */
    @Override
    public void disengage()
    {
        Log.info(LOG_ID, "disengage()");
        testMode = true;
        signUnreachable = true;
        inputThread.pause(true);
        clearModules();
        serialLink.close();
        disengaged = true;

        this.currentDisplayIntensity = 1.0;
    }

    /**
     * Maps internal module type 0..3 to string types 19..22 (0x13..0x16), the reverse of
     * stringTypeToModuleType; anything else, including -1, gives 0.
     */
    public static int translateStringDriverType(int nativeModuleType)
    {
        if (nativeModuleType == 0)
        {
            return 19;
        }

        if (nativeModuleType == 1)
        {
            return 20;
        }

        if (nativeModuleType == 2)
        {
            return 21;
        }

        if (nativeModuleType == 3)
        {
            return 22;
        }

        return 0;
    }

    @Override
    public int getStringDriverType()
    {
        return translateStringDriverType(moduleType);
    }

    /**
     * firstDraw makes the first prepare power the sign and start the input thread;
     * setSignOn(false) before that clears setSignOnAtFirstDraw so the sign stays dark.
     */
    private boolean firstDraw = true;
    private boolean setSignOnAtFirstDraw = true;

    /**
     * Fills streamBuffer row by row over firstRow..lastRow. Each row is read from its rightmost
     * module leftwards, starting at x1 + (modulesPerRow-1)*moduleWidth and stepping back one
     * module at a time. Example: 4 modules of width 6 and x1 0 encode x = 18, 12, 6, 0 for each
     * row. Returns the bytes written; litPixelCount grows as a side effect.
     */
    private int encodeModuleBuffer(byte[] streamBuffer, DisplayFrame frame, int x1, int y1)
    {
        int x = x1 + (modulesPerRow - 1) * moduleWidth;
        int y = y1;

        int position = 0;

        for (int i = firstRow; i <= lastRow; ++i)
        {
            for (int j = 0; j < modulesPerRow; ++j)
            {
                position += encodeModule(streamBuffer, position, frame, x, y);
                x -= moduleWidth;
            }

            // Next row of modules, with x back at the rightmost module.
            y += moduleHeight;
            x = x1 + (modulesPerRow - 1) * moduleWidth;
        }

        return position;
    }

    /**
     * Requests a type-1 PFD on all rows (rowsToTest -1, i.e. 0xFF) and waits up to one second for
     * the input thread to signal receivedPixelFailureReportPacket. receivedLock is taken before
     * the request goes out, so the report cannot be signalled between sending and awaiting. The
     * normal VLED level is restored whether or not a report arrived.
     */
    private void runDynamicPixelFailureDetection()
    {
        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }
        Log.info(LOG_ID, "Running dynamic whole sign PFD");
        // Stamped before the request, so the next interval counts from this attempt even if no
        // report arrives.
        lastPfdTime.set(System.nanoTime());

        boolean gotPacket = false;

        try
        {
            synchronized (communicationsLock)
            {
                inputThread.receivedLock.lock();
                requestPixelFailureDetection(driverBuffer, (byte) -1, (byte) 0x01);
            }

            // Wait up to one second for the pixel failure report.
            gotPacket = inputThread.receivedPixelFailureReportPacket.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex)
        {
        } finally
        {
            inputThread.receivedLock.unlock();
        }

        Log.info(LOG_ID, "got packet %s", gotPacket);

        // Always restore the normal VLED level.
        synchronized (communicationsLock)
        {
            setVledNormal();
        }
    }

    /**
     * One frame: maybe run a dynamic PFD, encode and cache the frame, send the display packet,
     * then maybe poll the compass, in that order.
     */
    @Override
    public void draw(DisplayFrame frame, int pixelDensity, int x1, int y1)
    {
        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "draw()");
        }
        dynamicPixelFailureDetectionBeforeFrame();
        prepare(frame, pixelDensity, x1, y1);
        commit(frame);
        pollCompass();
    }

    /**
     * Two-phase schedule per interval: from interval minus 10 s after the last PFD the VLED is
     * switched to the PFD level once, and the PFD runs after the full interval but only once that
     * level has been set for more than 10 s. Example: interval 60 s, last PFD at t=0: setVledPfd
     * at t=50 s, the test just after t=60 s. needToRunDynamicPfd skips the interval wait but not
     * the 10-second settle. An interval of 0 disables the timer.
     */
    private void dynamicPixelFailureDetectionBeforeFrame()
    {
        long interval = dynamicPixelFailureDetectionIntervalNanos;
        if (!needToRunDynamicPfd && interval == 0)
        {
            return;
        }

        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }

        long now = System.nanoTime();

        // First, switch to the PFD VLED level ten seconds ahead of the test.
        if (needToRunDynamicPfd || ((now - lastPfdTime.get()) > (interval - 10000000000L)))
        {
            // A PFD-level stamp older than the last PFD means the level has not been set for this
            // round; comparing the difference with 0 stays correct across nanoTime wrap.
            if (lastPfdVledLevelTime.get() - lastPfdTime.get() < 0)
            {
                lastPfdVledLevelTime.set(System.nanoTime());
                synchronized (communicationsLock)
                {
                    setVledPfd();
                }
            }
        }

        // Then run the PFD.
        if (needToRunDynamicPfd || (now - lastPfdTime.get() > interval))
        {
            // Only once ten seconds have passed since the VLED level was changed.
            if ((now - lastPfdVledLevelTime.get()) > 10000000000L)
            {
                runDynamicPixelFailureDetection();
            }
        }
    }

    /**
     * Once the install is calibrated, requests compass axis data at most every 100 ms (100,000,000
     * ns), plus a calibration readout while the compass itself is uncalibrated. Replies come back
     * through the input thread's auxiliary stream handler.
     */
    private void pollCompass()
    {
        if (DisplayController.dc.positionalDataGatherer.compassGatherer.isInstallCalibrated())
        {
            long now = System.nanoTime();
            long elapsed_time = now - lastCompassDataRequest;
            if (elapsed_time > 100000000)
            {
                Log.debug(LOG_ID, "Draw compass timer hit, requesting compass axis data");
                lastCompassDataRequest = now;
                if (!DisplayController.dc.positionalDataGatherer.compassGatherer.isCompassCalibrated())
                {
                    requestCompassCalibration();
                }
                requestCompassReading();
            }
        }
    }

    /**
     * Encodes the frame and makes sure each active row is in the panel's cache, reusing references
     * stored on the frame itself. frame.commCache holds one DisplayCacheBlockQueueReference per
     * active row; a reference is usable until eviction, invalidation or a cache reset clears its
     * valid flag. Only rows with a missing or invalid reference are uploaded, and all-zero rows
     * share the blank reference without an upload. Pixel density is recomputed when the frame was
     * not fully cached.
     */
    @Override
    public void prepare(DisplayFrame frame, int pixelDensity, int x1, int y1)
    {
        // The input thread's first pass then runs resetSignPanel, because setSignOn(true) sets
        // resetSignCommunications.
        if (firstDraw)
        {
            firstDraw = false;

            if (setSignOnAtFirstDraw)
            {
                setSignOn(true);
            }
            inputThread.start();
        }

        if (!signOn || signUnreachable)
        {
            // Nothing to send: wait one frame transmission time instead.
            sleeep(getFrameTransmissionDelay());
            Watchdog.checkIn(0);
            return;
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "prepare(frame, " + pixelDensity + ", " + x1 + ", " + y1 + "):");
            Log.info(LOG_ID, frame.toString());
        }

        // resetSignPanel has not finished; the input thread clears this flag after the handshake
        // and speed negotiation.
        if (resetSignCommunications)
        {
            Watchdog.checkIn(0);
            return;
        }

        int rowCount = getRowCount();
        boolean inCache = true;

        if (frame.commCache == null)
        {
            // This frame never had a cache array.
            inCache = false;
            frame.commCache = new DisplayCacheBlockQueueReference[rowCount];
            frame.cacheValid = true;
        }

        DisplayCacheBlockQueueReference[] cache = (DisplayCacheBlockQueueReference[]) frame.commCache;

        // An array for a different row count, or an invalidated frame, is discarded after its live
        // entries are returned to the DisplayCache; 0xFFFFFF marks the blank placeholder, which is
        // never released.
        if (!frame.cacheValid || !(cache.length == rowCount))
        {
            // The array has the wrong size or the cache was invalidated,
            // count as not in cache.
            inCache = false;

            // Release the entries of the old array.
            for (int i = 0; i < cache.length; ++i)
            {
                if (cache[i] != null && cache[i].valid && cache[i].address != 0xFFFFFF)
                {
                    displayCache.invalidate(cache[i]);
                }
            }

            inCache = false;
            frame.commCache = cache = new DisplayCacheBlockQueueReference[rowCount];
            frame.cacheValid = true;
        }
        else
        {
            // Same size and still valid: the frame counts as cached only if every row holds a
            // valid reference.
            for (int i = 0; i < rowCount; ++i)
            {
                if (cache[i] == null || !cache[i].valid)
                {
                    inCache = false;
                    break;
                }
            }
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "frame in cache: %s", inCache);
        }

        if (!inCache)
        {
            this.litPixelCount = 0;

            // Every active row is encoded, even those already cached, because each row to upload
            // is taken from this buffer by offset; litPixelCount was zeroed just before so the
            // density covers the whole frame.
            byte[] streamBuffer = new byte[bytesPerModule * moduleCount];
            encodeModuleBuffer(streamBuffer, frame, x1, y1);

            for (int cacheIndex = 0; cacheIndex < rowCount; ++cacheIndex)
            {
                int row = cacheIndex + firstRow;

                if (cache[cacheIndex] == null || !cache[cacheIndex].valid)
                {
                    // Each row occupies modulesPerRow*bytesPerModule bytes: row index 2 with 4
                    // modules of 6 bytes starts at offset 48.
                    int position = (row - firstRow) * modulesPerRow * bytesPerModule;
                    int length = modulesPerRow * bytesPerModule;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(streamBuffer, position, length).order(ByteOrder.LITTLE_ENDIAN);

                    // Not in cache or was invalidated, call set cache.
                    boolean blank = true;

                    for (int i = byteBuffer.position(); i < byteBuffer.limit(); ++i)
                    {
                        if (byteBuffer.get(i) != 0)
                        {
                            blank = false;
                            break;
                        }
                    }

                    if (blank)
                    {
                        // All of the lines in this row are blank.
                        cache[cacheIndex] = displayCache.registerBlank();
                        if (PRINT_DEBUG_INFO > 2)
                        {
                            Log.info(LOG_ID, "row %d register blank", row);
                        }
                    }
                    else
                    {
                        // getNextFreeOffset may evict the oldest block; the address is claimed by
                        // register only after the panel acknowledges the write, so a failed upload
                        // leaves the row null and it is uploaded again next frame.
                        int next = displayCache.getNextFreeOffset();
                        boolean success = setCacheData(next, byteBuffer);

                        if (success)
                        {
                            cache[cacheIndex] = displayCache.register(next);
                            if (PRINT_DEBUG_INFO > 2)
                            {
                                Log.info(LOG_ID, "row %d set cache success", row);
                            }
                        }
                        else
                        {
                            if (PRINT_DEBUG_INFO > 2)
                            {
                                Log.info(LOG_ID, "row %d set cache failed", row);
                            }
                        }
                    }
                }
                else
                {
                    if (PRINT_DEBUG_INFO > 2)
                    {
                        Log.info(LOG_ID, "row %d offset %06x", row, cache[cacheIndex].address);
                    }
                }
            }

            // Fraction of lit pixels, scaled by 256.
            pixelDensity = (this.litPixelCount << 8) / (signWidth * signHeight);

            // Example for the density above: 27 lit pixels of 216 give (27<<8)/216 = 32.
            frame.setPixelDensity(pixelDensity);
        }

        preparedX1 = x1;
        preparedY1 = y1;

        // Dims dense frames; commit turns the result into the duty cycle.
        currentDisplayIntensity = this.continuousAdjust(this.displayIntensity, pixelDensity);

        Watchdog.checkIn(0);
    }

    /**
     * Builds the display packet (type 0x34): a 2-byte duty cycle 0..65535, the stream count, then
     * per row a 24-bit cache address and a length byte. Rows outside firstRow..lastRow and rows
     * without a cache entry get 0xFFFFFF. The duty cycle is the intensity polynomial at
     * currentDisplayIntensity clamped to 0..1: coefficients "0,1" and intensity 0.5 give 32767.
     */
    @Override
    public void commit(DisplayFrame frame)
    {
        Watchdog.checkIn(0);

        double pwmDutyCycle = 0; // stays 0 (sign dark) when the polynomial is bad

        try
        {
            pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(getIntensityPolynomialCoefficients(), currentDisplayIntensity));
        } catch (NumberFormatException ex)
        {
            Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
        }

        if (!signOn || signUnreachable || resetSignCommunications)
        {
            return;
        }

        int[] streamOffsets = new int[stringCount];

        for (int row = 0; row < this.firstRow; ++row)
        {
            streamOffsets[row] = 0xFFFFFF;
        }

        // Each stream offset is the address of a row's data in the device's
        // cache memory. Rows with nothing cached use the null pointer.
        for (int i = 0; i < getRowCount(); ++i)
        {
            int row = i + firstRow;
            DisplayCacheBlockQueueReference[] cache = (DisplayCacheBlockQueueReference[]) frame.commCache;

            if (cache != null && cache[i] != null)
            {
                streamOffsets[row] = cache[i].address;
                // When a row has fewer detected than stored modules, the address moves past the
                // missing modules' bytes, so the panel reads only the tail of the row stream.
                // Example: stored 8, detected 6, 6 bytes per module: the address moves 12 bytes
                // forward.
                if (detectedModuleCounts[row] < moduleCounts[row] && streamOffsets[row] != 0xFFFFFF)
                {
                    int missingModules = moduleCounts[row] - detectedModuleCounts[row];
                    streamOffsets[row] += bytesPerModule * missingModules;
                }
            }
            else
            {
                streamOffsets[row] = 0xFFFFFF;
            }
        }

        for (int row = this.lastRow + 1; row < this.stringCount; ++row)
        {
            streamOffsets[row] = 0xFFFFFF;
        }

        if (PRINT_DEBUG_INFO > 5)
        {
            Log.info(LOG_ID, "sending display packet, duty cycle %f", pwmDutyCycle);
        }

        synchronized (communicationsLock)
        {

            ByteBuffer buffer = driverBuffer;
            buffer.clear();

            buffer.put((byte) 0x34); // display
            buffer.putShort((short) (65535 * pwmDutyCycle));
            buffer.put((byte) stringCount);

            for (int row = 0; row < this.stringCount; ++row)
            {
                // The length follows the detected count, matching the shortened stream above: 6
                // modules of 12 bytes give 72.
                byte length = (byte) (detectedModuleCounts[row] * bytesPerModule);

                if (PRINT_DEBUG_INFO > 6)
                {
                    Log.info(LOG_ID, "row %d: %06x %d", row, streamOffsets[row], length);
                }

                put24(buffer, streamOffsets[row]);
                buffer.put(length);
            }

            finishPacket(buffer);

            transmitPacket(buffer);

        }
        Watchdog.checkIn(0);
    }

    /**
     * Dims by up to 24% once density passes 0.4 of 255: factor = 1 - 0.4*(max(0.4, d/255) - 0.4).
     * Example: density 255 gives 0.6 above the knee and factor 0.76; density 100 (0.39) leaves
     * intensity unchanged.
     */
    private double continuousAdjust(double intensity, int pixelDensity)
    {
        double in = intensity;

        double dense = (Math.max(0.4D, ((double) pixelDensity / 255)) - 0.4D);
        in *= (1 - (0.4D * dense));

        return in;
    }

    /**
     * Uploads one row to the panel cache (packet 0x32: 24-bit offset, 16-bit length, data) and
     * waits up to one second for the matching cache-written packet (0x33: offset, length, CRC of
     * the data). The expected reply is prepared while holding the input thread's
     * expectedCacheWrittenPacket monitor, and waiting on that monitor releases it, so
     * cacheWrittenPacket can compare and notify only once this thread is waiting. Returns whether
     * the match arrived.
     */
    private boolean setCacheData(int offset, ByteBuffer data)
    {
        if (PRINT_DEBUG_INFO > 3)
        {
            Log.info(LOG_ID, "setCacheData(%d, ...)", offset);
        }

        int length = data.remaining();
        // CRC over exactly the row's bytes; the panel's acknowledgement must echo the same value.
        int crc = crcCalculator.crc(data.array(), data.position(), data.limit() - data.position());

        if (PRINT_DEBUG_INFO > 4)
        {
            Log.info(LOG_ID, "sending set cache data packet");
        }
        boolean cacheWrittenPacketFound = false;

        synchronized (inputThread.expectedCacheWrittenPacket)
        {
            ByteBuffer expected = inputThread.expectedCacheWrittenPacket;
            expected.clear();
            // Cache Written
            expected.put((byte) 0x33);
            put24(expected, offset);
            expected.putShort((short) length);
            expected.putInt(crc);

            synchronized (communicationsLock)
            {
                ByteBuffer buffer = driverBuffer;
                buffer.clear();
                // Set Cache Data
                buffer.put((byte) 0x32);
                put24(buffer, offset);
                buffer.putShort((short) length);
                buffer.put(data);

                finishPacket(buffer);

                transmitPacket(buffer);
            }

            // Cleared after transmitting but still before any reply can be matched, because
            // cacheWrittenPacket needs the same monitor to set it.
            inputThread.expectedCacheWrittenPacketFound = false;
            try
            {
                inputThread.expectedCacheWrittenPacket.wait(1000);
            } catch (Exception ex)
            {
                Log.error(LOG_ID, "Error waiting on expectedCacheWrittenPacket: ", ex);
            }

            cacheWrittenPacketFound = inputThread.expectedCacheWrittenPacketFound;
        }

        if (cacheWrittenPacketFound)
        {
            if (PRINT_DEBUG_INFO > 3)
            {
                Log.info(LOG_ID, "found cache written packet");
            }
        }
        else
        {
            if (PRINT_DEBUG_INFO > 2)
            {
                Log.warn(LOG_ID, "did not find cache written packet");
            }
        }

        return cacheWrittenPacketFound;
    }

    /**
     * Type -1 always reports not working; otherwise the input thread's flag, which failsafe clears
     * and most valid replies set.
     */
    @Override
    public boolean workingPerfectly()
    {
        if (moduleType < 0)
        {
            // No known module type.
            return false;
        }

        return this.inputThread.workingPerfectly;
    }

    /**
     * Handle for one row stored at address in the panel cache and a node of
     * DisplayCacheBlockQueue. valid goes false when the block is evicted, invalidated or the queue
     * is cleared, which is how frames find out their cached row is gone.
     */
    class DisplayCacheBlockQueueReference
    {
        final int address;
        boolean valid = true;

        DisplayCacheBlockQueueReference prev;
        DisplayCacheBlockQueueReference next;

        DisplayCacheBlockQueueReference(int address)
        {
            this.address = address;
        }
    }

    /**
     * Switching on sets resetSignCommunications so the input thread renegotiates with the freshly
     * powered panel, then wakes it from offLock and the pause. Switching off resets the panel,
     * resets the cache (every frame's row references turn invalid) and pauses the input thread
     * without waiting; before the first draw it also keeps prepare from powering the sign on.
     */
    @Override
    public void setSignOn(boolean on)
    {
        Log.info(LOG_ID, "setSignOn(" + on + ")");

        super.setSignOn(on);

        SerialLink.setSignPowerWithoutReset(this.stringNumber, on);

        if (on)
        {
            this.resetSignCommunications = true;
            signOn = true;

            // Wake anything waiting for the sign to come back on.
            synchronized (this.offLock)
            {
                this.offLock.notifyAll();
            }

            inputThread.unpause();
        }
        else
        {
            serialLink.resetSign();
            displayCache.reset();
            inputThread.pause(false);
            signOn = false;

            if (firstDraw)
                setSignOnAtFirstDraw = false;
        }
    }

    /**
     * Parses the comma-separated "Intensity Polynomial" configuration, reusing the last result
     * while the string is unchanged. Example: "0.1,0.9" gives {0.1, 0.9}. A malformed entry throws
     * NumberFormatException and leaves the cached pair as it was.
     */
    private double[] getIntensityPolynomialCoefficients() throws NumberFormatException
    {
        String coefficientsString = InformationDaemon.getConfiguration("Intensity Polynomial");
        // The parsed coefficients are reused while the configuration string is unchanged.
        if (this.cachedIntensityPolynomialCoefficientsString != null
                && this.cachedIntensityPolynomialCoefficientsString.equals(coefficientsString))
        {
            return this.cachedIntensityPolynomialCoefficients;
        }

        String[] stringCoefficients = coefficientsString.split(",");
        double[] coefficients = new double[stringCoefficients.length];

        for (int i = 0; i < coefficients.length; ++i)
        {
            coefficients[i] = Double.parseDouble(stringCoefficients[i]);
        }

        // The array is written before the string, so a caller that sees the new string also sees
        // the new array.
        cachedIntensityPolynomialCoefficients = coefficients;
        cachedIntensityPolynomialCoefficientsString = coefficientsString;

        return coefficients;
    }

    /**
     * Same parsing without the cache, for the static Tester, which has no driver instance.
     */
    private static double[] staticGetIntensityPolynomialCoefficients() throws NumberFormatException
    {
        String coefficientsString = InformationDaemon.getConfiguration("Intensity Polynomial");
        String[] stringCoefficients = coefficientsString.split(",");
        double[] coefficients = new double[stringCoefficients.length];

        for (int i = 0; i < coefficients.length; ++i)
        {
            coefficients[i] = Double.parseDouble(stringCoefficients[i]);
        }

        return coefficients;
    }

    /**
     * coefficients[i] multiplies x^i, lowest order first: {0.1, 0.9} at x = 0.5 gives 0.1 + 0.45 =
     * 0.55. An empty array gives 0.
     */
    private static double evaluatePolynomial(double[] coefficients, double x)
    {
        double result = 0.0;
        int order = coefficients.length - 1; // the order of the polynomial
        for (int i = 0; i <= order; ++i)
        {
            double coefficient = coefficients[i];
            double term = coefficient * Math.pow(x, i);

            result += term;
        }

        return result;
    }

    /**
     * Clamps to 0..1 so the 16-bit duty cycle cannot exceed 65535 or go negative.
     */
    private static double normalizeDutyCycle(double value)
    {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * pixelFailureTimes holds, per pixel, the time it last reported lit; pixelFailureMap holds the
     * latest result (1 lit, 0 failed); filteredPixelFailureMap is rebuilt on each filtered
     * request.
     */
    private long[] pixelFailureTimes = new long[0];
    private byte[] filteredPixelFailureMap;
    private byte[] pixelFailureMap;

    /**
     * With filtering on, a pixel that failed in the latest report is still reported good while it
     * lit within the last pixelFailureFilterWindow seconds. Example: window 30 s, pixel failed now
     * but lit 10 s ago → 1. With filtering off, the raw map array itself is returned.
     */
    @Override
    public byte[] requestPixelFailureReport()
    {
        if (DisplayDriver.filterPFD)
        {
            long now = System.nanoTime();

            int count = pixelFailureTimes.length;

            for (int i = 0; i < count; ++i)
            {
                if (pixelFailureMap[i] == 0)
                {
                    long elapsed = (now - pixelFailureTimes[i]);
                    long window = DisplayDriver.pixelFailureFilterWindow * 1000000000L;
                    filteredPixelFailureMap[i] = (byte) ((elapsed > window) ? 0 : 1);
                }
                else
                {
                    filteredPixelFailureMap[i] = 1;
                }
            }

            return filteredPixelFailureMap;
        }
        else
        {
            return pixelFailureMap;
        }
    }

    @Override
    public boolean haveIIB()
    {
        return false;
    }

	/**
	 * Told the new frame delay whenever tryToSetCommSpeed settles on a rate.
	 */
	private SequenceRenderer sequenceRenderer;

	// For use with test mode controlling an individual module.
	private int testModuleColumn = -1;
	/**
	 * Column, row and pattern of the last testModule call, all -1 when nothing is selected; an
	 * identical repeat call sends nothing.
	 */
	private int testModuleRow = -1;
	private int testModulePattern = -1;
	
	// speed that we are currently using to communicate with the sign
	private volatile int bitRate = ABSOLUTE_MAX_BITRATE;

	// for stats
	private long bitrateStartTime = System.nanoTime();
	/**
	 * bitRate is the speed the link currently uses, changed only through operatingBitrate.
	 * bitrateTimes holds milliseconds spent at each rate in bucket bitRate/9600 (115200 → 12),
	 * capped at 63, guarded by its own monitor.
	 */
	private final int[] bitrateTimes = new int[64];
	/**
	 * Set by setVledNormal and setVledPfd; 60 s later the input thread requests VLED levels once
	 * and clears checkVled.
	 */
	private AtomicLong setVledTime = new AtomicLong(0);
	private volatile boolean checkVled = false;

	/**
	 * Row-major module index to pixel rectangle: with 4 modules per row of 6x9, module 5 is row 1,
	 * column 1, giving {6, 9, 6, 9}.
	 */
	@Override
	public void moduleIndexToRectangle(int module, int[] rectangle)
	{
		if (rectangle.length != 4) {
			throw new IllegalArgumentException("The rectangle array must have exactly 4 elements.");
		}
		
		int row = module / modulesPerRow;
		int column = module % modulesPerRow;
		int x = column * moduleWidth;
		int y = row * moduleHeight;
		
		rectangle[0] = x;
		rectangle[1] = y;
		rectangle[2] = moduleWidth;
		rectangle[3] = moduleHeight;
	}
	
	/**
	 * Packet 54 (0x36): the test type, then the row selection, with callers passing 0xFF (-1) for
	 * all rows. The caller's buffer is overwritten. Taking communicationsLock again is fine for a
	 * thread that already holds it, since Java monitors are reentrant.
	 */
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
	
	/**
	 * Verifies the CRC of a received description, logs a module type change (the raw protocol byte
	 * and the internal type use the same numbers 0..3), then reconfigures the driver from it. Only
	 * a bad CRC returns false.
	 */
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
		if (mt > 0 && mt < PanelProtocolGenThree.MODULE_TYPE_NAMES.length)
			Log.info(LOG_ID, "checkSignDescription: module type: %s, rows: %d, max bitrate: %s", PanelProtocolGenThree.MODULE_TYPE_NAMES[mt], getRowCount(), signMaxBitRate);
		else
			Log.info(LOG_ID, "checkSignDescription: module type: %02x, rows: %d, max bitrate: %s", mt, getRowCount(), signMaxBitRate);

		return true;
	}

	/**
	 * Sends the single 'Z' (0x5A) handshake byte, the same byte other paths send as 0x5a; those
	 * paths then read the description packet, type 0.
	 */
	public void sendHandshake()
	{
		byte[] out = new byte[1];
		out[0] = 'Z';
		serialLink.transmitData(out);
	}
	
	/**
	 * String types 0x13..0x16 map to internal types 0..3; anything else gives null, which callers
	 * must handle.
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
	 * Identity for 0..3; anything else gives -1.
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
	
	/**
	 * Stores the target ratio 0..1; prepare folds in the pixel density and commit maps the result
	 * through the intensity polynomial.
	 */
	public void setDisplayIntensity(double intensityRatio)
	{
		if (PRINT_DEBUG_INFO > 5) Log.info(LOG_ID, "setDisplayIntensity(%f)", intensityRatio);

		displayIntensity = intensityRatio;
	}
	
	// Commands the sign to switch to the requested communications speed. Set to
	// a high value to ask for the fastest possible speed.
	public void tryToSetCommSpeed(int defaultSpeed, int speed, boolean onlyChangeBootloaderBitrate) throws IOException
	{
		// Outside normal operation (test mode, or sign off unless only the bootloader rate is
		// being changed) the driver just records 9600.
		if (testMode || !(signOn || onlyChangeBootloaderBitrate)) {
			if (!onlyChangeBootloaderBitrate) operatingBitrate(9600);
			return;
		}
		else if (speed == bitRate) return;
		
		// Searches downward from speed. Packet 18 (0x12) carrying the rate is sent at the current
		// speed; on an echo the local port switches and a second echo at the new speed confirms
		// it. A missed echo resets the panel to defaultSpeed. Each rate gets two attempts, then
		// trySpeed steps down through VALID_BITRATES, e.g. 115200 → 57600 → 38400. The loop ends
		// on a confirmed rate (break speedSearch) or when trySpeed reaches defaultSpeed.
		int trySpeed = speed;
		int workingSpeed = defaultSpeed;
		int tryCount = 0;
		boolean gotPacket = false;
		
		Log.info(LOG_ID, "StringDriverGenThree["+stringNumber+"]: tryToSetCommSpeed("+defaultSpeed+", "+speed+")");
		
		ByteBuffer buffer = driverBuffer;
		
		speedSearch:
		while (!gotPacket && workingSpeed == defaultSpeed && trySpeed > defaultSpeed)
		{
			Log.info(LOG_ID, "    Trying %dbps", trySpeed);
			for (tryCount=0; tryCount<2; tryCount++)
			{
				buffer.clear();
				// serial speed packet
				buffer.put((byte)18);
				buffer.putInt(trySpeed);

				finishPacket(buffer);
				Watchdog.checkIn(0);
				
				if (testMode || !(signOn || onlyChangeBootloaderBitrate)) {
					Log.info(LOG_ID, "    Aborting setting the comm speed: testMode == %b, signOn == %b", testMode, signOn);
					if (!onlyChangeBootloaderBitrate) operatingBitrate(9600);
					return;
				}

				Log.info(LOG_ID, "        trying to switch to "+trySpeed);
				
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
					// After the reset, unless only the bootloader rate is changing, the handshake
					// ('Z', then a description packet within 7.5 s) is repeated before the next
					// attempt.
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
						// The request is sent twice, 10 ms apart, and one echo within 20 ms
						// confirms the rate; three failed confirmations count as a miss.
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
		
		// Only a normal speed change records the rate and passes the resulting frame delay to the
		// renderer and the consoles.
		if (!onlyChangeBootloaderBitrate) {
			operatingBitrate(workingSpeed);
			
			int frame_transmission_delay = getFrameTransmissionDelay();
			if (sequenceRenderer != null)
				sequenceRenderer.setDrawDelay(frame_transmission_delay);
			ControlConsole.drawLatency = frame_transmission_delay;
			DisplayController.drawLatency = frame_transmission_delay;
		}
	}

	/**
	 * Packet 53 (0x35) with level 0 selects the normal VLED level, and setVledPfd sends level 1
	 * for pixel failure tests. Both arm the 60-second VLED level check in the input thread.
	 */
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
	
	/**
	 * Ascending rate steps used by scaleBackBitrate and scaleUpBitrate.
	 */
	private static final int VALID_BITRATES[] = { 9600, 19200, 38400, 57600, 115200, 230400 };
	/**
	 * Before switching, the milliseconds spent at the old rate are added to its bucket; a changed
	 * rate is also written to configuration and queued for transmission. An unchanged rate only
	 * rewrites bitRate.
	 */
	private void operatingBitrate(int br)
	{
		// Don't bother writing to the config file unless the bitrate has actually changed.
		if (br != bitRate) {
			synchronized (bitrateTimes) {
				int slot = Math.min(bitRate / 9600, bitrateTimes.length - 1);
				long bitrate_time = (System.nanoTime() - bitrateStartTime) / 1000000L;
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

	/**
	 * Closes the current period, reports three totals in ms and zeroes every bucket: [0] time at
	 * 9600 (bucket 1), [1] buckets 2 up to but not including signMaxBitRate/9600, [2] the
	 * signMaxBitRate bucket. Example: signMaxBitRate 115200 → [1] sums buckets 2..11 and [2] is
	 * bucket 12.
	 */
	@Override
	public int[] getBitrateTimes() 
	{
		int [] report = new int[3];
		synchronized (bitrateTimes) {
			int slot = Math.min(bitRate / 9600, bitrateTimes.length - 1);
			long bitrate_time = (System.nanoTime() - bitrateStartTime) / 1000000L;
			bitrateTimes[slot] += bitrate_time;
			bitrateStartTime = System.nanoTime();
			
			report[0] = bitrateTimes[1]; // 9600bps
			int tween = 0;

			for (int i=2; i < signMaxBitRate/9600; i++) tween += bitrateTimes[i];
			report[1] = tween; // bitrates between 9600bps and max bitrate
			
			// max bitrate bin
			report[2] = bitrateTimes[Math.min(bitrateTimes.length - 1, signMaxBitRate / 9600)];
			
			for (int i = 0; i < bitrateTimes.length; i++) bitrateTimes[i] = 0;
		}
		return report;
	}

	/**
	 * Returns the largest valid rate strictly below rate, and 9600 when none is: 115200 → 57600,
	 * 20000 → 19200, 9600 → 9600.
	 */
	private int scaleBackBitrate(int rate)
	{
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
	
	/**
	 * Steps to the valid rate after the first one at or above rate, then applies the host cap.
	 * Example: 38400 → 57600; 230400 stays 230400 before the cap.
	 */
	public int scaleUpBitrate(int rate, int max)
	{
		int index = 0;
		// The first index whose rate is at or above the input is the current step. A rate above
		// every entry leaves index at 0.
		for (int i=0; i<VALID_BITRATES.length; i++)
		{
			if (rate <= VALID_BITRATES[i]) {
				index = i;
				break;
			}
		}
		int newBitrate = Math.min(ABSOLUTE_MAX_BITRATE, VALID_BITRATES[Math.min(VALID_BITRATES.length-1, index+1)]);
		
		if (PRINT_DEBUG_INFO > 3)
			Log.info(LOG_ID, "scaling %d up to %d", rate, newBitrate);
		
		return newBitrate;
	}

	/**
	 * Estimates ms per frame: size is bytes per module by type, plus 24 bytes overhead and 4 per
	 * row + 7 for the display packet, then 100000*bytes/bitRate with a 48 ms floor. Example: 24 V7
	 * modules in 3 rows at 9600 bps: 144 + 24 + 19 = 187 bytes → 1947 ms; at 115200 → 162 ms.
	 */
	@Override
	public int getFrameTransmissionDelay()
	{
		int size = 0;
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
		
		int delay = 100*1000 * (bytesPerFrame) / bitRate;
		// Always leave at least a little extra time in between packets...
		return Math.max(48, delay);
	}

	/*********************** TEST MODE FUNCTIONS **********************/
	@Override
	public void setTestMode(boolean on)
	{
		// Entering test mode parks the input thread, power-cycles and resets the panel, drops to
		// 9600 bps, handshakes up to 10 times and sets the normal VLED level, leaving the link to
		// testModule. Leaving it clears the error state and forces a full resetSignPanel. In both
		// directions the cache is reset and the stored test selection is forgotten.
		testMode = on;
		testModuleRow = -1;
		testModuleColumn = -1;
		testModulePattern = -1;
		
		// Reset the display cache because we may have changed the module count
		// during the test.
		displayCache.reset();
		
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
			resetSignCommunications = true;
			
			inputThread.reset();
			inputThread.unpause();
		}
	}

	/**
	 * Picks default rows by tester module type: 0x07 gives 3 rows of 21, 0x08 3 rows of 10, any
	 * other 3 rows of 24.
	 */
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

	/**
	 * Maps internal type 0..3 to tester types 6..9 (unknown → 6) and passes the live stored counts
	 * array itself.
	 */
	@Override
	public StringTester getTester()
	{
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
	
	/**
	 * Uploads one row to cache address 0 with the chosen pattern in the selected column and
	 * pattern 1 (all zero bytes) in the others, then displays that row only, every other row
	 * pointing at 0xFFFFFF. Columns count from the left while the stream runs right to left, hence
	 * modulesPerRow-i-1: with 4 modules, column 0 is the last module written. The duty cycle is
	 * the polynomial at intensity 1.
	 */
	@Override
	public void testModule(int column, int row, int pattern)
	{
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
		byte[] pixels = TEST_patterns[moduleType][pattern];
		
		ByteBuffer buffer = driverBuffer;
		buffer.clear();

		// send the image buffer data packet
		buffer.put((byte)50);
		put24(buffer, 0x00000000);
		buffer.putShort((short)(modulesPerRow * pixels.length));
		for (int i = 0; i < modulesPerRow; i++)
		{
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
		buffer.putShort((short)(65535*pwmDutyCycle));
		buffer.put((byte)stringCount);
	
		for (int i = 0; i < stringCount; i++) 
		{
			if (i == row) {
				put24(buffer, 0x00000000);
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
		// Each byte is written on its own, so the framing applies to the whole packet including
		// the CRC.
		byte currentByte;

		serialLink.transmitByte((byte)0x7f);

		for (int i=0; i<buffer.limit(); i++)
		{
			currentByte = buffer.get(i);
			// A flagged byte b goes out as 0x7E followed by b XOR 0x50; for b = 0x7F that is 7E
			// 2F. EncodedByteReader reverses the XOR.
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
	
	/**
	 * Static copy for callers without a driver instance (the probes and Tester), writing to the
	 * given link.
	 */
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
		// Like the instance version, this one sends a trailing 0x7F.
		serialLink.transmitByte((byte)0x7f);
		serialLink.drain();
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Packet helpers: a packet is its type byte, its data and a little-endian
	// CRC-32 over both; on the link it is framed by 0x7F bytes (transmitPacket).
	//
	////////////////////////////////////////////////////////////////////////////

	/** Appends the CRC of everything written so far and flips the buffer for transmitPacket. */
	private void finishPacket(ByteBuffer buffer)
	{
		finishPacket(buffer, crcCalculator);
	}

	/**
	 * The CRC covers bytes from the array start to the current position, i.e. type and data; the
	 * 4-byte CRC is appended and the buffer flipped so limit marks the packet end.
	 */
	private static void finishPacket(ByteBuffer buffer, SolartechCRC32 crcCalculator)
	{
		int crc = crcCalculator.crc(buffer.array(), buffer.arrayOffset(), buffer.position());
		// Setting little-endian here is sticky for later users of the buffer; every buffer passed
		// in this class is already little-endian.
		buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(crc);
		buffer.flip();
	}

	/** @return true if the last four bytes of the (flipped) packet are the CRC of the bytes before them. */
	private boolean isCrcCorrect(ByteBuffer packet)
	{
		return isCrcCorrect(crcCalculator, packet);
	}

	/**
	 * Needs at least a type byte before the CRC, so limit must be 5 or more; compares the CRC of
	 * bytes 0..limit-5 with the little-endian int at limit-4.
	 */
	private static boolean isCrcCorrect(SolartechCRC32 crcCalculator, ByteBuffer packet)
	{
		int length = packet.limit() - 4;
		if (length < 1)
			return false;
		int crc = crcCalculator.crc(packet.array(), packet.arrayOffset(), length);
		return crc == packet.order(ByteOrder.LITTLE_ENDIAN).getInt(length);
	}

	/** Writes the low 24 bits of value, least significant byte first. */
	private static void put24(ByteBuffer buffer, int value)
	{
		// Example: 0x012345 is written 45 23 01, and 0xFFFFFF as FF FF FF.
		buffer.put((byte)value);
		buffer.put((byte)(value >> 8));
		buffer.put((byte)(value >> 16));
	}

	/** Throws away whatever the panel sends until it has been quiet for the given time. */
	private void clearIncoming(int timeoutSeconds, int timeoutMillis)
	{
		clearIncoming(serialLink, timeoutSeconds, timeoutMillis);
		// The reader's escape and push-back state is reset too, since the bytes it was tracking
		// were discarded.
		encodedByteReader.reset();
	}

	/**
	 * Reads 256-byte chunks until one read returns nothing within the timeout.
	 */
	private static void clearIncoming(SerialLink serialLink, int timeoutSeconds, int timeoutMillis)
	{
		byte[] junk = new byte[256];
		while (serialLink.receiveData(junk, 0, timeoutSeconds, timeoutMillis) > 0) {
			// discard
		}
	}

	/**
	 * Reads packets until one of the given type arrives with a correct CRC, within the given
	 * time.  Debug packets that arrive meanwhile are logged; other packets are skipped.
	 * The packet is left in buffer with its type at index 0.
	 */
	private void readPacket(ByteBuffer buffer, byte packetType, int timeoutSeconds, int timeoutMillis) throws TimeoutException
	{
		// One deadline covers every packet read; each inner call gets the time left, split into
		// seconds and ms. Example: 1 s 500 ms with 1200 ms already spent leaves 300 ms, passed as
		// (0, 300).
		long deadline = System.nanoTime() + (timeoutSeconds * 1000L + timeoutMillis) * 1000000L;
		while (true) {
			long left = (deadline - System.nanoTime()) / 1000000L;
			if (left <= 0)
				throw new TimeoutException();
			readPacket(buffer, (int)(left / 1000), (int)(left % 1000));
			if (buffer.get(0) == packetType)
				return;
		}
	}

	/**
	 * Reads the next packet with a correct CRC within the given time, logging debug packets
	 * and skipping damaged ones.  The packet is left flipped in buffer with its type at index 0.
	 */
	private void readPacket(ByteBuffer buffer, int timeoutSeconds, int timeoutMillis) throws TimeoutException
	{
		// One reader for the whole call, so its time budget spans every packet it skips.
		TimedPacketReader packetReader = new TimedPacketReader(encodedByteReader, buffer, timeoutSeconds, timeoutMillis);
		while (true) {
			buffer.clear();
			try {
				packetReader.readPacketId();
				try {
					// no lengths are needed: the packet runs to the next delimiter
					while (true)
						packetReader.readPacketData(1);
				} catch (UnexpectedEndOfPacketException ex) {
				}
			} catch (PacketTooLongException ex) {
				Log.warn(LOG_ID, "packet too long");
				// The oversized packet is dropped; the next pass clears the buffer and looks for
				// the next delimiter.
				continue;
			}
			// Flipping sets limit to the packet end, which the CRC check and callers rely on.
			packetReader.flip();
			if (!isCrcCorrect(buffer)) {
				if (PRINT_DEBUG_INFO > 1)
					Log.warn(LOG_ID, "dropping packet %02x with a bad CRC", buffer.get(0));
				continue;
			}
			if (buffer.get(0) == PanelProtocolGenThree.PACKET_TYPE_DEBUG) {
				logDebugPacket(LOG_ID, buffer);
				continue;
			}
			return;
		}
	}

	/** Reads the rest of a debug packet whose type byte has been read, and logs its text. */
	private static void readAndLogDebugPacket(String logId, TimedPacketReader packetReader, ByteBuffer buffer)
		throws TimeoutException, PacketTooLongException
	{
		try {
			while (true)
				packetReader.readPacketData(1);
		} catch (UnexpectedEndOfPacketException ex) {
		}
		packetReader.flip();
		logDebugPacket(logId, buffer);
	}

	/** Logs the text carried by a debug packet (type byte, text, CRC). */
	private static void logDebugPacket(String logId, ByteBuffer buffer)
	{
		int end = Math.max(1, buffer.limit() - 4);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < end; i++) {
			char c = (char)(buffer.get(i) & 0xff);
			sb.append(c >= 32 && c < 127 ? c : '.');
		}
		Log.info(logId, "panel debug: %s", sb.toString());
	}

	/** Unlocks a flash bank of the modules for writing; throws if the panel refuses. */
	private void unlockBank(byte bank) throws TimeoutException, IOException
	{
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		buffer.put(PanelProtocolGenThree.PACKET_TYPE_FLASH_UNLOCK_REQUEST);
		buffer.put(bank);
		buffer.put(PanelProtocolGenThree.FLASH_UNLOCK_KEY);
		finishPacket(buffer);
		transmitPacket(buffer);
		// Waits up to 5 s for the next valid packet of any type; a FLASH_ERROR reply carries its
		// refusal code at byte 1.
		readPacket(buffer, 5, 0);
		if (buffer.get(0) == PanelProtocolGenThree.PACKET_TYPE_FLASH_ERROR)
			throw new IOException("flash unlock refused: " + (buffer.get(1) & 0xff));
		if (buffer.get(0) != PanelProtocolGenThree.PACKET_TYPE_FLASH_SUCCESS)
			throw new IOException("unexpected reply to flash unlock: " + (buffer.get(0) & 0xff));
	}

	/**
	 * Two-byte checksum appended by finishPacketGenTwo to auxiliary commands and checked by
	 * CompassStream on incoming compass packets.
	 */
	private final SolartechCRC crcCalculatorGenTwo = new SolartechCRC();
	
	/**
	 * Raised by reprogramModules while it pauses the input thread; doFailSafe checks it at each
	 * wait and leaves failsafe early.
	 */
	private volatile boolean cancelFailsafeForModuleReprogramming = false;
	/**
	 * Auxiliary command payloads are built here, then copied into driverBuffer by
	 * transmitAuxPacket.
	 */
	private final ByteBuffer driverAuxBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * Shared scratch array for Tester.close to read leftover input into.
	 */
	private static final byte[] junkBuffer = new byte[4096];
	
	/**
	 * Reads decoded bytes into a caller's buffer under one shrinking time budget in milliseconds,
	 * shared by every call on the instance. Callers read the type byte with readPacketId, the body
	 * with readPacketData, then flip. A budget of zero makes the first call throw TimeoutException
	 * without reading.
	 */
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
		
		/**
		 * Skips bytes until an unescaped 0x7F, then stores the first following byte that is
		 * escaped or not special and returns 1. Bytes before the first delimiter are discarded, so
		 * a reader that joins mid-packet waits for the next frame.
		 */
		public int readPacketId() throws TimeoutException, PacketTooLongException {
			boolean foundStartOfPacketByte = false;
			
			long receiveStartTime = System.nanoTime() / 1000000L;
			long startTime = receiveStartTime;
			boolean bytesWereRead = false;
			
			while(timeRemaining > 0) {
				boolean byteWasRead = encodedByteReader.readByte((int)(timeRemaining / 1000), (int)(timeRemaining % 1000));
				long now = System.nanoTime() / 1000000L;
				// The budget shrinks by the ms elapsed since the previous read, whether or not a
				// byte arrived.
				timeRemaining -= (now - startTime);
				startTime = now;
				bytesWereRead |= byteWasRead;
				
				if(!byteWasRead) continue;
				
				byte b = encodedByteReader.getByte();
				boolean escape = encodedByteReader.getEscape();
				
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
			
			// On timeout the last byte read is offered again to the next read.
			if(bytesWereRead) encodedByteReader.unreadByte();
			throw new TimeoutException();
		}
		
		/**
		 * Appends count decoded bytes. Escaped bytes are stored after the XOR; an unescaped 0x7F
		 * is pushed back and ends the packet with UnexpectedEndOfPacketException, so the next
		 * readPacketId starts at that delimiter. Throws TimeoutException once the budget is spent.
		 */
		public void readPacketData(int count) throws TimeoutException, PacketTooLongException,
				UnexpectedEndOfPacketException {
			long receiveStartTime = System.nanoTime() / 1000000L;
			long startTime = receiveStartTime;
			
			final int stop = buffer.position() + count;
			while(buffer.position() != stop && timeRemaining > 0) {
				boolean byteWasRead = encodedByteReader.readByte((int)(timeRemaining / 1000), (int)(timeRemaining % 1000));
				long now = System.nanoTime() / 1000000L;
				timeRemaining -= (now - startTime);
				startTime = now;
				
				if(!byteWasRead) continue;
				
				boolean escape = encodedByteReader.getEscape();
				byte b = encodedByteReader.getByte();
				if(escape) {
					try {
						buffer.put(b);
					} catch(BufferOverflowException exception) {
						throw new PacketTooLongException(exception);
					}
				} else if(b == 0x7F) {
					// Pushed back so the delimiter also opens the next packet.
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
	 * Single-byte decoder over the serial link with one byte of push-back. An unescaped 0x7E marks
	 * the next byte as escaped, and getByte then returns it XOR 0x50: raw 7E 2F reads as an
	 * escaped 0x7F, which readers store as data rather than take as a delimiter. A reset reported
	 * by the link clears the escape and push-back state.
	 */
	private static class EncodedByteReader {
		private byte currentByte = 0;
		private boolean escapeCurrentByte = false;
		private boolean escapeNextByte = false;
		private boolean skipNextRead = false;
		
		private final byte[] byteBuffer = new byte[1];
		
		private volatile SerialLink serialLink;
		
		EncodedByteReader(SerialLink serialLink) {
			this.serialLink = serialLink;
		}
		
		/**
		 * Switching links resets the decoder, since an escape begun on the old link means nothing
		 * on the new one.
		 */
		private void setSerialLink(SerialLink serialLink) {
			this.serialLink = serialLink;
			reset();
		}
		
		/**
		 * With a pending push-back it returns true without reading, leaving the previous byte and
		 * its escape flag in place.
		 */
		boolean readByte(int timeoutSeconds, int timeoutMillis) {
			if(serialLink.getAndClearResetOccurred()) reset();
			
			if(skipNextRead) {
				skipNextRead = false;
				return true;
			}
			
			int count = serialLink.receiveData(byteBuffer, 0, timeoutSeconds, timeoutMillis);
			if(count == 1) {
				currentByte = byteBuffer[0];
				escapeCurrentByte = escapeNextByte;
				// An escaped 0x7E does not start another escape, so 7E 7E yields one escaped byte,
				// 0x2E.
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
	 * Appends the low two bytes of the CRC in the buffer's order (little-endian for
	 * driverAuxBuffer) and flips.
	 */
	private static void finishPacketGenTwo(ByteBuffer buffer, SolartechCRC crcCalculatorGenTwo) {
		int crc = crcCalculatorGenTwo.crc(buffer.array(), buffer.arrayOffset(), buffer.position());
		buffer.putShort((short)crc);
		buffer.flip();
	}
	
	/**
	 * Wraps a finished auxiliary payload in a 0x3A packet: sub-command 0x80, payload length byte,
	 * payload, then the normal 4-byte CRC. auxBuffer must be flipped so remaining() is its length.
	 */
	private void transmitAuxPacket(ByteBuffer auxBuffer) {
		ByteBuffer buffer = driverBuffer;
		buffer.clear();
		buffer.put((byte)0x3a);
		buffer.put((byte)0x80);  // Auxiliary command
		buffer.put((byte)auxBuffer.remaining());
		buffer.put(auxBuffer);
		finishPacket(buffer);
		transmitPacket(buffer);
	}
	
	/**
	 * Sends an auxiliary command carrying 115200 as a little-endian int, finished with the
	 * two-byte checksum; resetSignPanel sends it after speed negotiation.
	 */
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
	
	/**
	 * Auxiliary command 21 followed by eight zero address bytes; the input thread decodes compass
	 * replies from auxiliary stream packets.
	 */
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
		synchronized(communicationsLock) {
			transmitAuxPacket(buffer);
		}
	}
	
	/**
	 * Same layout as requestCompassReading with command 20.
	 */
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
	
	
	/**
	 * Standalone tester for a string with no driver: owns its own link, forces the panel on,
	 * resets it, sends ten handshakes 500 ms apart and a normal-VLED packet (0x35, 0).
	 * Construction blocks for about 11 s. testModules then shows one pattern on every row that has
	 * modules.
	 */
	private static class Tester extends StringTester {
		private final String LOG_ID;
		
		private final SerialLink serialLink;
		private final int stringModuleType;
		private final int rowCount;
		private final int[] moduleCounts;
		private final int maxModulesPerRow;
		
		private final SolartechCRC32 crcCalculator = new SolartechCRC32();
		
		private final int stringNumber;
		
		Tester(int stringNumber, int rowCount, int[] moduleCounts, int moduleType) {
			LOG_ID = "StringTester[" + stringNumber + "]";
			
			this.stringNumber = stringNumber;
			
			serialLink = new SerialLink(stringNumber);
			
			stringModuleType = moduleType;
			this.rowCount = rowCount;
			this.moduleCounts = moduleCounts;
			
			// Widest configured row; testModules uploads one cache row this wide.
			int maxModuleCount = 0;
			for(int i = 0; i < moduleCounts.length; i++) {
				if(maxModuleCount < moduleCounts[i]) {
					maxModuleCount = moduleCounts[i];
				}
			}
			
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
			
			sleeep(10);
			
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
		
		/**
		 * Same layout on another port; reruns the whole constructor sequence, including its waits.
		 */
		@Override
		public StringTester duplicate(int newNumber) {
			return new Tester(newNumber, rowCount, moduleCounts, stringModuleType);
		}
		
		/**
		 * Maps tester type 6..9 back to internal 0..3 (others → 0) to pick the pattern size,
		 * uploads maxModulesPerRow copies of the pattern at cache address 0, then displays it at
		 * the duty cycle for full intensity; rows with no modules point at 0xFFFFFF with length 0.
		 */
		@Override
		public void testModules(int pattern) {
			
			double pwmDutyCycle = 0;
			try {
				pwmDutyCycle = normalizeDutyCycle(evaluatePolynomial(staticGetIntensityPolynomialCoefficients(), 1.0));
			} catch (NumberFormatException ex) {
				Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
			}
			
			int moduleType = 0;
			if(stringModuleType == 6) moduleType = 0;
			if(stringModuleType == 7) moduleType = 1;
			if(stringModuleType == 8) moduleType = 2;
			if(stringModuleType == 9) moduleType = 3;
			
			Log.info("STRING3", "Tester: moduleType == " + moduleType);
			
			final byte[] pixels = TEST_patterns[moduleType][pattern];
			
			final ByteBuffer buffer = ByteBuffer.wrap(new byte[2048]).order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			buffer.put((byte)0x32);
			put24(buffer, 0); 
			buffer.putShort((short)(maxModulesPerRow * pixels.length)); //we're broadcasting the same pattern to every drive in a row, for testing purposes only.
			for(int i = 0; i < maxModulesPerRow; i++) buffer.put(pixels);
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer, serialLink);
			
			buffer.clear();
			buffer.put((byte)0x34);
			buffer.putShort((short)(65535 * pwmDutyCycle));
			buffer.put((byte)rowCount);
			for(int i = 0; i < rowCount; i++) {
				if(moduleCounts[i] > 0) {
					put24(buffer, 0);
					buffer.put((byte)(moduleCounts[i]*pixels.length));
				} else {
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
		
		/**
		 * One read of up to 4096 bytes waiting at most 10 ms, then the link is closed.
		 */
		@Override
		public void close() {
			serialLink.receiveData(junkBuffer, 0, 0, 10);
			serialLink.close();
		}
		
		/**
		 * Resets the panel at 9600, handshakes, asks for the new rate with packet 0x12 and
		 * switches the local port without waiting for an echo.
		 */
		@Override
		public void setBitrateTo(int bitrate) {
			Log.info(LOG_ID, "setBitrateTo(%d)", bitrate);
			try {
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
	
	/**
	 * Display packet pointing every row at 0xFFFFFF, with lengths from the detected counts and the
	 * duty cycle for full intensity.
	 */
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
			put24(buffer, 0xFFFFFF);
			buffer.put((byte)(detectedModuleCounts[row]*bytesPerModule));
		}
		finishPacket(buffer);
		transmitPacket(buffer);
	}
	
	/**
	 * At least 1 even before sizing, so callers can divide by it.
	 */
	public int getSignWidth() {
		return signWidth > 0 ? signWidth : 1;
	}
	
	public int getSignHeight() {
		return signHeight > 0 ? signHeight : 1;
	}
	
	/**
	 * Rows from firstRow to lastRow inclusive, counting empty rows between them; 0 when no row has
	 * modules. Example: counts {0, 8, 0, 8} give 3.
	 */
	@Override
	public int getRowCount() {
		return lastRow < 0 ? 0 : lastRow - firstRow + 1;
	}
	
	@Override
	public int getModulesPerRow() {
		return modulesPerRow;
	}
	
	/**
	 * Sets module pixel size and encoded bytes per module by type, then the sign's pixel size and
	 * module count over the active row span, and reallocates the pixel failure maps, all marked
	 * good (1) with the current time. Example: type 2 with 4 modules per row and 2 active rows
	 * gives 48x18 pixels, 8 modules and 864-entry maps. The sign is never sized below one 6x9
	 * module.
	 */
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
	    signWidth = Math.max(6, modulesPerRow * moduleWidth);
	    signHeight = Math.max(9, getRowCount() * moduleHeight);
	    moduleCount = getRowCount() * modulesPerRow;
		
		pixelFailureMap = new byte[signWidth * signHeight];
		filteredPixelFailureMap = new byte[signWidth * signHeight];
		if(pixelFailureTimes.length != signWidth * signHeight)
			pixelFailureTimes = new long[signWidth * signHeight];
		
		Arrays.fill(pixelFailureMap, (byte)1);
		Arrays.fill(pixelFailureTimes, System.nanoTime());
	}
	
	/**
	 * Encodes one module at (x, y) with the type's encoder and returns bytesPerModule; an unknown
	 * type writes nothing and returns 0.
	 */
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
	    return bytesConsumed;
	}
	
	@Override
	public void setIntensityTable(int[] intensityTable) {

	}

	/**
	 * Arms the input thread's reply watch; check() keeps the first timestamp and any received
	 * packet resets it, so error() fires only after more than a second without one.
	 */
	@Override
	public void checkForErrors() {
		inputThread.check();	
	}
	
	@Override
	public void setSequenceRenderer(SequenceRenderer renderer) {
		sequenceRenderer = renderer;
	}
	
	/**
	 * Clears error counts, VLED flags, the recovery stage and signUnreachable.
	 */
	@Override
	public void resetErrorChecking() {
		inputThread.reset();
	}
	
	/**
	 * Rewrites module settings in flash: pauses the input thread (ending any failsafe wait),
	 * power-cycles the panel at 9600, unlocks flash bank 1, writes type, colour and PFD flag to
	 * file 0, optionally overwrites the row-count area at 0x100 and/or writes new counts, then
	 * waits up to 5 s for a 0x23 reply. moduleType here is the internal type and replaces
	 * this.moduleType at once. The input thread is unpaused on every exit.
	 */
	public boolean reprogramModules(int moduleType, int color, boolean pfd, boolean storeRowCounts, boolean clearRowCounts, int[] overrideCounts) {
		String overrideCountsString = formatModuleCounts(overrideCounts);
		Log.error(LOG_ID, "reprogramModules(%d, %d, %b, %b, %b, %s)", moduleType, color, pfd, storeRowCounts, clearRowCounts, overrideCountsString);
		DiskLog.log("reprogramModules(%d, %d, %b, %b, %b, %s)", moduleType, color, pfd, storeRowCounts, clearRowCounts, overrideCountsString);
		
		cancelFailsafeForModuleReprogramming = true;
		
		inputThread.pause(true);
		
		cancelFailsafeForModuleReprogramming = false;
		
		try {
			int originalModuleType = this.moduleType;
			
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
				buffer.put((byte)-1);
				// Clearing writes 0xFF as the count byte followed by eight 0xFF entries.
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
					buffer.put((byte)overrideCounts.length);
					for(int i = 0; i < overrideCounts.length; i++) {
						byte moduleCount = (byte)overrideCounts[i];
						Log.info(LOG_ID, "Storing row %d count: %d", i, moduleCount);
						buffer.put(moduleCount);
					}
					// Counts are padded with zeros to eight entries.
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

	////////////////////////////////////////////////////////////////////////////
	//
	// Module Type Checks
	//
	////////////////////////////////////////////////////////////////////////////
	
	static public boolean isGen3StringType(int moduleType) {
		// String types 19..22 (0x13..0x16), the range translateStringDriverType produces.
		return moduleType == 19
		    || moduleType == 20
		    || moduleType == 21
		    || moduleType == 22;
	}
	

	@Override
	public boolean needsProgramming() {
		return moduleType == -1;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Module Counting and Translation
	//
	////////////////////////////////////////////////////////////////////////////

	public static int driversPerModule(int moduleType) {
		// Type 1 has 6, type 2 has 12, and types 0, 3 and any other have 3; ratios of these
		// convert counts between types.
		switch(moduleType) {
			case 1:
				return 6;
			case 2:
				return 12;
			case 0:
			case 3:
				return 3;
			default:
				return 3;
		}
	}//driversPerModule(int)
	
	/**
	 * Converts a dash-joined count list between types by driver ratio with integer division:
	 * "8-8-4" from type 1 to type 2 gives "4-4-2". Any non-numeric part returns the input
	 * unchanged.
	 */
	public static String translateModuleCounts(String counts, int from, int to) {
		String[] parts = counts.split("-");
		StringBuilder s = new StringBuilder();
		for(int i = 0;i < parts.length;++i) {
			try {
				int n = Integer.parseInt(parts[i]);
				n = (n * driversPerModule(from)) / driversPerModule(to);
				
				s.append(n);
				if(i < parts.length - 1) {
					s.append("-");
				}
			} catch(NumberFormatException e) {
				return counts;
			}
		}
		
		return s.toString();
	}//translateModuleCounts(String, int, int)
	
	/**
	 * Null or empty input gives "-"; otherwise every entry is joined with '-'.
	 */
	public static String formatModuleCounts(int[] a) {
		if(a == null || a.length == 0) {
			return "-";
		}
		
		return formatModuleCounts(a.length, a);
	}//formatModuleCounts(int[])


	/**
	 * Type 2 gets 4 modules per row, every other type 8, always three rows.
	 */
	public static int[] defaultModuleCounts(int moduleType) {
		if(moduleType == 1) {
			return new int[] {8, 8, 8};
		} else if(moduleType == 2) {
			return new int[] {4, 4, 4};
		} else if(moduleType == 0) {
			return new int[] {8, 8, 8};
		} else if(moduleType == 3) {
			return new int[] {8, 8, 8};
		} else {
			return new int[] {8, 8, 8};
		}
	}//defaultModuleCounts(int)
	
	////////////////////////////////////////////////////////////////////////////
	//
	// VLED Test Patterns
	//
	////////////////////////////////////////////////////////////////////////////
	
	static {
		// Fills the tables indexed [module type][pattern]; each entry is bytesPerModule long for
		// its type, and pattern 1 is all zeros for every type.
		TEST_patterns[0][0][0] = 0;
		TEST_patterns[0][0][1] = -2;
		TEST_patterns[0][0][2] = -2;
		TEST_patterns[0][0][3] = -2;
		TEST_patterns[0][0][4] = -2;
		TEST_patterns[0][0][5] = -2;
		
		Arrays.fill(TEST_patterns[0][1], (byte)0);
		
		TEST_patterns[0][2][0] = 0;
		TEST_patterns[0][2][1] = -2;
		TEST_patterns[0][2][2] = -126;
		TEST_patterns[0][2][3] = -126;
		TEST_patterns[0][2][4] = -126;
		TEST_patterns[0][2][5] = -2;
		
		TEST_patterns[0][3][0] = 0;
		TEST_patterns[0][3][1] = -58;
		TEST_patterns[0][3][2] = -86;
		TEST_patterns[0][3][3] = -110;
		TEST_patterns[0][3][4] = -86;
		TEST_patterns[0][3][5] = -58;

		TEST_patterns[0][4][0] = 0;
		TEST_patterns[0][4][1] = -58;
		TEST_patterns[0][4][2] = 40;
		TEST_patterns[0][4][3] = 16;
		TEST_patterns[0][4][4] = 40;
		TEST_patterns[0][4][5] = -58;

		TEST_patterns[1][0][0] = -16;
		TEST_patterns[1][0][1] = 31;
		TEST_patterns[1][0][2] = -16;
		TEST_patterns[1][0][3] = 31;
		TEST_patterns[1][0][4] = -16;
		TEST_patterns[1][0][5] = 31;
		TEST_patterns[1][0][6] = -16;
		TEST_patterns[1][0][7] = 31;
		TEST_patterns[1][0][8] = -16;
		TEST_patterns[1][0][9] = 31;
		TEST_patterns[1][0][10] = -16;
		TEST_patterns[1][0][11] = 31;

		Arrays.fill(TEST_patterns[1][1], (byte)0);

		TEST_patterns[1][2][0] = 0;
		TEST_patterns[1][2][1] = 0;
		TEST_patterns[1][2][2] = -32;
		TEST_patterns[1][2][3] = 15;
		TEST_patterns[1][2][4] = 32;
		TEST_patterns[1][2][5] = 8;
		TEST_patterns[1][2][6] = 32;
		TEST_patterns[1][2][7] = 8;
		TEST_patterns[1][2][8] = -32;
		TEST_patterns[1][2][9] = 15;
		TEST_patterns[1][2][10] = 0;
		TEST_patterns[1][2][11] = 0;

		TEST_patterns[1][3][0] = 0;
		TEST_patterns[1][3][1] = 0;
		TEST_patterns[1][3][2] = 96;
		TEST_patterns[1][3][3] = 12;
		TEST_patterns[1][3][4] = -96;
		TEST_patterns[1][3][5] = 11;
		TEST_patterns[1][3][6] = -96;
		TEST_patterns[1][3][7] = 11;
		TEST_patterns[1][3][8] = 96;
		TEST_patterns[1][3][9] = 12;
		TEST_patterns[1][3][10] = 0;
		TEST_patterns[1][3][11] = 0;
		
		TEST_patterns[1][4][0] = 0;
		TEST_patterns[1][4][1] = 0;
		TEST_patterns[1][4][2] = 96;
		TEST_patterns[1][4][3] = 12;
		TEST_patterns[1][4][4] = -128;
		TEST_patterns[1][4][5] = 3;
		TEST_patterns[1][4][6] = -128;
		TEST_patterns[1][4][7] = 3;
		TEST_patterns[1][4][8] = 96;
		TEST_patterns[1][4][9] = 12;
		TEST_patterns[1][4][10] = 0;
		TEST_patterns[1][4][11] = 0;

		TEST_patterns[2][0][0] = -16;
		TEST_patterns[2][0][1] = 31;
		TEST_patterns[2][0][2] = -16;
		TEST_patterns[2][0][3] = 31;
		TEST_patterns[2][0][4] = -16;
		TEST_patterns[2][0][5] = 31;
		TEST_patterns[2][0][6] = -16;
		TEST_patterns[2][0][7] = 31;
		TEST_patterns[2][0][8] = -16;
		TEST_patterns[2][0][9] = 31;
		TEST_patterns[2][0][10] = -16;
		TEST_patterns[2][0][11] = 31;
		TEST_patterns[2][0][12] = -16;
		TEST_patterns[2][0][13] = 31;
		TEST_patterns[2][0][14] = -16;
		TEST_patterns[2][0][15] = 31;
		TEST_patterns[2][0][16] = -16;
		TEST_patterns[2][0][17] = 31;
		TEST_patterns[2][0][18] = -16;
		TEST_patterns[2][0][19] = 31;
		TEST_patterns[2][0][20] = -16;
		TEST_patterns[2][0][21] = 31;
		TEST_patterns[2][0][22] = -16;
		TEST_patterns[2][0][23] = 31;
		
		Arrays.fill(TEST_patterns[2][1], (byte)0);

		TEST_patterns[2][2][0] = 0;
		TEST_patterns[2][2][1] = 0;
		TEST_patterns[2][2][2] = -64;
		TEST_patterns[2][2][3] = 15;
		TEST_patterns[2][2][4] = 64;
		TEST_patterns[2][2][5] = 8;
		TEST_patterns[2][2][6] = 64;
		TEST_patterns[2][2][7] = 8;
		TEST_patterns[2][2][8] = -64;
		TEST_patterns[2][2][9] = 15;
		TEST_patterns[2][2][10] = 0;
		TEST_patterns[2][2][11] = 0;
		TEST_patterns[2][2][12] = 0;
		TEST_patterns[2][2][13] = 0;
		TEST_patterns[2][2][14] = -64;
		TEST_patterns[2][2][15] = 15;
		TEST_patterns[2][2][16] = 64;
		TEST_patterns[2][2][17] = 8;
		TEST_patterns[2][2][18] = 64;
		TEST_patterns[2][2][19] = 8;
		TEST_patterns[2][2][20] = -64;
		TEST_patterns[2][2][21] = 15;
		TEST_patterns[2][2][22] = 0;
		TEST_patterns[2][2][23] = 0;

		TEST_patterns[2][3][0] = 0;
		TEST_patterns[2][3][1] = 0;
		TEST_patterns[2][3][2] = -64;
		TEST_patterns[2][3][3] = 12;
		TEST_patterns[2][3][4] = 64;
		TEST_patterns[2][3][5] = 11;
		TEST_patterns[2][3][6] = 64;
		TEST_patterns[2][3][7] = 11;
		TEST_patterns[2][3][8] = -64;
		TEST_patterns[2][3][9] = 12;
		TEST_patterns[2][3][10] = 0;
		TEST_patterns[2][3][11] = 0;
		TEST_patterns[2][3][12] = 0;
		TEST_patterns[2][3][13] = 0;
		TEST_patterns[2][3][14] = -64;
		TEST_patterns[2][3][15] = 12;
		TEST_patterns[2][3][16] = 64;
		TEST_patterns[2][3][17] = 11;
		TEST_patterns[2][3][18] = 64;
		TEST_patterns[2][3][19] = 11;
		TEST_patterns[2][3][20] = -64;
		TEST_patterns[2][3][21] = 12;
		TEST_patterns[2][3][22] = 0;
		TEST_patterns[2][3][23] = 0;
		
		TEST_patterns[2][4][0] = 0;
		TEST_patterns[2][4][1] = 0;
		TEST_patterns[2][4][2] = -64;
		TEST_patterns[2][4][3] = 12;
		TEST_patterns[2][4][4] = 0;
		TEST_patterns[2][4][5] = 3;
		TEST_patterns[2][4][6] = 0;
		TEST_patterns[2][4][7] = 3;
		TEST_patterns[2][4][8] = -64;
		TEST_patterns[2][4][9] = 12;
		TEST_patterns[2][4][10] = 0;
		TEST_patterns[2][4][11] = 0;
		TEST_patterns[2][4][12] = 0;
		TEST_patterns[2][4][13] = 0;
		TEST_patterns[2][4][14] = -64;
		TEST_patterns[2][4][15] = 12;
		TEST_patterns[2][4][16] = 0;
		TEST_patterns[2][4][17] = 3;
		TEST_patterns[2][4][18] = 0;
		TEST_patterns[2][4][19] = 3;
		TEST_patterns[2][4][20] = -64;
		TEST_patterns[2][4][21] = 12;
		TEST_patterns[2][4][22] = 0;
		TEST_patterns[2][4][23] = 0;

		TEST_patterns[3][0][0] = 0;
		TEST_patterns[3][0][1] = -2;
		TEST_patterns[3][0][2] = -2;
		TEST_patterns[3][0][3] = -2;
		TEST_patterns[3][0][4] = -2;
		TEST_patterns[3][0][5] = -2;
		
		Arrays.fill(TEST_patterns[3][1], (byte)0);
		
		TEST_patterns[3][2][0] = 0;
		TEST_patterns[3][2][1] = -2;
		TEST_patterns[3][2][2] = -126;
		TEST_patterns[3][2][3] = -126;
		TEST_patterns[3][2][4] = -126;
		TEST_patterns[3][2][5] = -2;
		
		TEST_patterns[3][3][0] = 0;
		TEST_patterns[3][3][1] = -58;
		TEST_patterns[3][3][2] = -86;
		TEST_patterns[3][3][3] = -110;
		TEST_patterns[3][3][4] = -86;
		TEST_patterns[3][3][5] = -58;

		TEST_patterns[3][4][0] = 0;
		TEST_patterns[3][4][1] = -58;
		TEST_patterns[3][4][2] = 40;
		TEST_patterns[3][4][3] = 16;
		TEST_patterns[3][4][4] = 40;
		TEST_patterns[3][4][5] = -58;
	}



	////////////////////////////////////////////////////////////////////////////
	//
	//  InputThread
	//
	////////////////////////////////////////////////////////////////////////////

	public class InputThread extends Thread {
		/**
		 * InputThread reads and dispatches every packet from the panel, performs resetSignPanel
		 * when resetSignCommunications is set and drives error recovery; threadStarted is set once
		 * run() begins.
		 */
		public volatile boolean threadStarted = false;
		
		volatile boolean running = true;
		/**
		 * error() calls since the last good packet; while non-zero the loop pings the panel each
		 * pass, and any received packet resets it.
		 */
		private volatile int recentErrors = 0;
		
		/**
		 * Start and length of the current wait in the recovery ladder, in nanoTime units.
		 */
		private long errorStartTime = -1L;
		private long errorWaitTime = -1L;
		
		/**
		 * 0 resets the panel, 1 power-cycles it, 2 enters failsafe.
		 */
		private volatile int errorRecoveryStage = 0;
		
		/**
		 * Display responses and line errors since the last reset of the counts, with upgrade and
		 * downgrade counts; commStatisticsHaveChanged decides the bitrate from them.
		 */
		private volatile int drawPacketsReceivedCount = 0;
		private volatile int lineErrors = 0;
		private volatile int bitrateUpgrades = 0;
		private volatile int bitrateDowngrades = 0;
		/**
		 * Time checkForErrors armed the reply watch, 0 when idle.
		 */
		private AtomicLong checkTime = new AtomicLong();
		/**
		 * Cleared by failsafe and set again by most valid replies.
		 */
		public volatile boolean workingPerfectly = true;

	    /**
	     * pauseErrorChecking asks the thread to park, threadPaused tells pause(true) it has, and
	     * nonPausableCount above zero makes checkForPause ignore a pause while error() or
	     * doFailSafe runs.
	     */
	    private volatile boolean threadPaused = false;
	    private volatile boolean pauseErrorChecking = false;
	    private int nonPausableCount = 0;

	    private final Object pauseLock = new Object();
		private final Object pausingLock = new Object();
	    		
		/**
		 * Receive buffer of this thread, also reused to build the packets it sends itself.
		 */
		private final ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	    
	    private long pauseTime = System.nanoTime();
	    /**
	     * 10 bytes: 0x33, 24-bit offset, 16-bit length and 32-bit CRC; its monitor pairs
	     * setCacheData's wait with cacheWrittenPacket's notify.
	     */
	    private volatile boolean expectedCacheWrittenPacketFound = false;
	    private volatile ByteBuffer expectedCacheWrittenPacket = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
	    /**
	     * Lets runDynamicPixelFailureDetection wait for the next pixel failure report.
	     */
	    public final Lock receivedLock = new ReentrantLock();
	    public final Condition receivedPixelFailureReportPacket = receivedLock.newCondition();
	    
	    /**
	     * Collects auxiliary stream payloads and extracts packets whose type fixes their length
	     * through CompassProtocolGenTwo.PACKET_LENGTHS and whose last two bytes are the
	     * little-endian two-byte checksum.
	     */
	    public class CompassStream {
	    	// Ring buffer; once full, the oldest bytes are dropped.
	    	public class CompassStreamBuffer {
	    		/**
	    		 * size is a power of two, so mask() wraps indexes with & (size-1); head and tail
	    		 * only grow, and their difference is the fill. Example: tail 515 writes buf[3].
	    		 */
	    		final int size = 512;
	    		final byte[] buf = new byte[size];
	    		int head = 0, tail = 0;
	    		public int mask(int x) { return x & (size-1); }
	    		public void put(byte b) {
	    			buf[mask(tail++)] = b;
	    			// When full, head advances so the oldest byte is dropped.
	    			if( tail-head > size )
	    				head++;
	    		}
	    		public byte get(int i) { return buf[mask(head+i)]; }
	    		public int position() { return head; }
	    		public void position(int p) { head = p; }
    			public int size() { return tail-head; }
    			public void clear() { head = tail = 0; }
	    	}
	    	
	    	CompassStreamBuffer buffer = new CompassStreamBuffer();

	    	/**
	    	 * Reading through a slice leaves the caller's buffer position untouched.
	    	 */
	    	public void put( ByteBuffer in) {
	    		in = in.slice();
	    		while( in.hasRemaining() )
	    			buffer.put(in.get());
	    	}
	    	
	    	public void process() {
	    		ByteBuffer packet;
	    		while( (packet=findNextPacket())!=null ) {
	    			if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: Found packet %s", Utilities.arrayToString(packet.array(), packet.arrayOffset(), packet.limit()));
	    			processPacket(packet);
	    		}
	    	}
	    	
	    	/**
	    	 * 0x93 carries axis data, 0x94 calibration data; other types are ignored.
	    	 */
	    	public void processPacket(ByteBuffer packet) {
	    		byte packet_type;
	    		try {
	    			packet_type = packet.get(0);
	    		} catch( IndexOutOfBoundsException e) {
	    			Log.error(LOG_ID, "CompassStream.processPacket(): ", e);
	    			return;
	    		}
	    		
	    		switch(packet_type) {
	    			case (byte)0x93:
	    				compassDataPacket(packet);
	    				break;
	    			case (byte)0x94:
	    				compassCalibrationPacket(packet);
	    				break;
	    			default:
	    				break;
	    		}
	    	}
	    	
	    	/**
	    	 * Scans from the oldest byte for a known type with enough bytes and a matching
	    	 * checksum and returns a copy of that packet. Unknown types and checksum mismatches
	    	 * skip one byte. If no packet is found, the buffer is kept when a known type only
	    	 * lacked bytes, so it can complete with later data, and cleared otherwise.
	    	 */
	    	public ByteBuffer findNextPacket() {
	    		Integer returnIndex = null;
	    		for( int pos = 0 ; pos < buffer.size() ; ) {
	    			byte packet_type;
	    			try {
		    			packet_type = buffer.get(pos);
	    			} catch (IndexOutOfBoundsException e) {
	    				Log.error(LOG_ID, "CompassStream: ", e);
	    				break;
	    			}
	    			Integer length = CompassProtocolGenTwo.PACKET_LENGTHS.get(packet_type);
	    			if( length == null ) {
	    				Log.warn(LOG_ID, "CompassStream: Unknown packet 0x%02x", packet_type );
	    				pos++;
	    				continue;
	    			}
	    			if( buffer.size() - pos < length ) {
	    		    	if( returnIndex == null ) {
	    					returnIndex = buffer.position();
	   						if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: returnIndex = %d", returnIndex);
	    		    	}
	    				if( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "CompassStream: Need %d bytes for packet type 0x%02x, have %d bytes", length, packet_type, buffer.size() - pos );
	    				pos++;
	    				continue;
	    			}
	    			crcCalculatorGenTwo.reset();
	    			for( int i = 0 ; i < length-2 ; i++ ) {
	    				crcCalculatorGenTwo.update(buffer.get(pos+i));
	    			}
	    			// Checksum low byte first, then high byte.
	    			int crc = ((int)(buffer.get(pos+length-2))&0xff) | (((int)(buffer.get(pos+length-1))&0xff) << 8) ;
	    			if( crc != crcCalculatorGenTwo.digest() ) {
	    				Log.warn(LOG_ID, "CompassStream: CRC %04x did not match %04x", crc, crcCalculatorGenTwo.digest() );
	    				pos++;
	    				continue;
	    			}
	    			ByteBuffer packet = ByteBuffer.allocate(length);
	    			for( int i = 0 ; i < length ; i++ ) {
	    				packet.put(buffer.get(pos+i));
	    			}
		    		packet.flip();
		    		buffer.position(buffer.position() + length);
	    			return packet;
	    		}
	    		if( returnIndex != null ) {
    				Log.warn(LOG_ID, "CompassStream: Returning to %d", returnIndex);
    				buffer.position(returnIndex);
	    		} else {
	    			Log.warn(LOG_ID, "CompassStream: Clearing buffer");
	    			buffer.clear();
	    		}
	    		return null;
	    	}
	    }
	    CompassStream compassStream = new CompassStream();

		/**
		 * Named after the string, so stringNumber must already be set; it restores saved VLED
		 * error counts.
		 */
		public InputThread() {
			super("StringInput-" + stringNumber);
			loadVledErrorMapFromConfigVariable();
		}

		/**
		 * compareAndSet keeps the first arming time until a packet clears it.
		 */
		public void check() {
			checkTime.compareAndSet(0,System.nanoTime());
		}
	
		public void resetLineCounts() {
			lineErrors = 0;
			drawPacketsReceivedCount = 0;
		}

	    /**
	     * Thrown by checkForPause to unwind resetSignPanel and its callers when a pause is
	     * requested.
	     */
	    private final class InputThreadPausedException extends Exception {
			private static final long serialVersionUID = 1L;

			public InputThreadPausedException() {}
	    };
	    
		/**
		 * Nesting counter; error() and doFailSafe enter and leave it in pairs.
		 */
		private void enterNonPausableSection() {
			nonPausableCount++;
		}
		
		private void leaveNonPausableSection() {
			nonPausableCount--;
		}
		
		/**
		 * Ignored while inside a non-pausable section.
		 */
		private void checkForPause() throws InputThreadPausedException {
			synchronized( pauseLock ) {
				if( nonPausableCount <= 0 ) {
					if( pauseErrorChecking )
						throw( new InputThreadPausedException() );
				}
			}
		}

		/**
		 * Sets pauseErrorChecking, wakes the thread from pauseLock and any failsafe wait on
		 * errorLock, and with waitTillReallyPaused blocks up to 60 s for threadPaused. The thread
		 * parks only at the top of its loop or when checkForPause throws.
		 */
		public void pause( boolean waitTillReallyPaused ) {
			Log.info(LOG_ID, "Pausing input thread.");
			synchronized( pauseLock ) {
				pauseTime = System.nanoTime();
				pauseErrorChecking = true;
				pauseLock.notifyAll();
			}
			synchronized (errorLock) {
				errorLock.notifyAll();
			}
			if( waitTillReallyPaused ) {
				synchronized (pausingLock) {
					if (!threadPaused) {
						try {
							pausingLock.wait(60*1000);
						} catch (Exception e) { }
					}
				}
			}
		}

		/**
		 * Discards stale input; after a pause longer than 90 s it also restarts error timing and
		 * clears VLED errors, then lets the thread continue.
		 */
		public void unpause() {
			Log.info(LOG_ID, "Unpausing input thread.");
			clearIncoming(0, 10);
			if( System.nanoTime() - pauseTime > 90000000000L ) {
				errorStartTime = System.nanoTime();
				recentErrors = 0;
				clearVledErrors();
			}
			synchronized (pauseLock) {
				pauseErrorChecking = false;
				pauseLock.notifyAll();
			}
			synchronized (errorLock) {
				errorLock.notifyAll();
			}
		}
		
		/**
		 * Forgets all error state and clears signUnreachable and any pending dynamic PFD.
		 */
		public void reset() {
			recentErrors = 0;
			clearVledErrors();
			setErrorRecoveryStage(0);
			Log.info(LOG_ID, "reset() signUnreachable = false");
			signUnreachable = false;
			needToRunDynamicPfd = false;
		}


		
				
		/**
		 * Up to four rounds (resetCount 0..3) of resetting the panel at 9600 bps, then up to three
		 * handshakes, each waiting one second for a description packet. The first valid
		 * description reconfigures the driver, negotiates maxBitrate, runs a whole-sign PFD when
		 * modules support it, sets the normal VLED level and sends the compass handshake.
		 * signUnreachable stays true if every round fails. resetSignCommunications is cleared on a
		 * normal exit so prepare and commit resume; a pause throws and leaves it set.
		 */
		private void resetSignPanel() throws InputThreadPausedException
		{
			boolean itFailed = true;
			Log.info(LOG_ID, "resetSignPanel() signUnreachable = true");
			signUnreachable = true;	// presume unreachability starting out, can be overridden if we see response.
			stringCountsChanged = false;
			final int max_loop_count = 3;
			displayCache.reset();
			isFirstVled = true;
			outerloop:
			for ( int resetCount = 0; resetCount <= max_loop_count; resetCount++ )
			{
				checkForPause();
				// The exchange holds communicationsLock, so other senders wait until the panel is
				// reconfigured.
				synchronized(communicationsLock)
				{
					Log.info(LOG_ID, "InputThread.resetSignPanel: resetting the sign");
					serialLink.resetSign();
					sleeep(3000);
					
					try { operatingBitrate(9600); serialLink.setSpeed(9600); }
					catch ( IOException ex ) { Log.error(LOG_ID, ex); }
					clearIncoming(0, 20);
					
					for ( int handshakeTryCount = 0; handshakeTryCount < 3; handshakeTryCount++ )
					{
						checkForPause();
						Log.info(LOG_ID, "InputThread.resetSignPanel:   sending handshake");
						final byte handshake[] = {(byte) 0x5A};
						serialLink.transmitData( handshake );
						try
						{
							readPacket( inputBuffer, (byte) 0, 1, 0 );
						}
						catch ( java.util.concurrent.TimeoutException ex )
						{
							Log.warn(LOG_ID, "InputThread.resetSignPanel: timed out reading packet");
							continue;
						}
						catch ( Exception|Error ex )
						{
							Log.warn(LOG_ID, "InputThread.resetSignPanel: ", ex);
							continue;
						}
						// False only when the description's CRC is bad; a good one has already
						// reconfigured the driver.
						itFailed = !checkSignDescriptionPacket(inputBuffer);
						if ( !itFailed )
						{
							checkForPause();
							try { Log.info(LOG_ID, "InputThread.resetSignPanel:   setting comm speed (to: "+maxBitrate+")"); tryToSetCommSpeed(9600, maxBitrate, false); }
							catch ( IOException ex ) { Log.error(LOG_ID, ex); }
							checkForPause();
							resetLineCounts();	// presume line count changes were a result of the sign being reset, clear the 'bad' flag
							Log.info(LOG_ID, "InputThread.resetSignPanel:   sign reset is complete.");
							clearIncoming(0, 10);
							
							Log.info(LOG_ID, "detected PFD capability: %s", modulesCanDetectPixelFailures);
							if ( modulesCanDetectPixelFailures )
							{
								checkForPause();
								try
								{
									runWholeSignPixelFailureTest();
								}
								catch ( Exception ex )
								{
									Log.error(LOG_ID, ex);
								}
							}
							
							checkForPause();
							setVledNormal();
							checkForPause();
							compassHandshake();
							checkForPause();
							
							break outerloop;
						}
					}
				}
			}
			if ( itFailed )
			{
				Log.info(LOG_ID, "InputThread.resetSignPanel:    too many tries, giving up.");
			}
			else
			{
				Log.info(LOG_ID, "InputThread.resetSignpanel:    sign reachable");
				Log.info(LOG_ID, "resetSignPanel() signUnreachable = false");
				needToRunDynamicPfd = false;
				signUnreachable = false;
			}
			
			resetSignCommunications = false;
		}
		
		
		
		/**
		 * Each setup step is retried up to five times, and the test goes on even after five
		 * failures. Commands and replies are written as characters: '2' is the set-cache packet
		 * 0x32 acknowledged by '3', '4' is the display packet 0x34 answered by 'C', and 'A'
		 * answers the VLED command.
		 */
		private void runWholeSignPixelFailureTest()
			throws InputThreadPausedException
		{
			Log.info(LOG_ID, "runWholeSignPixelFailureTest()");
			
			
			// steps:
			//
			//	- set the PFD voltage
			//	- fill the cache with all pixels on
			//	- display it
			//	- wait for the vLED levels to settle
			//	- run whole sign PFD
			
	
			
			Log.info(LOG_ID, "runWholeSignPixelFailureTest: testing open/all");
			
			
			// The labelled block is left on the first success; the loop label lets a failed read
			// retry.
			required_packet:
			{
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: setting PFD voltage");
					StringDriverGenThree.this.setVledPfd();
	
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for set vled response");
					try
					{
						readPacket( inputBuffer, (byte) 'A', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got set vled response");
						break required_packet;
					}
					catch ( Exception|Error ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading vled respose: ", ex);
						// continue
						continue loop_counter;
					}
				}
	
			}
			
			
	
			required_packet:
			{
				
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: setting cache");
					
					inputBuffer.clear();
					
					inputBuffer.put( (byte) '2' );
					
					// cache address
					put24( inputBuffer, 0 );
					
					// cache size
					inputBuffer.putShort( (short) (detectedModulesPerRow*bytesPerModule) );
					
					// One row of all-ones bytes at cache address 0, as wide as the widest detected
					// row; every stream below points at it.
					for ( int i = 0; i < detectedModulesPerRow*bytesPerModule; i++ )
					{
						inputBuffer.put( (byte) 0xFF );
					}
					
					finishPacket(inputBuffer);
					transmitPacket(inputBuffer);
					
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for cache written");
					try
					{
						readPacket( inputBuffer, (byte) '3', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got cache written");
						break required_packet;
					}
					catch ( Error|Exception ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading cache written packet: ", ex);
						// continue
						continue loop_counter;
					}
				}
				
			}
	
	
			
			
			required_packet:
			{
				
				loop_counter:
				for ( int iterations = 0; iterations < 5; iterations++ )
				{
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: displaying");
	
					
					inputBuffer.clear();
					
					// display!
					inputBuffer.put( (byte) '4' );
					// 655 of 65535 is about a 1% duty cycle.
					inputBuffer.putShort( (short) 655 );	// pfd related
					inputBuffer.put( (byte) detectedStringCount );	// number of streams
					
					// description of each stream
					for ( int row = 0; row < detectedStringCount; row++ )
					{
						put24( inputBuffer, 0 );		// address in cache
						inputBuffer.put( (byte) (detectedModuleCounts[row]*bytesPerModule) );
					}
					
					
					finishPacket(inputBuffer);
					transmitPacket(inputBuffer);
					
					
					int timeout = 1;
					
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for display response");
					try
					{
						readPacket( inputBuffer, (byte) 'C', timeout, 0 );
						if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got display response");
						break required_packet;
					}
					catch ( Error|Exception ex )
					{
						Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading display response packet: ", ex);
						// continue
						continue loop_counter;
					}
				}
	
			}
			
			
			// Old VLED flags are cleared so the level check below starts fresh.
			clearVledErrors();
			
			
			// wait for the voltage to come within range before running PFD
			final int WAIT_TRIES = 100;
			// Polls VLED levels up to 100 times, waiting 100 ms for each reply and then 50 ms,
			// until every reported string is within ±10% of the target. Example: target 5000,
			// actual 5400 is 1.08 and passes; 4400 is 0.88 and keeps waiting. Strings still out of
			// range stay flagged.
			for ( int tries = 0; tries < WAIT_TRIES; tries++ )
			{
				if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: requesting vled levels");
				
				inputBuffer.clear();
				
				inputBuffer.put( (byte) 0x3E );
				
				finishPacket(inputBuffer);
				transmitPacket(inputBuffer);
				
				int timeout = 0;
				
				if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: waiting for get vled response");
				try
				{
					readPacket( inputBuffer, (byte) '?', timeout, 100 );
					if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: got get vled response");
					
					short target = inputBuffer.getShort(1);
					if ( tries == 99 || PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: target %d", target);
					
					int length = inputBuffer.get(3);
					
					boolean ready = true;
					
					for ( int i = 0; i < Math.min(length,8); i++ )
					{
						short actual = inputBuffer.getShort( 4 + i*2 );
						if ( tries == 99 || PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "runWholeSignPixelFailureTest: actual %d %d", i, actual);
						
						float diff = (float) actual / target;
						
						stringHasVledErrorsFromVledLevels[ i ] = diff > 1.10 || diff < 0.90;
						if ( stringHasVledErrorsFromVledLevels[ i ] )
						{
							ready = false;
						}
					}
					
					if ( ready )
					{
						break;
					}
					
				}
				catch ( Error|Exception ex )
				{
					Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading get vled response: ", ex);
					// continue
				}
				
				sleeep(50);
			}
			
	
			
			// Test modes for the whole-sign request and the follow-up request.
			final byte MODE_PFD_IP_WHOLE = 0x01;
			final byte MODE_PFD_IP_SHORT = 0x02;
			
			
			
			// perform whole screen PFD
			requestPixelFailureDetection( inputBuffer, (byte) 0xFF, MODE_PFD_IP_WHOLE );
			// A report arrives as '7' (0x37) within 20.5 s; a missing report ends the test without
			// the completion call.
			try
			{
				int timeout = 20;
				int delay = 500;
				readPacket( inputBuffer, (byte) '7', timeout, delay );
			}
			catch ( Error|Exception ex )
			{
				Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading PFD report packet: ", ex);
				return;
			}
			pixelFailureReportPacket(inputBuffer);
			
			// A non-zero byte 1 in the first report triggers the MODE_PFD_IP_SHORT test as well.
			if ( inputBuffer.get(1) != 0 )
			{
				// perform short screen PFD
				Log.info(LOG_ID, "runWholeSignPixelFailureTest: testing short");
				requestPixelFailureDetection( inputBuffer, (byte) 0xFF, MODE_PFD_IP_SHORT );
				try
				{
					int timeout = 20;
					int delay = 500;
					readPacket( inputBuffer, (byte) '7', timeout, delay );
				}
				catch ( Error|Exception ex )
				{
					Log.warn(LOG_ID, "runWholeSignPixelFailureTest: error reading PFD report packet: ", ex);
					return;
				}
				pixelFailureReportPacket(inputBuffer);
			}
			
			
			// tell the display driver that the pixel data for the whole screen has been received
			displayDriver.completePixelReportDataReceived(stringNumber);
			
			Log.info(LOG_ID, "    runWholeSignPixelFailureTest: done.");
			
		}
		
		
		
		
		
		/**
		 * Failed-pixel count per module index, up to 256 modules, zeroed for the configured
		 * modules at the start of each report.
		 */
		int[] badPixelsPerModule = new int[256];
		
		
		/**
		 * True when any of the eight strings is flagged by the PFD or by VLED levels.
		 */
		private boolean hasVledErrors()
		{
			for ( int i = 0; i < 8; i++ )
			{
				if ( stringHasVledErrorsFromPfd[i] || stringHasVledErrorsFromVledLevels[i] )
				{
					return true;
				}
			}
			
			return false;
		}
		
		
		
		
		
		/**
		 * Also sets isFirstVled, so the next level report sets the flags again.
		 */
		private void clearVledErrors()
		{
			isFirstVled = true;
			for ( int i = 0; i < 8; i++ )
			{
				stringHasVledErrorsFromPfd[i] = false;
				stringHasVledErrorsFromVledLevels[i] = false;
			}
		}
		
		
		
		
		
		/**
		 * Each pass: park while paused (reporting threadPaused), block while the sign is off, run
		 * resetSignPanel if requested, escalate through error() when counts changed or VLEDs are
		 * bad, ping while errors are recent, request VLED levels 60 s after the last level change,
		 * then wait up to 5 s for one packet and dispatch it. A timeout counts as an error only
		 * when the reply watch was armed more than a second ago. Exceptions are logged and the
		 * loop continues.
		 */
		@Override
		public void run()
		{
			threadStarted = true;
			// The dynamic PFD interval counts from thread start.
			lastPfdTime.set( System.nanoTime() );
			
			


			while ( running )
			{
				try	// We need this so that even if the sign reset or other thing goes south, we keep the InputThread
					// running so we can reset the sign the next time it's on
				{
					
					// Check to see if we have been paused for some external reason
					synchronized ( pauseLock )
					{
						if ( pauseErrorChecking )
						{
							synchronized ( pausingLock )
							{
								Log.info(LOG_ID, "StringDriverGenThree.InputThread.run: paused");
								threadPaused = true;
								pausingLock.notifyAll();
							}
							while ( pauseErrorChecking )
							{
								try
								{
									pauseLock.wait();
								}
								catch ( InterruptedException ex ) {}
							}
							
							threadPaused = false;
	
							// After a pause the PFD interval restarts from now.
							lastPfdTime.set( System.nanoTime() );
							Log.info(LOG_ID, "StringDriverGenThree.InputThread.run: unpaused");
						}
					}
					
					// if the driver is off, the thread blocks here
					synchronized ( offLock )
					{
						while ( !signOn )
						{
							try
							{
								offLock.wait();
							}
							catch ( InterruptedException ex ) {}
						}
					}
					
					
					if ( resetSignCommunications )
					{
						if ( PRINT_DEBUG_INFO > 1 )
							Log.warn(LOG_ID, "We have triggered a sign comm reset");
						resetSignPanel();
						lastPfdTime.set( System.nanoTime() );
					}
					
					if ( stringCountsChanged || hasVledErrors() )
					{
						error();
					}
					
					
					if ( !testMode && !pauseErrorChecking && (recentErrors > 0) )
					{
						if ( PRINT_DEBUG_INFO > 5 ) Log.info(LOG_ID, "Pinging sign");
						
						synchronized ( communicationsLock )
						{
							inputBuffer.clear();
							// Ping packet 0x3B with two zero shorts; replies logged as a pong
							// arrive as '<'.
							inputBuffer.put( (byte) 0x3B );
							inputBuffer.putShort( (short) 0 );
							inputBuffer.putShort( (short) 0 );
							finishPacket(inputBuffer);
							
							transmitPacket(inputBuffer);
						}
					}
					
					
					// 60000 * 1000000 ns is 60 s after the last VLED level change.
					if ( checkVled && (System.nanoTime() - setVledTime.get() > 60000*1000000L) )
					{
						if ( PRINT_DEBUG_INFO > 4 ) Log.info(LOG_ID, "Requesting V-LED levels");
						
						synchronized ( communicationsLock )
						{
							inputBuffer.clear();
							inputBuffer.put( (byte) 0x3E );
							finishPacket(inputBuffer);
							
							transmitPacket(inputBuffer);
						}
						
						checkVled = false;
					}
	
	
					
					// wait for the next packet from the sign
					try
					{
						readPacket(inputBuffer, 5, 0);
					}
					catch ( java.util.concurrent.TimeoutException ex )
					{
						// see if we've triggered a check for "is the sign dead yet?"
						// if we've been doing comm with the sign, and we were waiting to send it some display data
						// and the sign doesn't respond (for a second), it will need an error()
						long currentCheckTime = checkTime.get();
						if ( !testMode && !pauseErrorChecking && currentCheckTime != 0 && System.nanoTime() - currentCheckTime > 1000 * 1000000L )
						{
							if ( PRINT_DEBUG_INFO > 1 ) Log.info(LOG_ID, "time for checking");
							error();
						}
						continue;	// nothing to do yet, wait for the next packet or a pause or an unpause or a stop
					}
					catch ( Error|Exception ex )
					{
						Log.warn( LOG_ID, "Error reading packet: ", ex );
						if ( !testMode && !pauseErrorChecking )
							error();
						
						continue;
					}
					
					// Any valid packet proves the link works: recent errors and the reply watch
					// are cleared.
					recentErrors = 0;
					checkTime.set(0);
					
					// don't handle packets while paused
					synchronized ( pauseLock )
					{
						// Packets received while a pause is requested are dropped unhandled.
						if ( pauseErrorChecking )
						{
							continue;
						}
					}
					
					byte packet_id = inputBuffer.get(0);
					switch ( packet_id )
					{
						case (byte) 0xF2: debugPacket(inputBuffer); break;
						case (byte) 'C': displayResponsePacket(inputBuffer); break;
						// These reply types also mark the sign as working again.
						case (byte) 'A': workingPerfectly = true; setVledResponsePacket(inputBuffer); break;
						case (byte) '?': workingPerfectly = true; getVledResponsePacket(inputBuffer); break;
						case (byte) '<': workingPerfectly = true; messageBoardInfoAreaPacket(inputBuffer); break;
						case (byte) ':': workingPerfectly = true; auxiliarySensorStreamPacket(inputBuffer); break;
						case (byte) ' ': invalidPacketReportPacket(inputBuffer); break;
						// A dynamic report also tells the display driver that pixel data for this
						// string is complete.
						case (byte) '7': workingPerfectly = true; pixelFailureReportPacket(inputBuffer); displayDriver.completePixelReportDataReceived(stringNumber); break;
						case (byte) '3': workingPerfectly = true; cacheWrittenPacket(inputBuffer); break;
						default:
							Log.warn(LOG_ID, "unrecognized packet type: 0x"+Integer.toHexString(packet_id));
					}
				}
				catch ( Exception|Error ex )
				{
					Log.error(LOG_ID, "Exception encountered while processing sign input:", ex );
				}
			}
		}
		
		
		
		
		private void debugPacket(ByteBuffer buffer)
		{
			logDebugPacket(LOG_ID, buffer);
		}
		
		
		
		
		/**
		 * Byte 1 is a bit mask of streams that failed verification; any set bit requests a dynamic
		 * PFD before a later frame. Each response also counts toward the bitrate statistics.
		 */
		private void displayResponsePacket(ByteBuffer buffer)
		{
			//  uint8: last Streams that failed verification.
			byte mask = buffer.get(1);
			drawPacketsReceivedCount++;
			commStatisticsHaveChanged();
			
			if ( PRINT_DEBUG_INFO > 2 )
				Log.info(LOG_ID, "Got Display Response packet, failed streams: %02x", mask);
			if ( mask != 0 )
			{
				// find one that failed
				for ( int i = 0; i < 8; i++ )
				{
					if ( (mask & 1<<i) != 0 )
					{
						needToRunDynamicPfd = true;
						Log.warn(LOG_ID, "Stream failed to verify, need to run PFD");
						return;	// we only need one failure to run PFD
					}
				}
			}
		}
		
		
		
		
		/**
		 * Target voltage at byte 1 is only logged.
		 */
		private void setVledResponsePacket(ByteBuffer buffer)
		{
			//    uint16     Target voltage in millivolts
			short target_mv = buffer.getShort( 1 );
			
			if ( PRINT_DEBUG_INFO > 2 )
				Log.info(LOG_ID, "Got Set V-led packet, target_mv: %d", target_mv);
			
		}


		/**
		 * Layout: target at byte 1, reading count at byte 3, then one short per string from byte
		 * 4. Only the first report after clearVledErrors sets the per-string flags, for readings
		 * outside ±10% or a non-positive target; later reports log against the existing flags. The
		 * flagged rows are then published as a space-separated list.
		 */
		private void getVledResponsePacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got Get V-led Response packet");
			}
			short target = packet.getShort(1);
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "target: %d", target);
			}
			byte numberReadings = packet.get(3);
			for (int i = 0; i < numberReadings && i < stringHasVledErrorsFromVledLevels.length; i++) {
				short actual = packet.getShort(4 + (i << 1));
				if (target > 0) {
					float percent = (float) actual / (float) target;
					if (isFirstVled) {
						stringHasVledErrorsFromVledLevels[i] = percent > 1.1 || percent < 0.9;
					}
					if (stringHasVledErrorsFromVledLevels[i]) {
						Log.warn(LOG_ID, "actual[%d]: %d (%f)", i, actual, percent);
					} else {
						Log.info(LOG_ID, "actual[%d]: %d (%f)", i, actual, percent);
					}
				} else {
					if (isFirstVled) {
						stringHasVledErrorsFromVledLevels[i] = true;
					}
				}
			}
			try {
				InformationDaemon.setConfiguration("VLED Level Error Rows",
						StringDriverGenThree.this.getVledLevelErrorRows());
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
			isFirstVled = false;
		}

		/**
		 * Reply to the ping; only logged.
		 */
		private void messageBoardInfoAreaPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got pong");
			}
		}

		/**
		 * Handle packets of the form: 0 aux sensor stream packet 1 channel 2
		 * data length (1 bytes) 3-(len+3) data
		 * 
		 * @param packet the packet to handle
		 */
		private void auxiliarySensorStreamPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "Got Auxiliary Sensor Stream Packet: %s",
						Utilities.arrayToString(packet.array(), packet.arrayOffset(), packet.limit()));
			}
			packet.get(); // packet id
			int channel = packet.get();
			if (channel != 0) {
				Log.info(LOG_ID, "Auxiliary Sensor Stream Packet: unexpected channel 0x%02x", channel);
				return;
			}

			// The payload is what follows the length byte minus the 4-byte CRC, and must equal the
			// declared length. Example: limit 12 leaves 12 - 3 - 4 = 5 bytes, so length must be 5.
			int length = packet.get();
			ByteBuffer payload = packet.asReadOnlyBuffer().slice();
			payload.limit(payload.limit() - 4); // drop the 4 trailing bytes

			if (payload.remaining() != length) {
				Log.info(LOG_ID, "Auxiliary Sensor Stream Packet length %d does not match actual payload length %d",
						length, payload.remaining());
				return;
			}

			compassStream.put(payload);
			compassStream.process();
		}

		/**
		 * Packets longer than 14 bytes carry six 16-bit little-endian values at bytes 2..13,
		 * passed on as doubles.
		 */
		private void compassDataPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 4) {
				Log.info(LOG_ID, "Recieved compass Axis data packet");
			}

			int packet_len = packet.remaining();

			// low and high byte of each value
			int[] msb_lsb = new int[12];

			double[] expanded_values = new double[6];

			if (packet_len > 14) {

				// Six values of two bytes each, starting at byte 2.
				msb_lsb[0] = packet.get(2) & 0xFF;
				// The high byte is shifted without masking, so its sign carries: bytes 34 12 give
				// 4660 and FF FF give -1.
				msb_lsb[1] = packet.get(3) << 8;
				expanded_values[0] = msb_lsb[0] + msb_lsb[1];

				msb_lsb[2] = packet.get(4) & 0xFF;
				msb_lsb[3] = packet.get(5) << 8;
				expanded_values[1] = msb_lsb[2] + msb_lsb[3];

				msb_lsb[4] = packet.get(6) & 0xFF;
				msb_lsb[5] = packet.get(7) << 8;
				expanded_values[2] = msb_lsb[4] + msb_lsb[5];

				msb_lsb[6] = packet.get(8) & 0xFF;
				msb_lsb[7] = packet.get(9) << 8;
				expanded_values[3] = msb_lsb[6] + msb_lsb[7];

				msb_lsb[8] = packet.get(10) & 0xFF;
				msb_lsb[9] = packet.get(11) << 8;
				expanded_values[4] = msb_lsb[8] + msb_lsb[9];

				msb_lsb[10] = packet.get(12) & 0xFF;
				msb_lsb[11] = packet.get(13) << 8;
				expanded_values[5] = msb_lsb[10] + msb_lsb[11];

				// Pass the values on to the positional data gatherer.
				DisplayController.dc.positionalDataGatherer.compassRawAxisData(expanded_values[0], expanded_values[1],
						expanded_values[2], expanded_values[3], expanded_values[4], expanded_values[5]);

				if (PRINT_DEBUG_INFO > 4) {
					String axis_data_string = new StringBuilder().toString();
					for (int i = 0; i < packet_len; i++) {
						axis_data_string += String.format("%02X ", packet.get(i));
					}

					Log.info(LOG_ID, "Full compass axis data packet: " + axis_data_string);
				}
			}
		}

		/**
		 * Same layout as compassDataPacket; the six values are passed as one array.
		 */
		private void compassCalibrationPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 4) {
				Log.info(LOG_ID, "Recieved compass calibration data packet [0x94]");
			}

			int packet_len = packet.remaining();

			// low and high byte of each value
			int[] msb_lsb = new int[12];

			double[] expanded_values = new double[6];

			if (packet_len > 14) {

				// Six values of two bytes each, starting at byte 2.
				msb_lsb[0] = packet.get(2) & 0xFF;
				msb_lsb[1] = packet.get(3) << 8;
				expanded_values[0] = msb_lsb[0] + msb_lsb[1];

				msb_lsb[2] = packet.get(4) & 0xFF;
				msb_lsb[3] = packet.get(5) << 8;
				expanded_values[1] = msb_lsb[2] + msb_lsb[3];

				msb_lsb[4] = packet.get(6) & 0xFF;
				msb_lsb[5] = packet.get(7) << 8;
				expanded_values[2] = msb_lsb[4] + msb_lsb[5];

				msb_lsb[6] = packet.get(8) & 0xFF;
				msb_lsb[7] = packet.get(9) << 8;
				expanded_values[3] = msb_lsb[6] + msb_lsb[7];

				msb_lsb[8] = packet.get(10) & 0xFF;
				msb_lsb[9] = packet.get(11) << 8;
				expanded_values[4] = msb_lsb[8] + msb_lsb[9];

				msb_lsb[10] = packet.get(12) & 0xFF;
				msb_lsb[11] = packet.get(13) << 8;
				expanded_values[5] = msb_lsb[10] + msb_lsb[11];

				// Pass the values on to the positional data gatherer.
				DisplayController.dc.positionalDataGatherer.compassRawCalibrationData(expanded_values);

				if (PRINT_DEBUG_INFO > 4) {
					String axis_data_string = new StringBuilder().toString();
					for (int i = 0; i < packet_len; i++) {
						axis_data_string += String.format("%02X ", packet.get(i));
					}

					Log.info(LOG_ID, "Full compass calibration packet: " + axis_data_string);
				}
			}
		}

		/**
		 * Counts a line error unless paused; byte 1 gives the reason, logged at higher debug
		 * levels.
		 */
		private void invalidPacketReportPacket(ByteBuffer packet) {
			if (pauseErrorChecking) {
				return;
			}
			lineErrors++;
			commStatisticsHaveChanged();

			if (PRINT_DEBUG_INFO > 1) {
				byte errorFlag = packet.get(1);
				switch (errorFlag) {
				case 0:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: CRC failed");
					}
					break;
				case 1:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Packet too short");
					}
					break;
				case 2:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Packet too long");
					}
					break;
				default:
					if (PRINT_DEBUG_INFO > 1) {
						Log.info(LOG_ID, "invalid packet report received: Unknown error %d", errorFlag);
					}
					break;
				}
			}
		}

		/**
		 * Compares the first 10 bytes with the expected acknowledgement; only an exact match sets
		 * the flag and wakes setCacheData, any other is logged and ignored.
		 */
		private void cacheWrittenPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "checking cache written packet");
			}
			synchronized (expectedCacheWrittenPacket) {
				for (int i = 0; i < expectedCacheWrittenPacket.capacity(); i++) {
					if (packet.get(i) != expectedCacheWrittenPacket.get(i)) {
						Log.info(LOG_ID,
								"cache written packet other than the one expected: index %d expected %02x got %02x", i,
								expectedCacheWrittenPacket.get(i), packet.get(i));
						return;
					}
				}
				if (PRINT_DEBUG_INFO > 2) {
					Log.info(LOG_ID, "found expected cache written packet");
				}
				expectedCacheWrittenPacketFound = true;
				expectedCacheWrittenPacket.notifyAll();
			}
		}

		private final class InvalidPixelFailureReportException extends Exception {
			private static final long serialVersionUID = 1L;
			public InvalidPixelFailureReportException() {
			}
		}

		/**
		 * Clears the dynamic-PFD request, wakes runDynamicPixelFailureDetection, decodes the
		 * report into the pixel maps, then flags each string holding a module at or above its
		 * failed-pixel threshold. A decoding error is logged and the flags are still recomputed
		 * from badPixelsPerModule.
		 */
		private void pixelFailureReportPacket(ByteBuffer packet) {
			if (PRINT_DEBUG_INFO > 2) {
				Log.info(LOG_ID, "got pixel failure report packet");
			}

			needToRunDynamicPfd = false;

			receivedLock.lock();
			try {
				receivedPixelFailureReportPacket.signalAll();
			} finally {
				receivedLock.unlock();
			}

			try {
				processPixelFailureReport(packet);
			} catch (Exception e1) {
				Log.error(LOG_ID, e1);
			}

			// Detect modules with power supply problems.
			try {
				// Iterate through all the strings.
				for (int stringRow = 0; stringRow < stringCount; stringRow++) {
					stringHasVledErrorsFromPfd[stringRow] = false;
					// Iterate through all the modules in this string.
					for (int moduleCol = 0; moduleCol < moduleCounts[stringRow]; moduleCol++) {
						// Calculate the index into the module status array to check.
						int statusIndex = (stringRow * modulesPerRow) + moduleCol;
						if (statusIndex <= 255) {
							stringHasVledErrorsFromPfd[stringRow] |= checkPixelFailureReportForModulePowerSupplyProblems(
									statusIndex, badPixelsPerModule[statusIndex]);
						}
					}
				}
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
		}

		/**
		 * Layout: byte 1 skipped, stream count at byte 2, then per stream a row byte, a length
		 * byte and that row's data in the module type's format. Each stream's
		 * length/bytesPerModule becomes the row's detected count. stringCountsChanged is set when
		 * the stream count differs from stringCount or a configured row reports no modules: 3
		 * streams on a 2-row layout set it.
		 */
		private void processPixelFailureReport(ByteBuffer packet) throws InvalidPixelFailureReportException {
			int moduleIndex;

			for (int stringRow = 0; stringRow < stringCount; stringRow++) {
				for (int moduleCol = 0; moduleCol < moduleCounts[stringRow]; moduleCol++) {
					moduleIndex = (stringRow * modulesPerRow) + moduleCol;
					if (moduleIndex <= 255) {
						badPixelsPerModule[moduleIndex] = 0;
					}
				}
			}

			boolean packetHasDifferentStringCounts = false;
			packet = packet.slice().order(ByteOrder.LITTLE_ENDIAN);
			int streams;
			long dateMs = System.nanoTime();
			int stream;
			int len;
			int row;

			packet.get(1);
			streams = packet.get(2);
			// A negative stream count, or a row outside the detected range below, rejects the
			// whole report.
			if (streams < 0) {
				throw new InvalidPixelFailureReportException();
			}
			detectedStringCount = streams;
			if (detectedStringCount != detectedModuleCounts.length) {
				detectedModuleCounts = new int[detectedStringCount];
			}
			setConfigurationModuleCountsPfd(detectedStringCount, detectedModuleCounts);

			if (streams != stringCount) {
				Log.error(LOG_ID, "PFD stream %d doesn't match row count %d", streams, stringCount);
				packetHasDifferentStringCounts = true;
			}

			packet.position(3);
			for (stream = 0; stream < streams; stream++) {
				row = packet.get();
				len = packet.get();
				if (row < 0 || row >= detectedModuleCounts.length) {
					throw new InvalidPixelFailureReportException();
				}
				detectedModuleCounts[row] = len / bytesPerModule;
				if (stream < stringCount && row < moduleCounts.length) {
					if (detectedModuleCounts[row] != moduleCounts[row]) {
						Log.error(LOG_ID, "PFD stream length %d doesn't match count %d for row %d", len / bytesPerModule,
								moduleCounts[row], row);
						if (detectedModuleCounts[row] == 0 && moduleCounts[row] != 0) {
							packetHasDifferentStringCounts = true;
						}
					}
				}
				// module type selects the report layout
				switch (moduleType) {
				case 0:
					processPixelFailureReportV7CC(packet, len, row, dateMs);
					break;
				case 1:
					processPixelFailureReportV3G3(packet, len, row, dateMs);
					break;
				case 2:
					processPixelFailureReportV4G3(packet, len, row, dateMs);
					break;
				case 3:
					processPixelFailureReportV4CCG3(packet, len, row, dateMs);
					break;
				}
			}
			try {
				InformationDaemon.setConfiguration("Missing Rows", getMissingRows());
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}

			stringCountsChanged = packetHasDifferentStringCounts;
		}

		/**
		 * Modules arrive last first. Each starts with a byte that must be 0, then one byte per
		 * column from moduleWidth-1 down to 1; bit 0 must be clear and bits 1..7 are pixel rows
		 * 1..7. A set bit means the pixel lit, a clear bit counts it as failed. Example: column
		 * byte 0xFE marks rows 1..7 all lit.
		 */
		private void processPixelFailureReportV7CC(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				// The first column and the top and bottom pixel rows of each module are skipped.
				byte red = packet.get();

				for (int col = moduleWidth - 1; col >= 1; col--) {
					byte ppw = packet.get();

					if (red != 0 || (ppw & 0x01) == 1) {
						throw new InvalidPixelFailureReportException();
					}

					// Drops the reserved bit so bit 0 is pixel row 1.
					ppw = (byte) (ppw >> 1);

					for (int row2 = 1; row2 < moduleHeight - 1; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						// Index is y times the row's detected width in pixels plus x; writes
						// outside the maps are swallowed by the catch.
						try {
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;
							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (byte) (ppw >> 1);
					}
				}
			}
		}

		private void processPixelFailureReportV4CCG3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			processPixelFailureReportV7CC(packet, len, row, dateMs);
		}

		/**
		 * Per column one 16-bit little-endian word, columns from moduleWidth-1 down to 0; bits
		 * 4..12 are pixel rows 0..8, and bits 0..3 and 13..15 must be clear (mask 0xE00F).
		 * Example: 0x1FF0 marks all nine rows lit.
		 */
		private void processPixelFailureReportV3G3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				for (int col = moduleWidth - 1; col >= 0; col--) {
					short ppw = packet.getShort();

					// Any reserved bit set rejects the whole report.
					if ((ppw & 0xE00F) != 0) {
						throw new InvalidPixelFailureReportException();
					}
					ppw = (short) (ppw >> 4);

					for (int row2 = 0; row2 < moduleHeight; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						try {
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;
							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (short) (ppw >> 1);
					}
				}
			}
		}

		/**
		 * Same word layout as V3G3, over twelve columns per module.
		 */
		private void processPixelFailureReportV4G3(ByteBuffer packet, int len, int row, long dateMs)
				throws InvalidPixelFailureReportException {
			for (int mod = (len / bytesPerModule) - 1; mod >= 0; mod--) {
				int moduleIndex = (row * detectedModuleCounts[row]) + mod;

				for (int col = moduleWidth - 1; col >= 0; col--) {
					short ppw = packet.getShort();

					if ((ppw & 0xE00F) != 0) {
						throw new InvalidPixelFailureReportException();
					}
					ppw = (short) (ppw >> 4);

					for (int row2 = 0; row2 < moduleHeight; row2++) {
						int xc = mod * moduleWidth + col;
						int yc = row * moduleHeight + row2;

						int ppx = ppw & 0x01;

						try {
							pixelFailureMap[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = (byte) ppx;

							if (ppx == 1) {
								pixelFailureTimes[(moduleWidth * detectedModuleCounts[row] * yc) + xc] = dateMs;
							}
						} catch (Exception blah) {

						}

						if (ppx == 0) { // If the pixel did not light up. Count it as bad.
							badPixelsPerModule[moduleIndex]++;
						}
						ppw = (short) (ppw >> 1);
					}
				}
			}
		}

		
	    /**
	     * Thresholds per type: 20 for types 0 and 3, 27 for type 1 (half of its 6x9 = 54 pixels),
	     * 54 for type 2, 768 otherwise. At or above it, the module is recorded in
	     * powerSupplyErrorMap, its vledErrorCountMap entry grows and the counts are republished;
	     * only the first occurrence goes to the disk log. Below it a flagged module is cleared,
	     * but its count stays.
	     */
	    private boolean checkPixelFailureReportForModulePowerSupplyProblems(int addr, int failed_pixel_count)
	    {
			int failed_pixel_threshold;
			switch(moduleType)
			{
				default:
					failed_pixel_threshold = 768;
					break;
					
				case 0:
					failed_pixel_threshold = 20;
					break;
					
				case 1:
					failed_pixel_threshold = 27;
					break;
					
				case 2:
					failed_pixel_threshold = 54;
					break;
					
				case 3:
					failed_pixel_threshold = 20;
					break;
			}
	
			if(failed_pixel_count >= failed_pixel_threshold)
			{
				try
				{
					Log.warn(LOG_ID, "There appears to be a Module Power Supply Problem, since %d pixels (min:%d) have failed on module %d", failed_pixel_count, failed_pixel_threshold, addr);
					if (!powerSupplyErrorMap[addr])
					{
						//For the first occurence of a PowerSupply problem
						DiskLog.log("There appears to be a Module Power Supply Problem, since %d pixels (min:%d) have failed on module %d", failed_pixel_count, failed_pixel_threshold, addr);
					}
					try
					{
						powerSupplyErrorMap[addr] = true;
						vledErrorCountMap[addr]++;
						setVledErrorConfigVariable();
					}
					catch(Error | Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
				catch(Exception ex)
				{
					Log.error(LOG_ID, "Error attemping to recover from an apparent V-LED failure: ", ex);
				}
				return true;
			}
			else
			{
				if (powerSupplyErrorMap[addr])
				{
					Log.info(LOG_ID,"The power supply issue appears to have cleared for module %d (%d failed pixels)",addr, failed_pixel_count);
					powerSupplyErrorMap[addr] = false;
				}
				if (failed_pixel_count > 0)
				{
					Log.info(LOG_ID,"The failed pixel count of %d on module %d is below the threshold of %d",failed_pixel_count,addr,failed_pixel_threshold);
				}
				return false;
			}
	    }
	    
	    /*
	     * VLED Errors Config Variable
	     * 
	     */
	    private void setVledErrorConfigVariable()
	    {
	    	// Serialises counts up to the last non-zero module as "n:" entries, e.g. {0, 2, 0, …}
	    	// gives "0:2:", and queues the same values for transmission; all zeros give an empty
	    	// string and an empty array.
	    	try
	    	{
		    	StringBuilder sb = new StringBuilder();
		    	
		    	int max = 255;
		    	while(max>=0)
		    	{
			    	if(vledErrorCountMap[max]>0)
			    		break;
			    	max--;
		    	}
		    	
		    	int[] map = new int[max+1];
		    	
		    	for (int i = 0; i <= max; i++)
		    	{
		    		map[i] = vledErrorCountMap[i];
		    		sb.append(vledErrorCountMap[i]);
		    		sb.append(":");
		    	}
		    	
		    	UnitDataTransmissionScheduler.queueDataForSending(new VledErrorDatum(map));
		    	InformationDaemon.setConfiguration("VLED Errors", sb.toString());
	    	}
	    	catch(IOException ex)
	    	{
	    		Log.error(LOG_ID, ex);
	    	}
	    }
	    
	    /**
	     * Reverse of setVledErrorConfigVariable; entries parsed before a failure are kept and the
	     * error is logged.
	     */
	    private void loadVledErrorMapFromConfigVariable()
	    {
	    	String config = InformationDaemon.getConfiguration("VLED Errors");
	    	if(config==null || "".equals(config))
	    		return;
	    	try
	    	{
		    	String[] parts = config.split(":");
		    	for(int i=0;i<parts.length; i++)
		    	{
		    		vledErrorCountMap[i] = Integer.parseInt(parts[i]);
		    	}
		    }
	    	catch(Exception | Error ex)
	    	{
	    		Log.error(LOG_ID, config + "=\"" + config + "\": ", ex);
	    	}
	    }
	    
		/**
		 * Recovery ladder, ignored in test mode or while paused. The first error after a clean
		 * spell starts a 15 s grace period; later calls inside it only count. After it, stage 0
		 * resets the panel and allows 3 s, stage 1 power-cycles it for 10 s and resets again, and
		 * stage 2 enters failsafe. Changed row counts or VLED errors go straight to stage 2.
		 * Example: errors at 0, 5 and 16 s run stage 0 on the third call.
		 */
		public void error()
		{
			try
			{
				enterNonPausableSection();
			    
				if(testMode || pauseErrorChecking)
				{
					if(PRINT_DEBUG_INFO > 1)
						Log.info(LOG_ID, "ingoring error()");
					return;
				}
				
				if(PRINT_DEBUG_INFO > 0)
					Log.info(LOG_ID, "error(), recentErrors == %d, stage == %d", recentErrors, errorRecoveryStage);
    
    	        if(recentErrors == 0) {
    	        	setErrorRecoveryStage(0);
    	            errorStartTime = System.nanoTime();
    	            errorWaitTime = 15000000000L; // wait 15 seconds before attempting recovery
    	        }
    	        
    	        boolean goStraightToFailsafe = false;
    	        if(stringCountsChanged || hasVledErrors())
    	        {
    	        	setErrorRecoveryStage(2);
    	        	goStraightToFailsafe = true;
    	        }
    	        
    	        lineErrors++;
    	        commStatisticsHaveChanged();
    	        
    	        recentErrors++;
    	        if(goStraightToFailsafe || System.nanoTime() - errorStartTime > errorWaitTime)
    	        {
    	        	if(PRINT_DEBUG_INFO > 0)
    					Log.info(LOG_ID, "        attempting error recovery: recentErrors == %d, stage == %d", recentErrors, errorRecoveryStage);
    	        	
    	        	if(errorRecoveryStage == 0)
    	            {
    	            	setErrorRecoveryStage(1);

    	                resetSignPanel();
    	                errorStartTime = System.nanoTime();
    	                errorWaitTime = 3000000000L; // wait 3 seconds before doing next step in recovery
    	            }
    	            else if(errorRecoveryStage == 1)
    	            {
    	            	setErrorRecoveryStage(2);
    	            	
    	            	synchronized(communicationsLock)
    	            	{
    	            		Log.info(LOG_ID, "error() signUnreachable = true");
    	            		signUnreachable = true;
    	            		Log.info(LOG_ID, "inputThread.error: stage 1.");
    	            		setSignOn(false);
    	            		sleeep(10000);
    	            		setSignOn(true);
    	            		
    	            		// Wait a bit and clear the incoming buffer.
    	            		clearIncoming(0, 10);
    	            		
    	            		resetSignPanel();
    	            		Log.info(LOG_ID, "error() signUnreachable = false");
    	            		needToRunDynamicPfd = false;
    	            		signUnreachable = false;
    	            	}
    	            }
    	            else if (errorRecoveryStage == 2) 
    	            {
	            		Log.info(LOG_ID, "inputThread.error: stage 2.");
    	        		doFailSafe();
    	        	}
    	        }
    	        else
    	        {
    	        	if(PRINT_DEBUG_INFO >= 1)
    					Log.info(LOG_ID, "Waiting %.2f seconds to engage failsafe.", (errorWaitTime - (System.nanoTime() - errorStartTime)) / 1000000000.0);
    	        }
			}
			catch(InputThreadPausedException ex)
			{
			}
			finally
			{
				leaveNonPausableSection();
			}

		}

		/**
		 * Logs the caller's location with each stage change.
		 */
		private void setErrorRecoveryStage(int stage)
		{
			if(PRINT_DEBUG_INFO > 0)
				Log.info(LOG_ID, "%s.setErrorRecoveryStage(%d)", Utilities.getCallerCodeLocation(), stage);
			errorRecoveryStage = stage;
		}

		/**
		 * Marks the sign as not working, reports it and, unless a pause or reset is pending,
		 * powers the panel off. If "Failsafe Behavior" is not "off", after 10 s it powers up at
		 * 9600, handshakes, sets the normal VLED level, sends a mask disabling VLEDs of flagged
		 * strings, then every 2 s uploads and displays a fixed per-type pattern on all detected
		 * rows for 5 minutes before powering off. With "off" it waits 5 minutes dark. Both end by
		 * powering on, resetting the panel and clearing the error state, unless test mode or a
		 * reprogramming cancellation cuts it short.
		 */
		private void doFailSafe()
		{
			try
			{
				enterNonPausableSection();
				
                byte[] patternV7CC = { 0x00,0x00,0x18,0x18,0x00,0x00 };			// pattern for 7CC modules
                byte[] patternV3G3 = { 0x00,0x00,0x00,0x00,0x01,(byte)0x80,0x01,(byte)0x80, // pattern for V3G3 modules
                                       0x00,0x00,0x00,0x00 };
                byte[] patternV4G3 = { 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,	// pattern for V4G3 modules
                                       0x03,(byte)0xc0,0x03,(byte)0xc0,0x03,(byte)0xc0,0x03,(byte)0xc0, 
                                       0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00 };
				byte[] patternV4CCG3 = { 0x00,0x00,0x18,0x18,0x00,0x00 };			// pattern for V4CCG3 modules
				
				if(testMode)
				{
					// Do nothing.
				}
				else
				{
					workingPerfectly = false;
					signUnreachable = true;

					displayDriver.signWorkingPerfectly(false);
					
					synchronized(pauseLock)
					{
						if(pauseErrorChecking || resetSignCommunications)
							return;
					}

					Log.info(LOG_ID, "Entering failsafe.");
					enteringFailsafe();
					setSignOn(false);
					
					if(!"off".equals(InformationDaemon.getConfiguration("Failsafe Behavior")))
					{
						// Wait 10 seconds before engaging the new failsafe behavior.
						retryLoop:
						for(int j=0; ; j++)
						{
							// j counts one-second sleeps, so this branch runs on the eleventh
							// pass, about 10 s after power-off.
							if(j >= 10)
							{
								Log.info(LOG_ID, "New failsafe behavior, engaging power relay and sending packets.");
								try
								{
									SerialLink.setSignPowerWithoutReset(stringNumber, true);
									
									operatingBitrate(9600);
									serialLink.setSpeed(9600);
									sleeep(3000);
									clearIncoming(2, 0);
									
									for(int b=0; b<10; b++)
									{
										// If the user requested for the failsafe to be cancelled, try to accomodate the user.
										if(cancelFailsafeForModuleReprogramming)
										{
											leavingFailsafe();
											return;
										}
										
										byte packet = (byte)'Z'; // Handshake byte.
										serialLink.transmitData(new byte[] { packet });
										
										try 
										{
											readPacket(inputBuffer, (byte)0, 1, 0);										
											break; // Success!
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
									inputBuffer.clear();
									
									// '5' (0x35) with 0 is the same normal-VLED command
									// setVledNormal sends.
									int vledDisableCommand = 0;

									inputBuffer.put((byte)'5');
									inputBuffer.put((byte)vledDisableCommand);
									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									
									for(int k=0; k<5; k++)
									{
										try
										{
											readPacket( inputBuffer, (byte)'A', 1, 0);
											// success!
											break;
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
									
									// Disable VLEDs if needed
									vledDisableCommand = 0;
									// Bit i is set for string i with errors: strings 0 and 2
									// flagged give 0x05.
									for(int i = 0; i < 8; i++)
									{
										boolean vledErrors = stringHasVledErrorsFromPfd[i] || stringHasVledErrorsFromVledLevels[i];
										int mask = vledErrors ? 0x01 : 0x00;
										vledDisableCommand |= mask << i;
									}

									Log.info(LOG_ID, "VLED disable mask %02x", vledDisableCommand);
									inputBuffer.clear();
									inputBuffer.put((byte)'@');
									inputBuffer.put((byte)vledDisableCommand);
									finishPacket(inputBuffer);
									transmitPacket(inputBuffer); 

									for(int k=0; k<5; k++)
									{
										try
										{
											readPacket( inputBuffer, (byte)'@', 1, 0);
											// success!
											break;
										}
										catch(Exception | Error ex)
										{
											// Try again.
										}
									}
								}
								catch(Exception ex)
								{
									Log.error(LOG_ID, ex);
								}
								
								// Keep sending the failsafe packets for 5 minutes.
	                            long failsafe_start = System.nanoTime();
								do
								{
									// 300000000000 ns is 5 minutes of failsafe display.
									if((System.nanoTime() - failsafe_start) >= 300000000000L)
									{
										SerialLink.setSignPowerWithoutReset(stringNumber, false);
										
										synchronized(errorLock)
										{
											try
											{
												errorLock.wait(1000);
												if(!cancelFailsafeForModuleReprogramming)
													break retryLoop;
												leavingFailsafe();
											}
											catch(Exception | Error ex)
											{
												Log.error(LOG_ID, ex);
												break retryLoop;
											}
										}
										return;
									}
									
									double pwmDutyCycle = 0.0;
									try
									{
										double[] polynomialConstants = getIntensityPolynomialCoefficients();
										pwmDutyCycle = evaluatePolynomial(polynomialConstants, displayIntensity);
										pwmDutyCycle = normalizeDutyCycle(pwmDutyCycle);
									}
									catch(NumberFormatException ex)
									{
										Log.error(LOG_ID, "Intensity Polynomial improperly formatted: ", ex);
									}
									
									// Write PDO data.
									byte[] pattern = patternV7CC;
									if(moduleType == 0)
									{
										pattern = patternV7CC;
									}
									else if (moduleType == 1)
									{
										pattern = patternV3G3;
									}
									else if (moduleType == 2)
									{
										pattern = patternV4G3;
									}
									else if (moduleType == 3)
									{
										pattern = patternV4CCG3;
									}
									
									inputBuffer.clear();
									inputBuffer.put((byte)'2');		
									put24(inputBuffer,0);

									// Here we are going to send a generic pdo data.
							        inputBuffer.putShort((short)(detectedModulesPerRow * pattern.length));
                                    // One cache row of repeated patterns at address 0; every
                                    // stream below points at it.
                                    for ( int i = 0 ; i < detectedModulesPerRow ; ++i )
                                    {
                                    	inputBuffer.put(pattern);
                                    }

									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									
									inputBuffer.clear();
									inputBuffer.put((byte)'4');	
									
									// Intensity comes from the last setDisplayIntensity value
									// through the polynomial, clamped to 0..1.
									inputBuffer.putShort((short)(0xffff * pwmDutyCycle));
									
									inputBuffer.put((byte)detectedStringCount);
									
									for(int i=0; i<detectedStringCount; i++)
                                    {
										put24(inputBuffer,0);
										inputBuffer.put((byte)(detectedModuleCounts[i] * bytesPerModule));
                                    }

									finishPacket(inputBuffer);
									transmitPacket(inputBuffer);
									synchronized (errorLock) {
										try {
											errorLock.wait(2000);
											if (cancelFailsafeForModuleReprogramming) {// make sure that this wait hasn't been interrupted because the user wants to update software.
												leavingFailsafe();
												return;
											}
										} catch (Exception | Error ex) {
											Log.error(LOG_ID, ex);
										}
									}
								}
								while(!testMode);
								
								Log.info(LOG_ID, "Leaving failsafe prematurely (testMode==%b, pauseErrorChecking=%b)", testMode, pauseErrorChecking);
								leavingFailsafe();
								return;
							}
							
							if(cancelFailsafeForModuleReprogramming)
							{
								leavingFailsafe();
								return;
							}
							
							sleeep(1000);
						}
						
						Log.info(LOG_ID, "inputThread.error: completing stage 2 and restoring power to the sign panel.");
						
						// Return Power to sign.
						setSignOn(true);
						sleeep(3000);
						
						leavingFailsafe();
						
						resetSignPanel();
			
						recentErrors = 0;
						setErrorRecoveryStage(0);
						
						Log.info(LOG_ID, "doFailSafe() signUnreachable = false");
	                    signUnreachable = false;
	                    needToRunDynamicPfd = false;
                        
	                    clearVledErrors();
					}
					else
					{
						if(PRINT_DEBUG_INFO > 0)
							Log.info(LOG_ID, "Old failsafe behavior, sleeping for 5 minutes.");
						Log.info(LOG_ID, "");
						
						synchronized(errorLock)
						{
							try
							{
								errorLock.wait(300000);
								if(cancelFailsafeForModuleReprogramming)
								{
									leavingFailsafe();
									return;
								}
							}
							catch(Exception ex)
							{
							}
						}
						if(testMode)
						{
							Log.info(LOG_ID, "Leaving failsafe prematurely (testMode==%b, pauseErrorChecking=%b)", testMode, pauseErrorChecking);
							leavingFailsafe();
							return;
						}
						
						Log.info(LOG_ID, "inputThread.error: completing stage 2 and restoring power to the sign panel.");
						
						// Return Power to sign.
						setSignOn(true);
						sleeep(3000);
						
						leavingFailsafe();
						
						resetSignPanel();
			
						recentErrors = 0;
						setErrorRecoveryStage(0);
						
						Log.info(LOG_ID, "doFailSafe() signUnreachable = false");
	                    signUnreachable = false;
	                    needToRunDynamicPfd = false;
                        
	                    clearVledErrors();
                        return;
					}
	            }
			}
			catch(InputThreadPausedException ex)
			{
				
			}
			finally
			{
				leaveNonPausableSection();
			}
		}

		 
		 /**
		  * After 32 display responses, a line-error rate above a quarter lowers maxBitrate one
		  * step and forces a panel reset. Above 256 responses with errors under 1/32, below
		  * signMaxBitRate, it raises the rate one step, unless downgrades are at least 8 and not
		  * below a quarter of upgrades. Each change clears the counts. Example: 40 responses, 12
		  * errors (more than 10) at 57600 → target 38400.
		  */
		 private void commStatisticsHaveChanged(){
		 	if(!resetSignCommunications && signOn && !testMode && (lineErrors>=32 || drawPacketsReceivedCount>=32)){
					if(drawPacketsReceivedCount>=32){
				 		int current=bitRate;
						if(current>9600 && lineErrors > drawPacketsReceivedCount>>2){
							bitrateDowngrades++;

							maxBitrate=scaleBackBitrate(current);
							resetSignCommunications=true;
							Log.info(LOG_ID, "ErrorThread.commStatisticsHaveChanged: after "+drawPacketsReceivedCount+" draw packets and "+lineErrors+ " errors, downgrading bitrate to "+maxBitrate);
							resetLineCounts();
						}

						if(current<signMaxBitRate && drawPacketsReceivedCount>256 && lineErrors<drawPacketsReceivedCount>>5 && (bitrateDowngrades < 8 || bitrateDowngrades<bitrateUpgrades >>2)){
							bitrateUpgrades++;

							maxBitrate=scaleUpBitrate(current, signMaxBitRate);
							resetSignCommunications=true;
							resetLineCounts();
							Log.info(LOG_ID, "ErrorThread.commStatisticsHaveChanged: after "+drawPacketsReceivedCount+" draw packets and "+lineErrors+ " errors, upgrading bitrate to "+maxBitrate);
						}
						// Upgrade and downgrade history is forgotten after more than 86400
						// responses in one counting period.
						if(drawPacketsReceivedCount>86400){
								bitrateUpgrades=0;
								bitrateDowngrades=0;
						}

						if(drawPacketsReceivedCount>1<<30 || lineErrors>1<<30){
								// keep the counters from overflowing
								drawPacketsReceivedCount=0;
								lineErrors=0;
						}
					}
				}
		 }

	}
	/**
	 * doFailSafe waits on this monitor; pause() and unpause() notify it so a waiting failsafe
	 * wakes early.
	 */
	private final Object errorLock = new Object();

	/**
	 * Indexed by module number 0..255: failure counts persisted as "VLED Errors", and whether the
	 * module is currently above its failed-pixel threshold.
	 */
	public int[] vledErrorCountMap = new int[256];
	public boolean[] powerSupplyErrorMap = new boolean[256];
	
	/**
	 * Built once by getCharacterCells and returned on later calls.
	 */
	private Rectangle[][] characterCells = null;
	
	/**
	 * Lets only the first VLED level report after clearVledErrors set the level flags.
	 */
	private boolean isFirstVled = true;
	/**
	 * One flag per string, at most eight, from the pixel failure report and from VLED levels
	 * respectively; failsafe disables VLEDs for strings flagged by either.
	 */
	private boolean[] stringHasVledErrorsFromPfd = new boolean[8];
	private boolean[] stringHasVledErrorsFromVledLevels = new boolean[8];

		/**
		 * An interrupt ends the sleep early and is swallowed, so the thread's interrupt status is
		 * left cleared.
		 */
		private static void sleeep(long msec){
				try{
						Thread.sleep(msec);
					}catch(InterruptedException e1){
					}
			}
		
		/**
		 * The rate the link is currently set to, as last recorded by operatingBitrate.
		 */
		@Override
		public int getCurrentBitrate(){
				return bitRate;
		}

	@Override
	public boolean isCharacterCell()
	{
		// module types 0 and 3 are laid out in character cells
		return moduleType == 0 || moduleType == 3;
	}

	/**
	 * One 5x7 rectangle per module, one pixel in from the module's corner, computed once and
	 * cached; rows match getRowCount. Example: 6x9 modules give cells at x = 1, 7, 13, … and y =
	 * 1, 10, 19, ….
	 */
	@Override
	public Rectangle[][] getCharacterCells()
	{
		if ( !isCharacterCell() )
			return new Rectangle[0][0];

		if ( characterCells != null )
			return characterCells;

		int chars_per_line = modulesPerRow;
		int y = 1;
		int lines = getRowCount();
		Rectangle[][]rectangles = new Rectangle[lines][chars_per_line];

		for ( int i = 0; i < lines; i++ )
		{
			int x = 1;
			int c = 0;
			while ( x < signWidth )
			{
				Rectangle r = new Rectangle( y, i, x, c );
				r.x = x;
				r.y = y;
				r.width = 5;
				r.height = 7;

				rectangles[i][c] = r;

				x += moduleWidth;
				c++;
			}
			y += moduleHeight;
		}

		this.characterCells = rectangles;
		return rectangles;
	}

	@Override
	public int getStringNumber()
	{
		return stringNumber;
	}

	/**
	 * Indices of strings flagged from VLED levels, space-separated: flags on 1 and 3 give "1 3".
	 */
	private String getVledLevelErrorRows()
	{
		StringBuilder result = new StringBuilder();
		boolean first=true;
		for(int i=0;i<stringHasVledErrorsFromVledLevels.length;i++){
			if(stringHasVledErrorsFromVledLevels[i]){
				if(!first){
					result.append(" ");
				}else{
					first=false;
				}
				result.append(i);
			}
		}
		
		return result.toString();
	}

	/**
	 * Rows stored with modules but detected with none or beyond the detected rows: stored {8, 8,
	 * 8} with detected {8, 0} give "1 2".
	 */
	private String getMissingRows()
	{
		StringBuilder result = new StringBuilder();
		boolean first=true;
		for(int i = 0; i < moduleCounts.length; i++){
			int detectedModuleCount = i < detectedModuleCounts.length ? detectedModuleCounts[i] : 0;
			if(detectedModuleCount == 0 && moduleCounts[i] != 0){
				if(!first){
					result.append(" ");
				}else{
					first=false;
				}
				result.append( i );
			}
		}
		
		return result.toString();

	}

	/**
	 * Doubly linked queue of cache blocks, oldest first.
	 */
	class DisplayCacheBlockQueue {
		/**
		 * head is the oldest registered block and the first to be evicted; tail is the newest.
		 */
		DisplayCacheBlockQueueReference head;
		DisplayCacheBlockQueueReference tail;

		/**
		 * Appends a new reference as the newest block.
		 */
		DisplayCacheBlockQueueReference add(int address) {
			DisplayCacheBlockQueueReference newNode = new DisplayCacheBlockQueueReference(address);
			if (tail == null) {
				tail = newNode;
				head = newNode;
			} else {
				tail.next = newNode;
				newNode.prev = tail;
				tail = newNode;
			}
			return newNode;
		}

		/**
		 * Unlinks a node from anywhere in the queue and marks it invalid, so frames holding it
		 * upload that row again.
		 */
		void remove(DisplayCacheBlockQueueReference node) {
			if (node == null) return;
			if (node == head) {
				head = node.next;
			}
			if (node == tail) {
				tail = node.prev;
			}
			if (node.prev != null) {
				node.prev.next = node.next;
			}
			if (node.next != null) {
				node.next.prev = node.prev;
			}
			node.valid = false;
			node.prev = null;
			node.next = null;
		}

		/**
		 * Pops the oldest node, marking it invalid; returns null on an empty queue.
		 */
		DisplayCacheBlockQueueReference remove() {
			DisplayCacheBlockQueueReference removedNode = head;
			if (head != null) {
				head = head.next;
				if (head != null) {
					head.prev = null;
				}
				removedNode.valid = false;
				removedNode.prev = null;
				removedNode.next = null;
			}
			if (head == null) {
				tail = null;
			}
			return removedNode;
		}

		/**
		 * Invalidates every node, so every frame's cached rows are uploaded again.
		 */
		void clear() {
			while (head != null) {
				DisplayCacheBlockQueueReference removedNode = head;
				head = head.next;
				removedNode.valid = false;
				removedNode.prev = null;
				removedNode.next = null;
			}
			tail = null;
		}
	}

	/**
	 * Tracks the used and free display memory blocks; when no block is free, the oldest registered block is reused.
	 */
	class DisplayCache {
		/**
		 * blocks holds the addresses in use, oldest first; freeBlocks is sorted, so the lowest
		 * free address is used first.
		 */
		private final DisplayCacheBlockQueue blocks;
		private final TreeSet<Integer> freeBlocks;
		private final int cacheSize;
		private final int blockSize;
		/**
		 * This is just a dummy reference that doesn't register with the block queue since it is just a placeholder for a blank block.
		 */
		private final DisplayCacheBlockQueueReference blankBlock = new DisplayCacheBlockQueueReference(0xFFffff);

		/**
		 * blockSize is one row of encoded modules; the free list is filled at once.
		 */
		DisplayCache(int cacheSize, int blockSize) {
			blocks = new DisplayCacheBlockQueue();
			freeBlocks = new TreeSet<>();
			this.cacheSize = cacheSize;
			this.blockSize = blockSize;
			initializeFreeBlocks();
		}

		/**
		 * cacheSize/blockSize whole blocks at multiples of blockSize: 1024 bytes with 24-byte rows
		 * give 42 blocks at 0, 24, …, 984.
		 */
		private void initializeFreeBlocks() {
			for (int i = 0; i < cacheSize/ blockSize; i++) {
				int address = i* blockSize;
				freeBlocks.add(address);
			}
		}

		public void reset() {
			Log.info(LOG_ID, "resetting display cache");
			blocks.clear();
			freeBlocks.clear();
			initializeFreeBlocks();
		}

		/**
		 * Lowest free address; with none free, the oldest registered block is evicted (its
		 * reference turns invalid) and its address returned. The address stays free until register
		 * claims it.
		 */
		public int getNextFreeOffset() {
			if (freeBlocks.isEmpty()) {
				// need to find a previously used block to remove
				DisplayCacheBlockQueueReference removedNode = blocks.remove();
				freeBlocks.add(removedNode.address);
			}
			return freeBlocks.iterator().next();
		}

		/**
		 * Invalid references and the blank placeholder are left alone; any other is unlinked and
		 * its address freed.
		 */
		public void invalidate(DisplayCacheBlockQueueReference node) {
			if (!node.valid) return;
			if (node.address == 0xFFffff) return; // don't invalidate the blank block
			blocks.remove(node);
			freeBlocks.add(node.address);
		}

		/**
		 * Claims the address and queues it as the newest block.
		 */
		public DisplayCacheBlockQueueReference register(int address) {
			freeBlocks.remove(address);
			return blocks.add(address);
		}

		/**
		 * Shared placeholder with address 0xFFFFFF, never queued, so it is neither evicted nor
		 * freed.
		 */
		public DisplayCacheBlockQueueReference registerBlank() {
			return blankBlock;
		}
	}
}
