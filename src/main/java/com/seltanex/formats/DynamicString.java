/*
 * Turns user-entered message text with angle-bracket source tags into display frames whose dynamic
 * parts come from live data sources, and also converts the same text into a MULTI markup string.
 * The raw text is what write() serializes. On the first frameIterator call the text is parsed into
 * static and dynamic pieces, and each re-render passes the source IDs and arguments to
 * acquireSourceConnections, which subscribes through a local provider, a shared environment
 * connection or a dedicated source protocol. ConnectionHandler callbacks store the latest packet
 * per source in sourceData and clear cacheValid, so the next FrameIterator.next() redraws.
 * dispose() closes handlers, listeners and the listening socket, and resets iteration state so a
 * later frameIterator call starts over.
 */
package com.seltanex.formats;

import com.seltanex.display.Watchdog;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.IntArrayCache;
import com.seltanex.util.IntegerCache;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

/**
 * DynamicString is the class responsible for converting user-entered strings with source tags into useful {@link DisplayFrame}s.
 */
@Embedded
public class DynamicString extends MessageData {

	/*
	 * These are the raw text of the string. We need to remember this so we can
	 * serialize.
	 */
	private String text;
	/* Below is the array of more or less processed pieces of information we
	 * got. */
	@Transient
	private MessagePiece[] pieces;

	/**
	 * Maps each source ID to the handler that reported it. Description and subscription-success
	 * packets fill it, and unavailable or closed notices empty it. acquireSourceConnections
	 * subscribes again whenever any wanted ID is missing. It is created in frameIterator, so it is
	 * null until the first call, which is why dispose() checks it.
	 */
	@Transient
	private Map<String, ConnectionHandler>	sourceConnections;

	// This map caches the last received values of each source.
	@Transient
	private Map<String, EventsPacket>	sourceData;

	/**
	 * Only listenForConnections, dispose and the older-daemon branch of acquireSourceConnections
	 * change or read this, and each does so while holding this object's monitor.
	 */
	@Transient
	private int serverSocketFd = -1; // set nonnegative only if listening on a
										// socket for source daemon
										// connections
	@Transient
	private int boardWidth;

	@Transient
	private int boardHeight;

	/**
	 * frameIterator sets this and bitsPerColor to 1 before any subscription. Both are sent with
	 * the board size in subscription packets and display driver descriptions, and are used to
	 * build blank fallback images.
	 */
	@Transient
	private int bitsPerPixel;

	@Transient
	private int bitsPerColor;

	/**
	 * Persisted along with text. It is true when the text starts with the 19-character <graphic
	 * sourceID=" prefix and is longer than that. next() then renders the single graphic piece as
	 * an image instead of laying out text.
	 */
	private boolean graphicalSource;

	// cleared whenever source data changes; the next frame then re-renders.
	@Transient
	private volatile boolean cacheValid = false;

	// used to provide a failsafe if we don't get time or temp for some time.
	@Transient
	private volatile long lastTimeOrTemp = 0;
	
	/**
	 * Taken from the environment in frameIterator. It owns the listening socket that
	 * ConnectionListener accepts on.
	 */
	@Transient
	private DirectConnectionManager connectionManager;
	
	/**
	 * Kept so dispose() can detach connectionHandler from the environment's listeners.
	 */
	@Transient
	private OperatingEnvironment operatingEnvironment = null;

	/**
	 * Handler registered on a shared environment connection. It is created at most once until
	 * dispose() clears it, so repeated subscriptions do not stack listeners.
	 */
	@Transient
	private ConnectionHandler connectionHandler = null;
	
	@Transient
	private String[] ids; // pre-allocated string arrays

	/**
	 * Sized to the piece count in processString. next() fills the first count slots with
	 * "arg=param" strings, or "" when a tag has no argument, in the same order as ids.
	 */
	@Transient
	private String[] arguments;

	@Transient
	private final IntArrayCache intArrayCache = new IntArrayCache(32);
	
	/**
	 * Set by connectToSourceDaemon when the daemon reports a protocol version below 1.
	 * acquireSourceConnections then asks the daemon to connect back to this object's listening
	 * socket instead of subscribing directly.
	 */
	@Transient
	private boolean usingVersion1Server = false;

	public DynamicString() {}

	/**
	 * Reads only the UTF text; the leading byte that write() puts before it is not read here.
	 */
	public DynamicString(DataInput in) throws IOException {
		this.text = in.readUTF();
		// The 19 characters compared are exactly the prefix <graphic sourceID=", so text such as
		// <graphic sourceID="cam">... is graphical and ordinary text is not.
		this.graphicalSource = this.text.length() > 19 && this.text.substring(0, 19).equals("<graphic sourceID=\"");
	}

	public DynamicString(String text) {
		this.text = text;
		this.graphicalSource = this.text.length() > 19 && this.text.substring(0, 19).equals("<graphic sourceID=\"");
	}
	
	/**
	 * Copies only the text and the graphic flag. All transient connection and rendering state
	 * starts empty, so the copy sets itself up on its own first frameIterator call.
	 */
	public DynamicString(DynamicString ds)
	{
		this.text = ds.text;
		this.graphicalSource = ds.graphicalSource;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Writes a byte of 1 before the UTF text. The DataInput constructor reads only the text,
		// so the byte has to be consumed before that constructor is called.
		out.writeByte(1);
		out.writeUTF(text);
	}

	@Override
	public void dispose() {
		// Handlers are disposed first: this closes their protocols and cancels local subscriptions
		// before the accept loop and the socket are shut down.
		if (sourceConnections != null) {
			synchronized(sourceConnections) {
				for (ConnectionHandler h : sourceConnections.values()) {
					h.dispose();
				}
			}
		}
		
		synchronized(this) {
			// Clearing the flag ends ConnectionListener's loop once its current accept returns.
			listenForConnections = false;
			if (serverSocketFd != -1) {
				connectionManager.stopListening(serverSocketFd);
				serverSocketFd = -1;
			}
		}
		
		if(sourceProtocol!=null) sourceProtocol.close();
		sourceProtocol = null;

		if (operatingEnvironment != null && connectionHandler != null)
			operatingEnvironment.removeListener(connectionHandler);
		connectionHandler = null;
		
		// Dropping the iterator and clearing iterationRequested makes the next frameIterator call
		// parse the text again and build fresh maps and connections.
		frameIterator = null;
		iterationRequested = false;
		cacheValid = false;
	}

	@Override
	public String getTitle() {
		return text;
	}

	public String toString() {
		return this.text;
	}

	/**
	 * Yields one frame per pass. hasNext is true until next() runs once, and frameIterator rearms
	 * the same instance through reset(). The frame object and displayBuffer are reused between
	 * passes, and pixels are replaced only when the render cache is invalid.
	 */
	@NotSaved
	private final class FrameIterator implements Iterator<DisplayFrame> {

		// true until next() has handed out the frame for this pass; reset()
		// makes it ready again.
		boolean				ready	= true;

		/**
		 * Fixed when the iterator is built. reset() leaves it unchanged, so a later frameIterator
		 * call with a different display time keeps this value until invalidateDisplayCaches drops
		 * the iterator.
		 */
		int					displayTime;

		/**
		 * Created on the first render and updated in place with setPixels afterwards, so every
		 * pass returns the same DisplayFrame object.
		 */
		DisplayFrame		frame	= null;

		OperatingEnvironment	env;

		/**
		 * Constructs a new iterator
		 * 
		 * @param width
		 * @param height
		 */
		public FrameIterator(int width, int height, int displayTime, DisplayFontManager fontManager, OperatingEnvironment env) {
			this.displayTime = displayTime;
			this.env = env;
			// frameIterator has already assigned the buffer it was given. A buffer backed by a
			// NullDisplayPanel of this size is built only when that buffer was null.
			if (displayBuffer == null) {
				displayBuffer = new DisplayBuffer(new NullDisplayPanel(width, height), fontManager);
			}
			// Forces the first next() to render.
			cacheValid = false;
		}

		public void reset() {
			ready = true;
		}

		@Override
		public boolean hasNext() {
			return ready;
		}

		@Override
		public DisplayFrame next() {
			// any piece that currently has no codes forces the message to be
			// re-rendered.
			for (MessagePiece piece : pieces) {
				// Static pieces always return codes, so only a dynamic piece without data triggers
				// this. Each dynamic toCodes call counts toward that piece's miss limit, and one
				// render can call it up to three times. At that rate the more-than-30 threshold in
				// toCodes can be reached in about 11 renders.
				if (piece.toCodes(env) == null) cacheValid = false;
			}

			if (!cacheValid) {
				if (!graphicalSource) {
					int	count   = 0;

					//prepare the data for the subscription
					for(int i   = 0; i<pieces.length; ++i)
					{
						// Collects IDs and arguments of the dynamic pieces in order. For "Now
						// <Time> at <TempF:unit=x>", count ends at 2 with ids [Time, TempF] and
						// arguments ["", "unit=x"].
						if(pieces[i] instanceof DynamicMessagePiece)
						{
							DynamicMessagePiece p	= (DynamicMessagePiece)pieces[i];
							ids[count]       		= p.sourceID;
							
							if(p.arg!=null) arguments[count] = p.arg+"="+p.param;
							else            arguments[count] = "";
							++count;
						}
					}

					// make sure all needed data sources exist.
					acquireSourceConnections(count, ids, arguments, env);

					// This first pass sums the available code lengths so the combined array is
					// requested once at its full size.
					int	len = 0;

					for (int i = 0; i < pieces.length; i++) {
						if (pieces[i] != null) {
							int[] part = pieces[i].toCodes(env);
							if (part != null) len += part.length;
						}
					}
					
					// Set before assembling so that a missing piece found below can clear it
					// again, which makes the next frame retry.
					cacheValid = true;
					int     pos    = 0;
					int[]   codes  = intArrayCache.get(len);

					for (MessagePiece piece : pieces) {
						int[] part = piece.toCodes(env);

						if (part != null) {
							for (int j = 0; j < part.length; j++) codes[pos++] = part[j];
						} else {
							// A piece without data replaces the whole message with its alternate
							// text rather than showing a partial line. For example,
							// <Time["--:--"]> with no time data shows --:--, and a tag without an
							// alternate shows *.
							cacheValid = false;
							String m = piece.getAlternateMessage();

							// The array is requested again at the alternate's length and written
							// from index 0, so codes copied from earlier pieces are discarded.
							codes = intArrayCache.get(m.length());

							for (int j = 0; j < m.length(); j++) codes[j] = m.charAt(j);

							break;
						}
					}
					// Lays the codes out over the environment's character cells into
					// displayBuffer, whose pixels become the frame.
					displayBuffer.drawAutomaticText2(codes, env.getCharacterCells());

					if (frame == null)
						frame = new DisplayFrame(displayBuffer.getBuffer(), true);
					else
						frame.setPixels(displayBuffer.getBuffer());

				} else {
					// Graphical messages have exactly one piece. toImage returns null only when
					// iterationRequested is false; otherwise it falls back to a blank board-size
					// image. cacheValid is never set on this branch, so graphic messages are
					// redrawn on every pass.
					Image i = pieces[0].toImage();
					if (i == null) {
						displayBuffer.drawAutomaticText(pieces[0].getAlternateMessage(), env.getCharacterCells());

						if (frame == null)
							frame = new DisplayFrame(displayBuffer.getBuffer(), true);
						else
							frame.setPixels(displayBuffer.getBuffer());
					} else {
						if (frame == null)
							frame = new DisplayFrame(pieces[0].toImage().getPixelData(), true);
						else
							frame.setPixels(pieces[0].toImage().getPixelData());
					}
				}

			}

			// Marks this pass as used, so hasNext turns false until reset().
			ready = false;
			frame.setDisplayTime(displayTime);
			
			return frame;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove is not supported by DynamicString.FrameIterator");
		}
	};
	
	@Transient
	private boolean iterationRequested = false;

	@Transient
	private FrameIterator frameIterator = null;

	/**
	 * The workhorse method here. Given a board width and height, this returns a
	 * sequence of frames probably containing text but possibly descriptions of
	 * only graphic data. <br>
	 * <br>
	 * There is a race condition when calling this method. Other threads read to
	 * go through all the string pieces and that very well could call this
	 * method while other threads are reading it or are waiting for this thread
	 * to finish. Calling user's should make sure that they aren't trying t o
	 * read data during this method.<br>
	 * <br>
	 * 
	 * The two dynamic string variables causing the race condition are
	 * pieces[],cacheValid
	 * 
	 */
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer,
	    DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		
		// Setup runs once until dispose(): it fixes the board geometry, adopts the given buffer,
		// creates fresh source maps and parses the text. Later calls skip it even if width, height
		// or env differ.
		if (!iterationRequested) {
			boardWidth = width;
			boardHeight = height;
			bitsPerPixel = 1;
			bitsPerColor = 1;
			displayBuffer = buffer;
			sourceConnections = new HashMap<String,ConnectionHandler>();
			sourceData = new HashMap<String,EventsPacket>();
			operatingEnvironment = env;
			connectionManager	 = env.getConnectionManager();

			processString(text);
			iterationRequested = true;
		}

		// The iterator survives between calls and is only rearmed. Width, height, display time,
		// fonts and env take effect again only after invalidateDisplayCaches or dispose drops it.
		if (frameIterator == null)
			frameIterator = new FrameIterator(width, height, displayTime, fontManager, env);
		else
			frameIterator.reset();

		return frameIterator;
	}

	@Override
	/**
	 * TODO only check to see if any of the dynamic parts are using dynamic fonts.
	 */
	public String renderingProblem(){
	    return null;
	}

	@Override
	public void invalidateDisplayCaches() {
		// Only the iterator is dropped; parsed pieces, source connections and cached data all
		// remain.
		frameIterator = null;
	}

	@Transient
	DisplayBuffer				displayBuffer			= null;

	/**
	 * One shared empty array serves as the result for empty text and as the type argument to
	 * toArray.
	 */
	private static final MessagePiece[] NULL_MESSAGE_PIECE_ARRAY = new MessagePiece[0];

	/**
	 * Matches a source tag: the source name, an optional ["alternate"] text and
	 * an optional :argument=value pair.
	 */
	public static final Pattern	TAG_PATTERN		= Pattern
			.compile("<([^\\[:>]+)(?:\\[\"([^\"]*)\"\\])?(?::([^=>]+)=(\"\"|\".*?[^\\\\]\"|[^>]+))?>");

	/**
	 * Log id used by this class
	 */
	public static final String	LOG_ID			= "DynamicString";
	
	@Transient
	private SourceProtocol  sourceProtocol;

	/**
	 * Breaks a String down into an array of pieces: runs of static text and
	 * source tags.
	 */
	private final void processString(String textToParse) {
		// ids and arguments get one slot per piece, which is at least as many as the dynamic
		// pieces next() writes into them.
		pieces = processRawString(textToParse);
		ids = new String[pieces.length];
		arguments = new String[pieces.length];
	}

	private final MessagePiece[] processRawString(String textToParse) {
		// Empty text yields no pieces at all.
		if (textToParse.length() == 0) return NULL_MESSAGE_PIECE_ARRAY;
		MessagePiece[]	ret;
		// A leading graphic tag turns the whole text into one graphic piece, and only
		// parseGraphicTag reads what follows the prefix.
		if (textToParse.startsWith("<graphic sourceID=\"", 0)) {
			ret = new MessagePiece[1];
			ret[0] = parseGraphicTag(textToParse);
			return ret;
		} else {
			ArrayList<MessagePiece> piecesList = new ArrayList<MessagePiece>();
			Pattern			p			= Pattern.compile("([^<]+)");
			Matcher			m;
			int				offset		= 0;
			boolean			run			= true;
			String s;

			// Alternates between static runs and tags from the current offset. "A <Time> B" yields
			// static "A ", dynamic Time and static " B". A '<' that does not begin a valid tag
			// stops the loop, and the text from there on gets no pieces.
			while (run && offset < textToParse.length()) {
				s = textToParse.substring(offset);
				m = p.matcher(s);

				if (m.lookingAt()) {
					piecesList.add(new StaticMessagePiece(m.group(0)));
					offset += m.end();
				} else {
					m = TAG_PATTERN.matcher(s);
					// Groups that took no part in the match come back as null, so a bare <Time>
					// gives a piece with null alternate, argument and value.
					if (m.lookingAt()) {
						switch (m.groupCount()) {
						case 1:
							piecesList.add(new DynamicMessagePiece(m.group(1)));
							break;
						case 2:
							piecesList.add(new DynamicMessagePiece(m.group(1), m.group(2)));
							break;
						case 3:
							piecesList.add(new DynamicMessagePiece(m.group(1), null, m.group(2), m.group(3)));
							break;
						default:
							piecesList.add(new DynamicMessagePiece(m.group(1), m.group(2), m.group(3), m.group(4)));
						}
						offset += m.end();
					} else {
						run = false;
					}
				}

				
			}

			return piecesList.toArray(NULL_MESSAGE_PIECE_ARRAY);
		}
	}

	/**
	 * Extracts the source ID, an optional <alternate> text and one <param name="...">value</param>
	 * pair by plain index searches; any part not found stays null. For <graphic
	 * sourceID="cam"><alternate>No image</alternate><param name="zoom">2</param></graphic> it
	 * gives ID cam, alternate No image, key zoom and value 2.
	 */
	public DynamicMessagePiece parseGraphicTag(String textToParse) {
		if (textToParse.startsWith("<graphic sourceID=\"", 0)) {
			String id = null;
			String alt = null;
			String paramKey = null;
			String paramValue = null;

			// Index 19 is just past the prefix, so the ID runs up to the next double quote.
			int i = textToParse.indexOf('\"', 19);
			if (i > -1) id = textToParse.substring(19, i);

			i = textToParse.indexOf("<alternate>") + "<alternate>".length();
			// When the marker is absent, indexOf gives -1 and i becomes 10, which fails this test.
			// The same scheme guards the param search below.
			if (i > "<alternate>".length() - 1) {
				int j = textToParse.indexOf("</alternate>", i);
				if (j > -1) alt = textToParse.substring(i, j);
			}

			i = textToParse.indexOf("<param name=\"") + "<param name=\"".length();
			if (i > "<param name=\"".length() - 1) {
				int j = textToParse.indexOf('\"', i);
				if (j > -1) {
					paramKey = textToParse.substring(i, j);
					i = textToParse.indexOf('>', j) + 1;
					if (i > 0) {
						j = textToParse.indexOf("</param>");
						if (j > -1) paramValue = textToParse.substring(i, j);
					}
				}
			}
			return new DynamicMessagePiece(id, alt, paramKey, paramValue);
		}
		// Text without the graphic prefix gives null.
		return null;
	}

	@NotSaved 
	class MessagePiece {
		public Image toImage() {
			return null;
		}

		public int[] toCodes(OperatingEnvironment env) {
			return null;
		}

		public String getAlternateMessage() {
			return "*";
		}
	}

	@NotSaved 
	class StaticMessagePiece extends MessagePiece {
		String	text;
		int[] codes;

		public StaticMessagePiece(String piece) {
			text = piece;
		}

		public String getAlternateMessage() {
			return text;
		}

		public String toString() {
			return text;
		}

		@Override
		public int[] toCodes(OperatingEnvironment env) {
			if (codes == null) {
				codes = new int[text.length()];
				for (int i = 0; i < text.length(); i++) codes[i] = text.charAt(i);
			}
			return codes;
		}
	}

	@NotSaved 
	class DynamicMessagePiece extends MessagePiece {
		/**
		 * Fallback when the tag gave no alternate text, matching the base class.
		 */
		String	text = "*";
		int[] codes = null;
		String	sourceID;
		String			alternate;
		String			arg;
		String			param;
		boolean			isText		= true;

		IntArrayCache arrayCache = new IntArrayCache(32,true);

		public DynamicMessagePiece(String sourceID) {
			this(sourceID, null);
		}

		public DynamicMessagePiece(String sourceID, String alternate) {
			this(sourceID, alternate, null, null);
		}

		public DynamicMessagePiece(String sourceID, String alternate, String argument, String param) {
			this.sourceID = sourceID;
			this.alternate = alternate;
			this.arg = argument;
			this.param = param;
		}

		public void setIsText(boolean val) {
			isText = val;
		}

		@Override
		public String getAlternateMessage() {
			return alternate != null ? alternate : text;
		}

		@Override
		public Image toImage() {
			// Before iteration setup this returns null. After it, a missing packet or missing
			// image data yields a blank image the size of the board at 1 bit per pixel and per
			// color.
			Image image = null;
			if(iterationRequested)
			{
				EventsGraphicsDataPacket datum = (EventsGraphicsDataPacket)sourceData.get(sourceID);
				if(datum != null)
					image = datum.getData();
				if(image == null)
					image = new Image(boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
			}
			return image;
		}
		
		/**
		 * Counts consecutive toCodes calls that found no data; the first call that gets codes
		 * resets it to 0.
		 */
		int gotNothing = 0;

		@Override
		public int[] toCodes(OperatingEnvironment env) {
			// Codes are rebuilt on every call from the current packet rather than kept from the
			// last call.
			codes = null;
			if (iterationRequested) {
				EventsTextDataPacket datum;

				// Handler callbacks write sourceData from other threads, so the read takes the
				// same lock.
				synchronized(sourceData) {
					datum = (EventsTextDataPacket)sourceData.get(sourceID);
				}
				
				if(datum!=null) codes = datum.getAltData(arrayCache);
			}
			if (codes == null) {
				gotNothing++;
				// Only clock, date and temperature sources are watched. In a local-server
				// environment, more than 30 consecutive misses (the 31st miss and every miss after
				// it until data arrives) logs the problem and asks the watchdog to reboot.
				if (("TempF".equals(sourceID) || "TempC".equals(sourceID) || "IntTempF".equals(sourceID) || "IntTempC".equals(sourceID) || "ExtTempF".equals(sourceID) || "ExtTempC".equals(sourceID) || "Time".equals(sourceID) || "Time24".equals(sourceID) || "Day".equals(sourceID) || "Month".equals(sourceID) || "Year2".equals(sourceID) || "Year4".equals(sourceID) || "Weekday".equals(sourceID) || "Wkdy".equals(sourceID))) {
					// we haven't gotten a value for these and none of these
					// should often have gaps, so we keep track of how often we
					// get no value for these.
					//

					if (gotNothing > 30) {
						/*
						 * But if it happens too much we decide it's a problem
						 * and reboot. It's also possible the underlying drivers
						 * or apps have crashed so we should reboot.
						 */

						if(env.useLocalServer())
						{
							DiskLog.log(LOG_ID
								+ ": we didn't get one of time or temp for over 30 tries, which we take to mean that there's a problem in the system. Issuing a reboot.");
							try {
								Watchdog.rebootToFixHardwareProblem("DynamicString Source Failure");
							} catch (Exception ex) {
								Log.error(LOG_ID, ex);
							}
						}
					}
				}
			} else {
				gotNothing = 0;

				// For Time, Time24, TempF and TempC, once any such packet has been recorded, more
				// than 5 minutes (300000 ms) without another one reboots a local-server machine.
				// Cached codes are still returned after a source stops sending, which is the case
				// this check catches.
				if (lastTimeOrTemp != 0 && ("Time".equals(sourceID) || "TempF".equals(sourceID) || "TempC".equals(sourceID) || "Time24".equals(sourceID))) {
					// we have to have gotten an update at least every 5
					// minutes. If it doesn't happen we assume something went
					// wrong and reboot.

					if ((System.currentTimeMillis() > (lastTimeOrTemp + (1000 * 60 * 5))))
						if(env.useLocalServer()) Watchdog.rebootMachine();
				}
			}
			return codes;
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o==null) return false;
		if(this == o) return true;
		if (!(o instanceof DynamicString)) return false;

		return this.text.equals(((DynamicString) o).text);
	}
	
	@Override
	public int hashCode() {
		return this.text.hashCode();
	}

	@Override
	public String getPrettyText() {
		return text;
	}

	// Maps source tags to the NTCIP MULTI field tags that replace them.
	private static HashMap<String, String>	sourcesAndTags	= new HashMap<String, String>();
	static {
		// Keys keep their angle brackets so they can be looked up directly with a
		// FieldPlaceholder's tag, which is captured from the original text.
		sourcesAndTags.put("<Time>", "[f1]");
		sourcesAndTags.put("<Time24>", "[f2]");
		sourcesAndTags.put("<TempC>", "[f3]");
		sourcesAndTags.put("<TempF>", "[f4]");
		sourcesAndTags.put("<RadarKPH>", "[f5]");
		sourcesAndTags.put("<RadarMPH>", "[f6]");
		sourcesAndTags.put("<Wkdy>", "[f7]");
		sourcesAndTags.put("<Day>", "[f8]");
		sourcesAndTags.put("<Month>", "[f9]");
		sourcesAndTags.put("<Year2>", "[f10]");
		sourcesAndTags.put("<Year4>", "[f11]");
	}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		// Tag matching below works on a copy of the text.
		String text = this.text;
		// Do not allow unsupported dynamic tags to get through
		ArrayList<String> unsupportedTags = new ArrayList<String>();
		// Any of these sources fails the conversion with one exception that names every offending
		// source, listed in this check order.
		if (text.contains("<CountdownDays>")) unsupportedTags.add("CountdownDays");
		if (text.contains("<CountdownHours>")) unsupportedTags.add("CountdownHours");
		if (text.contains("<CountdownMinutes>")) unsupportedTags.add("CountdownMinutes");
		if (text.contains("<DaysSince>")) unsupportedTags.add("DaysSince");
		if (text.contains("<DaysUntil>")) unsupportedTags.add("DaysUntil");
		if (text.contains("<Radar>")) unsupportedTags.add("Radar");
		if (text.contains("<Weekday>")) unsupportedTags.add("Weekday");
		if (!unsupportedTags.isEmpty()) {
			String tags = Utilities.join(", ", unsupportedTags);
			String msg = "Message contains data sources which are not supported by the unit: " + tags + ".";
			throw new TextDoesNotFitOnDisplayException(msg);
		}

		Set<String> supportedMultiTags = mbDisplayInfo.getSupportedMultiTags();
		MultiBuilder mb = new MultiBuilder();
		StringBuilder addToMulti = new StringBuilder();
		if (text.length() > 0) {
			// A missing or empty supported-tag set is treated as supporting every tag; the same
			// rule applies to the font tag below.
			if (supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("jl")) {
				addToMulti.append("[jl3]");
			} else {
				Log.info(LOG_ID, "Multitag [jl] not supported");
			}
			// Counts '<' characters by comparing lengths before and after removing them, so
			// "A<Time>B<Day>" gives 2.
			int numTags = text.length() - text.replace("<", "").length();
			// Keep track of all the source tags I find
			ArrayList<FieldPlaceholder> fields = new ArrayList<FieldPlaceholder>();
			// The text goes out in upper case, as StaticString's does; the tags are read from text.
			String textWithPlaceholders = text.toUpperCase();
			// Calculate maxFieldSize for each source tag
			for (int i = 0; i < numTags; i++) {
				// The i-th '<' through the i-th '>' of the original text is taken as the i-th tag,
				// which requires the brackets to pair up.
				String tag = text.substring(Utilities.nthOccurrence(text, '<', i), Utilities.nthOccurrence(text, '>', i) + 1);
				// Calculate Max field size
				int maxFieldSize;
				// Width reserved for each field, in characters. Tags not listed get 0, so they are
				// removed from the layout text and produce no field.
				if (tag.equals("<Time>")) maxFieldSize = 5;
				else if (tag.equals("<Time24>")) maxFieldSize = 5;
				else if (tag.equals("<TempC>")) maxFieldSize = 3;
				else if (tag.equals("<TempF>")) maxFieldSize = 3;
				else if (tag.equals("<RadarKPH>")) maxFieldSize = 3;
				else if (tag.equals("<RadarMPH>")) maxFieldSize = 2;
				else if (tag.equals("<Wkdy>")) maxFieldSize = 3;
				else if (tag.equals("<Day>")) maxFieldSize = 2;
				else if (tag.equals("<Month>")) maxFieldSize = 2;
				else if (tag.equals("<Year2>")) maxFieldSize = 2;
				else if (tag.equals("<Year4>")) maxFieldSize = 4;
				else maxFieldSize = 0;
				// Earlier tags have already been replaced, so the first '<' left in the working
				// copy belongs to the current tag.
				int start = Utilities.nthOccurrence(textWithPlaceholders, '<', 0);
				int stop = start + maxFieldSize;
				FieldPlaceholder fp = new FieldPlaceholder(start, stop, tag, maxFieldSize);
				if (maxFieldSize > 0) fields.add(fp);
				// For "Now <Time>", the working copy "NOW <TIME>" becomes "NOW 00000", and a field
				// is recorded at index 4 spanning 5 characters. The zeros fill the reserved width
				// during layout.
				String placeholder = fillString(maxFieldSize, '0');
				textWithPlaceholders = textWithPlaceholders.substring(0, start) + placeholder + textWithPlaceholders.substring(start + tag.length());
			}
			// Calculate the AreaRectangles
			NullDisplayPanel panel = new NullDisplayPanel(mbDisplayInfo.getSignPanelDescription(0).boardWidth, mbDisplayInfo.getSignPanelDescription(0).boardHeight);
			DisplayBuffer db = new DisplayBuffer(panel, new LocalDisplayFontManager("fonts/"));
			DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(textWithPlaceholders);
			// On success, li holds the chosen font and one y coordinate per laid-out character. A
			// false result means the text doesn't fit, which leads to the exception below.
			if (db.drawAutomaticText(textWithPlaceholders, null, li)) {
				// Add the Font
				String fontName = li.font.name;
				if (supportedMultiTags == null || supportedMultiTags.size() == 0 || supportedMultiTags.contains("fo")) {
					addToMulti.append("[fo" + getClosestFontMatch(mbDisplayInfo, fontName, text) + "]");
				} else {
					Log.info(LOG_ID, "Multitag [fo] not supported");
				}
				// Now add the text
				int[] yCoords = li.y;
				StringBuilder chars = new StringBuilder();
				// Walks the placeholder text: where a field starts it emits that field's tag and
				// skips the field's remaining zeros, otherwise it copies the character. A change
				// in y between neighbouring characters adds [nl].
				for (int i = 0; i < textWithPlaceholders.length(); i++) {
					FieldPlaceholder fp = getPlaceholderAt(fields, i);
					// If I found a tag on this character
					if (fp != null) {
						String ntcipTag = sourcesAndTags.get(fp.multiTag);
						chars.append(ntcipTag);
						// Advance past the tag text
						i += fp.maxFieldSize - 1;
					}
					// No tag, just pick a character
					else {
						chars.append(textWithPlaceholders.charAt(i));
					}
					// New line
					if (i < yCoords.length - 1 && yCoords[i] != yCoords[i + 1]) {
						chars.append("[nl]");
					} else {
						System.out.println("i is: " + i + " and the state of chars: " + chars);
					}
				}
				// Add the last bit of characters
				int numMissingChars = 0;
				if (textWithPlaceholders.length() != yCoords.length) {
					numMissingChars = textWithPlaceholders.length() - (yCoords.length + 1);
				}
				chars.append(textWithPlaceholders.substring(textWithPlaceholders.length() - numMissingChars, textWithPlaceholders.length()));
				// Trim whitespace around line breaks
				String s = chars.toString().replaceAll("\\s+\\[nl\\]", "[nl]").replaceAll("\\[nl\\]\\s+", "[nl]");
				// Attach the ntcipTags and add to the MultiBuilder
				String finalString = addToMulti.append(s).toString();
				return mb.add(finalString);
			} else {
				String msg = "This message will not fit on the selected sign.";
				throw new TextDoesNotFitOnDisplayException(msg);
			}
		} else {
			// Empty text yields an empty MULTI string with no justification or font tags.
			return mb.add("");
		}
	}

	/**
	 * Start position and width of one replaced tag in the upper-cased layout text. The
	 * original-case tag is kept for the sourcesAndTags lookup.
	 */
	private static final class FieldPlaceholder {

		final int		firstIndex;
		final int		lastIndex;
		final int		maxFieldSize;
		final String	multiTag;

		FieldPlaceholder(int first, int last, String tag, int size) {
			this.firstIndex = first;
			this.lastIndex = last;
			this.multiTag = tag;
			this.maxFieldSize = size;
		}
	}

	/**
	 * Linear search by start index; positions that do not begin a field return null.
	 */
	private static FieldPlaceholder getPlaceholderAt(ArrayList<FieldPlaceholder> array, int pos) {
		for (int i = 0; i < array.size(); i++) {
			if (pos == array.get(i).firstIndex) return array.get(i);
		}
		return null;
	}

	/**
	 * Fill a String with characters
	 * 
	 * @param length
	 *            The length of the desired String
	 * @param charToFill
	 *            The character used to fill the String
	 */
	private static String fillString(int length, char charToFill) {
		// A length of zero or less gives an empty string.
		if (length > 0) {
			char[] array = new char[length];
			Arrays.fill(array, charToFill);
			return new String(array);
		}
		return "";
	}
	
	/**
	 * Opens one source protocol connection if none exists. A daemon reporting a version below 1 is
	 * handled by listening for connections back from it. Otherwise a ConnectionHandler attached to
	 * this protocol receives data for the subscriptions acquireSourceConnections sends. A
	 * connection failure leaves sourceProtocol null, so a later call tries again.
	 */
	private void connectToSourceDaemon(DirectConnectionManager cm) {
		if (sourceProtocol == null) {
			try {
				ConnectionManagerConnection c;
				c = cm.getConnection(30101);
				sourceProtocol = new SourceProtocol(cm, cm.challengeResponseSecret, false, false, false);
				sourceProtocol.connect(c);
				sourceProtocol.start();
				if (sourceProtocol.getProtocolVersion() < 1) {
					usingVersion1Server = true;
					listenForConnections();
				} else { // use version 1 client subscription
					usingVersion1Server = false;
					// The handler adds itself as the protocol's listener in its constructor, so
					// the reference does not need to be kept.
					new ConnectionHandler(sourceProtocol);
				}
			} catch (ConnectException ex) {
				sourceProtocol = null;
				ex.printStackTrace();
			} catch (IOException ex) {
				System.out.println("Unable to connect to Source Daemon:");
				ex.printStackTrace();
				sourceProtocol = null;
			}
		}
	}
	
	/**
	 * Returns at once when every requested ID already has a handler in sourceConnections.
	 * Otherwise it subscribes all count IDs, not only the missing ones: through the local provider
	 * if the environment has one, else through a shared connection or a dedicated source protocol.
	 * next() calls this on every re-render, so the subscription is sent again until handlers
	 * report back.
	 */
	public void acquireSourceConnections(int count, String[] sourceIDs, String[] arguments, OperatingEnvironment env) {
		boolean haveEmAll = true;
		for (int i = 0; i < count; i++) {
			synchronized(sourceConnections) {
				if (!sourceConnections.containsKey(sourceIDs[i])) haveEmAll = false;
			}
		}
		if (haveEmAll) return;

		// We don't have all of them so we need to get them from the source
		// daemon.
		String        []ids     = new String        [count];
		String        []args    = new String        [count];
		int           []sids    = new int           [count];

		for(int j=0; j<ids.length; ++j)
		{
			ids [j]=sourceIDs[j];
			args[j]=arguments[j];
			sids[j]=0;
		}

		boolean requireNonLocal = false;

		LocalSourceProvider sourceDaemon = env.getLocalSourceProvider();
		if(sourceDaemon!=null)
		{
			// A new handler is made on each call to receive the provider's replies. Its
			// subscription-success callbacks record it in sourceConnections and keep the
			// subscription IDs that its dispose() cancels.
			ConnectionHandler h = new ConnectionHandler(sourceDaemon);

			EventsDataSourceSubscriptionPacket p = new EventsDataSourceSubscriptionPacket(0,
			                                                                               boardWidth,
			                                                                               boardHeight,
			                                                                               bitsPerPixel,
			                                                                               bitsPerColor,
			                                                                               ids,
			                                                                               args,
			                                                                               sids,
			                                                                               h);

			sourceDaemon.localSubscriptionPacket(p);
		}
		else
		{
			requireNonLocal = true;
		}

		if (requireNonLocal) {
			// either listen on the environment's shared connection or open
			// our own source protocol connection.
			if (env.useSharedConnection()) { 
				// The handler registers itself with the environment in its constructor. One is
				// kept so that dispose() can remove it.
				if (connectionHandler == null) connectionHandler = new ConnectionHandler(env);
			} else {
				connectToSourceDaemon(env.getConnectionManager());
			}

			// usingVersion1Server stays false unless connectToSourceDaemon set it, so the
			// shared-connection path always subscribes directly.
			if(!usingVersion1Server)
			{
				try
				{
					if(env.useSharedConnection())
					{	
						env.subscribeToDataSource(ids, args);
					}
					else
					{	
						if (sourceProtocol != null) sourceProtocol.subscribeData(0,
						                             boardWidth,
						                             boardHeight,
						                             bitsPerPixel,
						                             bitsPerColor,
						                             count,
						                             ids,
						                             args,
						                             sids);
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				System.out.println("DynamicString.acquireSourceConnections: using version 1?!?");

				// Older daemons are asked to connect to this object's listening socket at
				// host:port. Nothing is sent until listenForConnections has opened the socket and
				// a port is known; -1 means none.
				synchronized(this) {
					if(serverSocketFd!=-1 && sourceProtocol!=null) {
						try {
							int port = connectionManager.getLocalPort(serverSocketFd);
							if (port!=-1) {
								sourceProtocol.requestConnections(connectionManager.getHostAddress(serverSocketFd) + ":" + port, count, sourceIDs, args);
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized with dispose so the flag and socket change together. The socket is opened and
	 * one accept thread is started only if none exists; later calls only set the flag again.
	 */
	public synchronized void listenForConnections() {
		listenForConnections = true;
		if(serverSocketFd==-1) 
		{
			serverSocketFd = connectionManager.listen(0);
			new ConnectionListener().start();
		}
	}
		
	@Transient
	private volatile boolean listenForConnections = true;
	
	@NotSaved 
	class ConnectionListener extends Thread {
		public void run() {
			while (listenForConnections) {
				ConnectionManagerConnection c = connectionManager.accept(serverSocketFd);
				if (c != null) {
					SourceProtocol p = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, true, false, false);
					new ConnectionHandler(p);
					p.connect(c);
					p.start();
				}
			}
		}
		
	}
	
	@NotSaved 
	class ConnectionHandler implements EventsPacketHandler
	{
		private final LocalSourceProvider localSourceDaemon;
		private final SourceProtocol protocol;
		ArrayList<String> thisSources = new ArrayList<String>();
		ArrayList<Integer> thisSubscriptions = new ArrayList<Integer>();
				
		public ConnectionHandler(LocalSourceProvider localSourceDaemon)
		{
			this.localSourceDaemon = localSourceDaemon;
			protocol = null;
		}
				
		public ConnectionHandler(SourceProtocol p) {
			localSourceDaemon = null;
			protocol = p;
			protocol.addListener(this);
			// Peers below version 1 are sent the board size and color depth as soon as the handler
			// attaches.
			if(protocol.getProtocolVersion()<1) {
				try {
					protocol.sendDisplayDriverDescription(boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		public ConnectionHandler(OperatingEnvironment env) {		
			localSourceDaemon = null;
			protocol = null;
			env.addListener(this);
		}
		
		public void dispose() {
			if(protocol!=null) protocol.close();
			
			if(localSourceDaemon!=null)
			{
				// One cancellation packet is reused, with its subscription ID replaced before each
				// send.
				EventsSubscriptionCancellationPacket p = new EventsSubscriptionCancellationPacket(this, -1);
				for(int i=0; i<thisSubscriptions.size(); ++i)
				{
					p.setSubscriptionID(thisSubscriptions.get(i));
					localSourceDaemon.localSubscriptionCancellationPacket(p);
				}
			}
			
			if (operatingEnvironment != null) {}
		}
		
		public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {
			String sourceID = p.getSourceID();
			thisSources.add(sourceID);
			synchronized(sourceConnections)
			{
				sourceConnections.put(sourceID,this);
			}
		}
		
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
			int subscriptionID = p.getSubscriptionID();
			String sourceID = p.getSourceID();
							
			thisSources.add(sourceID);
			thisSubscriptions.add(IntegerCache.get(subscriptionID));
			synchronized(sourceConnections)
			{
				sourceConnections.put(sourceID,this);
			}
		}
		
		@Override
		public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
			String sourceID = p.getSourceID();
			thisSources.remove(sourceID);
			synchronized(sourceConnections)
			{
				sourceConnections.remove(sourceID);
			}
		}

		@Override
		public void textDataPacket(EventsTextDataPacket p) {
			String id = p.getSourceID();

			// Only a changed value invalidates the render cache; an equal packet leaves cacheValid
			// as it was. The first packet for an ID is stored through the packet's copy
			// constructor, and later ones are copied into that stored object.
			synchronized(sourceData) {
				if (sourceData.containsKey(id)) {
					EventsTextDataPacket p1 = (EventsTextDataPacket) sourceData.get(id);
					if (!p1.equals(p)) {
						cacheValid = false;
						p1.copy(p);
					}
				} else {
					EventsTextDataPacket p1 = new EventsTextDataPacket(p);
					sourceData.put(id, p1);
					cacheValid = false;
				}
			}
			
			// Every packet from these four sources, changed or not, refreshes the time that
			// DynamicMessagePiece.toCodes compares against its 5-minute limit.
			if ("TempF".equals(id) || "TempC".equals(id) || "Time".equals(id) || "Time24".equals(id)) {
				lastTimeOrTemp = System.currentTimeMillis();
			}
		}

		@Override
		public void graphicsDataPacket(EventsGraphicsDataPacket p) {
			String id = p.getSourceID();

			// Unlike text data, every graphics packet invalidates the cache, even one that is
			// unchanged.
			synchronized(sourceData) {
				if (sourceData.containsKey(id)) {
					EventsGraphicsDataPacket p1 = (EventsGraphicsDataPacket) sourceData.get(id);
					p1.copy(p);
					cacheValid = false;
				} else {
					EventsGraphicsDataPacket p1 = new EventsGraphicsDataPacket(p);
					sourceData.put(id, p1);
					cacheValid = false;
				}
			}
		}

		@Override
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {
		}

		@Override
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {
		}

		public void filterPacket(EventsFilterPacket o) {}
		public void filterCancellationPacket(EventsFilterCancellationPacket p) {}
		@Override
		public void eventPacket(EventsEventPacket p) {}
		@Override
		public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
		@Override
		public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
		@Override
		public void argumentPacket(EventsArgumentPacket p) {}
		@Override
		public void dataRequestPacket(EventsDataRequestPacket p) {}
		@Override
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
		@Override
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}
		@Override
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
		@Override
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket o) {}
		@Override
		public void subscriptionPacket(EventsFilterPacket o) {}
		@Override
		public void descriptionPacket(EventsEventDescriptionPacket p) {}
		@Override
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket o) {}
		@Override
		public void subscriptionCancellationPacket(EventsFilterCancellationPacket o) {}

		@Override
		public void connectionClosed() {
			// Only the IDs this handler reported are removed, so handlers on other routes keep
			// theirs. The next call to acquireSourceConnections subscribes the lost ones again.
			for(String sourceID : thisSources)
			{
				synchronized(sourceConnections)
				{
					sourceConnections.remove(sourceID);	
				}
			}
			thisSources.clear();
		}
		
		@Override
		public void connectionOpened() {
			
		}

		@Override
		public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p) {
		}
	};

	public static void main(String[] args) {
	}
}
