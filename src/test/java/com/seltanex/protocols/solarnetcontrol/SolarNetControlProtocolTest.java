package com.seltanex.protocols.solarnetcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.FileUtils;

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
 * Two SecureProtocols joined over a loopback socket, each with a SolarNetControlProtocol on
 * channel 4 as the client and the server set them up. What one end sends must reach the other
 * end's handler as the same message.
 */
public class SolarNetControlProtocolTest
{
	private final BlockingQueue<SolarNetControlMessage> received = new ArrayBlockingQueue<>(16);
	private Socket clientSocket, serverSocket;
	private SecureProtocol client, server;
	private SolarNetControlProtocol clientControl;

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
		SolarNetControlProtocol serverControl = new SolarNetControlProtocol(server, 4);
		serverControl.addListener(new SolarNetControlPacketHandler() {
			@Override public void handlePacket(MsgResponse msg) { received.add(msg); }
			@Override public void getUnitList(MsgGetUnitList msg) { received.add(msg); }
			@Override public void convertJobsiteToOrganization(MsgJobsiteToOrganization msg) { received.add(msg); }
		});
		server.setSolarNetControlProtocol(serverControl);

		client = new SecureProtocol(null, false, false);
		clientControl = new SolarNetControlProtocol(client, 4);
		client.setSolarNetControlProtocol(clientControl);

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

	private SolarNetControlMessage next() throws InterruptedException
	{
		SolarNetControlMessage m = received.poll(5, TimeUnit.SECONDS);
		if(m == null) throw new AssertionError("Nothing received within 5 seconds");
		return m;
	}

	@Test
	public void responseWithAccountAndBlobArrivesWhole() throws Exception
	{
		MsgResponse sent = new MsgResponse();
		sent.success = true;
		sent.reason = "logged in";
		sent.account = new MsgUserAccount();
		sent.account.username = "dispatch";
		sent.account.canConfigureUnit = true;
		sent.account.unitRestrictionList = new String[] {"unit-1", "unit-2"};
		sent.binaryBlob(new byte[] {1, 2, 3});

		clientControl.sendMessage(sent);

		MsgResponse got = (MsgResponse) next();
		assertTrue(got.success);
		assertEquals("logged in", got.reason);
		assertEquals("dispatch", got.account.username);
		assertTrue(got.account.canConfigureUnit);
		assertArrayEquals(new String[] {"unit-1", "unit-2"}, got.account.unitRestrictionList);
		assertArrayEquals(new byte[] {1, 2, 3}, got.getBinaryBlob());
	}

	@Test
	public void packetWithUnusedIdIsSkippedAndTheNextOneIsRead() throws Exception
	{
		// Id 58 has no message class: its JSON and blob are consumed and nothing is dispatched.
		synchronized(client.sendLock)
		{
			client.startPacket(4);
			client.out.writeByte(58);
			FileUtils.writeLongUTF(client.out, "{\"anything\":1}");
			FileUtils.writeArray(client.out, new byte[] {9, 9});
			client.finishPacket(4);
		}
		MsgGetUnitList request = new MsgGetUnitList();
		request.organization = "org-7";
		clientControl.sendMessage(request);

		assertEquals("org-7", ((MsgGetUnitList) next()).organization);
	}

	@Test
	public void jobsiteConversionRequestReachesTheHandler() throws Exception
	{
		// What the client's legacy jobsite converter sends (id 55).
		MsgJobsiteToOrganization request = new MsgJobsiteToOrganization();
		request.isDryRun = true;
		clientControl.sendMessage(request);

		assertTrue(((MsgJobsiteToOrganization) next()).isDryRun);
	}

	@Test
	public void scenarioReassignmentResponseReachesTheHandler() throws Exception
	{
		// The reply (id 66) the client's scenario reassignment window waits for.
		MsgScenarioReassignmentResponse sent = new MsgScenarioReassignmentResponse(new MsgScenarioReassignment());
		sent.analyzeScenarioResult = new MsgScenarioReassignmentResponse.ScenarioReferencesMsg();
		sent.analyzeScenarioResult.scenarioID = "scenario-3";
		clientControl.sendMessage(sent);

		assertEquals("scenario-3", ((MsgScenarioReassignmentResponse) next()).analyzeScenarioResult.scenarioID);
	}
}
