package com.seltanex.stubs;

/*
 * Stand-in for an arrow board behind an organization's VPN piercer, for the server's arrow board
 * commands (solarnet.ArrowBoard) without either machine. One process plays both:
 *  - the VPN piercer: it takes the server's links (protocols/vpn/VpnTransport) on a TCP port and
 *    does the handshake VpnPiercerProtocol speaks ("solartech3", a random initialization vector,
 *    the two confirmation strings, AES/CFB8 both ways with the organization's pre-shared key);
 *    then it carries the TCP connections it is asked for (connection initiation, data, close,
 *    keep-alive). A connection that cannot be made is answered with an error packet, code 3.
 *  - the board: on its command port (0xff00) it answers the one-byte commands of ArrowBoard:
 *    0x80 pattern (0..15) and 0x81 intensity (0..10) with 1 when done and 2 when refused, and
 *    the 0x83 probe with 1. After each change it writes its state to the state file.
 * At start the board reports itself once as its tracker does: a message in the "track" collection
 * of the interchange database (serial, address, arrow board state), from which the server's
 * SolarTrak monitor makes the arrow board unit.
 *
 * Usage: java com.seltanex.stubs.ArrowBoardStandIn --key=KEYHEX [--piercer-port=1039]
 *        [--board-port=65280] [--address=127.0.0.1] [--state=/tmp/seltanex-arrowboard.txt]
 *        [--serial=AB-1 --interchange=127.0.0.1:27017 --interchange-password=solarnet_mongo_password.txt]
 * KEYHEX is the organization's pre-shared key (64 hex digits, colons allowed).
 */

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.seltanex.protocols.vpn.VpnConnectionClosePacket;
import com.seltanex.protocols.vpn.VpnConnectionInitiationPacket;
import com.seltanex.protocols.vpn.VpnDataPacket;
import com.seltanex.protocols.vpn.VpnErrorPacket;
import com.seltanex.protocols.vpn.VpnPacket;
import com.seltanex.util.ArrowBoardPatterns;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;

public class ArrowBoardStandIn
{
	private static final byte[] HELLO = "solartech3\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] CLIENT_CONFIRMATION = "Friends, Romans, Countrymen: lend me your ears".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PIERCER_CONFIRMATION = "I come not to praise Caesar but to bury him".getBytes(StandardCharsets.US_ASCII);

	private final byte[] key;
	private final String stateFile;
	private volatile int pattern = 12; // Off
	private volatile int intensity = 10;

	ArrowBoardStandIn(byte[] key, String stateFile)
	{
		this.key = key;
		this.stateFile = stateFile;
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> opt = new HashMap<>();
		for(String a : args)
		{
			int eq = a.indexOf('=');
			if(!a.startsWith("--") || eq < 0) throw new IllegalArgumentException("unknown argument " + a);
			opt.put(a.substring(2, eq), a.substring(eq + 1));
		}
		if(!opt.containsKey("key")) throw new IllegalArgumentException("--key=<64 hex digits> is required");
		String hex = opt.get("key").replaceAll("[:\\s-]", "");
		byte[] key = new byte[hex.length() / 2];
		for(int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		String address = opt.getOrDefault("address", "127.0.0.1");

		ArrowBoardStandIn board = new ArrowBoardStandIn(key, opt.getOrDefault("state", "/tmp/seltanex-arrowboard.txt"));
		board.saveState();
		ServerSocket boardSocket = new ServerSocket(Integer.parseInt(opt.getOrDefault("board-port", "65280")), 16, InetAddress.getByName(address));
		ServerSocket piercerSocket = new ServerSocket(Integer.parseInt(opt.getOrDefault("piercer-port", "1039")), 16, InetAddress.getLoopbackAddress());
		accept(boardSocket, board::serveBoard, "board");
		accept(piercerSocket, board::servePiercerLink, "piercer");
		System.out.println("Arrow board stand-in: piercer on 127.0.0.1:" + piercerSocket.getLocalPort()
				+ ", board on " + address + ":" + boardSocket.getLocalPort() + ", state in " + board.stateFile);
		if(opt.containsKey("interchange"))
			board.report(opt.get("interchange"), opt.getOrDefault("interchange-password", "solarnet_mongo_password.txt"),
					opt.getOrDefault("serial", "AB-1"), address);
	}

	private interface Service
	{
		void serve(Socket s) throws Exception;
	}

	private static void accept(ServerSocket listener, Service service, String name)
	{
		new Thread(() -> {
			while(true)
			{
				try
				{
					Socket s = listener.accept();
					new Thread(() -> {
						try(Socket c = s) { service.serve(c); }
						catch(Exception ex) { System.out.println(name + " connection ended: " + ex); }
					}, name + " " + s.getRemoteSocketAddress()).start();
				}
				catch(IOException ex)
				{
					System.out.println(name + " listener: " + ex);
					return;
				}
			}
		}, name + " listener").start();
	}

	// ---------------------------------------------------------------------------------------------
	// The board
	// ---------------------------------------------------------------------------------------------

	private void serveBoard(Socket s) throws IOException
	{
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		int command;
		while((command = in.read()) != -1)
		{
			int answer = 2;
			if(command == 0x80)
			{
				int p = in.read();
				if(p >= 0 && p <= 15)
				{
					pattern = p;
					answer = 1;
				}
				System.out.println("board: pattern " + p + (answer == 1 ? " set (" + ArrowBoardPatterns.PATTERN_NAMES[p] + ")" : " refused"));
			}
			else if(command == 0x81)
			{
				int i = in.read();
				if(i >= 0 && i <= 10)
				{
					intensity = i;
					answer = 1;
				}
				System.out.println("board: intensity " + i + (answer == 1 ? " set" : " refused"));
			}
			else if(command == 0x83)
			{
				answer = 1;
			}
			if(answer == 1 && command != 0x83) saveState();
			out.write(answer);
			out.flush();
		}
	}

	private synchronized void saveState() throws IOException
	{
		Files.write(Paths.get(stateFile), ("pattern " + pattern + " " + ArrowBoardPatterns.PATTERN_NAMES[pattern] + "\nintensity " + intensity + "\n")
				.getBytes(StandardCharsets.US_ASCII));
	}

	/** The tracker's report of the board, into the interchange database the server copies from. */
	private void report(String server, String passwordFile, String serial, String address) throws IOException
	{
		String[] hp = server.split(":");
		String password = new String(Files.readAllBytes(Paths.get(passwordFile)), StandardCharsets.UTF_8).trim();
		MongoClient client = new MongoClient(new ServerAddress(hp[0], Integer.parseInt(hp[1])),
				MongoCredential.createCredential("solarnet", "interchange", password.toCharArray()), MongoClientOptions.builder().build());
		try
		{
			Document arrowboard = new Document("valid", true).append("arrow", pattern).append("intensity", intensity)
					.append("power", 2).append("lamps", 15).append("has_ems", false);
			client.getDatabase("interchange").getCollection("track").insertOne(new Document("serial", serial)
					.append("address", address).append("timestamp", System.currentTimeMillis() / 1000.0)
					.append("commloss", false).append("disconnect", false).append("pos_valid", false)
					.append("messageboard", false).append("is_arrowboard", true).append("arrowboard", arrowboard));
			System.out.println("reported arrow board " + serial + " at " + address + " to the interchange database on " + server);
		}
		finally
		{
			client.close();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The VPN piercer
	// ---------------------------------------------------------------------------------------------

	private void servePiercerLink(Socket s) throws Exception
	{
		InputStream rawIn = s.getInputStream();
		OutputStream rawOut = s.getOutputStream();
		DataInputStream plain = new DataInputStream(rawIn);
		byte[] hello = new byte[HELLO.length];
		plain.readFully(hello);
		if(!Arrays.equals(hello, HELLO)) throw new IOException("not a piercer client");

		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		rawOut.write(iv);
		rawOut.flush();
		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
		Cipher dec = Cipher.getInstance("AES/CFB8/NoPadding");
		dec.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
		Cipher enc = Cipher.getInstance("AES/CFB8/NoPadding");
		enc.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
		DataInputStream in = new DataInputStream(new CipherInputStream(rawIn, dec));
		OutputStream out = new BufferedOutputStream(new CipherOutputStream(rawOut, enc));

		byte[] confirmation = new byte[CLIENT_CONFIRMATION.length];
		in.readFully(confirmation);
		if(!Arrays.equals(confirmation, CLIENT_CONFIRMATION)) throw new IOException("the client's confirmation does not decrypt: another key?");
		out.write(PIERCER_CONFIRMATION);
		out.flush();
		System.out.println("piercer: link from " + s.getRemoteSocketAddress() + " up");

		Map<String, Socket> tunnels = new ConcurrentHashMap<>();
		try
		{
			int id;
			while((id = in.read()) != -1)
			{
				if(id == 0) continue; // keep-alive
				if(id == 4) break; // cya
				if(id == VpnConnectionInitiationPacket.ID)
					open(new VpnConnectionInitiationPacket(in).address, tunnels, out);
				else if(id == VpnDataPacket.ID)
				{
					VpnDataPacket p = new VpnDataPacket(in);
					Socket t = tunnels.get(p.address);
					if(t != null) t.getOutputStream().write(p.data);
				}
				else if(id == 2)
				{
					Socket t = tunnels.remove(new VpnConnectionClosePacket(in).address);
					if(t != null) t.close();
				}
				else throw new IOException("unknown packet " + id);
			}
		}
		finally
		{
			for(Socket t : tunnels.values()) t.close();
		}
	}

	/** Opens the tunnelled connection to "host:port" and answers with the initiation or an error. */
	private void open(String address, Map<String, Socket> tunnels, OutputStream out) throws IOException
	{
		if(address.startsWith("udp:")) return; // a datagram listening request: no datagrams here
		int colon = address.lastIndexOf(':');
		Socket t = new Socket();
		try
		{
			t.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 10000);
		}
		catch(IOException ex)
		{
			t.close();
			VpnErrorPacket e = new VpnErrorPacket();
			e.code = 3;
			e.address = address;
			e.description = String.valueOf(ex.getMessage());
			send(out, e);
			System.out.println("piercer: " + address + ": " + ex.getMessage());
			return;
		}
		tunnels.put(address, t);
		send(out, new VpnConnectionInitiationPacket(address));
		new Thread(() -> {
			byte[] buf = new byte[4096];
			try
			{
				int n;
				while((n = t.getInputStream().read(buf)) > 0)
					send(out, new VpnDataPacket(address, Arrays.copyOf(buf, n)));
			}
			catch(IOException ex)
			{
				// closed from the server's side
			}
			try
			{
				if(tunnels.remove(address, t)) send(out, new VpnConnectionClosePacket(address));
			}
			catch(IOException ex)
			{
				// the link is gone
			}
		}, "tunnel " + address).start();
	}

	private static void send(OutputStream out, VpnPacket p) throws IOException
	{
		synchronized(out)
		{
			p.write(out);
			out.flush();
		}
	}
}
