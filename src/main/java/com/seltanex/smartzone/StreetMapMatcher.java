package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.OpenStreetMapOverpassClient;
import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Finds, for each cluster of map labels, the road nearest to the cluster's position by asking
 * OpenStreetMap (Overpass) for the ways around it. Each result goes to
 * {@link SmartZoneMapPage#foundStreetForCluster} (null when no road was found or the query
 * failed); when all clusters are done, {@link SmartZoneMapPage#streetMatchingComplete()} is
 * called. The work runs on the command center's I/O threads, one query after the other; it
 * starts when the matcher is created.
 */
public class StreetMapMatcher implements Runnable
{
	private static final String LOG_ID = "StreetMapMatcher";

	private final List<SmartZoneMapPage.GeoClusters.GeoCluster> clusters;
	private final SmartZoneMapPage mapPage;

	public StreetMapMatcher(List<SmartZoneMapPage.GeoClusters.GeoCluster> clusters, SmartZoneMapPage mapPage)
	{
		this.clusters = new ArrayList<>(clusters);
		this.mapPage = mapPage;
		CommandCenter.ioThreadPool.submit(this);
	}

	/** The road of the list whose polyline passes nearest to the position, or null. */
	static OpenStreetMapHelper.OsmRoad nearestRoad(GeoPosition position, List<OpenStreetMapHelper.OsmRoad> roads)
	{
		OpenStreetMapHelper.OsmRoad nearest = null;
		double best = Double.MAX_VALUE;
		if (roads == null)
			return null;
		for (OpenStreetMapHelper.OsmRoad road : roads) {
			if (road.geoPoints == null || road.geoPoints.size() < 2)
				continue;
			double d = OpenStreetMapHelper.distancePointToPolyline(position, road.geoPoints);
			if (d < best) {
				best = d;
				nearest = road;
			}
		}
		return nearest;
	}

	@Override
	public void run()
	{
		try {
			for (SmartZoneMapPage.GeoClusters.GeoCluster gc : clusters) {
				GeoPosition position = gc.nominalGeoPosition;
				OpenStreetMapHelper.OsmRoad road = null;
				if (position != null) {
					final List<OpenStreetMapHelper.OsmRoad> found = new ArrayList<>();
					OpenStreetMapOverpassClient client = new OpenStreetMapOverpassClient(
						new OpenStreetMapOverpassClient.OverpassResponseListener() {
							@Override
							public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response)
							{
								found.addAll(OpenStreetMapHelper.parseOverpassResponse(response));
							}

							@Override
							public void setOverpassError(Exception e)
							{
								Log.warn(LOG_ID, "street lookup failed for cluster " + gc.id, e);
							}
						},
						OpenStreetMapOverpassClient.makeQueryString(position.getLatitude(), position.getLongitude()));
					try {
						client.call();
					} catch (Exception ex) {
						Log.warn(LOG_ID, "street lookup failed for cluster " + gc.id, ex);
					}
					road = nearestRoad(position, found);
				}
				mapPage.foundStreetForCluster(gc, road);
			}
		} finally {
			mapPage.streetMatchingComplete();
		}
	}
}
