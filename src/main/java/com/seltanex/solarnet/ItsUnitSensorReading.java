package com.seltanex.solarnet;

/**
 * A reading from a sensor that sits on (or is reached through) a unit: besides the reading itself
 * it names the unit and where the unit was when the reading arrived (-2290 when unknown).
 */
public class ItsUnitSensorReading extends ItsSensorReading
{
   public String unitID;

   public double latitude = -2290;

   public double longitude = -2290;
}
