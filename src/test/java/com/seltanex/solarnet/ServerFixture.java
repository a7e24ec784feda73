package com.seltanex.solarnet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.seltanex.stubs.MongoStandIn;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SolarNet server once per test JVM the way the README's run step does: a work
 * directory with the files the server reads (Mongo server lists and passwords, keystores made by
 * keytool), the MongoDB stand-in on loopback, an SMTP server (GreenMail) on localhost:25 when that
 * port can be had, and then "SolarNetServer --test --init &lt;password&gt;" as its own process in
 * that directory. Tests then talk to the server on its ports.
 */
final class ServerFixture
{
	static final String ROOT_PASSWORD = "test-root-password";
	static final String KEYSTORE_PASSWORD = "keystore-pw";
	static final String TRUSTSTORE_PASSWORD = "truststore-pw";

	static File workDir;
	static MongoServer mongo;
	static GreenMail mail;
	private static Process server;

	private ServerFixture()
	{
	}

	static synchronized void start() throws Exception
	{
		if (server != null && server.isAlive())
			return;
		// The server's ports are fixed (2001-2015); another server on this machine would answer instead.
		try (Socket s = new Socket("127.0.0.1", 2014)) {
			throw new IllegalStateException("another SolarNet server already listens on 127.0.0.1:2014");
		} catch (IOException free) {
		}
		workDir = Files.createTempDirectory("solarnet-server").toFile();
		int mongoPort = freePort();

		write("solarnet_mongo_password.txt", "solarnet-db-pw\n");
		write("smartzone_mongo_password.txt", "smartzone-db-pw\n");
		write("mongo_servers.txt", "127.0.0.1:" + mongoPort + "\n");
		write("mongo_smartzone_servers.txt", "127.0.0.1:" + mongoPort + "\n");
		write("mongo_interchange_servers.txt", "127.0.0.1:" + mongoPort + "\n");
		write("canonical_hostname.txt", "127.0.0.1\n");
		makeKeystores();
		// Clients of this JVM trust the server the way the desktop client does: through
		// solarnet_public_keys.jks (default SSL context, made on first use).
		System.setProperty("javax.net.ssl.trustStore", new File(workDir, "solarnet_public_keys.jks").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", TRUSTSTORE_PASSWORD);

		Map<String, String> users = new HashMap<>();
		users.put("solarnet", "solarnet-db-pw");
		users.put("smartzone", "smartzone-db-pw");
		mongo = MongoStandIn.start(mongoPort, users);

		try {
			mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
		} catch (Exception ex) {
			mail = null; // port 25 needs root; mail jobs are then not checked
		}

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		ProcessBuilder pb = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.util.concurrent.atomic=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				"com.seltanex.solarnet.SolarNetServer", "--test", "--init", ROOT_PASSWORD);
		pb.directory(workDir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(workDir, "server.log"));
		server = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(ServerFixture::stop));

		// Ready when the diagnostics port answers.
		long end = System.currentTimeMillis() + 180_000;
		while (System.currentTimeMillis() < end) {
			if (!server.isAlive())
				throw new IllegalStateException("the server ended; see " + new File(workDir, "server.log"));
			try (Socket s = new Socket("127.0.0.1", 2014)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(500);
			}
		}
		throw new IllegalStateException("the server did not start within 3 minutes");
	}

	static synchronized void stop()
	{
		if (server != null) {
			server.destroy();
			try {
				server.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignore) {
			}
			server = null;
		}
		if (mail != null)
			mail.stop();
		if (mongo != null)
			mongo.shutdownNow();
	}

	private static void write(String name, String text) throws IOException
	{
		Files.write(new File(workDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The README's keytool commands. */
	private static void makeKeystores() throws Exception
	{
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		keytool(keytool, "-genkeypair", "-alias", "solarnet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-keystore", "solarnet_server_keystore.jks", "-storetype", "JKS",
				"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
		keytool(keytool, "-exportcert", "-alias", "solarnet", "-keystore", "solarnet_server_keystore.jks",
				"-storepass", KEYSTORE_PASSWORD, "-file", "solarnet_server.crt");
		keytool(keytool, "-importcert", "-noprompt", "-alias", "solarnet", "-file", "solarnet_server.crt",
				"-keystore", "truststore.ts", "-storetype", "JKS", "-storepass", TRUSTSTORE_PASSWORD);
		keytool(keytool, "-importcert", "-noprompt", "-alias", "solarnet", "-file", "solarnet_server.crt",
				"-keystore", "solarnet_public_keys.jks", "-storetype", "JKS", "-storepass", TRUSTSTORE_PASSWORD);
		// read without trimming by the server: no newline
		write("solarnet_server_keystore.password", KEYSTORE_PASSWORD);
		write("truststore.password", TRUSTSTORE_PASSWORD);
	}

	private static void keytool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
	}
}
