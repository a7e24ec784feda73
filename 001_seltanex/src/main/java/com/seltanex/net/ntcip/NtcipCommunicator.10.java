package com.seltanex.net.ntcip;
import com.seltanex.formats.Image;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.MessageCache;
import com.seltanex.net.OidObject;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.snmp4j.smi.Integer32;

public class NtcipCommunicator extends MessageBoardCommunicator {

	NtcipObjectDefinitions ntcipObjs;

	protected NtcipQuirks quirks = new NtcipQuirks();

	protected NtcipBoardDefaultInfo defaultInfo;

	protected int signHeight;

	public ConnectionLog connectionLog;

	static ArrayList<String> oidsToTemp = new ArrayList<>();

	static {
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.2.1.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.4.1.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.3.2.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.8.2.");
	}

	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();

	public boolean defineAndStoreGraphic(int index, int num, String name, int height, int width, int type, int transEnab, String transColor, byte[] bitmap) throws Exception{
		// Every public entry waits on basicDefInfo, which holds the sign limits in defaultInfo
		// that the checks below use; until it completes the call reports status (0, 4) and does
		// nothing.
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		blankSign();
		GraphicsInfoPackage info = getGraphicInfo(index);
		if(info != null) {
			int status = getGraphicStatus(index);
			// Status 2 already allows changes; statuses 1 and 4 first need control value 7 written
			// to field 9; statuses 3, 5 and 6 refuse any change.
			switch(status) {
				case 2:
					break;
				case 1:
				case 4:
					//ready for use, modify control
					set(ntcipObjs.graphicTable(index)[9], 7);
					break;
				case 3:
				case 5:
				case 6:
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				default:
					err = "Image is in an invalid state on the sign ("+status + ")";
					logError(err);
					throw new Exception(err);
			}
			// Every route must leave the row in status 2 before any attribute is written, or the
			// sign rejects the upload.
			int statusAfterModReq = getGraphicStatus(index);
			if(statusAfterModReq != 2) {
				String err = "Unable to modify the image on the sign.";
				logError(err);
				throw new Exception(err);
			}
		} else {
			logError("graphics package is null. attempting to send modify request.");
			set(ntcipObjs.graphicTable(index)[9], 7);
			int statusAfterModReq = getGraphicStatus(index);
			if(statusAfterModReq != 2) {
				String err = "Unable to modify the image on the sign.";
				logError(err);
				throw new Exception(err);
			}
		}
		//if everything above worked as expected,
		//upload the image.
		if(num <= 0 || num > 255) {
			//TODO: max can't always be 255, check max dynamic on sign
			String err = "Not a valid image slot (" + num + ")";
			logError(err);
			throw new Exception(err);
		}
		if(name.length() > 64) {
			//max 64 cannot always be assumed, check if set dynamic on sign
			String err = "The image name is too long (" + name.length() + "). Sign can store up to 64 characters.";
			logError(err);
			throw new Exception(err);
		}
		// Height and width must be greater than 1 and no larger than the sign's pixel size.
		if(!(1 < height && height <= defaultInfo.signHeightPx)) {
			String err = "The pixel height of this image (" + height + ") exceeds the pixel height of the sign (" + defaultInfo.signHeightPx + ")";
			logError(err);
			throw new Exception(err);
		}
		if(!(1 < width && width <= defaultInfo.signWidthPx)) {
			int signWidth = defaultInfo.signWidthPx;
			String err = "The pixel width of this image (" + width + ") exceeds the pixel width of the sign (" + signWidth + ")";
			logError(err);
			throw new Exception(err);
		}
		if(!(1 <= type && type <= 4)) {
			String err = "The color scheme on the sign (" + type + ") is incompatible with this image";
			logError(err);
			throw new Exception(err);
		}
		if(transEnab != 1 && transEnab != 0) {
			String err = "Invalid value for transparency enabled (" + transEnab + ")";
			logError(err);
			throw new Exception(err);
		}
		if(transEnab == 1) {
			//the transparency color has to match the sign's colour scheme
			int colorScheme = defaultInfo.colorScheme;
			switch(colorScheme) {
				case 1:
				case 2:
				case 3:
					//mono1Bit, mono8bit, colorClassic
					if(!transColor.matches("[a-z0-9][a-z0-9]")) {
						String err = "Provide a single octet string for this color scheme.";
						logError(err);
						throw new Exception(err);
					}
					break;
				case 4:
					//color24bit
					if(!transColor.matches("[a-z0-9][a-z0-9][:][a-z0-9][a-z0-9][:][a-z0-9][a-z0-9]")) {
						String err = "Provide three octets, each separated by a ':', for this color scheme.";
						logError(err);
						throw new Exception(err);
					}
					break;
				default:
					String err = "Error occurred while retrieving the color scheme from the sign.";
					logError(err);
					throw new Exception(err);
			}
		}
		//if everything is good up to this point, give each attribute a value:
		boolean numSet = set(ntcipObjs.graphicTable(index)[1], num);
		boolean nameSet = set(ntcipObjs.graphicTable(index)[2], name);
		boolean heightSet = set(ntcipObjs.graphicTable(index)[3], height);
		boolean widthSet = set(ntcipObjs.graphicTable(index)[4], width);
		boolean typeSet = set(ntcipObjs.graphicTable(index)[5], type);
		boolean transEnabSet = set(ntcipObjs.graphicTable(index)[7], transEnab);
		boolean transColorSet;
		if(transEnab == 1) {
			transColorSet = set(ntcipObjs.graphicTable(index)[8], transColor);
		} else {
			//no transparency color to set if trans color not enabled
			transColorSet = true;
		}
		if(!numSet || !nameSet || !heightSet || !widthSet || !typeSet || !transEnabSet || ! transColorSet) {
			String err = "Error occurred while uploading the image attributes to the sign.";
			logError(err);
			throw new Exception(err);
		} else {
			//upload bitmap value based on maxGraphicBitmapBlockSize * block number
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;
			if(debug) {
				System.out.println("How many bytes in the bitmap supplied? " + bitmap.length);
			}
			// Integer division plus one: a 1000-byte bitmap with 256-byte blocks gives 3 + 1 = 4
			// blocks, the last holding 232 bytes. When the length is an exact multiple, the final
			// pass builds a zero-length block and still sends it.
			int numberBlocks = (bitmap.length / blockSize) + 1;
			boolean bitmapSet = false;
			for(int i = 0; i < numberBlocks; i++) {
				// The block is sized to the bytes remaining from offset i*blockSize and capped at
				// blockSize, so only the last block can be shorter.
				byte[] block = new byte[(bitmap.length-(i*blockSize))];
				if(block.length > blockSize) block = new byte[blockSize];
				for(int j = 0; j < block.length; j++) {
					block[j] = bitmap[j+(blockSize*i)];
				}
				if(debug) {
					System.out.println("Block " + i + " is " + block.length + " long");
				}
				// Bitmap block rows are numbered from 1, so block i goes to row i+1. bitmapSet
				// keeps only the last block's result, so only the final set decides the check
				// below.
				bitmapSet = set(ntcipObjs.graphicsBitmapTable(index, i+1)[2], block);
			}
			if(!bitmapSet) {
				String err = "Error occurred while uploading the image to the sign.";
				logError(err);
				throw new Exception(err);
			}
		}
		//request the status change from in modification to ready for use
		set(ntcipObjs.graphicTable(index)[9], 8);
		int statusAfterReadyUseReq = getGraphicStatus(index);
		if(statusAfterReadyUseReq != 4 && statusAfterReadyUseReq != 4) {
			//re-read the status a few more times before failing
			for(int i = 0; i < 3; i++) {
				statusAfterReadyUseReq = getGraphicStatus(index);
				Thread.sleep(1000);
			}
			String err = "Unable to set the status of this image to ready for use on the sign.";
			logError(err);
			throw new Exception(err);
		}
		return true;
	}

	public Image constructBitmapImage(int graphicNum) throws IOException
	{
		GraphicsInfoPackage graphicsInfo = getGraphicInfo(graphicNum);
		if(graphicsInfo != null) {
			String bitmapFinal;

			int height = graphicsInfo.graphicHeight;
			int width = graphicsInfo.graphicWidth;

			int maxSize = defaultInfo.maxGraphicSize;
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;

			// Upper bound on blocks to read: a maxGraphicSize of 4096 with 1024-byte blocks gives
			// at most 4 reads.
			int possNumBlocks = maxSize / blockSize;
			if(debug) System.out.println(possNumBlocks);

			//get every possible block
			StringBuilder bitmap = new StringBuilder();
			bitmapFinal = "";

			for(int i = 1; i <= possNumBlocks; i++) {
				String bitmapBlock = getGraphicBitmapBlock(graphicNum, i);
				// An all-zero block ends the read; setting i past the bound stops the loop once
				// the current pass finishes. Blocks read before it are kept.
				if(bitmapBlock.matches("[0:]+") || bitmapBlock == "Null") {
					bitmapFinal = bitmap.toString();
					i = possNumBlocks + 1;
					if(bitmapFinal.isEmpty()) logError("No graphic bitmap stored.");
				}
				else {
					bitmap.append(bitmapBlock);
					bitmapFinal = bitmap.toString();
				}
			}
			//since we have the raw graphic, calculate using graphicType information
			int graphicType = graphicsInfo.graphicType;
			Image img = null;
			switch(graphicType) {
				case 1:
					//convert octet string to array of colors for mono1 image
					img = mono1Img(height, width, bitmapFinal);
					break;
				case 2:
					//mono8 image
					img = mono8Img(height, width, bitmapFinal);
					break;
				case 3:
					//color classic? less than 256 palette indexed colors
					img = colorClassImg(height, width, bitmapFinal);
					break;
				case 4:
					img = color24Img(height, width, bitmapFinal);
					break;
				default:
					String err = "Unable to retrieve the graphic type.";
					logError(err);
					//TODO: Exception?
			}
			return img;
		}
		else return null;
	}

	private Image mono1Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		int[] values = toIntArray(b);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(values[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image mono8Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image colorClassImg(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image color24Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		//not 100% sure how to convert the three vals to one, see if this works
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0 && b[count+1] == 0 && b[count+2] == 0) p[i][j] = black;
				else p[i][j] = white;
				count += 3;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	public void logInfo(String info)
	{
		if (connectionLog != null) {
			// Every log helper writes to the connection log when there is one, and to standard
			// output otherwise.
			connectionLog.log("%1s", info);
		} else {
			System.out.println(info);
		}
	}

	public void logException(String description, Throwable e)
	{
		if (connectionLog != null) {
			connectionLog.log("EXCEPTION %1s: %2s", description, e);
			connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));
		} else {
			System.out.println("ERROR: " + description);
			System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}

	public void logError(String description)
	{
		if (connectionLog != null) {
			connectionLog.log("ERROR: %1s", description);
		} else {
			System.out.println("ERROR: " + description);
		}
	}

	public void logPacket(int type, String packet)
	{
		String typestring;
		switch(type){
			case 1:
				typestring="RESPONSE";
				break;
			case 0:
			default:
				typestring="REQUEST";

		}

		// The request id is always logged as 0.
		Integer32 reqId = new Integer32(0);

		if (connectionLog != null) {
			connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, packet);
		} else {
			System.out.println("  " + typestring +" PACKET[" + reqId + "]: " + packet);
		}

	}

	public PermMsgInfo[] getPermMsgInfo() {
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return new PermMsgInfo[0];
		}
		// An entry is left null when the sign holds an empty or null string for that slot, so
		// callers must check each element.
		PermMsgInfo[] permMsgs = new PermMsgInfo[defaultInfo.numPermMsgs];
		OidObject[] permMsgStringOids = new OidObject[permMsgs.length];
		OidObject[] permMsgRunPrioOids = new OidObject[permMsgs.length];
		for(int i = 0; i < permMsgStringOids.length; i++){
			// Permanent messages are memory type 2, with rows numbered from 1; field 2 is the
			// message string and field 7 the run priority.
			permMsgStringOids[i] = ntcipObjs.messageTable(2, i+1)[2];
			permMsgRunPrioOids[i] = ntcipObjs.messageTable(2, i+1)[7];
		}
		try{
			ArrayList<Object> msgs;
			try {
				 msgs = get(permMsgStringOids);
			} catch (UnsupportedObjectException e) {
				// If a batch get fails on an unsupported object, it is repeated object by object,
				// and the unsupported ones are recorded.
				msgs = getWithUnsupported(permMsgStringOids, true);
				addUnsupportedOids(msgs, false);
			}
			ArrayList<Object> prios;
			try {
				 prios = get(permMsgRunPrioOids);
			} catch (UnsupportedObjectException e) {
				prios = getWithUnsupported(permMsgRunPrioOids, true);
				addUnsupportedOids(prios, false);
			}

			for (int i = 0; i < permMsgs.length; i++) {
				if(msgs.get(i) != null && msgs.get(i).toString().length()>0){
					// The priority is unboxed straight to int, so a null priority in a slot that
					// holds a string throws.
					PermMsgInfo permMsg = new PermMsgInfo(i+1, msgs.get(i).toString(), (int)prios.get(i));
					permMsgs[i] = permMsg;
				}
			}
		} catch(IOException e) {
			logError(e.getMessage());
		}
		return permMsgs;
	}

	private MsgLocation findSlotNumOfMessageString(String libraryName, String msgString) throws IOException {
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return null;
		}
		//changeable msgs
		if(libraryName == "Working" || libraryName == "") {
			int max = defaultInfo.maxChangeMsgs;
			if(debug) System.out.println("Maximum changeable messages: " + max);
			for(int i = 1; i <= max; i++) {
				if(quirks.getBlacklistedChangeableMsgs().contains(i)) continue;
				String multiString = getMsgString(3, i);
				if(multiString.equals(msgString)) return new MsgLocation(3,i);
			}
		}
	//volatile msgs
		else if (libraryName == "Volatile") {
			int maxVolMsgs = defaultInfo.maxVolatileMsgs;
			if(debug) System.out.println("Maximum volatile messages: " + maxVolMsgs);
			for(int i = 1; i <= maxVolMsgs; i++) {
				String multiString = getMsgString(4, i);
				if(multiString.equals(msgString)) return new MsgLocation(4,i);
			}
		}
		else if(libraryName == "Fixed") {
			int maxVolMsgs = defaultInfo.numPermMsgs;
			for(int i = 1; i <= maxVolMsgs; i++) {
				String multiString = getMsgString(4, i);
				if(multiString.equals(msgString)) return new MsgLocation(6,i);
			}
		}
		return null;
	}

	//CRC utilities
	private final int POLYNOMIAL = 0x8408;
	private final int PRESET_VALUE = 0xFFFF;

	/**
	 * CRC-16 over each byte, low bit first, with polynomial 0x8408, preset 0xFFFF, and a final
	 * one's complement masked to 16 bits.
	 */
	public int crc16(byte[] data) {
		int current_crc_value = PRESET_VALUE;
		for (int i = 0; i < data.length; i++) {
			current_crc_value = current_crc_value ^ (data[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((current_crc_value & 0x0001) != 0){
					current_crc_value = (current_crc_value >>> 1) ^ POLYNOMIAL;
				} else {
					current_crc_value = current_crc_value >>> 1;
				}
			}
		}
		//one's complement of current_crc_value flips bits
		current_crc_value = ~current_crc_value;
		return (current_crc_value & 0xFFFF);
	}

	private boolean isParsable(String s){
		try {
			Integer.parseInt(s);
		} catch(NumberFormatException e){
			return false;
		}
		return true;
	}

	final protected char[] hexArray = "0123456789ABCDEF".toCharArray();
	public String byteArrayToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		// Only the first four hex digits, the first two bytes, are returned, and input under two
		// bytes throws.
		return new String(hexChars).substring(0, 4);
	}

	public static byte[] hexToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for(int i = 0; i < len; i += 2){
			// Each pair of hex characters becomes one byte, so "0A1F" gives {0x0A, 0x1F}. An
			// odd-length input throws on the last pair.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public byte[] octetStringToByteArray(String bitmap) {
		// Input that is neither an integer nor made of hex digits and colons gives four zero
		// bytes, not an exception.
		if(!(isParsable(bitmap) | isOctet(bitmap))) {
			byte[] emptyBitmap = new byte[4];
			return emptyBitmap;
		}
		// "aa:bb:cc" has length 8, and (8+1)/3 gives 3 bytes. This only holds when every octet is
		// two digits.
		byte[] dest = new byte[(bitmap.length()+1)/3];

		int i=0;
		for (String s : bitmap.split(":")) {
			dest[i++] = (byte) Integer.parseInt(s, 16);
		}
		return dest;
	}

	public int[] toIntArray(byte[] b) {
		final int[] values = new int[b.length * 8];
		for (int i = 0; i < b.length * 8; i++) {
			// Bit i comes from byte i/8, most significant bit first: byte 0xA0 gives
			// 1,0,1,0,0,0,0,0.
			int val = (b[i >> 3] >> (7 - (i & 7))) & 1;
			 values[i] = val;
		}
		return values;
	}

	public boolean isOctet(String s) {
		if(s.matches("[0-9A-Fa-f:]+")) return true;
		else return false;
	}

	public class NtcipMessage
	{
		/*package*/ int num;
		/*package*/ String text;
		/*package*/ String owner;
		/*package*/ int priority;

		/*package*/ NtcipMessage(int num, String text, String owner, int priority) {
			this.num = num;
			this.text = text;
			this.owner = owner;
			this.priority = priority;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	@Override
	public void setMessageCache(MessageCache m) {}

	private String getReqId(String pkt) {
		String reqId;
		try {
			// The request id is read from characters 69 to 79 of the packet text as hex with the
			// colons removed. Any failure gives "unknown".
			reqId = Integer.parseInt(pkt.substring(69,80).replace(":", ""),16)+"";
		} catch (Exception e) {
			reqId = "unknown";
		}
		return reqId;
	}

	@FunctionalInterface
	public interface ThrowingConsumer<T> extends Consumer<T> {
	    void acceptThrows(T elem) throws RequestFailedException;

	    @Override
	    default void accept(T elem) {
	    	try {
	    		acceptThrows(elem);
	    	} catch(RequestFailedException e) {
	    		RuntimeException ex = new RuntimeException(new RequestFailedException(e.getMessage()));
	    		throw ex;
	    	}
	    }
	}
}
