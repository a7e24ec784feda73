package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the SolarNet server started by ServerFixture on the MongoDB stand-in: the organization
 * lookup (2013), the diagnostics (2014) and the logins of the application (2001) and carrier
 * (2006) connections with the root account made by --init.
 */
public class ServerJobsTest
{
	private static final Gson gson = new Gson();

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	private static String ask(int port, String line) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			if (line != null) {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (String l; (l = in.readLine()) != null; )
				sb.append(l).append('\n');
			return sb.toString();
		}
	}

	@Test
	public void organizationLookupNamesAServer() throws Exception
	{
		assertEquals("127.0.0.1", ask(2013, "SolarTech").trim());
		// an unknown organization still gets a server of the pool, not an error
		assertEquals("127.0.0.1", ask(2013, "No Such Organization").trim());
	}

	@Test
	public void diagnosticsReportTheServerState() throws Exception
	{
		String report = ask(2014, null);
		assertTrue(report, report.startsWith("SolarNetServer"));
		assertTrue(report, report.contains("Active Server: true"));
		assertTrue(report, report.contains("Leader: "));
	}

	private static MsgLoginResponse login(int port, String org, String user, String password) throws Exception
	{
		KeyStore trust = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(ServerFixture.workDir, "solarnet_public_keys.jks"))) {
			trust.load(in, ServerFixture.TRUSTSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			MsgLogin m = new MsgLogin();
			m.organization = org;
			m.username = user;
			m.password = password;
			m.version = "test";
			FileUtils.writeLongUTF(s.getOutputStream(), gson.toJson(m));
			s.getOutputStream().flush();
			return gson.fromJson(FileUtils.readLongUTF(s.getInputStream()), MsgLoginResponse.class);
		}
	}

	@Test
	public void applicationLoginChecksOrganizationAndPassword() throws Exception
	{
		MsgLoginResponse ok = login(2001, "SolarTech", "root", ServerFixture.ROOT_PASSWORD);
		assertTrue(ok.explanation, ok.success);
		assertTrue(ok.enterprise);
		assertNotNull(ok.organizationID);

		MsgLoginResponse badPassword = login(2001, "SolarTech", "root", "wrong");
		assertFalse(badPassword.success);
		assertEquals("Bad username or password", badPassword.explanation);

		MsgLoginResponse noOrg = login(2001, "Nowhere", "root", ServerFixture.ROOT_PASSWORD);
		assertFalse(noOrg.success);
		assertEquals("No such organization as \"Nowhere\"", noOrg.explanation);
	}

	@Test
	public void carrierLoginAcceptsTheRootAccount() throws Exception
	{
		MsgLoginResponse ok = login(2006, "solartech", "root", ServerFixture.ROOT_PASSWORD);
		assertTrue(ok.explanation, ok.success);
		assertTrue(ok.account.isSuperUser);
	}

	@Test
	public void peerConnectToUnitWithoutUnitIsRefused() throws Exception
	{
		SolarNetCollaborator.ServerState state = new SolarNetCollaborator.ServerState();
		state.name = "peer";
		ServerPoolServer peer = new ServerPoolServer(null, state, null);
		Field handler = ServerPoolServer.class.getDeclaredField("controlPacketHandler");
		handler.setAccessible(true);
		CarrierConnectToUnit connect = new CarrierConnectToUnit();
		connect.channelID = 5;
		// answered as no such unit instead of failing on the missing unit
		new CarrierConnectToUnitTask((ServerPoolServer.MyCarrierControlPacketHandler) handler.get(peer), connect).run();
	}

	@Test
	public void peerReconnectRequestForACameraIsAccepted() throws Exception
	{
		Organization org = new Organization();
		org.name = "Peer Org";
		Camera camera = new Camera(new Camera.CameraInfo());
		camera.organization = org;
		// only a message board reconnects; a camera's request is logged and left
		new PeerConnection(null, org, camera).solarnetControlChannel.reconnect(new MsgRequestReconnect());
	}
}
