package com.seltanex.commandcenter;

import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.smartzone.SmartZone;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Runs in its own JVM for SmartZoneScenarioJobTest (the SmartZone edition is chosen once per
 * process): starts smartzone.SmartZone with the arguments given, creates a scenario the way the
 * scenario editor hands it to the scenario page, commits it with the page's Commit button, asks
 * the server for the scenario list again and exits with 0 once the page lists the scenario from
 * the server's answer (1 on a timeout). With -Dclient.test.failedCommit=true a first commit's send
 * fails before that. With -Dclient.test.calendarEditor=true it instead opens a
 * scenario in the scenario editor (see openCalendarScenario).
 */
public class SmartZoneScenarioDriver
{
	static final String TITLE = "client test scenario";

	public static void main(String[] args) throws Exception
	{
		SmartZone.main(args);
		long end = System.currentTimeMillis() + 90_000;

		CommandCenter cc = null;
		while (System.currentTimeMillis() < end) {
			cc = CommandCenter.getCommandCenter();
			if (cc != null && cc.scenarioPage != null && cc.solarnetAccount != null)
				break;
			Thread.sleep(200);
		}
		if (cc == null || cc.scenarioPage == null)
			exit("the scenario page did not appear");
		ScenarioPage page = cc.scenarioPage;
		if (Boolean.getBoolean("client.test.calendarEditor"))
			openCalendarScenario(page);
		if (!System.getProperty("client.test.case", "").isEmpty())
			runCase(page, System.getProperty("client.test.case"));

		MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
		scenario.title = Boolean.getBoolean("client.test.failedCommit") ? TITLE + " sent again" : TITLE;
		scenario.active = false;
		scenario.rules = new MsgScenarioList.ScenarioRule[0];
		SwingUtilities.invokeAndWait(() -> page.handleNewScenario(scenario));

		AtomicBoolean committed = new AtomicBoolean();
		if (Boolean.getBoolean("client.test.failedCommit")) {
			// A first commit whose send fails (no control connection): the scenario stays pending.
			CommandCenter client = cc;
			com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol control = client.solarnetControlProtocol;
			client.solarnetControlProtocol = null;
			SwingUtilities.invokeAndWait(() -> committed.set(click(page, "Commit")));
			client.solarnetControlProtocol = control;
		}
		SwingUtilities.invokeAndWait(() -> committed.set(click(page, "Commit")));
		if (!committed.get())
			exit("no Commit button");

		// Ask again: the page is rebuilt from the server's list.
		MsgScenarioList query = new MsgScenarioList();
		query.query = true;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			CommandCenter.sendControlMessage(query);
			Thread.sleep(1000);
			// A box built from the server's list holds the server's copy of the scenario, not
			// the object handed to the page above (the box copies the message but keeps its rules).
			ScenarioBox box = page.scenarioIdToBox.get(scenario.scenarioID);
			if (box != null && box.getPrevMsg().rules != scenario.rules && scenario.title.equals(box.getPrevMsg().title)) {
				System.out.println("SCENARIO STORED " + scenario.scenarioID);
				System.exit(0);
			}
		}
		exit("the scenario did not come back from the server");
	}

	/** Runs the page job named by -Dclient.test.case and exits with 0 if the page did it right. */
	private static void runCase(ScenarioPage page, String job) throws Exception
	{
		MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
		scenario.title = TITLE + " " + job;
		scenario.active = false;
		scenario.rules = new MsgScenarioList.ScenarioRule[0];
		SwingUtilities.invokeAndWait(() -> page.handleNewScenario(scenario));
		if (job.equals("delete")) {
			// Deleted before its first commit: the commit sends its delete and no update of it.
			SwingUtilities.invokeAndWait(() -> page.scenarioDeleted(page.scenarioIdToBox.get(scenario.scenarioID), scenario));
			MsgScenarioList sent = (MsgScenarioList) commitSent(page, page);
			for (MsgScenarioList.ScenarioMsg s : sent.updates)
				if (s.scenarioID.equals(scenario.scenarioID))
					exit("the deleted scenario was sent as an update too");
		}
		if (job.equals("caseTitles")) {
			// Two scenarios whose titles differ only in case both come back from the server.
			MsgScenarioList.ScenarioMsg upper = new MsgScenarioList.ScenarioMsg(scenario);
			upper.title = scenario.title.toUpperCase();
			upper.scenarioID = null;
			SwingUtilities.invokeAndWait(() -> page.handleNewScenario(upper));
			commitSent(page, page);
			awaitFromServer(page, scenario, upper);
		}
		if (job.equals("precedence")) {
			// A stored scenario edited only in its precedence is committed with the new one.
			commitSent(page, page);
			awaitFromServer(page, scenario);
			ScenarioBox box = page.scenarioIdToBox.get(scenario.scenarioID);
			MsgScenarioList.ScenarioMsg edited = new MsgScenarioList.ScenarioMsg(box.getPrevMsg());
			edited.currentPrecedence = MsgScenarioList.ScenarioMsg.LOWER_LIMIT_PRECEDENCE;
			SwingUtilities.invokeAndWait(() -> page.scenarioUpdated(edited, box));
			MsgScenarioList sent = (MsgScenarioList) commitSent(page, page);
			if (sent.updates.length != 1 || sent.updates[0].currentPrecedence != edited.currentPrecedence)
				exit("the edit was not committed");
		}
		if (job.equals("arrowPattern")) {
			// An arrow board action stored with pattern 3 shows pattern 3 in the editor.
			MsgScenarioList.ScenarioAction arrow = new MsgScenarioList.ScenarioAction();
			arrow.type = MsgScenarioList.ScenarioAction.ARROWBOARD;
			arrow.target = arrow.targetName = "client test arrow board";
			arrow.pattern = 3;
			MsgScenarioList.ScenarioRule rule = new MsgScenarioList.ScenarioRule();
			rule.sources = new MsgScenarioList.ScenarioCondition[0];
			rule.actions = new MsgScenarioList.ScenarioAction[] {arrow};
			MsgScenarioList.ScenarioMsg stored = new MsgScenarioList.ScenarioMsg(scenario);
			stored.rules = new MsgScenarioList.ScenarioRule[] {rule};
			MsgItsDataSources sources = new MsgItsDataSources();
			sources.sources = new MsgItsDataSources.ItsSource[0];
			MsgJobsiteList none = new MsgJobsiteList();
			none.jobsites = new MsgJobsiteList.JobsiteMsg[0];
			for (int i = 0; i < 300 && (page.cs.accountsPage == null || page.cs.accountsPage.getUserList() == null); i++)
				Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> new ScenarioEditorWindow(sources, stored, s -> {}, page, none,
					CommandCenter.getSolarnetLibrarianProtocol(), page.cs));
			AtomicReference<ArrowBoardPanel> shown = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (shown.get() == null)
						shown.set(find(w, ArrowBoardPanel.class));
			});
			if (shown.get() == null || shown.get().getPattern() != 3)
				exit("the editor shows pattern " + (shown.get() == null ? "none" : shown.get().getPattern()));
		}
		if (job.equals("jobsiteTitle")) {
			// A stored jobsite edited only in its title and description is committed with them.
			JobsitesPage jobsites = page.cs.jobsitesPage;
			MsgJobsiteList.JobsiteMsg jobsite = new MsgJobsiteList.JobsiteMsg();
			jobsite.title = scenario.title;
			jobsite.description = "before";
			jobsite.sensors = jobsite.messageBoards = jobsite.arrowBoards = jobsite.rsts = jobsite.cameras = new String[0];
			SwingUtilities.invokeAndWait(() -> jobsites.handleNewJobsite(jobsite));
			commitSent(page, jobsites);
			MsgJobsiteList.JobsiteMsg edited = new MsgJobsiteList.JobsiteMsg();
			edited.title = jobsite.title + " renamed";
			edited.description = "after";
			edited.sensors = edited.messageBoards = edited.arrowBoards = edited.rsts = edited.cameras = jobsite.cameras;
			SwingUtilities.invokeAndWait(() -> jobsites.jobsiteUpdated(edited, jobsites.jobsiteIdToBox.get(jobsite.jobsiteID), jobsite));
			MsgJobsiteList sent = (MsgJobsiteList) commitSent(page, jobsites);
			if (sent.updates.length != 1 || !sent.updates[0].title.equals(edited.title) || !sent.updates[0].description.equals("after"))
				exit("the edit was not committed");
		}
		System.exit(0);
	}

	/** Asks the server for the list until the page shows the server's copy of each scenario; exits 1 on a timeout. */
	private static void awaitFromServer(ScenarioPage page, MsgScenarioList.ScenarioMsg... scenarios) throws Exception
	{
		MsgScenarioList query = new MsgScenarioList();
		query.query = true;
		for (int i = 0; i < 30; i++) {
			CommandCenter.sendControlMessage(query);
			Thread.sleep(1000);
			int found = 0;
			for (MsgScenarioList.ScenarioMsg s : scenarios) {
				ScenarioBox box = page.scenarioIdToBox.get(s.scenarioID);
				if (box != null && box.getPrevMsg().rules != s.rules && s.title.equals(box.getPrevMsg().title)
						&& s.currentPrecedence == box.getPrevMsg().currentPrecedence)
					found++;
			}
			if (found == scenarios.length)
				return;
		}
		exit("the page does not show the server's copy of each scenario");
	}

	/** Presses the Commit button of the page and returns the message it sent; exits 1 without one. */
	private static SolarNetControlMessage commitSent(ScenarioPage page, Container commitPage) throws Exception
	{
		SolarNetControlProtocol control = page.cs.solarnetControlProtocol;
		AtomicReference<SolarNetControlMessage> sent = new AtomicReference<>();
		page.cs.solarnetControlProtocol = new SolarNetControlProtocol(null, 0) {
			public void sendMessage(SolarNetControlMessage m) throws IOException { sent.set(m); control.sendMessage(m); }
		};
		SwingUtilities.invokeAndWait(() -> click(commitPage, "Commit"));
		page.cs.solarnetControlProtocol = control;
		if (sent.get() == null)
			exit("nothing was committed");
		return sent.get();
	}

	/** Opens in the editor a scenario whose calendar condition has no schedule (no cal entry); exits. */
	private static void openCalendarScenario(ScenarioPage page) throws Exception
	{
		MsgItsDataSources sources = new MsgItsDataSources();
		MsgItsDataSources.ItsSource calendar = new MsgItsDataSources.ItsSource();
		calendar.id = "client-test-calendar";
		calendar.name = "Calendar";
		calendar.readingType = MsgItsDataSources.ItsSource.CALENDAR;
		sources.sources = new MsgItsDataSources.ItsSource[] {calendar};
		MsgScenarioList.ScenarioCondition condition = new MsgScenarioList.ScenarioCondition();
		condition.source = new MsgScenarioList.ScenarioSource();
		condition.source.sourceID = calendar.id;
		condition.source.type = calendar.readingType;
		MsgScenarioList.ScenarioRule rule = new MsgScenarioList.ScenarioRule();
		rule.sources = new MsgScenarioList.ScenarioCondition[] {condition};
		rule.actions = new MsgScenarioList.ScenarioAction[0];
		MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
		scenario.title = TITLE;
		scenario.rules = new MsgScenarioList.ScenarioRule[] {rule};
		MsgJobsiteList jobsites = new MsgJobsiteList();
		jobsites.jobsites = new MsgJobsiteList.JobsiteMsg[0];
		// The editor offers the organization's users as email targets: wait until they are in.
		for (int i = 0; i < 300 && (page.cs.accountsPage == null || page.cs.accountsPage.getUserList() == null); i++)
			Thread.sleep(200);
		try {
			SwingUtilities.invokeAndWait(() -> new ScenarioEditorWindow(sources, scenario, s -> {}, page, jobsites,
					CommandCenter.getSolarnetLibrarianProtocol(), page.cs));
		} catch (java.lang.reflect.InvocationTargetException ex) {
			ex.getCause().printStackTrace(System.out);
			exit("the scenario did not open in the editor");
		}
		System.out.println("SCENARIO OPENED");
		System.exit(0);
	}

	private static void exit(String why)
	{
		System.out.println("FAILED: " + why);
		System.exit(1);
	}

	private static <T> T find(Container c, Class<T> type)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static boolean click(Container c, String text)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) && k.isEnabled()) {
				((AbstractButton) k).doClick();
				return true;
			}
			if (k instanceof Container && click((Container) k, text))
				return true;
		}
		return false;
	}
}
