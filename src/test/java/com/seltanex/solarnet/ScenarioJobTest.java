package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecordsMonitoring;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An ITS scenario: a rule whose condition is the calendar (daily, all day) and whose action is an
 * e-mail. The server's SmartZone loop (once a minute) evaluates it; the execution record reaches a
 * client registered for execution-record monitoring, and the mail reaches the SMTP server on
 * localhost:25 (when the test could open that port).
 */
public class ScenarioJobTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerFixture.start();
	}

	@Test
	public void calendarScenarioSendsItsMailAndLeavesARecord() throws Exception
	{
		try (SolarNetTestClient root = new SolarNetTestClient("SolarTech", "root", ServerFixture.ROOT_PASSWORD)) {
			assertTrue(root.login.explanation, root.login.success);
			root.send(new MsgExecutionRecordsMonitoring());

			MsgScenarioList.CalendarEntry allDay = new MsgScenarioList.CalendarEntry();
			allDay.dateType = MsgScenarioList.CalendarEntry.DAILY;
			allDay.timeType = MsgScenarioList.CalendarEntry.FROMTIME;
			allDay.startTime = "12:00:AM:UTC";
			allDay.stopTime = "11:59:PM:UTC";

			MsgScenarioList.ScenarioSource calendar = new MsgScenarioList.ScenarioSource();
			calendar.type = 2;
			calendar.sourceID = "Calendar";
			calendar.name = "Calendar";

			MsgScenarioList.ScenarioCondition condition = new MsgScenarioList.ScenarioCondition();
			condition.id = "condition-1";
			condition.source = calendar;
			condition.cal = allDay;

			MsgScenarioList.ScenarioAction mail = new MsgScenarioList.ScenarioAction();
			mail.id = "action-1";
			mail.type = MsgScenarioList.ScenarioAction.EMAIL;
			mail.target = "crew@mailer.example";
			mail.subject = "Work zone open";
			mail.message = "The work zone schedule has started.";

			MsgScenarioList.ScenarioRule rule = new MsgScenarioList.ScenarioRule();
			rule.sources = new MsgScenarioList.ScenarioCondition[] { condition };
			rule.actions = new MsgScenarioList.ScenarioAction[] { mail };

			MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
			scenario.scenarioID = "scenario-calendar-mail";
			scenario.title = "Daily crew mail";
			scenario.active = true;
			scenario.rules = new MsgScenarioList.ScenarioRule[] { rule };

			MsgScenarioList list = new MsgScenarioList();
			list.updates = new MsgScenarioList.ScenarioMsg[] { scenario };
			root.send(list);

			ExecutionRecord record = null;
			long end = System.currentTimeMillis() + 150_000;
			while (record == null && System.currentTimeMillis() < end) {
				ExecutionRecord r = root.next(MsgExecutionRecord.class, end - System.currentTimeMillis()).executionRecord;
				if (r != null && "scenario-calendar-mail".equals(r.scenarioID))
					record = r;
			}
			assertEquals("Daily crew mail", record.scenarioName);
			assertEquals(1, record.emailResults.size());
			assertEquals("crew@mailer.example", record.emailResults.get(0).address);

			if (ServerFixture.mail != null) {
				assertTrue(record.emailResults.get(0).error, record.emailResults.get(0).success);
				MimeMessage[] got = ServerFixture.mail.getReceivedMessages();
				boolean found = false;
				for (MimeMessage m : got)
					found |= "Notification: Work zone open".equals(m.getSubject());
				assertTrue("the scenario's mail did not arrive", found);
			}
		}
	}
}
