package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity(value = "notifications")
public class LowBatteryCondition extends NotificationCondition {

	/**
	 * The thresholds form a hysteresis band: below 11.9 V (the level at which units are taken to
	 * run out of energy) the low battery is reported, and only above 12.4 V the recovery.
	 */
	double lowThreshold = 11.9;
	double highThreshold = 12.4;

	private boolean lowBattery = false;

	/** Readings at or below this are no real battery voltage (no reading yet) and are ignored. */
	private static double nonsenseThreshold = 1.0;

	public LowBatteryCondition() {
		this.notificationTypeID = "Low Battery Voltage";
	}

	public LowBatteryCondition(boolean mobile) {
		if(mobile) {
			this.notificationTypeID = "M Low Battery Voltage";
		} else {
			this.notificationTypeID = "Low Battery Voltage";
		}
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		double voltage = a.getBatteryVoltage(fetchDataIfNecessary);

		if(voltage <= nonsenseThreshold) {
			return;
		}

		if(lowBattery == false && voltage < lowThreshold) {
			lowBattery = true;
			notify(a, String.format("The battery voltage is low (%.1fV).", voltage), 1);
		} else if(lowBattery == true && voltage > highThreshold) {
			lowBattery = false;
			notify(a, String.format("The battery voltage has recovered (%.1fV).", voltage), 0);
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof LowBatteryCondition) && super.equals(o);
	}
}
