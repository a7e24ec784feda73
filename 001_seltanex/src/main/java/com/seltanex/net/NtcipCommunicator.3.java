package com.seltanex.net;

import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class NtcipCommunicator extends MessageBoardCommunicator {

	NtcipObjectDefinitions ntcipObjs;

	protected NtcipQuirks quirks = new NtcipQuirks();

	/**
	 * Retrieve the information for an individual graphic from the sign.
	 * 
	 * @param graphicsIndex index of the graphic in the NTCIP graphics table.
	 * @return graphics package containing the graphic's information.
	 */
	public GraphicsInfoPackage getGraphicInfo(int graphicsIndex) throws IOException {
		// -12345 is the value getNumGraphics returns when the sign does not support the graphics
		// count, so graphics are treated as unavailable and no table read is attempted.
		if (getNumGraphics() == -12345) {
			return null;
		}
		try {
			ArrayList<Object> graphicsTableInfo = get(ntcipObjs.graphicTable(graphicsIndex));
			return new GraphicsInfoPackage(graphicsTableInfo);
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}

	/**
	 * Retrieves the number of graphics stored on this sign.
	 * 
	 * @return integer representing the NTCIP protocol's representation of the
	 *         number of graphics.
	 */
	public int getNumGraphics() throws IOException {
		// Returns -12345 when the object is unsupported; getGraphicInfo checks for that exact
		// value.
		try {
			return (int) get(ntcipObjs.numGraphics);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Falls back to 1 when the sign does not support the color scheme object.
	 */
	public int getColorScheme() throws IOException {
		try {
			return (int) get(ntcipObjs.colorScheme);
		} catch (UnsupportedObjectException e) {
			return 1;
		}
	}

	public int getActivateMsgErr() throws IOException {
		try {
			return (int) get(ntcipObjs.activateMsgErr);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * Retrieves from the sign the number of illumination brightness levels.
	 * 
	 * @return number of brightness levels.
	 */
	public int getNumIllumBrightLevels() throws IOException {
		try {
			return (int) get(ntcipObjs.numIllumBrightLvl);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/*
	 * Returns the maximum number of characters per font as reported by the sign,
	 * or 0 if the object is unsupported.
	 */
	public int getMaxCharsPerFont() throws IOException {
		try {
			return (int) get(ntcipObjs.maxCharactersPerFont);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * Information for one character of a font, as held in the NTCIP character
	 * table.
	 */
	public class CharInfoPackage {
		public int num;
		public int width;
		public String bitmap;

		public CharInfoPackage(int num, int width, String bitmap) {
			this.num = num;
			this.width = width;
			this.bitmap = bitmap;
		}

		/**
		 * Expects the character table row in order: number, width, bitmap; a shorter list throws
		 * an index exception.
		 */
		public CharInfoPackage(ArrayList<Object> arrList) {
			this.num = (int) arrList.get(0);
			this.width = (int) arrList.get(1);
			this.bitmap = arrList.get(2).toString();
		}

		@Override
		public String toString() {
			return String.format("Number: " + num + " | Width: " + width + " | Bitmap: " + bitmap);
		}
	}

	public CharInfoPackage getCharInfo(int fontIndex, int charIndex) throws IOException {
		try {
			return new CharInfoPackage(get(ntcipObjs.charTable(fontIndex, charIndex)));
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}

	/**
	 * Fetch an individual font from the sign
	 * 
	 */
	public FontInfoPackage getFontInfo(int fontIndex) throws IOException {
		try {
			// A font row with an empty name is treated as an unused slot and reported as null, the
			// same as an unsupported font table.
			FontInfoPackage f = new FontInfoPackage(get(ntcipObjs.fontTable(fontIndex)));
			return f.name.isEmpty() ? null : f;
		} catch (UnsupportedObjectException e) {
			logError(e.getMessage());
			return null;
		}
	}

	/**
	 * Retrieves and returns the community name from the sign.
	 * 
	 * @return community name as a String.
	 */
	public String getCommunityName() throws IOException {
		try {
			return get(ntcipObjs.communityName).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	public int getStdTimeZone() throws IOException {
		try {
			return (int) get(ntcipObjs.stdTimeZone);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * This method returns a list of supported multi tags provided by the NTCIP
	 * protocol. Tags are returned as their short form representations.
	 * 
	 * @return list of supported tags.
	 * @throws IOException
	 */
	public String[] getSupportedMultiTags(boolean graphicsSupported) throws IOException {
		try {
			String[] strings = { "cb", "cf", "fl", "fo", "gn", "hc", "jl", "jp", "ms", "mv", "nl", "np", "pt", "sc",
					"f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12", "f13", "tr", "cr", "pb",
					"unk1", "unk2" };

			Object o = get(ntcipObjs.supportedMultiTags);
			String s = o.toString();

			if (!s.isEmpty()) {

				// The sign reports the bitmap as colon-separated hex byte pairs, so a string of n
				// bytes has 3n-1 characters; (length+1)/3 recovers n. For "c0:01" that is (5+1)/3
				// = 2 bytes.
				byte[] dest = new byte[(s.length() + 1) / 3]; // Destination byte array.
				int i = 0;
				for (String s2 : s.split(":")) {
					byte b = (byte) Integer.parseInt(s2, 16);
					dest[i++] = b;
				}

				int[] bits = new int[dest.length * 8]; // Byte array converted to int array for each bit.
				for (int j = 0; j < bits.length; j++) {
					// Bits are read most significant first within each byte: bit j lives in byte
					// j/8 at position 7-(j%8). For byte 0xC0 this yields 1,1,0,0,0,0,0,0, so "cb"
					// and "cf" are marked supported.
					int val = (dest[j >> 3] >> (7 - (j & 7))) & 1;
					bits[j] = val;
				}

				// Bit j maps to strings[j], so the order of that array must match the bit order
				// the sign uses. A set bit beyond the 32 names raises an index exception, which
				// the generic catch below turns into an empty result.
				ArrayList<String> supportedTags = new ArrayList<String>();
				// Populate the list of supported tags.
				for (int j = 0; j < bits.length; j++)
					if (bits[j] == 1)
						supportedTags.add(strings[j]);
				// "g" is not taken from the bitmap; it is added only on the caller's word that
				// graphics are supported.
				if (graphicsSupported) {
					supportedTags.add("g");
				}

				String[] allTags = new String[supportedTags.size()];

				for (int j = 0; j < allTags.length; j++)
					allTags[j] = supportedTags.get(j);

				return allTags;
			}

			return new String[0];
		} catch (UnsupportedObjectException e) {
			// Return empty if the sign doesn't report supported multitags
			return new String[0];
		} catch (IOException e) {
			// IOException is rethrown before the generic catch so communication failures still
			// reach the caller instead of being logged and turned into an empty list.
			throw new IOException(e);
		} catch (Exception e) {
			logError("Something happened in our processing of the supported MULTI tag string: " + e);
			return new String[0];
		}
	}

	/**
	 * Retrieves and return the graphic block size.
	 * 
	 * @return graphic block size.
	 */
	public int getGraphicBlockSize() throws IOException {
		try {
			return (int) get(ntcipObjs.graphicBlockSize);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves and returns the maximum graphics size.
	 * 
	 * @return maximum graphics size.
	 */
	public int getMaxGraphicSize() throws IOException {
		try {
			return (int) get(ntcipObjs.maxGraphicsSize);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the maximum number of graphics the sign can store.
	 * 
	 * @return maximum number of graphics.
	 */
	public int getMaxNumGraphics() throws IOException {
		try {
			return (int) get(ntcipObjs.maxNumGraphics);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the sign's illumination control mode.
	 * 
	 * @return illumination control value.
	 */
	public int getIllumControl() throws IOException {
		// Falls back to 2 when the sign does not support the illumination control object.
		try {
			return (int) get(ntcipObjs.illumCtrl);
		} catch (UnsupportedObjectException e) {
			return 2;
		}
	}

	/**
	 * Retrieves the default justification of pages, from the range of values
	 * specified in NTCIP.
	 * 
	 * @return integer representing the default page justification.
	 */
	public int getDefaultPageJustif() throws IOException {
		try {
			int value = (int) get(ntcipObjs.defaultPageJustification);
			// A reported value of 1 is replaced with 3, the same value used when the object is
			// unsupported, so callers never see 1.
			if (value == 1) {
				logInfo(
						"OVERWRITING A DEFAULT VALUE: The sign returned 1 for page justification. Storing the default value (3).");
				value = 3;
			}

			return value;
		} catch (UnsupportedObjectException e) {
			logInfo(
					"OVERWRITING A DEFAULT VALUE: The sign does not support the page justification object. Storing the default value (3).");
			return 3;
		}
	}

	/**
	 * Retrieves the default justification of lines, from the range of values
	 * specified in NTCIP.
	 * 
	 * @return integer representing the default line justification.
	 */
	public int getDefaultLineJustif() throws IOException {
		try {
			int value = (int) get(ntcipObjs.defaultLineJustification);
			// As with page justification, a reported 1 is replaced with 3 and callers never see 1.
			if (value == 1) {
				logInfo(
						"OVERWRITING A DEFAULT VALUE: The sign returned 1 for line justification. Storing the default value (3).");
				value = 3;
			}
			return value;
		} catch (UnsupportedObjectException e) {
			logInfo(
					"OVERWRITING A DEFAULT VALUE: The sign does not support the line justification object. Storing the default value (3).");
			return 3;
		}
	}

	/**
	 * This method retrieves from the sign the integer representation of
	 * the default font to be used.
	 * 
	 * @return index of the sign's preferred font, within the font table.
	 */
	public int getDefaultFont() throws IOException {
		try {
			return (int) get(ntcipObjs.defaultFont);
		} catch (UnsupportedObjectException e) {
			return 1;
		}
	}

	/**
	 * Retrieves the default page off time, as specified on the sign.
	 * 
	 * @return page off time.
	 */
	public int getDefaultPageOffTime() throws IOException {
		try {
			return (int) get(ntcipObjs.defaultPageOffTime);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * Retrieves the default page on time, as specified on the sign.
	 * 
	 * @return page on time.
	 */
	public int getDefaultPageOnTime() throws IOException {
		// Falls back to an on time of 30 when the object is unsupported.
		try {
			return (int) get(ntcipObjs.defaultPageOnTime);
		} catch (UnsupportedObjectException e) {
			return 30;
		}
	}

	/**
	 * Retrieves the maximum number of volatile messages allowed in the memory.
	 * 
	 * @return integer denoting the maximum number of volatile messages.
	 */
	public int getMaxNumVolatileMessages() throws IOException {
		try {
			return (int) get(ntcipObjs.maxNumVolatileMsg);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * Retrieves the maximum number of changeable messages allowed in the memory,
	 * capped by the quirks limit.
	 * 
	 * @return integer denoting the maximum number of changeable messages.
	 */
	public int getMaxNumChangeMessages() throws IOException {
		try {
			// The sign's reported count is capped by the quirks limit, so the result never exceeds
			// quirks.getMaxChangeMsgLimit().
			return Math.min((int) get(ntcipObjs.maxNumChangeMsg), quirks.getMaxChangeMsgLimit());
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}

	/**
	 * Retrieves the sign's width from the sign.
	 * 
	 * @return sign width in pixels.
	 */
	public int getSignWidthPx() throws IOException {
		try {
			return (int) get(ntcipObjs.signWidthPx);
		} catch (UnsupportedObjectException e) {
			logError("NOTE: This sign width (px) object unsupported. Storing as default (0)");
			return 0;
		}
	}

	/**
	 * Retrieves the sign's height from the sign.
	 * 
	 * @return sign height in pixels.
	 */
	public int getSignHeightPx() throws IOException {
		try {
			return (int) get(ntcipObjs.signHeightPx);
		} catch (UnsupportedObjectException e) {
			logError("NOTE: This sign height (px) object unsupported. Storing as default (0)");
			return 0;
		}
	}

	/**
	 * Returns the value of the sign's NTCIP sign type object. Uses the override in
	 * the quirks object if that exists.
	 * 
	 * @return integer representing the sign type.
	 */
	public int getSignType() throws IOException {
		int signType;
		// A non-zero quirks sign type overrides the sign, and the sign is then not queried at all;
		// 0 means no override.
		if (quirks != null && quirks.getSignType() != 0)
			signType = quirks.getSignType();

		else
			try {
				signType = (int) get(ntcipObjs.signType);
			} catch (UnsupportedObjectException e) {
				// 134 falls to the full matrix case in getSignTypeConstant and
				// getSignTypePrettyPrinted.
				signType = 134;
				logError("NOTE: Sign type object unsupported. Storing as default (full matrix)");
			}
		return signType;
	}

	public boolean testing = false;

	/**
	 * This method returns the sign type as a String constant.
	 * 
	 * @param useDefaultInfo if true, the stored default info is used (full matrix
	 *                       until basicDefInfo is done) instead of querying the
	 *                       sign.
	 * @return String version (linematrix, fullmatrix, or charcell) of the sign type.
	 */
	public String getSignTypeConstant(boolean useDefaultInfo) throws IOException {
		int signType;
		if (useDefaultInfo) {
			// Until basicDefInfo completes, defaultInfo may not be set, so 134 (full matrix) is
			// used instead of reading it.
			if (!basicDefInfo.isDone())
				signType = 134;
			else
				signType = defaultInfo.signType;
		} else
			signType = getSignType();

		// The plain and portable codes map to the same constant: 4 and 132 to character cell, 5
		// and 133 to line matrix; every other code is treated as full matrix.
		switch (signType) {
		case 4:
		case 132:
		{
			return "charcell";
		}
		case 5:
		case 133:
		{
			return "linematrix";
		}
		default:
		{
			// Default to full matrix.
			return "fullmatrix";
		}
		}
	}

	private String getSignTypePrettyPrinted() throws IOException {

		String signString;
		switch (getSignType()) {
		case 1: // Other
			signString = "Other (refer to device manual)";
			break;
		case 2: // Blank-out sign
			signString = "Blank-Out Sign";
			break;
		case 3: // Changeable Message Sign.
			signString = "Changeable Message Sign";
			break;
		case 4: // Character matrix
			signString = "Variable Message Sign - Character Matrix Setup";
			break;
		case 5: // Line matrix
			signString = "Variable Message Sign, Line Matrix Setup";
			break;
		case 6: // Full matrix
			signString = "Variable Message Sign, Full Matrix Setup";
			break;
		case 129: // Portable, other
			signString = "Portable, Other (refer to device manual)";
			break;
		case 130: // Portable, blank-out
			signString = "Portable Blank-Out Sign";
			break;
		case 131: // Portable, CMS
			signString = "Portable Changeable Message Sign";
			break;
		case 132: // Portable, Character matrix
			signString = "Portable Variable Message Sign - Character Matrix Setup";
			break;
		case 133: // Portable, Line matrix
			signString = "Portable Variable Message Sign, Line Matrix Setup";
			break;
		case 134: // Portable, Full matrix
			signString = "Portable Variable Message Sign, Full Matrix Setup";
			break;
		default:
			signString = "Unknown";
		}

		return signString;
	}

	/**
	 * Retrieves and returns the pixel test activation value.
	 * 
	 * @return pixel test activation value.
	 */
	public int getPixTestActiv() throws IOException {
		try {
			return (int) get(ntcipObjs.pixTestActivation);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the number of rows in the pixel failure table.
	 * 
	 * @return number of rows in the pixel failure table.
	 */
	public int getNumRowsPixFailTable() throws IOException {
		try {
			return (int) get(ntcipObjs.numRowsPixFailTable);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the number of free bytes in the volatile memory.
	 * 
	 * @return number of free bytes in the volatile memory.
	 */
	public int getFreeBytesVolatileMemory() throws IOException {
		try {
			return (int) get(ntcipObjs.freeBytesVolatileMem);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the number of free bytes in the changeable memory.
	 * 
	 * @return number of free bytes in the changeable memory.
	 */
	public int getFreeBytesChangeMemory() throws IOException {
		try {
			return (int) get(ntcipObjs.freeBytesChangeMem);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieve the illumination light output reported by the sign.
	 * 
	 * @return light output value.
	 */
	public int getStatIllumLightOut() throws IOException {
		try {
			return (int) get(ntcipObjs.illumLightOutput);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieve the maximum photocell level for the sign.
	 * 
	 * @return maximum photocell level.
	 */
	public int getMaxIllumPhotoLvl() throws IOException {
		try {
			return (int) get(ntcipObjs.maxIllumPhotocellLvl);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/*
	 * Returns the sign's system uptime, or -12345 if unsupported.
	 */
	public long getSysUptime() throws IOException {
		try {
			return (long) get(ntcipObjs.sysUptime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	private boolean gpsFieldsUnsupported = false;

	/**
	 * Retrieves the sign's GPS position (latitude/longitude).
	 * 
	 * @return GPS position, or a no-fix position (-1000, -1000) if unavailable.
	 */
	public GpsPosition getPosition() throws IOException {
		// Once one read returns -12345 for either coordinate, later calls return the no-fix
		// position without asking the sign again.
		if (gpsFieldsUnsupported) {
			return new GpsPosition(-1000, -1000, 0);
		}
		try {

			int rawLat = (int) get(ntcipObjs.gpsPositionLatitude);
			int rawLon = (int) get(ntcipObjs.gpsPositionLongitude);

			if (rawLat == -12345 || rawLon == -12345) {
				gpsFieldsUnsupported = true;
			}

			// Raw values are in millionths of a degree; for example 45123456 becomes 45.123456.
			double latitude = rawLat / 1000000.0;
			double longitude = rawLon / 1000000.0;
			double uncertainty = quirks.getUncertainty();

			// Out-of-range coordinates or the -12345 marker give a no-fix position of (-1000,
			// -1000); the uncertainty of 20015086.79602057 is set for that case.
			if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180 || rawLat == -12345
					|| rawLon == -12345) {
				logInfo("Setting GPS position as no fix.");
				latitude = -1000;
				longitude = -1000;
				uncertainty = 20015086.79602057;
			}

			return new GpsPosition(latitude, longitude, uncertainty);

		} catch (UnsupportedObjectException e) {
			// An unsupported GPS object returns no-fix with uncertainty 0, unlike the out-of-range
			// case above; the unsupported flag is not set here, so the sign is asked again next
			// call.
			return new GpsPosition(-1000, -1000, 0);
		}
	}

	/**
	 * Retrieves the sign's global time value.
	 * 
	 * @return global time, or -12345 if unsupported.
	 */
	public long getGlobalTime() throws IOException {
		try {
			return (long) get(ntcipObjs.globalTime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves the sign's local time value.
	 * 
	 * @return local time, or -12345 if unsupported.
	 */
	public long getLocalTime() throws IOException {
		try {
			return (long) get(ntcipObjs.localTime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * This method returns the voltage at the sign.
	 * 
	 * @return sign voltage, or -12345 if unsupported.
	 * @throws IOException
	 */
	public int getSignVolts() throws IOException {
		try {
			return (int) get(ntcipObjs.signVolts);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Returns a string representing the power source specified on the sign.
	 * 
	 * @return power source as a string.
	 */
	public String getPowerSource() throws IOException {
		try {
			// Codes outside 1 to 7 are reported as "N/A", the same as an unsupported object.
			switch ((int) get(ntcipObjs.powerSource)) {
			case 1: // other
			{
				return "Other";
			}
			case 2: // power shut OFF
			{
				return "Power shut down";
			}
			case 3: // no power
			{
				return "No sign power";
			}
			case 4: // ac line
			{
				return "AC line";
			}
			case 5: // generator
			{
				return "Generator";
			}
			case 6: // solar
			{
				return "Solar";
			}
			case 7: // battery UPS
			{
				return "Battery UPS";
			}
			default: // NA
			{
				return "N/A";
			}
			}
		} catch (UnsupportedObjectException e) {
			return "N/A";
		}
	}

	/**
	 * This method retrieves from the sign the message string currently loaded at
	 * that index in the message table.
	 * 
	 * @param memType type of memory in the message table.
	 * @param msgNum  index of the message in the message table.
	 * @return string of the message.
	 */
	public String getMsgString(int memType, int msgNum) throws IOException {
		try {
			return get(ntcipObjs.messageTable(memType, msgNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * Retrieves the temperature of the sign: the larger of the first temperature
	 * table entry and the minimum sign housing temperature.
	 * 
	 * @return temperature reported by the sign.
	 */
	public int getTemperature() throws IOException {
		try {
			// Take the larger of the two readings.
			return Math.max(
					(int) get(ntcipObjs.tempTable(1)[2]),
					(int) get(ntcipObjs.minTempSignHousing));
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * This method retrieves from the sign the beacon status for the message at msgNum
	 * of the memType message table. 
	 * 
	 * @param memType type of memory the message at msgNum is stored in.
	 * @param msgNum index of the message in the message table.
	 * @return the beacon status for the requested message.
	 */
	public int getBeaconStatus(int memType, int msgNum) throws IOException {
		try {
			return (int) get(ntcipObjs.messageTable(memType, msgNum)[5]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * This method retrieves the owner of the message at slot msgNum in the memType message table.
	 * 
	 * @param memType The memory the message is stored in
	 * @param msgNum The index of the message
	 * @return The owner of the message, or an empty string if unsupported.
	 * @throws IOException If there is a communications error
	 */
	public String getMsgOwner(int memType, int msgNum) throws IOException {
		try {
			return get(ntcipObjs.messageTable(memType, msgNum)[3]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * This method checks the status of a font on the sign.
	 * 
	 * @param fontNum position in the font table of the desired font.
	 * @return status code of the requested font.
	 * 
	 */
	public int getFontStatus(int fontNum) throws IOException {
		try {
			return (int) get(ntcipObjs.fontTable(fontNum)[7]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * This method returns the information on where the user's message is from.
	 * 
	 * @return String stating where the last message from the user was from.
	 */
	public String getMessageTableSource() throws IOException {
		try {
			return get(ntcipObjs.msgTableSource).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * This method retrieves the desired font's name.
	 * 
	 * @param fontNum position in the font table of the desired font.
	 * @return name of the font as a String.
	 */
	public String getFontName(int fontNum) throws IOException {
		try {
			return get(ntcipObjs.fontTable(fontNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * This method retrieves the pixel height of all of the characters in the font.
	 * 
	 * @param fontNum
	 * @return height in pixels.
	 */
	public int getFontHeight(int fontNum) throws IOException {
		try {
			return (int) get(ntcipObjs.fontTable(fontNum)[3]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * This method retrieves the bitmap of the character of the desired font.
	 * 
	 * @param ascii character int value.
	 * @return bitmap hex string.
	 */
	public String getCharBitmap(int fontIndex, int ascii) throws IOException {
		try {
			return get(ntcipObjs.charTable(fontIndex, ascii)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * This method retrieves the width of the character of the desired font.
	 * 
	 * @param ascii character int value.
	 * @return width of the character, in pixels.
	 */
	public int getCharWidth(int fontIndex, int ascii) throws IOException {
		try {
			return (int) get(ntcipObjs.charTable(fontIndex, ascii)[1]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Retrieves message status from the message table for a specific message.
	 * 
	 * @param msgMemType
	 * @param msgNum
	 * @return Message status object code
	 * @throws IOException
	 */
	public int getMsgStatus(int msgMemType, int msgNum) throws IOException {
		try {
			return (int) get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Returns the status of a graphic item.
	 * 
	 * @param index of graphic whose status should be returned.
	 * @return status code of the graphic.
	 */
	public int getGraphicStatus(int index) throws IOException {
		try {
			return (int) get(ntcipObjs.graphicTable(index)[9]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}

	/**
	 * Returns the bitmap hexstring block at blockIndex within a graphics bitmap.
	 * 
	 * @param graphicNum number in NTCIP graphics table.
	 * @param blockIndex deviceGraph index
	 * @return String representing the graphic hexstring at the indicated block.
	 */
	private String getGraphicBitmapBlock(int graphicNum, int blockIndex) throws IOException {
		try {
			return get(ntcipObjs.graphicsBitmapTable(graphicNum, blockIndex)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}

	/**
	 * This method is used by the diagnostics to report the sign access setup.
	 * 
	 * @return String describing the access ways to interact with the sign.
	 * @throws IOException
	 */
	private String getSignAccess() throws IOException {
		try {

			// The value is treated as a bit set: 1 is Other, 2 Walk-in, 4 Rear, 8 Front, and each
			// case lists the bits set in it; 11 = 8+2+1 gives "Front, Walk-in, Other".
			switch ((int) get(ntcipObjs.signAccess)) {
			// Other/False
			case 1: {
				return "Other";
			}
			// Walk-in/False;
			case 2: {
				return "Walk-in";
			}
			case 3: {
				return "Other, Walk-in";
			}
			// Rear/False.
			case 4: {
				return "Rear";
			}
			case 5: {
				return "Rear, Other";
			}
			case 6: {
				return "Rear, Walk-in";
			}
			case 7: {
				return "Rear, Walk-in, Other";
			}
			// Front/False
			case 8: {
				return "Front";
			}
			case 9: {
				return "Front, Other";
			}
			case 10: {
				return "Front, Walk-in";
			}
			case 11: {
				return "Front, Walk-in, Other";
			}
			case 12: {
				return "Front, Rear";
			}
			case 13: {
				return "Front, Rear, Other";
			}
			case 14: {
				return "Front, Rear, Walk-in";
			}
			case 15: {
				return "Front, Rear, Walk-in, Other";
			}
			default: {
				return "Unknown";
			}
			}
		} catch (UnsupportedObjectException e) {
			// Unsupported by this sign; not logged.
		}
		return "Unknown";
	}

	/**
	 * This method is used for testing without a valid Ntcip controller to query for information. 
	 * 
	 * @return true 
	 */
	public boolean testSetup() {
		// Completing basicDefInfo here lets getSignTypeConstant(true) read defaultInfo;
		// defaultInfo is set right after, so the two steps must run together.
		basicDefInfo.complete(true);
		defaultInfo = new NtcipBoardDefaultInfo();
		defaultInfo.maxChangeMsgs = 100;
		defaultInfo.maxVolatileMsgs = 100;
		return true;
	}

	NtcipBoardDefaultInfo defaultInfo;
	
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<Boolean>();

}
