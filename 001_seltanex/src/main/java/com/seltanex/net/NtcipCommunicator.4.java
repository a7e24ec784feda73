package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mongodb.morphia.query.Query;

public class NtcipCommunicator extends MessageBoardCommunicator
{
	NtcipObjectDefinitions ntcipObjs;
	protected UnitData unitData;
	protected NtcipQuirks quirks = new NtcipQuirks();
	
	NtcipBoardDefaultInfo defaultInfo;
	protected String signType;
	protected int charCellHeight;
    
    HashMap<String, Object> temporaryResultsStorage = new HashMap<>();
    
	
	
	CompletableFuture<Boolean> basicDefInfo =  new CompletableFuture<Boolean>();
	CompletableFuture<Boolean> fontDefInfo =  new CompletableFuture<Boolean>();
	
	ArrayList<String> fontList = new ArrayList<>();
	
	
    
	protected void setDefaultInfo() throws IOException
	{        
	    // Find default board info that matches.
	    String id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version;
        
	    // The make, model and version come from the sign, so they are matched literally.
	    Pattern p = Pattern.compile(Pattern.quote(id));
	    
        Query<NtcipBoardDefaultInfo> defaultInfoResults = SolarNetServer.getMorphiaDS().createQuery(NtcipBoardDefaultInfo.class).filter("_id", p);
        
        // The "_id" filter matches by pattern, not by equality. One hit means a record whose id
        // contains "make::::model::::version", either the plain id or a single "::::n" variant.
        // Several hits mean per-font-set records exist.
        if(defaultInfoResults.countAll() == 1)
        {
            // Simple case, there's a single default info. Use it.
            defaultInfo = defaultInfoResults.get();
            logInfo("Using stored default board information: "+defaultInfo.toString());
            
        }
        else if(defaultInfoResults.countAll() > 1)
        {
            // There are multiple default info records. We're supposed to test our 
            // font set number and then configure from there. If there's no font set 
            // number stored, we won't really know what to do. We'll need to take 
            // educated guesses.
            
            if(unitData.fontSetId == 0)
            {
            
                // We don't know anything about this sign yet.
                
                // Order the font sets by how many valid font numbers they have, most first.
                
                HashMap<Integer, Integer> map = new HashMap<>();
                
                // This assumes the matching records are numbered 1 through countAll() with no
                // gaps. A missing "::::i" id makes get() return null, and the field access then
                // throws.
                for(int i = 1; i <= defaultInfoResults.countAll(); i++)
                {
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+i;
                    // Maps fontSetId to the count of valid font numbers. Two records with the same
                    // fontSetId overwrite each other, leaving fewer entries than records.
                    map.put(SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().fontSetId, 
                            SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().validFontNums.length);
                }
                
                // Sorts by font count, descending. Font sets that list more fonts are tried first,
                // so a broader set is checked before a subset it contains. With counts {1:4, 2:7},
                // the order is 2, then 1.
                LinkedHashMap<Integer, Integer> sorted = map.entrySet().stream().sorted(Collections.reverseOrder(
                        Map.Entry.comparingByValue((e1, e2) -> e1.compareTo(e2)))).collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
                
                boolean match;
                
                
l1:             for(Integer i : sorted.keySet()) // Go through the different font sets to compare with this sign.
                {
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+i;
                    int set[] = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().validFontNums;
                    match = false;
                    
                    // An empty validFontNums array leaves match false, so a set with no listed
                    // fonts never matches.
                    for(int j = 0; j < set.length; j++) // Compare the current font set against the fonts available on the unit.
                    {
                        // The storage is cleared before each font query, so the results of one
                        // font's query cannot carry over into the next check.
                        temporaryResultsStorage.clear();
                        match = true;
                        
                        try
                        {
                            // Element [2] of the font table entry is queried. An empty reply or an
                            // unsupported object means the sign lacks that font number, which
                            // rules out the whole set.
                            if(get(ntcipObjs.fontTable(set[j])[2]).equals(""))
                                match = false;
                        }
                        catch(UnsupportedObjectException e)
                        {
                            match = false;
                        }
                        
                        if(match == false)  // One fail = not a match.
                            break;
                    }
                    
                    if(match == false)  // Next font set!
                    {
                        logInfo("Font set "+i+" is not a match.");
                        continue l1;
                    }
                    
                    // If we've gotten this far without continuing the l1 loop, we've found a match.
                    logInfo("We matched this unit's font set to font set "+i);
                    invokeFontSetId(i);
                    defaultInfo = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get();
                    break;
                }
                
                
                // Relies on defaultInfo being null on entry. If it was already set from an earlier
                // call, the guess step is skipped even when no set matched.
                if(defaultInfo == null) // We've checked all the records, and haven't found a complete match. We'll have to guess.
                {
                    // Takes the highest stored font set id and adds one. With ids {1, 2, 3}, the
                    // new id is 4. The new record copies the first query hit, but its font lists
                    // are empty, so the block after the branches requests them from the sign.
                    int num = sorted.entrySet().stream().max(Map.Entry.comparingByKey(Integer::compareTo)).get().getKey();
                    // Use the next font set id after the highest one stored.
                    num++;
                    
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+num;
                    
                    NtcipBoardDefaultInfo newDI = new NtcipBoardDefaultInfo(defaultInfoResults.get(), id);
                    
                    invokeFontSetId(num);
                    newDI.fontSetId = num;
                    newDI.validFontNums = new int[0];
                    newDI.fontList = new String[0];
                    newDI.save();
                    
                    defaultInfo = newDI;
                    logInfo("Storing basic default information for the sign based on "
                               + "information we've copied from another sign with the same make, model and version: "+defaultInfo.toString());
                    
                }
                
            }
            else  // We know what font set we're using.
            {
                // A stored fontSetId is trusted without querying the sign. If no record exists for
                // that id, get() returns null, and defaultInfo.toString() then fails.
                id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+unitData.fontSetId;
                defaultInfo = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get();
                logInfo("Using stored default board information with a confirmed font "
                        + "set("+unitData.fontSetId+"): "+ defaultInfo.toString());
                
            }
        }
        else    // Nothing is stored for this make, model and version yet.
                // We have to request all the basic info about the board.
        {
            logInfo("No default information stored for this board type. Requesting basic default information.");
            
            HashMap<String, Object> h = new HashMap<>();
            
            // OBJECTS in this block, in order: 
            // 1) manufacturer name
            // 2) model name
            // 3) software version
            // 4) Font Set
            // 5) sign type
            // 6) sign height px
            // 7) sign width px
            // 8) char advance x
            // 9) character height including border
            // 10) max change sign messages
            // 11) max volatile sign messages
            // 12) number of permanent messages
            // 13) color scheme
            // 14) default page on time
            // 15) default page off time
            // 16) default font
            // 17) default line justification
            // 18) default page justification
            // 19) Illumination Control
            
            h.put("manufacturer", quirks.manufacturer);
            h.put("model", quirks.model);
            h.put("softwareVersion", quirks.version);
            
            // A brand-new board type always starts at font set 1. Later font sets get ids counting
            // up from here.
            h.put("fontSetId", 1);  // Using a 1 because we're asking for a 1st id'ed object.
            invokeFontSetId(1);
            
            h.put("signType", getSignType());
            h.put("signHeightPx", getSignHeightPx());
            h.put("signWidthPx", getSignWidthPx());
            h.put("charCellWidthPx", getCharCellWidth());
            // charCellHeight is read from the field, not from a getter. It must be filled by an
            // earlier call in this list, most likely getCharCellWidth or getSignType.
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
            
            int maxNumGraphics = getMaxNumGraphics();
            
            boolean graphicsSupported = false;
            
            // -12345 is the value treated here as "no graphics count". Character-cell signs are
            // also treated as having no graphics. signType must already be set by the earlier
            // calls, or equals() throws.
            if(maxNumGraphics == -12345 || (signType.equals("charcell")))
            {
                graphicsSupported = false;
                h.put("graphicsSupported", graphicsSupported);
                // Zero values are stored as strings here but as numbers in the other branch. The
                // record's constructor receives either type.
                h.put("maxNumGraphics", "0");
                h.put("maxGraphicSize", "0");
                h.put("maxGraphicBitmapBlockSize", "0"); // If the maxGraphicBitmapBlockSize is 0, there are no graphics.
            }
            else
            {
                graphicsSupported = true;
                h.put("graphicsSupported", graphicsSupported);
                h.put("maxNumGraphics", maxNumGraphics);
                h.put("maxGraphicSize", getMaxGraphicSize());
                h.put("maxGraphicBitmapBlockSize", getGraphicBlockSize());
            }
            
            h.put("supportedMultiTags", getSupportedMultiTags(graphicsSupported));
            h.put("unsuppOids", ListConverter.ConvertString.listToFixed(quirks.getUnsupportedOids()));
            
            defaultInfo = new NtcipBoardDefaultInfo(h);
            
            defaultInfo.save();
        }
        
	    // Completed only after defaultInfo is assigned on every branch above. Anything waiting on
	    // basicDefInfo may read defaultInfo as soon as this returns, so moving this earlier would
	    // let waiters see null or stale data.
	    basicDefInfo.complete(true);            // We're ready to perform work that requires the basic default information to be correct.
	    logInfo("Released the methods waiting on basic default info.");
	    
	    // Runs on every path, including a freshly created record (new array of length zero) and a
	    // record read back with no font numbers. In those cases the sign is asked for its valid
	    // fonts and the record is saved again, so the next run skips this.
	    if(defaultInfo.validFontNums == null || defaultInfo.validFontNums.length == 0) 
	    {
	        defaultInfo.validFontNums = getValidFontNums(true, false);
	        defaultInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
	        defaultInfo.save();
	    }
	    
	    // Font requests must wait for this, because validFontNums and fontList are filled in just
	    // above. It is completed even when the stored font numbers were reused unchanged.
	    fontDefInfo.complete(true);             // We're ready to send out font information requests.
			
		logInfo("Released the methods waiting on font default info.");
	}
	
    
	/*
	 * Stores the default board info again under the next font set id,
	 * with the valid font numbers requested anew from the sign.
	 */
	private void correctValidFontNums() throws IOException
	{        
        // Fresh futures are needed because the old ones are already complete, and a completed
        // CompletableFuture cannot be reset. Callers that fetch these fields after this point
        // block until the corrected record is saved. Callers holding the old futures do not block.
        basicDefInfo =  new CompletableFuture<Boolean>();
        fontDefInfo =  new CompletableFuture<Boolean>();
        
        // The new record always takes the id one above the current font set id. With fontSetId 2,
        // the key becomes "make::::model::::version::::3", even if that id already exists.
        int num = defaultInfo.fontSetId;
        num++;
        String id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+num;
        
        // This clears fontList on the current record before it is copied, so the copy starts
        // empty. The in-memory old record is also left with an empty list.
        defaultInfo.fontList = new String[0];
        
        NtcipBoardDefaultInfo newInfo = new NtcipBoardDefaultInfo(defaultInfo, id);
        invokeFontSetId(num);
        newInfo.fontSetId = num;
        newInfo.validFontNums = getValidFontNums(false, true);
        newInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
        newInfo.save();
        defaultInfo = newInfo;
        
        // Both futures are released only after newInfo is saved and defaultInfo points at it.
        // Waiters therefore see the corrected font numbers.
        basicDefInfo.complete(true);
        fontDefInfo.complete(true);
        
        try
        {
            requestFontsDigest();
            requestFontsDescription(false); // false = all fonts, not only the NTCIP ones.
        }
        catch (IOException e)
        {
            logError(e.getMessage());
        }
	}


	
	boolean alreadyVerifiedBaseUnitData = false;
    public NtcipQuirks getQuirks() throws IOException
    {
        logInfo("***METHOD CALL***");
        
        String make = "";
        String model = "";
        String version = "";
        // The cached make, model and version are used only when all three are non-null and
        // non-empty. Otherwise the sign is queried once and the flag below is set.
        if(unitData != null && unitData.manufacturer != null && unitData.model != null && unitData.version != null && unitData.manufacturer.isEmpty() == false && unitData.model.isEmpty() == false && unitData.version.isEmpty() == false)
        {
            make = unitData.manufacturer;
            model = unitData.model;
            version = unitData.version;
        }
        else
        {
            ArrayList<Object> o = getBaseNtcipUnitData();
            // Expects the reply list to hold manufacturer, model and version at indexes 0 to 2.
            make = o.get(0).toString();
            model = o.get(1).toString();
            version = o.get(2).toString();
            
            alreadyVerifiedBaseUnitData = true;
        	
        }
        
        // The checks go from most general to most specific. A more specific quirks class replaces
        // the general one only when model or version also match, so an unknown model keeps the
        // manufacturer's base quirks.
        if(make.equalsIgnoreCase("Solar Technology, Inc."))
        {
            quirks = new NtcipSolartechQuirks(make, model, version);
            if(model.equalsIgnoreCase("TRAFIX"))
            {
                quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks(make, model, version);
                if(version.startsWith("TRAFIX-3"))
                {
                    quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix3Quirks(make, model, version);
                    // This limit and the timeout below are applied only for these sign versions.
                    // They persist on this communicator even if the quirks are later replaced
                    // through setQuirks.
                    setMaxByteload(1472);
                    logInfo("Setting up this client with Solartech TRAFIX version 3 quirks.");
                }
                else if(version.startsWith("TRAFIX-1"))
                {
                    quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix1Quirks(make, model, version);
                    setTimeout(10000);
                    logInfo("Setting up this client with Solartech TRAFIX version 1 quirks.");
                }
                else
                {
                    logInfo("Couldn't find a match on the version "+version+". Using base Solartech TRAFIX quirks.");
                }
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Solartech quirks.");
            }
        }
        else if(make.equalsIgnoreCase("Signalisation VER-MAC Inc.") || make.equalsIgnoreCase("Signalisation Ver-Mac Inc"))
        {
            quirks = new NtcipVermacQuirks(make, model, version);
            if(model.equalsIgnoreCase("TMG"))
            {
                // Vermac versions are compared exactly and are case-sensitive, including the ", "
                // between the two numbers. Any other spelling falls back to the model's base
                // quirks.
                if(version.equals("1.24, 1.43"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks.NtcipVermacTMG124_143Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMG124_143Quirks");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacTMGQuirks");
                }
            }
            else if(model.equalsIgnoreCase("TMG VMS"))
            {
                if(version.equals("2.75, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS275_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS275_225Quirks");
                }
                else if(version.equals("2.86, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS286_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS286_225Quirks");
                }
                else if(version.equals("2.89, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS289_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS289_225Quirks");
                }
                else if(version.equals("2.114, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2114_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS2114_225Quirks.");
                }
                else if(version.equals("2.153, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2153_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS2153_225Quirks.");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacTMGVMSQuirks");
                }
            }
            else if(model.equalsIgnoreCase("Ver-Mac/SignCore (tm)"))
            {
                if(version.equals("20101007 - v6.80.15"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20101007v68015Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacSignCoretm20101007v68015Quirks");
                }
                else if(version.equals("20120225 - v9.70.00"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20120225v97000Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacSignCoretm20120225v97000Quirks");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacSignCoretmQuirks");
                }
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Vermac quirks.");
            }
        }
        else if(make.equalsIgnoreCase("Wanco, Inc."))
        {
            quirks = new NtcipWancoQuirks(make, model, version);
            if(model.equalsIgnoreCase("XyberteX.com"))
            {
                quirks = new NtcipWancoQuirks.NtcipWancoXyberteXQuirks(make, model, version);
                logInfo("Setting up this client with Wanco XyberteX quirks.");
            }
            else if(model.equalsIgnoreCase("LP-STANDARD-V001"))
            {
                quirks = new NtcipWancoQuirks.NtcipWancoLPSTANDARDV001Quirks(make, model, version);
                logInfo("Setting up this client with Wanco LP-STANDARD-V001 quirks.");
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Wanco quirks.");
            }
        }
        else
        {
            logInfo("We don't yet have quirks set up for this manufacturer. Using the defaults.");
            quirks = new NtcipQuirks(make, model, version);
        }
        return quirks;
    }
	
    public void setQuirks(NtcipQuirks q)
    {
        quirks = q;
    }
    
    
    /**
     * Request type codes from 0 to 21. Each code must stay unique, because the request is
     * identified by its number.
     */
    protected final int REQUEST_BATTERY_VOLTAGE                 = 0;
    protected final int REQUEST_CONFIGURATION_VARIABLE          = 1;
    protected final int REQUEST_CURRENTLY_DISPLAYING_MESSAGE    = 2;
    protected final int REQUEST_LIBRARY_LIST                    = 3;
    protected final int REQUEST_MESSAGE                         = 4;
    protected final int REQUEST_OPERATING_STATUS                = 5;
    protected final int REQUEST_POSITION                        = 6;
    protected final int REQUEST_PHOTOCELL_LEVEL                 = 7;
    protected final int REQUEST_TEMPERATURE                     = 8;
    protected final int REQUEST_UPTIME                          = 9;
    protected final int REQUEST_DISPLAY_PARAMATERS              = 10;
    protected final int REQUEST_FONT_LIST                       = 11;
    protected final int REQUEST_MULTI_FONT                      = 12;
    protected final int REQUEST_CURRENT_TIME                    = 13;
    protected final int REQUEST_FLASHING_BEACONS_STATUS         = 14;
    protected final int REQUEST_FONTS_DIGEST                    = 15;
    protected final int REQUEST_FONTS_DESCRIPTION               = 16;
    protected final int REQUEST_FONT                            = 17;
    protected final int REQUEST_DEFAULT_MESSAGE                 = 18;
    protected final int REBOOT_UNIT                             = 19;
    protected final int REQUEST_BASE_NTCIP_UNIT_DATA            = 20;
    protected final int REQUEST_MESSAGE_BOARD_TYPE              = 21;
    
}
