package com.seltanex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.protocols.arrowboard.ArrowBoardPacketHandler;
import com.seltanex.protocols.arrowboard.ArrowBoardProtocol;
import com.seltanex.protocols.arrowboard.MsgPattern;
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
 * The client's set-pattern (SetArrowPatternAction calls the unit's communicator) and pattern query
 * against a server end that reads the arrow board channel (6) as solarnet.ClientConnection does:
 * once the board took a pattern, and on a query, it tells the client the board's pattern on the
 * same channel.
 */
public class SolartechCommunicatorArrowPatternTest
{
	@Test
	public void patternReachesTheServerAndItsAnswerTheManager() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Socket clientSocket, serverSocket;
		try(ServerSocket listener = new ServerSocket(0, 1, loopback))
		{
			clientSocket = new Socket(loopback, listener.getLocalPort());
			serverSocket = listener.accept();
		}

		BlockingQueue<MsgPattern> atServer = new ArrayBlockingQueue<>(4);
		int[] boardPattern = {0};
		SecureProtocol server = new SecureProtocol(null, true, false);
		ArrowBoardProtocol serverArrowBoard = new ArrowBoardProtocol(server);
		serverArrowBoard.addListener(new ArrowBoardPacketHandler() {
			@Override public void pattern(MsgPattern msg) {
				atServer.add(msg);
				if(!msg.query) boardPattern[0] = msg.pattern;
				MsgPattern now = new MsgPattern();
				now.pattern = boardPattern[0];
				try { serverArrowBoard.send(now); } catch(IOException ex) { throw new RuntimeException(ex); }
			}
		});
		server.setArrowBoardProtocol(serverArrowBoard);

		SecureProtocol client = new SecureProtocol(null, false, false);
		SolartechCommunicator comm = new SolartechCommunicator(client, new UnitData("ab-1", "SolarNet", "", "", "arrow board"));
		BlockingQueue<Integer> patterns = new ArrayBlockingQueue<>(4);
		comm.addListener(new MessageBoardManager(comm, false) {
			@Override public void pattern(int id) { patterns.add(id); }
		});

		server.connect(new FakeConnection(), serverSocket.getInputStream(), serverSocket.getOutputStream());
		client.connect(new FakeConnection(), clientSocket.getInputStream(), clientSocket.getOutputStream());
		new Thread(server, "server").start();
		new Thread(client, "client").start();
		try
		{
			comm.setArrowPattern(3);
			MsgPattern request = atServer.poll(5, TimeUnit.SECONDS);
			if(request == null) throw new AssertionError("No pattern message at the server within 5 seconds");
			assertFalse(request.query);
			assertEquals(3, request.pattern);
			assertEquals(Integer.valueOf(3), patterns.poll(5, TimeUnit.SECONDS));

			// the client asks for the pattern at its start (PowerUnitArrowBoard.makeInitialRequests)
			comm.requestArrowPattern();
			request = atServer.poll(5, TimeUnit.SECONDS);
			if(request == null) throw new AssertionError("No pattern query at the server within 5 seconds");
			assertTrue(request.query);
			assertEquals(Integer.valueOf(3), patterns.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			client.dispose();
			server.dispose();
			clientSocket.close();
			serverSocket.close();
		}
	}
}
