package com.seltanex.protocols.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.info.InformationDaemon;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.control.ControlUserListPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.scheduler.SchedulerServer;
import com.seltanex.security.AuthCredential;
import com.seltanex.server.Server;
import com.seltanex.util.BadPasswordException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client SecureProtocol logs in to the sign's Server over loopback: TCPMUX "solartech1", the
 * salted SHA-1 key and AES/CFB8 both ways. The sign side is the real Server with its info daemon;
 * the account lives in a temporary accounts file.
 */
public class SecureSessionTest
{
	private static File dir;
	private static DirectConnectionManager cm;
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		dir = Files.createTempDirectory("secure-session").toFile();
		System.setProperty("seltanex.accounts", new File(dir, "accounts").getPath());
		AuthCredential.updateUser("tech", "s3cret", new String[] {"admin"}, new String[0], new String[0]);

		byte[] secret = "network secret".getBytes("UTF-8");
		cm = new DirectConnectionManager("127.0.0.1", ConnectionManager.CONN_TYPE_INET, secret, false);

		// The parts of the sign the server's channels are wired to.
		Constructor<DisplayController> c = DisplayController.class.getDeclaredConstructor();
		c.setAccessible(true);
		DisplayController sign = c.newInstance();
		sign.infoDaemon = new InformationDaemon(cm, secret);
		sign.sourceDaemon = new SourceDaemon2(cm, secret);
		sign.displayDrivers = new DisplayDriver[0];
		sign.schedulerServers = new SchedulerServer[0];
		DisplayController.dc = sign;

		server = new Server(cm, new LibrarianServer(new Librarian(new File(dir, "library").getPath()), cm, secret));
		server.start();
	}

	@AfterClass
	public static void clear()
	{
		DisplayController.dc = null;
		System.clearProperty("seltanex.accounts");
	}

	/** Connects a socket pair on loopback and hands the sign's end to the server. */
	private static Socket connectToServer() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try(ServerSocket listener = new ServerSocket(0, 1, loopback))
		{
			Socket client = new Socket(loopback, listener.getLocalPort());
			Socket sign = listener.accept();
			// The server makes its first protocol thread on a thread of its own, and a session
			// that just ended gives its thread back a moment later: wait for a free one.
			Field poolField = Server.class.getDeclaredField("threadPool");
			poolField.setAccessible(true);
			long deadline = System.currentTimeMillis() + 10000;
			while(poolField.get(server) == null || ((ThreadPool) poolField.get(server)).availableThreadCount() == 0)
			{
				if(System.currentTimeMillis() > deadline) throw new AssertionError("The server has no free thread");
				Thread.sleep(50);
			}
			server.newConnection(new ConnectionManagerConnection(cm, sign));
			return client;
		}
	}

	@Test
	public void loginThenPingOverTheEncryptedInfoChannel() throws Exception
	{
		Socket socket = connectToServer();
		BlockingQueue<InfoPingPacket> pongs = new ArrayBlockingQueue<>(4);
		SecureProtocol client = new SecureProtocol(null, false, false);
		EmbededInfoProtocol info = new EmbededInfoProtocol(client, 1);
		info.addListener(new InfoPacketHandler() {
			@Override public void ping(InfoPingPacket p) { pongs.add(p); }
		});
		client.setInfoProtocol(info);

		client.connect(new ConnectionManagerConnection(cm, socket), "tech", "s3cret", null);
		new Thread(client, "secure-client").start();
		try
		{
			info.ping(true);
			InfoPingPacket pong = pongs.poll(10, TimeUnit.SECONDS);
			assertTrue("no answer to the ping", pong != null);
			assertFalse(pong.query);
		}
		finally
		{
			client.dispose();
		}
	}

	@Test
	public void loggedInClientListsTheUsersOverTheControlChannel() throws Exception
	{
		Socket socket = connectToServer();
		BlockingQueue<ControlUserListPacket> lists = new ArrayBlockingQueue<>(4);
		SecureProtocol client = new SecureProtocol(null, false, false);
		ControlProtocol control = new ControlProtocol(client, 0);
		control.addListener(new ControlPacketHandler() {
			@Override public void userListPacket(ControlUserListPacket p) { lists.add(p); }
		});
		client.setControlProtocol(control);

		client.connect(new ConnectionManagerConnection(cm, socket), "tech", "s3cret", null);
		new Thread(client, "secure-client").start();
		try
		{
			control.requestUserList();
			ControlUserListPacket list = lists.poll(10, TimeUnit.SECONDS);
			assertTrue("no user list", list != null);
			assertEquals(1, list.accounts.length);
			assertEquals("tech", list.accounts[0].username);
			assertEquals("admin", list.accounts[0].roles[0]);
		}
		finally
		{
			client.dispose();
		}
	}

	@Test(expected = BadPasswordException.class)
	public void wrongPasswordIsRefused() throws Exception
	{
		Socket socket = connectToServer();
		SecureProtocol client = new SecureProtocol(null, false, false);
		try
		{
			client.connect(new ConnectionManagerConnection(cm, socket), "tech", "wrong", null);
		}
		finally
		{
			client.dispose();
		}
	}
}
