package com.seltanex.net.ntcip;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.MessageBoardDisplayInfo;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.snmp4j.smi.Integer32;

/**
 * Message board communicator for NTCIP signs, talking to the unit over SNMP.
 */
public class NtcipCommunicator extends MessageBoardCommunicator {

	// The window of time in nanoseconds we want to check for packets within.
	private final long timeout_window = 300000000000L
			+ MessageBoardCommunicator.calculateTimeoutFromAddress("ntcip", "") * 1000000L;

	// The time of the last response received.
	private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;

	protected int maxInFlightLimit = 1;

	// Address of the unit
	private final String address;
	// SNMP port
	private String port;
	// Stored transport (might have been changed after fallback)
	private int transportType;
	// Unit data
	protected UnitData unitData;
	// Are we connected?
	boolean connected = false;

	private MessageBoardDisplayInfo mbDisplayInfo;

	// Sign-specific quirks
	protected NtcipQuirks quirks = new NtcipQuirks();
	// Default info read from the sign.
	protected NtcipBoardDefaultInfo defaultInfo;

	/**
	 * Notified when a message upload has finished.
	 */
	private final Object uploadLock = new Object();

	protected String signType;
	protected int charCellHeight;
	protected int signHeight;

	// Queue & thread setup & misc
	SnmpRequestThread snmpReqThread = new SnmpRequestThread();
	FontRequestThread fontReqThread = new FontRequestThread();
	HashMap<String, Object> temporaryResultsStorage = new HashMap<>();
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<>();
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<>();

	/**
	 * Stored MULTI text, keyed by message title.
	 */
	private volatile HashMap<String, String> messages = new HashMap<>(150);

	@Override
	public UnitData getUnitData() {
		logInfo("***METHOD CALL***");
		return unitData;
	}

	public void setMessageBoardDisplayInfo(MessageBoardDisplayInfo mb) {
		mbDisplayInfo = mb;
	}

	@Override
	protected void setCapabilityFlags() {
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
		canSetTemporaryMessage = true;
	}

	volatile boolean connect_attempt_started = false;

	/**
	 * Starts the worker threads and verifies the connection to the unit.
	 */
	@Override
	public void connect(NetworkConnectClient client, PasswordFetcher passwordProvider) throws IOException {
		logInfo("***Attempting connection***");
		logInfo("Connection Information [Address: " + address + ". Port: " + port + ". Transport type: " + transportType
				+ "]");

		try {

			// Threads are started at most once per object; running is set separately so that a
			// later connect can reuse them.
			if (!snmpReqThread.started) { // If for some reason these threads weren't started on construction.
											// IE: Connect after disconnect was called, or object re-use?
				new Thread(snmpReqThread, "SNMP Request").start();
				snmpReqThread.started = true;
			}

			if (!fontReqThread.started) {
				new Thread(fontReqThread, "Font Request").start();
				fontReqThread.started = true;
			}

			if (!snmpReqThread.running) {
				snmpReqThread.running = true; // If not set, flag as ready.
			}

			if (!fontReqThread.running) {
				fontReqThread.running = true;
			}
		} catch (Exception | Error e) {
			logError("An error occurred while starting up the working threads: " + e.getMessage());
			throw new IOException(e);
		}

		// Order matters: quirks, sign type and heights are read over the session that
		// verifyConnection opens, and default info is fetched last.
		verifyConnection();
		logInfo("We've established a successful connection.");
		getQuirks();
		// Limits how many SNMP requests may be outstanding at once, per the sign's quirks.
		maxInFlightLimit = this.quirks.getMaxPdusInFlightLimit();
		// we can officially detect this to be the sign type
		signType = getSignTypeConstant(false);
		// used by message uploads
		charCellHeight = getCharCellHeight();
		signHeight = getSignHeightPx();
		// Start retrieving stuff post-connect.
		setDefaultInfo();
	}

	/**
	 * This is pretty expensive but it allows us to try with different transport
	 * methods.
	 */
	protected void verifyConnection() throws IOException {
		int storedTransportType = this.transportType;
		int[] typesToTry;

		// 1 = UDP, 2 = TCP, 3 = PMPP
		if (storedTransportType == 1)
			typesToTry = new int[] { 1, 2, 3 };
		else if (storedTransportType == 2)
			typesToTry = new int[] { 2, 3, 1 };
		else if (storedTransportType == 3)
			typesToTry = new int[] { 3, 2, 1 };
		else
			throw new RequestFailedException("Unable to verify a connection. Transport type undefined.");
		File f = new File("/home/crm/conditional_test_file.txt");

		// With the file present or a known manufacturer, only the stored transport is tried;
		// otherwise each transport is tried in turn. -12345 is the error value from both time
		// reads.
		if ((f.exists())
				|| (!(this.unitData == null || this.unitData.manufacturer == null || this.unitData.manufacturer.isEmpty()))) {
			startSession();
			if (getGlobalTime() == -12345 && getLocalTime() == -12345) {
				throw new RequestFailedException("Can't verify connection. No response from the unit.");
			}

			this.connected = true;
			invokeConnectionChanged(true);
			return;
		}
		int i;
		for (i = 0; i < typesToTry.length; ++i) {
			transportType = typesToTry[i];
			startSession();

			// Just try getting global time
			if (getGlobalTime() != -12345 || getGlobalTime() != -12345) {
				this.connected = true;
				invokeConnectionChanged(true);
				break;
			}
		}

		// i reaches the end only when no transport answered, since the loop breaks on success.
		if (i >= typesToTry.length)
			throw new RequestFailedException("Can't verify connection. No response from the unit.");

		// A fallback transport that worked is reported so that the next connect starts with it.
		if (storedTransportType != transportType)
			editStoredTransportType(transportType);
	}

	/**
	 * Reports the transport type that worked so that it is used next time.
	 * 
	 * @param newTransportType - the "fallback" type
	 */
	private void editStoredTransportType(int newTransportType) {
		String name;
		switch (transportType) {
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
			name = "";
		}
		logInfo("Changing the unit's transport type to " + name);
		invokeTransportType(name);
	}

	/**
	 * Queues a request for the given configuration variable.
	 */
	@Override
	public void requestConfigurationVariable(String id) throws IOException {
		logInfo("***METHOD CALL***: (" + id + ")");
		requestIn(1, id);
	}

	@Override
	public void disconnect() {
		logInfo("***METHOD CALL***");
		// Cancels every pending task so that no caller keeps waiting on a sign that is going away.
		if (!tasks.isEmpty()) {
			try {
				for (Map.Entry<Integer32, CompletableFuture<Void>> entry : tasks.entrySet()) {
					entry.getValue().cancel(true);
					logInfo("Cancelled a future task.");
				}
			} catch (Exception e) {
				logException("Future task cancellation failed", e);
			}
		}

		try {
			if (snmpReqThread != null) {
				// Clearing running and then notifying the queue wakes a worker blocked in wait so
				// it can see the flag and stop.
				snmpReqThread.running = false;
				if (snmpReqThread.mainReqQueue != null) {
					synchronized (snmpReqThread.mainReqQueue) {
						snmpReqThread.mainReqQueue.notifyAll();
					}
				}
			}
		} catch (Exception e) {
			logException("SNMP request thread stop exception", e);
		}

		try {
			if (fontReqThread != null) {
				fontReqThread.running = false;
				if (fontReqThread.fontRequestQueue != null) {
					synchronized (fontReqThread.fontRequestQueue) {
						fontReqThread.fontRequestQueue.notifyAll();
					}
				}
			}
		} catch (Exception e) {
			logException("Font request thread stop exception", e);
		}

		try {
			// Waits on default info are cancelled only when a connection was up; the transport is
			// closed in any case.
			if (connected) {
				logInfo("We were connected and are cleaning up in response to a disconnect instruction.");
				synchronized (temporaryResultsStorage) {
					temporaryResultsStorage.clear();
				}
				connected = false;
				if (!basicDefInfo.isDone())
					basicDefInfo.cancel(true);
				if (!fontDefInfo.isDone())
					fontDefInfo.cancel(true);
			}
		} catch (Exception e) {
			logException("An exception occurred while cleaning up waits on default info.", e);
		}

		try {
			closeTransport();
		} catch (Exception e) {
			Log.error("NtcipComm", "SNMP TRANSPORT CLOSURE FAILED: ", e);
		}
	}

	@Override
	public void dispose() {
		Log.info("NtcipComm", "dispose: %s", address);
		logInfo("***METHOD CALL***");

		disconnect();

		// After dispose the threads are gone, so connect must not be called again on this object.
		snmpReqThread = null;
		fontReqThread = null;
	}

	@Override
	public boolean isConnected() {
		if (!connected)
			return false;

		// Connected only if a response arrived within the timeout window. timeOfLastResponse
		// starts one window in the past, so a new object reads as not responding until a reply
		// comes.
		if (System.nanoTime() - timeOfLastResponse < timeout_window) {
			return true;
		} else {
			return false;
		}
	}

	// Pending future tasks, keyed by task id.
	HashMap<Integer32, CompletableFuture<Void>> tasks = new HashMap<>();

	@Override
	public void getInitialData() throws IOException {
		logInfo("***METHOD CALL***");
	}

	@Override
	public void requestBatteryVoltage() throws IOException {
		logInfo("***METHOD CALL***");
		int volts = getSignVolts();

		// The error value is passed on unchanged; other readings are in hundredths of a volt, so
		// 1250 becomes 12.5.
		if (volts == -12345) {
			invokeBatteryVoltage(volts); // Pass the error code on unchanged
		} else {
			invokeBatteryVoltage(volts / 100.0);
			invokeConfigurationVariable("Power Source", getPowerSource());
		}
	}

	/**
	 * Registers a future task under a new task id so that disconnect can cancel
	 * it.
	 */
	private Integer32 addFutureTask(CompletableFuture<Void> f) {
		Integer32 id = createTaskId();
		// Locked because disconnect iterates this map.
		synchronized (tasks) {
			tasks.put(id, f);
		}
		return id;
	}

	@Override
	public void requestCurrentlyDisplayingMessage(int which) throws IOException {
		logInfo("***METHOD CALL***: (" + which + ")");
		requestIn(2);
	}

	/**
	 * Strips the MULTI tags from the text. When retainSpaces is set, line and page
	 * breaks are replaced by a space so that the end of one line stays separated
	 * from the beginning of the next.
	 */
	private String removeTagsAndFormat(String s, boolean retainSpaces) {

		String replaced = s;

		// With retainSpaces, "AB[nl]CD" becomes "AB CD"; without it, "ABCD". Other tags are then
		// removed and the result is upper-cased.
		if ((s.contains("[nl")) || (s.contains("[np"))) {
			if (retainSpaces) {
				replaced = replaced.replaceAll("\\[nl.*?\\]", " ");
				replaced = replaced.replaceAll("\\[np.*?\\]", " ");
			} else {
				replaced = replaced.replaceAll("\\[nl.*?\\]", "");
				replaced = replaced.replaceAll("\\[np.*?\\]", "");
			}

		}

		/*
		 * Replace all the other MULTI tags that don't require at least one space in
		 * between.
		 *
		 * Regex: [anything in brackets [] append .*? to get to the first ']' char and,
		 * therefore, the closing bracket, so all the chars inside the brackets get
		 * replaced
		 */
		replaced = replaced.replaceAll("\\[.*?\\]", "").toUpperCase();
		return replaced;
	}

	/**
	 * Gets the libraries from a sign.
	 */
	@Override
	public void requestLibraryList(String libraryName) throws IOException {
		logInfo("***METHOD CALL***: (" + libraryName + ")");
		requestIn(3, libraryName);
	}

	@Override
	public void requestMessage(String libraryName, String messageName) throws IOException {
		logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName + ")");
		requestIn(4, libraryName, messageName);
	}

	@Override
	public void requestOperatingStatus(int which) throws IOException {
		logInfo("***METHOD CALL***: (" + which + ")");
		requestIn(5);
	}

	@Override
	public void requestPosition() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(6);
	}

	@Override
	public void requestPhotocellLevel() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(7);
	}

	/**
	 * Photocell limits are not read from the sign; placeholder values are sent
	 * instead.
	 */
	@Override
	public void requestPhotocellLimits() throws IOException {
		invokePhotocellLimits(-2290, -2290);
	}

	@Override
	public void requestTemperature() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(8);

	}

	/**
	 * This is a simple uptime counter.
	 */
	@Override
	public void requestUptime() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(9);
	}

	// Signs don't support this.
	@Override
	public void requestRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeRuntime(-1L);
	}

	@Override
	public void requestLifetimeRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeLifetimeRuntime(-1L);
	}

	@Override
	public void requestProjectedRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeProjectedRuntime(-2290.0); // impossible value
	}

	/**
	 * Requests the display and pixel specifications of the sign.
	 */
	@Override
	public void requestDisplayParameters() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(10);
	}

	@Override
	public void requestFontList(int outOfDateLimit) throws IOException {
		logInfo("***METHOD CALL***: (" + outOfDateLimit + ")");
		requestIn(11);
	}

	@Override
	public void requestMULTIFont() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(12);
	}

	@Override
	public void putMessage(String libraryName, Sequence message)
			throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException {
		boolean stored = false;
		String originalTitle = message.getTitle();
		logInfo("***METHOD CALL***: (" + libraryName + ", " + message + ")");

		Message new_message = null;

		// The special "_blank" title is answered with a blank sequence and nothing is sent to the
		// sign.
		if ("_blank".equals(message.getTitle())) {
			invokeMessage(libraryName, new BlankSequence());
			return;
		}

		// Every non-empty library name is replaced with "Working"; only an empty name is kept.
		if (libraryName == null || !libraryName.isEmpty()) {
			libraryName = "Working";
		}

		try {
			// Uploads need the default info (e.g. supported tags) read after connect; until it is
			// ready the status is reported and nothing is sent.
			if (basicDefInfo.isDone() == false) {
				invokeOperationStatus(0, 4);
				return;
			}

			String MULTI = "";
			int memType = 0;
			int slot;

			if (message.getTitle().startsWith("NTCIP Library-")) {

				String s = message.getTitle();
				// Title form is "NTCIP Library-<memType>-<slot>"; "NTCIP Library-3-2" gives
				// memType 3 and slot 2. A title without two dashes or numbers here throws, and
				// that is reported as an upload error below.
				memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
				slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
				MULTI = messages.get(message.getTitle());
				String message_text = null;

				// message is a block sequence, find the data block containing the message text.
				for (Sequence b : message.getDataBlocks()) {
					if (b instanceof Message && ((Message) b).getData() instanceof MultiString) {
						message_text = ((Message) b).getData().toString();
					}
				}

				if (message_text == null) {
					message_text = message.getMessageText();
				}

				/*
				 * Bring the text into MULTI form and compare it with what is stored for this
				 * slot.
				 */

				String toMulti;

				if (message_text.contains("[")) {
					// it's already MULTI
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toString();
				} else {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toMulti(mbDisplayInfo)
							.toString();
				}

				// MULTI comes from the stored map and is null if this title was never stored,
				// which throws here.
				if (!MULTI.equals(toMulti)) {
					stored = false;
					MULTI = toMulti;
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				} else {
					/*
					 * message that is being re-sent has exact MULTI content to what's in memory
					 */
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}

			} else if (libraryName.equals("NTCIP-Graphic-")) {
				// Graphic entries are not stored; they are only reported back below.
				String s = message.getTitle();
				// Graphic titles carry the slot as the second "::::" field.
				slot = Integer.parseInt(s.split("::::")[1]);

			} else {

				// putting to working library (changeable memory).
				memType = 3;
				slot = quirks.getDefaultChangeableSlot();
				MultiBuilder mb = message.toMulti(mbDisplayInfo);
				if (debug) {
					Log.info("NtcipComm", "%s: putMessage: MULTI text is %s", loggingTag, mb.toString());
				}

				// first, check if mb has *any* of those tags and if it does, check if any are
				// not supported
				if (mb.toString().contains("[") && defaultInfo.supportedMultiTags != null
						&& defaultInfo.supportedMultiTags.length > 0) {

					// Counts tags by the number of '[' characters: the length drop after removing
					// them. "[jl3]AB[nl]" gives 2.
					int numTags = mb.toString().length() - mb.toString().replace("[", "").length();
					Set<String> supportedMultiTags = new HashSet<>(Arrays.asList(defaultInfo.supportedMultiTags));
					ArrayList<String> badTags = new ArrayList<>();

					for (int i = 0; i < numTags; i++) {
						// a tag starts with [ ends with ], so start location is after first
						// and stop location is before the last
						int tagStart = Utilities.nthOccurrence(mb.toString(), '[', i);
						int tagStop = Utilities.nthOccurrence(mb.toString(), ']', i);
						String tag = mb.toString().substring(tagStart + 1, tagStop);
						// Keeps only the lowercase letters of the tag, so "jl3" and "jl4" both
						// check as "jl". Font tags ("f") are always accepted.
						String tagPrefix = tag.replaceAll("[^a-z]", "");
						if (!tagPrefix.equals("f") && !supportedMultiTags.contains(tagPrefix)) {
							// it's a tag that's not supported
							badTags.add(tag);
						}
					}

					if (!badTags.isEmpty()) {
						String err = "This sign does not support the following NTCIP tags: "
								+ Arrays.asList(badTags);
						logError(err);
						throw new TextDoesNotFitOnDisplayException(err);
					}
				}

				// Upload the graphics used by the message.
				if (mb.getImages() != null && mb.getImages().size() > 0) {
					System.out.println("!!! graphics supported: " + defaultInfo.graphicsSupported);

					ArrayList<Image> graphics = mb.getImages();

					String s = message.getTitle();
					String[] parts = s.split("::::");
					// The image path reads the title as
					// "<slot>::::<graphicNumber>::::<name>::::<resolution>" and overrides the
					// default changeable slot.
					slot = Integer.parseInt(parts[0]);
					String name = parts[2];
					String graphicNumber = parts[1];
					String resolution = parts[3];
					for (int i = 0; i < graphics.size(); i++) {
						Image img = graphics.get(i);
						int colorScheme = getColorScheme();

						byte[] bitmap = null;

						switch (colorScheme) {
						case 2: // NTCIP.monochrome8bit:
							bitmap = convert8bppPixElemToByteArray(img.getPixelData());
							break;
						case 3: // NTCIP.colorClassic:
							logError("This sign has a colorClassic color scheme.");
							break;
						case 4: // NTCIP.color24bit:
							bitmap = convert1bppPixElemToByteArray(img.getPixelData());
							break;
						default:
							bitmap = convert1bppPixElemToByteArray(img.getPixelData());
							break;
						}
						try {
							String graphicTitle = slot + "::::" + graphicNumber + "::::" + name + "::::" + resolution;
							// this info is actually never used.
							defineAndStoreGraphic(slot + i, i + slot, name, img.height, img.width, 1, 0, "", bitmap);
						} catch (Exception e) {
							String err = "Image upload error. " + e.getMessage();
							logError(err);
							throw new TextDoesNotFitOnDisplayException(err);
						}

					}
				}

				MULTI = mb.toString();
				new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
			}

			// Graphic entries skip storage; all others are stored and then recorded under their
			// slot title.
			if (!stored && !libraryName.equals("NTCIP-Graphic-")) {
				try {
					defineAndStoreMessage(memType, slot, MULTI, "ST Library", 1); // Throws if the message does not fit.
				} catch (TextDoesNotFitOnDisplayException e) {
					// Restore the previous message in this slot.
					defineAndStoreMessage(memType, slot, messages.get(message.getTitle()), "ST Library", 1);
					throw new TextDoesNotFitOnDisplayException("The message did not fit. Restored the previous message.");
				}

				synchronized (messages) {
					String title = message.getTitle();

					// Messages put to the working library are recorded under the title of the
					// default changeable slot, so later puts overwrite the same entry.
					if (!title.startsWith("NTCIP Library-")) { // not yet titled by its changeable memory slot
						title = "NTCIP Library-3-" + quirks.getDefaultChangeableSlot();
						message.setTitle(title);
					}

					if (messages.containsKey(title)) { // <- updating an existing message (using the same title but
														// putting new contents into the slot)
						messages.replace(title, MULTI); // MULTI
					} else {
						messages.put(title, MULTI);
					}

					Message default_message = new Message(new MultiString(MULTI), title, 1);
					invokeMessage(libraryName, default_message);
					invokeMessage("", default_message);
				}

				synchronized (uploadLock) {
					// Wakes one thread waiting for an upload to finish.
					uploadLock.notify();
				}
			}

			invokeMessage(libraryName, new_message); // Send it back...
			invokeMessage("", new_message);
			// The title may have been replaced with the slot title above; callers get back the
			// message under the name they sent.
			message.setTitle(originalTitle); // Restore the original title.
			invokeMessage("", message);

		} catch (Exception e) {
			String err = "Message upload error. " + e.getMessage();
			logError(err);
			throw new TextDoesNotFitOnDisplayException(err);
		}
	}

	private byte[] convert1bppPixElemToByteArray(PictureElement[][] px) {

		int[][] ia = PictureElement.toIntensityArray(px); // get the intensity array from the pixel data
		// Packs one bit per pixel, most significant bit first; a pixel is lit when its intensity
		// has bit 7 set (128 or more). Example: 3 rows of 5 pixels give 15 bits, so (15 + 7) / 8 =
		// 2 bytes. Assumes at least one row.
		byte b[] = new byte[(ia.length * ia[0].length + 7) / 8]; // ceiling division


		int count = 0;
		for (int i = 0; i < ia.length; i++)
			for (int j = 0; j < ia[i].length; j++) {
				// count >> 3 picks the byte and 7 - (count & 7) the bit within it, so pixel 9 goes
				// to byte 1, bit 6.
				b[count >> 3] |= ((ia[i][j] >> 7) & 1) << (7 - (count & 7));
				++count;
			}

		return b;
	}

	private byte[] convert8bppPixElemToByteArray(PictureElement[][] px) {

		int[][] ia = PictureElement.toIntensityArray(px); // get the intensity array from the pixel data
		// One byte per pixel, rows written one after another. The row count times the length of
		// row 0 assumes every row has the same width.
		byte b[] = new byte[ia.length * ia[0].length]; // one byte per pixel

		int count = 0;
		for (int i = 0; i < ia.length; i++)
			for (int j = 0; j < ia[i].length; j++) {
				// Intensities above 127 become negative bytes; only the low 8 bits are kept.
				b[count] = (byte) ia[i][j];
				++count;
			}

		return b;
	}

}
