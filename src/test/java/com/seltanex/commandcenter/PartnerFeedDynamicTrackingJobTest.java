package com.seltanex.commandcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.seltanex.partnerfeed.DynamicTrackingAlertHistoryDto;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A dynamic tracking partner feed on the SmartZone map page: the factory knows the provider
 * without offering it for a new feed, and a refresh with a tracked position puts the unit on the
 * map, a refresh without one takes it off again. Needs a display (run under xvfb-run); skipped
 * without one.
 */
public class PartnerFeedDynamicTrackingJobTest
{
	@Test
	public void refreshShowsAndRemovesTheTrackedUnitOnTheMap() throws Exception
	{
		assumeTrue("the map page needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);

		// Only the incident provider is offered for a new partner feed.
		assertArrayEquals(new String[] {"Incident"}, PartnerFeedProviderFactory.getAvailableProviderNames());

		SmartZoneMapPage[] page = new SmartZoneMapPage[1];
		PartnerFeedComponent[] feed = new PartnerFeedComponent[1];
		PartnerFeedDynamicTrackingProvider[] provider = new PartnerFeedDynamicTrackingProvider[1];
		MsgScenarioList.DynamicTrackingAlert alert = new MsgScenarioList.DynamicTrackingAlert();
		alert.name = "tracked truck";
		SwingUtilities.invokeAndWait(() -> {
			page[0] = new SmartZoneMapPage(null, null, null);
			feed[0] = new PartnerFeedComponent(page[0]);
			// Registered through the factory's class-name list: an unknown name would throw, this
			// one comes back null because it cannot be made without its instance data.
			assertNull(PartnerFeedProviderFactory.getInstance("Dynamic Tracking", feed[0]));
			provider[0] = new PartnerFeedDynamicTrackingProvider(feed[0], alert);
		});

		// The server's answer to the provider's refresh request, handed over as doRefresh does.
		DynamicTrackingAlertHistoryDto history = new DynamicTrackingAlertHistoryDto();
		history.nominalPosition = new DtoGeoPosition(32.78, -96.80);
		history.exitVector = new DtoGeoPosition(0.001, 0.0);
		provider[0].setRefresh(history);
		flushEventQueue();

		Component unit = provider[0].getSmartZoneMapComponent();
		assertNotNull(unit);
		assertSame(page[0].mapKit.getMainMap(), unit.getParent());
		assertEquals(-96.80, provider[0].getNominalPosition().getLongitude(), 1e-9);

		history = new DynamicTrackingAlertHistoryDto();
		provider[0].setRefresh(history);
		flushEventQueue();

		assertNull(provider[0].getSmartZoneMapComponent());
		assertFalse(page[0].getPartnerFeedInstances().contains(provider[0]));
		assertNull(unit.getParent());
	}

	@Test
	public void cancelledResetKeepsTheIncidentOnTheMap() throws Exception
	{
		assumeTrue("the map page needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);

		PartnerFeedInstancePayload saved = new PartnerFeedInstancePayload();
		saved.id = "incident-1";
		saved.providerName = "Incident";
		saved.nominalPosition = new PartnerFeedInstancePayload.PFIPGeoPosition(32.78, -96.80);
		SmartZoneMapPage[] page = new SmartZoneMapPage[1];
		PartnerFeedComponent[] feed = new PartnerFeedComponent[1];
		SwingUtilities.invokeAndWait(() -> {
			page[0] = new SmartZoneMapPage(null, null, null);
			feed[0] = new PartnerFeedComponent(page[0], saved);
		});
		flushEventQueue();

		// Reset Position, then Cancel on the capture message: the saved position stays, on the map.
		SwingUtilities.invokeAndWait(() -> {
			feed[0].startProcess();
			page[0].cancelMouseCapture();
		});
		flushEventQueue();
		assertEquals(-96.80, feed[0].toMessage().nominalPosition.getLongitude(), 1e-9);
		assertNotNull(feed[0].getSmartZoneMapComponent());
		assertTrue(page[0].getPartnerFeedInstances().contains(feed[0].getPartnerFeedProvider()));
	}

	private static void flushEventQueue() throws Exception
	{
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
	}
}
