package com.seltanex.partnerfeed.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Date;

import org.junit.Test;

/**
 * The Waze partner feed: incident types chosen in a scenario map to Waze subtypes, and an
 * incident is written with its polyline and times.
 */
public class WazeIncidentsTest
{
	@Test
	public void scenarioIncidentNamesMapToSubtypes()
	{
		assertEquals(WazeIncidents.IncidentSubType.JAM_STAND_STILL_TRAFFIC, WazeIncidents.getIncidentSubTypeFromName("Stand Still Traffic"));
		assertEquals(WazeIncidents.IncidentSubType.JAM_LIGHT_TRAFFIC, WazeIncidents.getIncidentSubTypeFromName("Light Traffic"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownIncidentNameIsRejected()
	{
		WazeIncidents.getIncidentSubTypeFromName("Fog");
	}

	@Test
	public void incidentIsEncoded() throws Exception
	{
		WazeIncidents incidents = new WazeIncidents();
		WazeIncidents.Incident i = incidents.addIncident(new WazeIncidents.Incident());
		i.setId("1 unit");
		i.setType(WazeIncidents.IncidentType.CONSTRUCTION);
		i.setSubType(WazeIncidents.IncidentSubType.JAM_HEAVY_TRAFFIC);
		i.setDescription("Slow <traffic> & lane closed");
		i.setStreetName("I-35");
		i.setDirection(WazeIncidents.DirectionType.ONE_DIRECTION);
		i.addGeoPoint(30.25, -97.75);
		i.addGeoPoint(30.26, -97.74);
		i.setStartTime(new Date(0));
		i.setEndTime(new Date(300000));
		StringWriter sw = new StringWriter();
		incidents.encode(sw);
		String xml = sw.toString();
		assertTrue(xml, xml.contains("<incident id=\"1 unit\">"));
		assertTrue(xml, xml.contains("<subtype>JAM_HEAVY_TRAFFIC</subtype>"));
		assertTrue(xml, xml.contains("<polyline>30.25 -97.75 30.26 -97.74</polyline>"));
		assertTrue(xml, xml.contains("Slow &lt;traffic&gt; &amp; lane closed"));
		assertTrue(xml, xml.contains("<starttime>1970-01-01T00:00:00Z</starttime>"));
		assertTrue(xml, xml.contains("<endtime>1970-01-01T00:05:00Z</endtime>"));
	}
}
