package com.seltanex.solarnet.messages;

/**
 * A latitude/longitude pair as carried in messages (also used for vectors, i.e. differences of
 * two positions). Points of an OpenStreetMap way also carry the node ID.
 */
public class DtoGeoPosition
{
	public long id;

	public double latitude;

	public double longitude;

	public DtoGeoPosition() {}

	public DtoGeoPosition(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public DtoGeoPosition(long id, double latitude, double longitude)
	{
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@Override
	public String toString()
	{
		return "(" + latitude + ", " + longitude + ")";
	}
}
