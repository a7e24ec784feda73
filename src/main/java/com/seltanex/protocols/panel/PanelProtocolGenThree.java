package com.seltanex.protocols.panel;

/**
 * Specification for the third version of the panel protocol, 
 * known as "Generation Three".
 * This is used on the MessageBoards with version 7 hardware.
 */
public class PanelProtocolGenThree {
	
	// Note: This does not define a packet. It defines a special byte value in a packet.
	// For checking whether a byte is special, see isSpecialByte().
	public static final byte PACKET_DELIMITER_BYTE = 127; //0x7f

	// Note: This does not define a packet. It defines a special byte value in a packet.
	// For checking whether a byte is special, see isSpecialByte().
	public static final byte ESCAPE_BYTE           = 126; //0x7e

	public static final byte ESCAPE_MASK                     =  80; //0x50
	public static final byte PACKET_TYPE_HANDSHAKE           =  90; //0x5a
	public static final byte PACKET_TYPE_SIGN_DESCRIPTION    =   0;
	public static final byte PACKET_TYPE_INVALID_PACKET_REPORT = 32; //0x20

	public static final byte PACKET_TYPE_BOOTLOADER_INVALID_PACKET_REPORT = 17; //0x11
	public static final byte PACKET_LENGTH_INVALID_PACKET_REPORT = 6;

	/**
	 * Problem codes carried in an invalid packet report.
	 */
	public static final byte INVALID_PACKET_REPORT_PROBLEM_CRC_FAILED = 0;
	public static final byte INVALID_PACKET_REPORT_PROBLEM_PACKET_TOO_SHORT = 1;
	public static final byte INVALID_PACKET_REPORT_PROBLEM_PACKET_TOO_LONG = 2;
	
	public static final byte PACKET_TYPE_PIXEL_FAILURE_DETECTION    =  54; // 0x36
	public static final byte PIXEL_FAILURE_DETECTION_TYPE_ALL        =   0;
	public static final byte PIXEL_FAILURE_DETECTION_TYPE_OPEN       =   1;
	public static final byte PIXEL_FAILURE_DETECTION_TYPE_SHORTED    =   2;
	public static final byte PACKET_TYPE_PIXEL_FAILURE_REPORT        =  55; // 0x37	

	public static final byte PACKET_TYPE_SET_BAUD                    =  18; //0x12
	public static final byte PACKET_TYPE_MESSAGE_BOARD_INFO_AREA     =  60; //0x3C
	public static final byte PACKET_TYPE_READ_MESSAGE_BOARD_INFO_AREA=  59; //0x3B
	public static final byte PACKET_TYPE_BOOTLOADER_INFORMATION_REQUEST = 33; //0x21
	public static final byte PACKET_TYPE_BOOTLOADER_INFORMATION      =  34; //0x22
	/**
	 * Stored as -14 because Java bytes are signed; a value masked with 0xff (242) no longer equals
	 * it.
	 */
	public static final byte PACKET_TYPE_DEBUG                       = -14; //0xf2
	public static final byte PACKET_TYPE_FLASH_SUCCESS               =  35; //0x23
	public static final byte PACKET_TYPE_FLASH_ERROR                 =  36; //0x24
	public static final byte PACKET_TYPE_FLASH_UNLOCK_REQUEST        =  37; //0x25
	public static final byte PACKET_TYPE_FLASH_WRITE                 =  38; //0x26
	public static final byte PACKET_TYPE_FLASH_CHECKSUM_REQUEST      =  39; //0x27
	public static final byte PACKET_TYPE_FLASH_CHECKSUM              =  40; //0x28
	public static final byte PACKET_TYPE_FLASH_READ_REQUEST          =  41; //0x29
	public static final byte PACKET_TYPE_FLASH_CONTENTS              =  42; //0x2a
	public static final byte PACKET_TYPE_CACHE_WRITTEN               =  51; //0x33
	public static final byte PACKET_TYPE_SET_VLED                    =  53; //0x35
	/**
	 * Response IDs do not follow request+1 for every pair: SET_VLED is 0x35 but its response is
	 * 0x41, and DISPLAY (0x34) answers with 0x43.
	 */
	public static final byte PACKET_TYPE_SET_VLED_RESPONSE           =  65; //0x41
	public static final byte PACKET_TYPE_GET_VLED_REQUEST            =  62; //0x3e
	public static final byte PACKET_TYPE_GET_VLED_RESPONSE           =  63; //0x3f
	public static final byte PACKET_TYPE_DISABLE_VLED                =  64; //0x40
	public static final byte PACKET_TYPE_AUXILIARY_SENSOR_STREAM     =  58; //0x3a
	public static final byte PACKET_TYPE_SET_CACHE_DATA              =  50; //0x32
	public static final byte PACKET_TYPE_DISPLAY                     =  52; //0x34
	public static final byte PACKET_TYPE_DISPLAY_RESPONSE            =  67; //0x43
	public static final byte PACKET_TYPE_SET_MODULE_INFORMATION      =  43; //0x2b
	/**
	 * Module types, flash banks and VLED levels are separate value spaces. Their 0-3 values
	 * overlap each other and packet types such as SIGN_DESCRIPTION.
	 */
	public static final byte MODULE_TYPE_V7CC                        =   0;
	public static final byte MODULE_TYPE_V3G3                        =   1;
	public static final byte MODULE_TYPE_V4G3                        =   2;
	public static final byte MODULE_TYPE_V4CCG3                      =   3;
	public static final byte FLASH_BANK_APPLICATION                  =   0;
	public static final byte FLASH_BANK_CONFIG                       =   1;
	public static final byte FLASH_BANK_BOOTLOADER                   =   2;
	
	public static final byte VLED_LEVEL_NORMAL                       =   0;
	public static final byte VLED_LEVEL_PFD                          =   1;
	
	public static final byte[] FLASH_UNLOCK_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * True only for the delimiter and escape bytes; ESCAPE_MASK and all packet type values are not
	 * special.
	 */
	public static boolean isSpecialByte(byte b)
	{
		return (b == PACKET_DELIMITER_BYTE || b == ESCAPE_BYTE);
	}
	
	/**
	 * Positions match MODULE_TYPE_V7CC (0) through MODULE_TYPE_V4CCG3 (3); indexing with any other
	 * module type throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] MODULE_TYPE_NAMES =
	{
		"V7 CC",
		"V3 Gen3",
		"V4 Gen3",
		"V4 CC Gen3"
	};
	
	/**
	 * Ten entries, indexes 0-9. The order fixes which text each index yields, and an index outside
	 * 0-9 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] FLASH_ERROR_REASON_TEXT = 
	{
			"Unknown flash bank",
			"Attempt to unlock a flash bank that may not be unlocked",
			"Attempt to write to a locked bank (which may be unlocked).",
			"Unaligned write (does not begin on a page boundary)",
			"Overrun: the operation would access data outside of the bank",
			"Erasing flash failed",
			"Writing flash failed",
			"Read length too long (max read length is 1024)",
			"Internal error opening flash bank for flash operation",
			"Unknown error when reading flash"
	};

}
