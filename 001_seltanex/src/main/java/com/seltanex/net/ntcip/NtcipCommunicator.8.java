package com.seltanex.net.ntcip;
import com.seltanex.formats.Image;
import com.seltanex.net.FontInfoPackage;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.OidObject;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ListConverter;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NtcipCommunicator extends MessageBoardCommunicator{
    NtcipObjectDefinitions ntcipObjs;
    protected NtcipQuirks quirks = new NtcipQuirks();
    protected NtcipBoardDefaultInfo defaultInfo;
    protected String signType;
    protected int charCellHeight;
    protected int signHeight;
    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();

    
    public String[] getFontNames(ArrayList<Integer> validFontNums) {
        int[] fontNumbers = ListConverter.ConvertInteger.listToFixed(validFontNums);
        OidObject[] nameOids = new  OidObject[fontNumbers.length];
        for (int i=0; i<nameOids.length; i++) {
            // Column 2 of the font table is the font name.
            nameOids[i] = ntcipObjs.fontTable(fontNumbers[i])[2]; // this corresponds to the font name oid
        }
        String[] fontNames = new String[fontNumbers.length];
        try {
            ArrayList<Object> responses = get(nameOids);
            for (int i=0; i<responses.size(); i++) {
                // Spaces are stripped from the names; responses are assumed to be in the same
                // order as the requested OIDs.
                fontNames[i] =  responses.get(i).toString().replaceAll(" ", "");
            }
            return fontNames;
        }catch (RequestFailedException e) {
            logError("Request for all font names failed: " +e.getMessage());
        }
        catch(Exception e) {
            logError("An unexpected exception occurred when processing the response from a sign for font names: " + e.getMessage());
        }
        // Any failure yields an empty array, not null.
        return new String[0];
    }
    
    
    /**
     * Returns a list, indexed by font number -1 (ie. font one would be index 0 in this list) of integer status.
     * These represent NTCIP font statuses.
     */
    public ArrayList<FontIndexAndStatus> getAllFontStatuses(boolean updating) throws IOException {
        ArrayList<FontIndexAndStatus> fontIndexes = new ArrayList<FontIndexAndStatus>();
        ArrayList<Integer> badFonts = quirks.getBlacklistedFonts();
        ArrayList<OidObject> fontStatusOids = new ArrayList<OidObject>();
        // NTCIP font numbers run from 1 to 255; status is column 7 of the font table.
        for (int i = 1; i <= 255; i++) {
            if (!badFonts.contains(i)) {
                fontStatusOids.add(ntcipObjs.fontTable(i)[7]);
            }
        }

        try {
            ArrayList<Object> fontStatuses;

            try {
                fontStatuses = get(ListConverter.ConvertOidObject.listToFixed(fontStatusOids));
            } catch (UnsupportedObjectException e) {
                fontStatuses = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(fontStatusOids), true);
                addUnsupportedOids(fontStatuses, updating);
            }

            for (int i = 0; i < fontStatuses.size(); i++) {
                // Unsupported or PDU-error responses are treated as status 1, which is not one of
                // the usable states, so such fonts are dropped by callers.
                if (fontStatuses.get(i).toString().startsWith("This object is not supported by the sign: ")
                        || fontStatuses.get(i).toString().startsWith("PDU error")) {
                    fontStatuses.set(i, 1);
                }
                // Font numbers are taken from position plus one, which matches the real font
                // number only while no fonts are blacklisted; any blacklisted number shifts every
                // later index.
                FontIndexAndStatus fontObj = new FontIndexAndStatus(i + 1, (int) fontStatuses.get(i));
                fontIndexes.add(fontObj);
            }

            return fontIndexes;
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }
        return fontIndexes;
    }
	
	
	/**
	 * Returns the numbers of the usable, named fonts that are no taller than the sign allows.
	 * @param trustQuirks
	 * 		Whether the font numbers known from the quirks may be used instead of asking the sign.
	 * @param updating
	 * 		Passed on when recording unsupported objects.
	 * @return the valid font numbers
	 */
	public int[] getValidFontNums(boolean trustQuirks, boolean updating) throws IOException{
	    ArrayList<Integer> fontNumsList = new ArrayList<Integer>();
	    ArrayList<Object> names = new ArrayList<Object>();
	    // Known font numbers from the quirks are used only when the caller allows it and the list
	    // is not empty; otherwise the sign is queried.
	    if (quirks.getKnownValidFontNums().isEmpty() || trustQuirks==false) {
	        ArrayList<FontIndexAndStatus> fonts = getAllFontStatuses(updating);
	        ArrayList<Integer> goodFontStatus = new ArrayList<Integer>();
	        //get valid font numbers so we can get valid font heights
	        for(int i = 0; i < fonts.size(); i++)  {//test to remove unusable fonts
	            // Statuses 4, 5, 6 and 11 are the usable font states, the same set accepted by
	            // assembleDisplayFont.
	            if(fonts.get(i).status == 4 || fonts.get(i).status == 5 || fonts.get(i).status == 6 || fonts.get(i).status == 11) {
	                goodFontStatus.add(fonts.get(i).index);
	            }
	        }
	        ArrayList<OidObject> o = new ArrayList<OidObject>(); 
	        for(int i = 0; i < goodFontStatus.size(); i++) {
	            o.add(ntcipObjs.fontTable(goodFontStatus.get(i))[2]);
	        }
	        
	        try {                                             //get the font names
	            names = get(o);
	        } catch (UnsupportedObjectException e) {
	            names = getWithUnsupported(o,true);
                addUnsupportedOids(names, updating);
	        }
	        
	        for (int i = 0; i < names.size(); i++) {   //get font numbers of fonts with names
	            // An empty name marks an unused font slot; the number is parsed from the OID's
	            // last component so it stays correct after filtered entries are removed.
	            if (!names.get(i).toString().isEmpty()) {
	                fontNumsList.add(Integer.parseInt(o.get(i).oid.substring(o.get(i).oid.lastIndexOf('.')+1)));
	            }
	        }
	    }
	    else {
	        fontNumsList = quirks.getKnownValidFontNums();
	    }
	    
		OidObject[] fontHeightOids = new OidObject[fontNumsList.size()];
		for (int i=0; i<fontNumsList.size(); i++) {
			fontHeightOids[i] = ntcipObjs.fontTable(fontNumsList.get(i))[3];
		}
		
		ArrayList<Object> heights;
		try {
		    heights = get(fontHeightOids);
		}catch (UnsupportedObjectException e){
            heights = getWithUnsupported(fontHeightOids,true);
            addUnsupportedOids(heights, updating);
        }
		// The list is reused to hold only fonts whose height fits; font numbers are recovered from
		// the height OIDs.
		fontNumsList.clear();
		
		int maxHeight = 0;
		
		// This compares references, not contents, so it is true only when signType is the same
		// String instance as the literal.
		if (signType == "charcell") {
			maxHeight = charCellHeight;
		}
		else {
			maxHeight = signHeight;
		}
		
		// fontList is rebuilt from the names of the fonts that passed the height filter.
		fontList.clear();
		
		for (int i = 0; i < heights.size(); i++) {
			if ((int)heights.get(i) <= maxHeight) {
				fontNumsList.add(Integer.parseInt(fontHeightOids[i].oid.substring(fontHeightOids[i].oid.lastIndexOf('.')+1)));
			}
		}
		fontList = ListConverter.ConvertString.fixedToList(getFontNames(fontNumsList));
		logInfo("LIST OF VALID FONT NUMBERS: " + fontNumsList.toString());
		
		int[] fontNums = new int[fontNumsList.size()];

		for (int i = 0; i < fontNumsList.size(); i++) {
			fontNums[i] = fontNumsList.get(i);
		}
		return fontNums;
	}
	
	public ArrayList<String> fontList = new ArrayList<String>();
	
	/**
	 * Constructs the image for the character
	 * @param bitmap
	 * @param height
	 * @param width
	 * @return img
	 * @throws Exception
	 */
	public Image constructCharImage(String bitmap, int height, int width) throws Exception{
	    
		Image img = mono1Img(height, width, bitmap);
		if (debug) System.out.println(img.toString());
	    return img;
	}
	
	/**
	 * Builds the character images of a MULTI string, using the font named by its font tag
	 * or the default font when there is none.
	 * @return the character images
	 */
	private ArrayList<Image> constructCharImageArray(String multiString) throws Exception {
	    // Blocks until basicDefInfo is completed, since the default font comes from defaultInfo.
	    basicDefInfo.get(); // waits until the basic default info is available
	    ArrayList<Image> bitmaps = new ArrayList<Image>();
        
        //test if valid fo code
        //find font number and parse it from string
        int fontIndex;
        String rawString;
        Pattern singleDigitFont = Pattern.compile("\\[fo[0-9]\\]");
        Pattern doubleDigitFont = Pattern.compile("\\[fo[0-9][0-9]\\]");
        Matcher singleMatcher = singleDigitFont.matcher(multiString);
        Matcher doubleMatcher = doubleDigitFont.matcher(multiString);

        // The one-digit pattern is tried first; the two-digit match is only attempted when no
        // one-digit tag exists.
        boolean singleFound = singleMatcher.find();
        if(singleFound || doubleMatcher.find()) {
            Matcher fontMatcher = singleFound ? singleMatcher : doubleMatcher;
            // Strips the brackets, leaving e.g. "fo12", whose number is then parsed.
            CharSequence fontNum = fontMatcher.group().subSequence(1, fontMatcher.group().length()-1);
            if (debug) System.out.println("Font number: " + fontNum);
            String s = fontNum.toString();
            fontIndex = Integer.parseInt(s.replaceAll("fo", ""));
            //remove font change tag
            rawString = multiString.replaceAll(s, "");
            // All brackets are removed, so any other MULTI tags leave their text behind as
            // characters to render.
            rawString = rawString.replaceAll("\\[", "");
            rawString = rawString.replaceAll("\\]","");
            if (debug) System.out.println("New string: " + rawString);
        } else {
            // no font tag, so use the default font
            fontIndex = defaultInfo.defaultFont;
            rawString = multiString;
        }
        
        int fontHeight = getFontHeight(fontIndex);
        
        bitmaps = new ArrayList<Image>();
        for (int i=0; i<rawString.length(); i++) {
            char c = rawString.charAt(i);
            // Each char's UTF-16 code is used directly as the character number in the font.
            int ascii = (int)c;
            int width = getCharWidth(fontIndex, ascii);
            String bitmap = getCharBitmap(fontIndex, ascii);
            Image img = mono1Img(fontHeight, width, bitmap);
            bitmaps.add(img);
        }

        for(int j = 0; j < bitmaps.size(); j++) {
            Image img = bitmaps.get(j);        
            if (debug) System.out.print(img.toString());
        }
        return bitmaps;
	}
	
	
	/**
	 * Constructs a DisplayFontCharacter from values given.
	 * @param fontInfo
	 * 		The FontInfoPackage of the font (gives properties such as "charSpacing")
	 * @param charNum
	 * 		The index of the character in the font
	 * @param charWidth
	 * 		The width of the character
	 * @param charBitmap
	 * 		The bitmap of the character
	 * @return
	 * 		The DisplayFontCharacter constructed
	 */
	public DisplayFontCharacter assembleDisplayFontCharacter (FontInfoPackage fontInfo, int charNum, int charWidth, String charBitmap) throws Exception{
		// The bitmap is hex bytes separated by colons, each byte taking three characters except
		// the last, so "FF:00:3C" (8 characters) gives (8+1)/3 = 3 bytes.
		byte[] dest = new byte[(charBitmap.length() + 1) / 3];
	    int i = 0;
	    for(String s : charBitmap.split(":")) {
	        dest[i++] = (byte)Integer.parseInt(s, 16);
	    }
	    DisplayFont font = null;
	    int code = charNum;
	    int spacingRight = fontInfo.charSpacing;
	    int spacingLeft = spacingRight;
	    int direction = 1;
	    int h = fontInfo.height;
	    byte[] charBitmapArray = dest;
	    DisplayFontCharacter character = new DisplayFontCharacter(font, code, spacingRight, spacingLeft, direction, charBitmapArray, charWidth, h);
	    return character;
	}
	
	/**
	 * Constructs the DisplayFont object of the given font.
	 * @param fontNum
	 * 		The index of the font desired 
	 * @param fetchChars
	 * 		Whether the characters should also be included. Keep false to just get the DisplayFont object.
	 * @return DisplayFont font
	 * 		The filled in DisplayFont object if it is constructed successfully.
	 * @throws Exception 
	 */
	public DisplayFont assembleDisplayFont(int fontNum, boolean fetchChars) throws Exception{
	    //create fontInfoPackage
		FontInfoPackage fontInfo = getFontInfo(fontNum);

		if (fontInfo != null){
			int fontStatus = fontInfo.status;
			switch (fontStatus) {		
				case 4: case 5: case 6: case 11: // usable font states
					//sets character spacing and line spacing to 0 in case sign is returning the graphical equivalent
					if (getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setCharSpacing(0);
					}
					if (getSignTypeConstant(true).equals("linematrix") || getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setLineSpacing(0);
					}
					
					DisplayFontCharacter[] chars;	
					if (fetchChars) {
					    int maxNumChars = getMaxCharsPerFont();
						// only get the characters from 32 - maxNumChars of the font 
						int totalCharsPossible = maxNumChars - 31;
						ArrayList<OidObject> charObjects = new ArrayList<OidObject>();
						ArrayList<Integer> charWidthsTemp = new ArrayList<Integer>();
						ArrayList<Integer> charNumsTemp = new ArrayList<Integer>();
						ArrayList<DisplayFontCharacter> charBitmapsTemp = new ArrayList<DisplayFontCharacter>();
						
						// Only character codes from 32 upward are requested; the loop bound
						// subtracts the quirk-listed bad characters, and those codes are also
						// skipped inside the loop.
						for (int i = 0; i < Math.min(totalCharsPossible, quirks.charCount(fontNum)-quirks.badChars(fontNum).size()); i++) {
							if (!quirks.badChars(fontNum).contains(i+32)) {
								charObjects.add(ntcipObjs.charTable(fontNum, i+32)[1]);
							}
						}
						
				    	ArrayList<Object> allCharWidths;
						try {
				            allCharWidths = get(ListConverter.ConvertOidObject.listToFixed(charObjects));
				        }catch (UnsupportedObjectException e){
				            allCharWidths = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(charObjects),true);
				            addUnsupportedOids(allCharWidths, true);
				        }

						//create a list of the valid characters
				    	for (int j = 0; j < allCharWidths.size(); j++) {
	                        // Unsupported objects come back as error strings, so only Integer
	                        // widths above zero mark a character as present.
	                        if (allCharWidths.get(j) instanceof Integer && (int)allCharWidths.get(j) != 0) {	
	                            charWidthsTemp.add((int)allCharWidths.get(j));
	                            // The character number is read back from the last OID component so
	                            // it stays paired with its width after skipped entries are
	                            // dropped.
	                            charNumsTemp.add(Integer.parseInt(charObjects.get(j).oid.substring(charObjects.get(j).oid.lastIndexOf(".")+1, charObjects.get(j).oid.length())));
	                        }                  
	                    }
						logInfo("Valid character numbers (according to a non-zero and present width) recorded as: " + charNumsTemp);
						
						//create list of valid character bitmaps using the valid character list
				    	ArrayList<OidObject> validChars = new ArrayList<OidObject>();
				    	for (int i = 0; i < charNumsTemp.size(); i++) {
					    	OidObject o = ntcipObjs.charTable(fontNum, charNumsTemp.get(i))[2];
					    	// Expected payload size in bytes for the bitmap, height times width
					    	// bits over eight; a 7-high, 5-wide character gives 35/8 = 4, the
					    	// division truncating.
					    	o.byteload = fontInfo.height * charWidthsTemp.get(i) / 8;
					    	validChars.add(o);
					    } 
				    	
				    	ArrayList<Object> allValidCharBitmaps;
						try {
				            allValidCharBitmaps = get(ListConverter.ConvertOidObject.listToFixed(validChars));
				        }catch (UnsupportedObjectException e){
				            allValidCharBitmaps = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(validChars),true);
				            addUnsupportedOids(allValidCharBitmaps, true);
				        }

		                for(int i = 0; i < allValidCharBitmaps.size(); i++) {
		                	try {
		                		charBitmapsTemp.add(assembleDisplayFontCharacter(fontInfo, charNumsTemp.get(i), charWidthsTemp.get(i), allValidCharBitmaps.get(i).toString()));
		                	} catch (Exception e) {
		                		logError("Error when assembling a character bitmap for " + fontInfo.name + ", character " + charNumsTemp.get(i) + 
		                				": " + e.getMessage());
		                	}
	                    }
		                chars = new DisplayFontCharacter[charBitmapsTemp.size()];
		                
		                for (int i = 0; i < charBitmapsTemp.size(); i++) {
		                	chars[i] = charBitmapsTemp.get(i);
		                }
			        } else {
			        	// Without fetchChars only the space, code 32, is fetched so the
			        	// DisplayFont still has one character.
			        	chars = new DisplayFontCharacter[1];//get a single character, the space. Default to space, 32.
				    	CharInfoPackage charInfo = getCharInfo(fontNum, 32);
				    	if (charInfo == null) 
				    	{
				    		logError("No character information.");
				    		return null;
				    	}
					
				    	chars[0] = assembleDisplayFontCharacter(fontInfo, charInfo.num, charInfo.width, charInfo.bitmap);
			        }

					DisplayFont df = new DisplayFont(fontInfo, chars, ((NtcipQuirks)quirks).manufacturer, defaultInfo.signType);
					return df;

					
				default:
					String err = "Font is in an invalid state and cannot be assembled.";
					logError(err);
					return null;
			}
		}
		else {
			logError("Null font info package.");
		}
		return null;
	}
	
	
	/**
	 * Accepts the message table source string and disassembles it to find the MessageLocation of the message.
	 * @param s
	 * @return
	 * @throws IOException 
	 */
	public MessageLocation parseMsgTblSrcForMsgLoc(String s)throws IOException {
		String[] parts = s.split(":");

		// A string with fewer than three colon-separated fields throws
		// ArrayIndexOutOfBoundsException on this check rather than reaching the IOException.
		if(parts[0]==null||parts[1]==null||parts[2]==null) {
			throw new IOException("Message table source string format incorrect: " + Arrays.asList(parts));
		}
		int memType = Integer.parseInt(parts[0]);
		// The second and third fields are joined before parsing as one hexadecimal number, so
		// "3:00:0A" gives memory type 3 and message 10, and "3:01:00" gives message 256.
		int msgNum = Integer.parseInt(parts[1]+parts[2], 16);
		MessageLocation newLocation = new MessageLocation(memType, msgNum);
		return newLocation;
	}

	private void requestModifyMessage(int msgMemType, int msgNum) throws IOException, RequestFailedException 
	{
		OidObject messageStatusOid = ntcipObjs.messageTable(msgMemType, msgNum)[8];
			
		// One initial attempt plus the quirk-configured retries.
		int maxNumTries = 1 + quirks.getMessageStateRetries();
	    int numTries = 0;
	    int status = -1;
	    
	    // status 2 is modifying; request 6 asks to modify, request 8 cancels
	    while (status != 2 && numTries < maxNumTries) 
	    {
	        // The status is read back only after the set is accepted; a rejected set still counts
	        // as a try.
	        boolean setSuccess = set(messageStatusOid, 6);
	        
	        if (!setSuccess) 
	        {
	            logError("The sign did not accept a request to modify this message slot.");
	        } 
	        else 
	        {
	            status = getMsgStatus(msgMemType, msgNum);
	            if (status != 2)
	            {
	            	logInfo("The sign did not responded with status of modifying");
	            }
	        }
	        
	        numTries++;
	    }
	    
	    if (status != 2)
	    {
	    	set(messageStatusOid, 8);
	    	String err = "The sign will not put the message slot in the requested state.";
	    	logError(err);
	    	throw new RequestFailedException(err);
	    }
	    
	    return;
	}
	
	/**
     * Sets the requested message slot to the value valid. This assumes that we're already in the modify state.
     */
    private boolean validateMessage(int msgMemType, int msgNum) throws IOException, RequestFailedException
    {
        boolean messageValid = false;

        OidObject messageStatusOid = ntcipObjs.messageTable(msgMemType, msgNum)[8];

        int maxNumTries = 1 + quirks.getMessageStateRetries();
        int numTries = 0;
        int status = -1;

        // status 4 is valid, 3 is validating; request 7 asks to validate, request 8 cancels
        while (status != 4 && numTries < maxNumTries)
        {
            boolean setSuccess = set(messageStatusOid, 7);

            if (!setSuccess)
            {
                logError("The sign did not accept a request to validate this message slot.");
            }
            else
            {
                int validatingCount = 0;

                status = getMsgStatus(msgMemType, msgNum);

                // While the sign reports validating, it is polled once a second, up to three more
                // times per validate request.
                while (status == 3 && validatingCount < 3)
                {
                    try
                    {
                        // Interruption is swallowed and the wait simply continues to the next
                        // poll.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    	// ignore
                    }
                    validatingCount++;
                    status = getMsgStatus(msgMemType, msgNum);
                }
            }

            numTries++;
        }

        // Unlike requestModifyMessage, failure here is reported by returning false after
        // cancelling, not by throwing.
        if (status != 4)
        {
            set(messageStatusOid, 8);
            String err = "The sign will not put the message slot in the valid state.";
            logError(err);
        }
        else
        {
            messageValid = true;
        }

        return messageValid;
    }
        
}
