package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.snmp4j.smi.Integer32;

/**
 * Talks to a sign over SNMP with NTCIP objects. Requests go through two worker threads, one for
 * general SNMP requests and one for font requests. Messages the sign holds are cached by title in
 * the messages map.
 */
public class NtcipCommunicator extends MessageBoardCommunicator
{
	/**
	 * The first term is the value from calculateTimeoutFromAddress multiplied by 1,000,000. The
	 * second term is a fixed five minutes in nanoseconds: 5 * 60 * 1,000,000,000 =
	 * 300,000,000,000.
	 */
	private final long timeout_window = (calculateTimeoutFromAddress("ntcip", "") * 1000000L) + ((long)5 * (60 * 1000000000L));
    /**
     * This starts exactly one window in the past. The elapsed time then equals timeout_window, and
     * the strict less-than in isConnected fails. So the unit counts as disconnected until a
     * response moves this value forward.
     */
    private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
    protected int maxInFlightLimit = 1;
    private final String address;
    private String port;
    private int transportType;
    protected UnitData unitData;
    boolean connected = false;
    private MessageBoardDisplayInfo mbDisplayInfo;
    protected NtcipQuirks quirks = new NtcipQuirks();
    NtcipBoardDefaultInfo defaultInfo;
    private final Object uploadLock = new Object();
    protected String signType;
    protected int charCellHeight;
    protected int signHeight;
    SnmpRequestThread snmpReqThread = new SnmpRequestThread();
    FontRequestThread fontReqThread = new FontRequestThread();

    HashMap<String, Object> temporaryResultsStorage = new HashMap<>();

    /**
     * Both futures are cancelled on disconnect and are never recreated here. putMessage refuses to
     * upload until basicDefInfo has completed.
     */
    CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();
    CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<>();

    /**
     * Keys are titles of the form "NTCIP Library-<memType>-<slot>" and values are MULTI strings.
     * Writers lock on the map itself.
     */
    private volatile HashMap<String, String> messages = new HashMap<>(150);

    public static class MessageLocation
    {
    	public int memType;
    	public int msgNum;

    	public MessageLocation(int memType, int msgNum)
    	{
    		this.memType = memType;
    		this.msgNum = msgNum;
    	}
    }

    @Override
    protected void setCapabilityFlags()
    {
		sendKeepAlives = true;
		asynchronousFontNotification = false;
		fontDigests = false;
		asynchronousLibraryNotification = false;
		asynchronousPixelFailureNotification = false;
		asynchronousScheduleNotification = false;
		asynchronousDisplayNotification = false;
		asynchronousPositionInformation = false;
		asynchronousNtcipStatus = false;
		canUpgradeUnit = false;
		supportsLibraryRevisionID = false;
		supportsBatteryHistory = false;
		asynchronousBatteryVoltage = false;
		asynchronousTemperature = false;
	}

    volatile boolean connect_attempt_started = false;
    @Override
    public void connect(NetworkConnectClient client, PasswordFetcher passwordProvider) throws IOException
    {
        logInfo("***Attempting connection***");
        logInfo("Connection Information [Address: " + address + ". Port: " + port + ". Transport type: " + transportType + "]");

        try
        {
            // The started flags stop a second Thread being created on reconnect. Only the running
            // flag is set again, because disconnect clears running but not started.
            if (!snmpReqThread.started)
            {
                new Thread(snmpReqThread, "SNMP Request").start();
                snmpReqThread.started = true;
            }
            if (!fontReqThread.started)
            {
                new Thread(fontReqThread, "Font Request").start();
                fontReqThread.started = true;
            }

            if (!snmpReqThread.running)
            {
                snmpReqThread.running = true;
            }

            if (!fontReqThread.running)
            {
                fontReqThread.running = true;
            }

        }
        catch (Exception | java.lang.Error e)
        {
            logError("An error occurred while starting up the working threads: " + e.getMessage());
            throw new IOException(e);
        }

        // Verification can change transportType, so it must finish before any request that depends
        // on the session.
        verifyConnection();

        logInfo("We've established a successful connection.");

        // maxInFlightLimit comes from the quirks, so getQuirks has to run first.
        getQuirks();
        maxInFlightLimit = this.quirks.getMaxPdusInFlightLimit();

        signType = this.getSignTypeConstant(false);
        charCellHeight = this.getCharCellHeight();
        signHeight = this.getSignHeightPx();

        setDefaultInfo();
    }

    /**
     * Tries the stored transport type first, then the others in a fixed order. For example, stored
     * type 2 tries 2, then 3, then 1. A type outside 1 to 3 fails at once.
     */
    protected void verifyConnection() throws IOException
    {
        int[] typesToTry;
        int storedTransportType = transportType;
        if (storedTransportType == 1) { typesToTry = new int[]{1, 2, 3}; }
        else if (storedTransportType == 2) { typesToTry = new int[]{2, 3, 1}; }
        else if (storedTransportType == 3) { typesToTry = new int[]{3, 2, 1}; }
        else { throw new RequestFailedException("Unable to verify a connection. Transport type undefined."); }

        // If this file exists or the unit has a known manufacturer, only the stored transport type
        // is tried and no fallback happens.
        File f = new File("/home/crm/conditional_test_file.txt");
        if (f.exists() || (unitData != null && unitData.manufacturer != null && !unitData.manufacturer.isEmpty()))
        {
            startSession();

            // A getLocalTime result of -12345 is treated here as no response from the unit.
            if (getLocalTime() != -12345)
            {
                connected = true;
                invokeConnectionChanged(true);
                return;
            }
            else { throw new RequestFailedException("Can't verify connection. No response from the unit."); }
        }

        // Try each transport type in turn until the unit answers.
        for (int i = 0; i < typesToTry.length; i++)
        {
            transportType = typesToTry[i];
            startSession();

            if (getLocalTime() != -12345)
            {
                connected = true;
                invokeConnectionChanged(true);

                // Only a transport type that differs from the stored one is written back, so a
                // successful first try does not write anything.
                if (storedTransportType != transportType)
                {
                    editStoredTransportType(transportType);
                }

                return;
            }
        }

        throw new RequestFailedException("Can't verify connection. No response from the unit.");
    }

    /**
     * The name is taken from the transportType field. Any value other than 1, 2 or 3 leaves the
     * name empty.
     */
    private void editStoredTransportType(int newTransportType)
    {
        String name = "";
        switch (transportType)
        {
            case 1:
                name = "udp";
                break;
            case 2:
                name = "tcp";
                break;
            case 3:
                name = "pmpp";
                break;
            default:
                break;
        }

        logInfo("Changing the unit's transport type to " + name);
        invokeTransportType(name);
    }

    @Override
    public void requestConfigurationVariable(String id) throws IOException
    {
        logInfo("***METHOD CALL***: (" + id + ")");
        requestIn(1, id);
    }

    /**
     * Each step has its own try block, so a failure in one step still lets the later steps run.
     * The transport is always closed last.
     */
    @Override
    public void disconnect()
    {
        logInfo("***METHOD CALL***");

    	try
        {
    		if (!tasks.isEmpty()) {
    			for (Map.Entry<Integer32, CompletableFuture<Void>> entry : tasks.entrySet()) {
    				CompletableFuture<Void> task = entry.getValue();
    				task.cancel(true);
    				logInfo("Cancelled a future task.");
    			}
    		}
    	}
    	catch (Exception e)
        {
    		logException("Future task cancellation failed", e);
    	}

        try
        {
            if (snmpReqThread != null)
            {
                this.snmpReqThread.running = false;

                if (snmpReqThread.mainReqQueue != null)
                {
                    synchronized (snmpReqThread.mainReqQueue)
                    {
                        // Wakes the worker if it is waiting on its queue, so it sees running set
                        // to false and can stop.
                        snmpReqThread.mainReqQueue.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException("SNMP request thread stop exception", e);
        }

        try
        {
            if (fontReqThread != null)
            {
                this.fontReqThread.running = false;

                if (fontReqThread.fontRequestQueue != null)
                {
                    synchronized (fontReqThread.fontRequestQueue)
                    {
                        fontReqThread.fontRequestQueue.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException("Font request thread stop exception", e);
        }

        try
        {
    		if (connected)
            {
                logInfo("We were connected and are cleaning up in response to a disconnect instruction.");
    			// Cached results and pending default-info waits are cleared only when a connection
    			// had been made.
    			synchronized (temporaryResultsStorage)
                {
                    temporaryResultsStorage.clear();
                }

                connected = false;

                if (!basicDefInfo.isDone())
                {
                    basicDefInfo.cancel(true);
                }

                if (!fontDefInfo.isDone())
                {
                    fontDefInfo.cancel(true);
                }
    		}
    	}
    	catch (Exception e)
        {
    		logException("An exception occurred while cleaning up waits on default info.", e);
    	}

    	try
        {
        	closeTransport();
        }
        catch (Exception e)
        {
            Log.error("NtcipComm", "SNMP TRANSPORT CLOSURE FAILED: ", e);
        }
    }

    @Override
    public void dispose()
    {
        Log.info("NtcipComm", "dispose: %s", address);
        logInfo("***METHOD CALL***");
        disconnect();
        // Nulling the threads means connect must not be called after dispose.
        snmpReqThread = null;
        fontReqThread = null;
    }

    @Override
    public boolean isConnected()
    {
    	// Connected means both that a session was verified and that a response came within
    	// timeout_window.
    	if ( !connected ) return false;
    	return (System.nanoTime() - timeOfLastResponse) < timeout_window;
    }

    HashMap<Integer32, CompletableFuture<Void>> tasks = new HashMap<>();

    @Override
    public void getInitialData() throws IOException
    {
    	logInfo("***METHOD CALL***");
    }

    @Override
    public void requestBatteryVoltage() throws IOException
    {
        logInfo("***METHOD CALL***");
        int volts = this.getSignVolts();
        // The -12345 value is passed on unchanged. Any other reading is divided by 100, so 1250 is
        // reported as 12.5.
        if (volts == -12345) invokeBatteryVoltage(volts);
        else
        {
            invokeBatteryVoltage(volts/100.0);
            invokeConfigurationVariable("Power Source", this.getPowerSource());
        }
    }

    /**
     * The ID from createTaskId maps to the future so that disconnect can cancel it.
     */
    private Integer32 addFutureTask(CompletableFuture<Void> f)
    {
    	Integer32 id = this.createTaskId();
    	synchronized (tasks)
        {
    		tasks.put(id, f);
    	}
    	return id;
    }

    @Override
    public void requestCurrentlyDisplayingMessage(int which) throws IOException
    {
        logInfo("***METHOD CALL***: (" + which + ")");
        requestIn(2);
    }

    /**
     * With retainSpaces, each [nl...] or [np...] tag becomes a space before all other bracketed
     * tags are removed. For example, "A[nl]B" gives "A B" and not "AB". The result is upper-cased.
     */
    private String removeTagsAndFormat(String s, boolean retainSpaces)
    {
        String replaced = s;

        if ( s.contains("[nl") || s.contains("[np") )
        {
            if (retainSpaces)
            {
                replaced = replaced.replaceAll("\\[nl.*?\\]", " ").replaceAll("\\[np.*?\\]", " ");
            }
            else
            {
                replaced = replaced.replaceAll("\\[nl.*?\\]", "").replaceAll("\\[np.*?\\]", "");
            }
        }

        replaced = replaced.replaceAll("\\[.*?\\]", "").toUpperCase();

        return replaced;
    }

    @Override
    public void requestLibraryList(String libraryName) throws IOException
    {
        logInfo("***METHOD CALL***: (" + libraryName + ")");
        requestIn(3, libraryName);
    }

    @Override
    public void requestMessage(String libraryName, String messageName) throws IOException
    {
        logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName + ")");
        requestIn(4, libraryName, messageName);
    }

    @Override
    public void requestOperatingStatus(int which) throws IOException
    {
        logInfo("***METHOD CALL***: (" + which + ")");
        requestIn(5);
    }

    @Override
    public void requestPosition() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(6);
    }

    @Override
    public void requestPhotocellLevel() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(7);
    }

    @Override
    public void requestPhotocellLimits() throws IOException
    {
        invokePhotocellLimits(-2290, -2290);
    }

    @Override
    public void requestTemperature() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(8);
    }

    @Override
    public void requestUptime() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(9);
    }

    @Override
    public void requestRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeRuntime(-1);
    }

    @Override
    public void requestLifetimeRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeLifetimeRuntime(-1);
    }

    @Override
    public void requestProjectedRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeProjectedRuntime(-2290);
    }

    @Override
    public void requestDisplayParameters() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(10);
    }

    @Override
    public void requestFontList(int outOfDateLimit) throws IOException
    {
        logInfo("***METHOD CALL***: (" + outOfDateLimit + ")");
        requestIn(11);
    }

    @Override
    public void requestMULTIFont() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(12);
    }

    @Override
	public void putMessage(String libraryName, Sequence message) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException
	{
        boolean stored = false;
		logInfo("***METHOD CALL***: (" + libraryName + ", " + message + ")");

		// A "_blank" title is only reported back as a blank sequence, and nothing is sent to the
		// sign.
		if ("_blank".equals(message.getTitle())) {
			invokeMessage(libraryName, new BlankSequence());
			return;
		}

		if ( libraryName == null || libraryName.isEmpty() ) {
			libraryName = "Working";
		}

		try
		{
		    // If the default info is not ready yet, the method reports operation status (0, 4) and
		    // returns without uploading.
		    if (!basicDefInfo.isDone())
            {
                invokeOperationStatus(0, 4);
                return;
            }

		    // Convert message to MULTI.
			String MULTI = "";

			Message default_message;
			Message new_message;
			int memType;
			int slot;

			// Library titles carry their location in the title. For example, "NTCIP Library-3-5"
			// gives memType 3 and slot 5. A title without two dashes and numbers there makes
			// parseInt or substring throw, and the outer catch turns that into
			// TextDoesNotFitOnDisplayException.
			if ( message.getTitle().startsWith("NTCIP Library-") )
			{
                String s = message.getTitle();
                memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
                slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));

				// This needs a cached entry for the title. A missing entry gives null here, and
				// the equals call below then throws.
				MULTI = messages.get(message.getTitle());

				String message_text = null;
				for ( Sequence b : message.getDataBlocks() )
                {
					if ( b instanceof Message && ((Message)b).getData() instanceof MultiString ) {
						message_text = ((Message)b).getData().toString();
					}
				}

				if ( message_text == null )
                {
					message_text = message.getMessageText();
				}

                String toMulti;
				// Text that already contains MULTI tags is used as it stands. Plain text is first
				// laid out for the display.
				if ( message_text.contains("[") ) {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toString();
				} else {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toMulti(mbDisplayInfo).toString();
				}

				if ( ! MULTI.equals(toMulti) )
                {
					stored = false;
					MULTI = toMulti;
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}
				else
                {
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}
			}
			else
			{
                // Messages that are not in the library always go to memory type 3 at the quirks'
                // default changeable slot.
                memType = 3;
                slot = this.quirks.getDefaultChangeableSlot();

                MultiBuilder mb = message.toMulti(mbDisplayInfo);

                if (debug)
                {
                    Log.info("NtcipComm", "%s: putMessage: MULTI text is %s", loggingTag, mb.toString());
                }

                // Check that all MULTI tags in the message are supported on the board we communicate with.
                if ( mb.toString().contains("[")
                        && defaultInfo.supportedMultiTags != null
                        && defaultInfo.supportedMultiTags.length > 0 )
                {
                    // This counts the tags by counting "[" characters. For example, "[jl2]AB[nl]"
                    // has 2 tags.
                    int numTags = mb.toString().length() - mb.toString().replace("[",  "").length();
                    ArrayList<String> badTags = new ArrayList<>();
                    for (int i = 0; i < numTags; ++i)
                    {
                        int tagStart = Utilities.nthOccurrence(mb.toString(), '[', i);
                        int tagStop = Utilities.nthOccurrence(mb.toString(), ']', i);
                        String tag = mb.toString().substring(tagStart + 1, tagStop);
                        for (int j = 0; j < defaultInfo.supportedMultiTags.length; ++j)
                        {
                            if (!Arrays.asList(defaultInfo.supportedMultiTags).contains(tag.replaceAll("[^a-z]", ""))) {
                                if (!tag.matches("f[0-9]")) {
                                    if (!tag.matches("f[0-9][0-9]") || !Arrays.asList(defaultInfo.supportedMultiTags).contains(tag)) {
                                        badTags.add(tag);
                                    }
                                }
                            }
                        }
                    }

                    if (!badTags.isEmpty())
                    {
                        String err = "This sign does not support the following NTCIP tags: " + Arrays.asList(badTags);
                        logError(err);
                        throw new TextDoesNotFitOnDisplayException(err);
                    }
                }

				if ( mb.getImages() != null && mb.getImages().size() > 0 )
                {
					// Images are rejected before any upload when the sign reports no graphics
					// support.
					if ( ! defaultInfo.graphicsSupported )
                    {
						throw new TextDoesNotFitOnDisplayException("Graphics are not supported on this sign.");
					}

                    ArrayList<Image> graphics = mb.getImages();

                    for ( int i = 0; i < graphics.size(); ++i )
                    {
                        Image img = graphics.get(i);
                        int colorScheme = getColorScheme();
                        byte[] bitmap = null;
                        switch(colorScheme)
                        {
                            // For scheme 2, each pixel's intensity is stored as one byte. Scheme 3
                            // is only logged and its bitmap stays null. Every other scheme packs
                            // one bit per pixel.
                            case 2: // 1 byte per pixel
                                bitmap = convert8bppPixElemToByteArray(img.getPixelData());
                                break;

                            case 3: // colorClassic
                                logError("This sign has a colorClassic color scheme.");
                                break;

                            case 4:
                                bitmap = convert1bppPixElemToByteArray(img.getPixelData());
                                break;

                            default:
                                bitmap = convert1bppPixElemToByteArray(img.getPixelData());
                        }

                        try
                        {
                            // Graphics are numbered from 1 in image order, and each one is written
                            // to the slot with the same number.
                            String imgTitle = "NTCIP-Graphic-" + (i+1);
                            defineAndStoreGraphic((i + 1), (i + 1), imgTitle, img.height, img.width, 1, 0, "", bitmap);
                        }
                        catch (Exception e)
                        {
                            String err = "Image upload error. " + e.getMessage();
                            logError(err);
                            throw new TextDoesNotFitOnDisplayException(err);
                        }
					}
				}

				MULTI = mb.toString();
				new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
			}

			// stored is false on every path shown, so each call defines the message on the sign.
			if (!stored)
            {
                try
                {
                    defineAndStoreMessage(memType, slot, MULTI, "ST Library", 1);
                }
                catch (TextDoesNotFitOnDisplayException e)
                {
                    // If the new text does not fit, the cached previous MULTI is written back to
                    // the same slot before the error is reported.
                    defineAndStoreMessage(memType, slot, messages.get(message.getTitle()), "ST Library", 1);
                    throw new TextDoesNotFitOnDisplayException("The message did not fit. Restored the previous message.");
                }

                synchronized (messages)
                {
                    String title = message.getTitle();
                    if (!title.startsWith("NTCIP Library-"))
                    {
                        // Messages that are not in the library are cached under the title of the
                        // default changeable slot. This matches where they were stored above.
                        title = "NTCIP Library-3-" + this.quirks.getDefaultChangeableSlot();
                    }

                    if ( messages.containsKey(title) )
                    {
                        messages.replace(title, MULTI);
                    }
                    else
                    {
                        messages.put(title, MULTI);
                    }

                    default_message = new Message(new MultiString(MULTI), title, 1);
                    invokeMessage(libraryName, default_message);
                    invokeMessage("", default_message);
                }

                synchronized (uploadLock)
                {
                    // Wakes one thread waiting on uploadLock after the cache has been updated.
                    uploadLock.notify();
                }
            }

			invokeMessage(libraryName, new_message);
			invokeMessage("", new_message);
		}
		catch (Exception e)
        {
            String err = "Message upload error. " + e.getMessage();
			logError(err);
            throw new TextDoesNotFitOnDisplayException(err);
		}
	}

    /**
     * Pixels are packed row by row, most significant bit first, with no padding between rows. A
     * pixel is on when its intensity is 128 or more. For example, a 3 by 10 image has 30 pixels
     * and needs (30 + 7) / 8 = 4 bytes.
     */
    private byte[] convert1bppPixElemToByteArray(PictureElement[][] px)
    {
        int [][] ia = PictureElement.toIntensityArray(px);
        // This assumes every row is as long as the first one. The last byte's unused low bits stay
        // zero.
        byte[] b = new byte[((ia.length * ia[0].length) + 7)/8];
        int count = 0;
        for ( int i = 0; i < ia.length; ++i )
        {
            for ( int j = 0; j < ia[i].length; ++j )
            {
                b[count >> 3] |= ((ia[i][j] >> 7) & 1) << (7 - (count % 8));
                ++count;
            }
        }
        return b;
    }

    private byte[] convert8bppPixElemToByteArray(PictureElement[][] px)
    {
        int [][] ia = PictureElement.toIntensityArray(px);
        // Uses one byte per pixel, row by row, taking the low 8 bits of each intensity.
        byte[] b = new byte[ia.length * ia[0].length];

        int count = 0;
        for ( int i = 0; i < ia.length; ++i )
        {
            for ( int j = 0; j < ia[i].length; ++j )
            {
                b[count] = (byte) ia[i][j];
                ++count;
            }
        }

        return b;
    }

	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException
	{
        logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName);
        // The message currently active on the sign comes from the message table source, and that
        // message cannot be deleted.
        MessageLocation location = this.parseMsgTblSrcForMsgLoc(this.getMessageTableSource());

        int memType = Integer.parseInt(messageName.substring(messageName.indexOf('-') + 1, messageName.lastIndexOf('-')));
        int slot = Integer.parseInt(messageName.substring(messageName.lastIndexOf('-') + 1, messageName.length()));

        if (location.memType == memType && location.msgNum == slot)
        {
            throw new RequestFailedException("Cannot delete the active message.");
        }

        try
        {
       		// The slot is overwritten with empty text and a last argument of 255. If that write
       		// throws TextDoesNotFitOnDisplayException, it is only logged, and the deletion is
       		// still reported.
       		defineAndStoreMessage(memType, slot, "", "", 255);

            synchronized (messages)
            {
                if ( messages.containsKey(messageName) )
                {
                    messages.remove(messageName);
                }
            }
        }
        catch (TextDoesNotFitOnDisplayException e)
        {
            Log.error("NtcipComm", e);
        }

        invokeMessageDeleted(libraryName, messageName);
	}

	@Override
    public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException
    {
        logInfo("***METHOD CALL***: (" + which + ", " + message + ")");
    	Sequence msg = setMessage(message);
        // The sign is set before anything is reported, so a failure in setMessage means no
        // notification is sent.
        invokeDefaultMessage(which, message.getTitle());
    	invokeNowPlaying(which, msg);
    }

    @Override
    public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException
    {
        logInfo("***METHOD CALL***: (" + which + ", " + message);
    	Sequence msg = setMessage(message);
        invokeOverrideMessage(which, message.getTitle());
    	invokeNowPlaying(which, msg);
    }
}
