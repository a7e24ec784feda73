package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.SmartZone;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Runs in its own JVM for SmartZoneScenarioJobTest (the SmartZone edition is chosen once per
 * process): starts smartzone.SmartZone with the arguments given, creates a scenario the way the
 * scenario editor hands it to the scenario page, commits it with the page's Commit button, asks
 * the server for the scenario list again and exits with 0 once the page lists the scenario from
 * the server's answer (1 on a timeout).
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

		MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
		scenario.title = TITLE;
		scenario.active = false;
		scenario.rules = new MsgScenarioList.ScenarioRule[0];
		SwingUtilities.invokeAndWait(() -> page.handleNewScenario(scenario));

		AtomicBoolean committed = new AtomicBoolean();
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
			// the object handed to the page above.
			ScenarioBox box = page.scenarioIdToBox.get(scenario.scenarioID);
			if (box != null && box.getPrevMsg() != scenario && TITLE.equals(box.getPrevMsg().title)) {
				System.out.println("SCENARIO STORED " + scenario.scenarioID);
				System.exit(0);
			}
		}
		exit("the scenario did not come back from the server");
	}

	private static void exit(String why)
	{
		System.out.println("FAILED: " + why);
		System.exit(1);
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
