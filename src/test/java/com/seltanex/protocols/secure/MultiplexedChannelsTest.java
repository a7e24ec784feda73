package com.seltanex.protocols.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.util.FakeConnection;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two SecureProtocols joined over a loopback socket (no login), with the info, librarian,
 * events, display driver and scheduler channels on both ends. Each test sends a request packet
 * from the client end; the server end's handler answers it, and the answer must come back over
 * the same channel.
 */
public class MultiplexedChannelsTest
{
	private final BlockingQueue<Object> received = new ArrayBlockingQueue<>(16);
	private Socket clientSocket, serverSocket;
	private SecureProtocol client, server;
	private EmbededInfoProtocol clientInfo;
	private EmbededLibrarianProtocol clientLibrarian;
	private EmbededSourceProtocol clientSource;
	private EmbededDisplayDriverProtocol clientDisplay;
	private EmbededSchedulerProtocol clientScheduler;

	@Before
	public void connect() throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try(ServerSocket listener = new ServerSocket(0, 1, loopback))
		{
			clientSocket = new Socket(loopback, listener.getLocalPort());
			serverSocket = listener.accept();
		}

		server = new SecureProtocol(null, true, false);
		EmbededInfoProtocol info = new EmbededInfoProtocol(server, 1);
		info.addListener(new InfoPacketHandler() {});
		server.setInfoProtocol(info);

		EmbededLibrarianProtocol librarian = new EmbededLibrarianProtocol(server, 2);
		librarian.addListener(new LibrarianPacketHandler() {
			LibrarianProtocol protocol;
			@Override public void setProtocolHandler(LibrarianProtocol p) { protocol = p; }
			@Override public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
				try { protocol.sendLibraryList(new String[] {"Main", "Work zone"}); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		server.setLibrarianProtocol(librarian);

		EmbededSourceProtocol source = new EmbededSourceProtocol(server, 3);
		source.addListener((EventsPacketHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EventsPacketHandler.class},
			(proxy, method, args) -> {
				if(args != null && args.length == 1 && args[0] instanceof EventsSourceConfigurationCommandPacket) received.add(args[0]);
				return null;
			}));
		server.setSourceProtocol(source);

		EmbededDisplayDriverProtocol display = new EmbededDisplayDriverProtocol(server, 16);
		display.addListener(new PacketHandler() {
			com.seltanex.protocols.displaydriver.DisplayDriverProtocol protocol;
			@Override public void setProtocolHandler(com.seltanex.protocols.displaydriver.DisplayDriverProtocol p) { protocol = p; }
			@Override public void sequenceQueryPacket(SequenceQueryPacket p) {
				try { protocol.everythingWorkingPerfectly(); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		server.setDisplayDriverProtocol(display, 0);

		final EmbededSchedulerProtocol[] serverScheduler = new EmbededSchedulerProtocol[1];
		serverScheduler[0] = new EmbededSchedulerProtocol(server, 32, new SchedulerPacketHandler() {
			@Override public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {
				try { serverScheduler[0].setDefaultSequence("Road closed"); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		server.setSchedulerProtocol(serverScheduler[0], 0);

		client = new SecureProtocol(null, false, false);
		clientInfo = new EmbededInfoProtocol(client, 1);
		clientInfo.addListener(new InfoPacketHandler() {
			@Override public void ping(InfoPingPacket p) { received.add(p); }
		});
		client.setInfoProtocol(clientInfo);
		clientLibrarian = new EmbededLibrarianProtocol(client, 2);
		clientLibrarian.addListener(new LibrarianPacketHandler() {
			@Override public void libraryListPacket(LibrarianLibraryListPacket p) { received.add(p); }
		});
		client.setLibrarianProtocol(clientLibrarian);
		clientSource = new EmbededSourceProtocol(client, 3);
		client.setSourceProtocol(clientSource);
		clientDisplay = new EmbededDisplayDriverProtocol(client, 16);
		clientDisplay.addListener(new PacketHandler() {
			@Override public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket p) { received.add(p); }
		});
		client.setDisplayDriverProtocol(clientDisplay, 0);
		clientScheduler = new EmbededSchedulerProtocol(client, 32, new SchedulerPacketHandler() {
			@Override public void sequencePacket(SchedulerSequencePacket p) { received.add(p); }
		});
		client.setSchedulerProtocol(clientScheduler, 0);

		server.connect(new FakeConnection(), serverSocket.getInputStream(), serverSocket.getOutputStream());
		client.connect(new FakeConnection(), clientSocket.getInputStream(), clientSocket.getOutputStream());
		new Thread(server, "test-server").start();
		new Thread(client, "test-client").start();
	}

	@After
	public void close() throws IOException
	{
		client.dispose();
		server.dispose();
		clientSocket.close();
		serverSocket.close();
	}

	private Object next() throws InterruptedException
	{
		Object o = received.poll(5, TimeUnit.SECONDS);
		if(o == null) throw new AssertionError("No answer within 5 seconds");
		return o;
	}

	@Test
	public void infoPingIsAnswered() throws Exception
	{
		clientInfo.ping(true);
		assertFalse(((InfoPingPacket) next()).query);
	}

	@Test
	public void librarianListsLibraries() throws Exception
	{
		clientLibrarian.requestLibraryList();
		assertArrayEquals(new String[] {"Main", "Work zone"}, ((LibrarianLibraryListPacket) next()).getLibraries());
	}

	@Test
	public void schedulerAnswersDefaultSequenceQuery() throws Exception
	{
		clientScheduler.requestDefaultSequence();
		assertEquals("Road closed", ((SchedulerSequencePacket) next()).getSequenceTitle());
	}

	@Test
	public void displayDriverAnswersSequenceQuery() throws Exception
	{
		clientDisplay.querySequence();
		assertEquals(EverythingWorkingPerfectlyPacket.class, next().getClass());
	}

	@Test
	public void sourceConfigurationCommandReachesTheProvider() throws Exception
	{
		clientSource.sendConfigCommand("Photocells", "Calibrate", "5");
		EventsSourceConfigurationCommandPacket p = (EventsSourceConfigurationCommandPacket) next();
		assertEquals("Photocells/Calibrate/5", p.getSourceID() + "/" + p.getCommand() + "/" + p.getArgument());
	}
}
