package com.seltanex.streetmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seltanex.solarnet.messages.DtoGeoPosition;

import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * Road matching of partner-feed incidents: a point is matched to a road's polyline by its
 * perpendicular foot on a segment; a point just outside a bend, past the end of one segment and
 * before the start of the next, snaps to the corner.
 */
public class OpenStreetMapHelperTest
{
	@Test
	public void pointOutsideABendSnapsToTheCorner()
	{
		DtoGeoPosition corner = new DtoGeoPosition(0, 1);
		// east, then north
		List<DtoGeoPosition> road = Arrays.asList(new DtoGeoPosition(0, 0), corner, new DtoGeoPosition(1, 1));

		OpenStreetMapHelper.PolylineMatchingResult m = OpenStreetMapHelper.matchPointWithPolyline(new DtoGeoPosition(-0.1, 1.1), road);
		assertNotNull("the point outside the bend was not matched", m);
		assertEquals(corner, m.normalPoint);
		assertEquals(1, m.segmentIndex);
	}

	@Test
	public void wayWithTextSpeedLimitIsStillParsed()
	{
		String json = "{\"elements\":[{\"type\":\"way\",\"id\":1,\"nodes\":[],\"tags\":{\"name\":\"A\",\"maxspeed\":\"none\"}},"
				+ "{\"type\":\"way\",\"id\":2,\"nodes\":[],\"tags\":{\"name\":\"B\",\"maxspeed\":\"45 mph\"}}]}";
		OpenStreetMapOverpassClient.OverpassResponse opr = new Gson().fromJson(json, OpenStreetMapOverpassClient.OverpassResponse.class);

		List<OpenStreetMapHelper.OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(opr);
		assertEquals(2, roads.size());
		assertEquals(45, roads.get(1).speedLimit);
	}
}
