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

final public class StringDriverGenThree extends StringDriver {
	
	
	private static final class CrcFailedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CrcFailedException()
		{
			super();
		}
	}
	

	private static class PacketTooLongException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public PacketTooLongException(
				Exception e)
		{
			super(e);
		}
	}

	
	private static class UnexpectedEndOfPacketException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public UnexpectedEndOfPacketException()
		{
			super();
		}
	}

	
	private final EncodedByteReader encodedByteReader;
	
	private final int stringNumber;
	
	private volatile SerialLink serialLink;
	
	final private InputThread inputThread;
	
	private volatile boolean signOn = false;
	
	private int moduleType;

	private int stringCount;
	private int modulesPerRow;

	private volatile int maxBitrate;
	private int firstRow;
	private int lastRow;
	private int signMaxBitRate = 9600;
	private static final int ABSOLUTE_MAX_BITRATE = FileUtils.slurpInt("/etc/max_sign_panel_baud_rate", 9600);
	private int signWidth;
	private int signHeight;

	private int bytesPerModule;
	
	public static volatile double extendedRuntimeMaxBrightness = 144.0 / 255.0;

	private int cacheArea;

	private boolean pixelFailureDetection;

	private int[] moduleCounts;

	private final ByteBuffer driverBuffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
	
	private DisplayCache displayCache;

	private int ledColor;

	private byte[] extraData = null; // extra information sent inside the sign_description packet.
	
	
	// These are the module counts as we last detected them.
	private volatile boolean stringCountsChanged = false; // indicates that the string counts we last detected differ from what we had been
														  // configured with.
	private volatile int detectedStringCount = 0;
	private volatile int[] detectedModuleCounts = new int[8];
	private volatile int detectedModulesPerRow = 0;
	
	/**
	 * This reads the rest of a packet whose type byte is already at index 0. The number of bytes
	 * read depends on the type. Every type that is recognised ends with a CRC check. An unknown
	 * type throws IllegalArgumentException before any check is made.
	 */
	private void readPacketData(TimedPacketReader packetReader) throws TimeoutException, CrcFailedException, PacketTooLongException, UnexpectedEndOfPacketException
	{
		ByteBuffer packet = packetReader.getBuffer();

		byte packetType = packet.get(0);

		switch(packetType) {

		case (byte)0xF2:  // debug packet
			// no length is given, so keep reading until the end of the packet
			try {
				// This loop ends only when the reader throws UnexpectedEndOfPacketException. That
				// exception is caught and taken as the end of the data.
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
				// The stream length is the byte just read, at position minus 1, which is the
				// second byte of the two-byte header. It is read as a signed byte.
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

	private void configureFromSignDescriptionPacket(ByteBuffer buffer)
	{
		int extraDataStartPosition = buffer.position();
		// The fields read below start at byte 21 of the packet. The entry position is saved first
		// because it marks where the extra data begins.
		buffer.position(21);

		moduleType = protocolModuleTypeToModuleType(buffer.get() & 0xFF);

		ledColor = buffer.get() & 0xFF;

		pixelFailureDetection = (buffer.get() & 0xFF) == 1;
		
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
		// The detected counts array is always sized to the byte read here. A count of zero leaves
		// it empty, and the loops over it are skipped.
		detectedModuleCounts = new int[detectedStringCount];
		
		// Reads one detected module count per detected row. This step and the stored-count loop
		// below advance the buffer position, so later fields are found by reading in order. They
		// are not at fixed offsets.
		for (int i = 0; i < detectedStringCount; ++i) {
			detectedModuleCounts[i] = buffer.get() & 0xFF;
		}

		stringCount = buffer.get() & 0xFF;

		moduleCounts = new int[stringCount];
	
		for (int i = 0; i < stringCount; ++i) {
			moduleCounts[i] = buffer.get() & 0xFF;
		}

		detectedModulesPerRow = 0;
		
		for(int i = 0; i < detectedStringCount; ++i) {
			if (detectedModuleCounts[i] > detectedModulesPerRow) {
				detectedModulesPerRow = detectedModuleCounts[i];
			}
		}
		
		// When the user has never explicitly set the module counts, we use what we detect.
		setConfigurationModuleCountsDetected(detectedStringCount, detectedModuleCounts);
		setConfigurationModuleCountsStored(stringCount, moduleCounts);
		
		// When the sign stores no counts, the detected layout becomes the working one. Both fields
		// then share the same array, so the clamp to 32 below changes the detected counts too.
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
		
		if (stringCount != detectedStringCount) {
			stringCountsChanged = true;
		}
		
		modulesPerRow = 0;
		firstRow = -1;
		lastRow = -1;

		// This loop finds the widest row and the first and last non-empty rows. Example: counts
		// 0,4,5,0 give modulesPerRow 5, firstRow 1 and lastRow 2. When every row is empty,
		// firstRow and lastRow stay -1.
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
		
		cacheArea = buffer.getInt();

		signMaxBitRate = buffer.getInt();

		// This copies every byte from where the buffer stood on entry up to the field just read.
		// The packet is kept so that it can be handed back through getExtraData. The read-only
		// slice leaves the caller's buffer position unchanged.
		saveExtraData( ((ByteBuffer)buffer.asReadOnlyBuffer().position(extraDataStartPosition).limit(buffer.position())).slice() );

		// A rate above 9600 was set earlier, so it is capped by both the sign's limit and the file
		// limit. Otherwise the smaller of those two limits is used. Example: with maxBitrate
		// 115200, a sign limit of 57600 and a file limit of 9600, the result is 9600.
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
		// The handshake is tried at most 10 times. Any failure to read a SIGN_DESCRIPTION_OLD
		// packet is logged and the next attempt is made.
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

			// Success requires at least one row that has modules. A sign description where every
			// count is zero counts as a failure.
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

	private void saveExtraData(ByteBuffer extraDataBuffer)
	{
		if (extraDataBuffer.hasRemaining()) {
			extraData = new byte[extraDataBuffer.remaining()];
			extraDataBuffer.get(extraData);
		}
	}

	public byte[] getExtraData() {
		return extraData;
	}
	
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
	
	private void createCharacterCellPFDMask()
	{
		// we wrap around the panel create the mask
		byte[] pixel_mask = new byte[(signWidth*signHeight + 3) & ~3];  

		int x = 0;
		int y = 0;

		for(int i = 0; i < pixel_mask.length; ++i)
		{
			int module_y = y % moduleHeight;
			// This compares module_y with moduleWidth, not moduleHeight. Rows for which the test
			// fails are fully set to 1.
			if (module_y != 0 && module_y != moduleWidth) {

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
			// Four mask entries become one hex digit, with the first entry as the lowest bit.
			// Example: 1,0,0,1 gives 9.
			sb.append(Integer.toHexString(m[i] + (m[i+1] << 1) + (m[i+2] << 2) + (m[i+3] << 3)));
		}

		try {
			InformationDaemon.setConfiguration("PFD Mask", sb.toString());
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	@Override
	public void startInputThread() {}

	private void configFromInfo(StringDriverSetupInfo info) {
		Integer newModuleType = stringTypeToModuleType(info.type);
		
		if (newModuleType == null) {
			Log.warn(LOG_ID, "unrecognized module type %d", info.type);
		}
		else {
			moduleType = newModuleType;
			setConfigurationModuleType(moduleType);
		}
		
		// Every module type handled here uses 6x9 modules, except type 2, which uses 12x9. An
		// unknown type falls back to type 0.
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
		// Stored extra data is read as a sign description. If it is missing or fails to parse, the
		// geometry is built from the given width and height instead.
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
			// Each dimension is at least one module. Example: a height of 20 with modules 9 high
			// gives 2 rows. A width of 5 with modules 6 wide gives 1 module per row.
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
			
	public StringDriverGenThree(StringDriverSetupInfo info) {
	
		stringNumber = info.port;
		
		LOG_ID = "STRING3[" + stringNumber + "]";
		
		driverSupportsDynamicPixelFailureDetectionIntervals = true;
		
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

		// The sizes must be worked out before the display cache is built, because bytesPerModule
		// sets the cache row size.
		calculateSizes();

		// we don't know yet how many rows are configured.  We will when
		// we query the sign.

		displayCache = new DisplayCache(cacheArea, modulesPerRow * bytesPerModule);
		
		// now we create a pixel failure mask for the panel if it's character cell
		if(isCharacterCell()) {
			createCharacterCellPFDMask();
		}
		
		signOn = false;
		
		// switch the sign power off
		SerialLink.setSignPowerWithoutReset(stringNumber, false);

	}
	
	/* Probes the given string for a next-generation device. */ 
	public static boolean isNextGenDeviceConnected(int stringNumber) {
		
		Log.info("STRING3", "isNextGenDeviceConnected()");
		ByteBuffer buffer = ByteBuffer.wrap(new byte[4096]).order(ByteOrder.LITTLE_ENDIAN);
		SerialLink serialLink = new SerialLink(stringNumber);
		EncodedByteReader encodedByteReader = new EncodedByteReader(serialLink);
		Watchdog.checkIn(0);
		
		try {
			// Probing happens at 9600 baud, after a reset and a 3 second wait. Stale input is then
			// cleared.
			serialLink.setSpeed(9600);
		} catch (IOException ex) {
			Log.error("STRING3", ex);
		}
		
		// reset the device
		serialLink.resetSign();
		
		// a 3 second sleep is apparently necessary, otherwise we never get any packets.
		sleeep(3000);
		
		clearIncoming(serialLink, 0, 10);
		
		boolean foundPacket = false;
		boolean isPacketValid = false;
				
		SolartechCRC32 crcCalculator = new SolartechCRC32();
		
		// There are up to 50 handshake rounds. Each round gets a new packet reader with a fresh
		// timeout.
		for(int i = 0; i < 50; ++i) { 
			Log.info("STRING3", "sending handshake");
			buffer.clear();
			buffer.put((byte)'!');
			finishPacket(buffer, crcCalculator);
			transmitPacket(buffer,serialLink);
						
			// a new packetReader created on each round.
			TimedPacketReader packetReader = new TimedPacketReader(encodedByteReader, buffer, 0, 70);
			
			try {
				
				Log.info("STRING3", "looking for packet");
				
				while (true) {
					buffer.clear();
					packetReader.readPacketId();
					
					// A 0x22 packet ends the round. It returns true only when its 10 following
					// bytes pass the CRC check. Any other packet is skipped, and debug packets are
					// logged.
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
		
		return isPacketValid;
	}

}
