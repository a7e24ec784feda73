package com.seltanex.info;

/**
 * The battery voltage, sent periodically; the more it has changed, the sooner.
 */
public class UnitBatteryVoltageDatum extends UnitDatum
{
	private double voltage;
	private double voltageDelta;

	public UnitBatteryVoltageDatum(double voltage, double voltageDelta)
	{
		dateTypeID = 0;
		this.voltage = voltage;
		this.voltageDelta = voltageDelta;
	}

	/**
	 * Window in nanoseconds: 15 minutes for changes under 0.1 V, down to 1 minute at 0.5 V or more.
	 */
	public long getSendingWindow()
	{
		if(voltageDelta < 0.1)
			return 15 * 60 * 1000000000L;
		else if(voltageDelta < 0.25)
			return 5 * 60 * 1000000000L;
		else if(voltageDelta < 0.5)
			return 2 * 60 * 1000000000L;
		return 60 * 1000000000L;
	}

	public String getConfigurationID()
	{
		return "Battery Voltage";
	}

	public String getConfigurationValue()
	{
		return String.format("%.2f", voltage);
	}

	public boolean isReplaceable(UnitDatum u)
	{
		return u instanceof UnitBatteryVoltageDatum;
	}

	/**
	 * Changes add up over replaced readings, which shortens the window as the voltage drifts.
	 */
	public void replacing(UnitDatum d)
	{
		if(d instanceof UnitBatteryVoltageDatum)
			voltageDelta += ((UnitBatteryVoltageDatum)d).voltageDelta;
	}
}
