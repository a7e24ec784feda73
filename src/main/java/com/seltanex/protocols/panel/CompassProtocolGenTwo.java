package com.seltanex.protocols.panel;

import java.util.HashMap;
import java.util.Map;

/**
 * Specification for the compass protocol known as "Generation Two".
 * This is used on the MessageBoards with version 3 hardware.
 */
public class CompassProtocolGenTwo {

	public static final byte PACKET_TYPE_SIGN_DESCRIPTION      =   3;
	public static final byte PACKET_TYPE_COMMAND               =  21;
	/**
	 * 0x93 and 0x94 exceed 127, so they are held as negative bytes; compare them as bytes, not as
	 * unsigned ints.
	 */
	public static final byte PACKET_TYPE_COMPASS_AXIS_DATA     = -109; // 0x93
	public static final byte PACKET_TYPE_COMPASS_CALIBRATION_DATA = -108; //  0x94
	
	public static final byte MODULE_TYPE_V3                    =   8;

	public static final byte COMPASS_ADDRESS = -2;
	
	public static final byte COMMAND_GET_CALIBRATION_DATA = 20; //0x14
	public static final byte COMMAND_GET_AXIS_DATA =        21; //0x15

	/**
	 * Keyed by packet type byte, so lookups must pass a Byte; an Integer key finds nothing.
	 */
	public static final Map<Byte, Integer> PACKET_LENGTHS = new HashMap<>();
	static
	{
		PACKET_LENGTHS.put(PACKET_TYPE_SIGN_DESCRIPTION,        9);
		PACKET_LENGTHS.put(PACKET_TYPE_COMMAND,                13);
		PACKET_LENGTHS.put(PACKET_TYPE_COMPASS_AXIS_DATA,      16);
		PACKET_LENGTHS.put(PACKET_TYPE_COMPASS_CALIBRATION_DATA,16);
	}
	
	
}
