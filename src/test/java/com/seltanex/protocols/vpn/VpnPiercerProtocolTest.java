package com.seltanex.protocols.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * VpnPiercerProtocol against a piercer played by this test on loopback: the piercer does its
 * side of the handshake (initialization vector, the two confirmation strings, AES/CFB8 both
 * ways), then the packets each side writes must be read back as the same packets on the other.
 */
public class VpnPiercerProtocolTest
{
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final String CLIENT_CONFIRMATION = "Friends, Romans, Countrymen: lend me your ears";
	private static final String PIERCER_CONFIRMATION = "I come not to praise Caesar but to bury him";

	private ServerSocket listener;
	private VpnPiercerProtocol protocol;

	@After
	public void close() throws IOException
	{
		if(protocol != null) protocol.dispose();
		if(listener != null) listener.close();
	}

	@Test
	public void packetsCrossTheEncryptedLinkBothWays() throws Exception
	{
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		BlockingQueue<Object> atPiercer = new ArrayBlockingQueue<>(8);

		Thread piercer = new Thread(() -> {
			try(Socket s = listener.accept()) {
				InputStream rawIn = s.getInputStream();
				OutputStream rawOut = s.getOutputStream();
				byte[] hello = new byte["solartech3\r\n".length()];
				FileUtils.readFully(rawIn, hello);
				atPiercer.add(new String(hello, StandardCharsets.US_ASCII));

				byte[] iv = new byte[16];
				for(int i = 0; i < iv.length; i++) iv[i] = (byte) (i * 7);
				rawOut.write(iv);
				rawOut.flush();
				SecretKeySpec keyspec = new SecretKeySpec(KEY, "AES");
				Cipher dec = Cipher.getInstance("AES/CFB8/NoPadding");
				dec.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
				Cipher enc = Cipher.getInstance("AES/CFB8/NoPadding");
				enc.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
				DataInputStream in = new DataInputStream(new CipherInputStream(rawIn, dec));
				OutputStream out = new CipherOutputStream(rawOut, enc);

				byte[] confirmation = new byte[CLIENT_CONFIRMATION.length()];
				in.readFully(confirmation);
				atPiercer.add(new String(confirmation, StandardCharsets.US_ASCII));
				out.write(PIERCER_CONFIRMATION.getBytes(StandardCharsets.US_ASCII));
				new VpnDataPacket("10.4.0.9:161", new byte[] {5, 6, 7}).write(out);
				new VpnConnectionClosePacket("10.4.0.9:161").write(out);
				out.flush();

				// What the client sends: an id byte, then the packet's fields.
				atPiercer.add(in.readUnsignedByte());
				atPiercer.add(in.readUnsignedByte());
				atPiercer.add(FileUtils.readUTF(in));
			} catch(Exception ex) {
				atPiercer.add(ex);
			}
		}, "test-piercer");
		piercer.start();

		protocol = new VpnPiercerProtocol("127.0.0.1", listener.getLocalPort(), KEY);
		protocol.connect();
		assertTrue(protocol.isConnected());

		VpnDataPacket data = (VpnDataPacket) protocol.readPacket();
		assertEquals("10.4.0.9:161", data.address);
		assertArrayEquals(new byte[] {5, 6, 7}, data.data);
		assertEquals("10.4.0.9:161", ((VpnConnectionClosePacket) protocol.readPacket()).address);

		protocol.send(new VpnKeepAlivePacket());
		protocol.send(new VpnConnectionClosePacket("10.4.0.12:2000"));

		assertEquals("solartech3\r\n", poll(atPiercer));
		assertEquals(CLIENT_CONFIRMATION, poll(atPiercer));
		assertEquals(VpnKeepAlivePacket.ID, poll(atPiercer));
		assertEquals(VpnConnectionClosePacket.ID, poll(atPiercer));
		assertEquals("10.4.0.12:2000", poll(atPiercer));
	}

	@Test
	public void aBackupHostGivenOnALaterLookupGetsItsOwnTransport()
	{
		// An organization first saved without a backup gateway, then with one.
		VpnTransport.getTransport(null, "localhost", 7000, null, 0, KEY);
		ArrayList<VpnTransport> t = VpnTransport.getTransport(null, "localhost", 7000, "localhost", 7001, KEY);

		assertEquals(2, t.size());
	}

	private static Object poll(BlockingQueue<Object> q) throws Exception
	{
		Object o = q.poll(5, TimeUnit.SECONDS);
		if(o == null) throw new AssertionError("The piercer got nothing within 5 seconds");
		if(o instanceof Exception) throw (Exception) o;
		return o;
	}
}
