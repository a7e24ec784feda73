package com.seltanex.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Runs the packet round-trip testers of Testing (display driver, librarian, info, events,
 * scheduler) as Testing.main builds them. Each tester reports a packet as "Testing X...failed.";
 * every failure fails this test, except the tests the testers left unwritten (their bodies only
 * return false).
 */
public class TestingTest
{
	private static final Set<String> UNWRITTEN = new TreeSet<>(Arrays.asList(
		"InfoFileManagementPacket", "EventsGraphicsDataPacket", "SchedulerCancellationPacket",
		"SchedulerInformationPacket", "SchedulerInvalidSchedulePacket",
		"SchedulerTerminatedEventPacket", "SchedulerUnterminatedEventPacket"));

	@Test
	public void everyWrittenPacketRoundTrips() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true, "UTF-8"));
		try
		{
			new TestDisplayDriver().runAllTests();
			new TestLibrarian().runAllTests();
			new TestInfo().runAllTests();
			new TestEvents().runAllTests();
			new TestScheduler().runAllTests();
		}
		finally
		{
			System.setOut(stdout);
		}
		String text = report.toString("UTF-8");
		stdout.print(text);

		Set<String> failed = new TreeSet<>();
		for(String part : text.split("Testing "))
		{
			int end = part.indexOf("...");
			if(end > 0 && part.matches("(?s).*(\\.\\.\\.|\n)failed\\.\\s.*"))
				failed.add(part.substring(0, end).replaceFirst("^the ", ""));
		}
		assertEquals(UNWRITTEN, failed);
	}

	/** Rounding to ten places keeps a value that has fewer. */
	@Test
	public void roundDoubleToTenPlaces()
	{
		assertEquals(1.5, com.seltanex.test.utils.NumberUtil.roundDouble(1.5, 10), 1e-12);
	}
}
