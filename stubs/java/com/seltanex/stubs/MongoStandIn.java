package com.seltanex.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the MongoDB servers of SolarNet (the main, SmartZone and interchange databases):
 * an in-memory MongoDB-protocol server (de.bwaldvogel:mongo-java-server) on the loopback
 * interface or a given address, with the SCRAM-SHA-1 login the SolarNet server performs (mongo-java-server itself
 * has no authentication). Data lives only as long as the process.
 *
 * Usage: java com.seltanex.stubs.MongoStandIn [[address:]port] [user=passwordFile ...]
 * Default 127.0.0.1:27017 (0.0.0.0:27017 listens on every interface, so servers of a pool on
 * other machines can share it); default users: solarnet=solarnet_mongo_password.txt and
 * smartzone=smartzone_mongo_password.txt (where present in the working directory).
 * The server's mongo_servers.txt, mongo_smartzone_servers.txt and mongo_interchange_servers.txt
 * then contain "&lt;address&gt;:&lt;port&gt;".
 */
public class MongoStandIn
{
	/** Starts the stand-in; users maps user name to password. */
	public static MongoServer start(int port, Map<String, String> users)
	{
		return start("127.0.0.1", port, users);
	}

	/** Starts the stand-in on the given address. */
	public static MongoServer start(String address, int port, Map<String, String> users)
	{
		MongoServer server = new MongoServer(new ScramMemoryBackend(users));
		server.bind(address, port);
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		String listen = args.length > 0 ? args[0] : "27017";
		int colon = listen.lastIndexOf(':');
		String address = colon >= 0 ? listen.substring(0, colon) : "127.0.0.1";
		int port = Integer.parseInt(listen.substring(colon + 1));
		Map<String, String> users = new HashMap<>();
		if (args.length > 1) {
			for (int i = 1; i < args.length; i++) {
				String[] p = args[i].split("=", 2);
				users.put(p[0], readPassword(Paths.get(p[1])));
			}
		} else {
			addDefault(users, "solarnet", "solarnet_mongo_password.txt");
			addDefault(users, "smartzone", "smartzone_mongo_password.txt");
		}
		MongoServer server = start(address, port, users);
		System.out.println("MongoDB stand-in listening on " + address + ":" + port + " for users " + users.keySet());
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}

	private static void addDefault(Map<String, String> users, String user, String file) throws Exception
	{
		Path p = Paths.get(file);
		if (Files.exists(p))
			users.put(user, readPassword(p));
	}

	private static String readPassword(Path p) throws Exception
	{
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
	}

	/** The in-memory backend plus the server side of SCRAM-SHA-1 (saslStart / saslContinue). */
	static final class ScramMemoryBackend extends MemoryBackend
	{
		private final Map<String, String> users;
		private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
		private final SecureRandom random = new SecureRandom();

		ScramMemoryBackend(Map<String, String> users)
		{
			this.users = users;
		}

		private static final class Conversation
		{
			String user;
			String clientFirstBare;
			String serverFirst;
			String nonce;
			byte[] saltedPassword;
			boolean verified;
		}

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query)
		{
			try {
				if ("saslStart".equalsIgnoreCase(command))
					return saslStart(channel, query);
				if ("saslContinue".equalsIgnoreCase(command))
					return saslContinue(channel, query);
			} catch (Exception ex) {
				conversations.remove(channel);
				return new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18);
			}
			return super.handleCommand(channel, databaseName, command, query);
		}

		@Override
		public void handleClose(Channel channel)
		{
			conversations.remove(channel);
			super.handleClose(channel);
		}

		private static byte[] payload(Document query)
		{
			Object p = query.get("payload");
			if (p instanceof BinData)
				return ((BinData) p).getData();
			if (p instanceof byte[])
				return (byte[]) p;
			return String.valueOf(p).getBytes(StandardCharsets.UTF_8);
		}

		private static Map<String, String> attributes(String s)
		{
			Map<String, String> m = new HashMap<>();
			for (String part : s.split(",")) {
				int eq = part.indexOf('=');
				if (eq == 1)
					m.put(part.substring(0, 1), part.substring(2));
			}
			return m;
		}

		private Document reply(boolean done, String payload)
		{
			return new Document("conversationId", 1)
					.append("done", done)
					.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
					.append("ok", 1.0);
		}

		private Document saslStart(Channel channel, Document query) throws Exception
		{
			if (!"SCRAM-SHA-1".equals(query.get("mechanism")))
				throw new IllegalArgumentException("unsupported mechanism");
			String clientFirst = new String(payload(query), StandardCharsets.UTF_8);
			String bare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
			Map<String, String> a = attributes(bare);
			Conversation c = new Conversation();
			c.user = a.get("n");
			String password = users.get(c.user);
			if (password == null)
				throw new IllegalArgumentException("unknown user");
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			byte[] snonce = new byte[18];
			random.nextBytes(snonce);
			c.nonce = a.get("r") + Base64.getEncoder().encodeToString(snonce);
			int iterations = 10000;
			c.clientFirstBare = bare;
			c.serverFirst = "r=" + c.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + iterations;
			// MongoDB's SCRAM-SHA-1 uses hex(MD5("user:mongo:password")) as the password.
			String mongoPassword = hex(MessageDigest.getInstance("MD5").digest((c.user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			c.saltedPassword = f.generateSecret(new PBEKeySpec(mongoPassword.toCharArray(), salt, iterations, 160)).getEncoded();
			conversations.put(channel, c);
			return reply(false, c.serverFirst);
		}

		private Document saslContinue(Channel channel, Document query) throws Exception
		{
			Conversation c = conversations.get(channel);
			if (c == null)
				throw new IllegalStateException("no conversation");
			if (c.verified) {
				conversations.remove(channel);
				return reply(true, "");
			}
			String clientFinal = new String(payload(query), StandardCharsets.UTF_8);
			int p = clientFinal.lastIndexOf(",p=");
			String withoutProof = clientFinal.substring(0, p);
			byte[] proof = Base64.getDecoder().decode(clientFinal.substring(p + 3));
			if (!c.nonce.equals(attributes(withoutProof).get("r")))
				throw new IllegalArgumentException("nonce mismatch");
			String authMessage = c.clientFirstBare + "," + c.serverFirst + "," + withoutProof;
			byte[] clientKey = hmac(c.saltedPassword, "Client Key");
			byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
			byte[] clientSignature = hmac(storedKey, authMessage);
			byte[] expected = new byte[clientKey.length];
			for (int i = 0; i < expected.length; i++)
				expected[i] = (byte) (clientKey[i] ^ clientSignature[i]);
			if (!MessageDigest.isEqual(expected, proof))
				throw new IllegalArgumentException("bad password");
			byte[] serverSignature = hmac(hmac(c.saltedPassword, "Server Key"), authMessage);
			c.verified = true;
			return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
		}

		private static byte[] hmac(byte[] key, String data) throws Exception
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		}

		private static String hex(byte[] b)
		{
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x));
			return sb.toString();
		}
	}
}
