package com.seltanex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A SolartechCommunicator on a SecureProtocol joined over loopback to a sign end that answers the
 * library list and a configuration variable: the answers reach a MessageBoardManager.
 */
public class SolartechCommunicatorTest
{
	@Test
	public void answersReachTheManager() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Socket clientSocket, signSocket;
		try(ServerSocket listener = new ServerSocket(0, 1, loopback))
		{
			clientSocket = new Socket(loopback, listener.getLocalPort());
			signSocket = listener.accept();
		}

		SecureProtocol sign = new SecureProtocol(null, true, false);
		EmbededInfoProtocol info = new EmbededInfoProtocol(sign, 1);
		info.addListener(new InfoPacketHandler() {
			InfoProtocol protocol;
			@Override public void setProtocol(InfoProtocol p) { protocol = p; }
			@Override public void configurationPacket(InfoConfigurationPacket p) {
				try { protocol.sendConfiguration(p.getID(), "12.6"); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		sign.setInfoProtocol(info);
		EmbededLibrarianProtocol librarian = new EmbededLibrarianProtocol(sign, 2);
		librarian.addListener(new LibrarianPacketHandler() {
			LibrarianProtocol protocol;
			@Override public void setProtocolHandler(LibrarianProtocol p) { protocol = p; }
			@Override public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
				try { protocol.sendLibraryList(new String[] {"Main", "Work zone"}); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		sign.setLibrarianProtocol(librarian);

		SecureProtocol client = new SecureProtocol(null, false, false);
		SolartechCommunicator comm = new SolartechCommunicator(client, new UnitData("unit-1", "solartech", "127.0.0.1", "", "test unit"));
		BlockingQueue<Object> answers = new ArrayBlockingQueue<>(8);
		comm.addListener(new MessageBoardManager(comm, false) {
			@Override public void listOfLibraries(String[] names) { answers.add(names); }
			@Override public void batteryVoltage(double volts) { answers.add(volts); }
		});

		sign.connect(new FakeConnection(), signSocket.getInputStream(), signSocket.getOutputStream());
		client.connect(new FakeConnection(), clientSocket.getInputStream(), clientSocket.getOutputStream());
		new Thread(sign, "sign").start();
		new Thread(client, "client").start();
		try
		{
			comm.requestListOfLibraries();
			assertArrayEquals(new String[] {"Main", "Work zone"}, (String[]) answers.poll(5, TimeUnit.SECONDS));
			comm.requestBatteryVoltage();
			assertEquals(12.6, (Double) answers.poll(5, TimeUnit.SECONDS), 1e-9);
			assertEquals("12.6", comm.getConfigurationVariable("Battery Voltage"));
		}
		finally
		{
			client.dispose();
			sign.dispose();
			clientSocket.close();
			signSocket.close();
		}
	}
}
