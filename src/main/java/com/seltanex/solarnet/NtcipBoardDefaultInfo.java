/*
 * Holds one message board's NTCIP capability and default-setting profile as a Morphia entity in
 * the ntcip_board_default_info collection. A profile is built in one of two ways: from a map keyed
 * by the KEY_ constants, which also derives the document id, or by copying another profile under a
 * new id. save then writes the profile through the server's datastore. equals compares every
 * capability field but not the id, so profiles stored under different ids can still match.
 * toString lists the same fields in the same order.
 */
package com.seltanex.solarnet;

import com.seltanex.net.ntcip.NtcipCommunicator;

import java.util.Arrays;
import java.util.HashMap;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity(value="ntcip_board_default_info")
public class NtcipBoardDefaultInfo {
	
	/**
	 * Keys the map constructor looks up. Most values match the field names, but some differ, such
	 * as defPageOnTime for defaultPageOnTime and permMsgInfo for permMsgs.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_SIGNHEIGHTPX = "signHeightPx";
	public static final String KEY_SIGNWIDTHPX = "signWidthPx";
	public static final String KEY_CHARCELLWIDTHPX = "charCellWidthPx";
	public static final String KEY_CHARCELLHEIGHTPX = "charCellHeightPx";
	public static final String KEY_MANUFACTURER = "manufacturer";
	public static final String KEY_MODEL = "model";
	public static final String KEY_VERSION = "softwareVersion";
	public static final String KEY_SIGN_TYPE = "signType";
	public static final String KEY_FONT_SET_ID = "fontSetId";
	public static final String KEY_FONT_LIST = "fontList";
	public static final String KEY_VALID_FONT_NUMS = "validFontNums";
	public static final String KEY_SUPPORTED_MULTI_TAGS = "supportedMultiTags";
	public static final String KEY_MAXCHANGE_MSGS = "maxChangeMsgs";
	public static final String KEY_MAXVOL_MSGS = "maxVolatileMsgs";
	public static final String KEY_NUMPERM_MSGS = "numPermMsgs";
	public static final String KEY_PERM_MSG_INFO = "permMsgInfo";
	public static final String KEY_COLOR_SCHEME = "colorScheme";
	public static final String KEY_DEFAULT_PGON_TIME = "defPageOnTime";
	public static final String KEY_DEFAULT_PGOFF_TIME = "defPageOffTime";
	public static final String KEY_DEFAULT_FONT = "defFont";
	public static final String KEY_DEFAULT_LINE_JUST = "defLineJust";
	public static final String KEY_DEFAULT_PAGE_JUST = "defPageJust";
	public static final String KEY_BRIGHTMANMODETYPE = "brightnessManualModeType";
	public static final String KEY_GRAPHICS_SUPPORTED = "graphicsSupported";
	public static final String KEY_MAXNUM_GRAPHICS = "maxNumGraphics";
	public static final String KEY_MAX_GRAPHICS_SIZE = "maxGraphicSize";
	public static final String KEY_MAX_GRAPHICS_BITBLOCK_SIZE = "maxGraphicBitmapBlockSize";
	public static final String KEY_UNSUPP_OIDS = "unsuppOids";
	
	/**
	 * Document key. The map constructor derives it from manufacturer, model, software version and
	 * font set id, and the copy constructor takes it as an argument. The no-argument constructor
	 * leaves it null.
	 */
	@Id
	public String id;
	
	/**
	 * Indexed in the store, so queries filtered on manufacturer can use the index.
	 */
	@Indexed
	public String manufacturer;
	
	public String model;
	public String softwareVersion;
	public int signType;
	public int signHeightPx;
	public int signWidthPx;
	public int charCellWidthPx;
	public int charCellHeightPx;
	public int fontSetId;
	/**
	 * Starts as an empty array rather than null. The map constructor replaces it with the map's
	 * value, which is null when the key is absent.
	 */
	public int[] validFontNums = new int[0];
	public String[] fontList = new String[0];
	/**
	 * Unlike the two arrays above, starts null until set.
	 */
	public String[] supportedMultiTags;
	public int maxChangeMsgs;
	public int maxVolatileMsgs;
	public int numPermMsgs;
	
	/**
	 * Stored inside this document rather than as separate documents.
	 */
	@Embedded
	public NtcipCommunicator.PermMsgInfo[] permMsgs;
	public int colorScheme;
	public int defaultPageOnTime;
	public int defaultPageOffTime;
	public int defaultFont;
	public int defaultLineJustification;
	public int defaultPageJustification;
	public int brightnessManualModeType;
	public boolean graphicsSupported;
	public int maxNumGraphics;
	public int maxGraphicSize;
	public int maxGraphicBitmapBlockSize;
	public String[] unsuppOids = new String[0];
	
	/**
	 * Writes the whole object to the server's Morphia datastore under its id. The lock only
	 * serializes concurrent save calls on the same instance; field writes elsewhere are not
	 * locked.
	 */
	public void save()
	{
		synchronized (this)
		{
			SolarNetServer.getMorphiaDS().save(this);
		}
	}

	
	/**
	 * Used by Morphia to build instances when loading. Fields keep their declared defaults until
	 * they are filled.
	 */
	public NtcipBoardDefaultInfo() {
	}
	
	/**
	 * Copies every field of n except its id. Array fields are assigned by reference, so the copy
	 * shares the same array objects with n, and changing an element in one shows in the other.
	 */
	public NtcipBoardDefaultInfo(NtcipBoardDefaultInfo n, String id) {
		this.id = id;
		this.brightnessManualModeType = n.brightnessManualModeType;
		this.charCellHeightPx = n.charCellHeightPx;
		this.charCellWidthPx = n.charCellWidthPx;
		this.colorScheme = n.colorScheme;
		this.defaultFont = n.defaultFont;
		this.defaultLineJustification = n.defaultLineJustification;
		this.defaultPageJustification = n.defaultPageJustification;
		this.defaultPageOffTime = n.defaultPageOffTime;
		this.defaultPageOnTime = n.defaultPageOnTime;
		this.fontList = n.fontList;
		this.fontSetId = n.fontSetId;
		this.graphicsSupported = n.graphicsSupported;
		this.manufacturer = n.manufacturer;
		this.maxChangeMsgs = n.maxChangeMsgs;
		this.maxGraphicBitmapBlockSize = n.maxGraphicBitmapBlockSize;
		this.maxGraphicSize = n.maxGraphicSize;
		this.maxNumGraphics = n.maxNumGraphics;
		this.maxVolatileMsgs = n.maxVolatileMsgs;
		this.model = n.model;
		this.numPermMsgs = n.numPermMsgs;
		this.permMsgs = n.permMsgs;
		this.signHeightPx = n.signHeightPx;
		this.signType = n.signType;
		this.signWidthPx = n.signWidthPx;
		this.softwareVersion = n.softwareVersion;
		this.supportedMultiTags = n.supportedMultiTags;
		this.unsuppOids = n.unsuppOids;
		this.validFontNums = n.validFontNums;
	}
	
	/**
	 * Builds a profile from values keyed by the KEY_ constants. A scalar value may be any object
	 * whose toString parses as an int. A missing scalar key throws NullPointerException, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public NtcipBoardDefaultInfo(HashMap<String, Object> map)
	{
		manufacturer = map.get(KEY_MANUFACTURER).toString();
		model = map.get(KEY_MODEL).toString();
		softwareVersion = map.get(KEY_VERSION).toString();
		fontSetId = Integer.parseInt(map.get(KEY_FONT_SET_ID).toString());
		
		// Derives the id from the four identifying values. For example, manufacturer "M", model
		// "X1", version "2.0" and font set 3 give "M::::X1::::2.0::::3", so any board reporting
		// the same four values maps to the same document.
		id = manufacturer+"::::"+model+"::::"+softwareVersion+"::::"+fontSetId;
		
		signType = Integer.parseInt(map.get(KEY_SIGN_TYPE).toString());
		signHeightPx = Integer.parseInt(map.get(KEY_SIGNHEIGHTPX).toString());
		signWidthPx = Integer.parseInt(map.get(KEY_SIGNWIDTHPX).toString());
		charCellHeightPx = Integer.parseInt(map.get(KEY_CHARCELLHEIGHTPX).toString());
		charCellWidthPx = Integer.parseInt(map.get(KEY_CHARCELLWIDTHPX).toString());
		
		// The value must already be of the exact array type, or the cast throws
		// ClassCastException. An absent key yields null.
		fontList = (String[]) map.get(KEY_FONT_LIST);
		
		validFontNums = (int[]) map.get(KEY_VALID_FONT_NUMS);
		
		supportedMultiTags = (String[]) map.get(KEY_SUPPORTED_MULTI_TAGS);
		maxChangeMsgs = Integer.parseInt(map.get(KEY_MAXCHANGE_MSGS).toString());
		maxVolatileMsgs = Integer.parseInt(map.get(KEY_MAXVOL_MSGS).toString());
		numPermMsgs = Integer.parseInt(map.get(KEY_NUMPERM_MSGS).toString());
		
		permMsgs = (NtcipCommunicator.PermMsgInfo[]) map.get(KEY_PERM_MSG_INFO);
		colorScheme = Integer.parseInt(map.get(KEY_COLOR_SCHEME).toString());
		defaultPageOnTime = Integer.parseInt(map.get(KEY_DEFAULT_PGON_TIME).toString());
		defaultPageOffTime = Integer.parseInt(map.get(KEY_DEFAULT_PGOFF_TIME).toString());
		defaultFont = Integer.parseInt(map.get(KEY_DEFAULT_FONT).toString());
		defaultLineJustification = Integer.parseInt(map.get(KEY_DEFAULT_LINE_JUST).toString());
		defaultPageJustification = Integer.parseInt(map.get(KEY_DEFAULT_PAGE_JUST).toString());
		brightnessManualModeType = Integer.parseInt(map.get(KEY_BRIGHTMANMODETYPE).toString());
		// Only a value equal to the String "true" sets this. A Boolean TRUE, "TRUE" or a missing
		// key all give false.
		graphicsSupported = "true".equals(map.get(KEY_GRAPHICS_SUPPORTED));
		maxNumGraphics = Integer.parseInt(map.get(KEY_MAXNUM_GRAPHICS).toString());
		maxGraphicSize = Integer.parseInt(map.get(KEY_MAX_GRAPHICS_SIZE).toString());
		maxGraphicBitmapBlockSize = Integer.parseInt(map.get(KEY_MAX_GRAPHICS_BITBLOCK_SIZE).toString());
		unsuppOids = (String[]) map.get(KEY_UNSUPP_OIDS);
	}
	
	
	/**
	 * Compares all capability fields but not the id. Arrays compare element by element, and two
	 * null arrays count as equal. A null manufacturer, model or softwareVersion on the compared
	 * object throws NullPointerException.
	 */
	public boolean equals(Object o)
	{
		// Also rejects null, since instanceof is false for it.
		if(!(o instanceof NtcipBoardDefaultInfo))
			return false;
		
		NtcipBoardDefaultInfo n = (NtcipBoardDefaultInfo)o;
		
		return n.manufacturer.equals(manufacturer) &&
				n.model.equals(model) &&
				n.softwareVersion.equals(softwareVersion) &&
				n.signType == signType &&
				n.signHeightPx == signHeightPx &&
				n.signWidthPx == signWidthPx &&
				n.charCellHeightPx == charCellHeightPx &&
				n.charCellWidthPx == charCellWidthPx &&
				n.fontSetId == fontSetId &&
				Arrays.equals(n.fontList, fontList) &&
				Arrays.equals(n.validFontNums, validFontNums) &&
				Arrays.equals(n.supportedMultiTags, supportedMultiTags) &&
				n.maxChangeMsgs == maxChangeMsgs &&
				n.maxVolatileMsgs == maxVolatileMsgs &&
				n.numPermMsgs == numPermMsgs &&
				Arrays.equals(n.permMsgs, permMsgs) &&
				n.colorScheme == colorScheme &&
				n.defaultPageOnTime == defaultPageOnTime &&
				n.defaultPageOffTime == defaultPageOffTime &&
				n.defaultFont == defaultFont &&
				n.defaultLineJustification == defaultLineJustification &&
				n.defaultPageJustification == defaultPageJustification &&
				n.brightnessManualModeType == brightnessManualModeType &&
				n.graphicsSupported == graphicsSupported &&
				n.maxNumGraphics == maxNumGraphics &&
				n.maxGraphicSize == maxGraphicSize &&
				n.maxGraphicBitmapBlockSize == maxGraphicBitmapBlockSize &&
				Arrays.equals(n.unsuppOids, unsuppOids);
	}
	
	/**
	 * Lists values without field names, in the same order that equals compares them.
	 */
	public String toString()
	{
		return "["+manufacturer+", "+
				model+", "+
				softwareVersion+", "+
				signType+", "+
				signHeightPx+", "+
				signWidthPx+", "+
				charCellHeightPx+", "+
				charCellWidthPx+", "+
				fontSetId+", "+
				Arrays.toString(fontList)+", "+
				Arrays.toString(validFontNums)+", "+
				Arrays.toString(supportedMultiTags)+", "+
				maxChangeMsgs+", "+
				maxVolatileMsgs+", "+
				numPermMsgs+", "+
				Arrays.toString(permMsgs)+", "+
				colorScheme+", "+
				defaultPageOnTime+", "+
				defaultPageOffTime+", "+
				defaultFont+", "+
				defaultLineJustification+", "+
				defaultPageJustification+", "+
				brightnessManualModeType+", "+
				graphicsSupported+", "+
				maxNumGraphics+", "+
				maxGraphicSize+", "+
				maxGraphicBitmapBlockSize+
				Arrays.toString(unsuppOids)+"]"; 
	}

}
