/*
 * Runs a control channel over a Connection: send frames each packet as an ID byte, Gson JSON and
 * an optional length-prefixed binary blob, and readPacket, looped by run on its own thread,
 * decodes frames by ID and hands them to listeners, either inline or on a thread pool.
 * registerChannel ties the two directions together: it stores a handler in registrationHandlers
 * under a channel ID, sends a CarrierConnectToUnit, and waits for readPacket to route the matching
 * reply to that handler. connect must run before sending, reading or isConnected, because all of
 * them use the connection and streams it sets. dispose ends the read loop at its next check and
 * closes the connection.
 */
package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.RemoteLogTransport;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CarrierControlProtocol
	implements Runnable, RemoteLogTransport
{
	static private final String LOG_ID = "CarrierControl";

	CarrierProtocol carrier;

	Connection connection;

	OutputStream	out;

	InputStream	in;

	private final Gson gson;
	
	/**
	 * Consulted only when no thread pool is set: true logs a listener's exception and moves on to
	 * the next listener, false lets the exception escape from readPacket.
	 */
	public boolean ignoreNonIOErrorsInHandlers = true;
	
	/**
	 * Pending registrations keyed by channel ID; registerChannel adds and removes entries, and the
	 * input thread looks them up when a reply names that channel. Guarded by synchronizing on the
	 * map itself.
	 */
	public HashMap<Integer, AugmentedRunnable<CarrierControlPacket>> registrationHandlers = new HashMap<Integer, AugmentedRunnable<CarrierControlPacket>>();

	/**
	 * Null when built with the boolean constructor; listeners then run inline on the input thread.
	 */
	private final ExecutorService threadPool;

	protected ArrayList<CarrierControlPacketHandler>	listeners	= new ArrayList<CarrierControlPacketHandler>();

	private final boolean debugPackets = false;
	
	/**
	 * Set by run on each pass so dumpInputStack can show where reading is blocked; it stays null
	 * until run starts.
	 */
	private volatile Thread inputThread;
	
	private volatile boolean	debug	= false;

	private String loggingTag = "";
	
	public CarrierControlProtocol(CarrierProtocol cp, ExecutorService pool)
		throws IOException
	{
		carrier = cp;

		// We run invoke on a threadpool, so ignoreNonIOErrorsInHandlers value means nothing.
		ignoreNonIOErrorsInHandlers = true;
		
		gson = new Gson();
		threadPool = pool;
		
		// Registers this object as the carrier's control channel; connect must still be called
		// before any traffic.
		cp.setControlChannel(this);
	}

	public CarrierControlProtocol(CarrierProtocol cp, boolean ignoreListenerErrors)
		throws IOException
	{
		carrier = cp;
		
		ignoreNonIOErrorsInHandlers = ignoreListenerErrors;
		
		gson = new Gson();
		threadPool = null;
		
		cp.setControlChannel(this);
	}
	
	public void connect(Connection c)
		throws IOException
	{
		connection = c;
		out = c.getOutputStream();
		in = c.getInputStream();
	}

	public boolean isConnected()
	{
		return !connection.isClosed();
	}

	/**
	 * Adding a handler that is already present does nothing, so each handler is called at most
	 * once per packet.
	 */
	public synchronized void addListener(CarrierControlPacketHandler handler)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(handler))
			{
				listeners.add(handler);
			}
		}
	}

	public synchronized void removeListener(CarrierControlPacketHandler handler)
	{
		synchronized (listeners)
		{
			listeners.remove(handler);
		}
	}

	public List<CarrierControlPacketHandler> getListeners()
	{
		synchronized (listeners)
		{
			// Returns a copy so invoke can iterate without holding the lock; a listener added or
			// removed during dispatch takes effect from the next packet.
			return new ArrayList<CarrierControlPacketHandler>(listeners);
		}
	}

	/**
	 * Makes up to eight attempts, each with a channel obtained from the carrier, and returns true
	 * on the first CarrierRegistrationSucceeded reply. A CarrierNoSuchUnit reply sleeps 2000
	 * before retrying, CarrierChannelInUse releases the channel and sleeps a random 0 to 499, and
	 * an unknown reply or a timeout retries at once; every failed attempt disconnects p first.
	 * Returns false when not connected or after eight failures.
	 */
	public boolean registerChannel(StatelessUnitMultiplexerProtocol p)
		throws IOException
	{
		if (debug)
			Log.info(LOG_ID, "%s registerChannel(p)", loggingTag);
		if (!isConnected())
			return false;

		for (int attempt = 0; attempt < 8; attempt++)
		{
			int channel_id = carrier.registerChannel(p);
			CarrierConnectToUnit msg = new CarrierConnectToUnit();
			msg.unitID = "StatelessUnitMultiplexerProtocol";
			msg.channelID = channel_id;
			// One-element array so the lambda, which runs on the input thread, can hand the reply
			// back to this thread.
			final CarrierControlPacket[] result = { null };
			final WaitLock lock = new WaitLock();
			AugmentedRunnable<CarrierControlPacket> handler = (CarrierControlPacket response) -> {
				if (debug)
					Log.info(LOG_ID, "Received response to registration request: %s", response);
				result[0] = response;
				lock.finish(true);
			};
			try
			{
				// The handler is stored before the request is sent, so even an immediate reply
				// finds it.
				synchronized(registrationHandlers)
				{
					registrationHandlers.put(channel_id, handler);
				}
				
				send(msg);

				// Waits up to 20000 for the handler to call finish; false means no reply arrived
				// in that time.
				if (lock.successful(20000))
				{
					final CarrierControlPacket ret = result[0];

					if (ret instanceof CarrierRegistrationSucceeded)
					{
						if (debug)
							Log.info(LOG_ID, "Registered channel for stateless protocol: %d (version %d)",
								channel_id);
						return true;
					}
					else if (ret instanceof CarrierNoSuchUnit)
					{
						Log.warn(LOG_ID, "%s No such unit as %s", loggingTag, ((CarrierNoSuchUnit) ret).unitID);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}

						Utilities.sleep(2000);
					}
					else if (ret instanceof CarrierChannelInUse)
					{
						Log.warn(LOG_ID, "%s The channel is already in use! trying again...", loggingTag);
						// Releases this channel on the carrier before the next attempt asks for
						// another one.
						carrier.deregisterChannel(channel_id, false);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}

						// Try again after a random nap.
						Utilities.sleep((int) (500 * Math.random()));
					}
					else
					{
						Log.error(LOG_ID, "%s Unknown packet type in response to registration: %s", loggingTag, ret);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, loggingTag, ex);
						}
					}
				}
				else
				{
					Log.error(LOG_ID,
						"Peer did not reply to our registration request for StatelessUnitMultiplexerProtocol"
							+ " on channel %d in a timely manner.", channel_id);

					try
					{
						p.disconnect();
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, loggingTag, ex);
					}
				}
			}
			finally
			{
				// Runs on every path, including the success return and an exception from send, so
				// a late reply for an abandoned channel finds no handler.
				synchronized(registrationHandlers)
				{
					registrationHandlers.remove(channel_id);
				}
			}
		}

		return false;
	}
	
	/**
	 * Same retry loop as the stateless variant, but it names the target unit and, on success,
	 * copies the reply's protocolVersion into p.
	 */
	public boolean registerChannel(SecureProtocol p, String unitID)
		throws IOException
	{
		if (debug)
			Log.info(LOG_ID, "%s registerChannel(p, \"%s\")", loggingTag, unitID);
		if (!isConnected())
			return false;

		for (int attempt = 0; attempt < 8; attempt++)
		{
			int channel_id = carrier.registerChannel(p);
			CarrierConnectToUnit msg = new CarrierConnectToUnit();
			msg.unitID = unitID;
			msg.channelID = channel_id;
			final CarrierControlPacket[] result = { null };
			final WaitLock lock = new WaitLock();
			AugmentedRunnable<CarrierControlPacket> handler = (CarrierControlPacket response) -> {
				if (debug)
					Log.info(LOG_ID, "Received response to registration request: %s", response);
				result[0] = response;
				lock.finish(true);
			};
			try
			{
				synchronized(registrationHandlers)
				{
					registrationHandlers.put(channel_id, handler);
				}
				
				send(msg);

				if (lock.successful(20000))
				{
					final CarrierControlPacket ret = result[0];

					if (ret instanceof CarrierRegistrationSucceeded)
					{
						p.setProtocolVersion(((CarrierRegistrationSucceeded)ret).protocolVersion);
						if (debug)
							Log.info(LOG_ID, "Registered channel for %s: %d (version %d)", unitID, channel_id, ((CarrierRegistrationSucceeded)ret).protocolVersion);
						return true;
					}
					else if (ret instanceof CarrierNoSuchUnit)
					{
						Log.warn(LOG_ID, "%s No such unit as %s", loggingTag, ((CarrierNoSuchUnit) ret).unitID);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}

						Utilities.sleep(2000);
					}
					else if (ret instanceof CarrierChannelInUse)
					{
						Log.warn(LOG_ID, "%s The channel is already in use! trying again...", loggingTag);
						carrier.deregisterChannel(channel_id, false);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}

						// Try again after a random nap.
						Utilities.sleep((int) (500 * Math.random()));
					}
					else
					{
						Log.error(LOG_ID, "%s Unknown packet type in response to registration: %s", loggingTag, ret);

						try
						{
							p.disconnect();
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, loggingTag, ex);
						}
					}
				}
				else
				{
					Log.error(LOG_ID, "Peer did not reply to our registration request for %s"
							+ " on channel %d in a timely manner.", unitID, channel_id);

					try
					{
						p.disconnect();
					}
					catch (Exception ex)
					{
						Log.error(LOG_ID, loggingTag, ex);
					}
				}
			}
			finally
			{
				synchronized(registrationHandlers)
				{
					registrationHandlers.remove(channel_id);
				}
			}
		}

		return false;
	}

	/**
	 * Reads any binary blob here, on the input thread, before handing the packet off, because the
	 * blob bytes follow the JSON and must be consumed before readPacket reads the next frame. A
	 * failed blob read is only logged, and the packet is still dispatched.
	 */
	private void invoke(CarrierControlPacket p)
	{
		if (p.needBinaryBlob())
		{
			try
			{
				int length = FileUtils.readInt(in);
				byte[] blob = readBlob(in, length);
				p.readBinaryBlob(blob);
			}
			catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		if (debug && !(p instanceof MsgPing))
		{
			Log.info(LOG_ID, "%s read packet %s", loggingTag, p);
		}

		for (CarrierControlPacketHandler l : getListeners())
		{
			if (threadPool != null)
			{
				// Each listener gets its own task, so listeners may run concurrently and after
				// readPacket has moved on to later packets.
				threadPool.execute(new Runnable()
				{
					public void run()
					{
						try
						{
							p.invoke(l);
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
				});
			}
			else if (ignoreNonIOErrorsInHandlers)
			{
				try
				{
					p.invoke(l);
				}
				catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}				
			}
			else
			{
				// Exceptions here escape through readPacket to run, which ends the loop on an
				// IOException and logs anything else.
				p.invoke(l);
			}			
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 65536 and throws EOFException if the stream
	 * ends early. For a length of 100000 the chunk holds 65536 bytes and reads repeat until
	 * remaining reaches 0; for a length of 0 the loop is skipped and an empty array is returned.
	 */
	private static byte[] readBlob(InputStream in, int length)
		throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid binary blob length: " + length);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 65536));
		byte[] chunk = new byte[Math.min(length, 65536)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Writes one frame: the packet ID as a single byte, the Gson JSON through writeLongUTF, then
	 * an int length and the bytes, but only when getBinaryBlob is non-null. Holding the lock on
	 * out keeps concurrent senders from interleaving frames; nothing is flushed here.
	 */
	public void send(CarrierControlPacket p)
		throws IOException
	{
		if (debug && !(p instanceof MsgPing))
		{
			Log.info(LOG_ID, "%s Sending packet %s", loggingTag, p);
		}

		synchronized (out)
		{
			// OutputStream.write keeps only the low 8 bits, so IDs must fit 0 to 255 to come back
			// unchanged through readPacket.
			out.write(p.getID());
			FileUtils.writeLongUTF(out, gson.toJson(p));
			byte[] blob = p.getBinaryBlob();
			if (blob != null)
			{
				FileUtils.writeInt(out, blob.length);
				out.write(blob);
			}
		}
	}

	public void flush()
		throws IOException
	{
		synchronized(out)
		{
			out.flush();
		}
	}
	
	/**
	 * Starts the read loop on a new thread; call it after connect.
	 */
	public void start()
	{
		new Thread(this).start();
	}
	
	private volatile boolean running=true;

	/**
	 * Reads frames until an IOException, such as end of stream, clears running; other exceptions
	 * and errors from a packet are logged, and the loop goes on to the next frame.
	 */
	public void run()
	{
		while (running)
		{
			try
			{
				inputThread = Thread.currentThread();
				readPacket();
                } catch (IOException ex) {
                        // We don't want to print a stack trace when the connection dies.
                        running = false;
		} catch (Exception|Error ex){
			Log.error(LOG_ID, ex);
		}
	}
	}
	
	public void dumpInputStack()
	{
		Log.info(LOG_ID, "CarrierControl Input Thread:\n%s", Utilities.formatStackTrace(inputThread.getStackTrace()));
	}

	/**
	 * Blocks for one frame and dispatches it by ID. IDs 2, 15 and 29 are registration replies and
	 * are first routed to the matching registrationHandlers entry; 29 goes only there and never
	 * reaches listeners. ID 37 releases the channel on the carrier before listeners see the
	 * packet.
	 */
	public void readPacket() throws IOException
	{

		int id = in.read();
		if(id < 0) {
			throw new EOFException();
		}
		// After the check above, in.read has returned 0 to 255, so the mask leaves the value
		// unchanged; the byte 0xC8 becomes 200, which maps to MsgGetBadBatteryReport.
		int packet_id = id & 0xFF;
		// The JSON body follows the ID byte and is read with 4*1024*1024 as the limit argument.
		String json = FileUtils.readLongUTF(in, 4*1024*1024);

		switch (packet_id)
		{
			case CarrierNoSuchUnit.ID:
			{
				CarrierNoSuchUnit msg = gson.fromJson(json, CarrierNoSuchUnit.class);
				noConnection(msg);
				invoke(msg);
				break;
			}
			case 1:
			{
				CarrierConnectToUnit msg = gson.fromJson(json, CarrierConnectToUnit.class);
				invoke(msg);
				break;
			}
			case 3:
			{
				MsgElectLeader msg = gson.fromJson(json, MsgElectLeader.class);
				invoke(msg);
				break;
			}
			case 37:
			{
				CarrierDeregisterChannel msg = gson.fromJson(json, CarrierDeregisterChannel.class);
				deregisterChannel(msg);
				invoke(msg);
				break;
			}
			case 4:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgPing.class));
				break;
			case 5:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgAcceptNomination.class));
				break;
			case 6:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgImTheLeader.class));
				break;
			case 7:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgRequestOrganizationAssignments.class));
				break;
			case 8:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgOrganizationAssignments.class));
				break;
			case 9:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgServerIsDown.class));
				break;
			case 10:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgImLeavingTheServerPool.class));
				break;
			case 11:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGoAheadAndLeave.class));
				break;
			case 12:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgConnectedToUnit.class));
				break;
			case 15:
			{
				CarrierRegistrationSucceeded msg = gson.fromJson(json, CarrierRegistrationSucceeded.class);
				connection(msg);
				invoke(msg);
				break;
			}
			case 16:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgNewOrganization.class));
				break;
			case 17:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgUserAccountChanged.class));
				break;
			case 18:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgUnitChanged.class));
				break;
			case 19:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgChangedNotifications.class));
				break;
			case 20:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgMessageChanged.class));
				break;
			case 21:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgUnitStatus.class));
				break;
			case 22:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgRequestRebalancing.class));
				break;
			case 23:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgFontChanged.class));
				break;
			case 24:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgLogDebugInfo.class));
				break;
			case 25:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetDebugLogs.class));
				break;
			case 26:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgDebugLog.class));
				break;
			case 27:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgLibraryChanged.class));
				break;
			case 28:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgArrowBoardChanged.class));
				break;
			case 29:
			{
				CarrierChannelInUse msg = gson.fromJson(json, CarrierChannelInUse.class);
				noConnection(msg);
				break;
			}
			case 30:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgAuthenticate.class));
				break;
			case 31:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgUnitQuery.class));
				break;
			case 32:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgQueryLibrary.class));
				break;
			case 33:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetMessage.class));
				break;
			case 34:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetMessage.class));
				break;
			case 35:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetPattern.class));
				break;
			case 36:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetStatusMessage.class));
				break;
			case 38:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgDebug.class));
				break;
			case 39:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetTermsAndConditions.class));
				break;
			case 40:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgRevisionNotes.class));
				break;
			case 41:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetMobileNotifications.class));
				break;
			case 42:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetMobileNotifications.class));
				break;
			case 43:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgValidateApiKey.class));
				break;
			case 200:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetBadBatteryReport.class));
				break;
			case 201:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetRemoteFile.class));
				break;
			case 44:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgReconnectRequested.class));
				break;
			case 202:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgClientDetails.class));
				break;
			case 203:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSoftwareVersionReport.class));
				break;
			case 45:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgSetFlashingBeacons.class));
				break;
			case 204:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetReleasedTRAFIXVersions.class));
				break;
			case 46:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgCancelUnitQuery.class));
				break;
			case 47:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgGetString.class));
				break;
			case 48:
				invoke((CarrierControlPacket) gson.fromJson(json, MsgLoginHelper.class));
				break;
			default:
			{
				// Logs at most the first 1024 characters of the trimmed JSON.
				String debug = json.trim();
				boolean too_long = debug.length() > 1024;
				if (too_long)
					debug = debug.substring(0, 1024);
				Log.warn(LOG_ID, "Unrecognized packet id: %d: %s", packet_id,
					debug);
			}
		}
	}

	/**
	 * Releases the channel on the carrier with false as the second argument, the same call
	 * registerChannel makes on a CarrierChannelInUse reply.
	 */
	private void deregisterChannel(CarrierDeregisterChannel msg)
	{
		carrier.deregisterChannel(msg.channelID, false);
	}


	/**
	 * Passes the reply to a pending registration on that channel, if there is one, which wakes the
	 * waiting registerChannel; a reply for a channel with no pending registration is only logged.
	 */
	private void noConnection(CarrierChannelInUse msg)
	{
		Log.warn(LOG_ID, "Channel " + msg.channel + " is already in use!!!");
		AugmentedRunnable<CarrierControlPacket> r = null;
		synchronized(registrationHandlers)
		{
			if (registrationHandlers.containsKey(msg.channel))
			{
				r = registrationHandlers.get(msg.channel);
			}
		}
		if (r != null)
		{
			r.run(msg);
		}
	}

	/**
	 * Same routing as the CarrierChannelInUse overload, keyed by channelID.
	 */
	private void noConnection(CarrierNoSuchUnit msg)
	{
		Log.warn(LOG_ID, "No such unit as " + msg.unitID + " for channel " + msg.channelID);
		AugmentedRunnable<CarrierControlPacket> r = null;
		synchronized(registrationHandlers)
		{
			if (registrationHandlers.containsKey(msg.channelID))
			{
				r = registrationHandlers.get(msg.channelID);
			}
		}
		if (r != null)
		{
			r.run(msg);
		}
	}

	/**
	 * Wakes the registerChannel waiting on msg.channelID; nothing happens and nothing is logged
	 * when no registration is pending.
	 */
	private void connection(CarrierRegistrationSucceeded msg)
	{
		AugmentedRunnable<CarrierControlPacket> r = null;
		synchronized(registrationHandlers)
		{
			if (registrationHandlers.containsKey(msg.channelID))
			{
				r = registrationHandlers.get(msg.channelID);
			}
		}
		if (r != null)
		{
			r.run(msg);
		}
	}

	/**
	 * Sends a log line to the peer as MsgLogDebugInfo, drops it silently when disconnected, and
	 * logs any send failure locally instead of throwing.
	 */
	@Override
	public void sendRemoteLog(String string)
	{
		if (!isConnected())
			return;

		try
		{
			MsgLogDebugInfo msg = new MsgLogDebugInfo();

			// Max packet size...
			int strlen = string.length();
			// Strings of 4096 characters or more are cut to 4096 plus a count of the rest: a
			// 5000-character string keeps 4096 and appends "...(+904 more bytes)", and one of
			// exactly 4096 gets "...(+0 more bytes)".
			if (strlen < 4096)
			{
				msg.logMessage = string;
			}
			else
			{
				msg.logMessage = string.substring(0, 4096) + "...(+" + (strlen - 4096) + " more bytes)";
			}
			send(msg);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}


	public void setDebug(boolean on)
	{
		debug = on;
	}

	public void setLoggingTag(String loggingTag)
	{
		this.loggingTag = loggingTag;
	}

	/**
	 * Clears listeners and pending registrations and closes the connection; the read loop sees
	 * running as false only after its current readPacket returns or fails.
	 */
	public void dispose()
	{
		synchronized (listeners)
		{
			listeners.clear();
		}

		running = false;
		registrationHandlers.clear();
		listeners.clear();
		connection.close();
	}
}
