package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.smartzone.SmartZone;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Runs in its own JVM for SmartZoneSensorJobTest: starts smartzone.SmartZone with the first two
 * arguments, and on the Sensors page makes an "Average" sensor group named by the third argument
 * from the data sources named by the others, in the virtual sensor dialog (Configure Sensors, New
 * Sensor, Save). Exits with 0 once Save is pressed (1 on a timeout).
 */
public class SmartZoneSensorGroupDriver
{
	public static void main(String[] args) throws Exception
	{
		SmartZone.main(Arrays.copyOf(args, 2));
		List<String> members = Arrays.asList(args).subList(3, args.length);
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			SmartZoneSensorsPage page = CommandCenter.frame == null ? null : find(CommandCenter.frame, SmartZoneSensorsPage.class);
			if (page == null)
				continue;
			AtomicReference<String> saved = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> page.configureVirtualSensors(null));
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> saved.set(makeGroup(args[2], members)));
			if (saved.get() != null) {
				System.out.println("GROUP SAVED " + saved.get());
				Thread.sleep(2000);
				System.exit(0);
			}
		}
		System.out.println("FAILED: the sources did not reach the virtual sensor dialog");
		System.exit(1);
	}

	/** In the open dialog: New Sensor, the name, Average, the members selected, Save. */
	private static String makeGroup(String name, List<String> members)
	{
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing() || !"Sensor Configuration".equals(((Dialog) w).getTitle()))
				continue;
			JList<?> list = find(w, JList.class, 1); // the edit card's list of all sources
			ListModel<?> model = list.getModel();
			ArrayList<Integer> picked = new ArrayList<>();
			for (int i = 0; i < model.getSize(); i++)
				if (members.contains(((ItsSource) model.getElementAt(i)).name))
					picked.add(i);
			if (picked.size() < members.size())
				return null;
			click(w, "New Sensor");
			find(w, JComboBox.class).setSelectedItem("Average");
			list.setSelectedIndices(picked.stream().mapToInt(Integer::intValue).toArray());
			find(w, JTextField.class).setText(name);
			return click(w, "Save") ? list.getSelectedValuesList().toString() : null;
		}
		return null;
	}

	private static <T> T find(Container c, Class<T> type)
	{
		return find(c, type, 0);
	}

	/** The skip+1-th component of the type, depth first. */
	private static <T> T find(Container c, Class<T> type, int skip)
	{
		ArrayList<T> found = new ArrayList<>();
		collect(c, type, found);
		return found.size() > skip ? found.get(skip) : null;
	}

	private static <T> void collect(Container c, Class<T> type, List<T> found)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				collect((Container) k, type, found);
		}
	}

	private static boolean click(Container c, String text)
	{
		ArrayList<AbstractButton> buttons = new ArrayList<>();
		collect(c, AbstractButton.class, buttons);
		for (AbstractButton b : buttons) {
			if (text.equals(b.getText()) && b.isEnabled()) {
				b.doClick();
				return true;
			}
		}
		return false;
	}
}
