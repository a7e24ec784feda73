package com.seltanex.net.ntcip;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Drives a sign's NTCIP message table. Messages are stored in a slot, validated by the sign, then
 * activated with an encoded activation code.
 */
public class NtcipCommunicator extends MessageBoardCommunicator
{
	

	/**
	 * Provides the object identifiers used for every get and set.
	 */
	NtcipObjectDefinitions ntcipObjs;
	/**
	 * Per-sign behaviour flags consulted before some requests.
	 */
	protected NtcipQuirks quirks = new NtcipQuirks();

	protected NtcipBoardDefaultInfo defaultInfo;
	
	public boolean local_testing = false;

	/**
	 * Checked before storing; storing waits until this future is done.
	 */
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();

	public boolean defineAndStoreMessage(int msgMemType, int msgNum, String multiString, String messageOwner,
			int runTimePrio)
					throws IOException, TextDoesNotFitOnDisplayException
	{
		/**
		 * Note - parameter int msgMemType - 
		 * 
		 * 3 - Change message
		 * 4 - Volatile message
		 * 7 - Volatile Blank message
		*/
		
		// We can't proceed until we've retrieved the NTCIP lookup tables from the sign
		if (!local_testing && !basicDefInfo.isDone())
		{
			// Returns false instead of throwing, unlike the checks below, so callers must test the
			// result.
			invokeOperationStatus(0, 4);
			return false;
		}
		
		// With local_testing set, 10 slots are assumed so defaultInfo is not read.
		if (msgMemType == 3)
		{
			int maxMsgsNonvolatile;
			if(local_testing) maxMsgsNonvolatile = 10;
			else maxMsgsNonvolatile = defaultInfo.maxChangeMsgs;
			
			// Check if requested slot is valid
			if (!(msgNum > 0 && msgNum <= maxMsgsNonvolatile))
			{
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsNonvolatile;
				logError(err);
				throw new RequestFailedException(err);
			}
			
			// Check if there is enough free space for the message
			int freeSpace = getFreeBytesChangeMemory();
			if (debug) System.out.println("Changeable free space: " + freeSpace);
			// Compares the MULTI string's character count with the free byte count.
			if (freeSpace < multiString.length())
			{
				String err = "Not enough changeable memory space to store this message";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		else if (msgMemType == 4)
		{
			int maxMsgsVolatile;
			if(local_testing) maxMsgsVolatile = 10;
			else maxMsgsVolatile = defaultInfo.maxVolatileMsgs;
			
			// Check if requested slot is valid
			if (!(msgNum > 0 && msgNum <= maxMsgsVolatile))
			{
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsVolatile;
				logError(err);
				throw new RequestFailedException(err);
			}
			
			// Check if there is enough free space for the message
			int freeSpace = getFreeBytesVolatileMemory();
			if (debug) System.out.println("Volatile free space: " + freeSpace);
			if (freeSpace < multiString.length())
			{
				String err = "Not enough volatile memory space to store this message";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		else
		{
			String error = "Incorrect message memory type (" + msgMemType + ")";
			logError(error);
			throw new RequestFailedException(error);
		}
		
		// Some signs need this message table entry read before the message can be modified
		if (!local_testing && quirks.isMsgStateMachineNeedy())
		{
			get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		}
		// We're clear. Now wake up the message and make sure it will receive our message
		requestModifyMessage(msgMemType, msgNum);
		
		// Copy the multi string contents to the slot's MULTI string.
		if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[2], multiString))
		{
			String err = "Unable to store the message MULTI string (" + multiString + ")";
			logError(err);
			throw new RequestFailedException(err);
		}

		// Copy message's owner to the Message Owner field.
		if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[3], messageOwner))
		{
			String err = "Unable to store the Message Owner (" + messageOwner + ")";
			logError(err);
			throw new RequestFailedException(err);
		}

		// Set the message's run time priority
		if (runTimePrio != 0)
		{
			// A priority of 0 leaves the sign's existing value untouched.
			if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[7], runTimePrio))
			{
				String err = "Unable to store the message priority (" + runTimePrio + ")";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		
		// At this point the message has been copied and is ready to be validated
		boolean messageValid = validateMessage(msgMemType, msgNum);
		
		if (messageValid)
		{		
			if (debug) System.out.println("Message status is valid. Ready to activate.");
			return true;
		}
		else  // notValid
		{
			// Only code 5 (syntaxMULTI) has detailed position info. Any other code is reported
			// through otherMultiErr.
			int messageError = (int) get(ntcipObjs.validateMsgError);
			if (messageError == 5) // syntaxMULTI
			{
				int syntaxErr = (int) get(ntcipObjs.multiSyntaxErr);
				int syntaxErrPos = (int) get(ntcipObjs.posMultiSyntaxErr);
				
				String syntaxDesc;
				
				switch (syntaxErr)
				{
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
					// Unknown syntax codes give an empty description, but the exception is still
					// thrown.
					default:
						syntaxDesc = "";
				}
				
				// Assemble the error
				String err = "The sign is reporting a syntax error (" + syntaxDesc + " - " + syntaxErrPos + ")";
				logError("Syntax error on \"" + multiString + "\"");
				logError(err);
				
				// Every MULTI syntax error reaches the caller as TextDoesNotFitOnDisplayException,
				// not only "Text Too Big".
				throw new TextDoesNotFitOnDisplayException(err);
			}
			else
			{
				String otherErr = get(ntcipObjs.otherMultiErr).toString();
				String err = "The sign is reporting a MULTI error (" + otherErr + ")";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
	}
	
	public boolean defineAndActivateMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) throws IOException, TextDoesNotFitOnDisplayException
	{
		// Store failures arrive as exceptions, which stop activation. The boolean result is not
		// checked here.
		defineAndStoreMessage(msgMemType, msgNum, multiString, messageOwner, runTimePrio);
		
		// Activate message here
		boolean messageActivated = activateMessage(msgMemType, msgNum);
		if (messageActivated)
		{
			return true;
		}
		else
		{
			String err = "The message has been stored on the sign but cannot be activated."; 
			logError(err);
			throw new RequestFailedException(err);
		}
	}

private byte[] generateMsgActivationCode(String multiString, int msgMemType, int msgNum) throws UnsupportedEncodingException {
		
		// The code is formatted as follows:
		// a) 2-byte hex.. Duration
		// b) 1-byte hex.. Priority
		// c) 1-byte hex.. Message Memory Type
		// d) 2-byte hex.. Message Number
		// e) 2-byte hex.. Message CRC
		// f) 4-byte hex.. Message Source Address
		
		int durationValue = 0xFFFF; 	// Display for max duration
		// Left-pads to exactly four hex digits, e.g. 0x1F becomes "001f". 0xFFFF is already four
		// digits, but a shorter duration needs the padding to keep later fields aligned.
		String partA = Integer.toHexString(durationValue);
		if (partA.length() == 1) partA = "000" + partA;
		if (partA.length() == 2) partA = "00" + partA;
		if (partA.length() == 3) partA = "0" + partA;
		
		int priorityValue = 0xFF; 	// Highest priority
		// 0xFF is already two digits. A priority below 0x10 would give one digit and shift every
		// later field.
		String partB = Integer.toHexString(priorityValue);
		
		String partC = Integer.toHexString(msgMemType);
		// Pads to two digits, e.g. memory type 3 becomes "03".
		if (partC.length() == 1) partC = "0" + partC;
		
		// Pads to four digits, e.g. slot 12 gives "c", which becomes "000c". A value above 0xFFFF
		// would give more than four digits.
		String partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) partD = "000" + partD;
		if (partD.length() == 2) partD = "00" + partD;
		if (partD.length() == 3) partD = "0" + partD;
		
		// Calculate CRC-16
		byte[] b = multiString.getBytes("US-ASCII");
		// The CRC is computed over the ASCII bytes plus two trailing zero bytes. The result is
		// then written into the first two bytes, low byte first.
		byte[] b2 = Arrays.copyOf(b, b.length + 2); // the string padded with two zero bytes at the end
		int result = crc16(b2);
		b2[0] = (byte) (result & 0xff);
		b2[1] = (byte) ((result >> 8) & 0xff);
		
		String partE = byteArrayToHex(b2);
		
		// A blank message (memory type 7) always gets CRC field "0000", whatever its stored
		// string.
		if (msgMemType == 7) 			// blank message
		{
			partE = "0000"; 			// 0x0000
		}  
		
		String partF = "00000000";
		
		String hexString = partA + partB + partC + partD + partE + partF;
		if(debug) System.out.println("Final hex string: " + hexString);
		
		hexString = partA + partB + partC + partD + partE + partF;
		// Each hex pair becomes one byte, so the code starts ff ff ff 03 00 0c for a changeable
		// message in slot 12.
		byte[] b3 = hexToByteArray(hexString);
		if(debug) System.out.println(Arrays.toString(b3));

		return b3;		
	}

	/**
	 * Builds the message id code used for power-loss, reset, comm-loss and end-duration messages:
	 * memory type, slot number and CRC.
	 */
	private byte[] generateMsgIdCode(int msgMemType, int msgNum, String multiString) throws UnsupportedEncodingException {
		// The code is formatted as follows:
		// a) 1-byte hex.. Message Memory Type
		// b) 2-byte hex.. Message Number
		// c) 2-byte hex.. Message CRC

		String partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) partC = "0" + partC;

		String partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) partD = "000" + partD;
		if (partD.length() == 2) partD = "00" + partD;
		if (partD.length() == 3) partD = "0" + partD;
		
		// Calculate CRC-16
		byte[] b = multiString.getBytes("US-ASCII");
		byte[] b2 = Arrays.copyOf(b, b.length + 2); // the string padded with two zero bytes at the end
		int result = crc16(b2);
		b2[0] = (byte) (result & 0xff);
		b2[1] = (byte) ((result >> 8) & 0xff);

		String partE = byteArrayToHex(b2);

		// Same field widths and CRC as the activation code, without duration, priority or source
		// address.
		String hexString = partC + partD + partE;

		byte[] b3 = hexToByteArray(hexString);
		return b3;		
	}

	
	/**
	 * Polls the status up to three times, one second apart, and throws after the third read if
	 * goalStatus was not seen. The sleep also runs after a matching read, so success takes at
	 * least one second.
	 */
	private boolean msgStatusCheck(int msgMemType, int msgNum, int goalStatus) throws Exception
	{
		int count = 0;
		int status;
		do
		{
			status = getMsgStatus(msgMemType, msgNum);
			Thread.sleep(1000);
			count++;
			if (count == 3 && status != goalStatus)
			{
				String err = "Status checks exhausted. Status did not return value of " + goalStatus + " as expected.";
				logError(err);
				throw new Exception(err);
			}
		} while (status != goalStatus);
		return true;
	}

	
	/**
	 * This will search maxChangeMsgs and find the first slot with notUsed 
	 * 
	 * @return int msgNumber with notUsed status ; returns 1 if no slots found
	 * @throws IOException 
	 */
	private int findUnusedMessageSlot() throws IOException
	{
		// Continues whatever the status call does, and reads defaultInfo.maxChangeMsgs below.
		if (!basicDefInfo.isDone()) invokeOperationStatus(0, 4);
		int msgCount = defaultInfo.maxChangeMsgs;
		for (int i = 1; i <= msgCount; i++)
		{
			// Only changeable memory (type 3) is scanned. Status 1 is the notUsed value named in
			// the doc comment.
			if (getMsgStatus(3, i) == 1)
			{
				return i;
			}
		}
		return 1;
	}

	public boolean setControlMode(int mode)
	{
		// Only modes 2, 4 and 5 are written. Others are logged and rejected without contacting the
		// sign.
		switch (mode)
		{
			case 2:
			case 4:
			case 5:
				try
				{
					return set(ntcipObjs.controlMode, mode);
				}
				catch (RequestFailedException e)
				{
					logError(e.getMessage());
					return false;
				}
			default:
				logError("Invalid value " + mode + " supplied for mode.");
				return false;
		}
	}
	
	public boolean resetController()
	{
		try
		{
			// Writing 1 requests the reset. Failures are logged and returned as false, not thrown.
			return set(ntcipObjs.softwareReset, 1);
		}
		catch (RequestFailedException e)
		{
			logError(e.getMessage());
			return false;
		}
	}
	
	public boolean activateMessage(int msgMemType, int msgNum) throws IOException
	{
		// Only a message with status 4 (validated) is activated. Any other status returns false
		// without contacting the activation object.
		int msgStat = getMsgStatus(msgMemType, msgNum);
		
		switch (msgStat)
		{
			case 4: // validated
				String multiString = getMsgString(msgMemType, msgNum);
				
				// The CRC comes from the string read back from the sign, so it matches what the
				// sign has stored.
				byte[] by = generateMsgActivationCode(multiString, msgMemType, msgNum);
				boolean b = set(ntcipObjs.activateMsg, by);
				
				if (b)
				{
					// Do nothing, it's on.
					return true;
				}
				else // error
				{
					// The error code is read only after the activation set has failed.
					int err = getActivateMsgErr();
					String errMsg;
					
					switch (err)
					{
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
					// Unknown error codes are logged as the text "null".
					default:
						errMsg = "null";
						break;
	
					}
					logError("Error: " + errMsg + ".");
					return false;
				}

			default:
				String err = "Message status is not valid. Unable to activate.";
				logError(err);
				return false;
		}
	}
	
	
	/**
	 * This will set message memory type 7 number 1 to activated.
	 * @return boolean representing action's success.
	 */
	public boolean blankSign() throws IOException
	{
		// todo: add a message slot num check. Set it to (maxVolatileMsgs - 1)?
		String multiString = getMsgString(7, 1);
		
		// Always uses memory type 7, slot 1. Its CRC field is forced to zeros by
		// generateMsgActivationCode.
		byte[] by = generateMsgActivationCode(multiString, 7, 1);
		boolean b = set(ntcipObjs.activateMsg, by);
		
		if (b)
		{
			// Do nothing, it's on.
			return true;
		}
		else // error
		{
			int err = getActivateMsgErr();
			String errMsg;
			
			switch (err)
			{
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
			return false;
		}
	}

	public boolean setRemainingDisplayTime(int time) throws RequestFailedException
	{
		// The range 0 to 65535 is the 16-bit limit. Out-of-range values return false without
		// logging.
		if (time >= 0 && time <= 65535)
		{
			return set(ntcipObjs.msgDisplayTimeRemaining, time);
		}
		else
		{
			return false;
		}
	}
	
	public boolean setShortPowerLossRecMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		// The CRC is taken from the string currently stored in that slot. Store the message first,
		// or the id code will not match it.
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString); 
		
		return set(ntcipObjs.shortPwrLossRecMsg, msgIdCode);
	}
	
	public boolean setLongPowerLossRecMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.longPwrLossRecMsg, msgIdCode);
	}
	
	public boolean setDuringPowerLossMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.pwrLossMsg, msgIdCode);
	}
	
	public boolean setControllerResetMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.resetMsg, msgIdCode);
	}
	
	public boolean setCommLossMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.commLossMsg, msgIdCode);
	}
	
	public boolean setEndDurationMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString );
	
		
		return set(ntcipObjs.endDurationMsg, msgIdCode);
	}

	
	public boolean defineShortPowerLossTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.shortPwrLossTimeDef, time);
	}
	
	public boolean defineCommLossTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.commLossTimeDef, time);
	}
	
	
	public boolean setMemoryManage(int memType) throws RequestFailedException
	{
		// todo: should we check that the requested memType is compatible with the sign?
		return set(ntcipObjs.memoryMgmt, memType);
	}
	
	
	public boolean setPixelSvcDuration(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcDuration, time);
	}
	
	public boolean setPixelSvcFrequency(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcFrequency, time);
	}
	
	public boolean setPixelSvcTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcTime, time);
	}
	
	
	public boolean setIllumControlMethod(int method) throws RequestFailedException
	{
		// Accepts methods 1 to 6 only.
		if (method > 0 && method <= 6)
		{
			return set(ntcipObjs.illumCtrl, method);
		}
		else
		{
			logError("Invalid value supplied for method.");
			return false;
		}
	}
	
	
	public boolean setCurrentSpeedLimit(int limit) throws RequestFailedException
	{
		// Accepts limits 1 to 255, so 0 is rejected.
		if (limit > 0 && limit <= 255)
		{
			return set(ntcipObjs.currentSpeedLimit, limit);
		}
		else
		{
			logError("Invalid value supplied for limit.");
			return false;
		}
	}
	
	
	public boolean activateCCTest() throws RequestFailedException
	{
		// When the quirks report no climate control test, this returns false without contacting
		// the sign.
		boolean isTestAvailable = quirks.getIsClimateControlTestAvailable();
		
		if (isTestAvailable)
		{
			// Writes to column 5 of climate control table row 1.
			return set(ntcipObjs.ccTable(1)[5], 3); 		// 3 = trigger
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean activatePixelFailureTest() throws RequestFailedException
	{
		return set(ntcipObjs.pixTestActivation, 3);
	}
	
	
	public boolean activateLampTest() throws RequestFailedException
	{
		return set(ntcipObjs.lampTestActivation, 3);
	}

	
	public boolean setLowFuelThreshold(int level) throws RequestFailedException
	{
		// The level is a percentage of a full tank, so 0 and 100 are both accepted.
		if (level >= 0 && level <= 100)
		{
			return set(ntcipObjs.lowFuelThresh, level);
		}
		else
		{
			logError("Invalid value supplied for level. Must be a percentage of a full tank (0-100)");
			return false;
		}
	}
	
	
}
