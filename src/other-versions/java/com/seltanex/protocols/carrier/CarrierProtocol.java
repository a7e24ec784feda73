/*
 * Multiplexes many logical byte channels over one Connection by splitting each channel's data into
 * packets tagged with a channel number. Callers call connect() before start(), because start()
 * launches the writer loop in run() and an InputReader thread that use the streams connect()
 * stored. Writes from any channel go through send() into per-channel send queues, which run()
 * drains in batches to the buffered socket stream. The reader hands each incoming packet either to
 * a DataConsumer registered for its channel or to that channel's bounded read queue, where a
 * CarrierConnection's input stream blocks until data arrives. The shared running flag stops both
 * threads, and run() then closes every channel.
 */
package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.Connectable;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
	This class wraps an underlying Connection, in order to transform it into a
    pool of Connections. This is done by multiplexing data packets over the
    underlying socket, a la PPP.
    
    The end that passes true as the second argument to connect() allocates
    even channel numbers via registerChannel(); the other end allocates odd ones.
 */
public class CarrierProtocol implements Reconnector {
	private static final String LOG_ID    = "CarrierProtocol";
	/**
	 * Capacity of each channel's read queue; one more incoming packet on a full queue makes
	 * InputReader deregister that channel.
	 */
	private static final int   READ_QUEUE_LENGTH = 1024;

	/**
	 * Cleared by dispose() or by an I/O failure in either thread; both loops and every blocked
	 * channel reader check it.
	 */
	private volatile boolean      running = true;
	private volatile Connection   connection;
	private volatile OutputStream out;
	private volatile InputStream  in;
	/**
	 * Created in the constructors but started only from run(), so packets are read only once the
	 * writer loop has begun.
	 */
	private final    InputReader  inputReader;

	/**
	 * Packets waiting to be written, keyed by channel; run() removes a channel's whole list at
	 * once, so send() then starts a new list.
	 */
	private final HashMap<Integer, LinkedList<LowLevelCarrierPacket>> sendQueue     = new HashMap<Integer, LinkedList<LowLevelCarrierPacket>>();
	/**
	 * Indexed by channel number; a null slot means no CarrierConnection reads that channel, and
	 * slot 0 is set by setControlChannel().
	 */
	private final ArrayList<ArrayBlockingQueue<LowLevelCarrierPacket>> readQueue      = new ArrayList<ArrayBlockingQueue<LowLevelCarrierPacket>>();
	/**
	 * Channels whose packets skip the read queues and go straight to a DataConsumer; InputReader
	 * checks this map first.
	 */
	private final ConcurrentHashMap<Integer, DataConsumer>            packetConsumers = new ConcurrentHashMap<Integer, DataConsumer>();

 	private final Vector<Object>          reconnectListeners = new Vector<Object>();
	/**
	 * Every CarrierConnection made here, including the control channel; disconnect() and run()
	 * close them all.
	 */
	private final Vector<CarrierConnection> connections        = new Vector<CarrierConnection>();
	private       MsgLoginResponse          loginResponse;
	private       CarrierControlProtocol    controlChannel;

	private DisconnectListener disconnectListener;
	/**
	 * Set by connect(); when true registerChannel() picks even numbers from 2 up, else odd numbers
	 * from 1 up.
	 */
	private boolean  allocateEvenChannelNumbers = false;

	// Optimization: accumulation delay.
	// Rather than sending immediately, we delay sending for 20 ms to allow
	// time to collect multiple packets into the same TCP segment. This
	// gains us increased bandwidth.
	private final Object accumulationDelayLock  = new Object();

	/**
	 * Notified after each batch is written.
	 */
	private final Object queueEmptyingLock      = new Object();

	private volatile String loggingTag = "";

	public CarrierProtocol() {
		inputReader = new InputReader();
	}

	public CarrierProtocol(DisconnectListener l) {
		inputReader = new InputReader();

		disconnectListener = l;
	}

	public void connect(Connection c, boolean originator) {
		Log.info(LOG_ID, "Connecting to %s", loggingTag);

		connection = c;
		try {
			// Packets are already batched by run(), so Nagle delay only adds latency; failing to
			// set it is logged and not fatal.
			c.setTcpNoDelay(true);
		}
		catch (Exception ex) {
			Log.error(LOG_ID, loggingTag, ex);
		}

		// A 64 KiB buffer lets a whole batch of packets leave in one flush at the end of each
		// writer pass.
		out = new BufferedOutputStream(connection.getOutputStream(), 65536);
		in  = connection.getInputStream();
		running = true;

		allocateEvenChannelNumbers = originator;
	}
	
	public boolean connected() {
		return connection != null && !connection.isClosed();
	}
	
	/**
	 * Closes the logical channels before the link, so their readers get EOFException.
	 */
	public void disconnect() throws IOException {
		Log.info(LOG_ID, "%s: disconnect()", loggingTag);

		// Iterates a copy so connections added or removed by other threads meanwhile don't disturb
		// the loop.
		for (CarrierConnection connection : new ArrayList<CarrierConnection>(connections)) {
			try {
				connection.close();
			}
			catch (Exception | Error ex) {
				Log.warn(LOG_ID, loggingTag, ex);
			}
		}

		if (connection != null)
			connection.close();

		connections.clear();
	}

	/**
	 * Clears running first so that the writer, once woken by notifyAll below, leaves its loop
	 * instead of waiting again.
	 */
	public void dispose() {
		Log.info(LOG_ID, "%s: dispose()", loggingTag);

		try {
			running = false;

			disconnect();

			synchronized (sendQueue) {
				sendQueue.notifyAll();
			}

			sendQueue.clear();
			readQueue.clear();
		} catch (Exception | Error ex) {
			Log.warn(LOG_ID, loggingTag, ex);
		}
	}

	/**
	 * Runs the writer loop on a new thread; run() itself starts the reader thread.
	 */
	public void start() {
		new Thread(){
			public void run() {
				setName("CarrierProtocol-" + loggingTag);

				CarrierProtocol.this.run();
			}
		}.start();
	}

	/**
	 * The tag is also passed to the control channel when it exists; setControlChannel() applies
	 * the current tag, so either call order works.
	 */
	public void setLoggingTag(String tag) {
		loggingTag = tag;

		if (controlChannel != null)
			controlChannel.setLoggingTag(tag);
	}
	
	/**
	 * Uses the streams passed in, not the carrier's own, and keeps the parsed reply in
	 * loginResponse; any failure is printed and yields null.
	 */
	public MsgLoginResponse authenticate(String organization, String username, String password, String softwareVersion, boolean smartzone, InputStream in, OutputStream out) {
		try {
			Gson gson = new Gson();

			MsgLogin msg  = new MsgLogin();
			msg.organization = organization;
			msg.username = username;
			msg.password = password;
			msg.version  = softwareVersion;
			msg.smartzone = smartzone;

			FileUtils.writeLongUTF(out, gson.toJson(msg));

			String s = FileUtils.readLongUTF(in);
			loginResponse = gson.fromJson(s, MsgLoginResponse.class);

			return loginResponse;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Finds the lowest free number of this end's parity, gives it a read queue and wraps it in a
	 * CarrierConnection that the SecureProtocol takes over.
	 */
	public int registerChannel(SecureProtocol p) {
		int channel = -1;

		synchronized (readQueue) {
			// Scans only this end's parity; a slot counts as free when it has no read queue and no
			// DataConsumer.
			for (int i=allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+=2) {
				if (readQueue.get(i) == null && !packetConsumers.containsKey(i)) {
					channel = i;
					break;
				}
			}

			if (channel != -1) {
				readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
			}
			else {
				// Example: an even allocator with readQueue size 3 gets 3, bumps it to 4, pads
				// slots 3 and 4 with null and fills slot 4.
				channel = readQueue.size();
				if (allocateEvenChannelNumbers  && (channel&1) == 1) channel++;
				if (!allocateEvenChannelNumbers && (channel&1) == 0) channel++;

				while (readQueue.size() <= channel)
					readQueue.add(null);

				// The queue must be in place before the CarrierConnection below is built, since
				// its constructor captures readQueue.get(channel).
				readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
			}
		}

		if (debug)
			Log.info(LOG_ID, "registered channel %d", channel);

		CarrierConnection c  = new CarrierConnection(channel);
		connections.add(c);
		p.connect(c, c.getInputStream(), c.getOutputStream(), -1, false);
		return channel;
	}

	/**
	 * Same allocation as the SecureProtocol overload, but the slot is only padded to exist and
	 * stays null: the consumer is reached through packetConsumers, and the non-null map key keeps
	 * the number from being handed out again.
	 */
	public int registerChannel(DataConsumer c) {
		int channel = -1;

		synchronized (readQueue) {
			for (int i=allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+=2) {
				if (readQueue.get(i) == null && !packetConsumers.containsKey(i)) {
					channel = i;
					break;
				}
			}

			if (channel == -1) {
				channel = readQueue.size();
				if (allocateEvenChannelNumbers  && (channel&1) == 1) channel++;
				if (!allocateEvenChannelNumbers && (channel&1) == 0) channel++;

				while (readQueue.size() <= channel)
					readQueue.add(null);
			}

			packetConsumers.put(channel, c);
		}

		// The consumer's replies are sent on the same channel number through a ChannelOut.
		c.setOutput(getChannelOutputStream(channel));

		if (debug)
			Log.info(LOG_ID, "Registered DataConsumer to channel %d", channel);

		return channel;
	}
	
	/**
	 * Registers a Channel on a particular channel number.
	 */
	public boolean registerChannel(Connectable p, int channel) {
		// Fails only when a read queue already occupies that number; otherwise the list is padded
		// with nulls up to it.
		synchronized (readQueue) {
			if (channel<readQueue.size() && readQueue.get(channel)!=null) {
				Log.error(LOG_ID, "Unable to allocate channel "+channel+" readQueue.size() == "+readQueue.size());
				return false;
			}
			
			for (int i=readQueue.size(); i<=channel; i++) {
				readQueue.add(null);
			}
			
			readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
		}
		
		CarrierConnection c  = new CarrierConnection(channel);
		connections.add(c);
		p.connect(c, c.getInputStream(), c.getOutputStream());
		return true;
	}
	
	/**
	 * Registers a DataConsumer for a single channel.
	 */
	public boolean registerChannel(DataConsumer c, int channel) {
		// Fails when a consumer already owns the channel; no read queue is created, only the index
		// is made valid.
		synchronized (packetConsumers) {
			if (packetConsumers.containsKey(channel)) {
				return false;
			}
			
			packetConsumers.put(channel, c);
		}
		
		synchronized (readQueue) {
			for (int i=readQueue.size(); i<=channel; i++) {
				readQueue.add(null);
			}
		}
		
		c.setOutput(getChannelOutputStream(channel));
		
		Log.info(LOG_ID, "registered data consumer to channel %d", channel);
		
		return true;
	}

	/**
	 * With close true, tells the peer over the control channel and closes the local
	 * CarrierConnection; in every case the read queue slot becomes null.
	 */
	public void deregisterChannel(int channel, boolean close) {
		if (close) {
			ArrayBlockingQueue<LowLevelCarrierPacket> queue;
			synchronized (readQueue) {
				if (channel >= readQueue.size()) {
					Log.error(LOG_ID, "%s deregisterChannel(%d, %b) is for a channel which doesn't exist (highest channel is %d)", loggingTag, channel, close, readQueue.size());
					return;
				}
				queue = readQueue.get(channel);
			}
			if (queue != null) {
				Connection conn = null;
				synchronized (connections) {
					for (CarrierConnection c : connections) {
						// Matches by queue identity, because each CarrierConnection holds the
						// queue that was in the slot when it was built.
						if (c.queue == queue) {
							conn = c;
							break;
						}
					}
				}

				CarrierDeregisterChannel msg = new CarrierDeregisterChannel();
				msg.channelID = channel;
				// A failed notification is only logged so that the local connection is still
				// closed.
				try { controlChannel.send(msg); } catch (Exception ex) { Log.warn(LOG_ID, ex); }

				if (conn != null) {
					conn.close();

					connections.remove(conn);
				}
			}
		}

		synchronized (readQueue) {
			readQueue.set(channel, null);
		}
	}

	/**
	 * Channel 0 is reserved for control traffic; its queue is replaced first so the new
	 * CarrierConnection captures the fresh one.
	 */
	public void setControlChannel(CarrierControlProtocol p) throws IOException {
		synchronized (readQueue) {
			if (readQueue.size() == 0)
				readQueue.add(new ArrayBlockingQueue(READ_QUEUE_LENGTH));
			else
				readQueue.set(0, new ArrayBlockingQueue(READ_QUEUE_LENGTH));
		}

		CarrierConnection c = new CarrierConnection(0);
		connections.add(c);
		p.connect(c);

		controlChannel = p;
		controlChannel.setLoggingTag(loggingTag);
	}

	public CarrierControlProtocol getControlChannel() {
		return controlChannel;
	}

	/**
	 * Queues data for channel without writing it; the writer thread sends it later, so the call
	 * blocks only on locks.
	 */
	public void send(int channel, byte[] data, int offset, int length) throws IOException {
		// Sends over 1 MiB are logged with the caller's stack; for example 2,097,152 bytes logs
		// 2.000000MB. Over 256 MiB the IOException thrown from the catch block leaves the method.
		if (length > 1024*1024) {
			Log.warn(LOG_ID, "%s.CarrierProtocol.send: Very large send of %fMB.", loggingTag, ((double)length) / (double)(1024*1024));

			// The exception is thrown and caught only to capture the current call trace for the
			// log.
			try { throw new Exception(); }
			catch (Exception ex) {
				Log.warn(LOG_ID, "call trace on large send: ", ex);

				if (length > 256*1024*1024) {
					Log.error(LOG_ID, "%s Unreasonably large send, aborting.", loggingTag);
					throw new IOException("Data transfer of " + length + " bytes exceeds maximum send size.");
				}
			}
		}

		int total = length;
		int consumed = 0;

		// Holding sendQueue while changing the list keeps run() from removing and writing it
		// halfway through this call.
		synchronized (sendQueue) {
			LinkedList<LowLevelCarrierPacket> queue = sendQueue.get(channel);
			if (queue == null) queue = new LinkedList<LowLevelCarrierPacket>();

			synchronized (queue) {
				// Over 4096 pending packets on one channel means the writer is not keeping up, so
				// the send fails.
				if (queue.size() > 4096) {
					Log.error(LOG_ID, "%s too many objects in the send queue. aborting.", loggingTag);
					throw new IOException("Send queue is full");
				}

				if (!queue.isEmpty()) {
					LowLevelCarrierPacket packet = queue.getLast();
					// Tops up the last pending packet first; merge returns how many bytes it took,
					// possibly zero.
					consumed = packet.merge(data, offset, length);
				}

				while (consumed < total) {
					LowLevelCarrierPacket packet = new LowLevelCarrierPacket(channel, data, offset + consumed, total - consumed);
					queue.add(packet);
					// Each packet may take fewer bytes than offered, so the loop advances by what
					// it actually stored until every byte is queued.
					consumed += packet.data.length;
				}
			}

			sendQueue.put(channel, queue);
			// Wakes the writer thread if it is waiting for an empty sendQueue to fill.
			sendQueue.notify();
		}
	}

	/**
	 * Writer loop: waits for queued data, pauses 20 ms, writes every channel's pending packets and
	 * flushes once, until running is cleared.
	 */
	public void run() {
		inputReader.start();

		while (running) {
			try {
				// Optimization: Wait for new stuff to appear on sendQueue in order to efficiently
				// delay transmission so that we can accumulate multiple packets before sending
				// them off. Reduces TCP overhead so we get more bandwidth out of it.
				synchronized(sendQueue) {
					// Rechecks both conditions after every wake, so dispose() and the reader's
					// exit notify both end the wait.
					while (running && sendQueue.isEmpty()) {
						try { sendQueue.wait(); } catch (Exception ex) { Log.error(LOG_ID, loggingTag, ex); }
					}
				}

				if (running) {
					// Optimization: Accumulation delay. Let small packets have time to accumulate
					// inside the sendQueue() before preparing them for sending. This allows
					// multiple packets to share the same transport level packet, thus increasing
					// bandwidth and decreasing overhead.
					try {
						synchronized (accumulationDelayLock) {
							accumulationDelayLock.wait(20);
						}
					}
					catch (Exception ex) {
						Log.error(LOG_ID, loggingTag, ex);
					}

					final Set<Integer> keys;
					synchronized(sendQueue) {
						// Copies the keys so send() can add channels while this pass writes.
						keys = new HashSet<Integer>(sendQueue.keySet());
					}

					for (Integer channel : keys) {
						Queue<LowLevelCarrierPacket> queue;
						synchronized (sendQueue) {
							// Removing the list hands it over whole; later sends for this channel
							// start a new list for the next pass.
							queue = sendQueue.remove(channel);
						}

						if (queue != null) {
							synchronized (queue) {
								for (LowLevelCarrierPacket packet : queue) {
									if (debugPackets && (packet.channel != 0 || packet.data.length != 7))
										Log.info(LOG_ID, "%s Sending packet on channel %d of length %d", loggingTag, packet.channel, packet.data.length);

									// Writes go into the 64 KiB buffer; nothing reaches the socket
									// until the flush after all channels.
									packet.write(out);
								}
							}
						}
						else {
							Log.error(LOG_ID, "Sending queue for channel %d was null?!?!?!?", channel);
						}
					}

					synchronized (queueEmptyingLock) {
						queueEmptyingLock.notifyAll();
					}

					out.flush();
				}
			} catch (java.net.SocketException ex) {
				// Any failure while writing ends the loop, which then tears down every channel.
				running = false;

				// use warn level because this is fairly normal behaviour.
				Log.warn(LOG_ID, loggingTag, ex);
			} catch (Exception | Error ex) {
				running = false;

				Log.warn(LOG_ID, loggingTag, ex);
			}
		}

		Log.info(LOG_ID, "%s: Shutting down, resetting everything in case of reconnect.", loggingTag);

		// Closing each CarrierConnection wakes its blocked readers, which then get EOFException.
		for (CarrierConnection c : new ArrayList<CarrierConnection>(connections))
			c.close();

		synchronized (readQueue) {
			readQueue.clear();
		}

		// Called with null, as no exception object is passed on.
		if (disconnectListener != null)
			disconnectListener.connectionClosed(null);

		try {
			connection.close();
		} catch (Error | Exception e) {}

		// Cleared so connected() reports false afterwards.
		connection = null;
	}

	public OutputStream getChannelOutputStream(int channel) {
		return new ChannelOut(channel);
	}

	/**
	 * Output-only view of one channel handed to DataConsumers; every write becomes a send() on
	 * that channel.
	 */
	private class ChannelOut extends OutputStream {
		final int           channel;
		/**
		 * One-byte scratch for write(int); write(int) is not synchronized, so concurrent
		 * single-byte writers share this array.
		 */
		final byte[]        copyBuffer = new byte[1];

		public ChannelOut(int channel) {
			this.channel = channel;
		}

		/**
		 * Only the low 8 bits of val are sent.
		 */
		public void write(int val) throws IOException {
			copyBuffer[0] = (byte)val;
			CarrierProtocol.this.send(channel, copyBuffer, 0, 1);
		}

		public void write(byte[] data) throws IOException {
			CarrierProtocol.this.send(channel, data, 0, data.length);
		}

		public void write(byte[] data, int offset, int length) throws IOException {
			CarrierProtocol.this.send(channel, data, offset, length);
		}
		
		/**
		 * Closing does not end the channel; it only logs and prints the caller's stack.
		 */
		public void close() {
			Log.error(LOG_ID, "CarrierProtocol.ChannelOut.close() called!!!!!");
			Thread.dumpStack();
		}
	}

	/**
	 * Connection view of one channel: reads come from the channel's read queue and writes go
	 * through send().
	 */
	private class CarrierConnection extends Connection {
		public int                 channel;
		/**
		 * Captured once at construction; a later change to the readQueue slot does not reach this
		 * connection.
		 */
		public ArrayBlockingQueue<LowLevelCarrierPacket> queue;
		In                         in = new In();
		Out                        out = new Out();
		boolean                    closed = false;

		public CarrierConnection(int channel) {
			super(false);
			this.channel = channel;

			synchronized (readQueue) {
				queue = readQueue.get(channel);
			}
		}

		public void setSoTimeout(int timeout) {
			// Do nothing.
		}

		public void clearSoTimeout() {
			// Do nothing.
		}

		public String getHostName() {
			return null;
		}

	    public OutputStream getOutputStream() {
			return out;
		}
	    
	    public InputStream  getInputStream() {
			return in;
		}
		
		public int    getChannel() {
			return channel;
		}

		/**
		 * Only marks this channel closed and wakes readers in fillBuffer(); the read queue slot
		 * and the link stay as they are.
		 */
		public void   close() {
			closed = true;
			synchronized (queue) {
				queue.notifyAll();
			}
		}

		/**
		 * Also reports closed once the underlying link is gone or closed, even if this channel was
		 * never closed.
		 */
		public boolean isClosed() {
			Connection link = connection;
			return closed || link == null || link.isClosed();
		}
		
		@Override
		public void setTcpNoDelay(boolean flag) {
		}
 		
		@Override
		public boolean isOtherSideLocal() {
			return false;
		}
		
		@Override
		public void setChannel(int chan) {
			channel = chan;
		}

		/**
		 * Reads packet by packet: buffer holds the current packet's bytes and consumed the index
		 * of the next byte to return.
		 */
		private class In extends InputStream {
	    	byte[] buffer;
	    	int    consumed;

	    	/**
	    	 * End of stream is signalled by EOFException from fillBuffer(), never by returning -1.
	    	 */
	    	public int read() throws IOException {
	    		fillBuffer();

	    		return buffer[consumed++] & 0xFF;
	    	}

	    	public int read(byte[] b) throws IOException {
				int offset = 0;
				int length = b.length;

				fillBuffer();
	    		int read_len;

				synchronized (this) {
					// Returns at most what is left of the current packet; with a 10-byte packet,
					// read(b,0,4) returns 4 and a following read of 100 returns the remaining 6.
					read_len = Math.min(buffer.length - consumed, length);
					System.arraycopy(buffer, consumed, b, offset, read_len);

					consumed += read_len;
				}

	    		return read_len;
			}

			public int read(byte[] b, int offset, int length) throws IOException {
				fillBuffer();
				int        read_len;
				synchronized(this) {
	    			read_len = Math.min(buffer.length - consumed, length);
	    			System.arraycopy(buffer, consumed, b, offset, read_len);

    				consumed += read_len;
				}

				return read_len;
			}

			public boolean markSupported() {
				return false;
			}

	        /**
	         * Loads the next packet only when the current one is used up, blocking until one
	         * arrives or the channel or carrier stops.
	         */
	        private final void fillBuffer() throws EOFException {
	            if(buffer == null || consumed >= buffer.length) {
					// Records the blocked thread so InputReader can print its stack when this
					// channel's queue overflows.
					synchronized (readingThreads) {
						HashSet<Thread> set = readingThreads.get(channel);
						if (set == null) {
							set = new HashSet<Thread>();
							readingThreads.put(channel, set);
						}
						set.add(Thread.currentThread());
					}

					LowLevelCarrierPacket packet;

					synchronized (queue) {
						// InputReader notifies the queue after each add, and close() notifies all,
						// so this wait ends on data or shutdown.
						while (queue.isEmpty() && running && !closed) {
							try {
								queue.wait();
							}
							catch (Exception ex) {
								Log.error(LOG_ID, ex);
							}
						}

						// Leftover queued packets are dropped once closed or stopped; the thread
						// is unregistered before the EOFException.
						if (closed || !running) {
							synchronized (readingThreads) {
								HashSet<Thread> set = readingThreads.get(channel);
								if (set != null) {
									set.remove(Thread.currentThread());
								}
							}

							throw new EOFException();
						}
						packet = queue.remove();
					}

					buffer = packet.data;
					consumed = 0;
	            }
	        }

			public void close() throws IOException {
				CarrierConnection.this.close();
			}
		}
		
		/**
		 * Same forwarding to send() as ChannelOut, but close() here closes the whole
		 * CarrierConnection.
		 */
		private class Out extends OutputStream {
			final byte[] copyBuffer = new byte[1];

			volatile boolean pauseWriting = false;

			public void write(int val) throws IOException {
				copyBuffer[0] = (byte)val;
				CarrierProtocol.this.send(channel, copyBuffer, 0, 1);
			}

			public void write(byte[] data) throws IOException {
				CarrierProtocol.this.send(channel, data, 0, data.length);
			}

			public void write(byte[] data, int offset, int length) throws IOException {
				CarrierProtocol.this.send(channel, data, offset, length);
			}

			public void close() {
				CarrierConnection.this.close();
			}

			private void waitUntilClear() {
				synchronized (this) {
					while (pauseWriting) {
						try {
							wait(1000);
						}
						catch (Exception ex) {
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads packets from the link until EOF or an error, and dispatches each by channel number.
	 */
	private class InputReader implements Runnable {
		public void start() {
			Thread t = new Thread(this);
			t.setName("CarrierProtocolInput-" + loggingTag);
			t.start();
		}

		public void run() {
			// Channels already reported as having no queue, so each is logged once; created on
			// first use.
			HashSet<Integer> loggedNoChannelForPacket = null;

			while (running) {
				try {
					// Blocks until a whole packet is read; any exception ends the loop.
					LowLevelCarrierPacket p = new LowLevelCarrierPacket(in);

					DataConsumer data_consumer = packetConsumers.get(p.channel);
					if (data_consumer != null) {
						if (debug)
							Log.info(LOG_ID, "packet for data consumer on channel %d", p.channel);
						data_consumer.consumeData(p.data);
					}
					else {
						synchronized (readQueue) {
							// Out-of-range channel numbers are warned about and the packet is
							// dropped.
							if (p.channel < 0 || p.channel >= readQueue.size()) {
								warn("Invalid channel: %d (readQueue.size() == %d)", p.channel, readQueue.size());
								continue;
							}

							ArrayBlockingQueue<LowLevelCarrierPacket> queue = readQueue.get(p.channel);
							if (queue != null) {
								synchronized (queue) {
									synchronized(System.out) {

										if (debugPackets && (p.channel != 0 || p.data.length != 7))
											Log.info(LOG_ID, "<<< Added a packet to the read queue for channel " + p.channel + " of length " + p.data.length);
									}

									try {
										// ArrayBlockingQueue.add throws IllegalStateException when
										// all 1024 slots are full; notify then wakes one reader
										// blocked in fillBuffer().
										queue.add(p);
										queue.notify();
									} catch (IllegalStateException ex) {
										Log.error(LOG_ID, "Unable to add a packet (length %d) to the read queue on channel %s: %s", p.data.length, p.channel, ex);
										if (p.data.length > 0)
											Log.error(LOG_ID, "    SecureProtocol channel %d", p.data[0]);
										Log.error(LOG_ID, "Reading threads:\n=====================================================================");
										synchronized (readingThreads) {
											HashSet<Thread> set = readingThreads.get(p.channel);
											if (set != null) {
												for (Thread t : set) {
													if (t.isAlive())
														Log.error(LOG_ID, "Thread " + t.getId() + ":\n" + Utilities.formatStackTrace(t.getStackTrace()));
													else Log.error(LOG_ID, "Thread " + t.getId() + ": dead.\n");
												}
											}
										}
										Log.error(LOG_ID, "=====================================================================");
										Log.error(LOG_ID, "Please note that normally when we can't add a packet, it's because there's some loop in the ServerPoolServer / SolarNetCollaborator which are bombarding each other with traffic.");
										// A channel whose reader fell behind is torn down rather
										// than stalling every other channel on the link.
										deregisterChannel(p.channel, true);
									} catch (Exception ex) {
										Log.error(LOG_ID, "Error adding packet to read queue on channel " + p.channel + ": " + Arrays.toString(p.data));
										Log.error(LOG_ID, ex);
										deregisterChannel(p.channel, true);
									}
								}
							}
							else {
								if (loggedNoChannelForPacket == null) loggedNoChannelForPacket = new HashSet<Integer>();
								if (!loggedNoChannelForPacket.contains(p.channel)) {
									loggedNoChannelForPacket.add(p.channel);
									Log.error(LOG_ID, "%s: Got a packet for channel %d but there's no read queue for it!!!", loggingTag, p.channel);
								}
							}
						}
					}
				} catch (java.io.EOFException ex) {
					running = false;

					if (debug)
						Log.warn(LOG_ID, loggingTag, ex);
					else
						Log.info(LOG_ID, "%s: EOF, shutting down connection.", loggingTag);
				} catch (java.net.SocketException ex) {
					running = false;

					// A SocketException with no message is logged as a warning.
					if (debug || ex.getMessage() == null || !ex.getMessage().contains("Connection reset"))
						Log.warn(LOG_ID, loggingTag, ex);
					else
						Log.info(LOG_ID, "%s: connection reset, shutting down connection. (%s)", loggingTag, ex.getLocalizedMessage());
				} catch (java.io.IOException ex) {
					running = false;

					if (debug)
						Log.warn(LOG_ID, loggingTag, ex);
					else
						Log.info(LOG_ID, "%s: IOException (%s), shutting down connection.", loggingTag, ex.getLocalizedMessage());
				} catch (Exception | Error ex) {
					// Any failure stops the carrier; EOF and connection resets are logged at info
					// level unless debug is on.
					running = false;
					Log.warn(LOG_ID, loggingTag, ex);
				}
			}

			// If we're shutting down because of an error, wake up the sending
			// thread so that we can clean up.
			synchronized (sendQueue) {
				// Wakes the writer if it waits on an empty sendQueue, so it sees running false and
				// cleans up.
				sendQueue.notify();
			}
		}
	}

	@Override
	public void reconnectDesired(Object restartLock) {
		reconnectListeners.add(restartLock);
	}

	/**
	 * Channel number to threads that have blocked in fillBuffer(); read only for the overflow
	 * report, guarded by its own lock.
	 */
	final HashMap<Integer,HashSet<Thread>> readingThreads = new HashMap<Integer,HashSet<Thread>>();

	/**
	 * Turns on per-packet logs in both directions, except for 7-byte packets on channel 0.
	 */
	public  boolean debugPackets = false;

	/**
	 * Adds registration logs and full exception logs at disconnect.
	 */
	private volatile boolean debug = false;

	private void warn(String format, Object... args) {
		Log.warn(LOG_ID, loggingTag + ": " + format, args);
	}

	public void setDebug(boolean on) {
		debug = on;
	}
}
