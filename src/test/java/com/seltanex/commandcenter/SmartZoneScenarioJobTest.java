package com.seltanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The SmartZone edition's scenario page creates a scenario on the server. The edition is chosen
 * once per process, so the client runs in its own JVM (SmartZoneScenarioDriver) in a working
 * directory made like the README's: no_auto_upgrade and the server's solarnet_public_keys.jks.
 * Needs a display (run under xvfb-run); skipped without one.
 */
public class SmartZoneScenarioJobTest
{
	@Test
	public void scenarioPageCreatesScenario() throws Exception
	{
		runDriver(false, false, "");
	}

	/** A scenario whose first commit could not be sent is sent by the next Commit. */
	@Test
	public void scenarioCommitAfterAFailedSendIsKept() throws Exception
	{
		runDriver(false, true, "");
	}

	/** A scenario saved with a calendar condition whose schedule was never set opens in the editor. */
	@Test
	public void scenarioWithUnsetCalendarOpensInTheEditor() throws Exception
	{
		runDriver(true, false, "");
	}

	/** A scenario deleted before its first commit is not sent as an update by the commit. */
	@Test
	public void scenarioDeletedBeforeCommitIsNotSentAsUpdate() throws Exception
	{
		runDriver(false, false, "delete");
	}

	/** Two scenarios whose titles differ only in case are both listed from the server's answer. */
	@Test
	public void scenariosWithTitlesDifferingInCaseAreBothListed() throws Exception
	{
		runDriver(false, false, "caseTitles");
	}

	/** A stored scenario edited only in its precedence is committed with the new precedence. */
	@Test
	public void scenarioEditedOnlyInPrecedenceIsCommitted() throws Exception
	{
		runDriver(false, false, "precedence");
	}

	/** A jobsite edited only in its title and description is committed with them. */
	@Test
	public void jobsiteEditedOnlyInTitleIsCommitted() throws Exception
	{
		runDriver(false, false, "jobsiteTitle");
	}

	/** An arrow board action opens in the editor showing its stored pattern. */
	@Test
	public void arrowBoardActionShowsItsStoredPattern() throws Exception
	{
		runDriver(false, false, "arrowPattern");
	}

	private static void runDriver(boolean calendarEditor, boolean failedCommit, String job) throws Exception
	{
		assumeTrue("the client needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);

		Class<?> fixture = Class.forName("com.seltanex.solarnet.ServerFixture");
		Method start = fixture.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		Field workDir = fixture.getDeclaredField("workDir");
		workDir.setAccessible(true);
		Field password = fixture.getDeclaredField("ROOT_PASSWORD");
		password.setAccessible(true);

		File dir = Files.createTempDirectory("smartzone-client").toFile();
		new File(dir, "no_auto_upgrade").createNewFile();
		Files.copy(new File((File) workDir.get(null), "solarnet_public_keys.jks").toPath(),
				new File(dir, "solarnet_public_keys.jks").toPath(), StandardCopyOption.REPLACE_EXISTING);

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dclient.test.calendarEditor=" + calendarEditor,
				"-Dclient.test.failedCommit=" + failedCommit, "-Dclient.test.case=" + job,
				SmartZoneScenarioDriver.class.getName(), "--server=127.0.0.1", "--login=SolarTech:root:" + password.get(null));
		pb.directory(dir);
		pb.redirectErrorStream(true);
		File log = new File(dir, "client.log");
		pb.redirectOutput(log);
		Process client = pb.start();
		if (!client.waitFor(150, TimeUnit.SECONDS))
			client.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals("client run (log " + log + "):\n" + tail(out), 0, client.exitValue());
	}

	private static String tail(String s)
	{
		return s.length() > 3000 ? s.substring(s.length() - 3000) : s;
	}
}
