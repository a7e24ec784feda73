/*
 * Runs a loopback TCP event hub on port 3999: a background selector thread accepts clients, reads
 * CRLF-terminated lines and forwards event values to the clients subscribed to them. A line
 * holding only an event name subscribes the sender, while a "NAME=data" line stores the latest
 * value for that type under a new sequence number. Before every select, publishToClients writes
 * each value whose sequence is newer than the one a client last received. publish connects to the
 * same port as a client and writes "NAME=data" lines, so published events take the same input
 * path.
 */
package com.seltanex.localeventserver;

import com.seltanex.info.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalEventSocketServer implements LocalEventServerInterface {
	
	static String	LOG_ID = "LocalEventSocketServer";

	
	private static InetAddress listenHost = InetAddress.getLoopbackAddress();
	private static int listenPort = 3999;
	
	private static final int WRITE_BUFFER_SIZE=1024;
	
	/**
	 * Incremented before use, so the first stored value gets 2 and always exceeds the 0 given to a
	 * new subscription.
	 */
	private static long eventSequence = 1;
	/**
	 * Latest value per event type, holding the whole "NAME=data\r\n" line that is later sent as
	 * is.
	 */
	private Map<LocalEventServerInterface.EventType, EventValue> eventValues = new HashMap<>();
	private Map<SocketChannel, EventClient> clientMap = new HashMap<>();        // key is SelectableChannel
	
	
	private class EventClient {
		/**
		 * Per client, the last value and sequence sent for each subscribed type.
		 */
		public Map<LocalEventServerInterface.EventType, EventValue> registeredEvents = new HashMap<>();
		/**
		 * Holds a partial line until an end-of-line character arrives, since one read can end
		 * mid-line.
		 */
		public StringBuffer pendingInput = new StringBuffer();
		/**
		 * Set after a CR or LF, so a run of such characters ends only one line.
		 */
		public boolean skippingEol = false;
	}
	
	private class EventValue {
		public LocalEventServerInterface.EventType etype;
		public long sequence;
		public String value;
		
		public EventValue(LocalEventServerInterface.EventType etype, long sequence, String value) {
			this.etype = etype;
			this.sequence = sequence;
			this.value = value;
		}
	}

	public static LocalEventServerInterface getInstance() {
		return new LocalEventSocketServer();
	}
	
	Socket internalSocket = null;
	
	@Override
	public void publish(LocalEventServerInterface.EventType typ, String data) {
		// Connects lazily; if the server thread has not bound yet or the connect fails, the error
		// is logged and the next call tries again.
		if (internalSocket == null) {
			try {
				internalSocket = new Socket(listenHost, listenPort);
			} catch(IOException e) {
				Log.error(LOG_ID, "could not create internal socket", e);
			}
		}
		if (internalSocket != null) {
			try {
				// ISO-8859-1 writes one byte per char; getBytes replaces characters outside that
				// charset.
				internalSocket.getOutputStream().write((typ + "=" + data + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			} catch(IOException e) {
				// The socket is dropped so the next publish reconnects; this event is not resent.
				Log.error(LOG_ID, "could not write internal socket", e);
				try {
					internalSocket.close();
				} catch(IOException e2) {
					// ignore closing exceptions
				}
				internalSocket = null;
			}
		}
	}
	
	private void processInput(SocketChannel sc, String input) {
		EventClient client = clientMap.get(sc);
		if (client == null) {
			Log.error(LOG_ID, "got input but no client");
			return;
		}
		// Example: input "A\r\n\r\nB" processes "A\r\n" once and leaves "B" pending for the next
		// read.
		for (int i = 0; i < input.length(); ++i) {
			Character c = input.charAt(i);
			if (!client.skippingEol) {
				if (c == '\n' || c == '\r') {
					client.skippingEol = true;
					if (client.pendingInput.length() > 0) {
						client.pendingInput.append("\r\n");
						processEvent(client);
						client.pendingInput.setLength(0);
					}
				} else {
					client.pendingInput.append(c);
				}
			} else {
				// skipping eols
				if (c != '\n' && c != '\r') {
					client.skippingEol = false;
					client.pendingInput.append(c);
				}
			}
		}
	}
	
	private void processEvent(EventClient client) {
		String line = client.pendingInput.toString();
		int equalsIndex = line.indexOf('=');
		String eventName;
		// Without '=' the trimmed line is a subscription; with '=' the untrimmed text before it is
		// the name.
		if (equalsIndex < 0) {
			eventName = line.trim();
		} else {
			eventName = line.substring(0, equalsIndex);
		}
		
		LocalEventServerInterface.EventType event = null;
		try {
			// valueOf needs an exact, case-sensitive name; unknown names are logged and ignored.
			event = LocalEventServerInterface.EventType.valueOf(eventName);
		} catch(Exception e) {
			Log.error(LOG_ID, "invalid event name '" + eventName + "'\n", e);
		}
		if (event != null) {
			// Subscribing stores sequence 0 and no value, so the next publishToClients sends the
			// current value if one exists; subscribing again resets to 0 and resends it.
			if (equalsIndex <= 0) {
				EventValue ev = new EventValue(event, 0, null);
				client.registeredEvents.put(event, ev);
			} else {
				// The stored line is later written whole through the 1024-byte writeBuffer, so
				// longer lines are dropped here.
				if (line.length() <= WRITE_BUFFER_SIZE) {
					++eventSequence;
					EventValue ev = new EventValue(event, eventSequence, line);
					eventValues.put(event, ev);
				}
			}
		}
	}
	
	/**
	 * Finishes a pending outbound connect on the key's channel, cancelling the key and returning
	 * false if it fails.
	 */
	public Boolean processConnect(SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		try {
			while(sc.isConnectionPending()) {
				sc.finishConnect();
			}
		} catch(IOException e) {
			key.cancel();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * A single buffer serves all writes; publishToClients is private and is called only from the
	 * selector thread.
	 */
	private static ByteBuffer writeBuffer = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
	
	private void publishToClients() {
		for(Iterator<Map.Entry<SocketChannel, EventClient>> iter = clientMap.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<SocketChannel, EventClient> e = iter.next();
			EventClient client = e.getValue();
			for(EventValue publishedValue : client.registeredEvents.values()) {
				EventValue currentValue = eventValues.get(publishedValue.etype);
				// The client's sequence is updated before the write, so each value reaches each
				// subscriber at most once.
				if ((currentValue != null) && (currentValue.sequence > publishedValue.sequence)) {
					SocketChannel channel = e.getKey();
					publishedValue.value = currentValue.value;
					publishedValue.sequence = currentValue.sequence;
					writeBuffer.clear();
					byte[] bytes = currentValue.value.getBytes(StandardCharsets.ISO_8859_1);
					writeBuffer.put(bytes);
					writeBuffer.flip();
					try {
						int lw = channel.write(writeBuffer);
						// A non-blocking channel may accept fewer bytes; any shortfall is treated
						// as an error and drops the client.
						if (lw < bytes.length) {
							throw new IOException("short write, buffer length=" + bytes.length + " write length=" + lw);
						}	
					} catch(IOException ex) {
						Log.error(LOG_ID, "socket write error, closing client ", ex);
						// Removing through the iterator keeps the clientMap iteration valid.
						iter.remove();
						try {
							channel.close();
						} catch(IOException e1) {
							Log.error(LOG_ID, "error closing socket channel ", e);
							e1.printStackTrace();
						}
						// Leaves only this client's event loop; the outer loop goes on with the
						// next client.
						break;       // channel no longer exists for client, so break out of loop
					}
				}
			}
		}
	}
	
	/**
	 * Starts the server thread and returns without waiting for the bind.
	 */
	public LocalEventSocketServer() {
		
		Runnable r = new Runnable() {

			public void run() {
				try {
					// Reads up to 512 bytes at a time; longer input arrives over several reads and
					// is joined in pendingInput.
					ByteBuffer readBuffer = ByteBuffer.allocate(512);
					Selector selector = Selector.open();
					ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
					serverSocketChannel.configureBlocking(false);
					serverSocketChannel.bind(new InetSocketAddress(listenHost, listenPort));
					
					// Registering the ServerSocketChannel with the Selector
					// The Selector will listen for incoming client connections
					// with the OP_ACCEPT flag
					serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
					
					// infinite server loop
					SelectionKey key = null;
					while(true) {
						// Runs before each blocking select, so values stored while handling reads
						// go out at the top of the next pass.
						publishToClients();
						int selects = selector.select();
						if(selects > 0) {
							Set<SelectionKey> selectedKeys = selector.selectedKeys();
							Iterator<SelectionKey> iterator = selectedKeys.iterator();
							
							while(iterator.hasNext()) {
								key = iterator.next();
								iterator.remove();
								
								if(key.isAcceptable()) {
									// New client has been accepted
									SocketChannel sc = serverSocketChannel.accept();
									
									sc.configureBlocking(false);
									// Clients are registered only for reads; writes happen
									// directly in publishToClients.
									sc.register(selector, SelectionKey.OP_READ);
									clientMap.put(sc, new EventClient());
									Log.info(LOG_ID, "Connection Accepted: "+ sc.getRemoteAddress());
								}
								
								if(key.isReadable()) {
									// read from client
									SocketChannel sc = (SocketChannel)key.channel();
									readBuffer.clear();
									int len;
									try {
										len = sc.read(readBuffer);
									} catch(IOException e) {
										Log.error(LOG_ID, "socket read error, closing client ", e);
										len = -1;
									}
									// A read of -1 means end of stream, and a read of 0 bytes is
									// treated the same way here.
									if (len < 1) {
										Log.info(LOG_ID, "Client gone, closing");
										sc.close();
										continue;
									}
									
									// Capacity minus remaining equals the bytes read, and
									// ISO-8859-1 turns each byte into one char, so a read never
									// splits a character.
									String result = new String(readBuffer.array(), 0, readBuffer.capacity() - readBuffer.remaining(), StandardCharsets.ISO_8859_1);
									processInput(sc, result);
								}
							}
						} else {
							Log.error(LOG_ID, "Empty select");
						}
					}
				} catch(Throwable e) {
					Log.error(LOG_ID, "thread run exception\n", e);
				} finally {
					Log.error(LOG_ID, "thread has ended");
					// Any exception or end of the server loop ends the whole process with status
					// 1.
					System.exit(1);
				}
			}
		};
		Thread myThread = new Thread(r);
		myThread.start();
		Log.info(LOG_ID, "thread is running");
		
	}
	
	/**
	 * The server thread is not a daemon, so the process keeps running after main prints "ending".
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("starting");
		LocalEventServerInterface me = new LocalEventSocketServer();
		System.out.println("started " + me);
		Thread.sleep(100000);
		System.out.println("ending");
	}

}
