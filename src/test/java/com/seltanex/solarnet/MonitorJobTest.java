package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.monitor.ServerDataChanges;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SmartzoneMonitor watchdog run against this server with its --server and --login flags: it
 * trusts the server through solarnet_public_keys.jks, logs in on 2001 and starts the
 * execution-record monitoring session.
 */
public class MonitorJobTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	@Test
	public void watchdogLogsInAndStartsMonitoring() throws Exception
	{
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "com.seltanex.monitor.SmartzoneMonitor",
				"--server=127.0.0.1", "--login=SolarTech:root:" + ServerFixture.ROOT_PASSWORD)
				.directory(ServerFixture.workDir).redirectErrorStream(true).start();
		boolean started = false;
		StringBuilder out = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			long end = System.currentTimeMillis() + 90_000;
			String line;
			while (!started && System.currentTimeMillis() < end && (line = in.readLine()) != null) {
				out.append(line).append('\n');
				assertTrue(out.toString(), !line.contains("Unable to log in"));
				started = line.contains("Making initial request");
			}
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		assertTrue(out.toString(), started);
	}

	@Test
	public void uptimeChangeKeepsZeroMinutes() throws Exception
	{
		// one hour, zero minutes and five seconds
		assertEquals("1:0:5.000s (100.00%)", ServerDataChanges.getTimeSinceStart(3_605_000, 0));
	}

	@Test
	public void failedLoginsLeaveNoOpenConnections() throws Exception
	{
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "com.seltanex.monitor.SmartzoneMonitor",
				"--server=127.0.0.1", "--login=SolarTech:root:wrong-password")
				.directory(ServerFixture.workDir).redirectErrorStream(true).start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			// the monitor tries 16 times in a row, then waits a minute
			int attempts = 0;
			for (String line; attempts < 16 && (line = in.readLine()) != null; )
				if (line.contains("Attempting connection to"))
					attempts++;
			Thread.sleep(3000);
			int sockets = 0;
			for (File fd : new File("/proc/" + p.pid() + "/fd").listFiles())
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:"))
					sockets++;
			assertTrue(sockets + " sockets open after 16 failed logins", sockets <= 2);
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
