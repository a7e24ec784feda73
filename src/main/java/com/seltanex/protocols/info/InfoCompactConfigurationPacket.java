/*
 * Converts a map of named unit status variables to and from a compact binary packet. On the wire
 * the packet is the type byte, a one-byte id count, one byte per id in ascending order, and then
 * one fixed-width field per id. Writing runs writePacket, which calls calculateIDs and then
 * encodePayload. Reading runs the DataInput constructor, which reads the ids, sizes the payload
 * with calculateLength and rebuilds the strings with decodePayload. The shared static tables that
 * tie names to ids, and the per-id widths, must agree across encode, decode and both
 * calculateLength methods. main round-trips single values through the encoder and decoder as a
 * self-test.
 */
package com.seltanex.protocols.info;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.MessageBoardTypes;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoCompactConfigurationPacket extends InfoPacket {

	/**
	 * First byte that writePacket emits. The DataInput constructor starts at the count byte, so
	 * whoever reads the packet must already have consumed this byte.
	 */
	public static final int PACKET_TYPE = 32;
	/**
	 * Agrees with writePacket, which rejects versions 0 to 12 and writes the packet for higher
	 * versions.
	 */
	public static final int MINIMUM_PROTOCOL_VERSION = 13;

	/**
	 * Holds the variable name to display string map. The map constructor stores the caller's map
	 * itself, and write encodes whatever it holds at the time of the call.
	 */
	public HashMap<String, String> variables;

	/**
	 * The position in this array is the byte sent for Module Type, so reordering or inserting
	 * entries changes the encoding.
	 */
	public static String MODULE_TYPES[] = {"V3", "V4", "V5", "V3 Gen2", "V4 Gen2", "V5 Gen2", "V3 HD", "V4 HD", "V6 38mm", "V6 19mm", "V3 CC", "V4 CC"};
	/**
	 * The position is the byte sent for Power Saving Mode. The decoder keeps only the low 3 bits,
	 * so indices 0 to 7 can be decoded, and any index past the end decodes as "unknown".
	 */
	public static String POWER_SAVING_MODES[] = {"off", "true", "on", "very on", "max"};

	/**
	 * Maps each variable name to its one-byte wire id. The static block fills it with the ids 0 to
	 * 23, each used once.
	 */
	public static final HashMap<String, Integer> IDS_BY_NAME = new HashMap<String, Integer>();
	/**
	 * Reverse table that encodePayload, getConfigKeys and isKnownId index by id. It is sized to
	 * the map, so it holds ids 0 to 23 and has no slot for 253 or 254.
	 */
	public static final String[] NAMES_BY_ID;
	private static final String LOG_ID = "InfoCompactConfigurationPacket";

	/**
	 * Variables that id 253 stands for, in order. Their widths add up to 42 bytes:
	 * 2+2+4+4+4+4+1+1+1+10+2+1+4+1+1.
	 */
	private static final int[] GROUP_253 = {
		0,	// Battery Voltage
		1,	// Raw Photocell Reading
		2,	// Uptime
		3,	// Current Runtime
		4,	// Lifetime Runtime
		5,	// Projected Runtime
		6,	// Temperature
		7,	// Radar Gun Is Configurable
		10,	// NTCIP Interface Status
		14,	// Location
		15,	// Compass Reading
		17,	// Adaptive Blanking Level
		18,	// Current Photocell Limits
		19,	// Flashing Beacons
		20,	// Power Source
	};

	/**
	 * Variables that id 254 stands for: the GROUP_253 set plus ids 8, 9, 11, 12, 13 and 16, one
	 * byte each. That gives 42+6 = 48 bytes.
	 */
	private static final int[] GROUP_254 = {
		0,	// Battery Voltage
		1,	// Raw Photocell Reading
		2,	// Uptime
		3,	// Current Runtime
		4,	// Lifetime Runtime
		5,	// Projected Runtime
		6,	// Temperature
		7,	// Radar Gun Is Configurable
		8,	// Radar Gun Units
		9,	// NTCIP Interface Control
		10,	// NTCIP Interface Status
		11,	// Module Row Count
		12,	// Modules Per Row
		13,	// Module Type
		14,	// Location
		15,	// Compass Reading
		16,	// Power Saving Mode
		17,	// Adaptive Blanking Level
		18,	// Current Photocell Limits
		19,	// Flashing Beacons
		20,	// Power Source
	};

	static {
		// Ids must be dense from 0 and unique. Otherwise the reversal below indexes past
		// NAMES_BY_ID, or it leaves a null slot that isKnownId treats as unknown.
		IDS_BY_NAME.put("Battery Voltage", 0);
		IDS_BY_NAME.put("Raw Photocell Reading", 1);
		IDS_BY_NAME.put("Uptime", 2);
		IDS_BY_NAME.put("Current Runtime", 3);
		IDS_BY_NAME.put("Lifetime Runtime", 4);
		IDS_BY_NAME.put("Projected Runtime", 5);
		IDS_BY_NAME.put("Temperature", 6);

		IDS_BY_NAME.put("Radar Gun Is Configurable", 7);
		IDS_BY_NAME.put("Radar Gun Units", 8);
		IDS_BY_NAME.put("NTCIP Interface Control", 9);
		IDS_BY_NAME.put("NTCIP Interface Status", 10);
		IDS_BY_NAME.put("Module Row Count", 11);
		IDS_BY_NAME.put("Modules Per Row", 12);
		IDS_BY_NAME.put("Module Type", 13);

		IDS_BY_NAME.put("Location", 14);
		IDS_BY_NAME.put("Compass Reading", 15);
		IDS_BY_NAME.put("Power Saving Mode", 16);
		IDS_BY_NAME.put("Adaptive Blanking Level", 17);
		IDS_BY_NAME.put("Current Photocell Limits", 18);
		IDS_BY_NAME.put("Flashing Beacons", 19);
		IDS_BY_NAME.put("Power Source", 20);
		IDS_BY_NAME.put("Librarian Revision", 21);
		IDS_BY_NAME.put("SolarNet Unit ID", 22);
		IDS_BY_NAME.put("MB_TYPE", 23);

		//Reverse lookup of the IDS_BY_NAME map
		NAMES_BY_ID = new String[IDS_BY_NAME.size()];
		// Each name is written into the slot for its id, so iteration order over the HashMap does
		// not matter.
		for(String id : IDS_BY_NAME.keySet())
			NAMES_BY_ID[IDS_BY_NAME.get(id)] = id;
	}

	/**
	 * Byte width per id for ids 0 to 21, the same values calculateLength uses for those ids.
	 */
	public static int[] LENGTHS_BY_ID = {
		2,		//	"Battery Voltage"
		2,		//	"Raw Photocell Reading"
		4,		//	"Uptime"
		4,		//	"Current Runtime"
		4,		//	"Lifetime Runtime"
		4,		//	"Projected Runtime"
		1,		//	"Temperature"

		1,		//	"Radar Gun Is Configurable"
		1,		//	"Radar Gun Units"
		1,		//	"NTCIP Interface Control"
		1,		//	"NTCIP Interface Status"
		1,		//	"Module Row Count"
		1,		//  "Modules Per Row"
		1,		//	"Module Type"

		10,		//	"Location"
		2,		//	"Compass Reading"
		1,		//	"Power Saving Mode"
		1,		//	"Adaptive Blanking Level"
		4,		//	"Current Photocell Limits"
		1,		//	"Flashing Beacons"
		1,		//	"Power Source"
		4,		//	"Librarian Revision"
	};

	public static final String[] CONGLOMERATION_255 = {
		"Battery Voltage",
		"Raw Photocell Reading",
		"Uptime",
		"Current Runtime",
		"Lifetime Runtime",
		"Projected Runtime",
		"Temperature",
		//---
		"Radar Gun Is Configurable",
		"Radar Gun Units",
		"Radar Gun Units",
		"NTCIP Interface Control",
		"NTCIP Interface Status",
		//---
		"Module Row Count",
		"Modules Per Row",
		"Module Type",
		"Location",
		"Compass Reading",
		"Power Saving Mode",
		"Adaptive Blanking Level",
		"Current Photocell Limits",
		"Flashing Beacons",
		"Power Source",
	};

	/**
	 * Names the same variables, in the same order, as GROUP_253.
	 */
	public static final String[] CONGLOMERATION_254 = {
		"Battery Voltage",
		"Raw Photocell Reading",
		"Uptime",
		"Current Runtime",
		"Lifetime Runtime",
		"Projected Runtime",
		"Temperature",
		//---
		"Radar Gun Is Configurable",
		"NTCIP Interface Status",
		"Location",
		"Compass Reading",
		"Adaptive Blanking Level",
		"Current Photocell Limits",
		"Flashing Beacons",
		"Power Source",
	};

	/**
	 * Builds an outgoing packet. The map is kept by reference, so later changes to it show up when
	 * write is called.
	 */
	public InfoCompactConfigurationPacket(HashMap<String,String> variables) {
		this.variables = variables;
	}

	/**
	 * Reads the count byte, then that many id bytes, then exactly the payload width those ids
	 * need. The packet type byte is not read here.
	 */
	public InfoCompactConfigurationPacket(DataInput in) throws IOException {
		// Read as unsigned, so up to 255 ids can be listed.
		int count = in.readUnsignedByte();

		int[] ids = new int[count];

		variables = new HashMap<String, String>(count);

		//Load the ids in the payload
		for(int i = 0; i < count; i++)
			ids[i] = in.readUnsignedByte();

		//Read the new payload data given the correct id's
		count = calculateLength(ids);
		// Unknown ids add nothing to the length, so a payload from a sender with more ids than
		// this code knows comes up short for the fields after them.
		byte[] payload = new byte[count];

		// Blocks until the whole payload is read. If the stream ends first, readFully throws
		// EOFException.
		in.readFully(payload);

		//Decode the bytes into forms we can use (the old form)
		try {
			// The result replaces the empty map created above.
			variables = decodePayload(ids, payload, null);
		}
		catch(IndexOutOfBoundsException ex) {
			// Direct array reads past the end of a short payload throw
			// ArrayIndexOutOfBoundsException, which is turned into an IOException here so callers
			// only handle stream errors.
			throw new IOException("malformed compact configuration payload", ex);
		}
	}

	/**
	 * Bounds-checked table read. Any byte outside the table yields "unknown" rather than throwing
	 * while decoding.
	 */
	private static String lookup(String[] table, int index) {
		if(index < 0 || index >= table.length)
			return "unknown";
		return table[index];
	}

	public HashMap<String,String> getVariables() {
		return variables;
	}

	/**
	 * Delegates to the static writer so a packet can also be written from a bare map without
	 * building an object.
	 */
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, variables);
	}

	/**
	 * Writes the type byte, the id count, the sorted ids, and then the fields in the same order as
	 * the ids.
	 */
	public static void writePacket(DataOutput out, int protocolVersion, HashMap<String,String> variables) throws IOException {
		// Every version from 0 to 12 is rejected. Every other value, including 13 and above, takes
		// the default branch.
		switch(protocolVersion) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				throw new UnsupportedOperationException("the compact configuration packet is not supported on protocol versions less than 8");
			default:
				out.writeByte(PACKET_TYPE);
				// Starts empty, so a failure in calculateIDs still leads to a count of 0, no id
				// bytes and an empty payload.
				int[] ids = new int[0];

				// The type byte was already written before this try, so whatever happens here, the
				// count byte must follow it to keep the packet readable.
				try {
					ids = calculateIDs(variables);
				}
				catch(Exception ex) {
					Log.error(LOG_ID, "Failed to calculate variable ids", ex);
				}
				finally {
					out.writeByte(ids.length); //This is really required whether we successfully calculate an empty array or an exception occurs!
				}

				// Each id fits one byte, since ids come from IDS_BY_NAME and are at most 23.
				for(int i : ids)
					out.writeByte(i);

				// Uses the same id array and order as the header so the reader can recompute every
				// field's offset.
				encodePayload(variables, ids, out);
		}
	}

	/**
	 * Double dispatch: the handler receives this packet through its compact configuration
	 * callback.
	 */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.compactConfigurationPacket(this);
	}

	/**
	 * Returns false for names without an id. Below protocol version 15, only ids up to 20 pass, so
	 * "Librarian Revision", "SolarNet Unit ID" and "MB_TYPE" are refused.
	 */
	public static boolean isConfigVariableSupported(String variable, InfoProtocol protocol) {
		//Check if it exists first before retrieving.
		if(!IDS_BY_NAME.containsKey(variable))
			return false;

		int id = IDS_BY_NAME.get(variable);
		// The protocol's version is read on every call rather than cached.
		int version = protocol.getProtocolVersion();

		//If our protocol doesn't support V15, then refuse to send unsupported config ids
		if(version < 15) {
			return id <= 20 || id >= 253;
		}

		//The supplied version is at least 15 so we can assume the rest of our variables are supported
		return true;
	}


	/**
	 * Writes one field per id, in the order given, using the widths of calculateLength. Each
	 * branch also writes its full width when the value is unusable, so later fields keep their
	 * offsets.
	 */
	public static final void encodePayload(HashMap<String, String> variables, int[] ids, DataOutput out) throws IOException {
		for(int id : ids) {
			// The value is found by the name of the id. For a name missing from the map this is
			// null, and the parse calls below then throw.
			String value = variables.get(NAMES_BY_ID[id]);

			switch (id) {
			case 0: //Battery voltage
				// Volts are sent as hundredths in 16 bits, truncated toward zero. For example,
				// "12.5" becomes 1250, which decodes back to 12.5.
				out.writeShort((int)(Double.parseDouble(value)*100.0));
				break;
			case 1: //Raw Photocell reading
				// Only the low 16 bits are sent, and the decoder reads them unsigned, so only
				// values from 0 to 65535 come back unchanged.
				out.writeShort(Integer.parseInt(value));
				break;
			case 2: //Uptime
				// Only "N days N hours N minutes" matches; any other text is sent as 0 so the
				// payload keeps its 4 bytes. Example: 38 days 16 hours 32 minutes =
				// 3283200 + 57600 + 1920 = 3342720 seconds.
				int uptime = 0;
				try {
					Pattern p = Pattern.compile("(\\d+) days\\s+(\\d+) hours\\s+(\\d+) minutes");
					Matcher m = p.matcher(value);
					if(m.matches())
						uptime = (Integer.parseInt(m.group(1)) * 86400) + (Integer.parseInt(m.group(2)) * 3600) + (Integer.parseInt(m.group(3)) * 60);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				out.writeInt(uptime);
				break;
			case 3: //Runtime Current
			case 4: //Runtime Lifetime
				// Sent as a plain 32-bit integer and decoded back to the same decimal text.
				out.writeInt(Integer.parseInt(value));
				break;
			case 5: //Projected Runtime
				// The infinity sign is sent as Integer.MAX_VALUE, the one value the decoder turns
				// back into the sign.
				if("\u221e".equals(value))
					out.writeInt(Integer.MAX_VALUE);
				else {
					try {
						// Only the number before the first space is used, so "17 days" and "17"
						// both send 17 * 1440 = 24480 minutes.
						int pos = value.indexOf(' ');
						if(pos == -1)
							out.writeInt((int)(Double.parseDouble(value)*(24*60)));
						else {
							out.writeInt((int)(Double.parseDouble(value.substring(0,pos))*(24*60)));
						}
					}
					catch(Exception ex) {
						// For text that is not a number, -1 is sent. The decoder divides by 1440
						// with integer division, so this comes back as "0".
						out.writeInt(-1);
					}
				}
				break;
			case 6: //Temperature
				// Stored as the value minus 60 in one signed byte. For example, "-20" becomes -80,
				// and the decoder adds 60 back. Only values from -68 to 187 round-trip.
				out.writeByte((int) (Double.parseDouble(value)-60));
				break;
			case 7: //Radar Gun Is Configurable
				// Any text other than "YES" is sent as 0, which decodes as "NO".
				out.writeByte("YES".equals(value) ? 1 : 0);
				break;
			case 8: //Radar Gun Units
				// Any text other than "KPH" is sent as 0, which decodes as "MPH".
				out.writeByte("KPH".equals(value) ? 1 : 0);
				break;
			case 9: //NTCIP Interface Control
				// The codes match the decoder's table {"disabled", "on", "off"}, so any other text
				// decodes as "disabled".
				if("on".equals(value)) {
					out.writeByte(1);
				}
				else if("off".equals(value)) {
					out.writeByte(2);
				}
				else
					out.writeByte(0);
				break;
			case 10: //NTCIP Interface Status
				// Any text other than "active" is sent as 0 ("inactive").
				if("active".equals(value))
					out.write(1);
				else
					out.write(0);
				break;
			case 11: //Module Row Count
				// writeByte keeps only the low 8 bits of the parsed number.
				out.writeByte(Integer.parseInt(value));
				break;
			case 12: //Modules Per row
				out.writeByte(Integer.parseInt(value));
				break;
			case 13: //Module Type
				// Declared here and reused by the Power Saving Mode branch, since every case
				// shares one switch scope.
				boolean written = false;
				for(int i = 0; i < MODULE_TYPES.length; i++) {
					if(MODULE_TYPES[i].equals(value)) {
						out.writeByte(i);
						written = true;
						break;
					}
				}
				// A name that is not in MODULE_TYPES is sent as index 3.
				if(!written)
					out.write(3);
				break;
			case 14: //GPS Position
				// lat and lon are degrees, and uncertainty is scaled down by 1000 before it is
				// stored.
				GpsPosition p = GpsPosition.parseInfoDaemonVariable(value);
				// No lock is sent as -1 for both coordinates. The decoder treats a latitude of -1
				// as lock quality 0.
				if(p.lockQuality <= 0) {
					out.writeInt(-1);
					out.writeInt(-1);
				}
				else {
					// Rounded, so a position that came from microdegrees keeps its exact value.
					out.writeInt((int)Math.round(p.lat*1.0e6));
					// Microdegrees fit in an int. For example, 45.123456 becomes 45123456.
					out.writeInt((int)Math.round(p.lon*1.0e6));
				}
				// The last 2 of the field's 10 bytes hold uncertainty/1000 as a half-precision
				// float. Large uncertainties therefore come back rounded to that format's 11-bit
				// precision.
				byte[] buf = new byte[]{0,0};
				FileUtils.storeHalfPrecisionFloat(p.uncertainty/1000.0d, buf, 0);
				out.write(buf);
				break;
			case 15: //Compass Reading
				// Missing headings are sent as 0xFFFF, the value the decoder turns into "No
				// Heading".
				if(!"No Heading".equals(value) && !"".equals(value) && !"N/A".equals(value)) {
					try {
						// Whole degrees times ten. For example, "359" is sent as 3590. A
						// fractional text such as "45.5" fails to parse and falls through to the
						// 0xFFFF marker.
						out.writeShort(Integer.parseInt(value)*10);
					}
					catch(Exception ex) {
						Log.error(LOG_ID, ex);
						out.writeShort(0xFFFF);
					}
				}
				else {
					out.writeShort(0xFFFF);
				}
				break;
			case 16: //Power Saving Mode
				written = false;
				// Reuses the flag declared in the Module Type branch. It must be reset here
				// because the earlier branch may have set it.
				for(int i = 0; i < POWER_SAVING_MODES.length; i++) {
					if(POWER_SAVING_MODES[i].equals(value)) {
						written = true;
						out.writeByte(i);
						break;
					}
				}
				// An unmapped mode is logged and sent as 0, which decodes as "off".
				if(!written) {
					Log.error(LOG_ID, "Unable to map %s for config variable %d", value, id);
					out.writeByte(0);
				}
				break;
			case 17: //Adaptive Blanking Level
				out.writeByte(Integer.parseInt(value));
				break;
			case 18: // Current Photocell limits
				// A negative low limit or text without a dash would break the split below, so
				// these are sent as two zero shorts.
				if("".equals(value) || "N/A".equals(value) || value.startsWith("-") || value.indexOf('-') == -1) {
					out.writeShort(0);
					out.writeShort(0);
				}
				else {
					// For example, "12 - 23" splits on the dash, and the trimmed parts send 12 and
					// 23. The decoder rebuilds them with " - " between.
					String[] l = value.split("-");
					out.writeShort(Integer.parseInt(l[0].trim()));
					out.writeShort(Integer.parseInt(l[1].trim()));
				}
				break;
			case 19: //Flashing Beacons
				if("on".equals(value))
					out.writeByte(1);
				else
					out.writeByte(0);
				break;
			case 20: // Power Source
				// 255 and 254 are reserved for battery and solar. Voltages are capped below them.
				if("battery".equals(value)) {
					out.writeByte(255);
				}
				else if("solar".equals(value)) {
					out.writeByte(254);
				}
				else {
					// Reads the number between '(' and 'V', e.g. "acLine (120V)" gives 120, capped
					// at 253 so it never collides with the battery and solar codes. On a parse
					// failure 0 is written so the payload keeps its byte.
					int volts = 0;
					try {
						int openParen = value.indexOf('(');
						int closeV = value.indexOf('V', openParen);
						volts = Math.min(Integer.parseInt(value.substring(openParen+1, closeV)), 253);
					}
					catch(Exception | Error ex) {
						Log.error(LOG_ID, ex);
					}
					out.writeByte(volts);
				}
				break;
			case 21: //Librarian revision
				// Empty text is sent as 0, which decodes as "0" rather than as empty text.
				if("".equals(value))
					out.writeInt(0);
				else {
					// Parsed as a long so hex values above 7fffffff still fit. For example,
					// "8fffffff" keeps its low 32 bits, and the decoder masks them back to
					// unsigned.
					out.writeInt((int)(Long.parseLong(value, 16) & 0xFFFFFFFFL));
				}
				break;

			case 22: //SolarNet Unit ID
				// A null value is not equal to "", so it goes to the else branch, where the length
				// check below sends six zero bytes.
				if("".equals(value)) {
					out.writeInt(0);
					out.writeShort(0);
				}
				else {
					int len = value != null ? value.length() : 0;
					// Only the last six characters are used. For example, "0012AB34" sends
					// "12AB34".
					int offset = Math.max(0, len-6);

					// One hex digit per byte. "04A8C9" becomes 0,4,10,8,12,9. Text shorter than
					// six characters is followed by zero bytes, and a digit that fails to parse is
					// sent as 0.
					for(int i = 0; i < 6; i++) {
						try {
							if(i < len)
								out.writeByte(Integer.parseInt(value.substring(offset+i, offset+i+1), 16));
							else {
								out.writeByte(0);
							}
						}
						catch(Exception ex) {
							Log.error(LOG_ID, ex);
							out.writeByte(0);
						}
					}
				}
				break;
			case 23:
				// One byte whose value comes from MessageBoardTypes.encodeType.
				out.writeByte(MessageBoardTypes.encodeType(value));
				break;
			// Group ids recurse over their member ids and, as the encoder is written, write their
			// fields in member order.
			case 253:
				encodePayload(variables, GROUP_253, out);
				break;
			case 254:
				encodePayload(variables, GROUP_254, out);
				break;
			// Unknown ids write nothing, matching the zero width calculateLength gives them.
			default:
				break;
			}
		}
	}

	/**
	 * Reads fields in id order from a running offset. The map argument may be an existing map to
	 * add to, or null for a new one.
	 */
	public static final HashMap<String,String> decodePayload(int[] ids, byte[] payload, HashMap<String, String> map) {
		if(map == null)
			map = new HashMap<String,String>(20);

		// Each case advances pos by the width calculateLength gives its id. If any case were off,
		// every later field would be read from the wrong offset.
		int pos = 0;
		for(int id : ids) {
			switch(id) {
				case 0: //Battery voltage
					// Unsigned big-endian 16 bits divided by 100, so values from 0 to 655.35 are
					// possible.
					map.put("Battery Voltage", Double.toString(((payload[pos] & 0xFF)<<8 | (payload[pos+1] & 0xFF)) / 100.0d));
					pos += 2;
					break;
				case 1: //Raw Photocell reading
					map.put("Raw Photocell Reading", Integer.toString((payload[pos] & 0xFF)<<8 | (payload[pos+1] & 0xFF)));
					pos += 2;
					break;
				case 2: //Uptime
					int uptime = Utilities.parseInt(payload, pos, true);
					// Seconds are split into days, hours and minutes, and leftover seconds are
					// dropped. For example, 3342720 gives 38 days, 16 hours, 32 minutes.
					map.put("Uptime", String.format("%d days %d hours %d minutes", uptime/86400, uptime/3600%24, uptime/60%60));
					pos += 4;
					break;
				case 3: //Runtime Current
					int runtime = Utilities.parseInt(payload, pos, true);
					map.put("Current Runtime", Integer.toString(runtime));
					pos += 4;
					break;
				case 4: //Runtime Lifetime
					runtime = Utilities.parseInt(payload, pos, true);
					map.put("Lifetime Runtime", Integer.toString(runtime));
					pos += 4;
					break;
				case 5: //Projected Runtime
					runtime = Utilities.parseInt(payload, pos, true);
					// Only the exact MAX_VALUE marker becomes the infinity sign. Other values are
					// minutes turned into whole days, e.g. 24480/1440 = 17.
					if(runtime < Integer.MAX_VALUE)
						map.put("Projected Runtime", Integer.toString(runtime/(24*60)));
					else
						map.put("Projected Runtime", "\u221e");
					pos += 4;
					break;
				case 6: //Temperature
					// The byte is read signed, so stored values from -128 to 127 become -68 to
					// 187.
					int tempF = payload[pos] + 60;
					map.put("Temperature", Integer.toString(tempF));
					pos += 1;
					break;
				case 7: //Radar Gun Is configurable
					// Only bit 0 is tested, so any odd byte means "YES".
					boolean conf = (payload[pos] & 0x01) == 0x01;
					map.put("Radar Gun Is Configurable", conf ? "YES" : "NO");
					pos += 1;
					break;
				case 8: //Radar Gun Units
					String[] units = {"MPH", "KPH"};
					// The byte is masked to unsigned before lookup, so high values give "unknown"
					// and are never treated as negative indices.
					map.put("Radar Gun Units", lookup(units, payload[pos] & 0xFF));
					pos ++;
					break;
				case 9: //NTCIP Interface Control
					// The array is replaced, not edited, because the units variable is shared
					// across cases in this switch.
					units = new String[]{"disabled", "on", "off"};
					map.put("NTCIP Interface Control", lookup(units, payload[pos] & 0xFF));
					pos ++;
					break;

				case 10: //NTCIP Interface Status
					units = new String[]{"inactive", "active"};
					map.put("NTCIP Interface Status", lookup(units, payload[pos] & 0xFF));
					pos ++;
					break;
				case 11: //Module Row Count
					map.put("Module Row Count", Integer.toString(payload[pos & 0xFF]));
					pos ++;
					break;
				case 12: //Modules Per row
					map.put("Modules Per Row", Integer.toString(payload[pos & 0xFF]));
					pos ++;
					break;
				case 13: //Module Type
					int t;
					// Bytes past the end of MODULE_TYPES decode as "unknown".
					if((t = (payload[pos] & 0xFF)) < MODULE_TYPES.length)
						map.put("Module Type", MODULE_TYPES[t]);
					else
						map.put("Module Type", "unknown");
					pos += 1;
					break;
				case 14: //Position
					int lat = Utilities.parseInt(payload, pos, true);
					int lon = Utilities.parseInt(payload, pos+4, true);
					// The half float is scaled back by 1000 and rounded to a whole number.
					int uncertainty = (int)Math.rint(FileUtils.readHalfPrecisionFloat(payload, pos+8)*1000.0);
					// A latitude of exactly -1 is the encoder's no-lock marker.
					int lockQuality = lat == -1 ? 0 : 1;
					if(lat < -500000000) //far below any real latitude scaled by 1e6, so there is no lock
						lockQuality = 0;
					map.put("Location", GpsPosition.toInfoVariable(lat/1.0e6, lon/1.0e6, uncertainty, lockQuality));
					pos += 10;
					break;
				case 15: //Compass reading
					// The reader is given the offset, and the flag set to true, as with the other
					// multi-byte fields.
					int heading = Utilities.parseShort(payload, pos, true);
					// Masked so that the 0xFFFF marker is found whether parseShort returns it as
					// 65535 or as -1.
					if((heading & 0xFFFF) == 0xFFFF)
						map.put("Compass Reading", "No Heading");
					else
						map.put("Compass Reading", Integer.toString(heading / 10));
					pos += 2;
					break;
				case 16: //Power Saving Mode
					// Only the low 3 bits index the table.
					map.put("Power Saving Mode", lookup(POWER_SAVING_MODES, payload[pos] & 0x07));
					pos += 1;
					break;
				case 17: //Adaptive Blanking Level
					// Read signed, so "-1" sent by the encoder comes back as "-1".
					map.put("Adaptive Blanking Level", Integer.toString(payload[pos]));
					pos += 1;
					break;
				case 18: //Current Photocell Limits
					// The separator matches the " - " form that the encoder splits on the dash and
					// trims.
					map.put("Current Photocell Limits", Utilities.parseShort(payload, pos, true) + " - " + Utilities.parseShort(payload, pos+2,true));
					pos += 4;
					break;
				case 19: //Flashing Beacons
					map.put("Flashing Beacons", (payload[pos] & 0x01) == 0x01 ?"on":"off");
					pos += 1;
					break;
				case 20: //Power Source
					// Any value other than the two reserved codes is shown as an AC line voltage,
					// including 0 sent after a parse failure.
					int val = payload[pos] & 0xFF;
					if(val == 0xFF)
						map.put("Power Source", "battery");
					else if(val == 0xFE)
						map.put("Power Source", "solar");
					else
						map.put("Power Source", "acLine (" + val + "V)");
					pos += 1;
					break;
				case 21: //Librarian Revision
					// Masked to an unsigned long so revisions at or above 80000000 print without a
					// sign.
					map.put("Librarian Revision", Long.toHexString(Utilities.parseInt(payload, pos, true)&0xFFFFFFFFL));
					pos += 4;
					break;
				case 22: //SolarNet Unit ID
					// Each byte holds one hex digit and becomes one character. The result is
					// upper-cased to match text such as "04A8C9".
					StringBuilder sb = new StringBuilder();
					for(int i = pos; i < pos+6; i++)
						sb.append(Integer.toHexString(payload[i]));
					// A leading zero digit is kept, because toHexString of 0 gives "0".
					map.put("SolarNet Unit ID", sb.toString().toUpperCase());
					pos += 6;
					break;
				case 23:
					map.put("MB_TYPE", MessageBoardTypes.decodeType(payload[pos]));
					pos++;
					break;
				// Group ids only advance past their 42 or 48 bytes here. Their member variables
				// are not put into the map by this method.
				case 253:
					pos += 42;
					break;
				case 254:
					pos += 48;
					break;
				// Unknown ids do not move pos, matching the zero width calculateLength gives them.
				default:
					System.out.println("Error: unrecognized compact config ID");
			}
		}

		return map;
	}

	/**
	 * Maps the map's keys to ids and drops names without an id. A null map gives no ids.
	 */
	public static final int[] calculateIDs(HashMap<String, String> variables) {
		if(variables == null)
			return new int[0];

		// Sized for the worst case of every key being known, then trimmed to the number actually
		// found.
		int[] map = new int[variables.size()];

		int pos = 0;
		for(String v : variables.keySet()) {
			if(IDS_BY_NAME.containsKey(v))
				map[pos++] = IDS_BY_NAME.get(v);
		}

		int[] ids = new int[pos];
		System.arraycopy(map, 0, ids, 0, pos);


		// Sorting makes the order independent of HashMap iteration. For example, keys
		// "Temperature", "Battery Voltage" and an unknown name give [0, 6].
		Arrays.sort(ids);

		return ids;
	}

	/**
	 * Calculates the sorted IDs of the given variable names that are supported by the protocol.
	 * Every name that is mapped to an ID is set to null in the given array.
	 *
	 * @param variables the arbitrary list of variable names
	 * @param protocol the protocol to check for variable support
	 * @return the sorted IDs of the supported variables
	 */
	public static final int[] calculateIDs(String[] variables , InfoProtocol protocol) {
		// The result has one slot per name at most. A name listed twice at different positions
		// adds its id twice.
		int[] map = new int[variables.length];

		int pos = 0;
		for(int i = 0; i < variables.length; i++) {
			String v = variables[i];

			if(isConfigVariableSupported(v, protocol)) {
				map[pos++] = IDS_BY_NAME.get(v);
				// Names left non-null afterwards are the ones this packet could not carry for this
				// protocol.
				variables[i] = null; //The name has been added.
			}
		}

		int[] ids = new int[pos];
		System.arraycopy(map, 0, ids, 0, pos);


		// Ascending order is what encodePayload and decodePayload walk, so the header and payload
		// stay aligned.
		Arrays.sort(ids);

		return ids;
	}

	/**
	 * Sums the byte width of each id. For example, [0, 6, 14] gives 2+1+10 = 13.
	 */
	public static final int calculateLength(int[] ids) {
		int count = 0;

		for(int id : ids) {
			switch(id) {
				case 0: //Battery voltage
					count += 2;
					break;
				case 1: //Raw Photocell reading
					count += 2;
					break;
				case 2: //Uptime
					count += 4;
					break;
				case 3: //Runtime Current
					count += 4;
					break;
				case 4: //Runtime Lifetime
					count += 4;
					break;
				case 5: //Projected Runtime
					count += 4;
					break;
				case 6: //Temperature
					count += 1;
					break;
				case 7: //Radar Gun is configurable
					count += 1;
					break;
				case 8: //Radar Gun Units
					count ++;
					break;
				case 9: //NTCIP Interface Control
					count ++;
					break;
				case 10: //NTCIP Interface Status
					count ++;
					break;
				case 11: //Module Row Count
					count ++;
					break;
				case 12: //Modules Per row
					count ++;
					break;
				case 13: //Module Type
					count += 1;
					break;
				case 14: //Position
					count += 10;
					break;
				case 15: //Compass reading
					count += 2;
					break;
				case 16: //Power Saving Mode
					count += 1;
					break;
				case 17: //Adaptive Blanking Level
					count += 1;
					break;
				case 18: //Current Photocell Limits
					count += 4;
					break;
				case 19: //Flashing Beacons
					count += 1;
					break;
				case 20: //Power Source
					count += 1;
					break;
				case 21: //Librarian Revision
					count += 4;
					break;
				case 22: //SolarNet Unit ID
					count += 6;
					break;
				case 23:
					count += 1; //mb type
					break;
				// Equals the sum of the GROUP_253 member widths.
				case 253:
					count += 42;
					break;
				// Equals the sum of the GROUP_254 member widths.
				case 254:
					count += 48;
					break;
				// Unknown ids count zero bytes. decodePayload likewise does not move its offset
				// for them.
				default:
					System.out.println("Error: unrecognized compact config ID");
				}
		}


		return count;
	}

	/**
	 * Sums widths by name; each width is the one calculateLength(int[]) uses for the same id.
	 */
	public static final int calculateLength(HashMap<String,String> v) {
		int count = 0;

		// Names not in the list add nothing. No name counts as a group. For example, {"Uptime",
		// "Location"} gives 4+10 = 14.
		for(String id : v.keySet()) {
			if("Battery Voltage".equals(id))
				count += 2;
			if("Raw Photocell Reading".equals(id))
				count += 2;
			if("Uptime".equals(id))
				count += 4;
			if("Current Runtime".equals(id))
				count += 4;
			if("Lifetime Runtime".equals(id))
				count += 4;
			if("Projected Runtime".equals(id))
				count += 4;
			if("Temperature".equals(id))
				count += 1;
			if("Radar Gun Is Configurable".equals(id))
				count += 1;
			if("Radar Gun Units".equals(id))
				count += 1;
			if("NTCIP Interface Control".equals(id))
				count += 1;
			if("NTCIP Interface Status".equals(id))
				count += 1;
			if("Module Row Count".equals(id))
				count += 1;
			if("Modules Per Row".equals(id))
				count += 1;
			if("Module Type".equals(id))
				count += 1;
			if("Location".equals(id))
				count += 10;
			if("Compass Reading".equals(id))
				count += 2;
			if("Power Saving Mode".equals(id))
				count += 1;
			if("Adaptive Blanking Level".equals(id))
				count += 1;
			if("Current Photocell Limits".equals(id))
				count += 4;
			if("Flashing Beacons".equals(id))
				count += 1;
			if("Power Source".equals(id))
				count += 1;
			if("Librarian Revision".equals(id))
				count += 4;
			if("SolarNet Unit ID".equals(id))
				count += 6;
			if("MB_TYPE".equals(id))
				count++;
		}

		return count;
	}

	@Override
	public String toString() {
		return variables.toString();
	}

	@Override
	public boolean equals(Object other) {

		// Also false for null, since instanceof is false for null.
		if(!( other instanceof InfoCompactConfigurationPacket ))
			return false;

		InfoCompactConfigurationPacket otherPacket = (InfoCompactConfigurationPacket) other;

		// Two packets are equal when their variable maps hold the same names and strings.
		return variables.equals(otherPacket.variables);
	}

	/**
	 * Static so callers can read the type byte without an instance.
	 */
	public static int getPacketType() {
		return PACKET_TYPE;
	}
	
	/**
	 * Turns ids into variable names, expanding 253 and 254 into the names of their groups and
	 * leaving out ids with no name. Two passes are used: one to size the array, one to fill it.
	 */
	public static String[] getConfigKeys(int[] ids) {
		int count = 0;
		// For example, [6, 253] counts 1 + 15 = 16 names.
		for(int id:ids) {
			if(id == 253)
				count+=GROUP_253.length;		
			else if(id == 254)
				count+=GROUP_254.length;		
			else if(isKnownId(id))
				count++;
		}
			
		String[] ret = new String[count];
		int i = 0;
		// Must follow the same branches as the counting loop, or i would run past or fall short of
		// ret.length.
		for(int id:ids) {
			if(id == 253)
				for(int j:GROUP_253)
					ret[i++] = NAMES_BY_ID[j];
			else if(id == 254)
				for(int j:GROUP_254)
					ret[i++] = NAMES_BY_ID[j];
			else if(isKnownId(id))
				ret[i++] = NAMES_BY_ID[id];
		}
		
		return ret;
	}

	/**
	 * An id this packet has a variable for; other ids (from a newer unit) have no name and are left out.
	 */
	private static boolean isKnownId(int id) {
		// Checks the range before indexing, so 253, 254 or larger ids never reach NAMES_BY_ID.
		return id >= 0 && id < NAMES_BY_ID.length && NAMES_BY_ID[id] != null;
	}

	/**
	 * Round-trip self-test. Each value is encoded alone, decoded, and compared as text, so
	 * decoding must rebuild the exact input string.
	 */
	public static void main(String[] args) {
		ArrayList<String[]> tests = new ArrayList<String[]>();

		tests.add(new String[] {"Battery Voltage", "9.34"});
		tests.add(new String[] {"Battery Voltage", "10.34"});
		tests.add(new String[] {"Battery Voltage", "11.34"});
		tests.add(new String[] {"Battery Voltage", "12.29"});
		tests.add(new String[] {"Battery Voltage", "12.38"});
		tests.add(new String[] {"Battery Voltage", "12.47"});
		tests.add(new String[] {"Battery Voltage", "12.56"});
		tests.add(new String[] {"Battery Voltage", "12.65"});
		tests.add(new String[] {"Battery Voltage", "12.74"});
		tests.add(new String[] {"Battery Voltage", "12.83"});
		tests.add(new String[] {"Battery Voltage", "12.92"});
		tests.add(new String[] {"Battery Voltage", "13.01"});
		tests.add(new String[] {"Battery Voltage", "13.12"});
		tests.add(new String[] {"Battery Voltage", "13.23"});
		tests.add(new String[] {"Battery Voltage", "13.34"});
		tests.add(new String[] {"Battery Voltage", "13.45"});
		tests.add(new String[] {"Battery Voltage", "13.56"});
		tests.add(new String[] {"Battery Voltage", "13.67"});
		tests.add(new String[] {"Battery Voltage", "13.78"});
		tests.add(new String[] {"Battery Voltage", "13.89"});
		tests.add(new String[] {"Battery Voltage", "13.91"});
		tests.add(new String[] {"Battery Voltage", "14.04"});
		tests.add(new String[] {"Battery Voltage", "14.12"});
		tests.add(new String[] {"Battery Voltage", "14.23"});
		tests.add(new String[] {"Battery Voltage", "15.05"});


		tests.add(new String[] {"Raw Photocell Reading", "1234"});
		tests.add(new String[] {"Uptime", "38 days 16 hours 32 minutes"});

		tests.add(new String[] {"Current Runtime", "192"});
		tests.add(new String[] {"Lifetime Runtime", "223"});
		tests.add(new String[] {"Projected Runtime", "17"});
		tests.add(new String[] {"Projected Runtime", "\u221e"});
		tests.add(new String[] {"Temperature", "-20"});
		tests.add(new String[] {"Temperature", "130"});
		tests.add(new String[] {"Temperature", "170"});
		tests.add(new String[] {"Temperature", "-40"});
		tests.add(new String[] {"Radar Gun Is Configurable", "YES"});
		tests.add(new String[] {"Radar Gun Is Configurable", "NO"});
		tests.add(new String[] {"Radar Gun Units", "MPH"});
		tests.add(new String[] {"Radar Gun Units", "KPH"});

		tests.add(new String[] {"NTCIP Interface Control", "on"});
		tests.add(new String[] {"NTCIP Interface Control", "off"});
		tests.add(new String[] {"NTCIP Interface Control", "disabled"});

		tests.add(new String[] {"NTCIP Interface Status", "inactive"});
		tests.add(new String[] {"NTCIP Interface Status", "active"});

		tests.add(new String[] {"Module Row Count", "1"});
		tests.add(new String[] {"Module Row Count", "2"});
		tests.add(new String[] {"Module Row Count", "3"});
		tests.add(new String[] {"Module Row Count", "4"});

		tests.add(new String[] {"Modules Per Row", "1"});
		tests.add(new String[] {"Modules Per Row", "2"});
		tests.add(new String[] {"Modules Per Row", "3"});
		tests.add(new String[] {"Modules Per Row", "4"});
		tests.add(new String[] {"Modules Per Row", "5"});
		tests.add(new String[] {"Modules Per Row", "6"});
		tests.add(new String[] {"Modules Per Row", "7"});
		tests.add(new String[] {"Modules Per Row", "8"});
		tests.add(new String[] {"Modules Per Row", "9"});
		tests.add(new String[] {"Modules Per Row", "10"});

		tests.add(new String[] {"Module Type", "V3"});
		tests.add(new String[] {"Module Type", "V4"});
		tests.add(new String[] {"Module Type", "V5"});
		tests.add(new String[] {"Module Type", "V3 CC"});
		tests.add(new String[] {"Module Type", "V4 CC"});
		tests.add(new String[] {"Module Type", "V3 HD"});
		tests.add(new String[] {"Module Type", "V6 19mm"});
		tests.add(new String[] {"Module Type", "V6 38mm"});
		tests.add(new String[] {"Module Type", "V4 HD"});
		tests.add(new String[] {"Module Type", "V3 Gen2"});
		tests.add(new String[] {"Module Type", "V4 Gen2"});
		tests.add(new String[] {"Module Type", "V5 Gen2"});

		tests.add(new String[] {"Compass Reading", "0"});
		tests.add(new String[] {"Compass Reading", "1"});
		tests.add(new String[] {"Compass Reading", "9"});
		tests.add(new String[] {"Compass Reading", "45"});
		tests.add(new String[] {"Compass Reading", "90"});
		tests.add(new String[] {"Compass Reading", "180"});
		tests.add(new String[] {"Compass Reading", "359"});
		tests.add(new String[] {"Compass Reading", "360"});
		tests.add(new String[] {"Compass Reading", "361"});

		tests.add(new String[] {"Power Saving Mode", "true"});
		tests.add(new String[] {"Power Saving Mode", "on"});
		tests.add(new String[] {"Power Saving Mode", "very on"});
		tests.add(new String[] {"Power Saving Mode", "max"});
		tests.add(new String[] {"Power Saving Mode", "off"});

		tests.add(new String[] {"Adaptive Blanking Level", "-1"});
		tests.add(new String[] {"Adaptive Blanking Level", "0"});
		tests.add(new String[] {"Adaptive Blanking Level", "1"});
		tests.add(new String[] {"Adaptive Blanking Level", "9"});

		tests.add(new String[] {"Current Photocell Limits", "1 - 2"});
		tests.add(new String[] {"Current Photocell Limits", "12 - 23"});
		tests.add(new String[] {"Current Photocell Limits", "123 - 234"});
		tests.add(new String[] {"Current Photocell Limits", "1234 - 2345"});

		tests.add(new String[] {"Flashing Beacons", "on"});
		tests.add(new String[] {"Flashing Beacons", "off"});

		tests.add(new String[] {"Power Source", "battery"});
		tests.add(new String[] {"Power Source", "solar"});
		tests.add(new String[] {"Power Source", "acLine (37V)"});
		tests.add(new String[] {"Power Source", "acLine (120V)"});
		tests.add(new String[] {"Power Source", "acLine (240V)"});
		tests.add(new String[] {"Power Source", "acLine (253V)"});

		tests.add(new String[] {"Librarian Revision", "0"});
		tests.add(new String[] {"Librarian Revision", "1"});
		tests.add(new String[] {"Librarian Revision", "2290"});
		tests.add(new String[] {"Librarian Revision", "7fffffff"});
		tests.add(new String[] {"Librarian Revision", "8fffffff"});

		tests.add(new String[] {"SolarNet Unit ID", "000012"});
		tests.add(new String[] {"SolarNet Unit ID", "04003D"});
		tests.add(new String[] {"SolarNet Unit ID", "04A8C9"});
		tests.add(new String[] {"SolarNet Unit ID", "80B8AF"});
		tests.add(new String[] {"SolarNet Unit ID", "888888"});
		tests.add(new String[] {"SolarNet Unit ID", "AAAAAA"});
		tests.add(new String[] {"SolarNet Unit ID", "C9C9C9"});
		tests.add(new String[] {"SolarNet Unit ID", "FFFFFF"});

		tests.add(new String[] {"MB_TYPE", "fullmatrix"});
		tests.add(new String[] {"MB_TYPE", "radartrailer"});
		tests.add(new String[] {"MB_TYPE", "speedtrailer"});
		tests.add(new String[] {"MB_TYPE", "charcell"});
		tests.add(new String[] {"MB_TYPE", "linematrix"});
		tests.add(new String[] {"MB_TYPE", "arrowboard"});
		tests.add(new String[] {"MB_TYPE", "none"});

		ByteArrayOutputStream array_out = new ByteArrayOutputStream();
		// DataOutputStream writes straight through to the byte array, so toByteArray sees each
		// test's bytes without a flush.
		DataOutputStream out = new DataOutputStream(array_out);

		boolean passed = true;

		for(String[] test_values : tests) {
			String key = test_values[0];

			// Cleared each time so the decoded bytes belong to this test only.
			array_out.reset();
			HashMap<String, String> test = new HashMap<String, String>();
			test.put(key, test_values[1]);

			try {
				// A one-entry map yields a single id, or none if the name is unknown.
				int[] ids = calculateIDs(test);

				encodePayload(test, ids, out);

				byte[] data = array_out.toByteArray();

				HashMap<String, String> result = new HashMap<String, String>();

				decodePayload(ids, data, result);

				// Compared as strings. A value such as "12 - 23" passes only if the decoder
				// restores the same spacing.
				if(!test.get(key).equals(result.get(key))) {
					System.out.printf("%s failed! %s != %s (%s)\n", key, test.get(key), result.get(key), Utilities.arrayToString(data));
					passed = false;
				}
			}
			catch(Exception | Error e) {
				System.out.println(key + ":");
				e.printStackTrace();
				passed = false;
			}
		}

		// Prints a message only when every case matched. Failures are printed as they occur.
		if(passed) System.out.println("All tests passed.");
	}
}
