/*
 * Mutable value holder for one battery record: a unit ID, a long date, minimum and maximum volts,
 * and a rise time. It has getters and setters, and equality is based on the values of all five
 * fields.
 */
package com.seltanex.util;

import java.util.Objects;

public final class BadBatteryRecordData {
	private String unitID;
	private long date;
	private double minVolts;
	private double maxVolts;
	private long riseTime;

	public BadBatteryRecordData() {}

	public BadBatteryRecordData(String unitID, long date, double minVolts, double maxVolts, long riseTime) {
		this.unitID = unitID;
		this.date = date;
		this.minVolts = minVolts;
		this.maxVolts = maxVolts;
		this.riseTime = riseTime;
	}

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public double getMinVolts() {
		return minVolts;
	}

	public void setMinVolts(double minVolts) {
		this.minVolts = minVolts;
	}

	public double getMaxVolts() {
		return maxVolts;
	}

	public void setMaxVolts(double maxVolts) {
		this.maxVolts = maxVolts;
	}

	public long getRiseTime() {
		return riseTime;
	}

	public void setRiseTime(long riseTime) {
		this.riseTime = riseTime;
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so records that are equal also hash
		// alike.
		return Objects.hash(date, maxVolts, minVolts, riseTime, unitID);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof BadBatteryRecordData)) {
			return false;
		}
		BadBatteryRecordData other = (BadBatteryRecordData) obj;
		// Comparing the doubles by their bit patterns makes NaN equal NaN and keeps 0.0 apart from
		// -0.0, which matches how Objects.hash hashes boxed doubles. unitID may be null on both
		// sides.
		return date == other.date && Double.doubleToLongBits(maxVolts) == Double.doubleToLongBits(other.maxVolts)
				&& Double.doubleToLongBits(minVolts) == Double.doubleToLongBits(other.minVolts)
				&& riseTime == other.riseTime && Objects.equals(unitID, other.unitID);
	}

}
