package com.seltanex.net;
import com.seltanex.formats.Image;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import org.snmp4j.smi.Integer32;

public class NtcipCommunicator extends MessageBoardCommunicator {

	NtcipObjectDefinitions ntcipObjs;
	protected NtcipQuirks quirks = new NtcipQuirks();
	NtcipBoardDefaultInfo defaultInfo;
	protected int signHeight;

	public ConnectionLog connectionLog;

	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();

	/**
	 * Activation is tried only when the message status is 4. Any other status is logged and
	 * returns false with no set sent.
	 */
	public boolean activateMessage(int msgMemType, int msgNum) throws IOException {
		int msgStat = getMsgStatus(msgMemType, msgNum);
		switch (msgStat) {
		case 4: {
			String multiString = getMsgString(msgMemType, msgNum);
			byte[] by = generateMsgActivationCode(multiString, msgMemType, msgNum);
			// When the set is refused, the sign's activation error code is read and logged by
			// name. Codes outside 1 to 11 are logged as "null".
			boolean b = set(ntcipObjs.activateMsg, by);
			if (b)
				return true;
			else {
				int err = getActivateMsgErr();
				String errMsg;
				switch (err) {
				case 1:
					errMsg = "other";
					break;
				case 2:
					errMsg = "none";
					break;
				case 3:
					errMsg = "priority";
					break;
				case 4:
					errMsg = "messageStatus";
					break;
				case 5:
					errMsg = "messageMemoryType";
					break;
				case 6:
					errMsg = "messageNumber";
					break;
				case 7:
					errMsg = "messageCRC";
					break;
				case 8:
					errMsg = "syntaxMULTI";
					break;
				case 9:
					errMsg = "localMode";
					break;
				case 10:
					errMsg = "centralMode";
					break;
				case 11:
					errMsg = "centralOverrideMode";
					break;
				default:
					errMsg = "null";
					break;
				}
				logError("Error: " + errMsg + ".");
			}
			return false;
		}
		default: {
			String err = "Message status is not valid. Unable to activate.";
			logError(err);
			return false;
		}
		}
	}

	public boolean blankSign() throws IOException {
		// Memory type 7, message 1 is the message used to blank the sign. Its MULTI string is read
		// first, because the activation code is built from it.
		String multiString = getMsgString(7, 1);
		byte[] by = generateMsgActivationCode(multiString, 7, 1);
		boolean b = set(ntcipObjs.activateMsg, by);
		if (b)
			return true;
		else {
			int err = getActivateMsgErr();
			String errMsg;
			switch (err) {
			case 1:
				errMsg = "other";
				break;
			case 2:
				errMsg = "none";
				break;
			case 3:
				errMsg = "priority";
				break;
			case 4:
				errMsg = "messageStatus";
				break;
			case 5:
				errMsg = "messageMemoryType";
				break;
			case 6:
				errMsg = "messageNumber";
				break;
			case 7:
				errMsg = "messageCRC";
				break;
			case 8:
				errMsg = "syntaxMULTI";
				break;
			case 9:
				errMsg = "localMode";
				break;
			case 10:
				errMsg = "centralMode";
				break;
			case 11:
				errMsg = "centralOverrideMode";
				break;
			default:
				errMsg = "null";
				break;
			}
			logError("Error: " + errMsg + ".");
		}
		return false;
	}

	public boolean setRemainingDisplayTime(int time) throws RequestFailedException {
		// Only times from 0 to 65535 are sent. Anything outside that range returns false without a
		// request or a log entry.
		if (0 <= time && time <= 65_535)
			return set(ntcipObjs.msgDisplayTimeRemaining, time);
		else
			return false;
	}

	public boolean setShortPowerLossRecMsg(int msgMem, int msgNum) throws IOException {
		// The sign identifies a message by its memory type, number and MULTI string, so the string
		// is read back from the sign before the ID code is built.
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.shortPwrLossRecMsg, msgIdCode);
	}

	public boolean setLongPowerLossRecMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.longPwrLossRecMsg, msgIdCode);
	}

	public boolean setDuringPowerLossMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.pwrLossMsg, msgIdCode);
	}

	public boolean setControllerResetMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.resetMsg, msgIdCode);
	}

	public boolean setCommLossMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.commLossMsg, msgIdCode);
	}

	public boolean setEndDurationMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.endDurationMsg, msgIdCode);
	}

	public boolean defineShortPowerLossTime(int time) throws RequestFailedException {
		return set(ntcipObjs.shortPwrLossTimeDef, time);
	}

	public boolean defineCommLossTime(int time) throws RequestFailedException {
		return set(ntcipObjs.commLossTimeDef, time);
	}

	public boolean setMemoryManage(int memType) throws RequestFailedException {
		return set(ntcipObjs.memoryMgmt, memType);
	}

	public boolean setPixelSvcDuration(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcDuration, time);
	}

	public boolean setPixelSvcFrequency(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcFrequency, time);
	}

	public boolean setPixelSvcTime(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcTime, time);
	}

	public boolean setIllumControlMethod(int method) throws RequestFailedException {
		// Only methods 1 to 6 are sent. Other values are logged and return false.
		if (0 < method && method <= 6)
			return set(ntcipObjs.illumCtrl, method);
		else
			logError("Invalid value supplied for method.");
		return false;
	}

	public boolean setCurrentSpeedLimit(int limit) throws RequestFailedException {
		// Only limits from 1 to 255 are sent.
		if (0 < limit && limit <= 255)
			return set(ntcipObjs.currentSpeedLimit, limit);
		else
			logError("Invalid value supplied for limit.");
		return false;
	}

	public boolean activateCCTest() throws RequestFailedException {
		// The test is started only when quirks report it as available. Otherwise the method
		// returns false and sends nothing.
		boolean isTestAvailable = quirks.getIsClimateControlTestAvailable();
		if (isTestAvailable) {
			// Column 5 of climate-control row 1 is set to 3 to start the test.
			return set(ntcipObjs.ccTable(1)[5], 3);
		} else
			return false;
	}

	public boolean activatePixelFailureTest() throws RequestFailedException {
		return set(ntcipObjs.pixTestActivation, 3);
	}

	public boolean activateLampTest() throws RequestFailedException {
		return set(ntcipObjs.lampTestActivation, 3);
	}

	public boolean setLowFuelThreshold(int level) throws RequestFailedException {
		// The threshold is a percentage of a full tank, so only values from 0 to 100 are sent.
		if (0 <= level && level <= 100)
			return set(ntcipObjs.lowFuelThresh, level);
		else
			logError("Invalid value supplied for level. Must be a percentage of a full tank (0-100)");
		return false;
	}

	public boolean defineAndStoreGraphic(int index, int num, String name, int height, int width, int type, int transEnab,
			String transColor, byte[] bitmap) throws Exception {

		// Graphic uploads depend on sizes and limits read from the sign into defaultInfo. Until
		// basicDefInfo is completed, the method reports an operation status and returns false
		// without touching the sign.
		if (!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		if (defaultInfo.graphicsSupported) {

			// The sign is blanked before the graphic slot is changed, so no message that uses the
			// slot stays on display while it is rewritten.
			blankSign();
			if (getGraphicInfo(index) != null) {
				int status = getGraphicStatus(index);
				// Status 1 or 4 needs a modify request, column 9 set to 7, before the slot can be
				// written. Status 2 is already in the modify state. Any other status stops the
				// upload with an exception.
				switch (status) {
				case 1:
				case 4: {
					set(ntcipObjs.graphicTable(index)[9], 7);
					break;
				}
				case 2:
					break;
				case 3:
				case 5:
				case 6: {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
				default: {
					String err = "Image is in an invalid state on the sign (" + status + ")";
					logError(err);
					throw new Exception(err);
				}
				}
				// The status is read again after the request, and only status 2 lets the attribute
				// writes go ahead.
				int statusAfterModReq = getGraphicStatus(index);
				if (statusAfterModReq != 2) {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
			} else {
				// When no graphic info can be read for the slot, a modify request is still sent,
				// and the same check for status 2 guards the upload.
				logError("graphics package is null. attempting to send modify request.");
				set(ntcipObjs.graphicTable(index)[9], 7);
				int statusAfterModReq = getGraphicStatus(index);
				if (statusAfterModReq != 2) {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
			}
			// The checks on num, name length, height, width, type and transparency all run before
			// any attribute is written, so a rejected argument leaves the slot's attributes
			// unchanged.
			if (0 < num && num <= 255) {
				if (name.length() > 64) {
					String err = "The image name is too long (" + name.length()
							+ "). Sign can store up to 64 characters.";
					logError(err);
					throw new Exception(err);
				} else if (1 < height && height <= defaultInfo.signHeightPx) {
					if (1 < width && width <= defaultInfo.signWidthPx) {
						if (1 <= type && type <= 4) {
							if (transEnab == 1 || transEnab == 0) {
								if (transEnab == 1) {
									// The shape of the transparent colour string depends on the
									// sign's colour scheme. Schemes 1 to 3 take one two-character
									// octet, and scheme 4 takes three octets separated by ':'. It
									// is checked only when transparency is enabled.
									switch (defaultInfo.colorScheme) {
									case 1:
									case 2:
									case 3:
										if (transColor.matches("[a-z0-9][a-z0-9]")) {
										} else {
											String err = "Provide a single octet string for this color scheme.";
											logError(err);
											throw new Exception(err);
										}
										break;
									case 4:
										if (transColor.matches("[a-z0-9][a-z0-9][:][a-z0-9][a-z0-9][:][a-z0-9][a-z0-9]")) {
										} else {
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
								boolean numSet = set(ntcipObjs.graphicTable(index)[1], num);
								boolean nameSet = set(ntcipObjs.graphicTable(index)[2], name);
								boolean heightSet = set(ntcipObjs.graphicTable(index)[3], height);
								boolean widthSet = set(ntcipObjs.graphicTable(index)[4], width);
								boolean typeSet = set(ntcipObjs.graphicTable(index)[5], type);
								boolean transEnabSet = set(ntcipObjs.graphicTable(index)[7], transEnab);
								boolean transColorSet;
								// The transparent colour is written only when transparency is
								// enabled, and otherwise counts as set.
								if (transEnab == 1)
									transColorSet = set(ntcipObjs.graphicTable(index)[8], transColor);
								else
									transColorSet = true;
								if (numSet && nameSet && heightSet && widthSet && typeSet && transEnabSet
										&& transColorSet) {

									int blockSize = defaultInfo.maxGraphicBitmapBlockSize;
									if (debug) {
										System.out.println("How many bytes in the bitmap supplied? " + bitmap.length);
									}

									// Blocks are taken in order at blockSize-byte steps. Example:
									// 1000 bytes with a block size of 400 gives 2 + 1 = 3 blocks
									// of 400, 400 and 200 bytes. An exact multiple gives one more,
									// empty final block.
									int numberBlocks = bitmap.length / blockSize + 1;

									boolean bitmapSet = false;
									for (int i = 0; i < numberBlocks; i++) {
										byte[] block = new byte[bitmap.length - (i * blockSize)];
										if (block.length > blockSize)
											block = new byte[blockSize];
										for (int j = 0; j < block.length; j++) {
											block[j] = bitmap[j + (blockSize * i)];
										}
										if (debug) {
											System.out.println("Block " + i + " is " + block.length + " long");
										}
										// Bitmap block rows are numbered from 1, so block i goes
										// to row i + 1. Only the result of the last block's set
										// decides bitmapSet.
										bitmapSet = set(ntcipObjs.graphicsBitmapTable(index, i + 1)[2], block);

									}
									if (bitmapSet) {
										set(ntcipObjs.graphicTable(index)[9], 8);
										int statusAfterReadyUseReq = getGraphicStatus(index);
										if (!(statusAfterReadyUseReq == 4
												|| statusAfterReadyUseReq == 4)) {
											for (int i = 0; i < 3; i++) {
												statusAfterReadyUseReq = getGraphicStatus(index);
												Thread.sleep(1000);
											}
											String err = "Unable to set the status of this image to ready for use on the sign.";
											logError(err);
											throw new Exception(err);
										}

									} else {
										String err = "Error occurred while uploading the image to the sign.";
										logError(err);
										throw new Exception(err);
									}
									return true;
								} else {
									String err = "Error occurred while uploading the image attributes to the sign.";
									logError(err);
									throw new Exception(err);
								}

							} else {
								String err = "Invalid value for transparency enabled (" + transEnab + ")";
								logError(err);
								throw new Exception(err);
							}
						} else {
							String err = "The color scheme on the sign (" + type + ") is incompatible with this image";
							logError(err);
							throw new Exception(err);
						}
					} else {
						int signWidth = defaultInfo.signWidthPx;
						String err = "The pixel width of this image (" + width
								+ ") exceeds the pixel width of the sign (" + signWidth + ")";
						logError(err);
						throw new Exception(err);
					}
				} else {
					int signHeight = defaultInfo.signHeightPx;
					String err = "The pixel height of this image (" + height
							+ ") exceeds the pixel height of the sign (" + signHeight + ")";
					logError(err);
					throw new Exception(err);
				}
			} else {
				String err = "Not a valid image slot (" + num + ")";
				logError(err);
				throw new Exception(err);
			}
		} else {
			String err = "Graphics are not supported on this sign";
			logError(err);
			throw new Exception(err);
		}
	}

	/**
	 * this method constructs the bitmap representation of the graphic
	 * 
	 * @param graphicNum
	 * @return The Image object that represents the graphic in the index defined
	 * 
	 * @throws IOException
	 */
	public Image constructBitmapImage(int graphicNum) throws IOException {

		GraphicsInfoPackage graphicsInfo = getGraphicInfo(graphicNum);
		if (graphicsInfo != null) {

			Image img = null;

			int height = graphicsInfo.graphicHeight;
			int width = graphicsInfo.graphicWidth;
			int maxSize = defaultInfo.maxGraphicSize;
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;

			// The number of blocks read back is capped at maxGraphicSize / blockSize. Example:
			// 4096 / 1024 gives at most 4 blocks.
			int possNumBlocks = maxSize / blockSize;

			if (debug)
				System.out.println(possNumBlocks);

			StringBuilder bitmap = new StringBuilder();
			String bitmapBlock;
			String bitmapFinal = "";
			for (int i = 1; i <= possNumBlocks; i++) {

				bitmapBlock = getGraphicBitmapBlock(graphicNum, i);
				// Reading stops at the first block that is all '0' and ':' characters, since such
				// a block is taken as the end of the stored bitmap. Setting i past the bound ends
				// the loop.
				if (!bitmapBlock.matches("[0:]+") && bitmapBlock != "Null") {
					bitmap.append(bitmapBlock);
					bitmapFinal = bitmap.toString();
				} else {
					bitmapFinal = bitmap.toString();
					i = possNumBlocks + 1;
					if (bitmapFinal.isEmpty())
						logError("No graphic bitmap stored.");
				}
			}
			int graphicType = graphicsInfo.graphicType;
			// Graphic types 1 to 4 pick the decoder. Any other type is logged, and the method then
			// returns null.
			switch (graphicType) {
			case 1:
				img = mono1Img(height, width, bitmapFinal);
				break;
			case 2:
				img = mono8Img(height, width, bitmapFinal);
				break;
			case 3:
				img = colorClassImg(height, width, bitmapFinal);
				break;
			case 4:
				img = color24Img(height, width, bitmapFinal);
				break;
			default: {
				String err = "Unable to retrieve the graphic type.";
				logError(err);
				break;
			}
			}
			return img;
		}
		return null;
	}

	/**
	 * Each int from toIntArray is one pixel, read row by row. Zero becomes black and anything else
	 * white. Only height * width values are used.
	 */
	private Image mono1Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		int values[] = toIntArray(b);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (values[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				// The break leaves only the inner loop, so the outer loop still runs the remaining
				// rows.
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image mono8Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// One byte per pixel is read, and any non-zero value is shown as white.
				if (b[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image colorClassImg(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (b[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	private Image color24Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Each pixel takes three bytes, and it is black only when all three are zero.
				if (b[count] == 0 && b[count + 1] == 0 && b[count + 2] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				// count steps by 3 while the stop test compares it with height * width. Example: a
				// 2x2 image reaches 12 and never equals 4, so the stop test never fires.
				count = count + 3;
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}

	public void logInfo(String info) {
		if (connectionLog != null) {
			connectionLog.log("%1s", info);
		} else {
			System.out.println(info);
		}
	}

	public void logException(String description, Throwable e) {
		if (connectionLog != null) {
			connectionLog.log("EXCEPTION %1s: %2s", description, e);
			connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));
		} else {
			System.out.println("ERROR: " + description);
			System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}

	public void logError(String description) {
		if (connectionLog != null) {
			connectionLog.log("ERROR: %1s", description);
		} else {
			System.out.println("ERROR: " + description);
		}
	}

	public void logPacket(int type, String packet) {
		String typestring;
		switch (type) {
		case 1:
			typestring = "RESPONSE";
			break;
		default:
			typestring = "REQUEST";
			break;
		}
		// The request id is always 0 here.
		Integer32 reqId = new Integer32(0);
		if (connectionLog != null) {
			connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, packet);
		} else {
			System.out.println("  " + typestring + " PACKET[" + reqId + "]: " + packet);
		}
	}


	public static class MessageLocation {
		public int memType;
		public int msgNum;

		public MessageLocation(int memType, int msgNum) {
			this.memType = memType;
			this.msgNum = msgNum;
		}
	}

	public class MessageObjects {
		public String msgMultiString;
		public String msgOwner;
		public int msgPriority;
		public int msgBeacon;
		public int msgPixelSvc;

		public MessageObjects(String multiString, String owner, int priority, int beacon, int pixelSvc) {
			msgMultiString = multiString;
			msgOwner = owner;
			msgPriority = priority;
			msgBeacon = beacon;
			msgPixelSvc = pixelSvc;
		}

		public MessageObjects(String string) {
			msgMultiString = string;
		}
	}

	public class CharInfoPackage {
		public int num;
		public int width;
		public String bitmap;

		public CharInfoPackage(int num1, int width1, String bitmap1) {
			num = num1;
			width = width1;
			bitmap = bitmap1;
		}

		/**
		 * The list must hold the number and width as Integers at positions 0 and 1 and the bitmap
		 * at position 2. Otherwise the casts or get calls throw.
		 */
		public CharInfoPackage(ArrayList<Object> arrayList) {
			this.num = (int) arrayList.get(0);
			this.width = (int) arrayList.get(1);
			this.bitmap = (arrayList.get(2)).toString();
		}

		@Override
		public String toString() {
			return String.format("Number: " + num + " | Width: " + width + " | Bitmap: " + bitmap);
		}
	}
}
