package com.seltanex.protocols.arrowboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;

import java.io.IOException;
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
 * The arrow board channel (6) of two SecureProtocols on a loopback socket: a query for the
 * intensity is answered by the board end with the same packet, query cleared and the intensity
 * filled in, as the server's arrow board handler does.
 */
public class ArrowBoardProtocolTest
{
	private final BlockingQueue<ArrowBoardPacket> received = new ArrayBlockingQueue<>(4);
	private Socket clientSocket, serverSocket;
	private SecureProtocol client, server;
	private ArrowBoardProtocol clientArrowBoard;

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
		ArrowBoardProtocol serverArrowBoard = new ArrowBoardProtocol(server);
		serverArrowBoard.addListener(new ArrowBoardPacketHandler() {
			@Override public void intensityControl(MsgIntensityControl msg) {
				msg.query = false;
				msg.intensity = 7;
				try { serverArrowBoard.send(msg); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		server.setArrowBoardProtocol(serverArrowBoard);

		client = new SecureProtocol(null, false, false);
		clientArrowBoard = new ArrowBoardProtocol(client);
		clientArrowBoard.addListener(new ArrowBoardPacketHandler() {
			@Override public void intensityControl(MsgIntensityControl msg) { received.add(msg); }
		});
		client.setArrowBoardProtocol(clientArrowBoard);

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

	@Test
	public void intensityQueryIsAnswered() throws Exception
	{
		MsgIntensityControl query = new MsgIntensityControl();
		query.query = true;
		clientArrowBoard.send(query);

		MsgIntensityControl answer = (MsgIntensityControl) received.poll(5, TimeUnit.SECONDS);
		if(answer == null) throw new AssertionError("No answer within 5 seconds");
		assertFalse(answer.query);
		assertEquals(7, answer.intensity);
	}
}
