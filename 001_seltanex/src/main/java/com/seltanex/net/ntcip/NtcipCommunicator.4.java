package com.seltanex.net.ntcip;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ListConverter;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NtcipCommunicator extends MessageBoardCommunicator {
	NtcipObjectDefinitions ntcipObjs;
	protected UnitData unitData;
	protected NtcipQuirks quirks = new NtcipQuirks();
	protected NtcipBoardDefaultInfo defaultInfo;
	protected String signType;
	protected int charCellHeight;
	private final NtcipBoardDefaultInfoProvider boardDefaultInfoProvider;

	HashMap<String, Object> temporaryResultsStorage = new HashMap<String, Object>(); //Can be used if several getRequest-type methods need to access the same result.

	public ArrayList<String> fontList = new ArrayList<String>();

	
	private String getSignAccess() throws IOException {
		try {
			// signAccess is a bit field: 1 Other, 2 Walk-in, 4 Rear, 8 Front. For example, 13 = 8
			// + 4 + 1 gives "Front, Rear, Other". Zero, values above 15, and a unit that lacks the
			// object all give "Unknown".
			switch ((Integer) get(ntcipObjs.signAccess)) {
				case 1:
					return "Other";
				case 2:
					return "Walk-in";
				case 3:
					return "Other, Walk-in";
				case 4:
					return "Rear";
				case 5:
					return "Rear, Other";
				case 6:
					return "Rear, Walk-in";
				case 7:
					return "Rear, Walk-in, Other";
				case 8:
					return "Front";
				case 9:
					return "Front, Other";
				case 10:
					return "Front, Walk-in";
				case 11:
					return "Front, Walk-in, Other";
				case 12:
					return "Front, Rear";
				case 13:
					return "Front, Rear, Other";
				case 14:
					return "Front, Rear, Walk-in";
				case 15:
					return "Front, Rear, Walk-in, Other";
				default:
					return "Unknown";
			}	
		} catch (UnsupportedObjectException e) {
			return "Unknown";
		}	
	}
	
	
	
	/**
	 * Completes basicDefInfo with fixed message limits and never contacts the unit. fontDefInfo is
	 * left pending.
	 */
	public boolean testSetup() {
		basicDefInfo.complete(true);
		defaultInfo = new NtcipBoardDefaultInfo();
		defaultInfo.maxChangeMsgs = 100;
		defaultInfo.maxVolatileMsgs = 100;
		return true;
	}
	
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<Boolean>();
	protected void setDefaultInfo() throws IOException {
		// Look up the stored default info for this make, model and version.
		// If several font sets are stored, find the one whose fonts all exist on the unit;
		// if none match, store a copy under a new font set id.
		// If nothing is stored, request the basic default info from the unit and store it.
		String id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version;
		// The key is compiled as a regular expression, so characters in the make, model or version
		// that have regex meaning change what it matches. The provider is expected to return every
		// stored entry for this make, model and version, across font set ids.
		Pattern p = Pattern.compile(id);

		List<NtcipBoardDefaultInfo> defaultInfoResults = boardDefaultInfoProvider.getDefaultInfo(p);
		if (defaultInfoResults.size() == 1) {
			defaultInfo = defaultInfoResults.get(0);
			logInfo("Using stored default board information: " + defaultInfo.toString());
		} else if (defaultInfoResults.size() > 1) {
			// A unit with no confirmed font set (id 0) has to be matched against the stored sets
			// by asking the unit which fonts it has.
			if (unitData.fontSetId == 0) {
				HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
				// Stored ids are taken to run 1..n with no gaps, where n is the number of results.
				for (int i = 1; i <= defaultInfoResults.size(); i++) {
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + i;
					NtcipBoardDefaultInfo tdi = boardDefaultInfoProvider.getDefaultInfo(id);
					map.put(tdi.fontSetId, tdi.validFontNums.length);
				}
				// Orders font set ids by how many valid fonts each lists, largest first, so the
				// richest set that fully matches the unit wins. Ties keep whichever order the
				// HashMap produced.
				LinkedHashMap<Integer, Integer> sorted =
						map.entrySet().stream()
						.sorted(Collections.reverseOrder((e1, e2) -> e1.getValue().compareTo(e2.getValue())))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
				
				mainLoop:
				for (Integer i : sorted.keySet()) {
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + i;
					int set[] = boardDefaultInfoProvider.getDefaultInfo(id).validFontNums;
					boolean match = false;
					for (int j = 0; j < set.length; j++) {
		    			// The cache is cleared before each font query so that a result saved for
		    			// one font is not reused for the next one.
		    			temporaryResultsStorage.clear();
		    			match = true;
		    			try {
		    				// A font number counts as present only when column 2 of its font table
		    				// row is non-empty; an empty value or an unsupported object fails the
		    				// whole set and jumps to the next candidate.
		    				if (!get(ntcipObjs.fontTable(set[j])[2]).equals("")) {
		    					continue;
		    				} else {
		    					match = false;
		    				}
		    			} catch (UnsupportedObjectException e) {
		    				match = false;
		    			}
		    			if (!match) {
		    				logInfo("Font set " + i + " is not a match." );
		    				continue mainLoop;
		    			}
					}
	    			// This is reached only after every font in the set has passed. An empty font
	    			// set leaves match false and is never chosen.
	    			if (match) {
		    			logInfo("We matched this unit's font set to font set " + i);
		    			invokeFontSetId(i);
		    			defaultInfo = boardDefaultInfoProvider.getDefaultInfo(id);						
		    			break;
		    		}
	    			logInfo("Font set " + i + " is not a match." );
				}
					
				// Still null here only when none of the stored sets matched.
				if (defaultInfo == null) {
					// No stored set matched, so the new set takes the highest existing id plus
					// one, e.g. stored sets 1, 2 and 3 give 4. The copy starts with empty font
					// lists, which the font step below then fills from the unit.
					int num = sorted.entrySet().stream().max(Map.Entry.comparingByKey(Integer::compareTo)).get().getKey();
					num++;
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + num;
					NtcipBoardDefaultInfo newDI = new NtcipBoardDefaultInfo(defaultInfoResults.get(0), id);
					invokeFontSetId(num);
					newDI.fontSetId = num;
					newDI.validFontNums = new int[0];
					newDI.fontList = new String[0];
					boardDefaultInfoProvider.saveInfo(newDI);
					defaultInfo = newDI;
					logInfo("Storing basic default information for the sign based on information we've copied from another sign with the same make, model and version: " + defaultInfo.toString());
				}
				
			} else {
				id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + unitData.fontSetId;				
				defaultInfo = boardDefaultInfoProvider.getDefaultInfo(id);
				logInfo("Using stored default board information with a confirmed font set(" + unitData.fontSetId + "): " + defaultInfo.toString());
			}
		} else {
			logInfo("No default information stored for this board type. Requesting basic default information.");
			int num;
			HashMap<String, Object> h = new HashMap<String, Object>();
			h.put("manufacturer", quirks.manufacturer);
			h.put("model", quirks.model);
			h.put("softwareVersion", quirks.version);
			h.put("fontSetId", 1);
			invokeFontSetId(1);
			h.put("signType", getSignType());
			h.put("signHeightPx", getSignHeightPx());
			h.put("signWidthPx", getSignWidthPx());
			h.put("charCellWidthPx", getCharCellWidth());
			// Uses the field instead of a request, so getCharCellWidth() or an earlier call must
			// already have set it.
			h.put("charCellHeightPx", charCellHeight);
			h.put("maxChangeMsgs", getMaxNumChangeMessages());
			h.put("maxVolatileMsgs", getMaxNumVolatileMessages());
			h.put("numPermMsgs", getNumPermMsgs());
			h.put("colorScheme", getColorScheme());
			h.put("defPageOnTime", getDefaultPageOnTime());
			h.put("defPageOffTime", getDefaultPageOffTime());
			h.put("defFont", getDefaultFont());
			h.put("defLineJust", getDefaultLineJustif());
			h.put("defPageJust", getDefaultPageJustif());
			h.put("brightnessManualModeType", getIllumControl());
			boolean graphicsSupported;
			// The value -12345 from getMaxNumGraphics means graphics are not available; charcell
			// signs never count as supporting graphics. signType must already be set, which
			// getSignType() above is expected to do.
			if ((num = getMaxNumGraphics()) != -12345 && !signType.equals("charcell")) {
				graphicsSupported = true;
				h.put("graphicsSupported", graphicsSupported);
				h.put("maxNumGraphics", num);
				h.put("maxGraphicSize", getMaxGraphicSize());
				h.put("maxGraphicBitmapBlockSize", getGraphicBlockSize());
			} else {
				graphicsSupported = false;
				h.put("graphicsSupported", graphicsSupported);
				// These stay strings, unlike the integers stored in the branch above.
				h.put("maxNumGraphics", "0");
				h.put("maxGraphicSize", "0");
				h.put("maxGraphicBitmapBlockSize", "0");
			}
			h.put("supportedMultiTags", getSupportedMultiTags(graphicsSupported));
			h.put("unsuppOids", ListConverter.ConvertString.listToFixed(quirks.getUnsupportedOids()));
			defaultInfo = new NtcipBoardDefaultInfo(h);
			boardDefaultInfoProvider.saveInfo(defaultInfo);
		}
		// Waiters on basic info are released before the font lookup, which can take many requests;
		// font-dependent callers wait on fontDefInfo instead.
		basicDefInfo.complete(true);
		logInfo("Released the methods waiting on basic default info.");
		
		// Runs for every branch above, so a stored entry saved without fonts gets its fonts read
		// from the unit and saved back.
		if (defaultInfo.validFontNums == null || defaultInfo.validFontNums.length == 0) {
			defaultInfo.validFontNums = getValidFontNums(true, false);
			defaultInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
			boardDefaultInfoProvider.saveInfo(defaultInfo);
		}
		fontDefInfo.complete(true);     
		logInfo("Released the methods waiting on font default info.");

	}

	private void correctValidFontNums() throws IOException {
		// Fresh futures make callers block again while the font set is rebuilt. Callers already
		// holding the old completed futures are not held back.
		basicDefInfo = new CompletableFuture<Boolean>();
		fontDefInfo = new CompletableFuture<Boolean>();
		// A corrected font list is stored as a new set with the next id, e.g. set 2 becomes set 3,
		// leaving the old entry in place for other units that match it.
		int num = defaultInfo.fontSetId;
		num++;
		String id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + num;
		// Clears the font list on the current info before it is copied, so the new entry does not
		// inherit stale names before the list is reread.
		defaultInfo.fontList = new String[0];
		NtcipBoardDefaultInfo newInfo = new NtcipBoardDefaultInfo(defaultInfo, id);
		invokeFontSetId(num);
		newInfo.fontSetId = num;
		newInfo.validFontNums = getValidFontNums(false, true);
		newInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
		boardDefaultInfoProvider.saveInfo(newInfo);
		defaultInfo = newInfo;

		basicDefInfo.complete(true);
		fontDefInfo.complete(true);
		
		try {
			// Font refresh errors are only logged, so the new default info stays in use even when
			// they fail.
			requestFontsDigest();
			requestFontsDescription(false);
		} catch (IOException e) {
			logError(e.getMessage());
		}
		
	}
	
	boolean alreadyVerifiedBaseUnitData = false; //Set once the base unit data has been read from the unit.
	
	/**
	 * Picks the quirks subclass by make, then model, then version, using the most specific match
	 * found. Make and model are compared ignoring case, but versions must match exactly or by
	 * prefix. Make, model and version are read from the unit only when unitData lacks any of them.
	 */
	public NtcipQuirks getQuirks() throws IOException {
		logInfo("***METHOD CALL***");
		String make = "";
		String model = "";
		String version = "";
		if (unitData != null && unitData.manufacturer != null && unitData.model != null && unitData.version != null && !unitData.manufacturer.isEmpty() && !unitData.model.isEmpty() && !unitData.version.isEmpty()) {
			make = unitData.manufacturer;
			model = unitData.model;
			version = unitData.version;
		} else {
			ArrayList<Object> o = getBaseNtcipUnitData();
			make = o.get(0).toString();
			model = o.get(1).toString();
			version = o.get(2).toString();
			alreadyVerifiedBaseUnitData = true;
		}
		
		//First check for any quirk packages that should be used on every unit made by that manufacturer.
		if (make.equalsIgnoreCase("Solar Technology, Inc.")) {
			quirks = new NtcipSolartechQuirks(make, model, version);
			//Then check for the model
			if (model.equalsIgnoreCase("TRAFIX")) {
				quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks(make, model, version);
				//Then for the version
				if (version.startsWith("TRAFIX-3")) {
					quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix3Quirks(make, model, version);
					// TRAFIX-3 units allow a larger byte load per request.
					setMaxByteload(1472);
					logInfo("Setting up this client with Solartech TRAFIX version 3 quirks.");
				} else if (version.startsWith("TRAFIX-1")) {
					quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix1Quirks(make, model, version);
					// TRAFIX-1 units get a longer timeout.
					setTimeout(10000);
					logInfo("Setting up this client with Solartech TRAFIX version 1 quirks.");
				} else {
					logInfo("Couldn't find a match on the version " + version + ". Using base Solartech TRAFIX quirks.");
				}
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Solartech quirks.");
			}
		} else if (make.equalsIgnoreCase("Signalisation VER-MAC Inc.") || make.equalsIgnoreCase("Signalisation Ver-Mac Inc")) {
			quirks = new NtcipVermacQuirks(make, model, version);
			//Then check for the model
			if (model.equalsIgnoreCase("TMG")) {
				//Then for the version
				if (version.equals("1.24, 1.43")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks.NtcipVermacTMG124_143Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMG124_143Quirks");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacTMGQuirks");
				}
			} else if (model.equalsIgnoreCase("TMG VMS")) {
				if (version.equals("2.75, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS275_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS275_225Quirks");
				} else if (version.equals("2.86, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS286_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS286_225Quirks");
				} else if (version.equals("2.89, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS289_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS289_225Quirks");
				} else if (version.equals("2.114, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2114_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS2114_225Quirks.");
				} else if (version.equals("2.153, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2153_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS2153_225Quirks.");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacTMGVMSQuirks");
				}
			} else if (model.equalsIgnoreCase("Ver-Mac/SignCore (tm)")) {
				if (version.equals("20101007 - v6.80.15")) {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20101007v68015Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacSignCoretm20101007v68015Quirks");
				} else if (version.equals("20120225 - v9.70.00")) {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20120225v97000Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacSignCoretm20120225v97000Quirks");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacSignCoretmQuirks");
				}
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Vermac quirks.");
			}
		} else if (make.equalsIgnoreCase("Wanco, Inc.")) {
			quirks = new NtcipWancoQuirks(make, model, version);
			//Then check for other model-version quirks.
			if (model.equalsIgnoreCase("XyberteX.com")) {
				quirks = new NtcipWancoQuirks.NtcipWancoXyberteXQuirks(make, model, version);
				logInfo("Setting up this client with Wanco XyberteX quirks.");
			} else if (model.equalsIgnoreCase("LP-STANDARD-V001")) {
				quirks = new NtcipWancoQuirks.NtcipWancoLPSTANDARDV001Quirks(make, model, version);
				logInfo("Setting up this client with Wanco LP-STANDARD-V001 quirks.");
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Wanco quirks.");
			}
		} else if (make.equalsIgnoreCase("American Signal")) {
			quirks = new NtcipAmericanSignalQuirks(make, model, version);
		} else {
			logInfo("We don't yet have quirks set up for this manufacturer. Using the defaults.");
			quirks = new NtcipQuirks(make, model, version);
		}
		return quirks;
	}

	public void setQuirks(NtcipQuirks q) {
		quirks = q;
	}
	
	////////
	//Codes for the requests that can be made of the unit.
	////////
	
	protected final int REQUEST_BATTERY_VOLTAGE = 0;
	protected final int REQUEST_CONFIGURATION_VARIABLE = 1;
	protected final int REQUEST_CURRENTLY_DISPLAYING_MESSAGE = 2;
	protected final int REQUEST_LIBRARY_LIST = 3;
	protected final int REQUEST_MESSAGE = 4;
	protected final int REQUEST_OPERATING_STATUS = 5;
	protected final int REQUEST_POSITION = 6;
	protected final int REQUEST_PHOTOCELL_LEVEL = 7;
	protected final int REQUEST_TEMPERATURE = 8;
	protected final int REQUEST_UPTIME = 9;
	protected final int REQUEST_DISPLAY_PARAMATERS = 10;
	protected final int REQUEST_FONT_LIST = 11;
	protected final int REQUEST_MULTI_FONT = 12;
	protected final int REQUEST_CURRENT_TIME = 13;
	protected final int REQUEST_FLASHING_BEACONS_STATUS = 14;
	protected final int REQUEST_FONTS_DIGEST = 15;
	protected final int REQUEST_FONTS_DESCRIPTION = 16;
	protected final int REQUEST_FONT = 17;
	protected final int REQUEST_DEFAULT_MESSAGE = 18;
	protected final int REBOOT_UNIT = 19;
	protected final int REQUEST_BASE_NTCIP_UNIT_DATA = 20;
	protected final int REQUEST_MESSAGE_BOARD_TYPE = 21;
	
}
