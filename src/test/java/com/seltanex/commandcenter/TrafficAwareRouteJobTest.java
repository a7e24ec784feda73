package com.seltanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.trafficservice.server.TrafficServiceClientFactory;
import com.seltanex.util.GsonFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdatepicker.impl.JDatePickerImpl;
import org.junit.Test;

/**
 * A HERE traffic-aware route sensor added on the SmartZone map page: the server's provider list
 * makes TrafficServiceComponent build TrafficAwareRouteServiceProvider through the factory; picking
 * a day in its "Start on" and "Stop after" pickers marks the sensor unsaved (Commit enabled) and
 * Commit sends both dates. No server: the client is a CommandCenter shell (no constructor run)
 * whose control protocol records what is sent. Needs a display (xvfb-run); skipped without one.
 */
public class TrafficAwareRouteJobTest
{
	@Test
	public void pickedStartAndStopDatesAreCommittedWithTheSensor() throws Exception
	{
		assumeTrue("the map page needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);
		List<SolarNetControlMessage> sent = new ArrayList<>();
		CommandCenter saved = CommandCenter.controlCenter;
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		CommandCenter.controlCenter = (CommandCenter) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CommandCenter.class);
		CommandCenter.controlCenter.solarnetControlProtocol = new SolarNetControlProtocol(null, 0) {
			@Override public void sendMessage(SolarNetControlMessage m) { sent.add(m); }
		};
		try {
			SmartZoneMapPage[] page = new SmartZoneMapPage[1];
			SwingUtilities.invokeAndWait(() -> page[0] = new SmartZoneMapPage(null, null, null));
			SwingUtilities.invokeAndWait(() -> button(page[0], "Add Traffic Service Sensor").doClick());
			flush();
			assertTrue(((MsgTrafficServiceSensor) sent.get(0)).fetchProviders);

			// The server's answer to fetchProviders (as TrafficServiceClientManager builds it), via JSON.
			MsgTrafficServiceSensor answer = new MsgTrafficServiceSensor();
			answer.providerMap = new HashMap<>();
			answer.providerMap.put("HTAR", TrafficServiceClientFactory.getInstance("HTAR").getClientInfo());
			String json = GsonFactory.getDefaultInstance().toJson(answer);
			page[0].trafficServiceMessage(GsonFactory.getDefaultInstance().fromJson(json, MsgTrafficServiceSensor.class));
			flush();

			TrafficServiceComponent sensor = (TrafficServiceComponent) find(page[0], c -> c instanceof TrafficServiceComponent);
			assertTrue(sensor.getTrafficServiceProvider() instanceof TrafficAwareRouteServiceProvider);
			AbstractButton commit = button(page[0], "Commit Traffic Service Changes");
			assertFalse(sensor.getTrafficServiceProvider().hasUnsavedChanges());
			assertFalse(commit.isEnabled());

			SwingUtilities.invokeAndWait(() -> {
				clickThe15th(picker(sensor, "Start on"), 2031, 4);
				clickThe15th(picker(sensor, "Stop after"), 2031, 5);
			});
			flush();
			assertTrue(sensor.getTrafficServiceProvider().hasUnsavedChanges());
			assertTrue(commit.isEnabled());

			SwingUtilities.invokeAndWait(commit::doClick);
			TrafficServiceSensorPayload update = ((MsgTrafficServiceSensor) sent.get(sent.size() - 1)).updates[0];
			assertEquals("HTAR", update.serviceProviderId);
			assertEquals("2031-05-15", update.startDateYMD);
			assertEquals("2031-06-15", update.endDateYMD);
		} finally {
			CommandCenter.controlCenter = saved;
		}
	}

	@Test
	public void restoredSensorKeepsItsPositionAlongTheRoute() throws Exception
	{
		assumeTrue("the map page needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);
		CommandCenter saved = CommandCenter.controlCenter;
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		CommandCenter.controlCenter = (CommandCenter) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CommandCenter.class);
		CommandCenter.controlCenter.solarnetControlProtocol = new SolarNetControlProtocol(null, 0) {
			@Override public void sendMessage(SolarNetControlMessage m) { }
		};
		try {
			SmartZoneMapPage[] page = new SmartZoneMapPage[1];
			SwingUtilities.invokeAndWait(() -> page[0] = new SmartZoneMapPage(null, null, null));

			// A saved sensor 40 percent along its route, as the server lists it.
			TrafficServiceSensorPayload stored = new TrafficServiceSensorPayload();
			stored.id = "route-1";
			stored.serviceProviderId = "HTAR";
			stored.clientInfo = TrafficServiceClientFactory.getInstance("HTAR").getClientInfo();
			stored.sensorName = "Main St";
			stored.readingType = 17;
			stored.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(0, 0);
			stored.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(0, 1);
			stored.positionOffsetPercent = 40.0;
			MsgTrafficServiceSensor list = new MsgTrafficServiceSensor();
			list.instances = new TrafficServiceSensorPayload[] {stored};
			page[0].trafficServiceMessage(list);
			flush();

			// The service's first answer for it: the route from start to end.
			MsgTrafficServiceSensor answer = new MsgTrafficServiceSensor();
			answer.servicePayload = new TrafficServiceSensorPayload();
			answer.servicePayload.id = "route-1";
			answer.servicePayload.responseData = new TrafficServiceSensorPayload.ResponseData();
			answer.servicePayload.responseData.readingTimeMillis = System.currentTimeMillis();
			answer.servicePayload.responseData.travelTime = 60.0;
			answer.servicePayload.responseData.polyline = new ArrayList<>();
			answer.servicePayload.responseData.polyline.add(new TrafficServiceSensorPayload.TSSPGeoPosition(0, 0));
			answer.servicePayload.responseData.polyline.add(new TrafficServiceSensorPayload.TSSPGeoPosition(0, 1));
			SwingUtilities.invokeAndWait(() -> page[0].trafficServiceMessage(answer));
			flush();

			TrafficServiceComponent sensor = (TrafficServiceComponent) find(page[0], c -> c instanceof TrafficServiceComponent);
			assertEquals(0.4, ((TrafficAwareRouteServiceProvider) sensor.getTrafficServiceProvider()).getNominalPosition().getLongitude(), 0.01);
		} finally {
			CommandCenter.controlCenter = saved;
		}
	}

	/** Turns the picker's calendar to the month and presses on its 15th (always in week row 2). */
	private static void clickThe15th(JDatePickerImpl picker, int year, int month)
	{
		picker.getModel().setDate(year, month, 1);
		JTable days = (JTable) find((Container) picker.getJDateInstantPanel(), c -> c instanceof JTable);
		int col = 0;
		while (!Integer.valueOf(15).equals(days.getValueAt(2, col)))
			col++;
		Rectangle cell = days.getCellRect(2, col, true);
		MouseEvent press = new MouseEvent(days, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, (int) cell.getCenterX(), (int) cell.getCenterY(), 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : days.getMouseListeners())
			l.mousePressed(press);
	}

	private static JDatePickerImpl picker(Container root, String label)
	{
		Component l = find(root, c -> c instanceof JLabel && label.equals(((JLabel) c).getText()));
		return (JDatePickerImpl) find(l.getParent(), c -> c instanceof JDatePickerImpl);
	}

	private static AbstractButton button(Container root, String text)
	{
		return (AbstractButton) find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	private static Component find(Container root, Predicate<Component> p)
	{
		for (Component c : root.getComponents()) {
			Component hit = p.test(c) ? c : c instanceof Container ? find((Container) c, p) : null;
			if (hit != null)
				return hit;
		}
		return null;
	}

	private static void flush() throws Exception
	{
		for (int i = 0; i < 6; i++)
			SwingUtilities.invokeAndWait(() -> {});
	}
}
