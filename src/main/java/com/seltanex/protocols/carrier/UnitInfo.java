/*
 * Holds a unit's identity, status and sign readings as public fields, and sorts by asset type,
 * then name, then unit ID.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.util.SignPanelDescription;

public final class UnitInfo implements java.lang.Comparable<UnitInfo> {
	public String unitID;
	public String name;
	public String description;
	public String organizationName;
	public int assetType;
	public boolean active;
	public boolean deleted;
	public boolean connected;
	public double batteryVoltage;
	public double projectedRuntime;
	
	public long currentTime;
	public long runtime = -1;
	public long uptime = -1;
	public double tempF;
	public String messageTitle;
	public double latitude;
	public double longitude;
	public boolean positionValid = false;
	public SignPanelDescription signPanelDescription;
	public String overrideMessageTitle;
	public int lampCount = -1;
	public String address;
	public boolean charCell = false;
	public boolean flashingBeaconsOn = false;
	
	public boolean isNtcipInControl = false;

	@Override
	public int compareTo(UnitInfo o) {
		if (o.assetType != assetType)
			return assetType - o.assetType;
		
		// A null name on this side is replaced with "" on the object itself, not just for the
		// comparison.
		if (name == null) name = "";
		// a missing name on the other side sorts like an empty one
		String otherName = o.name == null ? "" : o.name;
		int ret;
		if ((ret = name.compareToIgnoreCase(otherName)) != 0) return ret;
		// The case-sensitive pass only breaks ties left by the ignore-case pass: for "alpha"
		// against "Alpha" it returns 32, so "Alpha" sorts first.
		if ((ret = name.compareTo(otherName)) != 0) return ret;
		return unitID.compareTo(o.unitID);
	}
	
	@Override 
	public boolean equals(Object o) {
		// Equality uses name and unitID only; asset type and the other fields are ignored.
		if (!(o instanceof UnitInfo)) return false;
		UnitInfo u = (UnitInfo)o;
		// Throws if unitID is null; hashCode is not overridden to match.
		return java.util.Objects.equals(name, u.name) && unitID.equals(u.unitID);
	}
}
