/*
 * Splits one byte stream into per-unit packets and frames per-unit packets back onto it, keyed by
 * a UTF-8 unit ID. Incoming data flows from consumeData to readPartialPacket, which assembles a
 * 5-byte header and then a body, possibly across several calls. dispatchUnitPacket then queues one
 * task per packet in that unit's deque and submits a dispatcher to a shared pool. A per-unit
 * AtomicBoolean lets only one dispatcher drain a deque at a time, so each unit's packets run in
 * arrival order while different units run in parallel. Units come from unitMaps or are made on
 * demand by unitProtocolProvider.
 */
package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.info.Log;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

public class StatelessUnitMultiplexerProtocol implements DataConsumer
{
	private final static String LOG_ID = "StatelessUnitMultiplexProtocol";

	/**
	 * Static, so every multiplexer instance shares these 16 threads per available processor.
	 */
	private final static ExecutorService packetDispatchThreadPool = Executors.newFixedThreadPool(16 * Runtime.getRuntime().availableProcessors(), new ThreadpoolThreadFactory("StatelessUnitMultiPool"));

	/**
	 * Parser state kept across consumeData calls: -1 means no header has been decoded yet, while
	 * readBuffer and dataReadPos hold the body being filled.
	 */
	private int currentPacketType = -1;
	private byte[] readBuffer = null;
	private int dataReadPos = 0;
	/**
	 * One type byte plus a four-byte length.
	 */
	ByteBuffer headerBuffer = ByteBuffer.allocate(5);

	private final ConcurrentHashMap<String, StatelessUnitMultiplexedSecureProtocol> unitMaps = new ConcurrentHashMap<>(8192);
	private final ConcurrentHashMap<String, ArrayDeque<Runnable>> packetQueues = new ConcurrentHashMap<>(8192);
	private final ConcurrentHashMap<String, AtomicBoolean> packetExecutionLocks = new ConcurrentHashMap<>(8192);

	private volatile String loggingTag = "";
	private volatile boolean connected = true;

	private final BiFunction<String, StatelessUnitMultiplexerProtocol, StatelessUnitMultiplexedSecureProtocol> unitProtocolProvider;

	public StatelessUnitMultiplexerProtocol()
	{
		unitProtocolProvider = null;
	}

	private volatile OutputStream out;

	public volatile boolean debug = false;

	protected volatile int secureProtocolVersion = -1;

	public StatelessUnitMultiplexerProtocol(BiFunction<String, StatelessUnitMultiplexerProtocol, StatelessUnitMultiplexedSecureProtocol> unitProtocolProvider)
	{
		debug("DEBUG: new stateless unit multiplexer!!!!");
		this.unitProtocolProvider = unitProtocolProvider;
	}

	@Override
	public void setOutput(OutputStream out)
	{
		this.out = out;
	}

	public void setSecureProtocolVersion(int v)
	{
		secureProtocolVersion = v;
	}

	public int getSecureProtocolVersion()
	{
		return secureProtocolVersion;
	}

	public void dispose()
	{
		debug("dispose()");
		connected = false;
		for(StatelessUnitMultiplexedSecureProtocol v : unitMaps.values())
		{
			try
			{
				v.dispose();
			} catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		unitMaps.clear();
		packetQueues.clear();
		packetExecutionLocks.clear();

	}

	public void sendPacket(String id, byte[] secureProtocolPacket) throws IOException
	{
		debug("DEBUG: sendPacket(%s, [%d])", id, secureProtocolPacket.length);
		byte[] id_bytes = id.getBytes(StandardCharsets.UTF_8);
		// Layout: type byte, a four-byte count of everything after the first five bytes, a
		// two-byte ID length, the ID, then the payload. For ID "ab" and a 10-byte payload the
		// packet is 7+2+10 = 19 bytes and the length field holds 14.
		byte[] packet = new byte[7 + id_bytes.length + secureProtocolPacket.length];
		packet[0] = 0; // Packet type
		Utilities.storeInt(packet, 1, true, packet.length - 5); // packet length
		Utilities.storeShort(packet, 5, true, id_bytes.length); // ID length
		System.arraycopy(id_bytes, 0, packet, 7, id_bytes.length);
		System.arraycopy(secureProtocolPacket, 0, packet, 7 + id_bytes.length, secureProtocolPacket.length);
		this.out.write(packet);
	}

	public void readPartialPacket(ByteBuffer source) throws IOException
	{
		// The header may arrive split across calls; this copies at most the bytes still missing
		// out of 5.
		while(headerBuffer.hasRemaining() && source.hasRemaining())
			headerBuffer.put(source.get());
		//We can't proceed if there's no more data in the ByteBuffer
		if(!source.hasRemaining())
			return;
		//If the current packet type is -1, we haven't started reading this packet yet, so we read the header
		if(currentPacketType == -1)
		{
			headerBuffer.flip();
			currentPacketType = headerBuffer.get() & 0xFF;
			// ByteBuffer reads big-endian by default; a negative length or one above 100,000,000
			// throws, which ends the current consumeData call.
			int len = headerBuffer.getInt();
			if(len < 0)
			{
				Log.error(LOG_ID, "Invalid packet length! (%d bytes!)", len);
				throw new IOException("Invalid packet length!");
			}
			if(len > 100_000_000)
			{
				Log.error(LOG_ID, "Overly large packet! (%d bytes!)", len);
				throw new IOException("Oversized packet!");
			}
			readBuffer = new byte[len];
		}
		//We still have packet data to read
		if(dataReadPos < readBuffer.length)
		{
			// Takes no more than the body still needs, so bytes of the next packet stay in source
			// for the next pass of the loop in consumeData.
			int len = Math.min(readBuffer.length - dataReadPos, source.remaining());
			source.get(readBuffer, dataReadPos, len);
			dataReadPos += len;
		}
		//If the reads succeeded in pulling in all the needed data, we can dispatch the packet
		if(dataReadPos >= readBuffer.length)
		{
			dispatchPacket();
			//Clear all the values needed to indicate that this packet has been finished
			currentPacketType = -1;
			readBuffer = null;
			dataReadPos = 0;
			headerBuffer.clear();

		}
	}

	@Override
	public void consumeData(byte[] data)
	{
		debug("DEBUG: consumeData(data[" + data.length + "])");
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while(buffer.hasRemaining())
				readPartialPacket(buffer);
		} catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private void dispatchPacket()
	{
		switch(currentPacketType)
		{
			case 0:
				dispatchUnitPacket();
				break;
			default:
				Log.error(LOG_ID, "Unrecognized packet type %d (length %d).", currentPacketType, readBuffer.length);
		}
	}

	public void disconnect()
	{
		debug("%s.disconnect()", loggingTag);
		connected = false;
	}

	private void dispatchUnitPacket()
	{
		try
		{
			String id = Utilities.parseUTF(readBuffer, 0);
			// The body opens with a two-byte ID length and then the ID; header_len skips both so
			// the unit gets only the payload, e.g. 4 for ID "ab".
			final int header_len = 2 + Utilities.parseShort(readBuffer, 0, true);
			// readBuffer is nulled right after dispatch, so the lambda captures the array through
			// this local.
			final byte[] data = readBuffer;
			debug("DEBUG: dispatching unit packet for " + id + " data.length == " + data.length);
			ArrayDeque<Runnable> queue = packetQueues.computeIfAbsent(id, key -> new ArrayDeque<>());
			Runnable runnable = () -> {
				try
				{
					StatelessUnitMultiplexedSecureProtocol comm = unitMaps.get(id);
					if(comm == null && unitProtocolProvider != null)
					{
						// An ID with no unit gets one from the provider, registered before use so
						// later packets find it in unitMaps.
						comm = unitProtocolProvider.apply(id, this);
						if(comm != null)
							registerUnit(comm);
					}
					debug("DEBUG: dispatchUnitPacket: packet for %s", id);
					if(comm != null)
						comm.packet(data, header_len, data.length - header_len);
					else
						Log.error(LOG_ID, "Packet for unknown ID %s", id);
				} catch(Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			};
			synchronized(queue)
			{
				queue.add(runnable);
			}

			// Only one dispatcher per unit drains its queue at a time, keeping packets in order.
			Runnable dispatcher = () -> {
				AtomicBoolean lock = packetExecutionLocks.computeIfAbsent(id, (key) -> new AtomicBoolean(false));
				// The outer loop handles a packet queued after the last poll but before
				// lock.set(false): its dispatcher may have found the lock taken and quit, so this
				// one rechecks the queue and takes the lock again.
				while(lock.compareAndSet(false, true))
				{
					try
					{
						Runnable r;
						while((r = getNextRunnable(queue)) != null)
						{
							r.run();
						}
					} finally
					{
						lock.set(false);
					}
					synchronized(queue)
					{
						if(queue.isEmpty())
							break;
					}
				}
			};
			packetDispatchThreadPool.execute(dispatcher);
		} catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private Runnable getNextRunnable(ArrayDeque<Runnable> queue)
	{
		Runnable runnable;
		synchronized(queue)
		{
			runnable = queue.poll();
		}
		return runnable;
	}

	public void registerUnit(StatelessUnitMultiplexedSecureProtocol comm)
	{
		// A different unit already under this ID is replaced and then disposed; its own
		// deregisterUnit leaves the new entry alone.
		StatelessUnitMultiplexedSecureProtocol old = unitMaps.put(comm.getUnitID(), comm);
		comm.setMultiplexer(this);

		if(old != null && old != comm)
		{
			old.dispose();
		}
	}

	public void deregisterUnit(StatelessUnitMultiplexedSecureProtocol p)
	{
		// The two-argument remove drops the entry only while it still maps to p.
		unitMaps.remove(p.getUnitID(), p);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setLoggingTag(String loggingTag)
	{
		this.loggingTag = loggingTag;
	}

	private void debug(String pattern, Object... args)
	{
		if(debug)
			Log.info(LOG_ID, pattern, args);
	}
}
