package com.seltanex.net;

import com.seltanex.info.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * One thread that accepts connections on any number of listening ports. Each accepted socket is
 * handed to the ServerSocketListener of its port on the given executor, so a slow listener does
 * not hold up the accepting.
 */
public class ListenServer extends Thread
{
	private static final String LOG_ID = "ListenServer";

	private final ExecutorService acceptPool;
	private final Selector selector;
	private final Object registerLock = new Object();

	public ListenServer(ExecutorService acceptPool) throws IOException
	{
		super("ListenServer");
		setDaemon(true);
		this.acceptPool = acceptPool;
		this.selector = Selector.open();
	}

	private static final class Listening
	{
		final ServerSocketListener listener;
		final int port;

		Listening(ServerSocketListener listener, int port)
		{
			this.listener = listener;
			this.port = port;
		}
	}

	/**
	 * Opens a listening socket on the port (all interfaces) and hands its connections to l.
	 * @return the listening channel; closing it stops listening on the port
	 */
	public ServerSocketChannel addListener(ServerSocketListener l, int port) throws IOException
	{
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.socket().setReuseAddress(true);
		ssc.socket().bind(new InetSocketAddress(port), 64);
		ssc.configureBlocking(false);
		synchronized(registerLock)
		{
			selector.wakeup();
			ssc.register(selector, SelectionKey.OP_ACCEPT, new Listening(l, port));
		}
		return ssc;
	}

	@Override
	public void run()
	{
		while(selector.isOpen())
		{
			try
			{
				selector.select();
				// addListener registers while holding the lock; wait for it here.
				synchronized(registerLock) {}

				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				while(i.hasNext())
				{
					SelectionKey key = i.next();
					i.remove();
					if(!key.isValid() || !key.isAcceptable()) continue;
					ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
					final Listening what = (Listening) key.attachment();
					final SocketChannel sc;
					try
					{
						sc = ssc.accept();
					}
					catch(IOException ex)
					{
						Log.warn(LOG_ID, ex);
						continue;
					}
					if(sc == null) continue;
					sc.configureBlocking(true);
					acceptPool.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								what.listener.newConnection(sc, what.port);
							}
							catch(Exception | Error ex)
							{
								Log.error(LOG_ID, ex);
							}
						}
					});
				}
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
}
