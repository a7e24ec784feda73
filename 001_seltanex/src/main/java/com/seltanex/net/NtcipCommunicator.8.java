package com.seltanex.net;
import com.seltanex.formats.Image;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NtcipCommunicator extends MessageBoardCommunicator {

	NtcipObjectDefinitions ntcipObjs;
	protected NtcipQuirks quirks = new NtcipQuirks();
    NtcipBoardDefaultInfo defaultInfo;

    public boolean local_testing = false;

    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();

	public static class MessageLocation {
		public int memType;
		public int msgNum;

		public MessageLocation(int memType, int msgNum) {
			this.memType = memType;
			this.msgNum = msgNum;
		}
	}

	// Converts and stores the information from a getCharInfo request to a neater package
	public class CharInfoPackage {
		public int num;
		public int width;
		public String bitmap;

		public CharInfoPackage(int num, int width, String bitmap) {
			this.num = num;
			this.width = width;
			this.bitmap = bitmap;
		}

		public CharInfoPackage(ArrayList<Object> arrayList) {
			// The list must hold the number, width and bitmap in that order. The first two entries
			// must be Integers, or the casts throw.
			this.num = (int)arrayList.get(0);
			this.width = (int)arrayList.get(1);
			this.bitmap = arrayList.get(2).toString();
		}

		@Override
		public String toString() {
			return String.format("Number: " + num + " | Width: " + width + " | Bitmap: " + bitmap);
		}
	}

    // Build a full 2D image representation of the character from the bitmap data
    public Image constructCharImage(String bitmap, int height, int width) throws Exception {
        // create an image of the appropriate size
        Image img = null;
        img = mono1Img(height, width, bitmap);
        if (debug) {
            System.out.println(img.toString());
        }
        return img;
    }

    // A method to turn a MULTI string in to an arraylist of char images
    private ArrayList<Image> constructCharImageArray(String multiString) throws Exception {
        // This blocks until the sign's default info has arrived, because defaultInfo.defaultFont
        // may be needed below.
        basicDefInfo.get();
        
        ArrayList<Image> bitmaps = new ArrayList<Image>();
        Pattern p = Pattern.compile("\\[fo[0-9]\\]"); // fontNumber between 0 and 9 inclusive: [fo0]
        Pattern p2 = Pattern.compile("\\[fo[0-9][0-9]\\]"); // fontNumber between 00 and 99 inclusive: [fo12]
        
        Matcher m = p.matcher(multiString);
        Matcher n = p2.matcher(multiString);
        
        int fontIndex;
        String rawString;

        // The single-digit pattern is tried first. It needs "]" right after one digit, so "[fo12]"
        // only matches the two-digit pattern. Only the first font tag in the string is used.
        boolean singleDigitFont = m.find();
        if (singleDigitFont || n.find()) { // If an explicit font number was given
            // extract the font number from whichever pattern matched
            Matcher found = singleDigitFont ? m : n;
            // This drops the surrounding brackets, so "[fo12]" becomes "fo12". Line 99 then
            // removes "fo" and parses 12.
            CharSequence fontNum = found.group().subSequence(1, found.group().length() - 1);

            if (debug) {
                System.out.println("Font number: " + fontNum);
            }	

            String s = fontNum.toString();
            fontIndex = Integer.parseInt(s.replaceAll("fo", ""));

            // This removes the font tag text and every bracket from the whole string. Any other
            // MULTI tags would then be left as plain characters, and each of those would be looked
            // up as a glyph.
            rawString = multiString.replaceAll(s, "").replaceAll("\\[", "").replaceAll("\\]", "");
            if (debug) { System.out.println("New string: " + rawString); }
        } else { // If no explicit font was given, just use the default font
            fontIndex = defaultInfo.defaultFont;
            rawString = multiString;
        }

		// Determine the height that each character image must be
        int fontHeight = getFontHeight(fontIndex);

        // get the number for each character and make an image of it
		bitmaps = new ArrayList<Image>();
        // Each character's code value is used directly as the character number in the font. Every
        // character costs two requests to the sign, one for the width and one for the bitmap.
        for (int i = 0; i < rawString.length(); i++) {
            char c = rawString.charAt(i);

            int ascii = (int) c;

            // send a request to get the width of this character
            int width = getCharWidth(fontIndex, ascii);

            // send a request to get the bitmap of this character
            String bitmap = getCharBitmap(fontIndex, ascii);
            
            Image img;
			img = mono1Img(fontHeight, width, bitmap);
            bitmaps.add(img);
        }

        // Print the images if debug is on
        for (int j = 0; j < bitmaps.size(); j++) {
            Image img = bitmaps.get(j);
            if (debug) {
                System.out.print(img.toString());
            }
        }

        return bitmaps;
	}
	
	// Takes the information from FontInfoPackage, character number, character width, and character bitmap and assembles them into a DisplayFontCharacter
	public DisplayFontCharacter assembleDisplayFontCharacter(FontInfoPackage fontInfo, int charNum, int charWidth, String charBitmap) throws Exception {
		
		// Convert the charBitmapHex colon separated strings into a byte array
		byte dest[] = new byte[(charBitmap.length() + 1)/3];
		int i = 0;
		// Every colon-separated piece is parsed as hex and must fit in a byte. A piece that is not
		// hex makes parseInt throw, and this method passes that up to its caller.
		for(String s : charBitmap.split(":")) {
			dest[i++] = (byte)Integer.parseInt(s, 16);
		}
				 
		DisplayFont font = null; // Set to null because it is unused
		int code = charNum;
		int spacingRight = fontInfo.charSpacing;
		int spacingLeft = spacingRight;
		// Set direction to default value
		int direction = 1;
		int h = fontInfo.height;
		byte[] charBitmapArray = dest;

		DisplayFontCharacter character = new DisplayFontCharacter(font, code, spacingRight, spacingLeft, direction, charBitmapArray, charWidth, h);

		return  character;

	}


	// Construct a complete finalized DisplayFont
	public DisplayFont assembleDisplayFont(int fontNum, boolean fetchChars) throws Exception {
		FontInfoPackage fontInfo = getFontInfo(fontNum);
		if(fontInfo != null){

			// Check if this font is in a state where it can be fully assembled
			switch (fontInfo.status) {
				// Only these font status values allow the font to be assembled. Any other status
				// returns null.
				case 4:
				case 5:
				case 6:
				case 11:
					
					// Character cell signs use no character spacing
					if (getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setCharSpacing(0);
					}
					
					// Line matrix and character cell signs use no line spacing
					if (getSignTypeConstant(true).equals("linematrix") || getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setLineSpacing(0);
					}
					
					
					// Get the character information
					DisplayFontCharacter[] chars;
					
					if (fetchChars) {
						// Characters are requested starting from character 32
						int maxNumChars = getMaxCharsPerFont();
						// Characters are numbered from 32. With a maximum of 255, that gives 255 -
						// 31 = 224 candidates.
						int totalCharsPossible = maxNumChars - 31;

						ArrayList<OidObject> charObjects = new ArrayList<OidObject>();
						
						ArrayList<Integer> charWidthsTemp = new ArrayList<Integer>();
				
						ArrayList<Integer> charNumsTemp = new ArrayList<Integer>();
						
						ArrayList<DisplayFontCharacter> charBitmapsTemp = new ArrayList<DisplayFontCharacter>();
						

						// Loop index i stands for character number i + 32. The bound is the
						// smaller of the sign's limit and the quirk count minus the number of bad
						// characters.
						for (int i = 0; i < Math.min(totalCharsPossible, (quirks.charCount(fontNum) - quirks.badChars(fontNum).size())); i++) {
							// Skip any characters that the quirks mark as bad for this font
							if ( !quirks.badChars(fontNum).contains(i+32)) {
								charObjects.add((ntcipObjs.charTable(fontNum, i+32)[1]));
							}
						}
						
						 
						// Attempt to do multi gets for the character widths to reduce the calls to the board
						ArrayList<Object> allCharWidths;
						try {	
							// The batched get is the normal path. If the sign rejects an OID, the
							// request is repeated in a form that tolerates unsupported objects,
							// and those OIDs are recorded.
							allCharWidths = get(ListConverter.ConvertOidObject.listToFixed(charObjects));
						} catch (UnsupportedObjectException e) {
							allCharWidths = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(charObjects), true);

								
							addUnsupportedOids(allCharWidths, true);
						}
 
						
						// Make sure the character width is neither 0 nor "PDU error", before storing the valid characters with their widths
						for (int j = 0; j < allCharWidths.size(); j++) {
							// The instanceof test comes first, so the int cast never runs on an
							// error string or a null. Zero-width characters are treated as
							// undefined and dropped.
							if (allCharWidths.get(j) instanceof Integer && (int) allCharWidths.get(j) != 0 && allCharWidths.get(j) != "PDU error") {

								charWidthsTemp.add((int) allCharWidths.get(j));
								// Get the character number as an int from the oid
								charNumsTemp.add(Integer.parseInt(charObjects.get(j).oid.substring(charObjects.get(j).oid.lastIndexOf(".") + 1, charObjects.get(j).oid.length())));
							}
							
						}

						logInfo("Valid character numbers (according to a non-zero and present width) recorded as: " + charNumsTemp);

						// Set the byteload of each bitmap request so that larger character bitmaps fit in the response
						// The byteload should equal the fontHeight * the valid charWidth / the number of bits in 1 byte
						ArrayList<OidObject> validChars = new ArrayList<OidObject>();
				
						// validChars is built in the same order as charNumsTemp and
						// charWidthsTemp. Index i in the bitmap response therefore lines up with
						// index i in both of those lists.
						for (int i = 0; i < charNumsTemp.size(); i++) {

							OidObject o = ntcipObjs.charTable(fontNum, charNumsTemp.get(i))[2];
							
							// The byteload is height times width in bits, divided by 8. For
							// example, 16 rows by 10 columns gives 160 / 8 = 20 bytes. Integer
							// division truncates a partial byte, so 7 by 5 gives 35 / 8 = 4.
							o.byteload = fontInfo.height * charWidthsTemp.get(i) / 8;
							
							validChars.add(o);
						}


						// Attempt to do a multiget for the valid character bitmaps
						ArrayList<Object> allValidCharBitmaps;
						try {	
							allValidCharBitmaps = get(ListConverter.ConvertOidObject.listToFixed(validChars));
						} catch (UnsupportedObjectException e) {
							allValidCharBitmaps = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(validChars), true);							
							addUnsupportedOids(allValidCharBitmaps, true);
						}

						
						// create a DisplayFontCharacter for each valid character number
						for (int i = 0; i < allValidCharBitmaps.size(); i ++) {

							try {
								// If one character fails to assemble, only that character is
								// logged and skipped. The font is still built from the rest.
								charBitmapsTemp.add(assembleDisplayFontCharacter(fontInfo, charNumsTemp.get(i), charWidthsTemp.get(i), allValidCharBitmaps.get(i).toString()));
							} catch (Exception e) {
								logError("Error when assembling a character bitmap for " + fontInfo.name + ", character " + charNumsTemp.get(i) + ": " + e.getMessage());
							}
						}
						
						// chars can be empty if no width passed the check above.
						chars = new DisplayFontCharacter[charBitmapsTemp.size()];
						for (int i = 0; i < charBitmapsTemp.size(); i++) {
							chars[i] = charBitmapsTemp.get(i);
						}

					} else { 

						// Use character 32 as a stand-in to make a "template" font
						// Array of size 1 for assembleDisplayFont
						chars = new DisplayFontCharacter[1];

						// Assembling character #1
						CharInfoPackage charInfo = getCharInfo(fontNum, 32);

						if (charInfo == null) {
							logError("No character information.");
							return null;
						}

						// Add the character to the font object's character array
						chars[0] = assembleDisplayFontCharacter(fontInfo, charInfo.num, charInfo.width, charInfo.bitmap);
					}
					
					
					// Builds the useable DisplayFont from the DisplayFontCharacters, static DisplayFontInfo and other information from the board
                    DisplayFont df = new DisplayFont(fontInfo, chars, ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType);
                    
					return df;

				default: // Font status is not supported by this method
					String err = "Font is in an invalid state and cannot be assembled.";
					logError(err);
					return null;
			}
		}

        logError("Null font info package.");
        return null;
	}

	public MessageLocation parseMsgTblSrcForMsgLoc(String s) throws IOException {

		String[] parts = s.split(":");
		// split never gives null elements. A string with fewer than three parts throws
		// ArrayIndexOutOfBoundsException here, not the IOException.
		if (parts[0] == null || parts[1] == null || parts[2] == null) {
			throw new IOException("Message table source string format incorrect: " + Arrays.asList(parts));
		}
		// first part is memory type, next two are slot number digits in hex
		int memType = Integer.parseInt(parts[0]);
		// The two slot parts are joined and read as one hex number. For example, "3:00:0a" gives
		// memType 3 and msgNum 0x000a = 10.
		int msgNum = Integer.parseInt(parts[1] + parts[2], 16);
		MessageLocation newLocation = new MessageLocation(memType, msgNum);

		return newLocation;
	}
	
    // Define and store a message on the sign
	public boolean defineAndStoreMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) throws IOException
	, TextDoesNotFitOnDisplayException {

		// If the default info has not arrived yet, this requests the operation status and returns
		// false without storing anything.
		if (!local_testing && !basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		
		// Check if the message memory type is appropriate
		if (msgMemType == 3) { // changeable memory

			// First, check to make sure the input slot is within range
			int maxMsgsNonvolatile;
			// In local testing, a fixed limit of 10 slots is used in place of the sign's reported
			// count.
			if (local_testing) {
				maxMsgsNonvolatile = 10;
			} else {
				maxMsgsNonvolatile = defaultInfo.maxChangeMsgs;
			}
			
			if (msgNum <= 0 || msgNum > maxMsgsNonvolatile) {
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsNonvolatile;
				logError(err);
				throw new RequestFailedException(err);
			}

			// Check if the sign's free memory is too small for the input
			int freeSpace = getFreeBytesChangeMemory();

			if (debug == true) { System.out.println("Changeable free space: " + freeSpace); }

			// This compares the MULTI string's character count with the free byte count.
			if (freeSpace < multiString.length()) {
                String err = "Not enough changeable memory space to store this message";
                logError(err);
				throw new RequestFailedException(err);
			}

		} else if (msgMemType == 4) { // volatile memory
			
			int maxMsgsVolatile;
			if (local_testing) {
				maxMsgsVolatile = 10;
			} else {
				maxMsgsVolatile = defaultInfo.maxVolatileMsgs;
			}
			if (msgNum <= 0 || msgNum > maxMsgsVolatile) {
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsVolatile;
                logError(err);
                throw new RequestFailedException(err);
			}

			
			int freeSpace = getFreeBytesVolatileMemory();

			if (debug == true) { System.out.println("Volatile free space: " + freeSpace); }

			if (freeSpace < multiString.length()) {
                String err = "Not enough volatile memory space to store this message";
                logError(err);
                throw new RequestFailedException(err);
			}
		} else { // invalid message memory type
			String error = "Incorrect message memory type (" + msgMemType + ")";
			logError(error);
			throw new RequestFailedException(error);
		}

		// Some signs need the message status read before a modifyReq is sent
		if (!local_testing) {
			// This read is done only for signs whose quirks ask for it. Its result is not used.
			if (quirks.isMsgStateMachineNeedy()) {
				get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
			}
		}

		// Set a modifyReq on the target message slot
		boolean modifyReq = set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 6);
		if (!modifyReq) {
			String err = "The sign did not accept a request to modify this message slot.";
			logError(err);
			throw new RequestFailedException(err);
		}

		// The modifyReq should have placed the message in the modifying state (2),
		// so confirm that it has
		int status = getMsgStatus(msgMemType, msgNum);
		if (status != 2) {
			// Cancel the modification
			set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 8);

			String err = "The sign will not put the message slot in a modifiable state.";
			logError(err);
			throw new RequestFailedException(err);
		}

		// sending the message and message owner
		if (set(ntcipObjs.messageTable(msgMemType, msgNum)[2], multiString)) {
			if (set(ntcipObjs.messageTable(msgMemType, msgNum)[3], messageOwner)) {
			
				// A priority of 0 means nothing is sent, and the sign's existing priority value
				// stays in place.
				if(runTimePrio != 0) {
					// Send the message Run-Time Priority
					if(!set(ntcipObjs.messageTable(msgMemType, msgNum)[7], runTimePrio)) {
						String err = "Unable to store the message priority (" + runTimePrio + ")";
						logError(err);
						throw new RequestFailedException(err);
					}
				}
				
				// Begin attempting to validate the message
				if (set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 7)) {
						
					if (debug) {
						System.out.println("Sending a validateReq.");
					}
					
					int status2 = getMsgStatus(msgMemType, msgNum);
					
					// Re-check the status up to three times while the sign is still validating (3)
					for (int i = 0; i < 3; i++) {
						if (status2 == 3) {
							try {
								if (debug) {
									System.out.println("Checking status again.");
								}
								status2 = getMsgStatus(msgMemType, msgNum);
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						} else {
							i=3;
						}
					}
									
					// It should now be valid (4). If it isn't, find the reason and throw it to the caller.
					if (status2 == 4) {

                        if (debug) {
                            System.out.println("Message status is valid. Ready to activate.");
                        }
					} else {
						// try to get the exact error that is causing the problem
						int messageError = (int) get(ntcipObjs.validateMsgError);

						// Found one of the syntax errors
						if (messageError == 5) {
							int syntaxErr = (int) get(ntcipObjs.multiSyntaxErr);
							int syntaxErrPos = (int) get(ntcipObjs.posMultiSyntaxErr);
							String syntaxDesc;
							switch (syntaxErr) {
								case 1:
									syntaxDesc = "Other";
									break;
								case 2:
									syntaxDesc = "None";
									break;
								case 3:
									syntaxDesc = "Unsupported Tag";
									break;
								case 4:
									syntaxDesc = "Unsupported Tag Value";
									break;
								case 5:
									syntaxDesc = "Text Too Big";
									break;
								case 6:
									syntaxDesc = "Font Not Defined";
									break;
								case 7:
									syntaxDesc = "Character Not Defined";
									break;
								case 8:
									syntaxDesc = "Field Device Not Exist";
									break;
								case 9:
									syntaxDesc = "Field Device Error";
									break;
								case 10:
									syntaxDesc = "Flash Region Error";
									break;
								case 11:
									syntaxDesc = "Tag Conflict";
									break;
								case 12:
									syntaxDesc = "Too Many Pages";
									break;
								case 13:
									syntaxDesc = "Font Version ID";
									break;
								case 14:
									syntaxDesc = "Graphic ID";
									break;
								case 15:
									syntaxDesc = "Graphic Not Defined";
									break;
								default:
									syntaxDesc = "";
									break;
							}
							String err = "The sign is reporting a syntax error (" + syntaxDesc + " - " + syntaxErrPos + ")";
                            logError("Syntax error on \"" + multiString + "\"");
                            logError(err);
                            throw new TextDoesNotFitOnDisplayException(err);
						} else {
							String otherErr = get(ntcipObjs.otherMultiErr).toString();
							String err = "The sign is reporting a MULTI error (" + otherErr + ")";
                            logError(err);
                            throw new RequestFailedException(err);
						}
					} // end else

				} else { // validation not attempted
                    String err = "The sign will not accept a request to validate the message.";
                    logError(err);
                    throw new RequestFailedException(err);
				}
			} else { // Failed to send the message owner
                String err = "Unable to store the Message Owner (" + messageOwner + ")";
                logError(err);
                throw new RequestFailedException(err);
			}
		} else { // Failed to send the multiString
			String err = "Unable to store the message MULTI string (" + multiString + ")";
            logError(err);
            throw new RequestFailedException(err);
		}

		// If all steps succeeded, report the message as validated
		return true;

	}

	// Define and activate a message, with the message run-time priority provided
	public boolean defineAndActivateMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) 
	throws IOException, TextDoesNotFitOnDisplayException {

		defineAndStoreMessage(msgMemType, msgNum, multiString, messageOwner, runTimePrio);

		// Now that the message seems to be stored properly, try to activate it
        boolean messageActivated = activateMessage(msgMemType, msgNum);

		if (messageActivated) {
			return true;
		} else {
            String err = "The message has been stored on the sign but cannot be activated.";
            logError(err);
            throw new RequestFailedException(err);
        }
	}

	// Generates the exact message activation code based on its component parts
	private byte[] generateMsgActivationCode(String multiString, int msgMemType, int msgNum) throws UnsupportedEncodingException {

		String partA;
		String partB;
		String partC;
		String partD;
		String partE;
		String partF;

		// Duration, as four hex digits
		int durationValue = 65535;
		// Duration 65535 gives "ffff". Priority 255 gives "ff", which is already two digits.
		partA = Integer.toHexString(durationValue);
		if (partA.length() == 1) {
			partA = "000" + partA;
		}
		if (partA.length() == 2) {
			partA = "00" + partA;
		}
		if (partA.length() == 3) {
			partA = "0" + partA;
		}

		// Priority
		int priorityValue = 255;
		partB = Integer.toHexString(priorityValue);

		// Memory type, as two hex digits
		partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) {
			partC = "0" + partC;
		}
		// Message number, as four hex digits
		partD = Integer.toHexString(msgNum);
		// The padding only handles numbers of up to four hex digits. Larger numbers pass through
		// unpadded and lengthen the code.
		if (partD.length() == 1) {
			partD = "000" + partD;
		}
		if (partD.length() == 2) {
			partD = "00" + partD;
		}
		if (partD.length() == 3) {
			partD = "0" + partD;
		}

		// Add an extra two bytes to the multiString array for the CRC calculation
		byte[] b = multiString.getBytes("US-ASCII");
		// The CRC is computed over the ASCII bytes plus two trailing zero bytes. The result is
		// then written into the first two positions of the array.
		byte[] b2 = Arrays.copyOf(b, b.length +2);

		// Calculate the CRC
		int result = crc16(b2);
		
		// Store the CRC, low byte first, in the first two bytes of the array
		b2[0] = (byte) (result & 0xFF);
		// The CRC is stored low byte first. For example, 0x1234 is stored as 0x34 then 0x12.
		b2[1] = (byte) ((result >> 8) & 0xFF);

		// Convert the b2 byte array to Hex
		String partE2 = byteArrayToHex(b2);
		
		// For a blank message, do not include the CRC bytes
		if (msgMemType == 7) {
			partE2="0000";
		}
		
		partE = partE2;

		partF = "00000000";

		// For example, memType 3 and msgNum 10 give "ffff" + "ff" + "03" + "000a", then the CRC
		// and message field, then "00000000".
		String hexString = partA + partB + partC + partD + partE + partF;

		if (debug) { System.out.println("Final hex string: " + hexString); }

		// Concatenate all the parts together to construct the activation code
		hexString = partA + partB + partC + partD + partE + partF;
		
		// Convert the final hexString to a byte[] to match the expected format for requesting the message activation.
		byte[] b3 = hexToByteArray(hexString);
		
		if(debug) {System.out.println(Arrays.toString(b3)); }
		
		return b3;
	}
	
	// Generates a MsgIdCode (type, number, and CRC) based on those settings and the message MULTI string
	private byte[] generateMsgIdCode(int msgMemType, int msgNum, String multiString) throws UnsupportedEncodingException {
		String partC;
		String partD;
		String partE2;
		
		partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) {
			partC = "0" + partC;
		}
		partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) {
			partD = "000" + partD;
		}
		if (partD.length() == 2) {
			partD = "00" + partD;
		}
		if (partD.length() == 3) {
			partD = "0" + partD;
		}
		
		// byte version exists for CRC calculating
		byte[] b = multiString.getBytes("US-ASCII");
		// Add an extra two bytes to the multiString array for the CRC calculation
		byte[] b2 = Arrays.copyOf(b, b.length +2);
		
		// Calculate the CRC
		int result = crc16(b2);

		// Store the CRC, low byte first, in the first two bytes of the array
		b2[0] = (byte) (result & 0xFF);
		b2[1] = (byte) ((result >> 8) & 0xFF);

		// Convert the array to Hex
		partE2 = byteArrayToHex(b2);

		// The ID code layout is memory type (2 hex digits), slot number (4 hex digits), and then
		// the same CRC and message field used in the activation code.
		String hexString = partC + partD + partE2;
		
		byte[] b3 = hexToByteArray(hexString);
		
		return b3;
	}
	
	// Checks a message's status until an expected result in its status is seen
	// The number of checks is limited to three.
	// An exception is thrown if goalStatus is not obtained after three checks.
	// The method will return true if goalStatus was achieved.
	private boolean msgStatusCheck(int msgMemType, int msgNum, int goalStatus) throws Exception {

			int status;
			int count = 0;

			// Each read is followed by a one-second sleep, even the read that matches the goal.
			// The third mismatch throws, so the status is read at most three times.
			do {
				status = getMsgStatus(msgMemType, msgNum);
				Thread.sleep(1000);
				count++;
				if (count == 3 && status != goalStatus) {
                    String err = "Status checks exhausted. Status did not return value of "
                    + goalStatus + " as expected.";
					logError(err);
					throw new Exception(err);
				}

			} while (status != goalStatus);
            return true;
    }

	// Returns the first changeable message slot that is not in use, or 1 if none is free
	private int findUnusedMessageSlot() throws IOException {
		// This only requests the operation status and does not wait for it. defaultInfo must
		// already be set before the next line runs.
		if (!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
		}
		int msgCount = defaultInfo.maxChangeMsgs;
		for (int i=1; i <= msgCount; ++i) {
			int status = getMsgStatus(3, i);
			
			// Status 1 marks a free slot. If no slot is free, slot 1 is returned, and that slot
			// may already hold a message.
			if (status == 1) {
				return i;
			}
		}
		return 1;
	}

	public boolean setControlMode(int mode) {

		// Only control modes 2, 4 and 5 are sent to the sign. Anything else is logged and returns
		// false without a request.
		switch (mode) {
			case 2:
			case 4:
			case 5:

				try {
					return set(ntcipObjs.controlMode, mode);
				} catch (RequestFailedException e) {
					logError(e.getMessage());
					return false;
				}

			default:
				String err = "Invalid value " + mode + " supplied for mode.";
				logError(err);
				return false;
		}
	}

	public boolean resetController() {
		try {
			// Writing 1 to the software reset object asks the controller to reset. A failed
			// request returns false.
			return set(ntcipObjs.softwareReset, 1);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}
}
