/*
 * Plain data for one partner feed instance, stored as the embedded payload of a database
 * container. getName() falls back to the id when the instance name is blank. isValid() requires
 * the instance not to be removed and requires the fields needed to place it: id, provider, street
 * and nominal position.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;

public final class PartnerFeedInstancePayload {
	/**
	 * Latitude and longitude pair; the no-argument constructor leaves both at 0.0.
	 */
	public static final class PFIPGeoPosition {
		double latitude;
		double longitude;

		public PFIPGeoPosition() {}

		public PFIPGeoPosition(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}

	public String id;
	public String providerName;
	public String instanceName;
	public String streetName;
	public boolean isRemoved;

	/**
	 * Boxed, so unlike the primitive flags these can be null.
	 */
	public Boolean showAsUnit;
	public Boolean showOnlyWhenAlerting;

	public PFIPGeoPosition nominalPosition;
	public PFIPGeoPosition exitVector;
	public boolean bothDirections;

	public String unitForPosition;

	@Override
	public String toString() {
		// Serializes every field with a fresh Gson, giving text like {PartnerFeedInstancePayload:
		// {"id":"..."}}.
		return String.format("{PartnerFeedInstancePayload: %s}", (new Gson()).toJson(this));
	}

	public String getName() {
		// A null, empty or whitespace-only instance name falls back to the id.
		if (instanceName == null || instanceName.trim().isEmpty()) return id;
		return instanceName;
	}

	/**
	 * Whitespace-only strings count as empty, because they are trimmed first.
	 */
	private boolean isEmpty(String s) { return s == null || s.trim().length() < 1; }
	
	public boolean isValid() {
		// Only id, providerName, streetName and nominalPosition are required; every other field
		// may be absent.
		return !isRemoved && !isEmpty(id) && !isEmpty(providerName) && !isEmpty(streetName) && nominalPosition != null;
	}
}
